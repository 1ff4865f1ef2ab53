/*
 * Enable and disable operation plugin. It loads the costadapter field and runs
 * CostSplitSubmitValidator, the same validator and loaded field that the submit operation uses.
 */
package kd.swc.pcs.opplugin.web.costallot;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostSplitSubmitValidator;

/**
 * 启用/停用
 */
public final class CostSplitEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("costadapter");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

      e.addValidator(new CostSplitSubmitValidator());
    }
}
