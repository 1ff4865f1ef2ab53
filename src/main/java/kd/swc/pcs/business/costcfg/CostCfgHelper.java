/*
 * Builds the cost-segment storage records of a cost configuration bill: which storage column
 * holds each dimension of the cost structure, the source-type code of each bill, and one
 * pcs_costsegstore record per entry row that carries dimension values.
 */
package kd.swc.pcs.business.costcfg;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostBuildAllotBillHelper;

public final class CostCfgHelper {

    /**
     * Gson needs this type token to read the hidden JSON as a map of text keys to text values
     * rather than as a raw map.
     */
    private static final Type KEY_AND_VALUE_TYPE = new TypeToken<Map<String, String>>() { }.getType();

    private CostCfgHelper() {
    }

    /**
     * 成本结构的维度存储位置：成本维度id -> 存储设置编码
     */
    public static Map<Long, String> getCostStruDimensionIdStorageNumberMap(Long costStruId) {
        Map<Long, String> dimensionIdStorageNumberMap = new HashMap<>(16);
        // Reuses the dimension-row query and keeps only each row's storage-set number; an unknown
        // structure gives an empty map.
        CostBuildAllotBillHelper.queryDimensionIdRefStoragesetMap(costStruId)
                .forEach((dimId, dimensionDy) -> dimensionIdStorageNumberMap.put(dimId, dimensionDy.getString("storageset.number")));
        return dimensionIdStorageNumberMap;
    }

    /**
     * 成本类型分录的来源类型：部门 "3"（兜底），项目 "2"（优先），核算组 "4"
     */
    public static String getCostType(String billName) {
        // Any other bill name gives an empty string.
        switch (billName) {
            case "pcs_costdeptcfg":
                return "3";
            case "pcs_costitemcfg":
                return "2";
            case "pcs_costgroupcfg":
                return "4";
            default:
                return "";
        }
    }

    /**
     * 按分录的隐藏维度值（JSON {维度id: 值id}）生成或更新成本要素存储记录，回写到分录并加入列表
     */
    public static void fillCostSegmentInfo(String type, String sourceType, SWCDataServiceHelper costSegStoreHelper,
                                           DynamicObject costCfgDy, Map<Long, String> dimensionIdStorageNumberMap,
                                           DynamicObjectCollection costSegStoreDyList) {
        // Only the exact type "costCfgType" selects the type entry and its fields; any other value
        // selects the plain entry.
        boolean isType = "costCfgType".equals(type);
        String entryName = isType ? "costcfgtypeentryentity" : "costcfgentryentity";
        String hideField = isType ? "hidetypekeyandvalue" : "hidekeyandvalue";
        String valueField = isType ? "coststrutypecfgvalue" : "coststrucfgvalue";
        String segStoreField = isType ? "costtypesegstore" : "costsegstore";
        Gson gson = new Gson();
        for (DynamicObject entryDy : costCfgDy.getDynamicObjectCollection(entryName)) {
            String keyAndValue = entryDy.getString(hideField);
            // Empty text is skipped without parsing, and a parsed map that is empty is skipped
            // too, so such rows get no storage record.
            Map<String, String> keyAndValueMap = SWCStringUtils.isEmpty(keyAndValue) ? null : gson.fromJson(keyAndValue, KEY_AND_VALUE_TYPE);
            if (keyAndValueMap == null || keyAndValueMap.isEmpty()) {
                continue;
            }
            // The storage record already linked to the row is reused; when none is found, a new
            // empty one is generated.
            DynamicObject costSegStoreDy = CostSetUpHelper.querySetUpConstObjById(entryDy.getLong(segStoreField));
            if (costSegStoreDy == null) {
                costSegStoreDy = costSegStoreHelper.generateEmptyDynamicObject();
            } else {
                // Every segment column of the structure is cleared first, so a dimension removed
                // from the row does not keep its old value in a reused record.
                for (String storageNumber : dimensionIdStorageNumberMap.values()) {
                    costSegStoreDy.set("segment" + storageNumber, null);
                }
            }
            for (Map.Entry<String, String> dimIdAndValueId : keyAndValueMap.entrySet()) {
                // Keys and values must be numeric text; e.g. {"101":"2001"} with dimension 101
                // stored in storage set 5 puts 2001 into segment5.
                String storageNumber = dimensionIdStorageNumberMap.get(Long.valueOf(dimIdAndValueId.getKey()));
                costSegStoreDy.set("segment" + storageNumber, Long.valueOf(dimIdAndValueId.getValue()));
            }
            costSegStoreDy.set("segmentval", entryDy.getString(valueField));
            costSegStoreDy.set("coststru", costCfgDy.get("coststru"));
            costSegStoreDy.set("sourcetype", sourceType);
            // The record is linked to the row and collected; nothing is saved here, so the caller
            // must save the collected list.
            entryDy.set(segStoreField, costSegStoreDy);
            costSegStoreDyList.add(costSegStoreDy);
        }
    }
}
