/*
 * Builds the split-condition text of an allot bill: the label of a posting-date source, and the
 * split-condition value made of the names of the setup constant's dimension values followed by
 * the posting date.
 */
package kd.swc.pcs.business.costallot.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CostBuildAllotBillService {

    /**
     * 获取过账日期来源对应的拆分条件名称
     */
    public String getPostingDateSplitConditionBySource(String postingDateSource) {
        // Only the codes "1", "2" and "3" have a label; any other code, null included, gives an
        // empty string, since equals is called on the constant.
        if ("1".equals(postingDateSource)) {
            return ResManager.loadKDString("期间开始日期", "CostBuildAllotBillService_0", "swc-pcs-business", new Object[0]);
        } else if ("2".equals(postingDateSource)) {
            return ResManager.loadKDString("期间结束日期", "CostBuildAllotBillService_1", "swc-pcs-business", new Object[0]);
        } else if ("3".equals(postingDateSource)) {
            return ResManager.loadKDString("支付日期", "CostBuildAllotBillService_2", "swc-pcs-business", new Object[0]);
        }
        return "";
    }

    /**
     * 收集设置常数中拆分维度的值：值来源实体 -> 值id集合
     */
    public Map<String, List<Long>> collectEntityNumberAndValueIdMap(List<Long> splitDimensionIdList,
                                                                   Map<Long, DynamicObject> dimensionIdRefDyMap,
                                                                   Map<String, DynamicObject> setUpConstIdAndDyMap) {
        Map<String, List<Long>> entityNumberAndValueIdMap = new HashMap<>(16);
        for (Long dimId : splitDimensionIdList) {
            DynamicObject dimensionDy = dimensionIdRefDyMap.get(dimId);
            String entityNumber = getValueEntityNumber(dimensionDy);
            // The dimension's storage-set number names the setup-constant column that holds its
            // value, e.g. storage number 5 gives the column segment5.
            String segment = "segment" + dimensionDy.getString("storageset.number");
            // Every non-null setup constant adds one id per split dimension, so 3 constants and 2
            // dimensions add 6 ids; duplicates are kept, and dimensions drawn from the same value
            // entity share one list.
            for (DynamicObject setUpConstDy : setUpConstIdAndDyMap.values()) {
                if (setUpConstDy != null) {
                    entityNumberAndValueIdMap.computeIfAbsent(entityNumber, key -> new ArrayList<>(10))
                            .add(setUpConstDy.getLong(segment));
                }
            }
        }
        return entityNumberAndValueIdMap;
    }

    /**
     * 按实体查询维度值：值来源实体 -> (值id -> 值)
     */
    public Map<String, Map<Long, DynamicObject>> queryResult(Map<String, List<Long>> entityNumberAndValueIdMap) {
        Map<String, Map<Long, DynamicObject>> segmentEntityNumberValueMap = new HashMap<>(16);
        for (Map.Entry<String, List<Long>> entry : entityNumberAndValueIdMap.entrySet()) {
            // One query per value entity fetches id and name for all collected ids at once, rather
            // than one query per dimension value.
            DynamicObject[] values = new SWCDataServiceHelper(entry.getKey())
                    .query("id,name", new QFilter("id", "in", entry.getValue()).toArray());
            Map<Long, DynamicObject> valueMap = new HashMap<>(values.length);
            for (DynamicObject value : values) {
                valueMap.put(value.getLong("id"), value);
            }
            // An entity whose ids match nothing still gets an empty inner map.
            segmentEntityNumberValueMap.put(entry.getKey(), valueMap);
        }
        return segmentEntityNumberValueMap;
    }

    /**
     * 设置拆分条件值：各拆分维度值的名称按规则顺序，过账日期（yyyy-MM-dd）在最后，以“.”连接
     */
    public void setSplitConditionValue(String postingDateSource, DynamicObject allotBillDy, List<Long> splitDimensionIdList,
                                       Map<Long, DynamicObject> dimensionIdRefDyMap,
                                       Map<String, DynamicObject> setUpConstIdAndDyMap,
                                       Map<String, Map<Long, DynamicObject>> segmentEntityNumberValueMap,
                                       long costSetUpConstId) {
        // The constant map is keyed by the id as text, so the long id is turned into its string
        // form for the lookup.
        DynamicObject setUpConstDy = setUpConstIdAndDyMap.get(String.valueOf(costSetUpConstId));
        List<String> splitConditionValueList = new ArrayList<>(10);
        for (Long dimId : splitDimensionIdList) {
            DynamicObject dimensionDy = dimensionIdRefDyMap.get(dimId);
            // The column is named the same way as in collectEntityNumberAndValueIdMap, so the id
            // read here is one that was collected and queried there.
            long valueId = setUpConstDy.getLong("segment" + dimensionDy.getString("storageset.number"));
            // A value entity that was never queried falls back to an empty map, and a value that
            // was not found is skipped, so the text then just has fewer parts instead of failing.
            DynamicObject valueDy = segmentEntityNumberValueMap.getOrDefault(getValueEntityNumber(dimensionDy), Collections.emptyMap()).get(valueId);
            if (valueDy != null) {
                splitConditionValueList.add(valueDy.getString("name"));
            }
        }
        Date postingDate = allotBillDy.getDate("postingdate");
        // The date is added only when the rule has a posting-date source and the bill has a date.
        if (SWCStringUtils.isNotEmpty(postingDateSource) && postingDate != null) {
            splitConditionValueList.add(new SimpleDateFormat("yyyy-MM-dd").format(postingDate));
        }
        // Parts are joined in dimension order: names A and B with a posting date give
        // "A.B.<date>", and no names and no date give an empty string.
        allotBillDy.set("splitconditionvalue", String.join(".", splitConditionValueList));
    }

    /**
     * 维度值来源实体：基础资料取值来源，辅助资料取辅助资料明细
     */
    private String getValueEntityNumber(DynamicObject dimensionDy) {
        // Any valuetype other than "1", null included, sends the lookup to the assistant data
        // detail entity.
        return "1".equals(dimensionDy.getString("costdimension.valuetype"))
                ? dimensionDy.getString("costdimension.valuesource.number") : "bos_assistantdata_detail";
    }
}
