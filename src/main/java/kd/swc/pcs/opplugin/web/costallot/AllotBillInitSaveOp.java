/*
 * Allot bills get their defaults and split information filled in inside the save transaction,
 * before they are persisted. onPreparePropertys loads every field of the entity so that nested
 * paths such as costadapter.coststru.id can be read later. setAllotBillInfo loads all split-bill
 * rules for the bills' cost adapters in one query, then fills empty header fields on each bill. It
 * then chooses a path: when a rule gives split dimensions or a posting-date source,
 * setSplitValueInfo derives the accounting org, posting date, split condition and its value from
 * the first result entry. Otherwise posting date and accounting org fall back to create time and
 * org. Each result entry finally gets an empty costsetupconstval filled from its setup constant's
 * segmentval.
 */
package kd.swc.pcs.opplugin.web.costallot;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCNumberGenerater;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallot.CostBuildAllotBillHelper;
import kd.swc.pcs.business.costallot.CostSplitHelper;
import kd.swc.pcs.business.costallot.service.CostBuildAllotBillService;
import kd.swc.pcs.business.costcfg.CostSetUpHelper;

public final class AllotBillInitSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        // 根据单据类型获取所有字段属性
        List<String> allFields = SWCEntityServiceHelper.getAllFields(this.billEntityType);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(allFields);
    }

    /**
     * 事务开始时补全分摊单信息
     *
     * @param args 参数
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // 设置分摊单默认值及拆分信息
        setAllotBillInfo(dataEntities);
    }

    private void setAllotBillInfo(DynamicObject[] dataEntities) {
        // One adapter id is collected per bill, duplicates included, so the rules for the whole
        // batch come from one lookup instead of one per bill.
        List<Long> costAdapterList = new ArrayList<>(10);
        for (DynamicObject allotBillDy : dataEntities) {
            long costAdapterId = allotBillDy.getLong("costadapter.id");
            costAdapterList.add(costAdapterId);
        }
        Map<Long, DynamicObject> adapterAndSplitBillRuleMap = new HashMap<>(16);
        DynamicObject[] splitBillRuleArray = CostSplitHelper.getSplitBillRuleByAdaptionIdList(costAdapterList);
        for (DynamicObject splitBillRuleDy : splitBillRuleArray) {
            long costAdapterId = splitBillRuleDy.getLong("costadapter.id");
            // Rules are keyed by adapter id; if two rules share an adapter, the later one in the
            // array replaces the earlier.
            adapterAndSplitBillRuleMap.put(costAdapterId, splitBillRuleDy);
        }

        for (DynamicObject allotBillDy : dataEntities) {
            // 为空则设置createtime字段
            Date date = allotBillDy.getDate("createtime");
            if (date == null) {
                // createtime is filled first because the non-split branch below copies it into an
                // empty postingdate.
                allotBillDy.set("createtime", new Date());
            }
            // 为空则设置creator字段
            long creatorId = allotBillDy.getLong("creator");
            if (creatorId == 0L) {
                // A creator id of 0 is treated as unset and replaced by the current request user.
                allotBillDy.set("creator", RequestContext.get().getCurrUserId());
            }
            // 为空则设置finaccountstatus字段
            String finAccountStatus = allotBillDy.getString("finaccountstatus");
            if (SWCStringUtils.isEmpty(finAccountStatus)) {
                allotBillDy.set("finaccountstatus", "F");
            }
            // 为空则设置financingstatus字段
            String financingStatus = allotBillDy.getString("financingstatus");
            if (SWCStringUtils.isEmpty(financingStatus)) {
                allotBillDy.set("financingstatus", "A");
            }
            // 分摊币别为空取结果核算币别
            long currencyId = allotBillDy.getLong("assucurrency.id");
            if (currencyId == 0L) {
                // When the currency id is 0, the whole currency object of the cost adapter is
                // copied in.
                allotBillDy.set("assucurrency", allotBillDy.get("costadapter.currency"));
            }
            // barcode is empty ,set value
            String barCode = allotBillDy.getString("barcode");
            if (SWCStringUtils.isEmpty(barCode)) {
                // A barcode is only generated when empty, from the current date and the "FTFP"
                // key, so an existing barcode survives a re-save.
                allotBillDy.set("barcode", SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "FTFP"));
            }
            // 确定是否需要拆分分摊单
            long costAdaptionId = allotBillDy.getLong("costadapter.id");
            DynamicObject splitBillRuleDy = adapterAndSplitBillRuleMap.get(costAdaptionId);
            List<Long> splitDimensionIdList = new ArrayList<>(10);
            long costDimAccountOrgId = 0L;
            String postingDateSource = "";
            // A bill whose adapter has no rule keeps an empty dimension list, an org dimension of
            // 0 and an empty source, which always makes isSplit false below.
            if (splitBillRuleDy != null) {
                splitDimensionIdList = CostBuildAllotBillHelper.getSplitDimensionIds(splitBillRuleDy);
                costDimAccountOrgId = splitBillRuleDy.getLong("costdimension.id");
                postingDateSource = splitBillRuleDy.getString("postingdatesource");
            }
            Long costStruId = allotBillDy.getLong("costadapter.coststru.id");
            // This map from dimension id to the cost structure's storage-set row is what
            // setSplitValueInfo uses to find segment numbers and dimension names.
            Map<Long, DynamicObject> dimensionIdRefDyMap = CostBuildAllotBillHelper.queryDimensionIdRefStoragesetMap(costStruId);
            boolean isSplit = true;
            // 如果不应该拆分拆分分摊单，很多字段都需要自行计算
            if (splitDimensionIdList.isEmpty() && SWCStringUtils.isEmpty(postingDateSource)) {
                isSplit = false;
            }
            // 拆分单据
            if (isSplit) {
                setSplitValueInfo(postingDateSource, costDimAccountOrgId, splitDimensionIdList,
                        allotBillDy, dimensionIdRefDyMap);
            } else {
                Date postingDate = allotBillDy.getDate("postingdate");
                // 特殊处理逻辑，手动拼单的单据，过账日期缺失的话，设置为创建日期
                if (postingDate == null) {
                    // Because createtime was filled earlier in this loop, postingdate is never
                    // left null on this path.
                    allotBillDy.set("postingdate", allotBillDy.getDate("createtime"));
                }
                long accountOrgId = allotBillDy.getLong("accountorg.id");
                if (accountOrgId == 0L) {
                    allotBillDy.set("accountorg", allotBillDy.get("org"));
                }
            }
            // 下面是设置分摊结果子表的一些默认值
            DynamicObjectCollection entryDyCollection = allotBillDy.getDynamicObjectCollection("entryentity");
            // This entry pass runs for both split and non-split bills, after the header fields are
            // set.
            for (DynamicObject entryDy : entryDyCollection) {
                String costSetUpConstVal = entryDy.getString("costsetupconstval");
                if (SWCStringUtils.isEmpty(costSetUpConstVal)) {
                    entryDy.set("costsetupconstval", entryDy.getString("costsetupconst.segmentval"));
                }
            }
        }
    }

    /**
     * Nothing is changed when the bill has no result entries. Otherwise only fields that are still
     * empty are derived, so values already on the bill are kept.
     */
    private void setSplitValueInfo(String postingDateSource, long costDimAccountOrgId,
                                   List<Long> splitDimensionIdList, DynamicObject allotBillDy,
                                   Map<Long, DynamicObject> dimensionIdRefDyMap) {
        DynamicObjectCollection entryDyCollection = allotBillDy.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(entryDyCollection)) {
            return;
        }
        long accountOrgId = allotBillDy.getLong("accountorg.id");
        DynamicObject allotBillEntryDy = entryDyCollection.get(0);
        long costSetUpConstId = allotBillEntryDy.getLong("costsetupconst.id");
        // 查询设置常数
        DynamicObject costSetUpConstDy = CostSetUpHelper.querySetUpConstObjById(costSetUpConstId);
        // 核算组织为空时，根据第一笔分摊结果的设置常数查询核算组织
        if (accountOrgId == 0) {
            // 核算组织维度不为空，通过设置常数，取到该维度对应的组织值
            // 该组织为财务核算组织的话，将核算组织值，放到分摊单的核算组织字段
            DynamicObject costDimAccountOrgDimensionDy = dimensionIdRefDyMap.get(costDimAccountOrgId);
            // If the rule's org dimension is 0 or is not part of this cost structure, no
            // accounting org is derived. segNumber picks the constant's column, so storage-set
            // number "3" reads "segment3".
            if (costDimAccountOrgDimensionDy != null) {
                String segNumber = costDimAccountOrgDimensionDy.getString("storageset.number");
                long accountingOrgId = costSetUpConstDy.getLong("segment" + segNumber);
                SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
                QFilter qFilter = new QFilter("id", "=", accountingOrgId);
                DynamicObject queryResult = helper.loadOne("fisaccounting", new QFilter[]{qFilter});
                if (queryResult != null) {
                    boolean isAccounting = queryResult.getBoolean("fisaccounting");
                    // The org is only copied when bos_org flags it as an accounting org; otherwise
                    // accountorg stays empty.
                    if (isAccounting) {
                        allotBillDy.set("accountorg", queryResult);
                    }
                }
            }
        }
        // 过账日期为空，从第一笔分摊结果取值
        Date postingDate = allotBillDy.getDate("postingdate");
        if (postingDate == null) {
            // getPostingDate returns null for a source it does not recognise, so postingdate can
            // remain null here.
            Date date = getPostingDate(postingDateSource, entryDyCollection);
            allotBillDy.set("postingdate", date);
        }
        CostBuildAllotBillService allotBillService = new CostBuildAllotBillService();
        String splitCondition = allotBillDy.getString("splitcondition");
        if (SWCStringUtils.isEmpty(splitCondition)) {
            List<String> splitConditionList = new ArrayList<>(10);
            // Dimension names are added in the rule's order, and the posting-date condition goes
            // last. Dimensions named X and Y with a posting-date condition Z give "X.Y.Z".
            for (Long dimId : splitDimensionIdList) {
                DynamicObject dimensionDy = dimensionIdRefDyMap.get(dimId);
                String number = dimensionDy.getString("costdimension.name");
                splitConditionList.add(number);
            }
            if (SWCStringUtils.isNotEmpty(postingDateSource)) {
                // 获取过账日期的拆分条件
                String postingDateConditionValue = allotBillService.getPostingDateSplitConditionBySource(postingDateSource);
                splitConditionList.add(postingDateConditionValue);
            }
            splitCondition = String.join(".", splitConditionList);
            allotBillDy.set("splitcondition", splitCondition);
        }
        // 设置拆分维度
        String splitConditionValue = allotBillDy.getString("splitconditionvalue");
        if (SWCStringUtils.isEmpty(splitConditionValue)) {
            // The map holds a single entry: the first result entry's constant, keyed by its id as a
            // string.
            Map<String, DynamicObject> setUpConstIdAndDyMap = new HashMap<>(1);
            setUpConstIdAndDyMap.put(String.valueOf(costSetUpConstId), costSetUpConstDy);
            Map<String, List<Long>> entityNumberAndValueIdMap =
                    allotBillService.collectEntityNumberAndValueIdMap(splitDimensionIdList, dimensionIdRefDyMap, setUpConstIdAndDyMap);
            // Values are collected per referenced entity, queried in one pass per entity, and then
            // setSplitConditionValue writes the combined value onto the bill.
            Map<String, Map<Long, DynamicObject>> segmentEntityNumberValueMap = allotBillService.queryResult(entityNumberAndValueIdMap);
            allotBillService.setSplitConditionValue(postingDateSource, allotBillDy, splitDimensionIdList, dimensionIdRefDyMap, setUpConstIdAndDyMap,
                    segmentEntityNumberValueMap, costSetUpConstId);
        }
    }

    /**
     * Only the first result entry is read. Source "1" takes its startdate, "2" its enddate and "3"
     * its paydate; any other value, the empty string included, gives null.
     */
    private Date getPostingDate(String postingDateSource, DynamicObjectCollection entryDyCollection) {
        Date date = null;
        DynamicObject allotBillEntryDy = entryDyCollection.get(0);
        // 过账日期按期间开始计算
        if ("1".equals(postingDateSource)) {
            date = allotBillEntryDy.getDate("startdate");
        } else if ("2".equals(postingDateSource)) {
            // 过账日期按期间结束日期计算
            date = allotBillEntryDy.getDate("enddate");
        } else if ("3".equals(postingDateSource)) {
            date = allotBillEntryDy.getDate("paydate");
        }
        return date;
    }
}
