/*
 * Checks a cost split rule before it is saved: the split dimensions (costdimensionmul) and the
 * period date type (perioddatetype) may not both be empty.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class CostSplitSaveValidator extends SWCDataBaseValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject splitRuleDy = extendedDataEntity.getDataEntity();
            if (splitRuleDy.getDynamicObjectCollection("costdimensionmul").isEmpty()
                && SWCStringUtils.isEmpty(splitRuleDy.getString("perioddatetype"))) {
                addFatalErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "“拆单维度”和“期间日期类型”不能同时为空。", "CostSplitSaveValidator_1",
                    "swc-pcs-opplugin", new Object[] {}));
            }
        }
    }
}
