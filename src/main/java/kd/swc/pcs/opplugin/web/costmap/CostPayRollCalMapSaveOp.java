/*
 * Hooks into a save operation: it asks for the salaryitem and costitem fields to be loaded for the
 * records being saved, then adds CostPayRollCalMapSaveValidator, which checks those records before
 * the save goes ahead.
 */
package kd.swc.pcs.opplugin.web.costmap;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.validator.costmap.CostPayRollCalMapSaveValidator;

public final class CostPayRollCalMapSaveOp extends AbstractOperationServicePlugIn {
    /**
     * The fields named here are loaded on the records the validator receives.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("salaryitem");
        fieldKeys.add("costitem");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostPayRollCalMapSaveValidator());
    }
}
