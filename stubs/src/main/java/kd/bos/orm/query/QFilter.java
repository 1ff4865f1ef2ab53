/*
 * Stand-in for the host platform's query filter: "=", "!=" and "in" on a property path, joined
 * with and/or. Values compare by value: a reference by its id, true as "1", numbers by numeric
 * value.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Records match in memory through test, and only "=", "!=" and "in" work; the host platform's
 * QFilter also takes compare types such as ">" and "like", which throw here.
 */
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
        return matches(normalize(record.get(property)));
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
