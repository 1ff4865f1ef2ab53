/*
 * Reads what building an allot bill needs from the cost setup: the split dimensions of a
 * split-bill rule and the dimension rows of a cost structure with their storage sets.
 */
package kd.swc.pcs.business.costallot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CostBuildAllotBillHelper {

    private CostBuildAllotBillHelper() {
    }

    /**
     * 获取拆单规则的拆分维度id，按规则中的顺序
     */
    public static List<Long> getSplitDimensionIds(DynamicObject splitBillRuleDy) {
        // Each row of the multi-select field carries the chosen dimension's id in fbasedataid; the
        // list keeps row order, and that order later fixes the order of the names in the
        // split-condition text.
        DynamicObjectCollection dimensionRows = splitBillRuleDy.getDynamicObjectCollection("costdimensionmul");
        List<Long> dimensionIdList = new ArrayList<>(dimensionRows.size());
        for (DynamicObject dimensionRow : dimensionRows) {
            dimensionIdList.add(dimensionRow.getLong("fbasedataid"));
        }
        return dimensionIdList;
    }

    /**
     * 查询成本结构的维度分录：成本维度id -> 分录行（含存储设置）
     */
    public static Map<Long, DynamicObject> queryDimensionIdRefStoragesetMap(Long costStruId) {
        Map<Long, DynamicObject> dimensionIdRefDyMap = new HashMap<>(16);
        // Only the two dimension-entry fields are selected, so the returned rows carry just the
        // dimension and its storage set.
        DynamicObject costStruDy = new SWCDataServiceHelper("lcs_coststru")
                .queryOne("dimensionentry.costdimension,dimensionentry.storageset", new QFilter("id", "=", costStruId).toArray());
        if (costStruDy == null) {
            // An unknown structure id gives an empty map rather than null.
            return dimensionIdRefDyMap;
        }
        for (DynamicObject dimensionRow : costStruDy.getDynamicObjectCollection("dimensionentry")) {
            // The map is keyed by the dimension id; if two rows had the same dimension, the later
            // row would replace the earlier one.
            dimensionIdRefDyMap.put(dimensionRow.getLong("costdimension.id"), dimensionRow);
        }
        return dimensionIdRefDyMap;
    }
}
