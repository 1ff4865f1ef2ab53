/*
 * Checks cost allocation tasks before they are deleted: a task fails when an allot detail of its
 * calc task is already in an allot bill.
 */
package kd.swc.pcs.opplugin.validator.costallot;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class AllotTaskDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // One helper serves every entity in the batch.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            long calTaskId = extendedDataEntity.getDataEntity().getLong("caltask.id");
            // A task without a calc task has no allot details to check.
            if (calTaskId == 0L) {
                continue;
            }
            // Every allot detail of the calc task is fetched; a nonzero allotbill means the detail
            // is already in a bill.
            for (DynamicObject allotDetail : helper.query("id,allotbill", new QFilter("caltask", "=", calTaskId).toArray())) {
                if (allotDetail.getLong("allotbill") != 0L) {
                    addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                        "该任务的分摊明细已生成成本分摊单，不能删除。", "AllotTaskDeleteValidator_1",
                        "swc-pcs-opplugin", new Object[] {}));
                    // One message per task is enough, so the remaining details are not checked.
                    break;
                }
            }
        }
    }
}
