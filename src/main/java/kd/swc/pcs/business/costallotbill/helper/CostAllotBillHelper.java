/*
 * Allot bill lookups used by the bill operations: the ids of a batch, the target system and
 * finance method of the cost finance parameter, resetting the financing status, and the vouchers
 * generated from the bills.
 */
package kd.swc.pcs.business.costallotbill.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class CostAllotBillHelper {

    private CostAllotBillHelper() {
    }

    /**
     * 获取单据主键集合
     */
    public static List<Long> getPkIdList(DynamicObject[] dataEntities) {
        // Ids keep the order of the given entities.
        List<Long> idList = new ArrayList<>(dataEntities.length);
        for (DynamicObject dataEntity : dataEntities) {
            idList.add(dataEntity.getLong("id"));
        }
        return idList;
    }

    /**
     * 获取参数配置中的对接目标系统
     */
    public static String getTargetSystem() {
        return getFinanceParamValue("targetsystem");
    }

    /**
     * 获取参数配置中的财务核算方式
     */
    public static String getFinanceMethod() {
        return getFinanceParamValue("financemethod");
    }

    private static String getFinanceParamValue(String field) {
        // No filter is applied, so every parameter row is read with only the requested field; the
        // value comes from the first row returned, and with no rows the result is an empty string.
        DynamicObject[] params = new SWCDataServiceHelper("hsbs_costfinanceparam").query(field, new QFilter[0]);
        return params.length == 0 ? "" : params[0].getString(field);
    }

    /**
     * 将分摊单的财务状态更新为初始状态
     */
    public static void updateFinancingStatus(List<Long> billIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotbill");
        // Bills are loaded, not just queried, so the changed status can be written back by save;
        // ids that match no bill are skipped.
        DynamicObject[] bills = helper.load("financingstatus", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("financingstatus", "A");
        }
        // All bills go back in one save call after every status is set.
        helper.save(bills);
    }

    /**
     * 查询分摊单生成的凭证：凭证id -> 分摊单id，无凭证时返回null
     */
    public static Map<String, Long> getVoucherIdMap(List<Long> billIds) {
        DynamicObject[] vouchers = new SWCDataServiceHelper("gl_voucher")
                .query("id,sourcebillid", new QFilter("sourcebillid", "in", billIds).toArray());
        // No vouchers gives null rather than an empty map, so callers must check for null.
        if (vouchers.length == 0) {
            return null;
        }
        Map<String, Long> voucherIdMap = new HashMap<>(vouchers.length);
        for (DynamicObject voucher : vouchers) {
            // The key is the voucher id as text; a bill with several vouchers appears as the value
            // of several keys.
            voucherIdMap.put(String.valueOf(voucher.getLong("id")), voucher.getLong("sourcebillid"));
        }
        return voucherIdMap;
    }
}
