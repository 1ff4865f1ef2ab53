/*
 * Save plugin for the employee cost configuration. It only requests the proportion, adapter and
 * source fields and registers the permission, save and import validators. Unlike the department
 * plugin, it adds no country check and changes no data.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;

/**
 * 成本人员配置保存插件
 */
public final class CostEmpSaveOp extends AbstractOperationServicePlugIn {


    /**
     * Requests these four fields for the data entities this operation processes.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calcostproportion");
        fieldKeys.add("costadapter");
        fieldKeys.add("source");
        fieldKeys.add("sourcetype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostCfgPermValidator());
        e.addValidator(new CostCfgSaveValidator());
        e.addValidator(new CostCfgImportValidator());
    }
}
