/*
 * Stand-in for the ledger's accrued-expense service, working on the same in-memory store as the
 * host stand-in: create stores one gl_accruedexpense per parameter map, delete removes them.
 */
package kd.fi.gl;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCNumberGenerater;

public class AccruedExpenseService {

    private static final String ENTITY = "gl_accruedexpense";

    private final SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);

    /**
     * Answers {sourcebillid: {id, number}} per stored map, or {sourcebillid: {error}} for a map
     * without org or with an entry without expense item.
     */
    @SuppressWarnings("unchecked")
    public CustomApiResult create(List<Map<String, Object>> params) {
        Map<Long, Object> data = new HashMap<>();
        for (Map<String, Object> param : params) {
            Long sourceBillId = (Long) param.get("sourcebillid");
            List<Map<String, Object>> entries = (List<Map<String, Object>>) param.get("entryentity");
            Map<String, Object> answer = new HashMap<>();
            data.put(sourceBillId, answer);
            if (isEmptyId(param.get("org"))) {
                answer.put("error", "org is null");
                continue;
            }
            if (entries == null || entries.stream().anyMatch(entry -> isEmptyId(entry.get("expenseitem")))) {
                answer.put("error", "expenseitem is null");
                continue;
            }
            DynamicObject bill = helper.generateEmptyDynamicObject();
            param.forEach(bill::set);
            DynamicObjectCollection rows = new DynamicObjectCollection();
            bill.set("entryentity", rows);
            for (Map<String, Object> entry : entries) {
                DynamicObject row = helper.generateEmptyDynamicObject();
                entry.forEach(row::set);
                rows.add(row);
            }
            String number = SWCNumberGenerater.getInstance().generaterNextNumber(new Date(), "AE");
            bill.set("billno", number);
            helper.save(new DynamicObject[]{bill});
            answer.put("id", bill.getLong("id"));
            answer.put("number", number);
        }
        return CustomApiResult.success(data);
    }

    /**
     * Answers {id: {deleted, error}} per id.
     */
    public CustomApiResult delete(Collection<Long> ids) {
        Map<Long, Object> data = new HashMap<>();
        for (Long id : ids) {
            QFilter[] idFilter = new QFilter("id", "=", id).toArray();
            boolean exists = helper.loadOne("id", idFilter) != null;
            helper.deleteByFilter(idFilter);
            Map<String, Object> answer = new HashMap<>();
            answer.put("deleted", exists);
            answer.put("error", exists ? null : "accrued expense " + id + " does not exist");
            data.put(id, answer);
        }
        return CustomApiResult.success(data);
    }

    private static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L);
    }
}
