/*
 * Runs before an operation's transaction on cost allocation bills: it stamps each bill with the
 * configured target system, then either saves and audits the bills directly or first pushes them
 * to a ledger accrued-expense creation service. On the push path, bills go through required-field
 * checks, then parameter building driven by a mapping record (header and entry field mappings,
 * value translation tables and cost-dimension mappings), then the remote call and then handling of
 * its result. One id-to-bill map shrinks at each stage as bills fail, and each failure is recorded
 * in operationResult instead of thrown. Only the bills that survive are saved, audited and kept as
 * the operation's data entities. Lookup maps are built in bulk beforehand so that building each
 * bill's parameters needs no further queries.
 */
package kd.swc.pcs.opplugin.web.costallot;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.common.util.HRXKUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.common.constants.CostBillTargetSystemEnum;

/**
 * 成本分摊单推单操作
 */
public final class AllotBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Used only to log an exception thrown by the remote accrued-expense create call.
     */
    private static final Log log = LogFactory.getLog(AllotBillSubmitOp.class);
    /** 字段类型：表头 */
    private static final String FIELD_TYPE_MAIN = "0";
    /** 字段类型：分录 */
    private static final String FIELD_TYPE_ENTRY = "1";
    /**
     * Entity whose metadata decides which mapped target fields are basedata and need a value-to-id
     * lookup.
     */
    private static final String TARGET_BILL = "gl_accruedexpense";
    /**
     * Bill type code written into every pushed header parameter map.
     */
    private static final String BILL_TYPE_CODE = "GL_AE_BT_01";
    /**
     * When the finance method setting equals this value, expense items are first looked up through
     * the per-org cost item mapping.
     */
    private static final String FINANCE_METHOD_COST_ITEM = "1";
    /**
     * Serves three roles: the bill's entry collection name, the key of the entry list inside push
     * parameters, and the prefix that marks entry-level target paths.
     */
    private static final String PARAM_KEY_ENTRY = "entryentity";
    private static final String FIELD_TARGET_SYSTEM = "targetsystem";
    /**
     * This field and the next are filled only from successful push responses.
     */
    private static final String FIELD_ACCRUED_EXPENSE_NO = "accruedexpenseno";
    private static final String FIELD_ACCRUED_EXPENSE_ID = "accruedexpenseid";
    /**
     * Keys read from each per-bill map in the service result data.
     */
    private static final String RESP_KEY_NUMBER = "number";
    private static final String RESP_KEY_ID = "id";
    private static final String RESP_KEY_ERROR = "error";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Declares fields read later so they are loaded into the operation's entities; entry seq
        // and costsetupconst are needed when entry parameters and dimension values are built.
        e.getFieldKeys().add("accountorg");
        e.getFieldKeys().add("postingdate");
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("assucurrency");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("entryentity.costsetupconst");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Read and checked before the empty-selection return, so a mismatched configuration fails
        // the operation even with nothing selected.
        String targetSystem = CostAllotBillHelper.getTargetSystem();
        // 校验环境与参数配置是否一致
        checkEnvironment(targetSystem);
        // With no entities there is nothing to stamp, save or push.
        DynamicObject[] selectedRows = e.getDataEntities();
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }

        // From a list, the rows are reloaded by id with every select property of pcs_allotbill,
        // because the rest of the flow reads header, entry and dimension fields; otherwise the
        // operation's own entities are used.
        String isListPage = this.getOption().getVariableValue("isListPage", "false");
        DynamicObject[] bills;
        if ("true".equals(isListPage)) {
            bills = loadBills(selectedRows);
        } else {
            bills = selectedRows;
        }

        // Read once here; only buildOrgItemRelMap depends on it.
        String financeMethod = CostAllotBillHelper.getFinanceMethod();

        // 设置对接系统
        for (DynamicObject bill : bills) {
            // In list mode this sets the reloaded copies, and those are what gets saved, not the
            // selected rows.
            bill.set(FIELD_TARGET_SYSTEM, targetSystem);
        }
        // The GALAXY code saves and audits every bill with no push and leaves the operation's
        // entities unchanged; any code other than GALAXY or CLOUD saves nothing here.
        if (SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_GALAXY.getCode())) {
            new SWCDataServiceHelper("pcs_allotbill").save(bills);
            this.audit(bills);
        } else if (SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_CLOUD.getCode())) {
            // 调用总账应计费用服务生成应计费用
            this.handleCloudPush(bills, financeMethod, e, selectedRows);
        }
    }

    /**
     * Throws when the XK environment is paired with the GALAXY code, or a non-XK environment with
     * the CLOUD code; every other combination passes.
     */
    private void checkEnvironment(String targetSystem) {
        if ((HRXKUtils.isXKEnvironment() && SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_GALAXY.getCode()))
                || (!HRXKUtils.isXKEnvironment() && SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_CLOUD.getCode()))) {
            throw new KDBizException(ResManager.loadKDString("参数配置“薪酬成本财务一体化”中，对接出纳系统与当前部署环境不一致，请检查后重试。", "AllotBillSubmitOp_2", "swc-pcs-opplugin", new Object[0]));
        }
    }

    /**
     * 从数据库加载完整的成本分摊单数据
     *
     * @param selectedRows 选择的数据行
     * @return 成本分摊单数据
     */
    private DynamicObject[] loadBills(DynamicObject[] selectedRows) {
        // Duplicate ids in the list do no harm, because they only feed an IN filter.
        List<Long> ids = Arrays.stream(selectedRows).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        return new SWCDataServiceHelper("pcs_allotbill").load(SWCEntityServiceHelper.getSelectProperties("pcs_allotbill"), new QFilter("id", "in", ids).toArray());
    }

    /**
     * 审核成本分摊单
     *
     * @param bills 已保存的成本分摊单
     */
    private void audit(DynamicObject[] bills) {
        // Keeps an empty array from starting a nested audit operation.
        if (bills == null || bills.length == 0) {
            return;
        }

        // The nested audit runs in-process with the variables from buildOperateOption.
        new OperationServiceImpl().localInvokeOperation("audit", bills, buildOperateOption());
    }

    /**
     * 处理推送应计费用逻辑
     *
     * @param bills         成本分摊单
     * @param financeMethod 推送财务方式
     * @param e             操作事件参数
     */
    private void handleCloudPush(DynamicObject[] bills, String financeMethod, BeforeOperationArgs e, DynamicObject[] selectedRows) {
        // 查询推送财务方式-转换关系
        DynamicObject financermethod = this.queryFinancerMethod();
        // Without a mapping record for pcs_allotbill no parameters can be built, so the whole
        // operation fails.
        if (null == financermethod) {
            throw new KDBizException("financermethod is null");
        }
        // 区分必填项是否为空的分摊单
        Map<Long, DynamicObject> billMap = this.validateRequiredFields(bills);
        // 没有校验通过的分摊单, 不需要创建应计费用
        if (billMap.isEmpty()) {
            // Leaves no bills for the rest of the operation; the errors recorded during validation
            // stay in operationResult.
            e.setDataEntities(new DynamicObject[0]);
            return;
        }
        // These come from HashMap values, so their order can differ from the order of selection.
        DynamicObject[] validBills = billMap.values().toArray(new DynamicObject[0]);
        // 构建成本分摊单推送参数
        List<Map<String, Object>> params = this.buildValidBillParams(validBills, billMap, financeMethod, financermethod);
        // 调用应计费用创建接口
        if (!SWCListUtils.isEmpty(params)) {
            CustomApiResult result;
            // requiresNew runs the remote create in its own new transaction. Any exception is
            // logged and rethrown as a business exception with the same message, which fails every
            // bill.
            try (TXHandle ignored = TX.requiresNew()) {
                result = (CustomApiResult) SWCMServiceUtils.invokeFIService("gl", "AccruedExpenseService", "create",
                        new Object[]{params});
            } catch (Exception ex) {
                log.error("AccruedExpenseService create error", ex);
                throw new KDBizException(ex.getMessage());
            }
            // 处理推送结果
            this.handlePushResult(result, billMap, e, selectedRows);
        }
        // billMap now holds bills that passed validation and were either created remotely, not in
        // params, or not mentioned in the result data.
        DynamicObject[] successBills = billMap.values().toArray(new DynamicObject[0]);
        new SWCDataServiceHelper("pcs_allotbill").save(successBills);
        this.audit(successBills);
        Set<Long> successIds = billMap.keySet();
        // Filters the original selected rows rather than the reloaded bills, so the remaining
        // entities are the objects the operation received. Example: selected ids 1, 2, 3 with bill
        // 2 failing leaves rows 1 and 3.
        DynamicObject[] successSelectedRows = Arrays.stream(selectedRows)
                .filter(dy -> successIds.contains(dy.getLong("id")))
                .toArray(DynamicObject[]::new);
        e.setDataEntities(successSelectedRows);
    }

    /**
     * 查询推送财务方式-转换关系
     *
     * @return 推送财务方式转换规则 financermethod
     */
    private DynamicObject queryFinancerMethod() {
        // Returns the single mapping record whose entity is pcs_allotbill, or null when none
        // exists.
        return new SWCDataServiceHelper("hsbs_financermethod").queryOne(
                SWCEntityServiceHelper.getSelectProperties("hsbs_financermethod"),
                new QFilter("entity.id", "=", "pcs_allotbill").toArray()
        );
    }

    /**
     * 验证分摊单必填字段并记录错误
     *
     * @param bills 成本分摊单数组
     * @return 验证通过的分摊单映射（id -> DynamicObject）
     */
    private Map<Long, DynamicObject> validateRequiredFields(DynamicObject[] bills) {
        // 使用可变的 HashMap 存储验证通过的数据
        Map<Long, DynamicObject> billMap = Arrays.stream(bills)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1, HashMap::new));
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            String billNo = bill.getString("billno");
            Long accountOrgId = bill.getLong("accountorg.id");
            Date postingDate = bill.getDate("postingdate");
            StringBuilder errSb = new StringBuilder();
            // An org id of null or 0 counts as missing.
            if (accountOrgId == null || accountOrgId == 0) {
                errSb.append(ResManager.loadKDString("记账组织不能为空", "AllotBillSubmitOp_0", "swc-pcs-opplugin", new Object[0]));
            }
            if (postingDate == null) {
                // Two missing fields are joined with "、", giving "billno：message1、message2".
                if (errSb.length() > 0) {
                    errSb.append("、");
                }
                errSb.append(ResManager.loadKDString("记账日期不能为空", "AllotBillSubmitOp_1", "swc-pcs-opplugin", new Object[0]));
            }
            if (errSb.length() > 0) {
                // The error is attached to the bill's id, and the bill leaves the map so no push
                // parameters are built for it.
                this.setErrorMsg(billNo + "：" + errSb, billId);
                billMap.remove(billId);
            }
        }
        return billMap;
    }

    /**
     * 构建有效分摊单的推送参数
     *
     * @param validBills      验证通过的分摊单数组
     * @param billMap         分摊单映射
     * @param financeMethod   财务方式
     * @param financermethod  推送规则配置
     * @return 推送参数列表
     */
    private List<Map<String, Object>> buildValidBillParams(DynamicObject[] validBills, Map<Long, DynamicObject> billMap, String financeMethod, DynamicObject financermethod) {
        // 构建分摊单与成本结构映射
        Map<Long, Long> billStruMap = Arrays.stream(validBills)
                .collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("costadapter.coststru.id")));
        // 分摊单与成本要素数据序号映射 {单据id: {成本要素id: 序号}}
        Map<Long, Map<Long, String>> billDimIndexMap = this.buildBillDimIndexMap(billStruMap);

        // 构建成本项目与费用项目映射 {组织id: {成本项目id: 费用项目id}}
        Map<Long, Map<Long, Long>> orgItemRelMap = this.buildOrgItemRelMap(validBills, financeMethod);

        // 需要进行值转换的目标字段{目标字段: [源字段值]}
        Map<String, List<Object>> fieldRelMap = new HashMap<>(16);
        // 成本要素数据值转换后的映射 {目标字段: {成本要素数据id: 数据值}}
        Map<String, Map<String, String>> targetFieldDimValueMap = new HashMap<>(16);
        // Fills fieldRelMap and targetFieldDimValueMap in place; both must be complete before
        // buildFieldIdRelMap and buildParamByFinanceMethod run.
        this.getNeedTranIds(validBills, fieldRelMap, financermethod, billDimIndexMap, targetFieldDimValueMap);

        BillEntityType targetBillType = (BillEntityType) EntityMetadataCache.getDataEntityType(TARGET_BILL);
        // 转换后的字段值对应的id { 目标字段： {字段值： 字段id}}}
        Map<String, Map<String, Object>> fieldIdRelMap = this.buildFieldIdRelMap(fieldRelMap, targetBillType);

        List<Map<String, Object>> params = new ArrayList<>(validBills.length);
        for (DynamicObject bill : validBills) {
            Long billId = bill.getLong("id");
            DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
            // Bills with no entries get no parameters but stay in billMap, so they are still saved
            // and audited.
            if (SWCListUtils.isEmpty(entryentity)) {
                continue;
            }
            // 构建参数基础数据
            Map<String, Object> param = this.buildBillParams(bill);
            // Puts the entry list into param; false means some entry found no expense item.
            boolean hasAllExpenseItem = this.buildEntryParams(bill, entryentity, orgItemRelMap, fieldIdRelMap, param);
            // 存在未匹配到费用项目的分录
            if (!hasAllExpenseItem) {
                String billNo = bill.getString("billno");
                this.setErrorMsg(billNo + "：" + ResManager.loadKDString("未匹配到成本项目对应的费用项目，请检查“薪酬基础服务 > 参数配置 > 薪酬成本财务一体化”中的费用项目映射是否正确。", "AllotBillSubmitOp_3", "swc-pcs-opplugin", new Object[0]), billId);
                // The partly built param is dropped, and the bill is excluded from saving and
                // auditing.
                billMap.remove(billId);
                continue;
            }
            // 按设定的字段对应方式修改参数
            this.buildParamByFinanceMethod(bill, param, financermethod, fieldIdRelMap, targetFieldDimValueMap, billDimIndexMap);
            params.add(param);
        }
        return params;
    }

    /**
     * 处理推送结果
     *
     * @param result   API返回结果
     * @param billMap  分摊单映射
     * @param e        操作事件参数
     */
    private void handlePushResult(CustomApiResult result, Map<Long, DynamicObject> billMap, BeforeOperationArgs e, DynamicObject[] selectedRows) {
        // A failed overall status throws, so no bill in the batch is saved or audited.
        if (!result.isStatus()) {
            throw new KDBizException(result.getErrorCode() + result.getMessage());
        }
        // Keys are looked up in billMap; keys with no matching bill are skipped.
        Map<Long, Object> data = (Map<Long, Object>) result.getData();
        for (Map.Entry<Long, Object> entry : data.entrySet()) {
            Long id = entry.getKey();
            Map<String, Object> value = (Map<String, Object>) entry.getValue();
            String glNumber = (String) value.get(RESP_KEY_NUMBER);
            Long glId = (Long) value.get(RESP_KEY_ID);
            String errMsg = (String) value.get(RESP_KEY_ERROR);
            DynamicObject bill = billMap.get(id);
            if (bill == null) {
                continue;
            }
            // A non-null id is the only success signal; the number is copied as returned, even if
            // it is null.
            if (glId != null) {
                bill.set(FIELD_ACCRUED_EXPENSE_NO, glNumber);
                bill.set(FIELD_ACCRUED_EXPENSE_ID, glId);
            } else {
                String billNo = bill.getString("billno");
                this.setErrorMsg(billNo + "：" + errMsg, id);
                billMap.remove(id);
            }
        }
    }

    /**
     * Records the error against the bill's primary key at Error level without throwing, so the
     * other bills keep going.
     */
    private void setErrorMsg(String message, Long id) {
        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        validationErrorInfo.setMessage(message);
        validationErrorInfo.setPkValue(id);
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        this.operationResult.addErrorInfo(validationErrorInfo);
    }

    private static OperateOption buildOperateOption() {
        // Sets three option variables to "true" for the nested audit operation.
        OperateOption option = OperateOption.create();
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        return option;
    }

    private Map<Long, Map<Long, String>> buildBillDimIndexMap(Map<Long, Long> billStruMap) {
        SWCDataServiceHelper costStruHelper = new SWCDataServiceHelper("lcs_coststru");
        // Returns one row per dimension entry of each cost structure.
        DynamicObjectCollection costStrus = costStruHelper.queryOriginalCollection("id,dimensionentry.costdimension.id,dimensionentry.storageset.number",
                new QFilter("id", "in", billStruMap.values()).toArray());
        // 成本结构与成本要素数据序号的映射 {成本结构id: {成本要素id: 序号}}
        Map<Long, Map<Long, String>> costStruDimIndexMap = costStrus.stream()
                .collect(Collectors.groupingBy(dy -> dy.getLong("id"),
                        Collectors.toMap(dy -> dy.getLong("dimensionentry.costdimension.id"),
                                dy -> dy.getString("dimensionentry.storageset.number"),
                                (v1, v2) -> v1)));
        // 分摊单与成本要素数据序号映射 {单据id: {成本要素id: 序号}}
        Map<Long, Map<Long, String>> billDimIndexMap = new HashMap<>(16);
        for (Map.Entry<Long, Long> entry : billStruMap.entrySet()) {
            // A bill whose structure was not found maps to null, and the dimension steps skip it
            // later.
            billDimIndexMap.put(entry.getKey(), costStruDimIndexMap.get(entry.getValue()));
        }
        return billDimIndexMap;
    }

    private Map<Long, Map<Long, Long>> buildOrgItemRelMap(DynamicObject[] bills, String financeMethod) {
        // With any other finance method the map is empty, so expense items are matched only by
        // cost item number.
        if (!SWCStringUtils.equals(financeMethod, FINANCE_METHOD_COST_ITEM)) {
            return Collections.emptyMap();
        }
        Set<Long> orgIds = Arrays.stream(bills).map(dy -> dy.getLong("org.id")).collect(Collectors.toSet());
        SWCDataServiceHelper financeItemMapHelper = new SWCDataServiceHelper("hsbs_financeitemmap");
        DynamicObjectCollection itemRels = financeItemMapHelper.queryOriginalCollection(
                "costitem.id,org.id,expenseitem.id",
                new QFilter("org.id", "in", orgIds).toArray());
        // Two mapping rows for the same org and cost item make toMap throw IllegalStateException.
        return itemRels.stream().collect(Collectors.groupingBy(dy -> dy.getLong("org.id"),
                Collectors.toMap(dy -> dy.getLong("costitem.id"), dy -> dy.getLong("expenseitem.id"))));
    }

    private Map<String, Map<String, Object>> buildFieldIdRelMap(Map<String, List<Object>> fieldRelMap, BillEntityType targetBillType) {
        Map<String, Map<String, Object>> fieldIdRelMap = new HashMap<>(16);
        for (Map.Entry<String, List<Object>> entry : fieldRelMap.entrySet()) {
            String targetField = entry.getKey();
            List<Object> values = entry.getValue();
            // Header paths look like "org.number", giving property org queried by number; entry
            // paths look like "entryentity.expenseitem.number", giving property expenseitem on the
            // entry type queried by number.
            String[] targetFieldParts = targetField.split("\\.");
            boolean isEntryField = targetFieldParts.length >= 3 && PARAM_KEY_ENTRY.equals(targetFieldParts[0]);
            int propIdx = isEntryField ? 1 : 0;
            int queryIdx = isEntryField ? 2 : 1;
            // A path with no query part, such as a bare "org", gets no id map.
            if (targetFieldParts.length <= queryIdx) {
                continue;
            }


            DynamicProperty property;
            if (isEntryField) {
                EntryType entryEntityType = (EntryType) targetBillType.getAllEntities().get(PARAM_KEY_ENTRY);
                property = entryEntityType != null ? entryEntityType.getProperty(targetFieldParts[propIdx]) : null;
            } else {
                property = targetBillType.getProperty(targetFieldParts[propIdx]);
            }

            // 属性映射的值分为两种，一种为基础资料名称，一种为其他字段值
            // 如果是基础资料名称，需要将映射的“名称”转换为id，其他字段值转换后则是值本身，无需转换
            if (property instanceof BasedataProp) {
                String queryField = targetFieldParts[queryIdx];
                SWCDataServiceHelper basedataHelper = new SWCDataServiceHelper(((BasedataProp) property).getBaseEntityId());
                DynamicObjectCollection datas = basedataHelper.queryOriginalCollection("id," + queryField,
                        new QFilter(queryField, "in", values).toArray());
                // Maps each queried string to its id, keeping the first on duplicates; values not
                // found are absent and later translate to null.
                Map<String, Object> idRelMap = datas.stream().collect(Collectors.toMap(dy -> dy.getString(queryField), dy -> dy.get("id"), (v1, v2) -> v1));
                fieldIdRelMap.put(targetField, idRelMap);
            }
        }
        return fieldIdRelMap;
    }

    private Map<String, Object> buildBillParams(DynamicObject bill) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("billtype", BILL_TYPE_CODE);
        params.put("org", bill.getLong("accountorg.id"));
        // Both dates come from postingdate, which validation ensured is non-null.
        params.put("businessdate", bill.getDate("postingdate"));
        params.put("accountdate", bill.getDate("postingdate"));
        params.put("sourcebillid", bill.getLong("id"));
        params.put("creator", RequestContext.get().getCurrUserId());
        return params;
    }

    /**
     * Builds one entry map per bill entry, in the same order, which the index-aligned loops in
     * buildParamByFinanceMethod rely on.
     */
    private boolean buildEntryParams(DynamicObject bill, DynamicObjectCollection entryentity, Map<Long, Map<Long, Long>> orgItemRelMap, Map<String, Map<String, Object>> fieldIdRelMap, Map<String, Object> params) {
        long orgId = bill.getLong("org.id");
        long currencyId = bill.getLong("assucurrency.id");
        List<Map<String, Object>> entryParams = new ArrayList<>();
        // The list is attached before any entry is checked, so after an early false return it
        // holds partial entries; the caller then discards the whole param.
        params.put(PARAM_KEY_ENTRY, entryParams);
        for (DynamicObject entry : entryentity) {
            Map<String, Object> entryParam = new HashMap<>(16);
            entryParams.add(entryParam);
            entryParam.put("seq", entry.getInt("seq"));
            long costItemId = entry.getLong("costitem.id");
            Long expenseItemId = null;
            // First tries the org-level cost item mapping, which is empty unless the finance
            // method is FINANCE_METHOD_COST_ITEM.
            Map<Long, Long> costItemRel = orgItemRelMap.get(orgId);
            if (costItemRel != null) {
                expenseItemId = costItemRel.get(costItemId);
            }
            if (expenseItemId == null) {
                // 未按组织映射到费用项目时，按成本项目编码匹配；仍为空则中断执行
                expenseItemId = (Long) fieldIdRelMap.getOrDefault("entryentity.expenseitem.number", new HashMap<>()).get(entry.getString("costitem.number"));
            }
            if (expenseItemId == null) {
                // The first entry with no match stops the whole bill.
                return false;
            }
            entryParam.put("expenseitem", expenseItemId);
            entryParam.put("currency", currencyId);
            entryParam.put("amount", entry.getBigDecimal("assuamount"));
        }
        return true;
    }

    private void buildParamByFinanceMethod(DynamicObject bill, Map<String, Object> params, DynamicObject financerMethod, Map<String,
            Map<String, Object>> fieldIdRelMap, Map<String, Map<String, String>> targetFieldDimValueMap, Map<Long,
            Map<Long, String>> billDimIndexMap) {
        if (financerMethod == null) {
            return;
        }
        DynamicObjectCollection entryCol = financerMethod.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection dimEntryCol = financerMethod.getDynamicObjectCollection("dimentry");

        for (DynamicObject entry : entryCol) {
            String targetType = entry.getString("targetfieldtype");
            String sourceType = entry.getString("sourcefieldtype");
            String targetField = entry.getString("targetfield");
            String sourceField = entry.getString("sourcefield");
            Map<String, String> valueMap = this.parseTranslation(entry.getString("translationtable"));
            // Header to header: a target of "org.number" writes key "org" holding the resolved id;
            // a plain target such as "remark" writes the translated value itself.
            if (FIELD_TYPE_MAIN.equals(targetType) && FIELD_TYPE_MAIN.equals(sourceType)) {
                Object value = this.dealTranValue(fieldIdRelMap, bill.get(sourceField), valueMap, targetField);
                params.put(this.splitFirstField(targetField), value);
            }
            // Header to entry: the same header value goes into every entry. A target such as
            // "entryentity.x.number" gives key "x".
            if (FIELD_TYPE_ENTRY.equals(targetType) && FIELD_TYPE_MAIN.equals(sourceType)) {
                List<Map<String, Object>> entryParams = this.castEntryParams(params);
                for (Map<String, Object> entryParam : entryParams) {
                    Object value = this.dealTranValue(fieldIdRelMap, bill.get(sourceField), valueMap, targetField);
                    String entryFields = this.splitSubField(targetField);
                    entryParam.put(this.splitFirstField(entryFields), value);
                }
            }
            // For a source such as "entryentity.costitem.number", the collection is "entryentity"
            // and "costitem.number" is read from its first row.
            if (FIELD_TYPE_MAIN.equals(targetType) && FIELD_TYPE_ENTRY.equals(sourceType)) {
                // 取分录第一行的值作为表头的值
                DynamicObjectCollection billEntryCol = bill.getDynamicObjectCollection(this.splitFirstField(sourceField));
                Object value = billEntryCol.get(0).get(this.splitSubField(sourceField));
                value = this.dealTranValue(fieldIdRelMap, value, valueMap, targetField);
                params.put(this.splitFirstField(targetField), value);
            }
            // Entry to entry: row i of the bill fills entry param i, which relies on both lists
            // having the same size and order.
            if (FIELD_TYPE_ENTRY.equals(targetType) && FIELD_TYPE_ENTRY.equals(sourceType)) {
                List<Map<String, Object>> entryParams = this.castEntryParams(params);
                DynamicObjectCollection billEntryCol = bill.getDynamicObjectCollection(this.splitFirstField(sourceField));
                for (int i = 0; i < entryParams.size(); i++) {
                    Object value = billEntryCol.get(i).get(this.splitSubField(sourceField));
                    value = this.dealTranValue(fieldIdRelMap, value, valueMap, targetField);
                    String entryFields = this.splitSubField(targetField);
                    entryParams.get(i).put(this.splitFirstField(entryFields), value);
                }
            }
        }

        if (dimEntryCol == null) {
            return;
        }
        // Dimension mappings take each entry's value from its costsetupconst segment slot, found
        // through the cost structure's storage set number.
        for (DynamicObject dimEntry : dimEntryCol) {
            String targetField = dimEntry.getString("dimtargetfield");
            Long costdimensionId = dimEntry.getLong("costdimension.id");
            // Bills whose structure or dimension slot is unknown are skipped for this mapping.
            Map<Long, String> dimIndexMap = billDimIndexMap.get(bill.getLong("id"));
            if (dimIndexMap == null) {
                continue;
            }
            String dimIndex = dimIndexMap.get(costdimensionId);
            if (SWCStringUtils.isEmpty(dimIndex)) {
                continue;
            }
            DynamicObjectCollection billEntryCol = bill.getDynamicObjectCollection("entryentity");
            List<Map<String, Object>> entryParams = this.castEntryParams(params);
            // Holds dimension value id to data value, filled in getNeedTranIds; with no entry,
            // nothing was queried for this target.
            Map<String, String> dimValueMap = targetFieldDimValueMap.get(targetField);
            if (dimValueMap == null) {
                continue;
            }
            Map<String, String> valueMap = this.parseTranslation(dimEntry.getString("dimtranslationtable"));
            for (int i = 0; i < billEntryCol.size(); i++) {
                // 取出成本要素数据
                DynamicObject costsetupconst = billEntryCol.get(i).getDynamicObject("costsetupconst");
                // Rows without dimension data leave this target key unset in their entry map.
                if (costsetupconst != null) {
                    String dimValueId = costsetupconst.getString("segment" + dimIndex);
                    // 成本要素数据id转换为数据值后再转换一次
                    Object value = this.dealTranValue(fieldIdRelMap, dimValueMap.get(dimValueId), valueMap, targetField);
                    String entryFields = this.splitSubField(targetField);
                    entryParams.get(i).put(this.splitFirstField(entryFields), value);
                }
            }
        }
    }


    /**
     * First applies the translation table, then, when the target path has a dot and an id map
     * exists for it, swaps the value for an id. Example: "HR01" translates to "FIN01", which maps
     * to id 100; a value missing from the id map becomes null.
     */
    private Object dealTranValue(Map<String, Map<String, Object>> fieldIdRelMap, Object value, Map<String, String> valueMap, String targetField) {
        value = this.valueTransform(value, valueMap);
        if (targetField.contains(".")) {
            Map<String, Object> idRelMap = fieldIdRelMap.get(targetField);
            if (idRelMap != null) {
                value = idRelMap.get(value);
            }
        }
        return value;
    }


    /**
     * Prepares both lookup maps before parameters are built: dimension value ids are resolved to
     * their data values, and every value needing a basedata id is collected per target field for
     * buildFieldIdRelMap.
     */
    private void getNeedTranIds(DynamicObject[] bills, Map<String, List<Object>> fieldRelMap, DynamicObject financerMethod, Map<Long, Map<Long, String>> billDimIndexMap, Map<String, Map<String, String>> targetFieldDimValueMap) {
        if (financerMethod == null) {
            return;
        }
        DynamicObjectCollection entryCol = financerMethod.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection dimEntryCol = financerMethod.getDynamicObjectCollection("dimentry");
        if (dimEntryCol != null) {
            for (DynamicObject entry : dimEntryCol) {
                // 目标字段可能需要进行值转换，收集所有需要进行值转换的目标字段对应的源字段值
                String targetField = entry.getString("dimtargetfield");
                Long costdimensionId = entry.getLong("costdimension.id");
                String valuetype = entry.getString("costdimension.valuetype");
                DynamicObject valuesource = entry.getDynamicObject("costdimension.valuesource");
                Map<String, String> valueMap = this.parseTranslation(entry.getString("dimtranslationtable"));
                // 取出成本要素数据值
                List<String> dimValueIds = new ArrayList<>(10);
                // Collects the segment value ids of every entry of every bill for this dimension,
                // so one query covers the whole batch.
                for (DynamicObject bill : bills) {
                    Map<Long, String> dimIndexMap = billDimIndexMap.get(bill.getLong("id"));
                    if (dimIndexMap == null) {
                        continue;
                    }
                    String dimIndex = dimIndexMap.get(costdimensionId);
                    if (SWCStringUtils.isEmpty(dimIndex)) {
                        continue;
                    }
                    DynamicObjectCollection billEntryCol = bill.getDynamicObjectCollection("entryentity");
                    for (DynamicObject billEntry : billEntryCol) {
                        // 取出成本要素数据（成本要素的值来源可能是基础资料成本要素或辅助资料成本要素）
                        DynamicObject costsetupconst = billEntry.getDynamicObject("costsetupconst");
                        if (costsetupconst != null) {
                            dimValueIds.add(costsetupconst.getString("segment" + dimIndex));
                        }
                    }
                }
                // 查询成本要素的值，该值为需要进行转换的值
                String subTargetField;
                // Derives the field to read from the value source. "entryentity.costcenter.number"
                // gives "number", "entryentity.remark" gives "remark", and "org.number" gives
                // "number".
                if (targetField != null && targetField.startsWith(PARAM_KEY_ENTRY + ".")) {
                    String afterEntry = this.splitSubField(targetField);
                    subTargetField = afterEntry.contains(".") ? this.splitSubField(afterEntry) : afterEntry;
                } else if (targetField != null && targetField.contains(".")) {
                    subTargetField = this.splitSubField(targetField);
                } else {
                    subTargetField = targetField;
                }

                Set<String> selectFields = new HashSet<>(16);
                selectFields.add(subTargetField);
                selectFields.add("id");
                // Empty ids are dropped; a non-numeric id makes parseLong throw
                // NumberFormatException.
                List<Long> dimValueIdList = dimValueIds.stream().filter(SWCStringUtils::isNotEmpty).map(Long::parseLong).collect(Collectors.toList());
                DynamicObjectCollection valueDyCollection = null;
                // 基础资料
                if (SWCStringUtils.equals(valuetype, "1")) {
                    SWCDataServiceHelper helper = new SWCDataServiceHelper(valuesource.getString("number"));
                    valueDyCollection = helper.queryOriginalCollection(
                            String.join(",", selectFields),
                            new QFilter("id", "in", dimValueIdList).toArray());
                } else if (SWCStringUtils.equals(valuetype, "2")) {
                    // 辅助资料
                    SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_assistantdata_detail");
                    valueDyCollection = helper.queryOriginalCollection(
                            String.join(",", selectFields),
                            new QFilter("id", "in", dimValueIdList).toArray());
                }
                if (valueDyCollection != null) {
                    // Keys use String.valueOf so they match the strings read from costsetupconst
                    // segments.
                    targetFieldDimValueMap.put(targetField, valueDyCollection.stream().collect(Collectors.toMap(v -> String.valueOf(v.get("id")), v -> v.getString(subTargetField), (v1, v2) -> v1)));
                    // Values are added both after and before translation, so the later IN query
                    // covers either form.
                    List<Object> values = fieldRelMap.computeIfAbsent(targetField, k -> new ArrayList<>());
                    for (DynamicObject dynamicObject : valueDyCollection) {
                        values.add(this.valueTransform(dynamicObject.get(subTargetField), valueMap));
                    }
                    values.addAll(valueDyCollection.stream().map(v -> v.getString(subTargetField)).collect(Collectors.toList()));
                }
            }
        }
        if (entryCol != null) {
            // Only basedata-style targets are collected: "entryentity.expenseitem.number" is kept,
            // while "entryentity.remark" and "remark" are skipped.
            for (DynamicObject entry : entryCol) {
                String sourceType = entry.getString("sourcefieldtype");
                String targetField = entry.getString("targetfield");
                String sourceField = entry.getString("sourcefield");
                String translation = entry.getString("translationtable");

                boolean isBasedataField;
                if (targetField.startsWith(PARAM_KEY_ENTRY + ".")) {
                    isBasedataField = this.splitSubField(targetField).contains(".");
                } else {
                    isBasedataField = targetField.contains(".");
                }
                if (!isBasedataField) {
                    continue;
                }
                this.dealTranField(bills, fieldRelMap, translation, targetField, sourceType, sourceField);
            }
        }
        // 特殊处理费用项目，按成本项目编码收集待转换的值
        if (!fieldRelMap.containsKey("expenseitem.number")) {
            // Collects every entry's cost item number, untranslated because the table is empty,
            // under the key that buildEntryParams uses for its fallback lookup.
            this.dealTranField(bills, fieldRelMap, "", "entryentity.expenseitem.number", FIELD_TYPE_ENTRY, "entryentity.costitem.number");
        }
    }

    /**
     * A header source ("0") adds one value per bill; an entry source ("1") adds one value per
     * entry row. computeIfAbsent makes repeated targets share one list.
     */
    private void dealTranField(DynamicObject[] bills, Map<String, List<Object>> fieldRelMap, String translation, String targetField, String sourceType, String sourceField) {
        Map<String, String> valueMap = this.parseTranslation(translation);
        List<Object> values = fieldRelMap.computeIfAbsent(targetField, k -> new ArrayList<>());
        if (FIELD_TYPE_MAIN.equals(sourceType)) {
            for (DynamicObject bill : bills) {
                values.add(this.valueTransform(bill.get(sourceField), valueMap));
            }
        }
        if (FIELD_TYPE_ENTRY.equals(sourceType)) {
            for (DynamicObject bill : bills) {
                DynamicObjectCollection billEntryCol = bill.getDynamicObjectCollection(this.splitFirstField(sourceField));
                for (DynamicObject billEntry : billEntryCol) {
                    values.add(this.valueTransform(billEntry.get(this.splitSubField(sourceField)), valueMap));
                }
            }
        }
    }

    private Object valueTransform(Object value, Map<String, String> valueMap) {
        if (value == null) {
            return null;
        }
        // Looks up the value's toString, so a table key must match that text exactly; for example
        // BigDecimal 10.00 needs the key "10.00".
        String transValue = valueMap.get(value.toString());
        if (transValue == null) {
            return value;
        }
        // The translated text is turned back into the original type. Example: BigDecimal 10 with
        // table "10:20" gives BigDecimal 20; types not listed, such as Integer, keep their
        // original value.
        if (value instanceof String) {
            return transValue;
        } else if (value instanceof BigDecimal) {
            return new BigDecimal(transValue);
        } else if (value instanceof Date) {
            try {
                return SWCDateTimeUtils.parseDate(transValue);
            } catch (ParseException e) {
                // A translated date that cannot be parsed fails the whole operation.
                throw new RuntimeException(e);
            }
        } else if (value instanceof Long) {
            return Long.parseLong(transValue);
        }
        return value;
    }


    /**
     * 解析值转换表，格式为以制表符分隔的“源值:目标值”
     */
    private Map<String, String> parseTranslation(String translation) {
        // Returns a new map on every call, and an empty one for a null or empty table.
        Map<String, String> valueMap = new HashMap<>(16);
        if (SWCStringUtils.isEmpty(translation)) {
            return valueMap;
        }
        // Example: "A:1\tB:2" gives {A=1, B=2}. The split limit of 2 keeps later colons in the
        // value, so "k:a:b" gives k to "a:b". Pairs without a colon are ignored, and a repeated
        // key keeps its last value.
        for (String pair : translation.split("\t")) {
            String[] keyValue = pair.split(":", 2);
            if (keyValue.length == 2) {
                valueMap.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
        return valueMap;
    }

    /**
     * 取第一个.之前的字段值
     */
    private String splitFirstField(String fieldPath) {
        // A path with no dot comes back whole.
        return fieldPath.split("\\.")[0];
    }

    /**
     * 取第一个.之后的字段值
     */
    private String splitSubField(String fieldPath) {
        // With no dot, indexOf returns -1 and the whole path comes back. Example:
        // "entryentity.costitem.number" gives "costitem.number".
        return fieldPath.substring(fieldPath.indexOf(".") + 1);
    }


    private List<Map<String, Object>> castEntryParams(Map<String, Object> params) {
        // buildEntryParams stores the entry list before any mapping runs, so for a bill that
        // reaches buildParamByFinanceMethod this is never null.
        return (List<Map<String, Object>>) params.get(PARAM_KEY_ENTRY);
    }

}
