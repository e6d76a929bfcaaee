// Stand-in for the platform class of this name: one condition on a field path, evaluated against
// records of the in-memory store. A path may pass through basedata, entries and multi-basedata
// rows; the condition holds when any value on the path matches. A value and a field of different
// types compare by text.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** Stand-in: whether the record meets this condition. */
    public boolean test(DynamicObject obj) {
        for (Object v : pathValues(obj, property)) {
            if (match(v)) {
                return true;
            }
        }
        return false;
    }

    private boolean match(Object v) {
        switch (cp) {
            case "=":
                return same(v, value);
            case "!=":
            case "<>":
                return !same(v, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
                return values.stream().anyMatch(x -> same(v, x));
            case ">":
                return v != null && value != null && compare(v, value) > 0;
            case ">=":
                return v != null && value != null && compare(v, value) >= 0;
            case "<":
                return v != null && value != null && compare(v, value) < 0;
            case "<=":
                return v != null && value != null && compare(v, value) <= 0;
            case "like":
                // Only % acts as a wildcard here, so an underscore matches only itself. In the SQL
                // LIKE that the platform's filters become, an underscore matches any single
                // character.
                String regex = Arrays.stream(String.valueOf(value).split("%", -1)).map(Pattern::quote)
                        .reduce((a, b) -> a + ".*" + b).orElse("");
                return v != null && v.toString().matches(regex);
            default:
                throw new IllegalArgumentException("compare operator not supported: " + cp);
        }
    }

    /** Stand-in: every value found on a dotted path from the record. */
    public static List<Object> pathValues(DynamicObject obj, String path) {
        String[] segs = path.split("\\.");
        List<DynamicObject> cur = Collections.singletonList(obj);
        for (int i = 0; i < segs.length - 1; i++) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject o : cur) {
                Object v = o.get(segs[i]);
                if (v instanceof DynamicObjectCollection) {
                    next.addAll((DynamicObjectCollection) v);
                } else if (v instanceof DynamicObject) {
                    next.add((DynamicObject) v);
                }
            }
            cur = next;
        }
        List<Object> result = new ArrayList<>();
        for (DynamicObject o : cur) {
            Object v = o.get(segs[segs.length - 1]);
            if (v instanceof DynamicObjectCollection) {
                // Multi-basedata rows stand for the records they reference; entry rows for themselves.
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    boolean mulBasedata = row.getDynamicObjectType().getProperty("fbasedataid") != null;
                    result.add(mulBasedata ? row.get("fbasedataid_id") : row);
                }
            } else {
                result.add(v);
            }
        }
        return result;
    }

    private static boolean same(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Stand-in: orders two field values (numbers by value, dates by time, others by text). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Date && b instanceof Date || a instanceof Boolean && b instanceof Boolean) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
