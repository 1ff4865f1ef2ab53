/*
 * Hooks into a save operation: it asks for four fields to be loaded for the records being saved,
 * then adds CostPayrollGroupMapSaveValidator to check them before the save goes ahead.
 */
package kd.swc.pcs.opplugin.web.costmap;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.validator.costmap.CostPayrollGroupMapSaveValidator;

public final class CostPayrollGroupMapSaveOp extends AbstractOperationServicePlugIn {
    /**
     * The validator can read costitem, salaryitem, source and bsed because they are listed here; a
     * field it uses that is not listed here may not be loaded.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("costitem");
        fieldKeys.add("salaryitem");
        fieldKeys.add("source");
        fieldKeys.add("bsed");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostPayrollGroupMapSaveValidator());
    }
}
