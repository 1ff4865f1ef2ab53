/*
 * Tests the pcs_allotdetail save, the pcs_allottask delete and the pcs_costallocation delete
 * against the in-memory Store, which is reset before each test. The detail save fills its values
 * from the matching hsas_calperson, the calc task and its payroll group's exchange rate table. The
 * delete tests check which records stay, which go and which error texts come back.
 */
package kd.swc.pcs.opplugin;

import static kd.swc.pcs.opplugin.Store.date;
import static kd.swc.pcs.opplugin.Store.ref;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class AllotDetailTaskOpTest {

    private static final String DETAIL = "pcs_allotdetail";

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void detailSaveFillsFromCalPersonCalcTaskAndExchangeRates() {
        // Only the first calperson row matches task 3000 and salary file 4000. Its calresultid
        // 9000 becomes caltableid and its company 12 becomes the detail's company. The second row,
        // on task 3001 and on hold, must not be used.
        Store.seed("hsas_calperson", "caltask", ref(3000, "payrollgroupv", ref(3100)), "salaryfile", ref(4000),
                "onholdstatus", "0", "calresultid", 9000L, "empposorgrelsndet", ref(1, "company", ref(12)));
        Store.seed("hsas_calperson", "caltask", ref(3001, "payrollgroupv", ref(3100)), "salaryfile", ref(4000),
                "onholdstatus", "1", "calresultid", 9999L);
        // Payroll group 3100 calculates in currency 2 and uses exchange rate table 60. Currency 2
        // becomes calcur.
        Store.seed("hsas_payrollgrp", "id", 3100L, "currency", ref(2), "exratetable", ref(60));
        // This rate, 9.9, is in table 61 rather than the group's table 60, so it must be ignored.
        Store.seed("bd_exrate_tree", "orgcur", ref(2), "cur", ref(1), "exratetable", ref(61), "excval", new BigDecimal("9.9"),
                "quotetype", "1", "effdt", date("2026-01-01"), "expdt", date("2026-12-31"));
        // Rates are looked up in table 60 with exratedate 2026-11-30 inside effdt and expdt. From
        // currency 2 to adapter currency 1 gives caexrate 7.1 with quote type 1, and the reverse
        // pair gives acexrate 0.14 with quote type 0.
        Store.seed("bd_exrate_tree", "orgcur", ref(2), "cur", ref(1), "exratetable", ref(60), "excval", new BigDecimal("7.1"),
                "quotetype", "1", "effdt", date("2026-01-01"), "expdt", date("2026-12-31"));
        Store.seed("bd_exrate_tree", "orgcur", ref(1), "cur", ref(2), "exratetable", ref(60), "excval", new BigDecimal("0.14"),
                "quotetype", "0", "effdt", date("2026-01-01"), "expdt", date("2026-12-31"));

        DynamicObject detail = Store.record(DETAIL, "id", 700L, "salaryfile", ref(4000),
                "caltask", ref(3000, "payrollgroupv", ref(3100), "payrolldate", date("2026-11-01"), "exratedate", date("2026-11-30")),
                "costadapter", ref(200, "currency", ref(1), "coststru", ref(300)),
                "costsetupconst", ref(600, "segmentval", "ORG01.CC01"));
        assertTrue(Store.run("save", detail).isSuccess());

        DynamicObject stored = Store.stored(DETAIL, 700L);
        assertEquals(9000L, stored.getLong("caltableid"));
        assertEquals(12L, stored.getLong("company"));
        assertEquals(2L, stored.getLong("calcur"));
        // belongperiod is the calc task's payrolldate, 2026-11-01.
        assertEquals(date("2026-11-01"), stored.getDate("belongperiod"));
        assertEquals(new BigDecimal("7.1"), stored.getBigDecimal("caexrate"));
        assertEquals(new BigDecimal("0.14"), stored.getBigDecimal("acexrate"));
        assertEquals("1", stored.getString("caexratequotetype"));
        assertEquals("0", stored.getString("acexratequotetype"));
        assertEquals(1001L, stored.getLong("creator"));
        assertEquals("ORG01.CC01", stored.getString("costsetupconstval"));
    }

    @Test
    void taskDeleteRefusesBilledTasksAndRemovesTheOthersWithTheirDetails() {
        Store.seed("pcs_allottask", "id", 1L, "caltask", ref(3000));
        Store.seed("pcs_allottask", "id", 2L, "caltask", ref(3001));
        Store.seed(DETAIL, "id", 700L, "caltask", ref(3000), "allotbill", ref(5001));
        Store.seed(DETAIL, "id", 701L, "caltask", ref(3000), "allotbill", 0L);
        Store.seed(DETAIL, "id", 702L, "caltask", ref(3001), "allotbill", 0L);
        // The module keeps allotbill as a plain id.
        Store.seed("pcs_allottask", "id", 3L, "caltask", ref(3002));
        Store.seed(DETAIL, "id", 703L, "caltask", ref(3002), "allotbill", 5002L);

        OperationResult result = Store.runIds("delete", "pcs_allottask", 1L, 2L, 3L);

        assertEquals(List.of("1: 该任务的分摊明细已生成成本分摊单，不能删除。", "3: 该任务的分摊明细已生成成本分摊单，不能删除。"),
                Store.errors(result));
        assertNotNull(Store.stored("pcs_allottask", 3L));
        assertNotNull(Store.stored("pcs_allottask", 1L));
        // Refused task 1 keeps all of its details, including 701, which has no bill.
        assertNotNull(Store.stored(DETAIL, 700L));
        assertNotNull(Store.stored(DETAIL, 701L));
        assertNull(Store.stored("pcs_allottask", 2L));
        assertNull(Store.stored(DETAIL, 702L));
    }

    @Test
    void costAllocationDeleteRefusedWhileItsTaskHasDetails() {
        Store.seed("pcs_costallocation", "id", 1L, "caltask", ref(3000));
        Store.seed("pcs_costallocation", "id", 2L, "caltask", ref(3001));
        Store.seed(DETAIL, "id", 700L, "caltask", ref(3000));

        OperationResult result = Store.runIds("delete", "pcs_costallocation", 1L, 2L);

        assertEquals(List.of("1: 该核算任务已存在成本分摊明细，不能删除。"), Store.errors(result));
        assertNotNull(Store.stored("pcs_costallocation", 1L));
        assertNull(Store.stored("pcs_costallocation", 2L));
    }
}
