/*
 * Cancels the submission of cost allocation bills ("pcs_allotbill") before the operation's own
 * transaction runs, by undoing their link to the finance side first. Selected bills are reloaded
 * and split by their target system field. Bills for the empty or galaxy code have their vouchers
 * removed through the "deletevoucher" operation. Bills for the cloud code have their linked
 * "gl_accruedexpense" records deleted through the finance service. A shared id-to-bill map starts
 * with every loaded bill, and each failure records an error and removes that bill from the map;
 * only the survivors get their financing status updated, are unaudited and remain as the
 * operation's data entities.
 */
package kd.swc.pcs.opplugin.web.costallot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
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
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper;
import kd.swc.pcs.common.constants.CostBillTargetSystemEnum;

/**
 * desc:反提交
 *
 */
public final class AllotBillUnSubmitOp extends AbstractOperationServicePlugIn {

    private static final Log log = LogFactory.getLog(AllotBillUnSubmitOp.class);

    /**
     * 接口对接 应计费用id
     */
    private static final String FIELD_ACCRUED_EXPENSE_ID = "accruedexpenseid";
    /**
     * 接口对接 应计费用no
     */
    private static final String FIELD_ACCRUED_EXPENSE_NO = "accruedexpenseno";
    /**
     * 接口对接 对接系统
     */
    private static final String FIELD_TARGET_SYSTEM = "targetsystem";

    /**
     * customApiResult返回结果中：是否已删除
     */
    private static final String RESP_KEY_DELETED = "deleted";
    /**
     * customApiResult返回结果中：错误信息
     */
    private static final String RESP_KEY_ERROR = "error";

    /**
     * The environment check runs before anything is loaded, so a mismatch throws and aborts the
     * whole operation rather than failing single bills.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // 判定 参数配置 是否一致
        checkEnvironment(CostAllotBillHelper.getTargetSystem());
        DynamicObject[] selectedRows = args.getDataEntities();
        // With an empty selection the data entities are left as they came in.
        if (selectedRows == null || selectedRows.length == 0) {
            return;
        }
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("pcs_allotbill");
        // Bills are reloaded by id with the property list from getSelectProperties so that
        // targetsystem, accruedexpenseid and billno can be read below.
        DynamicObject[] bills = dataServiceHelper.load(SWCEntityServiceHelper.getSelectProperties("pcs_allotbill"),
                new QFilter("id", "in", Arrays.stream(selectedRows).map(dy -> dy.getLong("id")).collect(Collectors.toList())).toArray());
        if (bills == null || bills.length == 0) {
            return;
        }

        // The merge function keeps the first bill when an id repeats; this map is the running set
        // of bills still considered successful, and both handlers remove failed bills from it.
        Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy, (v1, v2) -> v1, HashMap::new));
        // 按 targetsystem 分组
        List<DynamicObject> galaxyBills = new ArrayList<>(10);
        List<DynamicObject> cloudBills = new ArrayList<>(10);
        for (DynamicObject bill : bills) {
            String targetSystem = bill.getString(FIELD_TARGET_SYSTEM);
            // An empty target system counts as galaxy; a bill with any other code is in neither
            // list, so it stays in the map and is unaudited without any finance cleanup.
            if (SWCStringUtils.isEmpty(targetSystem) || SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_GALAXY.getCode())) {
                galaxyBills.add(bill);
            } else if (SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_CLOUD.getCode())) {
                cloudBills.add(bill);
            }
        }

        // 批量处理星空单据取消提审
        if (!galaxyBills.isEmpty()) {
            handleGalaxyUnSubmitBatch(galaxyBills, billMap);
        }

        // 批量处理应计费用系统单据取消提审
        if (!cloudBills.isEmpty()) {
            handleCloudUnSubmitBatch(cloudBills, billMap);
        }

        // 更新未报错单据的状态并反审核
        DynamicObject[] remainBills = billMap.values().toArray(new DynamicObject[0]);
        if (!billMap.isEmpty()) {
            // Financing status is updated for the surviving ids before they are unaudited.
            CostAllotBillHelper.updateFinancingStatus(new ArrayList<>(billMap.keySet()));
            unAudit(remainBills);
        }
        // Replacing the data entities drops failed bills from the rest of the operation; if every
        // bill failed, an empty array is set.
        args.setDataEntities(remainBills);
    }

    /**
     * 检查环境：对接目标系统与部署环境是否一致
     *
     * @param targetSystem kd.swc.pcs.business.costallotbill.helper.CostAllotBillHelper#getTargetSystem
     */
    private void checkEnvironment(String targetSystem) {
        // Since && binds tighter than ||, this throws when running in the XK environment with the
        // galaxy code configured, or outside it with the cloud code configured.
        if (HRXKUtils.isXKEnvironment() && SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_GALAXY.getCode()) ||
                !HRXKUtils.isXKEnvironment() && SWCStringUtils.equals(targetSystem, CostBillTargetSystemEnum.KINGDEE_CLOUD.getCode())) {
            throw new KDBizException(ResManager.loadKDString("参数配置“薪酬成本财务一体化”中，对接出纳系统与当前部署环境不一致，请检查后重试。", "AllotBillSubmitOp_2", "swc-pcs-opplugin", new Object[0]));
        }
    }

    /**
     * 批量取消提审应计费用
     */
    private void handleCloudUnSubmitBatch(List<DynamicObject> cloudBills, Map<Long, DynamicObject> billMap) {
        // 1. 收集有效应计费用id（校验是否为空）
        Set<Long> validAccruedExpenseIds = new LinkedHashSet<>(16);
        for (DynamicObject cloudBill : cloudBills) {
            Long billId = cloudBill.getLong("id");
            long accruedExpenseId = cloudBill.getLong(FIELD_ACCRUED_EXPENSE_ID);
            // A zero id is treated as missing: the bill fails at once and is never sent to the
            // finance service; the LinkedHashSet drops duplicate ids and keeps their order.
            if (accruedExpenseId == 0) {
                String billNo = cloudBill.getString("billno");
                setErrorMsg(billNo + "：" + FIELD_ACCRUED_EXPENSE_ID + " is null", billId);
                billMap.remove(billId);
                continue;
            }
            validAccruedExpenseIds.add(accruedExpenseId);
        }
        if (validAccruedExpenseIds.isEmpty()) {
            return;
        }

        // 2. 查询应计费用单是否存在
        Set<Long> existingAccruedIds = Arrays.stream(new SWCDataServiceHelper("gl_accruedexpense").load("id",
                new QFilter("id", "in", validAccruedExpenseIds).toArray()))
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toSet());

        // 3. 清理应计费用单已被手动删除的单据的对接系统字段（置空）
        Set<Long> notExistIds = new LinkedHashSet<>(validAccruedExpenseIds);
        // These are ids whose accrued expense record no longer exists in "gl_accruedexpense".
        notExistIds.removeAll(existingAccruedIds);
        if (!notExistIds.isEmpty()) {
            List<DynamicObject> alreadyDeletedBills = new ArrayList<>(10);
            for (DynamicObject cloudBill : cloudBills) {
                long accruedExpenseId = cloudBill.getLong(FIELD_ACCRUED_EXPENSE_ID);
                if (notExistIds.contains(accruedExpenseId)) {
                    // Such bills are unlinked and saved but stay in billMap, so they count as
                    // successfully unsubmitted without a service call.
                    cloudBill.set(FIELD_ACCRUED_EXPENSE_ID, 0L);
                    cloudBill.set(FIELD_TARGET_SYSTEM, null);
                    cloudBill.set(FIELD_ACCRUED_EXPENSE_NO, null);
                    alreadyDeletedBills.add(cloudBill);
                }
            }
            if (!alreadyDeletedBills.isEmpty()) {
                new SWCDataServiceHelper("pcs_allotbill").save(alreadyDeletedBills.toArray(new DynamicObject[0]));
            }
            // Only ids that still exist are passed to the delete service.
            validAccruedExpenseIds.removeAll(notExistIds);
        }

        if (validAccruedExpenseIds.isEmpty()) {
            // 没有需要调用接口删除的应计费用
            return;
        }

        // 4. 批量调用应计费用删除接口
        CustomApiResult result;
        // The service call runs in a new transaction opened by TX.requiresNew and closed by the
        // try-with-resources block.
        try (TXHandle ignored = TX.requiresNew()) {
            result = (CustomApiResult) SWCMServiceUtils.invokeFIService("gl", "AccruedExpenseService", "delete",
                    new Object[]{validAccruedExpenseIds});
        } catch (Exception ex) {
            log.error("批量删除应计费用单失败", ex);
            // Any exception fails every cloud bill whose accrued id is still non-zero; bills
            // cleared in step 3 already hold 0 and so stay successful.
            markValidBillsFailed(cloudBills, billMap, ex.getMessage());
            return;
        }

        if (result.isStatus()) { // 调用成功
            // 5. 按应计费用ID建立映射关系
            Map<Long, Long> accruedIdToBillId = cloudBills.stream()
                    .filter(dy -> dy.getLong(FIELD_ACCRUED_EXPENSE_ID) != 0)
                    .collect(Collectors.toMap(dy -> dy.getLong(FIELD_ACCRUED_EXPENSE_ID),
                            dy -> dy.getLong("id"), (v1, v2) -> v1));

            // 6. 对接成功后更新字段（删除以及已删除）
            List<DynamicObject> successBills = new ArrayList<>(10);
            // The data is read as a map from accrued expense id to an inner map holding the
            // "deleted" flag and an "error" message.
            Map<Long, Object> data = (Map<Long, Object>) result.getData();
            for (Map.Entry<Long, Object> entry : data.entrySet()) {
                Long accruedExpenseId = entry.getKey();
                Map<String, Object> value = (Map<String, Object>) entry.getValue();
                Boolean isDeleted = (Boolean) value.get(RESP_KEY_DELETED);
                String errMsg = (String) value.get(RESP_KEY_ERROR);

                Long billId = accruedIdToBillId.get(accruedExpenseId);
                // An id that maps to no bill, or to a bill already removed, yields null and the
                // entry is skipped.
                DynamicObject bill = billMap.get(billId);
                if (bill != null) {
                    // A missing "deleted" flag counts as failure, and the bill is reported with
                    // the returned error text.
                    if (isDeleted != null && isDeleted) {
                        bill.set(FIELD_ACCRUED_EXPENSE_ID, 0L);
                        bill.set(FIELD_TARGET_SYSTEM, null);
                        bill.set(FIELD_ACCRUED_EXPENSE_NO, null);
                        successBills.add(bill);
                    } else {
                        String billNo = bill.getString("billno");
                        setErrorMsg(billNo + "：" + errMsg, billId);
                        billMap.remove(billId);
                    }
                }
            }
            if (!successBills.isEmpty()) {
                new SWCDataServiceHelper("pcs_allotbill").save(successBills.toArray(new DynamicObject[0]));
            }
        } else { // 调用失败
            // 全部标记失败并从后续操作列表移除
            markValidBillsFailed(cloudBills, billMap, result.getMessage());
        }
    }

    /**
     * 标记应计费用id非空的需要删除的单据为失败
     */
    private void markValidBillsFailed(List<DynamicObject> cloudBills, Map<Long, DynamicObject> billMap, String errMsg) {
        for (DynamicObject cloudBill : cloudBills) {
            // Zero ids are skipped because those bills either already failed in step 1 or were
            // cleared in step 3.
            if (cloudBill.getLong(FIELD_ACCRUED_EXPENSE_ID) == 0) {
                continue;
            }
            Long billId = cloudBill.getLong("id");
            String billNo = cloudBill.getString("billno");
            setErrorMsg(billNo + "：" + errMsg, billId);
            billMap.remove(billId);
        }
    }

    /**
     * 批量处理星空单据取消提审，批量删除凭证
     */
    private void handleGalaxyUnSubmitBatch(List<DynamicObject> galaxyBills, Map<Long, DynamicObject> billMap) {
        // 查询有凭证的单据id
        List<Long> allIds = galaxyBills.stream().map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());
        // The map's values are used as bill ids; a null map means no bill has a voucher, and bills
        // without one stay in billMap untouched.
        Map<String, Long> voucherIdMap = CostAllotBillHelper.getVoucherIdMap(allIds);
        Set<Long> hasVoucherBillIdSet = voucherIdMap != null ? new HashSet<>(voucherIdMap.values()) :
                Collections.emptySet();

        // 批量删除凭证
        if (!hasVoucherBillIdSet.isEmpty()) {
            deleteVoucherBatch(new ArrayList<>(hasVoucherBillIdSet), billMap);
        }
    }

    /**
     * 批量删除凭证
     *
     * @param billIds 单据id
     * @param billMap 单据map，实时更新，删除失败的单据将会从map中移除
     */
    private void deleteVoucherBatch(List<Long> billIds, Map<Long, DynamicObject> billMap) {
        // The "deletevoucher" operation is run locally on the bill ids with the same option used
        // for unaudit.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("deletevoucher",
                "pcs_allotbill", billIds.toArray(new Object[0]),
                buildOperateOption());
        List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
        // Whether or not the operation succeeds overall, each returned error or validation entry
        // fails the bill whose primary key it carries, which is cast to Long.
        if (result.isSuccess() || !SWCListUtils.isEmpty(allErrorOrValidateInfo)) {
            // 查看返回的result里面是否有失败的
            if (!SWCListUtils.isEmpty(allErrorOrValidateInfo)) {
                for (IOperateInfo info : allErrorOrValidateInfo) {
                    setErrorMsg(info.getMessage(), (Long) info.getPkValue());
                    billMap.remove(info.getPkValue());
                }
            }
            return;
        }

        // 调用失败
        String msg = result.getMessage();
        // Every passed bill is failed with the message only when the operation failed, the message
        // is non-empty and no per-bill entries were returned.
        if (SWCStringUtils.isNotEmpty(msg) && SWCListUtils.isEmpty(allErrorOrValidateInfo)) {
            log.error("删除凭证失败: {}", msg);
            for (Long billId : billIds) {
                setErrorMsg(msg, billId);
                // 单据id在billMap中，那么就会在remainBills中，后面会反审核操作。
                billMap.remove(billId);
            }
        }
    }

    /**
     * 设置错误信息
     */
    private void setErrorMsg(String message, Long id) {
        // The error is added at Error level to this plugin's operationResult under the bill's
        // primary key, so it is shown against that bill.
        ValidationErrorInfo validationErrorInfo = new ValidationErrorInfo();
        validationErrorInfo.setMessage(message);
        validationErrorInfo.setPkValue(id);
        validationErrorInfo.setErrorLevel(ErrorLevel.Error.toString());
        this.operationResult.addErrorInfo(validationErrorInfo);
    }

    /**
     * 反审核单据
     */
    private void unAudit(DynamicObject[] bills) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // The "unaudit" operation is run locally on the surviving bills with the option from
        // buildOperateOption; its errors are reported against the bills they name, or against
        // every bill when the operation failed with a message alone.
        OperationResult result = new OperationServiceImpl().localInvokeOperation("unaudit", bills, buildOperateOption());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            setErrorMsg(info.getMessage(), (Long) info.getPkValue());
        }
        if (!result.isSuccess() && SWCListUtils.isEmpty(result.getAllErrorOrValidateInfo())) {
            for (DynamicObject bill : bills) {
                setErrorMsg(result.getMessage(), bill.getLong("id"));
            }
        }
    }

    /**
     * 构建操作选项
     */
    private static OperateOption buildOperateOption() {
        OperateOption option = OperateOption.create();
        // The variables "ishasright", "skipCheckDataPermission" and
        // "skipCheckSpecialDataPermission" are each set to "true"; the same option is used for
        // both the voucher deletion and the unaudit calls.
        option.setVariableValue("ishasright", "true");
        option.setVariableValue("skipCheckDataPermission", "true");
        option.setVariableValue("skipCheckSpecialDataPermission", "true");
        return option;
    }

}
