// Stand-in tool: loads records into the in-memory store from JSON of the form
// {"<entity>": [{"id": 1, "<field>": value, ...}, ...], ...}. A basedata field takes the referenced
// id, a multi-basedata field a list of ids, an entry a list of row objects.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;
import kd.bos.entity.EntityMetadataCache;

public final class DataLoader {

    private DataLoader() {
    }

    /** Loads every record of the JSON document and returns how many were stored. */
    public static int load(InputStream in) {
        try {
            return load(new ObjectMapper().readTree(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static int load(JsonNode doc) {
        int count = 0;
        for (Iterator<Map.Entry<String, JsonNode>> it = doc.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> table = it.next();
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(table.getKey());
            for (JsonNode record : table.getValue()) {
                DynamicObject obj = newRecord(type);
                fill(obj, record);
                DataStore.save(obj);
                count++;
            }
        }
        return count;
    }

    /** A new record with the entity's defaults; a bill starts saved (A). */
    public static DynamicObject newRecord(DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        type.getDefaults().forEach(obj::set);
        if (type.getProperty("billstatus") != null) {
            obj.set("billstatus", "A");
        }
        return obj;
    }

    private static void fill(DynamicObject obj, JsonNode record) {
        for (Iterator<Map.Entry<String, JsonNode>> it = record.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            DynamicProperty p = obj.getDynamicObjectType().getProperty(f.getKey());
            JsonNode v = f.getValue();
            if (p != null && p.isCollection()) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(f.getKey());
                for (JsonNode item : v) {
                    DynamicObject row = rows.addNew();
                    if (p.getKind() == Kind.MULBASEDATA) {
                        row.set("fbasedataid", item.asLong());
                    } else {
                        fill(row, item);
                    }
                }
            } else {
                obj.set(f.getKey(), v.isNull() ? null : v.isNumber() ? v.decimalValue()
                        : v.isBoolean() ? (Object) v.booleanValue() : v.asText());
            }
        }
    }
}
