/*
 * Tests the save operations of the cost configuration records (department, item, employee, salary
 * file, salary item and group) against the in-memory Store. Before each test the Store is reset
 * and cost structure 50 is seeded, so that dimension ids in hidden JSON values resolve to segment
 * numbers. The tests check that a save writes pcs_costsegstore rows from those values, fills name
 * and number from the source, repoints earlier current records of the same key, refuses duplicate
 * quality names and too-early effective dates, and copies an edited history version onto its
 * current version.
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

class CostCfgSaveOpTest {

    @BeforeEach
    void setUp() {
        Store.reset();
        // Cost structure 50: dimension 71 is stored in segment 3, dimension 72 in segment 5.
        Store.seed("lcs_coststru", "id", 50L, "dimensionentry", rows(
                ref(1L, "costdimension", ref(71L), "storageset", ref(81L, "number", "3")),
                ref(2L, "costdimension", ref(72L), "storageset", ref(82L, "number", "5"))));
    }

    @Test
    void deptSaveWritesSegmentStoresTypeFlagAndNameFromSource() {
        // isallowedsplit 1 on the department type lets the type table take effect, and the saved
        // record has iscostcfgtype 1.
        Store.seed("hsbs_costcfgtype", "id", 3L, "number", "pcs_costdeptcfg", "isallowedsplit", "1");
        // The type row reuses segment store 610, whose old segment 3 goes.
        Store.seed("pcs_costsegstore", "id", 610L, "segment3", 1L, "segment5", 2L);
        DynamicObject dept = Store.record("pcs_costdeptcfg", "coststru", ref(50L),
                "source", ref(501L, "name", "Sales", "number", "D01"), "costadapter", ref(11L), "createorg", ref(10L),
                "costcfgentryentity", rows(ref(1L, "hidekeyandvalue", "{\"71\":\"9001\",\"72\":\"9002\"}",
                        "coststrucfgvalue", "East.Retail", "calcostproportion", 100)),
                "costcfgtypeentryentity", rows(ref(2L, "costtypesegstore", ref(610L), "hidetypekeyandvalue", "{\"72\":\"9003\"}",
                        "coststrutypecfgvalue", "Retail", "costcfgtypeproportion", 30)));

        assertTrue(Store.run("save", dept).isSuccess());

        DynamicObject saved = Store.stored("pcs_costdeptcfg", dept.getLong("id"));
        assertEquals("Sales", saved.getString("name"));
        assertEquals("D01", saved.getString("number"));
        assertEquals(1, saved.getInt("iscostcfgtype"));
        DynamicObject typeRow = saved.getDynamicObjectCollection("costcfgtypeentryentity").get(0);
        // The type row is stored with proportion 100, not the 30 it was given.
        assertEquals(100L, typeRow.getLong("costcfgtypeproportion"));

        long segStoreId = saved.getDynamicObjectCollection("costcfgentryentity").get(0).getLong("costsegstore");
        DynamicObject segStore = Store.stored("pcs_costsegstore", segStoreId);
        assertEquals(9001L, segStore.getLong("segment3"));
        assertEquals(9002L, segStore.getLong("segment5"));
        assertEquals("East.Retail", segStore.getString("segmentval"));
        assertEquals("1", segStore.getString("sourcetype"));
        DynamicObject typeSegStore = Store.stored("pcs_costsegstore", 610L);
        // The type JSON holds only dimension 72, so the reused store 610 loses its old segment 3
        // value 1 and gets 9003 in segment 5.
        assertEquals(0L, typeSegStore.getLong("segment3"));
        assertEquals(9003L, typeSegStore.getLong("segment5"));
        assertEquals("3", typeSegStore.getString("sourcetype"));
        // Only store 610 and one new store for the main row exist afterwards, so the reuse creates
        // no extra store.
        assertEquals(2, Store.all("pcs_costsegstore").length);
    }

    @Test
    void itemSavePointsOtherCurrentRecordsOfTheKeyAtItsBoid() {
        Store.seed("hsbs_costcfgtype", "id", 2L, "number", "pcs_costitemcfg", "isallowedsplit", "0");
        // Records 1 and 3 share the new item's source, adapter and org 10, but only 1 is current.
        // Record 2 is current but in org 20.
        seedItem(1L, 10L, "1");
        seedItem(2L, 20L, "1");
        seedItem(3L, 10L, "0");
        DynamicObject item = item(0L, "");

        assertTrue(Store.run("save", item).isSuccess());

        // A new record takes its id, and its own id as boid, before the plug-ins run.
        long id = item.getLong("id");
        assertEquals(id, Store.stored("pcs_costitemcfg", id).getLong("boid"));
        // Only record 1, which is current and matches in every key field, is repointed to the new
        // record's id. Record 2 (other org) and record 3 (not current) keep parentid 0.
        assertEquals(id, Store.stored("pcs_costitemcfg", 1L).getLong("parentid"));
        assertEquals(0L, Store.stored("pcs_costitemcfg", 2L).getLong("parentid"));
        assertEquals(0L, Store.stored("pcs_costitemcfg", 3L).getLong("parentid"));
    }

    @Test
    void itemSaveRefusesAQualityNameHeldByAnotherRecordOfTheKey() {
        Store.seed("hsbs_costcfgtype", "id", 2L, "number", "pcs_costitemcfg", "isallowedsplit", "0");
        // The stored current record of source 601, adapter 11 and org 10, boid 900, already holds
        // the quality name Senior.
        Store.seed("pcs_costitemcfg", "id", 1L, "source", ref(601L), "costadapter", ref(11L), "createorg", ref(10L),
                "iscurrentversion", "1", "boid", 900L, "qualityname", "Senior");

        DynamicObject taken = item(301L, "Senior");
        DynamicObject free = item(302L, "Junior");
        OperationResult result = Store.run("save", taken, free);

        // The error uses the id that the record received during the run.
        assertEquals(List.of(taken.getLong("id") + ": 相同薪酬项目、人力成本维度方案和创建组织下已存在资质“Senior”。"), errors(result));
        // Record 302 is saved once, and its name is its quality name Junior, not the source name
        // Base.
        assertEquals(List.of("Junior"), names("pcs_costitemcfg", 302L));
    }

    @Test
    void empTakesNameAndNumberFromSource() {
        DynamicObject emp = Store.record("pcs_costempcfg",
                "source", ref(801L, "name", "Li Lei", "number", "X", "empnumber", "E001"));

        assertTrue(Store.run("save", emp).isSuccess());

        DynamicObject savedEmp = Store.stored("pcs_costempcfg", emp.getLong("id"));
        assertEquals("Li Lei", savedEmp.getString("name"));
        assertEquals("E001", savedEmp.getString("number"));
    }

    @Test
    void salaryFileSettingsMayNotStartBeforeTheSalaryFile() {
        DynamicObject file = ref(701L, "number", "SF01", "firstbsed", date("2024-03-01"), "bsed", date("2024-05-01"));
        DynamicObject fileWithoutFirst = ref(702L, "number", "SF02", "bsed", date("2024-05-01"));

        OperationResult fileResult = Store.run("save",
                Store.record("pcs_costsalaryfilecfg", "id", 1L, "source", file, "bsed", date("2024-02-29")),
                Store.record("pcs_costsalaryfilecfg", "id", 2L, "source", file, "bsed", date("2024-03-01")));
        OperationResult itemResult = Store.run("save",
                Store.record("pcs_costsalaryitemcfg", "id", 1L, "creatorobj", fileWithoutFirst, "source", ref(21L), "bsed", date("2024-04-01")),
                Store.record("pcs_costsalaryitemcfg", "id", 2L, "creatorobj", fileWithoutFirst, "source", ref(22L), "bsed", date("2024-05-01")));

        assertEquals(List.of("1: 生效日期不能早于薪资档案的生效日期“2024-03-01”。"), errors(fileResult));
        assertEquals(1, Store.all("pcs_costsalaryfilecfg").length);
        assertEquals(List.of("1: 生效日期不能早于薪资档案的生效日期“2024-05-01”。"), errors(itemResult));
        DynamicObject[] items = Store.all("pcs_costsalaryitemcfg");
        assertEquals(1, items.length);
        assertEquals(22L, items[0].getLong("source.id"));
    }

    @Test
    void savingAHistoryVersionCopiesItsSegmentsToTheCurrentVersion() {
        // The current version has a second row in each table that the history version lacks; it stays.
        Store.seed("pcs_costgroupcfg", "id", 100L, "iscurrentversion", "1", "sourcevid", 205L, "boid", 100L,
                "costcfgentryentity", rows(ref(11L, "coststrucfgvalue", "Old", "calcostproportion", 60),
                        ref(12L, "coststrucfgvalue", "Kept", "calcostproportion", 40)),
                "costcfgtypeentryentity", rows(ref(13L, "coststrutypecfgvalue", "OldType"), ref(14L, "coststrutypecfgvalue", "KeptType")));
        // History version 205 shares boid 100 with current version 100, whose sourcevid is 205.
        Store.seed("pcs_costgroupcfg", "id", 205L, "iscurrentversion", "0", "sourcevid", 0L, "boid", 100L,
                "coststru", ref(50L), "costcfgentryentity", rows(ref(21L, "coststrucfgvalue", "Old", "calcostproportion", 100)),
                "costcfgtypeentryentity", rows(ref(23L, "coststrutypecfgvalue", "NewType")));
        DynamicObject history = Store.stored("pcs_costgroupcfg", 205L);
        DynamicObject row = history.getDynamicObjectCollection("costcfgentryentity").get(0);
        // The history row gets value 9004 for dimension 71, which structure 50 stores in segment
        // 3.
        row.set("hidekeyandvalue", "{\"71\":\"9004\"}");
        row.set("coststrucfgvalue", "New");

        assertTrue(Store.run("save", history).isSuccess());

        DynamicObject current = Store.stored("pcs_costgroupcfg", 100L);
        DynamicObject currentRow = current.getDynamicObjectCollection("costcfgentryentity").get(0);
        DynamicObject historyRow = Store.stored("pcs_costgroupcfg", 205L).getDynamicObjectCollection("costcfgentryentity").get(0);
        assertEquals("New", currentRow.getString("coststrucfgvalue"));
        // Rows are paired by position: the current first row takes the history row's value and
        // segment store. The current second rows, Kept and KeptType, which the history lacks, stay
        // unchanged.
        assertEquals(historyRow.getLong("costsegstore"), currentRow.getLong("costsegstore"));
        assertEquals(9004L, Store.stored("pcs_costsegstore", currentRow.getLong("costsegstore")).getLong("segment3"));
        assertEquals("Kept", current.getDynamicObjectCollection("costcfgentryentity").get(1).getString("coststrucfgvalue"));
        assertEquals(List.of("NewType", "KeptType"), current.getDynamicObjectCollection("costcfgtypeentryentity").stream()
                .map(r -> r.getString("coststrutypecfgvalue")).toList());
    }

    private static void seedItem(long id, long orgId, String current) {
        // boid 900 plus id gives each seeded record its own boid, apart from the boid of the
        // record under test.
        Store.seed("pcs_costitemcfg", "id", id, "source", ref(601L), "costadapter", ref(11L),
                "createorg", ref(orgId), "iscurrentversion", current, "boid", 900L + id, "sourcetype", ref(2L));
    }

    private static DynamicObject item(long boid, String qualityName) {
        // A current item for source 601, adapter 11 and org 10, with one cost row at proportion
        // 100. A boid of 0 is used for the new record whose boid becomes its own id on save.
        return Store.record("pcs_costitemcfg", "boid", boid, "iscurrentversion", "1", "qualityname", qualityName,
                "source", ref(601L, "name", "Base", "number", "S01"), "costadapter", ref(11L), "createorg", ref(10L),
                "sourcetype", ref(2L), "costcfgentryentity", rows(ref(1L, "coststrucfgvalue", "East", "calcostproportion", 100)));
    }

    private static List<String> names(String entity, long boid) {
        // Reads the names of every stored record of the entity with the given boid, so that
        // duplicates would show up as extra entries.
        return Arrays.stream(Store.all(entity)).filter(r -> r.getLong("boid") == boid).map(r -> r.getString("name")).toList();
    }
}
