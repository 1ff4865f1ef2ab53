/*
 * Hooks into a delete operation: it loads the caltask field for the records being deleted, then
 * adds CostAllocationDeleteValidator after the base class's validators so the delete can be
 * stopped.
 */
package kd.swc.pcs.opplugin.web.setup;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.web.setup.validator.CostAllocationDeleteValidator;

public final class CostAllocationDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CostAllocationDeleteValidator());
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // caltask is the only field added, so the validator gets caltask on each record being
        // deleted.
        fieldKeys.add("caltask");
    }
}
