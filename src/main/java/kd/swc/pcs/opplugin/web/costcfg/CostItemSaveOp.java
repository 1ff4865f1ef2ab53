/*
 * Save plugin for the salary item cost configuration. It registers five validators and sets
 * iscostcfgtype from the type entry before the transaction. Inside the transaction it points other
 * configurations with the same salary item, adapter and organization at the record being saved
 * through their parentid.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.constants.SWCCostConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgCountryValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostItemCfgQualitySaveValidator;

/**
 * 计算项目成本配置保存插件
 */
public final class CostItemSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // costcfgtypeentryentity is requested as a whole because beforeExecuteOperationTransaction
        // checks whether it has rows.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("iscostcfgtype");
        fieldKeys.add("qualityname");
        fieldKeys.add("iscurrentversion");
        fieldKeys.add("source");
        fieldKeys.add("costadapter");
        fieldKeys.add("createorg");
        fieldKeys.add("costcfgtypeentryentity");
        fieldKeys.add("calcostproportion");
        fieldKeys.add("coststrucfgvalue");
        fieldKeys.add("sourcetype");
        fieldKeys.add("costcfgtypeproportion");
        fieldKeys.add("coststrutypecfgvalue");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostCfgPermValidator());
        e.addValidator(new CostCfgSaveValidator());
        e.addValidator(new CostCfgImportValidator());
        // The quality validator is registered only in this plugin, alongside the qualityname field
        // that decides below whether a record is a plain item.
        e.addValidator(new CostItemCfgQualitySaveValidator());
        e.addValidator(new CostCfgCountryValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the flag is set here. Unlike the department plugin, type-entry proportions are left
        // as entered.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject costCfgDy : dataEntities) {
            DynamicObjectCollection costCfgTypeEntry = costCfgDy.getDynamicObjectCollection("costcfgtypeentryentity");
            //如果成本配置类型分录为空，则是否服务于成本配置类型为否
            if (CollectionUtils.isEmpty(costCfgTypeEntry)) {
                costCfgDy.set("iscostcfgtype", 0);
            } else {
                costCfgDy.set("iscostcfgtype", 1);

            }

        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dys = args.getDataEntities();
        if (dys.length == 0) {
            return;
        }
        for (DynamicObject dynamicObject : dys) {
            String qualityName = dynamicObject.getString("qualityname");
            // When boid is 0, the record's own id is used instead, so a record is never excluded
            // by a boid of 0.
            long boid = dynamicObject.getLong("boid");
            if (boid == 0) {
                boid = dynamicObject.getLong("id");
            }
            // 计算项目
            if (SWCStringUtils.isEmpty(qualityName)) {
                // Only records without a quality name take part, and for them the source, adapter
                // and organization ids form the match key.
                long salaryItemId = dynamicObject.getLong("source.id");
                long costAdapterId = dynamicObject.getLong("costadapter.id");
                long orgId = dynamicObject.getLong("createorg.id");
                SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costitemcfg");
                // Matches other current configurations with the same salary item, adapter and
                // organization, source type SWCCostConstants.COST_TYPE_ITEM and a different boid.
                // BaseDataHisHelper adds its history-current condition. For example, saving boid
                // 300 for item 12 matches item-12 records with any boid except 300.
                QFilter qFilter = new QFilter("source", "=", salaryItemId);
                qFilter.and(new QFilter("costadapter", "=", costAdapterId));
                qFilter.and(new QFilter("createorg", "=", orgId));
                qFilter.and(new QFilter("iscurrentversion", "=", "1"));
                qFilter.and(new QFilter("boid", "!=", boid));
                qFilter.and(new QFilter("sourcetype", "=", SWCCostConstants.COST_TYPE_ITEM));
                BaseDataHisHelper.addHisCurrFilter(qFilter);
                // Only parentid is queried, and it is overwritten with this record's boid. The
                // save runs even when nothing matched, and a fresh query and save happen for each
                // record.
                DynamicObject[] queryResults = helper.query("parentid", new QFilter[]{qFilter});
                for (DynamicObject queryResult : queryResults) {
                    queryResult.set("parentid", boid);
                }
                helper.save(queryResults);
            }
        }
    }


}
