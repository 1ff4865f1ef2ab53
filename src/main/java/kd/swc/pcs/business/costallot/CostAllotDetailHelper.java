/*
 * Removes the allot tasks and allot details that belong to calculation tasks.
 */
package kd.swc.pcs.business.costallot;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CostAllotDetailHelper {

    private CostAllotDetailHelper() {
    }

    /**
     * 删除核算任务对应的分摊任务及分摊明细
     */
    public static void deleteAllotTaskAndDetail(List<Long> calTaskIds) {
        new SWCDataServiceHelper("pcs_allottask").deleteByFilter(new QFilter("caltask", "in", calTaskIds).toArray());
        new SWCDataServiceHelper("pcs_allotdetail").deleteByFilter(new QFilter("caltask", "in", calTaskIds).toArray());
    }
}
