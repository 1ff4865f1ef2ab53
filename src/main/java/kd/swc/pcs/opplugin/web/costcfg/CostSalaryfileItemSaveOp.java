/*
 * Save plugin for salary file item cost configurations. It requests creator and cost fields and
 * adds the common validators plus CostSalaryfileBsedValidator, and changes no data itself.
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
 * 档案项目成本配置保存插件
 */

public final class CostSalaryfileItemSaveOp extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // bsed and firstbsed are requested through creatorobj here, whereas the salary file plugin
        // requests them through source.
        fieldKeys.add("creatorobj.bsed");
        fieldKeys.add("creatorobj.firstbsed");
        fieldKeys.add("calcostproportion");
        fieldKeys.add("costadapter");
        fieldKeys.add("source");
        fieldKeys.add("sourcetype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers five validators, with CostSalaryfileBsedValidator last.
        e.addValidator(new CostCfgPermValidator());
        e.addValidator(new CostCfgSaveValidator());
        e.addValidator(new CostCfgImportValidator());
        e.addValidator(new CostCfgCountryValidator());
        e.addValidator(new CostSalaryfileBsedValidator());
    }

}
