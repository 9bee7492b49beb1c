// Stand-in for the host platform: a query filter evaluated on data objects.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition "property cp value", chained with and/or (evaluated left to right). The property
 * may walk references and entries ("masterid.configproperties", "entry.entrymaterialid"); a
 * path through an entry matches when any of its lines does. An object on either side stands
 * for its pk; numbers compare numerically, a Boolean value matches null as false.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** The chained filters, each with its "and" / "or". */
    private final List<Object[]> chain = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        chain.add(new Object[] {"and", filter});
        return this;
    }

    public QFilter or(QFilter filter) {
        chain.add(new Object[] {"or", filter});
        return this;
    }

    /** Whether the row passes the filter and its chain. */
    public boolean test(DynamicObject row) {
        boolean result = testOwn(row);
        for (Object[] link : chain) {
            boolean next = ((QFilter) link[1]).test(row);
            result = "and".equals(link[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testOwn(DynamicObject row) {
        List<Object> candidates = new ArrayList<>();
        collect(row, property, candidates);
        for (Object candidate : candidates) {
            if (matches(candidate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The values at the path: one per line of each entry on the way. "id" after a pk (a query
     * row's reference) is that pk.
     */
    private static void collect(Object current, String path, List<Object> out) {
        if (current instanceof Collection) {
            for (Object line : (Collection<?>) current) {
                collect(line, path, out);
            }
            return;
        }
        if (path == null) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(head), rest, out);
        } else if (current != null && "id".equals(head)) {
            collect(current, rest, out);
        } else {
            out.add(null);
        }
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "<>":
                return !same(actual, value);
            case ">":
                return actual != null && value != null && compare(actual, value) > 0;
            case ">=":
                return actual != null && value != null && compare(actual, value) >= 0;
            case "<":
                return actual != null && value != null && compare(actual, value) < 0;
            case "<=":
                return actual != null && value != null && compare(actual, value) <= 0;
            case "in":
                return inValues(actual);
            case "not in":
                return !inValues(actual);
            case "is null":
                return actual == null;
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private boolean inValues(Object actual) {
        for (Object item : items(value)) {
            if (same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object values) {
        List<Object> items = new ArrayList<>();
        if (values instanceof Collection) {
            items.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                items.add(Array.get(values, i));
            }
        } else {
            items.add(values);
        }
        return items;
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (expected instanceof Boolean && actual == null) {
            actual = Boolean.FALSE;
        }
        if (actual == null || expected == null) {
            return actual == expected;
        }
        return compare(actual, expected) == 0;
    }

    /** Numbers numerically; a number against text numerically when the text is a number, else as text. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (actual instanceof Date && expected instanceof Date) {
            return Long.compare(((Date) actual).getTime(), ((Date) expected).getTime());
        }
        BigDecimal a = number(actual);
        BigDecimal b = number(expected);
        if ((actual instanceof Number || expected instanceof Number) && a != null && b != null) {
            return a.compareTo(b);
        }
        if (actual instanceof Number || expected instanceof Number
                || actual.getClass() != expected.getClass() || !(actual instanceof Comparable)) {
            return actual.toString().compareTo(expected.toString());
        }
        return ((Comparable) actual).compareTo(expected);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number || (value instanceof String && ((String) value).trim().matches("-?[0-9]+(\\.[0-9]+)?"))) {
            return new BigDecimal(value.toString().trim());
        }
        return null;
    }
}
