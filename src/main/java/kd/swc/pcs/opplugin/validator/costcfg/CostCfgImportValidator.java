/*
 * Checks imported cost-setting records: only when the option variable isimport is "1", a record
 * without a cost adapter or without a source gets a fatal error. Other calls pass unchecked.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostCfgImportValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        if (!"1".equals(getOption().getVariableValue("isimport", ""))) {
            return;
        }
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
            if (costCfgDy.getLong("costadapter.id") == 0L) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "请填写“人力成本维度方案”。", "CostCfgImportValidator_1", "swc-pcs-opplugin",
                    new Object[] {}));
            }
            if (costCfgDy.getLong("source.id") == 0L) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "请填写“源数据”。", "CostCfgImportValidator_2", "swc-pcs-opplugin",
                    new Object[] {}));
            }
        }
    }
}
