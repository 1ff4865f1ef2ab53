/*
 * Tests the save, audit and import checks of cost configuration records against a store that is
 * emptied before each test. setUp seeds three cost configuration types keyed by entity number.
 * Each test builds records with Store.record, ref and rows, runs one operation through Store, and
 * compares the "pk: message" list from Store.errors with the expected texts. It then reads back
 * which records were actually stored. The private helpers build department bills, percentage rows,
 * seeded post records and the sorted list of stored numbers.
 */
package kd.swc.pcs.opplugin;

import static kd.swc.pcs.opplugin.Store.errors;
import static kd.swc.pcs.opplugin.Store.ref;
import static kd.swc.pcs.opplugin.Store.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

class CostCfgValidatorTest {

    @BeforeEach
    void setUp() {
        // Seeds land in a static store that outlives a test, so it is cleared first; reset also
        // sets user 1001, whom the import test grants permissions.
        Store.reset();
        // The department and employee types allow split ("1") and the post type (id 7) does not
        // ("0"), which decides whether percentages must stay at or under 100 or be exactly 100.
        Store.seed("hsbs_costcfgtype", "id", 3L, "number", "pcs_costdeptcfg", "isallowedsplit", "1");
        Store.seed("hsbs_costcfgtype", "id", 5L, "number", "pcs_costempcfg", "isallowedsplit", "1");
        Store.seed("hsbs_costcfgtype", "id", 7L, "number", "pcs_costpostcfg", "isallowedsplit", "0");
    }

    @Test
    void deptEntryTablesMustBeFilled() {
        // The two type rows trigger the "only one fallback" error, the row holding only a
        // proportion lacks its dimension value, and the second row of the last collection lacks
        // its percentage; row numbers in messages count from 1.
        DynamicObjectCollection twoTypeRows = rows(ref(1L, "coststrutypecfgvalue", "A"), ref(2L, "coststrutypecfgvalue", "B"));
        DynamicObjectCollection rowWithoutValue = rows(ref(1L, "calcostproportion", 100));
        DynamicObjectCollection rowWithoutPercentage = rows(ref(1L, "coststrucfgvalue", "A", "calcostproportion", 40),
                ref(2L, "coststrucfgvalue", "B"));

        // dept always uses id 1, so every message in these checks is keyed "1:".
        assertEquals(List.of("1: 请填写“成本设置”或“兜底成本设置”。"), errors(Store.run("save", dept(rows(), rows()))));
        assertEquals(List.of("1: 只允许设置一个兜底成本设置。"), errors(Store.run("save", dept(rows(), twoTypeRows))));
        assertEquals(List.of("1: 请填写“成本设置”第1行:“成本维度组合值”。"),
                errors(Store.run("save", dept(rowWithoutValue, rows()))));
        assertEquals(List.of("1: 请填写“成本设置”第2行:“百分比(%)”。"),
                errors(Store.run("save", dept(rowWithoutPercentage, rows()))));
        // A bill that fails the entry check does not stop the check of the bills after it.
        DynamicObject second = Store.record("pcs_costdeptcfg", "id", 2L, "costcfgentryentity", rowWithoutValue);
        // Each bill collects its own first entry error: bill 1 has no rows at all, while bill 2
        // fails on its first row's value.
        assertEquals(List.of("1: 请填写“成本设置”或“兜底成本设置”。", "2: 请填写“成本设置”第1行:“成本维度组合值”。"),
                errors(Store.run("save", dept(rows(), rows()), second)));
        // Neither bill passed, so nothing of the department entity was stored.
        assertEquals(0, Store.all("pcs_costdeptcfg").length);
    }

    @Test
    void percentagesMayNotExceed100WithSplitAndMustBe100Without() {
        // Split allowed: E1 sums to 60 + 50 = 110 and is refused, while E2 sums to exactly 100 and
        // is stored, hence one stored record.
        OperationResult split = Store.run("save",
                Store.record("pcs_costempcfg", "id", 1L, "number", "E1", "costcfgentryentity", percentages(60, 50)),
                Store.record("pcs_costempcfg", "id", 2L, "number", "E2", "costcfgentryentity", percentages(60, 40)));
        // No split: P1 (90) is refused, and so is P2 although its two rows of 50 sum to 100; only
        // P3's single row of 100 passes.
        OperationResult noSplit = Store.run("save",
                Store.record("pcs_costpostcfg", "id", 1L, "costcfgentryentity", percentages(90), "source", ref(1L, "number", "P1")),
                Store.record("pcs_costpostcfg", "id", 2L, "costcfgentryentity", percentages(50, 50), "source", ref(2L, "number", "P2")),
                Store.record("pcs_costpostcfg", "id", 3L, "costcfgentryentity", percentages(100), "source", ref(3L, "number", "P3")));

        assertEquals(List.of("1: 成本设置百分比大于100%，请更正后重新保存。"), errors(split));
        assertEquals(1, Store.all("pcs_costempcfg").length);
        String noSplitMessage = "职务类别成本配置不支持成本分拆,成本设置百分比必须设置为100。";
        assertEquals(List.of("1: " + noSplitMessage, "2: " + noSplitMessage), errors(noSplit));
        // These records set no "number" themselves, so the expected P3 means the stored record
        // carries its source's number.
        assertEquals(List.of("P3"), numbers("pcs_costpostcfg"));
    }

    @Test
    void auditRefusesAKeyHeldByAnotherCreatingOrganization() {
        // Record 30 is an audited ("C"), enabled, current record of organization 10 for source 501
        // under adapter 1 named A1, so it holds that key against other organizations.
        Store.seed("pcs_costpostcfg", "id", 30L, "costadapter", ref(1L, "name", "A1"), "source", ref(501L),
                "createorg", ref(10L), "sourcetype", ref(7L), "enable", "1", "status", "C", "iscurrentversion", "1");
        seedPost(31L, 501L, 20L);
        seedPost(32L, 501L, 10L);
        seedPost(33L, 502L, 10L);
        seedPost(34L, 502L, 20L);

        // 31 (source 501, organization 20) clashes with record 30 and 32 (organization 10) does
        // not. 33 is the first for source 502, and 34 then clashes with 33 from the same batch, so
        // earlier records in a batch count.
        OperationResult result = Store.runIds("audit", "pcs_costpostcfg", 31L, 32L, 33L, 34L);

        assertEquals(List.of("31: 人力成本维度方案“A1”下已有可用数据。", "34: 人力成本维度方案“A1”下已有可用数据。"), errors(result));
        // seedPost sets no status, so a refused record still reads "" while a passed one reads
        // "C".
        assertEquals("", Store.stored("pcs_costpostcfg", 31L).getString("status"));
        assertEquals("C", Store.stored("pcs_costpostcfg", 32L).getString("status"));
        assertEquals("C", Store.stored("pcs_costpostcfg", 33L).getString("status"));
        assertEquals("", Store.stored("pcs_costpostcfg", 34L).getString("status"));
    }

    @Test
    void importChecksOrganizationAdapterAndSourcePermissions() {
        // User 1001 may act only in organization 10 and only on source 501. Adapter A1 belongs to
        // organization 10 and A2 to organization 20.
        Store.seed("perm_orgperm", "user", 1001L, "entity", "pcs_costpostcfg", "org", 10L);
        Store.seed("perm_datarule", "user", 1001L, "entity", "pcs_costpostcfg", "prop", "source", "dataid", 501L);
        Store.seed("hbpm_positionhrf7", "id", 501L);
        Store.seed("hbpm_positionhrf7", "id", 502L);
        Store.seed("lcs_costadaption", "id", 1L, "name", "A1", "createorg", ref(10L));
        Store.seed("lcs_costadaption", "id", 2L, "name", "A2", "createorg", ref(20L));

        // P1 meets every rule. P2 is in organization 20, P3 uses A2 from another organization, and
        // P4 uses source 502 outside the data rule; each gets exactly one message.
        OperationResult result = Store.run("save", Store.option("isimport", "1"),
                post(1L, "P1", 10L, 1L, 501L), post(2L, "P2", 20L, 2L, 501L), post(3L, "P3", 10L, 2L, 501L), post(4L, "P4", 10L, 1L, 502L));

        assertEquals(List.of("2: 当前用户无该成本设置的权限，请确认后再导入。",
                "3: 算发薪管理组织“Org10”下人力成本维度方案“A2”不可用。",
                "4: 当前用户无岗位的权限，请确认后再导入。"), errors(result));
        assertEquals(List.of("P1"), numbers("pcs_costpostcfg"));
    }

    @Test
    void countryOfSourceMustMatchAnAdapterOfAreaType2() {
        // Both adapters name country 86, but only the one with areatype "2" is compared with the
        // source's country.
        DynamicObject national = ref(1L, "areatype", "2", "country", ref(86L));
        DynamicObject global = ref(2L, "areatype", "1", "country", ref(86L));

        OperationResult result = Store.run("save",
                Store.record("pcs_costpostcfg", "id", 1L, "costadapter", national, "source", ref(501L, "number", "P1", "countryregion", ref(87L))),
                Store.record("pcs_costpostcfg", "id", 2L, "costadapter", national, "source", ref(502L, "number", "P2", "countryregion", ref(86L))),
                Store.record("pcs_costpostcfg", "id", 3L, "costadapter", global, "source", ref(503L, "number", "P3", "countryregion", ref(87L))));

        // Record 1 (areatype 2, 87 against 86) is refused and record 2 matches. Record 3 differs
        // too but is stored, since its adapter has areatype "1".
        assertEquals(List.of("1: 岗位与人力成本维度方案的“国家/地区”必须一致。"), errors(result));
        assertEquals(List.of("P2", "P3"), numbers("pcs_costpostcfg"));
    }

    private static DynamicObject dept(DynamicObjectCollection entries, DynamicObjectCollection typeEntries) {
        return Store.record("pcs_costdeptcfg", "id", 1L, "costcfgentryentity", entries, "costcfgtypeentryentity", typeEntries);
    }

    /**
     * Every row gets a value "V0", "V1", ... so that only the proportion rule can fail; row ids
     * start at 1.
     */
    private static DynamicObjectCollection percentages(int... values) {
        DynamicObjectCollection entries = new DynamicObjectCollection();
        for (int i = 0; i < values.length; i++) {
            entries.add(ref(i + 1L, "coststrucfgvalue", "V" + i, "calcostproportion", values[i]));
        }
        return entries;
    }

    /**
     * Leaves out status, and uses sourcetype 7, the post configuration type seeded in setUp.
     */
    private static void seedPost(long id, long sourceId, long orgId) {
        Store.seed("pcs_costpostcfg", "id", id, "costadapter", ref(1L), "source", ref(sourceId),
                "createorg", ref(orgId), "sourcetype", ref(7L), "enable", "1", "iscurrentversion", "1");
    }

    /**
     * Organization names "Org" + id and adapter names "A" + id are the names the import messages
     * quote.
     */
    private static DynamicObject post(long id, String number, long orgId, long adapterId, long sourceId) {
        return Store.record("pcs_costpostcfg", "id", id, "createorg", ref(orgId, "name", "Org" + orgId),
                "costadapter", ref(adapterId, "name", "A" + adapterId), "source", ref(sourceId, "number", number));
    }

    /**
     * Sorted, so the result does not depend on the order in which the store returns records.
     */
    private static List<String> numbers(String entity) {
        return Arrays.stream(Store.all(entity)).map(r -> r.getString("number")).sorted().toList();
    }
}
