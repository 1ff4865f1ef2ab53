/*
 * Saves a cost configuration bill together with its cost-segment storage records, all inside the
 * operation transaction. onPreparePropertys requests the entry, segment, source and quality
 * fields. beginOperationTransaction then resolves one cost structure id for the batch and builds
 * pcs_costsegstore records through CostCfgHelper. It copies the segment data of edited history
 * versions onto their current version and finally fills name and number from the source. Several
 * bill entity types pass through here, and the type-entry handling applies only to
 * pcs_costdeptcfg, pcs_costitemcfg and pcs_costgroupcfg.
 */
package kd.swc.pcs.opplugin.web.costcfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costcfg.CostCfgHelper;

/**
 * 成本配置保存插件
 */

public final class CostCfgSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Requests every property the transaction steps read, so the data entities handed to
     * beginOperationTransaction carry them. Dropping a key here may leave a later getString or
     * getDynamicObject without its value.
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("calcostproportion");
        fieldKeys.add("coststrucfgvalue");
        fieldKeys.add("costcfgtypeproportion");
        fieldKeys.add("coststrutypecfgvalue");
        fieldKeys.add("sourcetype.isallowedsplit");
        fieldKeys.add("costadapter.coststru.id");
        fieldKeys.add("costadapter");
        fieldKeys.add("qualitydim");
        fieldKeys.add("qualityname");
        fieldKeys.add("qualitynumber");

        fieldKeys.add("source");
        fieldKeys.add("createorg");
        fieldKeys.add("hidekeyandvalue");
        fieldKeys.add("hidetypekeyandvalue");
        fieldKeys.add("costsegstore");
        fieldKeys.add("costtypesegstore");
        fieldKeys.add("source");
        fieldKeys.add("creatorobj.name");
        fieldKeys.add("creatorobj.employee.empnumber");

        fieldKeys.add("coststru");
        // Adds basedataid1 through basedataid11, eleven keys in all.
        for (int i = 1; i <= 11; i++) {
            String baseDataKey = "basedataid" + i;
            fieldKeys.add(baseDataKey);
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // When the caller passes the option variable bill_list with the exact value "true", the
        // whole step is skipped: no segment records, no current-version sync and no name or number
        // update. Any other value, or no value, runs it.
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String billList = variables.get("bill_list");
        if ("true".equals(billList)) {
            return;
        }
        DynamicObject[] dataEntities = args.getDataEntities();
        // An empty batch returns here, so setCurrentCostSegmentInfo never reads dataEntities[0]
        // from an empty array. The steps below keep a fixed order: the structure id feeds the
        // segment step, and the current-version sync copies the costsegstore values the entries
        // hold after the segment step has run.
        if (dataEntities.length == 0) {
            return;
        }
        // 赋值成本结构
        long costStruId = getCostStruId(dataEntities);
        // 设置成本要素信息
        setCostSegmentInfo(costStruId, dataEntities);
        // 设置当前成本配置成本信息
        setCurrentCostSegmentInfo(dataEntities);
        // 设置编号名称
        setNameAndNumber(dataEntities);
    }

    /**
     * 如果改变的是历史版本数据上的档案成本要素，同时影响当前版本的档案成本要素
     * 历史版本修改了 档案成本要素
     * 若改变了，当前版本数据的 档案成本要素 也要随之变化
     */
    private void setCurrentCostSegmentInfo(DynamicObject[] dataEntities) {
        // Collects history versions, meaning records with sourcevid 0 that are not the current
        // version. idList gathers their boid values, which the query below matches against the id
        // of current-version records.
        List<Long> idList = new ArrayList<>(10);
        List<DynamicObject> needDealCostCfgDyVers = new ArrayList<>(10);
        for (DynamicObject costCfgDynamicObject : dataEntities) {
            long vId = costCfgDynamicObject.getLong("sourcevid");
            boolean isCurrent = costCfgDynamicObject.getBoolean("iscurrentversion");
            //历史版本数据
            if (vId == 0 && !isCurrent) {
                long boId = costCfgDynamicObject.getLong("boid");
                idList.add(boId);
                needDealCostCfgDyVers.add(costCfgDynamicObject);
            }
        }
        // The entity name of the first record picks the table for both the load and the save, so
        // the whole batch is handled as one bill type.
        String billName = dataEntities[0].getDataEntityType().getName();
        SWCDataServiceHelper helper = new SWCDataServiceHelper(billName);
        QFilter idFilter = new QFilter("id", "in", idList);
        idFilter.and(new QFilter("iscurrentversion", "=", "1"));
        String props = SWCEntityServiceHelper.getSelectProperties(billName);
        DynamicObject[] queryResultCurs = helper.load(props, new QFilter[]{idFilter});
        // Current records are keyed by their sourcevid, and each history record is looked up by
        // its own id. For example, a history version with id 205 and boid 100 loads current record
        // 100, and that record's sourcevid of 205 makes it the match. A history version with no
        // matching current record is skipped.
        Map<Long, DynamicObject> costCfgCurIdAndDyMap = new HashMap<>(16);
        for (DynamicObject queryResultCurDy : queryResultCurs) {
            long vid = queryResultCurDy.getLong("sourcevid");
            costCfgCurIdAndDyMap.put(vid, queryResultCurDy);
        }
        for (DynamicObject needDealCostCfgDyVer : needDealCostCfgDyVers) {
            long id = needDealCostCfgDyVer.getLong("id");
            DynamicObject queryResultCurDy = costCfgCurIdAndDyMap.get(id);
            if (queryResultCurDy == null) {
                continue;
            }
            Long queryResultCostVId = queryResultCurDy.getLong("sourcevid");
            if (!queryResultCostVId.equals(id)) {
                continue;
            }
            DynamicObjectCollection costCfgEntryEntityVer = needDealCostCfgDyVer.getDynamicObjectCollection("costcfgentryentity");
            DynamicObjectCollection costCfgEntryEntityCur = queryResultCurDy.getDynamicObjectCollection("costcfgentryentity");
            // 替换当前的档案成本要素
            for (int i = 0; i < Math.min(costCfgEntryEntityCur.size(), costCfgEntryEntityVer.size()); i++) {
                // Entries are paired by position: row i of the history version overwrites
                // costsegstore and coststrucfgvalue of row i of the current version, for as many
                // rows as both versions have.
                DynamicObject costCfgEntryDyVer = costCfgEntryEntityVer.get(i);
                DynamicObject costSegStoreDy = costCfgEntryDyVer.getDynamicObject("costsegstore");
                String costStruCfgValue = costCfgEntryDyVer.getString("coststrucfgvalue");
                DynamicObject dynamicObjectCur = costCfgEntryEntityCur.get(i);
                dynamicObjectCur.set("costsegstore", costSegStoreDy);
                dynamicObjectCur.set("coststrucfgvalue", costStruCfgValue);
            }

            // Only the department, item and group bills have type entries, so other bill types
            // stop after the main entries.
            if (!SWCStringUtils.equals("pcs_costdeptcfg", billName)
                    && !SWCStringUtils.equals("pcs_costitemcfg", billName)
                    && !("pcs_costgroupcfg".equals(billName))) {
                continue;
            }

            DynamicObjectCollection costCfgEntryEntityTypeVer = needDealCostCfgDyVer.getDynamicObjectCollection("costcfgtypeentryentity");
            DynamicObjectCollection costCfgEntryEntityTypeCur = queryResultCurDy.getDynamicObjectCollection("costcfgtypeentryentity");
            // Applies the same positional copy to the type entries, carrying costtypesegstore and
            // coststrutypecfgvalue.
            for (int i = 0; i < Math.min(costCfgEntryEntityTypeCur.size(), costCfgEntryEntityTypeVer.size()); i++) {
                DynamicObject costCfgEntryDyVer = costCfgEntryEntityTypeVer.get(i);
                DynamicObject costTypeSegStoreDy = costCfgEntryDyVer.getDynamicObject("costtypesegstore");
                String costStruTypeCfgValue = costCfgEntryDyVer.getString("coststrutypecfgvalue");
                DynamicObject dynamicObjectCur = costCfgEntryEntityTypeCur.get(i);
                dynamicObjectCur.set("costtypesegstore", costTypeSegStoreDy);
                dynamicObjectCur.set("coststrutypecfgvalue", costStruTypeCfgValue);
            }
        }
        // Saves every loaded current record in one call, including those that no history version
        // changed.
        helper.save(queryResultCurs);
    }

    /**
     * Returns the first non-zero coststru.id in the batch, or 0 when none has one. For example,
     * ids 0, 42 and 7 give 42, and that single id is then used for every record.
     */
    private long getCostStruId(DynamicObject[] dataEntities) {
        long costStruId = 0;
        for (DynamicObject costCfgDy : dataEntities) {
            costStruId = costCfgDy.getLong("coststru.id");
            if (costStruId != 0L) {
                break;
            }
        }
        return costStruId;
    }

    /**
     *  设置成本要素
     */
    private void setCostSegmentInfo(Long costStruId, DynamicObject[] dataEntities) {
        // The map from structure dimension id to storage number is fetched once and shared by both
        // segment passes.
        Map<Long, String> costStruDimensionIdMap = CostCfgHelper.getCostStruDimensionIdStorageNumberMap(costStruId);
        saveCostCfgSegmentInfo(dataEntities, costStruDimensionIdMap);
        saveCostCfgTypeSegmentInfo(dataEntities, costStruDimensionIdMap);
    }

    /**
     * 保存成本类型配置成本要素
     */
    private void saveCostCfgTypeSegmentInfo(DynamicObject[] dataEntities, Map<Long, String> costStruDimensionIdMap) {
        // For each department, item or group record, CostCfgHelper.getCostType turns the bill name
        // into a source type. fillCostSegmentInfo then appends type-entry segment records to one
        // collection, which is saved in a single call and only when non-empty.
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        DynamicObjectCollection costSegTypeStoreDyList = new DynamicObjectCollection();
        for (DynamicObject costCfgDy : dataEntities) {
            String name = costCfgDy.getDataEntityType().getName();
            if (SWCStringUtils.equals("pcs_costdeptcfg", name) || SWCStringUtils.equals("pcs_costitemcfg", name) || "pcs_costgroupcfg".equals(name)) {
                String costSourceType = CostCfgHelper.getCostType(name);
                CostCfgHelper.fillCostSegmentInfo("costCfgType", costSourceType, costSegStoreHelper, costCfgDy, costStruDimensionIdMap, costSegTypeStoreDyList);
            }
        }
        if (!CollectionUtils.isEmpty(costSegTypeStoreDyList)) {
            costSegStoreHelper.save(costSegTypeStoreDyList);
        }
    }


    private void saveCostCfgSegmentInfo(DynamicObject[] dataEntities, Map<Long, String> costStruDimensionIdMap) {
        // Every record, of any bill type, goes through fillCostSegmentInfo with mode "costCfg" and
        // source type "1". The results are gathered and saved once, and nothing is saved when no
        // record produced any.
        DynamicObjectCollection costSegStoreDyList = new DynamicObjectCollection();
        SWCDataServiceHelper costSegStoreHelper = new SWCDataServiceHelper("pcs_costsegstore");
        for (DynamicObject costCfgDy : dataEntities) {
            CostCfgHelper.fillCostSegmentInfo("costCfg", "1", costSegStoreHelper, costCfgDy, costStruDimensionIdMap, costSegStoreDyList);
        }
        if (!CollectionUtils.isEmpty(costSegStoreDyList)) {
            costSegStoreHelper.save(costSegStoreDyList);
        }
    }

    /**
     * For pcs_costempcfg, name and number come from the source's name and empnumber. For
     * pcs_costitemcfg, the quality name and number are used when set, each falling back to the
     * source's value on its own. An item config with qualityname "Q" and an empty qualitynumber
     * therefore gets name "Q" and the source's number. All other bills take the source's name and
     * number.
     */
    private void setNameAndNumber(DynamicObject[] dataEntities) {
        for (DynamicObject dynamicObject : dataEntities) {
            String billName = dynamicObject.getDataEntityType().getName();
            String sourceName;
            String sourceNumber;
            if ("pcs_costempcfg".equals(billName)) {
                sourceName = dynamicObject.getString("source.name");
                sourceNumber = dynamicObject.getString("source.empnumber");
            } else if ("pcs_costitemcfg".equals(billName)) {
                String qualityName = dynamicObject.getString("qualityname");
                String qualityNumber = dynamicObject.getString("qualitynumber");
                sourceName = SWCStringUtils.isEmpty(qualityName) ? dynamicObject.getString("source.name") : qualityName;
                sourceNumber = SWCStringUtils.isEmpty(qualityNumber) ? dynamicObject.getString("source.number") : qualityNumber;
            } else {
                sourceName = dynamicObject.getString("source.name");
                sourceNumber = dynamicObject.getString("source.number");
            }

            dynamicObject.set("name", sourceName);
            dynamicObject.set("number", sourceNumber);
        }
    }
}
