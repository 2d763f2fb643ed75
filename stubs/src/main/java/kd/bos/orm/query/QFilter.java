/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/** Numbers compare as numbers, anything else as text (a Boolean as "1" or "0"). */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Stand-in: whether the object meets this filter and those and-ed to it. */
    public boolean test(DynamicObject obj) {
        Object left = flat(obj.get(property));
        boolean ok;
        switch (cp) {
            case "=":
                ok = left != null && compare(left, value) == 0;
                break;
            case "!=":
                ok = left == null || compare(left, value) != 0;
                break;
            case ">":
                ok = left != null && compare(left, value) > 0;
                break;
            case "in":
                ok = left != null && ((Collection<?>) value).stream().anyMatch(v -> compare(left, v) == 0);
                break;
            case "is not null":
                ok = left != null;
                break;
            // Operators other than =, !=, >, in and is not null throw
            // UnsupportedOperationException here, unlike the platform's QFilter, which also
            // accepts others such as < and like.
            default:
                throw new UnsupportedOperationException(cp);
        }
        return ok && ands.stream().allMatch(f -> f.test(obj));
    }

    /** Stand-in: whether the object meets every filter. */
    public static boolean testAll(DynamicObject obj, QFilter[] filters) {
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (!filter.test(obj)) {
                return false;
            }
        }
        return true;
    }

    /** A referenced object stands for its id. */
    public static Object flat(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value;
    }

    public static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return text(a).compareTo(text(b));
    }

    private static String text(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }
}
