/*
 * Reads whether a cost configuration type allows the cost of one source to be split over
 * several rows.
 */
package kd.swc.pcs.business.costcfg.dataimport.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CostCfgImportHelper {

    private CostCfgImportHelper() {
    }

    /**
     * 查询成本配置类型是否允许拆分，不存在时返回false
     */
    public static boolean queryIsAllowedSplitById(Long id) {
        DynamicObject costCfgTypeDy = new SWCDataServiceHelper("hsbs_costcfgtype")
                .queryOne("isallowedsplit", new QFilter("id", "=", id).toArray());
        return costCfgTypeDy != null && costCfgTypeDy.getBoolean("isallowedsplit");
    }
}
