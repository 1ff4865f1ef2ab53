/*
 * Reads the split-bill rules that decide how allot bills of a cost adapter are split.
 */
package kd.swc.pcs.business.costallot;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CostSplitHelper {

    private CostSplitHelper() {
    }

    /**
     * 根据成本适配规则查询已启用的拆单规则
     */
    public static DynamicObject[] getSplitBillRuleByAdaptionIdList(List<Long> costAdapterIdList) {
        QFilter filter = new QFilter("costadapter", "in", costAdapterIdList);
        filter.and(new QFilter("enable", "=", "1"));
        return new SWCDataServiceHelper("pcs_costsplitrule").query("costadapter,costdimension,costdimensionmul,postingdatesource",
                filter.toArray());
    }
}
