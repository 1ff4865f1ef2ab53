/*
 * Checks cost split rules on submit and enable (not on disable): a cost adapter has at most one
 * enabled rule, so a record fails when another enabled pcs_costsplitrule, or an earlier passed
 * record of the same batch, has the same cost adapter.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

/**
 * A record fails when its cost adapter already has an enabled rule other than itself, or when an
 * earlier record in the same batch has already claimed that adapter.
 */
public class CostSplitSubmitValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Disabling adds no enabled rule, so the uniqueness check is skipped for that operation
        // only.
        if ("disable".equals(getOperateKey())) {
            return;
        }
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // The set collects every adapter id in the batch, so one query reads all enabled rules
        // instead of one query per record. A record without an adapter adds 0 here.
        Set<Long> costAdapterIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            costAdapterIds.add(extendedDataEntity.getDataEntity().getLong("costadapter.id"));
        }
        QFilter filter = new QFilter("costadapter", "in", costAdapterIds);
        filter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] enabledRules = new SWCDataServiceHelper("pcs_costsplitrule").query("id,costadapter", filter.toArray());

        // Only records that passed add their adapter here. In a batch A, B and C all on adapter 7
        // with no stored enabled rule, A passes and B and C both fail.
        Set<Long> batchCostAdapterIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject splitRuleDy = extendedDataEntity.getDataEntity();
            long costAdapterId = splitRuleDy.getLong("costadapter.id");
            // A record without a cost adapter has nothing to be unique against and is never
            // reported.
            if (costAdapterId == 0L) {
                continue;
            }
            boolean duplicate = batchCostAdapterIds.contains(costAdapterId);
            for (DynamicObject enabledRule : enabledRules) {
                // The id test keeps the record's own stored row from conflicting with itself, so
                // re-submitting an already enabled rule passes when no other rule holds its
                // adapter.
                if (enabledRule.getLong("costadapter.id") == costAdapterId
                    && enabledRule.getLong("id") != splitRuleDy.getLong("id")) {
                    duplicate = true;
                }
            }
            if (duplicate) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "人力成本维度方案“{0}”已存在可用的拆单规则。", "CostSplitSubmitValidator_1",
                    "swc-pcs-opplugin", new Object[] {splitRuleDy.getString("costadapter.name")}));
            } else {
                // A failed record does not claim its adapter, so later records are still judged
                // against the stored rules and earlier passed records.
                batchCostAdapterIds.add(costAdapterId);
            }
        }
    }
}
