/*
 * Stand-in for the host platform's data service: one in-memory table per entity. Saved records are
 * stored as deep copies, and records without an id get a fresh one on the passed object. Reads give
 * copies of whole records that match every filter, whatever properties are selected, except
 * queryOriginalCollection, which gives rows keyed by the selected field strings.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private static final Map<String, Map<Long, DynamicObject>> TABLES = new ConcurrentHashMap<>();
    private static final AtomicLong LAST_ID = new AtomicLong(100000L);

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Empties every table, so that a run starts from the data it seeds.
     */
    public static void clearAll() {
        TABLES.clear();
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public void save(DynamicObject[] records) {
        Map<Long, DynamicObject> table = table();
        for (DynamicObject record : records) {
            table.put(assignId(record), record.copy());
        }
    }

    /**
     * Gives a record without an id a fresh one, and answers its id.
     */
    public static long assignId(DynamicObject record) {
        long id = record.getLong("id");
        if (id == 0L) {
            id = LAST_ID.incrementAndGet();
            record.set("id", id);
        } else {
            LAST_ID.accumulateAndGet(id, Math::max);
        }
        return id;
    }

    public void save(Collection<DynamicObject> records) {
        save(records.toArray(new DynamicObject[0]));
    }

    public void update(DynamicObject[] records) {
        save(records);
    }

    public DynamicObject[] load(String selectProperties, QFilter[] filters) {
        return table().values().stream()
                .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.test(record)))
                .map(DynamicObject::copy)
                .toArray(DynamicObject[]::new);
    }

    public DynamicObject loadOne(String selectProperties, QFilter[] filters) {
        DynamicObject[] records = load(selectProperties, filters);
        return records.length == 0 ? null : records[0];
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return load(selectProperties, filters);
    }

    public DynamicObject queryOne(String selectProperties, QFilter[] filters) {
        return loadOne(selectProperties, filters);
    }

    public DynamicObject queryOriginalOne(String selectFields, Object pk) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, new QFilter("id", "=", pk).toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * One row per matching record, or per entry row when a field passes through an entry
     * collection, with each selected field string as a key.
     */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        List<String> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            fields.add(field.trim());
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject record : load(selectFields, filters)) {
            String entryKey = fields.stream()
                    .filter(field -> field.contains(".") && record.get(field.substring(0, field.indexOf('.'))) instanceof DynamicObjectCollection)
                    .map(field -> field.substring(0, field.indexOf('.')))
                    .findFirst().orElse(null);
            List<DynamicObject> entryRows = entryKey == null ? List.of(record) : record.getDynamicObjectCollection(entryKey);
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = generateEmptyDynamicObject();
                for (String field : fields) {
                    boolean inEntry = entryKey != null && field.startsWith(entryKey + ".");
                    row.set(field, inEntry ? entryRow.get(field.substring(entryKey.length() + 1)) : record.get(field));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject record : load("id", filters)) {
            table().remove(record.getLong("id"));
        }
    }

    private Map<Long, DynamicObject> table() {
        return TABLES.computeIfAbsent(entityName, name -> new LinkedHashMap<>());
    }
}
