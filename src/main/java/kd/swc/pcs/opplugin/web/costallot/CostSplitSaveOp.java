/*
 * Save operation plugin. It loads the costdimensionmul and perioddatetype fields and registers
 * CostSplitSaveValidator, which reads those fields while it checks the record before the save.
 */
package kd.swc.pcs.opplugin.web.costallot;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostSplitSaveValidator;

public final class CostSplitSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("costdimensionmul");
        e.getFieldKeys().add("perioddatetype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new CostSplitSaveValidator());
    }
}
