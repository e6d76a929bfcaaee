// Stand-in for the platform's database: records kept in memory per entity and id. Saving and loading
// copy, so a loaded object shares nothing with the stored one or with another load.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new HashMap<>();

    private DataStore() {
    }

    /**
     * Stores a copy of the record. The record and its entry rows get ids where they have none, and
     * the rows of an entry that are records of another entity are written onto those records.
     */
    public static void save(DynamicObject obj) {
        assignIds(obj);
        writeEntryRecords(obj);
        Long id = (Long) obj.getPkValue();
        ORM.reserve(id);
        TABLES.computeIfAbsent(obj.getDynamicObjectType().getName(), k -> new LinkedHashMap<>()).put(id, obj.copy());
    }

    public static DynamicObject load(String entity, Object pk) {
        Long id = DynamicProperty.toLong(pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk);
        DynamicObject stored = TABLES.getOrDefault(entity, Map.of()).get(id);
        return stored == null ? null : stored.copy();
    }

    /** The referenced record; one that is not stored keeps its id only. */
    public static DynamicObject reference(String entity, Object id) {
        if (id == null) {
            return null;
        }
        DynamicObject o = load(entity, id);
        if (o == null) {
            o = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
            o.set(o.getDynamicObjectType().getPkName(), id);
        }
        return o;
    }

    /** The records that meet every filter, in storage order or by "field asc|desc". */
    public static List<DynamicObject> query(String entity, QFilter[] filters, String orderBy) {
        EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : TABLES.getOrDefault(entity, Map.of()).values()) {
            boolean ok = true;
            for (QFilter f : filters == null ? new QFilter[0] : filters) {
                ok = ok && (f == null || f.test(stored));
            }
            if (ok) {
                result.add(stored.copy());
            }
        }
        if (orderBy != null && !orderBy.isBlank()) {
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(o -> first(o, parts[0]), QFilter::compare);
            result.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return result;
    }

    public static boolean delete(String entity, Object pk) {
        return TABLES.getOrDefault(entity, new HashMap<>()).remove(DynamicProperty.toLong(pk)) != null;
    }

    /** Empties the store. */
    public static void clear() {
        TABLES.clear();
    }

    private static Object first(DynamicObject o, String path) {
        List<Object> values = QFilter.pathValues(o, path);
        return values.isEmpty() ? null : values.get(0);
    }

    /** Gives the record and its entry rows ids where they have none. */
    public static void assignIds(DynamicObject obj) {
        DynamicObjectType type = obj.getDynamicObjectType();
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue())) {
            obj.set(type.getPkName(), ORM.create().genLongId(type));
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection() && obj.containsValue(p.getName())) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                for (int i = 0; i < rows.size(); i++) {
                    assignIds(rows.get(i));
                    if (p.getItemType().getProperty("seq") != null) {
                        rows.get(i).set("seq", i + 1);
                    }
                }
            }
        }
    }

    private static void writeEntryRecords(DynamicObject obj) {
        for (DynamicProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p.getKind() != DynamicProperty.Kind.ENTRY || !obj.containsValue(p.getName())) {
                continue;
            }
            String records = p.getItemType().getRecords();
            for (DynamicObject row : obj.getDynamicObjectCollection(p.getName())) {
                if (records != null) {
                    DynamicObject record = load(records, row.getPkValue());
                    if (record == null) {
                        record = new DynamicObject(EntityMetadataCache.getDataEntityType(records));
                    }
                    DynamicObject.copyValues(row, record);
                    save(record);
                }
                writeEntryRecords(row);
            }
        }
    }
}
