/*
 * Checks payroll group cost mappings before they are saved: a record fails when another
 * pcs_costpayrollgroupmap record, or an earlier passed record of the same batch, has the same
 * payroll group (source), salary item and effective date (bsed, compared as a date).
 */
package kd.swc.pcs.opplugin.validator.costmap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostPayrollGroupMapSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_costpayrollgroupmap");
        Set<String> batchKeys = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject mapDy = extendedDataEntity.getDataEntity();
            long sourceId = mapDy.getLong("source.id");
            long salaryItemId = mapDy.getLong("salaryitem.id");
            Date bsed = mapDy.getDate("bsed");
            String batchKey = sourceId + "|" + salaryItemId + "|" + bsed;
            QFilter filter = new QFilter("source", "=", sourceId);
            filter.and(new QFilter("salaryitem", "=", salaryItemId));
            filter.and(new QFilter("bsed", "=", bsed));
            filter.and(new QFilter("id", "!=", mapDy.getLong("id")));
            if (batchKeys.contains(batchKey) || helper.query("id", filter.toArray()).length > 0) {
                String bsedText = bsed == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(bsed);
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "薪资核算组“{0}”的薪酬项目“{1}”在生效日期“{2}”已存在成本映射。",
                    "CostPayrollGroupMapSaveValidator_1", "swc-pcs-opplugin",
                    new Object[] {mapDy.getString("source.name"), mapDy.getString("salaryitem.name"), bsedText}));
            } else {
                batchKeys.add(batchKey);
            }
        }
    }
}
