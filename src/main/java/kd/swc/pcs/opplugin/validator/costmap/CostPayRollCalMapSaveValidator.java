/*
 * Checks payroll calculation cost mappings before they are saved: a salary item maps to one cost
 * item, so a record fails when another pcs_costpayrollcalmap record, or an earlier passed record of
 * the same batch, has the same salary item.
 */
package kd.swc.pcs.opplugin.validator.costmap;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostPayRollCalMapSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // The uniqueness rule has no enable flag, so every stored mapping counts. A mapping is
        // judged against both stored records and earlier records of the same batch.
        ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // One query for all salary items of the batch replaces a query per record. An empty salary
        // item adds 0 here.
        Set<Long> salaryItemIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            salaryItemIds.add(extendedDataEntity.getDataEntity().getLong("salaryitem.id"));
        }
        DynamicObject[] storedMaps = new SWCDataServiceHelper("pcs_costpayrollcalmap")
            .query("id,salaryitem", new QFilter("salaryitem", "in", salaryItemIds).toArray());

        // Holds the salary items of records that passed. For two new mappings of item 5 in one
        // batch with none stored, the first passes and the second fails.
        Set<Long> batchSalaryItemIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject mapDy = extendedDataEntity.getDataEntity();
            long salaryItemId = mapDy.getLong("salaryitem.id");
            // A mapping without a salary item is never reported.
            if (salaryItemId == 0L) {
                continue;
            }
            boolean duplicate = batchSalaryItemIds.contains(salaryItemId);
            for (DynamicObject storedMap : storedMaps) {
                // Skipping the row with the record's own id lets an existing mapping be saved
                // again without failing against itself.
                if (storedMap.getLong("salaryitem.id") == salaryItemId
                    && storedMap.getLong("id") != mapDy.getLong("id")) {
                    duplicate = true;
                }
            }
            if (duplicate) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "薪酬项目“{0}”已映射成本项目，一个薪酬项目只能映射一个成本项目。",
                    "CostPayRollCalMapSaveValidator_1", "swc-pcs-opplugin",
                    new Object[] {mapDy.getString("salaryitem.name")}));
            } else {
                // Only passing records are added, so a failed record blocks nothing after it.
                batchSalaryItemIds.add(salaryItemId);
            }
        }
    }
}
