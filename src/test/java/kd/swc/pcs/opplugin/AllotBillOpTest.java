/*
 * Tests the save, delete, push and unpush operations of pcs_allotbill against the in-memory Store,
 * which is reset before each test. Each test seeds stored records, runs an operation on records or
 * ids, and then checks stored fields and error texts. Errors take the form "id: billno：message".
 * The host.xk.environment system property, together with the targetsystem of
 * hsbs_costfinanceparam, decides whether push audits the bill or creates a gl_accruedexpense, and
 * whether unpush removes vouchers or the accrued expense. A mismatch between the two refuses the
 * whole operation.
 */
package kd.swc.pcs.opplugin;

import static kd.swc.pcs.opplugin.Store.date;
import static kd.swc.pcs.opplugin.Store.ref;
import static kd.swc.pcs.opplugin.Store.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class AllotBillOpTest {

    private static final String BILL = "pcs_allotbill";
    /**
     * Push and unpush return this text as the operation message when the targetsystem parameter
     * does not suit the environment flag.
     */
    private static final String ENV_MISMATCH = "参数配置“薪酬成本财务一体化”中，对接出纳系统与当前部署环境不一致，请检查后重试。";

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    /** A saved bill of org 10, currency 1, cost structure 300, posted 2026-11-30, not yet audited. */
    private static DynamicObject bill(long id, String billNo, DynamicObject accountOrg, DynamicObject... entries) {
        // A null accountOrg seeds a bill without an accounting org, which push in that environment
        // refuses.
        return Store.seed(BILL, "id", id, "billno", billNo, "org", ref(10), "accountorg", accountOrg,
                "costadapter", ref(200, "coststru", ref(300)),
                "assucurrency", ref(1), "postingdate", date("2026-11-30"), "status", "A", "entryentity", rows(entries));
    }

    private static DynamicObject entry(long seq, long costItemId, String costItemNumber) {
        // The entry's seq doubles as its row id. The cost item number is what push falls back on
        // when no finance item map matches.
        return ref(seq, "seq", seq, "costitem", ref(costItemId, "number", costItemNumber), "assuamount", 1000);
    }

    @Test
    void saveFillsDefaultsAndSplitInformation() {
        Store.seed("bos_org", "id", 10L, "name", "华东财务中心", "fisaccounting", true);
        Store.seed("bos_assistantdata_detail", "id", 30L, "name", "研发项目");
        // Dimension 401 takes its value from bos_org and is stored in segment 1. Dimension 403 has
        // value type 2 and is stored in segment 3, which the test resolves through
        // bos_assistantdata_detail.
        Store.seed("lcs_coststru", "id", 300L, "dimensionentry", rows(
                ref(1, "costdimension", ref(401, "name", "核算组织", "valuetype", "1", "valuesource", ref(1, "number", "bos_org")),
                        "storageset", ref(1, "number", "1")),
                ref(2, "costdimension", ref(403, "name", "项目", "valuetype", "2"), "storageset", ref(3, "number", "3"))));
        // The enabled rule of adapter 200 splits by dimensions 401 and 403 and has posting date
        // source 2. Under that rule the expected posting date is the entry's end date.
        Store.seed("pcs_costsplitrule", "id", 500L, "costadapter", ref(200), "enable", "1", "costdimension", ref(401),
                "postingdatesource", "2", "costdimensionmul", rows(ref(1, "fbasedataid", ref(401)), ref(2, "fbasedataid", ref(403))));
        Store.seed("pcs_costsegstore", "id", 600L, "segment1", 10L, "segment3", 30L, "segmentval", "ORG01.P01");

        // Bill 5001 has no accounting org or currency of its own, so the save has to fill both.
        DynamicObject bill = Store.record(BILL, "id", 5001L, "org", ref(10),
                "costadapter", ref(200, "coststru", ref(300), "currency", ref(1, "number", "CNY")),
                "entryentity", rows(ref(1, "costsetupconst", ref(600, "segmentval", "ORG01.P01"),
                        "startdate", date("2026-11-01"), "enddate", date("2026-11-30"))));
        // A bill that already has its accounting org still reads the split values from its constant.
        DynamicObject withOrg = Store.record(BILL, "id", 5002L, "org", ref(10), "accountorg", ref(11),
                "costadapter", ref(200, "coststru", ref(300)),
                "entryentity", rows(ref(1, "costsetupconst", ref(600), "enddate", date("2026-11-30"))));
        assertTrue(Store.run("save", bill, withOrg).isSuccess());

        // Trace: segment1 10 names org 华东财务中心, segment3 30 names 研发项目, and the entry end date
        // gives 2026-11-30, joined with "." in split-dimension order.
        assertEquals("华东财务中心.研发项目.2026-11-30", Store.stored(BILL, 5002L).getString("splitconditionvalue"));
        assertEquals(11L, Store.stored(BILL, 5002L).getLong("accountorg.id"));
        DynamicObject stored = Store.stored(BILL, 5001L);
        assertEquals(1001L, stored.getLong("creator"));
        assertEquals("F", stored.getString("finaccountstatus"));
        assertEquals("A", stored.getString("financingstatus"));
        assertTrue(stored.getString("barcode").startsWith("FTFP"));
        assertEquals("CNY", stored.getString("assucurrency.number"));
        // The condition joins the names of the dimensions and then the period end date label, in
        // the same order as the value.
        assertEquals("核算组织.项目.期间结束日期", stored.getString("splitcondition"));
        assertEquals("华东财务中心.研发项目.2026-11-30", stored.getString("splitconditionvalue"));
        assertEquals(10L, stored.getLong("accountorg.id"));
        assertEquals(date("2026-11-30"), stored.getDate("postingdate"));
        assertEquals("ORG01.P01", stored.getDynamicObjectCollection("entryentity").get(0).getString("costsetupconstval"));
    }

    @Test
    void saveWithoutSplitRuleTakesCreateTimeAndOrg() {
        DynamicObject bill = Store.record(BILL, "id", 5001L, "org", ref(10), "createtime", date("2026-12-01"),
                "costadapter", ref(200));
        assertTrue(Store.run("save", bill).isSuccess());

        DynamicObject stored = Store.stored(BILL, 5001L);
        assertEquals(date("2026-12-01"), stored.getDate("postingdate"));
        assertEquals(10L, stored.getLong("accountorg.id"));
        assertEquals("", stored.getString("splitcondition"));
    }

    @Test
    void deleteUnlinksItsAllotDetails() {
        // Detail 700 points at bill 5001 and detail 701 at bill 5002. Only details of the deleted
        // bill may change.
        bill(5001L, "FTD1", ref(10));
        Store.seed("pcs_allotdetail", "id", 700L, "allotbill", ref(5001), "allotbillno", "FTD1",
                "allotbillstatus", "B", "allotbillfeedback", "ok");
        Store.seed("pcs_allotdetail", "id", 701L, "allotbill", ref(5002), "allotbillno", "FTD2", "allotbillstatus", "B");

        assertTrue(Store.runIds("delete", BILL, 5001L).isSuccess());

        assertNull(Store.stored(BILL, 5001L));
        DynamicObject unlinked = Store.stored("pcs_allotdetail", 700L);
        // Unlinking sets the status back to A and clears bill number, bill reference and feedback.
        assertEquals("A", unlinked.getString("allotbillstatus"));
        assertEquals("", unlinked.getString("allotbillno"));
        assertEquals(0L, unlinked.getLong("allotbill"));
        assertEquals("", unlinked.getString("allotbillfeedback"));
        assertEquals(5002L, Store.stored("pcs_allotdetail", 701L).getLong("allotbill"));
    }

    @Test
    void pushOutsideXkSavesAndAudits() {
        Store.seed("hsbs_costfinanceparam", "targetsystem", "1", "financemethod", "2");
        bill(5001L, "FTD1", ref(10), entry(1, 40, "CI01"));

        assertTrue(Store.runIds("push", BILL, 5001L).isSuccess());

        DynamicObject stored = Store.stored(BILL, 5001L);
        assertEquals("1", stored.getString("targetsystem"));
        assertEquals("C", stored.getString("status"));
    }

    @Test
    void pushInXkCreatesAccruedExpenseAndFailsIncompleteBills() {
        System.setProperty("host.xk.environment", "true");
        Store.seed("hsbs_costfinanceparam", "targetsystem", "2", "financemethod", "1");
        // The cost center of segment 2 goes to the ledger through the translation table CC01:FC01.
        Store.seed("lcs_coststru", "id", 300L, "dimensionentry", rows(ref(1, "costdimension", ref(402), "storageset", ref(2, "number", "2"))));
        Store.seed("bos_costcenter", "id", 20L, "number", "CC01");
        Store.seed("bos_costcenter", "id", 21L, "number", "FC01");
        Store.seed("hsbs_financermethod", "entity", Store.record("bos_entityobject", "id", BILL), "dimentry", rows(ref(1,
                "dimtargetfield", "entryentity.costcenter.number", "dimtranslationtable", "CC01:FC01",
                "costdimension", ref(402, "valuetype", "1", "valuesource", ref(2, "number", "bos_costcenter")))));
        // Cost item 40 of org 10 maps to expense item 71. This wins over expense item 73, whose
        // number CI01 matches the cost item number.
        Store.seed("hsbs_financeitemmap", "org", ref(10), "costitem", ref(40), "expenseitem", ref(71));
        Store.seed("bd_expenseitem", "id", 72L, "number", "CI02");
        Store.seed("bd_expenseitem", "id", 73L, "number", "CI01");
        DynamicObject firstEntry = entry(1, 40, "CI01");
        firstEntry.set("costsetupconst", ref(601, "segment2", 20L));
        // Bill 5001 passes. Its entry 2, cost item 41, has no map and takes expense item 72
        // through the number CI02. Bill 5002 lacks an accounting org, and bill 5003's item CI09
        // matches neither a map nor a number.
        bill(5001L, "FTD1", ref(10), firstEntry, entry(2, 41, "CI02"));
        bill(5002L, "FTD2", null, entry(1, 40, "CI01"));
        bill(5003L, "FTD3", ref(10), entry(1, 49, "CI09"));

        OperationResult result = Store.runIds("push", BILL, 5001L, 5002L, 5003L);

        assertFalse(result.isSuccess());
        List<String> errors = Store.errors(result);
        assertTrue(errors.contains("5002: FTD2：记账组织不能为空"), errors.toString());
        assertTrue(errors.stream().anyMatch(e -> e.startsWith("5003: FTD3：未匹配到成本项目对应的费用项目")), errors.toString());
        // Exactly the two incomplete bills fail, and they do not block bill 5001 in the same run.
        assertEquals(2, errors.size());
        DynamicObject[] expenses = Store.all("gl_accruedexpense");
        assertEquals(1, expenses.length);
        assertEquals(5001L, expenses[0].getLong("sourcebillid"));
        assertEquals(10L, expenses[0].getLong("org"));
        List<DynamicObject> lines = expenses[0].getDynamicObjectCollection("entryentity");
        assertEquals(71L, lines.get(0).getLong("expenseitem"));
        assertEquals(21L, lines.get(0).getLong("costcenter"));
        assertEquals(72L, lines.get(1).getLong("expenseitem"));
        DynamicObject pushed = Store.stored(BILL, 5001L);
        // The pushed bill stores the id and number of its accrued expense and is audited. The
        // failed bills stay saved (status A).
        assertEquals(expenses[0].getLong("id"), pushed.getLong("accruedexpenseid"));
        assertEquals(expenses[0].getString("billno"), pushed.getString("accruedexpenseno"));
        assertEquals("C", pushed.getString("status"));
        assertEquals("A", Store.stored(BILL, 5002L).getString("status"));
        assertEquals("A", Store.stored(BILL, 5003L).getString("status"));
    }

    @Test
    void unpushRemovesVoucherAndAccruedExpense() {
        System.setProperty("host.xk.environment", "true");
        Store.seed("hsbs_costfinanceparam", "targetsystem", "2");
        // Bill 5001 was pushed with targetsystem 1, so unpush removes its voucher. Bill 5002 was
        // pushed with targetsystem 2, so unpush removes its accrued expense 800.
        Store.seed(BILL, "id", 5001L, "billno", "FTD1", "targetsystem", "1", "status", "C", "financingstatus", "B");
        Store.seed(BILL, "id", 5002L, "billno", "FTD2", "targetsystem", "2", "status", "C", "financingstatus", "B",
                "accruedexpenseid", 800L, "accruedexpenseno", "AE0001");
        Store.seed("gl_voucher", "id", 900L, "sourcebillid", 5001L);
        // Voucher 901 belongs to bill 5009, which is not in the run, and it has to survive.
        Store.seed("gl_voucher", "id", 901L, "sourcebillid", 5009L);
        Store.seed("gl_accruedexpense", "id", 800L, "sourcebillid", 5002L);

        assertTrue(Store.runIds("unpush", BILL, 5001L, 5002L).isSuccess());

        assertNull(Store.stored("gl_voucher", 900L));
        assertNotNull(Store.stored("gl_voucher", 901L));
        DynamicObject notXk = Store.stored(BILL, 5001L);
        assertEquals("A", notXk.getString("financingstatus"));
        assertEquals("A", notXk.getString("status"));
        assertNull(Store.stored("gl_accruedexpense", 800L));
        DynamicObject xk = Store.stored(BILL, 5002L);
        assertEquals(0L, xk.getLong("accruedexpenseid"));
        assertEquals("", xk.getString("accruedexpenseno"));
        // For a bill pushed with targetsystem 2, unpush also clears targetsystem and the accrued
        // expense link.
        assertEquals("", xk.getString("targetsystem"));
        assertEquals("A", xk.getString("status"));
    }

    @Test
    void unpushXkBillWithoutLiveAccruedExpense() {
        System.setProperty("host.xk.environment", "true");
        Store.seed("hsbs_costfinanceparam", "targetsystem", "2");
        // Bill 5001 still points at accrued expense 800, but no such record is stored. Unpush
        // still clears the link and sets status A.
        Store.seed(BILL, "id", 5001L, "billno", "FTD1", "targetsystem", "2", "status", "C",
                "accruedexpenseid", 800L, "accruedexpenseno", "AE0001");
        Store.seed(BILL, "id", 5002L, "billno", "FTD2", "targetsystem", "2", "status", "C");

        OperationResult result = Store.runIds("unpush", BILL, 5001L, 5002L);

        // A bill with no accruedexpenseid is refused with this text and keeps status C.
        assertEquals(List.of("5002: FTD2：accruedexpenseid is null"), Store.errors(result));
        DynamicObject gone = Store.stored(BILL, 5001L);
        assertEquals(0L, gone.getLong("accruedexpenseid"));
        assertEquals("", gone.getString("accruedexpenseno"));
        assertEquals("A", gone.getString("status"));
        assertEquals("C", Store.stored(BILL, 5002L).getString("status"));
    }

    @Test
    void pushAndUnpushRefuseATargetSystemOfTheOtherEnvironment() {
        // targetsystem 2 with the property unset is a mismatch, so push fails and the bill's
        // targetsystem stays empty.
        Store.seed("hsbs_costfinanceparam", "id", 1L, "targetsystem", "2");
        bill(5001L, "FTD1", ref(10), entry(1, 40, "CI01"));

        OperationResult push = Store.runIds("push", BILL, 5001L);
        assertFalse(push.isSuccess());
        assertEquals(ENV_MISMATCH, push.getMessage());
        assertEquals("", Store.stored(BILL, 5001L).getString("targetsystem"));

        System.setProperty("host.xk.environment", "true");
        // Seeding parameter 1 again sets targetsystem 1 while the property is true, which is the
        // reverse mismatch, so unpush fails too.
        Store.seed("hsbs_costfinanceparam", "id", 1L, "targetsystem", "1");
        OperationResult unpush = Store.runIds("unpush", BILL, 5001L);
        assertFalse(unpush.isSuccess());
        assertEquals(ENV_MISMATCH, unpush.getMessage());
    }
}
