/*
 * Validates cost configuration bills before they are saved, enabled, audited, change-confirmed or
 * imported. validate first checks each entity's entry tables and cost percentages, but only when
 * the operation is not an import or interface call. It then gathers the adapter and source ids of
 * every entity, and for enable, audit, confirmchange or import it runs costCfgBuCheck. That check
 * compares each entity's unique key with enabled audited records and with earlier entities in the
 * same batch, so one key is never held by two creating organizations. Problems are attached to the
 * individual entity through addFatalErrorMessage or addErrorMessage.
 */
package kd.swc.pcs.opplugin.validator.costcfg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;
import kd.swc.pcs.business.costcfg.dataimport.helper.CostCfgImportHelper;
import kd.swc.pcs.business.costcommon.CostCommonHelper;

/**
 * @Description 成本设置保存界面校验
 */
public class CostCfgSaveValidator extends SWCDataBaseValidator {

    /**
     * Logs checkpoints through costCfgBuCheck so its progress can be traced.
     */
    private static final Log logger = LogFactory.getLog(CostCfgSaveValidator.class);
    @Override
    public void validate() {
        ValidateContext validateContext = this.getValidateContext();
        ValidateResultCollection validateResults = validateContext.getValidateResults();
        List<ValidateResult> validateErrors = validateResults.getValidateErrors();
        // If an earlier validator already reported an error, nothing here runs.
        if (!validateErrors.isEmpty()) {
            return;
        }
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();

        // The form id, cost type and split setting are taken from the first entity and applied to
        // the whole batch, so the batch must be non-empty and contain a single form.
        DynamicObject dataEntity = extendedDataEntities[0].getDataEntity();
        String billFormId = dataEntity.getDataEntityType().getName();
        Long costBizObjId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        // isAllowedSplit decides in checkProportion whether several rows adding up to at most 100
        // are accepted, or exactly one row of 100 is required.
        boolean isAllowedSplit = CostCfgImportHelper.queryIsAllowedSplitById(costBizObjId);
        Set<Long> costAdapterIdSet = new HashSet<>(16);
        Set<Long> sourceIdSet = new HashSet<>(16);
        OperateOption option = this.getOption();
        Map<String, String> variables = option.getVariables();
        String importType = variables.get("isimport");
        // isimport "1" or "2" marks an import or interface call; such calls skip the entry and
        // percentage checks but always get the organization check.
        boolean importOrInterfaceFlag = "1".equals(importType) || "2".equals(importType);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
            if (!importOrInterfaceFlag) {
                DynamicObjectCollection costCfgEntryColl = costCfgDy.getDynamicObjectCollection("costcfgentryentity");
                // A false result means an error was already added. That entity is then skipped, and
                // the later entities are still checked.
                boolean flag = validateCostCfgEntryInfo(extendedDataEntity, costCfgDy);
                if (!flag) {
                    continue;
                }
                checkProportion(billFormId, isAllowedSplit, extendedDataEntity, costCfgEntryColl);
            }
            // Ids are gathered from every entity that passed the entry check, including those
            // flagged by checkProportion, and feed the IN filters of the enabled-record query.
            long costAdapterId = costCfgDy.getLong("costadapter.id");
            long sourceId = costCfgDy.getLong("source.id");
            costAdapterIdSet.add(costAdapterId);
            sourceIdSet.add(sourceId);
        }
        boolean isBuFlag = false;
        String operateKey = getOperateKey();
        if ("enable".equals(operateKey) || "audit".equals(operateKey)
                || "confirmchange".equals(operateKey) || importOrInterfaceFlag) {
            isBuFlag = true;
        }
        if (isBuFlag) {
            //启用、审核、确认变更或导入时校验
            costCfgBuCheck(billFormId, costAdapterIdSet, sourceIdSet, extendedDataEntities);
        }
    }

    /**
     * @Description 校验创建组织是否重复
     * @param billFormId
     * @param costAdapterIdSet
     * @param sourceIdSet
     * @param extendedDataEntities
     */
    private void costCfgBuCheck(String billFormId, Set<Long> costAdapterIdSet,
        Set<Long> sourceIdSet, ExtendedDataEntity[] extendedDataEntities) {
        logger.info("CostCfgSaveValidator costCfgBuCheck begin");
        // Gives the same cost type id that validate computed from the form id; it is used both for
        // the control lookup and as the sourcetype filter.
        Long sourceTypeId = CostCommonHelper.getCostCfgTypeIdByFormId(billFormId);
        boolean isCostCfgBuCtrlDetailFlag = CostHelper.getCostCfgBuCtrlByCostType(sourceTypeId);
        logger.info("CostCfgSaveValidator costCfgBuCheck 1-1");
        // When CostHelper returns true for this cost type, the whole duplicate-organization check
        // is skipped.
        if (!isCostCfgBuCtrlDetailFlag) {
            SWCDataServiceHelper helper = new SWCDataServiceHelper(billFormId);
            // The adapter and source sets are filtered independently, so pairs that never occur
            // together in the batch can also come back. This does no harm, because lookups below
            // use the full key.
            QFilter filter = new QFilter("costadapter", "in", costAdapterIdSet);
            filter.and(new QFilter("source", "in", sourceIdSet));
            filter.and(new QFilter("enable", "=", "1"));
            filter.and(new QFilter("sourcetype", "=", sourceTypeId));
            filter.and(new QFilter("status", "=", "C"));
            // The condition added by BaseDataHisHelper.addHisCurrFilter narrows the query further,
            // on top of enable "1" and status "C".
            BaseDataHisHelper.addHisCurrFilter(filter);
            String field = "source,createorg,costadapter,creatorobj,sourcetype";
            DynamicObject[] queryEnableResult = helper.query(field,
                new QFilter[] {filter});
            logger.info("CostCfgSaveValidator costCfgBuCheck 1-2");
            Map<String, Long> costAdapterSourceIdAndOrgIdMap = new HashMap<>(16);
            Map<Long, String> costAdapterIdAndNameMap = new HashMap<>(16);
            for (DynamicObject queryEnableDy : queryEnableResult) {
                long costAdapterId = queryEnableDy.getLong("costadapter.id");
                long sourceId = queryEnableDy.getLong("source.id");
                long enableSourceTypeId = queryEnableDy.getLong("sourcetype.id");
                long enableOrgId = queryEnableDy.getLong("createorg.id");
                String key;
                // For pcs_costsalaryitemcfg the key also carries creatorobj, so adapter 10, type
                // 3, source 55 and creatorobj 7 give "10_3_55_7"; other forms give "10_3_55". The
                // entity loop below must build keys the same way, or matches fail.
                if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                    long creatorObjId = queryEnableDy.getLong("creatorobj.id");
                    key =
                        costAdapterId + "_" + enableSourceTypeId + "_" + sourceId + "_" + creatorObjId;
                } else {
                    key = costAdapterId + "_" + enableSourceTypeId + "_" + sourceId;
                }
                // If several enabled records share a key, the last one read decides the stored
                // organization.
                costAdapterSourceIdAndOrgIdMap.put(key, enableOrgId);
                String costAdapterName = queryEnableDy.getString("costadapter.name");
                // These names are reused for messages. An adapter with no enabled record is absent
                // here, which is why validateOrgId may query the name itself.
                costAdapterIdAndNameMap.put(costAdapterId, costAdapterName);
            }
            logger.info("CostCfgSaveValidator costCfgBuCheck 1-3");
            // firstKeyList and keyAndOrgMap hold keys accepted earlier in this batch, with the
            // organization that first claimed each key.
            List<String> firstKeyList = new ArrayList<>(10);
            Map<String, Long> keyAndOrgMap = new HashMap<>(16);
            for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                DynamicObject costCfgDy = extendedDataEntity.getDataEntity();
                long orgId = costCfgDy.getLong("createorg.id");
                long costAdapterId = costCfgDy.getLong("costadapter.id");
                long sourceId = costCfgDy.getLong("source.id");
                long opSourceTypeId = costCfgDy.getLong("sourcetype.id");
                // If sourcetype.id reads 0, the raw sourcetype value is read instead, so the key
                // can still match keys built from stored records.
                if (opSourceTypeId == 0) {
                    opSourceTypeId = costCfgDy.getLong("sourcetype");
                }
                String key;
                if ("pcs_costsalaryitemcfg".equals(billFormId)) {
                    long creatorObjId = costCfgDy.getLong("creatorobj.id");
                    key =
                        costAdapterId + "_" + opSourceTypeId + "_" + sourceId + "_" + creatorObjId;
                } else {
                    key = costAdapterId + "_" + opSourceTypeId + "_" + sourceId;
                }
                String costCfgErrorName = this.getCostCfgErrorName(costCfgDy);
                // The batch size chooses between the short message and the message that starts
                // with the entity label.
                int length = extendedDataEntities.length;
                // validateOrgId returns true only when the key was already accepted in this batch
                // for the same organization; that entity is then neither compared again nor
                // recorded. Example: stored key "10_3_55" with org 100; an entity with org 200
                // gets an error, while one with org 100 is accepted and recorded.
                if (!validateOrgId(costAdapterIdAndNameMap, firstKeyList, keyAndOrgMap,
                    extendedDataEntity, costCfgDy, key, length)) {
                    //按唯一性键取已启用数据的创建组织
                    Long enableOrgId = costAdapterSourceIdAndOrgIdMap.get(key);
                    //如果存在数据且组织与当前不同
                    if (enableOrgId != null && enableOrgId != orgId) {
                        String costAdapterName = costAdapterIdAndNameMap.get(costAdapterId);
                        String errorMsg = getDetailErrorMessage(length, costCfgErrorName, costAdapterName);
                        this.addFatalErrorMessage(extendedDataEntity, errorMsg);
                    } else {
                        // The key is appended every time it is accepted, but the map keeps only
                        // the organization of the first entity that claimed it.
                        firstKeyList.add(key);
                        if (!keyAndOrgMap.containsKey(key)) {
                            keyAndOrgMap.put(key, orgId);
                        }
                    }
                }
            }
        }
        logger.info("CostCfgSaveValidator costCfgBuCheck end");
    }

    /**
     * Checks a key against keys accepted earlier in the batch. It returns true when the key was
     * accepted for the same creating organization. It adds a fatal duplicate error when the key
     * was accepted for another organization, and returns false both then and when the key is new,
     * so the caller goes on to compare with stored records. The adapter name comes from the
     * enabled-record cache, otherwise from a lcs_costadaption query, and falls back to an empty
     * string.
     */
    private boolean validateOrgId(Map<Long, String> costAdapterIdAndNameMap, List<String> firstKeyList,
        Map<String, Long> keyAndOrgMap, ExtendedDataEntity extendedDataEntity, DynamicObject costCfgDy,
        String key, int length) {
        long orgId = costCfgDy.getLong("createorg.id");
        long costAdapterId = costCfgDy.getLong("costadapter.id");
        String costCfgErrorName = getCostCfgErrorName(costCfgDy);
        if (firstKeyList.contains(key)) {
            Long existOrgId = keyAndOrgMap.get(key);
            if (existOrgId != null && existOrgId.equals(orgId)) {
                return true;
            }
            String costAdapterName = costAdapterIdAndNameMap.get(costAdapterId);
            if (SWCStringUtils.isEmpty(costAdapterName)) {
                DynamicObject dynamicObject = queryAdapterObj(costAdapterId);
                costAdapterName = dynamicObject == null ? "" : dynamicObject.getString("name");
            }
            String errorMsg = getDetailErrorMessage(length, costCfgErrorName, costAdapterName);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }

        return false;
    }

    /**
     * Batches of more than one entity get a message naming only the adapter. A single entity gets
     * the same message prefixed with its label from getCostCfgErrorName.
     */
    private String getDetailErrorMessage(int length,
        String costCfgErrorName, String costAdapterName) {
        String errorMsg;
        if (length > 1) {
            errorMsg = ResManager.loadKDString(
                "人力成本维度方案“{0}”下已有可用数据。",
                "CostCfgSaveValidator_15", "swc-pcs-opplugin",
                new Object[] {costAdapterName});
        } else {
            errorMsg = ResManager.loadKDString(
                "{0}：人力成本维度方案“{1}”下已有可用数据。",
                "CostCfgSaveValidator_16", "swc-pcs-opplugin",
                new Object[] {costCfgErrorName, costAdapterName});
        }
        return errorMsg;
    }

    /**
     * Builds the label used in messages for each form. Employee configs give the source name
     * followed by the employee number in full-width parentheses, for example "A（001）". Salary file
     * configs give the source number, salary item configs give the creatorobj number followed by
     * the source name, and all other forms give the source name alone.
     */
    private String getCostCfgErrorName(DynamicObject dynamicObject) {
        String billName = dynamicObject.getDataEntityType().getName();
        String errorName;
        if ("pcs_costempcfg".equals(billName)) {
            String sourceName = dynamicObject.getString("source.name");
            String sourceNumber = dynamicObject.getString("source.empnumber");
            errorName = sourceName + '（' + sourceNumber + '）';
        } else if ("pcs_costsalaryfilecfg".equals(billName)) {
            errorName = dynamicObject.getString("source.number");
        } else if ("pcs_costsalaryitemcfg".equals(billName)) {
            String sourceNumber = dynamicObject.getString("creatorobj.number");
            String sourceName = dynamicObject.getString("source.name");
            errorName = sourceNumber + '（' + sourceName + '）';
        } else {
            errorName = dynamicObject.getString("source.name");
        }
        return errorName;
    }

    /**
     * When splitting is allowed, non-zero percentages are summed and a total above 100 fails, for
     * example 60 + 50 = 110. Without splitting, more than one row fails outright and a single row
     * must equal 100. An empty table without splitting gets no error here. Because the total stays
     * zero when splitting is off, the final check can only fail in split mode.
     */
    private void checkProportion(String billFormId, boolean isAllowedSplit,
        ExtendedDataEntity extendedDataEntity, DynamicObjectCollection costCfgEntryColl) {
        BigDecimal costCfgTotal = BigDecimal.ZERO;
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        // The localized display name of the bill fills the %s placeholder of the no-split message.
        String billName = dataEntity.getDataEntityType().getDisplayName().getLocaleValue();
        if (isAllowedSplit) {
            for (DynamicObject costCfgEntryDy : costCfgEntryColl) {
                BigDecimal calCostProportion = costCfgEntryDy.getBigDecimal("calcostproportion");
                if (calCostProportion.compareTo(BigDecimal.ZERO) != 0) {
                    costCfgTotal = costCfgTotal.add(calCostProportion);
                }
            }
        }
        else if (costCfgEntryColl != null && costCfgEntryColl.size() > 1) {
            String errorMsg = String.format(Locale.ROOT,
                ResManager.loadKDString(
                    "%s不支持成本分拆,成本设置百分比必须设置为100。",
                    "CostCfgSaveValidator_12",
                    "swc-pcs-opplugin", new Object[] {}),
                billName);
            this.addFatalErrorMessage(extendedDataEntity, errorMsg);
        }
        else if (costCfgEntryColl != null && costCfgEntryColl.size() == 1) {
            DynamicObject costCfgEntryDy = costCfgEntryColl.get(0);
            BigDecimal calCostProportion = costCfgEntryDy.getBigDecimal("calcostproportion");
            // compareTo ignores scale, so a value of 100.00 counts as equal to 100 and passes.
            if (new BigDecimal(100).compareTo(calCostProportion) != 0) {
                String errorMsg = String.format(Locale.ROOT,
                    ResManager.loadKDString(
                        "%s不支持成本分拆,成本设置百分比必须设置为100。",
                        "CostCfgSaveValidator_12",
                        "swc-pcs-opplugin", new Object[] {}), billName);
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }

        if (costCfgTotal.compareTo(new BigDecimal(100)) > 0) {
            this.addFatalErrorMessage(extendedDataEntity,
                ResManager.loadKDString(
                    "成本设置百分比大于100%，请更正后重新保存。",
                    "CostCfgSaveValidator_1", "swc-pcs-opplugin",
                    new Object[] {}));
        }
    }

    /**
     * @Description 校验分录上的表格输入规则
     * @param extendedDataEntity
     * @param costCfgDy
     */
    private boolean validateCostCfgEntryInfo(ExtendedDataEntity extendedDataEntity,
        DynamicObject costCfgDy) {
        // Only pcs_costitemcfg and pcs_costdeptcfg have entry-table rules; every other form passes
        // unchecked.
        boolean flag = true;
        String name = costCfgDy.getDataEntityType().getName();
        if ("pcs_costitemcfg".equals(name)) { // 判断是否为成本项目设置
            flag = validateCostItemCfgEntryInfo(extendedDataEntity, costCfgDy);
        } else if ("pcs_costdeptcfg".equals(name)) { // 判断是否为成本部门设置
            flag = validateCostDeptCfgEntryInfo(extendedDataEntity, costCfgDy);
        }
        return flag;
    }

    /**
     * @Description 校验成本项目设置表格输入数据
     * @param extendedDataEntity
     * @param costCfgDy
     */
    private boolean validateCostItemCfgEntryInfo(ExtendedDataEntity extendedDataEntity,
        DynamicObject costCfgDy) {
        DynamicObjectCollection costCfgEntryDy =
            costCfgDy.getDynamicObjectCollection("costcfgentryentity");
        DynamicObjectCollection costCfgTypeEntryDy =
            costCfgDy.getDynamicObjectCollection("costcfgtypeentryentity");
        // At least one of the two tables must have rows, and the second table may hold at most one
        // row. Both errors end the check at once.
        if (costCfgEntryDy.isEmpty() && costCfgTypeEntryDy.isEmpty()) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("请填写“成本设置”或“优先成本设置”。",
                    "CostCfgSaveValidator_3",
                    "swc-pcs-opplugin", new Object[] {}));
            return false;
        }
        if (costCfgTypeEntryDy.size() > 1) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("只允许设置一个优先成本设置。",
                    "CostCfgSaveValidator_10",
                    "swc-pcs-opplugin", new Object[] {}));
            return false;
        }

        // The main table is checked with the "1" label and then the second table with the "2"
        // label. The first failing row stops the check.
        boolean costCfgFlag = validatorEntryInfo(extendedDataEntity, costCfgEntryDy,
            "calcostproportion", "coststrucfgvalue", "1");
        if (!costCfgFlag) {
            return false;
        }
        return validatorEntryInfo(extendedDataEntity, costCfgTypeEntryDy, "costcfgtypeproportion",
            "coststrutypecfgvalue", "2");
    }

    /**
     * @Description 校验成本部门设置表格输入数据
     * @param extendedDataEntity
     * @param costCfgDy
     */
    private boolean validateCostDeptCfgEntryInfo(ExtendedDataEntity extendedDataEntity,
        DynamicObject costCfgDy) {
        DynamicObjectCollection costCfgEntryDy =
            costCfgDy.getDynamicObjectCollection("costcfgentryentity");
        DynamicObjectCollection costCfgTypeEntryDy =
            costCfgDy.getDynamicObjectCollection("costcfgtypeentryentity");
        if (costCfgEntryDy.isEmpty() && costCfgTypeEntryDy.isEmpty()) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("请填写“成本设置”或“兜底成本设置”。",
                    "CostCfgSaveValidator_4",
                    "swc-pcs-opplugin", new Object[] {}));
            return false;
        }
        if (costCfgTypeEntryDy.size() > 1) {
            addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("只允许设置一个兜底成本设置。",
                    "CostCfgSaveValidator_11",
                    "swc-pcs-opplugin", new Object[] {}));
            return false;
        }
        // For department configs only the main table's rows are checked for a filled value and
        // percentage.
        return validatorEntryInfo(extendedDataEntity, costCfgEntryDy, "calcostproportion",
            "coststrucfgvalue", "1");
    }

    /**
     * @param extendedDataEntity
     * @param costCfgTypeEntryDy 分录集合
     * @param proportionKey      百分比字段名
     * @param valueKey           成本维度组合值字段名
     * @param entryEntityType    1:成本设置,2:优先成本设置,3:兜底成本设置
     * @return 校验是否通过
     * @Description 校验分录的百分比和成本维度组合值是否为空
     */
    private boolean validatorEntryInfo(ExtendedDataEntity extendedDataEntity,
        DynamicObjectCollection costCfgTypeEntryDy, String proportionKey, String valueKey,
        String entryEntityType) {
        // entryEntityName names the table in messages; an unknown type leaves the name empty.
        String entryEntityName = "";
        switch (entryEntityType) {
            case "1":
                entryEntityName = ResManager.loadKDString("“成本设置”", "CostCfgSaveValidator_5",
                    "swc-pcs-opplugin", new Object[] {});
                break;
            case "2":
                entryEntityName = ResManager.loadKDString("“优先成本设置”", "CostCfgSaveValidator_6",
                    "swc-pcs-opplugin", new Object[] {});
                break;
            case "3":
                entryEntityName = ResManager.loadKDString("“兜底成本设置”", "CostCfgSaveValidator_7",
                    "swc-pcs-opplugin", new Object[] {});
                break;
            default:
                break;
        }
        // Rows are checked in order and the check stops at the first bad one, reporting a 1-based
        // row number, so index 2 appears as row 3. The dimension value is checked before the
        // percentage.
        for (int i = 0; i < costCfgTypeEntryDy.size(); i++) {
            DynamicObject costCfgEntryDy = costCfgTypeEntryDy.get(i);
            BigDecimal costCfgTypeProportion = costCfgEntryDy.getBigDecimal(proportionKey);
            String costStruTypeCfgValue = costCfgEntryDy.getString(valueKey);
            if (costStruTypeCfgValue.isEmpty()) {
                String errorInfo = ResManager.loadKDString("请填写{0}第{1}行:“成本维度组合值”。",
                    "CostCfgSaveValidator_8", "swc-pcs-opplugin",
                    new Object[] {entryEntityName, i + 1});
                addErrorMessage(extendedDataEntity, errorInfo);
                return false;
            }
            // A zero percentage is treated as not filled in.
            if (BigDecimal.ZERO.compareTo(costCfgTypeProportion) == 0) {
                String errorInfo =
                    ResManager.loadKDString("请填写{0}第{1}行:“百分比(%)”。", "CostCfgSaveValidator_13",
                        "swc-pcs-opplugin", new Object[] {entryEntityName, i + 1});
                addErrorMessage(extendedDataEntity, errorInfo);
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the id, number and name of one lcs_costadaption record by id. validateOrgId uses it
     * when the adapter name is not in the enabled-record cache, and handles a null result itself.
     */
    public static DynamicObject queryAdapterObj(Long costAdapterId) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("lcs_costadaption");
        return serviceHelper.queryOriginalOne("id,number,name", costAdapterId);
    }
}
