/*
 * Save plugin for the position category cost configuration. It requests the proportion, adapter
 * and source fields and registers permission, save, country and import validators, with no data
 * changes of its own.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgCountryValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;

/**
 * 职务类别成本配置保存插件
 */
public final class CostPostSaveOp extends AbstractOperationServicePlugIn {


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
        // Here the country check is registered before the import check, the reverse of the order
        // in the other plugins.
        e.addValidator(new CostCfgPermValidator());
        e.addValidator(new CostCfgSaveValidator());
        e.addValidator(new CostCfgCountryValidator());
        e.addValidator(new CostCfgImportValidator());
    }
}
