/*
 * Save plugin for the department cost configuration. It loads the fields used during the operation
 * and registers four validators. Before the transaction it sets the iscostcfgtype flag according
 * to whether the type entry has rows.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgCountryValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgImportValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgPermValidator;
import kd.swc.pcs.opplugin.validator.costcfg.CostCfgSaveValidator;

/**
 * 核算部门成本配置保存插件
 */
public final class CostDeptSaveOp extends AbstractOperationServicePlugIn {


    /**
     * Requests the properties that beforeExecuteOperationTransaction and the rest of this
     * operation read from the data entities.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("iscostcfgtype");
        fieldKeys.add("calcostproportion");
        fieldKeys.add("costadapter");
        fieldKeys.add("costcfgtypeproportion");
        fieldKeys.add("source");
        fieldKeys.add("sourcetype");
        fieldKeys.add("coststrucfgvalue");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the permission, save, import and country checks in this order.
        e.addValidator(new CostCfgPermValidator());
        e.addValidator(new CostCfgSaveValidator());
        e.addValidator(new CostCfgImportValidator());
        e.addValidator(new CostCfgCountryValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // A record with no type-entry rows gets iscostcfgtype 0. Otherwise it gets 1, and its
        // first type-entry row has costcfgtypeproportion set to 100, while any further rows keep
        // their entered values. This runs on every record before the transaction begins.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject costCfgDy : dataEntities) {
            DynamicObjectCollection costCfgTypeEntry = costCfgDy.getDynamicObjectCollection("costcfgtypeentryentity");
            //如果成本配置类型分录为空，则是否服务于成本配置类型为否
            if (CollectionUtils.isEmpty(costCfgTypeEntry)) {
                costCfgDy.set("iscostcfgtype", 0);
            } else {
                costCfgDy.set("iscostcfgtype", 1);
                DynamicObject dynamicObject = costCfgTypeEntry.get(0);
                dynamicObject.set("costcfgtypeproportion", 100);
            }
        }

    }
}
