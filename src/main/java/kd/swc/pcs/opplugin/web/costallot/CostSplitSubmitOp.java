/*
 * Submit operation plugin. It loads the costadapter field and runs CostSplitSubmitValidator, the
 * same pair used by the enable and disable operation.
 */
package kd.swc.pcs.opplugin.web.costallot;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostSplitSubmitValidator;

/**
 * 提交
 */
public final class CostSplitSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("costadapter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new CostSplitSubmitValidator());
    }
}
