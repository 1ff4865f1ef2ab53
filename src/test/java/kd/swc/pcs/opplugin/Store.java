/*
 * Gives the tests one way to build records, seed and read the store, and run operations. Records
 * are built from alternating key and value arguments. Seeding and reading go through
 * SWCDataServiceHelper, and operations through OperationServiceImpl, either with built records or
 * with ids of stored ones. Results are flattened to "pk: message" lines in the order the result
 * reports them. reset must run before any seed, because the store and the system properties are
 * shared by the whole process.
 */
package kd.swc.pcs.opplugin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Seeds the stand-in store and runs operations the way the host does.
 */
final class Store {

    private Store() {
    }

    /** An empty store, user 1001, not the XK environment. */
    static void reset() {
        SWCDataServiceHelper.clearAll();
        // RequestContext.getCurrUserId reads this property, so the current user is 1001.
        System.setProperty("host.user.id", "1001");
        System.setProperty("host.xk.environment", "false");
    }

    /** A record of the entity from key, value pairs. */
    static DynamicObject record(String entity, Object... keyValues) {
        // The type comes from EntityMetadataCache, which builds it once per entity name and then
        // returns the cached one.
        DynamicObject record = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        // Arguments come in key, value pairs: an odd count ends in an
        // ArrayIndexOutOfBoundsException and a non-String key in a ClassCastException. A repeated
        // key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            record.set((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }

    /** A reference: an inline record with an id. */
    static DynamicObject ref(long id, Object... keyValues) {
        DynamicObject ref = record("ref", keyValues);
        // Set after the pairs, so this id wins over any "id" passed among them.
        ref.set("id", id);
        return ref;
    }

    static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        // List.of rejects a null row with a NullPointerException.
        collection.addAll(List.of(rows));
        return collection;
    }

    /** Saves a record straight into the store, as seeded data. */
    static DynamicObject seed(String entity, Object... keyValues) {
        DynamicObject record = record(entity, keyValues);
        // Saved through the data helper directly, so no operation plug-in checks the seeded
        // record.
        new SWCDataServiceHelper(entity).save(new DynamicObject[]{record});
        return record;
    }

    static DynamicObject stored(String entity, long id) {
        // The first argument names the selected fields, and the filter picks the record whose id
        // equals the given one.
        return new SWCDataServiceHelper(entity).loadOne("id", new QFilter("id", "=", id).toArray());
    }

    static DynamicObject[] all(String entity) {
        // An empty filter array selects every record of the entity.
        return new SWCDataServiceHelper(entity).load("id", new QFilter[0]);
    }

    static OperateOption option(String... keyValues) {
        OperateOption option = OperateOption.create();
        // Pairs as in record: an odd count fails on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            option.setVariableValue(keyValues[i], keyValues[i + 1]);
        }
        return option;
    }

    static OperationResult run(String operation, OperateOption option, DynamicObject... records) {
        return new OperationServiceImpl().localInvokeOperation(operation, records, option);
    }

    static OperationResult run(String operation, DynamicObject... records) {
        // Without options, so no variable such as isimport is set.
        return run(operation, option(), records);
    }

    static OperationResult runIds(String operation, String entity, Object... ids) {
        // Runs on stored records named by primary key rather than on records built by the test.
        return new OperationServiceImpl().localInvokeOperation(operation, entity, ids, option());
    }

    /** The messages of the result's errors, each as "pk: message". */
    static List<String> errors(OperationResult result) {
        // Order is kept, and the tests compare whole lists, so the order of messages matters.
        return result.getAllErrorOrValidateInfo().stream().map(Store::text).collect(Collectors.toList());
    }

    private static String text(IOperateInfo info) {
        return info.getPkValue() + ": " + info.getMessage();
    }

    static Date date(String text) {
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range part such as month 13
            // rolls over instead of failing.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException ex) {
            throw new IllegalArgumentException(text, ex);
        }
    }
}
