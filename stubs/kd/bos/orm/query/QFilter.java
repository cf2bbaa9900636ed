// Stand-in for the form platform: a query condition on entity rows, evaluated in memory.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * property op value, with op "=" or "in" (value a Collection or an array). A property path a.b goes
 * through the reference held in a, or, when a holds an entry, matches when any child row matches b.
 * Numbers compare by value; a number and a string compare by their string forms; a reference
 * compares by its id; null matches only null.
 */
public class QFilter {

    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property.trim();
        this.op = op.trim().toLowerCase(Locale.ROOT);
        // Only "=" and "in" are accepted in this stub. The platform's QFilter also takes other
        // operators, such as ">", "<" and "like", so code using those throws here.
        if (!"=".equals(this.op) && !"in".equals(this.op)) {
            throw new IllegalArgumentException("unsupported operator: " + op);
        }
        this.value = value;
    }

    /** Adds a condition that must hold too; returns this filter. */
    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** True when the row meets this condition and every condition added with and(..). */
    public boolean matches(DynamicObject row) {
        if (!matches(row, property.split("\\."), 0)) {
            return false;
        }
        for (QFilter f : ands) {
            if (!f.matches(row)) {
                return false;
            }
        }
        return true;
    }

    private boolean matches(DynamicObject row, String[] path, int i) {
        Object v = row == null ? null : row.get(path[i]);
        if (i == path.length - 1) {
            return test(v);
        }
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject child : (DynamicObjectCollection) v) {
                if (matches(child, path, i + 1)) {
                    return true;
                }
            }
            return false;
        }
        return matches(v instanceof DynamicObject ? (DynamicObject) v : null, path, i + 1);
    }

    private boolean test(Object fieldValue) {
        if (fieldValue instanceof DynamicObject) {
            fieldValue = ((DynamicObject) fieldValue).get("id");
        }
        if ("=".equals(op)) {
            return same(fieldValue, value);
        }
        if (value instanceof Collection) {
            for (Object candidate : (Collection<?>) value) {
                if (same(fieldValue, candidate)) {
                    return true;
                }
            }
            return false;
        }
        if (value != null && value.getClass().isArray()) {
            for (int k = 0; k < Array.getLength(value); k++) {
                if (same(fieldValue, Array.get(value, k))) {
                    return true;
                }
            }
            return false;
        }
        return same(fieldValue, value);
    }

    private static boolean same(Object fieldValue, Object filterValue) {
        if (fieldValue == null || filterValue == null) {
            return fieldValue == filterValue;
        }
        if (fieldValue instanceof Number && filterValue instanceof Number) {
            return toBigDecimal((Number) fieldValue).compareTo(toBigDecimal((Number) filterValue)) == 0;
        }
        if (fieldValue instanceof Number || filterValue instanceof Number) {
            return fieldValue.toString().equals(filterValue.toString());
        }
        return fieldValue.equals(filterValue);
    }

    private static BigDecimal toBigDecimal(Number n) {
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }
}
