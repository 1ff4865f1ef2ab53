/*
 * Finds the cost configuration type that a cost configuration form belongs to.
 */
package kd.swc.pcs.business.costcommon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CostCommonHelper {

    private CostCommonHelper() {
    }

    /**
     * 根据表单标识获取成本配置类型id，不存在时返回0
     */
    public static Long getCostCfgTypeIdByFormId(String formId) {
        DynamicObject costCfgTypeDy = new SWCDataServiceHelper("hsbs_costcfgtype")
                .queryOne("id", new QFilter("number", "=", formId).toArray());
        return costCfgTypeDy == null ? 0L : costCfgTypeDy.getLong("id");
    }
}
