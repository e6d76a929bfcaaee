// Stand-in for the platform class of this name: a record or entry row whose values are read and
// written by property name. Basedata values are kept as ids and resolved from the store when read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.standin.DataStore;

public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return values.get(type.getPkName());
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            DynamicProperty base = basedataOfId(name);
            Object v = values.get(base.getName());
            return v instanceof Ref ? ((Ref) v).id : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : 0L;
        }
        Object v = values.get(name);
        if (p.isCollection()) {
            if (v == null) {
                v = new DynamicObjectCollection(p.getItemType(), this);
                values.put(name, v);
            }
        } else if (v instanceof Ref) {
            v = DataStore.reference(p.getRefEntity(), ((Ref) v).id);
            values.put(name, v);
        } else if (v == null && !name.equals(type.getPkName())) {
            v = p.defaultValue();
        }
        return v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            p = basedataOfId(name);
            name = p.getName();
        }
        Object v = p.convert(value);
        if ((p.getKind() == Kind.BASEDATA) && v != null && !(v instanceof DynamicObject)) {
            v = new Ref(v);
        }
        values.put(name, v);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        return v != null && (Boolean) DynamicPropertyConvert.BOOLEAN.convert(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? BigDecimal.ZERO : (BigDecimal) DynamicPropertyConvert.DECIMAL.convert(v);
    }

    public long getLong(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (Long) ((DynamicObject) v).getPkValue()
                : v == null ? 0L : DynamicProperty.toLong(v);
    }

    public int getInt(String name) {
        Object v = get(name);
        return v == null ? 0 : (Integer) DynamicPropertyConvert.INT.convert(v);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * Stand-in: whether a property was ever written on this object.
     */
    public boolean containsValue(String name) {
        return values.containsKey(name);
    }

    /**
     * Stand-in: a deep copy that shares nothing with this object; basedata references are kept as
     * ids and resolved again from the store when read.
     */
    public DynamicObject copy() {
        DynamicObject c = new DynamicObject(type);
        copyValues(this, c);
        return c;
    }

    /** Stand-in: copies the values of the properties that both objects declare. */
    public static void copyValues(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.values.entrySet()) {
            DynamicProperty target = to.type.getProperty(e.getKey());
            if (target == null && !e.getKey().equals(to.type.getPkName())) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                if (target == null || !target.isCollection()) {
                    continue;
                }
                DynamicObjectCollection rows = new DynamicObjectCollection(target.getItemType(), to);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = new DynamicObject(target.getItemType());
                    copyValues(row, r);
                    rows.add(r);
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = new Ref(((DynamicObject) v).getPkValue());
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            to.values.put(e.getKey(), v);
        }
    }

    private DynamicProperty basedataOfId(String name) {
        DynamicProperty base = name.endsWith("_id") ? type.getProperty(name.substring(0, name.length() - 3)) : null;
        if (base == null || base.getKind() != Kind.BASEDATA) {
            throw new IllegalArgumentException("property '" + name + "' is not declared on " + type.getName());
        }
        return base;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }

    /** A basedata value that has not been read yet. */
    private static final class Ref {
        private final Object id;

        private Ref(Object id) {
            this.id = DynamicProperty.toLong(id);
        }
    }

    /** Conversions shared with the typed getters. */
    private static final class DynamicPropertyConvert {
        private static final DynamicProperty BOOLEAN = new DynamicProperty("", Kind.BOOLEAN, null, null);
        private static final DynamicProperty DECIMAL = new DynamicProperty("", Kind.DECIMAL, null, null);
        private static final DynamicProperty INT = new DynamicProperty("", Kind.INT, null, null);
    }
}
