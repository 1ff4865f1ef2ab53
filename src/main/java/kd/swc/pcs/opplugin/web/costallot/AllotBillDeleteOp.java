/*
 * Inside the delete transaction, the ids of the bills being deleted are collected and every
 * pcs_allotdetail row pointing at one of them is unlinked. Each such row gets status "A", and its
 * bill number, bill reference and feedback are cleared. All rows are written back in a single
 * update. onPreparePropertys makes sure the allotbill field is loaded with the entities.
 */
package kd.swc.pcs.opplugin.web.costallot;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;

public final class AllotBillDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        List<Long> billIdList = CostAllotBillHelper.getPkIdList(e.getDataEntities());
        // An empty id list skips the detail query and update altogether.
        if(!billIdList.isEmpty()) {
            modifyAllotDetailData(billIdList);
        }
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("allotbill");
    }

    private void modifyAllotDetailData(List<Long> billIdList){
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("pcs_allotdetail");
        QFilter qFilter = new QFilter("allotbill", "in", billIdList);
        DynamicObject[] allotDetailDyobjs = serviceHelper.query("allotbillno,allotbill,allotbillstatus,allotbillfeedback",
                new QFilter[]{qFilter});
        for(DynamicObject allotDetailDyobj : allotDetailDyobjs){
            allotDetailDyobj.set("allotbillstatus", "A");
            allotDetailDyobj.set("allotbillno", "");
            // Setting the reference to 0 detaches the detail row from the deleted bill, so the row
            // no longer matches this filter.
            allotDetailDyobj.set("allotbill", 0);
            allotDetailDyobj.set("allotbillfeedback", "");
        }
        serviceHelper.update(allotDetailDyobjs);
    }
}
