/*
 * Stand-in for the host platform's query filter: "=", "!=" and "in" on a property path, joined
 * with and/or. Values compare by value: a reference by its id, true as "1", numbers by numeric
 * value. A path through an entry collection matches when any of its rows matches.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * (this condition and every and-filter) or any or-filter.
     */
    public boolean test(DynamicObject record) {
        boolean match = testCondition(record) && ands.stream().allMatch(filter -> filter.test(record));
        return match || ors.stream().anyMatch(filter -> filter.test(record));
    }

    private boolean testCondition(DynamicObject record) {
        List<String> recordValues = new ArrayList<>();
        collectValues(record, property, recordValues);
        if (recordValues.isEmpty()) {
            recordValues.add(normalize(null));
        }
        return recordValues.stream().anyMatch(this::matches);
    }

    private boolean matches(String recordValue) {
        switch (cp.trim().toLowerCase()) {
            case "=":
                return recordValue.equals(normalize(value));
            case "!=":
                return !recordValue.equals(normalize(value));
            case "in":
                return inValues().contains(recordValue);
            default:
                throw new IllegalArgumentException("unsupported compare type: " + cp);
        }
    }

    private List<String> inValues() {
        Collection<?> values;
        if (value instanceof Collection) {
            values = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            values = Arrays.asList((Object[]) value);
        } else {
            values = List.of(value);
        }
        List<String> normalized = new ArrayList<>(values.size());
        values.forEach(item -> normalized.add(normalize(item)));
        return normalized;
    }

    /**
     * The values a path reaches: the key as written, else through a nested record or every row of
     * an entry collection.
     */
    private static void collectValues(DynamicObject record, String path, List<String> out) {
        Object direct = record.get(path);
        if (direct != null) {
            out.add(normalize(direct));
            return;
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return;
        }
        Object head = record.get(path.substring(0, dot));
        if (head instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) head) {
                collectValues(row, path.substring(dot + 1), out);
            }
        }
    }

    private static String normalize(Object value) {
        if (value instanceof DynamicObject) {
            return normalize(((DynamicObject) value).get("id"));
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return value == null ? "" : value.toString();
    }
}
