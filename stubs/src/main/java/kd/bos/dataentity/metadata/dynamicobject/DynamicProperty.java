// Stand-in for the platform's property metadata: one declared field of an entity or entry, and the
// conversion of a value to the field's type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicProperty {
    public enum Kind { TEXT, MLTEXT, INT, LONG, DECIMAL, BOOLEAN, DATE, BASEDATA, MULBASEDATA, ENTRY, TREEENTRY }

    private final String name;
    private final Kind kind;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, Kind kind, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    public String getName() {
        return name;
    }

    public Kind getKind() {
        return kind;
    }

    /** The entity a basedata or multi-basedata field refers to. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry, tree entry or multi-basedata field. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isCollection() {
        return kind == Kind.ENTRY || kind == Kind.TREEENTRY || kind == Kind.MULBASEDATA;
    }

    /** What an unset value reads as. */
    public Object defaultValue() {
        switch (kind) {
            case INT: return 0;
            case LONG: return 0L;
            case DECIMAL: return BigDecimal.ZERO;
            case BOOLEAN: return Boolean.FALSE;
            default: return null;
        }
    }

    /** Converts a value to this field's type; a basedata id stays an id (see DynamicObject). */
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObjectCollection) {
            return v;
        }
        String s = v.toString().trim();
        switch (kind) {
            case TEXT:
            case MLTEXT:
                return v instanceof String ? v : s;
            case INT:
                return v instanceof Number ? ((Number) v).intValue() : s.isEmpty() ? null : new BigDecimal(s).intValue();
            case LONG:
                return toLong(v);
            case DECIMAL:
                return v instanceof BigDecimal ? v : s.isEmpty() ? null : new BigDecimal(s);
            case BOOLEAN:
                if (v instanceof Number) {
                    return ((Number) v).intValue() != 0;
                }
                return v instanceof Boolean ? v : "true".equalsIgnoreCase(s) || "1".equals(s);
            case DATE:
                return toDate(v, s);
            default:
                return v instanceof DynamicObject ? v : toLong(v);
        }
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }

    private static Date toDate(Object v, String s) {
        if (v instanceof Date) {
            return new Date(((Date) v).getTime());
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }
}
