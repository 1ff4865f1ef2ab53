/*
 * Save plugin for salary file cost configurations. It registers the same five validators as the
 * salary file item plugin and changes no data itself.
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
import kd.swc.pcs.opplugin.validator.costcfg.CostSalaryfileBsedValidator;

/**
 * 档案成本配置保存插件
 */

public final class CostSalaryfileSaveOp extends AbstractOperationServicePlugIn {


    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The bsed fields are reached through the source reference. Unlike the other plugins, the
        // plain "source" key is not added here.
        fieldKeys.add("source.bsed");
        fieldKeys.add("source.firstbsed");
        fieldKeys.add("calcostproportion");
        fieldKeys.add("costadapter");
        fieldKeys.add("sourcetype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostCfgPermValidator());
        e.addValidator(new CostCfgSaveValidator());
        e.addValidator(new CostCfgImportValidator());
        e.addValidator(new CostCfgCountryValidator());
        e.addValidator(new CostSalaryfileBsedValidator());
    }
}
