/*
 * Checks cost allocation records before they are deleted: a record fails while allot details of
 * its calc task exist.
 */
package kd.swc.pcs.opplugin.web.setup.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostAllocationDeleteValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        // Each record with a calc task runs its own query on pcs_allotdetail by that task.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            long calTaskId = extendedDataEntity.getDataEntity().getLong("caltask.id");
            // A record without a calc task (id 0) skips the query and is never refused. A test
            // deletes allocation 2 of task 3001, which has no detail, and refuses allocation 1 of
            // task 3000, which has detail 700.
            if (calTaskId != 0L
                && helper.query("id", new QFilter("caltask", "=", calTaskId).toArray()).length > 0) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "该核算任务已存在成本分摊明细，不能删除。", "CostAllocationDeleteValidator_1",
                    "swc-pcs-opplugin", new Object[] {}));
            }
        }
    }
}
