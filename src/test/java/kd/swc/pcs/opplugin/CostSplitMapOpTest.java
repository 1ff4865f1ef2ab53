/*
 * Tests the save checks of cost split rules and of the two payroll-to-cost mapping entities, plus
 * submit, enable and disable of split rules. Each test starts from an empty store, seeds existing
 * records, runs one batch through Store and compares the "pk: message" errors and the stored
 * records. In each case a record is refused when an existing or earlier record in the same batch
 * already holds its key, but not when a record is re-saved under its own id.
 */
package kd.swc.pcs.opplugin;

import static kd.swc.pcs.opplugin.Store.date;
import static kd.swc.pcs.opplugin.Store.errors;
import static kd.swc.pcs.opplugin.Store.ref;
import static kd.swc.pcs.opplugin.Store.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

class CostSplitMapOpTest {

    @BeforeEach
    void setUp() {
        Store.reset();
    }

    @Test
    void splitRuleSaveNeedsDimensionsOrPeriodDateType() {
        // R0 has neither a period date type nor any dimension row; R1 and R2 each have one of
        // them.
        DynamicObject empty = Store.record("pcs_costsplitrule", "number", "R0");
        DynamicObject byPeriod = Store.record("pcs_costsplitrule", "number", "R1", "perioddatetype", "1");
        DynamicObject byDimension = Store.record("pcs_costsplitrule", "number", "R2",
                "costdimensionmul", rows(ref(1L, "fbasedataid", ref(71L))));

        OperationResult result = Store.run("save", empty, byPeriod, byDimension);

        List<String> errors = errors(result);
        assertEquals(1, errors.size());
        // contains is used because the message holds more text than the quoted phrase.
        assertTrue(errors.get(0).contains("“拆单维度”和“期间日期类型”不能同时为空"));
        assertEquals(List.of("R1", "R2"), numbers("pcs_costsplitrule"));
    }

    @Test
    void submitAndEnableRefuseASecondRuleOfTheAdapterDisableDoesNot() {
        // Rule 2 comes first in the batch and is refused; the enabled rule 1 of its adapter passes.
        Store.seed("pcs_costsplitrule", "id", 2L, "costadapter", ref(11L, "name", "A1"), "enable", "0");
        // Rules 3 and 4 share adapter 12 and neither is enabled.
        Store.seed("pcs_costsplitrule", "id", 1L, "costadapter", ref(11L, "name", "A1"), "enable", "1");
        Store.seed("pcs_costsplitrule", "id", 3L, "costadapter", ref(12L, "name", "A2"), "enable", "0");
        Store.seed("pcs_costsplitrule", "id", 4L, "costadapter", ref(12L, "name", "A2"), "enable", "0");

        // Rule 4 is still refused because rule 3, earlier in the same batch, passes first and
        // claims adapter 12. Passed rules read "B" and refused rule 2 keeps "".
        OperationResult submit = Store.runIds("submit", "pcs_costsplitrule", 1L, 2L, 3L, 4L);
        assertEquals(List.of("2: 人力成本维度方案“A1”已存在可用的拆单规则。",
                "4: 人力成本维度方案“A2”已存在可用的拆单规则。"), errors(submit));
        assertEquals("B", Store.stored("pcs_costsplitrule", 1L).getString("status"));
        assertEquals("B", Store.stored("pcs_costsplitrule", 3L).getString("status"));
        assertEquals("", Store.stored("pcs_costsplitrule", 2L).getString("status"));

        // Only rule 3 is enabled, so no other enabled rule of adapter 12 exists yet.
        assertTrue(Store.runIds("enable", "pcs_costsplitrule", 3L).isSuccess());
        assertEquals("1", Store.stored("pcs_costsplitrule", 3L).getString("enable"));

        // Rule 4 shares the adapter of the enabled rule 3, which would fail enable, not disable.
        Store.seed("pcs_costsplitrule", "id", 4L, "costadapter", ref(12L), "enable", "1");
        // Seeding id 4 again replaces its stored record with an enabled one, so adapter 12 has two
        // enabled rules when disable runs and it still succeeds.
        assertTrue(Store.runIds("disable", "pcs_costsplitrule", 4L).isSuccess());
        assertEquals("0", Store.stored("pcs_costsplitrule", 4L).getString("enable"));
    }

    @Test
    void payrollCalcMapSaveRefusesADuplicateSalaryItem() {
        Store.seed("pcs_costpayrollcalmap", "id", 800L, "number", "M0", "salaryitem", ref(21L, "name", "Base"));

        // M0 is re-saved as M4 after the refused M1 of its salary item.
        OperationResult result = Store.run("save", calcMap(801L, "M1", 21L, "Base"), calcMap(800L, "M4", 21L, "Base"),
                calcMap(802L, "M2", 22L, "Bonus"), calcMap(803L, "M3", 22L, "Bonus"));

        assertEquals(List.of("801: 薪酬项目“Base”已映射成本项目，一个薪酬项目只能映射一个成本项目。",
                "803: 薪酬项目“Bonus”已映射成本项目，一个薪酬项目只能映射一个成本项目。"), errors(result));
        // M0 was replaced by M4 under id 800; M1 and M3 were never stored.
        assertEquals(List.of("M2", "M4"), numbers("pcs_costpayrollcalmap"));
    }

    @Test
    void payrollGroupMapSaveRefusesADuplicateGroupItemAndDate() {
        // The key is calculation group, salary item and effective date, with the date quoted as
        // yyyy-MM-dd in messages.
        Store.seed("pcs_costpayrollgroupmap", "id", 900L, "number", "G0", "source", ref(31L, "name", "Group"),
                "salaryitem", ref(21L, "name", "Base"), "bsed", date("2024-01-01"));

        // G0 is re-saved as G4 after the refused G1 of its key.
        OperationResult result = Store.run("save", groupMap(901L, "G1", "2024-01-01"), groupMap(900L, "G4", "2024-01-01"),
                groupMap(902L, "G2", "2024-02-01"), groupMap(903L, "G3", "2024-02-01"));

        assertEquals(List.of("901: 薪资核算组“Group”的薪酬项目“Base”在生效日期“2024-01-01”已存在成本映射。",
                "903: 薪资核算组“Group”的薪酬项目“Base”在生效日期“2024-02-01”已存在成本映射。"), errors(result));
        assertEquals(List.of("G2", "G4"), numbers("pcs_costpayrollgroupmap"));
    }

    private static DynamicObject calcMap(long id, String number, long salaryItemId, String salaryItemName) {
        return Store.record("pcs_costpayrollcalmap", "id", id, "number", number, "salaryitem", ref(salaryItemId, "name", salaryItemName));
    }

    /**
     * Source 31 and salary item 21 are fixed, leaving bsed as the only varying part of the key.
     */
    private static DynamicObject groupMap(long id, String number, String bsed) {
        return Store.record("pcs_costpayrollgroupmap", "id", id, "number", number, "source", ref(31L, "name", "Group"),
                "salaryitem", ref(21L, "name", "Base"), "bsed", date(bsed));
    }

    private static List<String> numbers(String entity) {
        return Arrays.stream(Store.all(entity)).map(r -> r.getString("number")).sorted().toList();
    }
}
