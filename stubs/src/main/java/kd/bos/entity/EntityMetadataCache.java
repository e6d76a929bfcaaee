// Stand-in for the platform class of this name: entity types built from the JSON metadata on the
// classpath (metadata/<entity>.json, or the fields of a form-only page in form/<form>.json).
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty.Kind;

public class EntityMetadataCache {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, DynamicObjectType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static DynamicObjectType getDataEntityType(String entityNumber) {
        DynamicObjectType type = TYPES.get(entityNumber);
        if (type == null) {
            type = load(entityNumber);
            TYPES.put(entityNumber, type);
        }
        return type;
    }

    /** Stand-in: reads a JSON resource, or null when there is none. */
    public static JsonNode readResource(String path) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : MAPPER.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    private static DynamicObjectType load(String entityNumber) {
        JsonNode meta = readResource("metadata/" + entityNumber + ".json");
        if (meta == null) {
            meta = readResource("form/" + entityNumber + ".json");
        }
        if (meta == null || !meta.has("fields")) {
            throw new IllegalArgumentException("no metadata for entity " + entityNumber);
        }
        DynamicObjectType type = new DynamicObjectType(entityNumber, "id", null);
        addFields(type, meta.get("fields"), false);
        meta.path("opplugins").forEach(p -> type.getOpPlugins().add(p.asText()));
        for (Iterator<Map.Entry<String, JsonNode>> it = meta.path("defaults").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> d = it.next();
            type.getDefaults().put(d.getKey(), d.getValue().isNumber() ? d.getValue().decimalValue()
                    : d.getValue().isBoolean() ? (Object) d.getValue().booleanValue() : d.getValue().asText());
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JsonNode fields, boolean tree) {
        type.addProperty(new DynamicProperty("id", Kind.LONG, null, null));
        if (type.getParent() != null) {
            type.addProperty(new DynamicProperty("seq", Kind.INT, null, null));
        }
        if (tree) {
            type.addProperty(new DynamicProperty("pid", Kind.LONG, null, null));
            type.addProperty(new DynamicProperty("isGroupNode", Kind.BOOLEAN, null, null));
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = fields.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> f = it.next();
            String name = f.getKey();
            JsonNode def = f.getValue();
            if (def.isObject()) {
                boolean isTree = def.has("treeentry");
                DynamicObjectType rowType = new DynamicObjectType(type.getName() + "." + name, "id", type);
                rowType.setRecords(def.path("records").asText(null));
                addFields(rowType, isTree ? def.get("treeentry") : def.get("entry"), isTree);
                type.addProperty(new DynamicProperty(name, isTree ? Kind.TREEENTRY : Kind.ENTRY, null, rowType));
                continue;
            }
            String[] kindRef = def.asText().split(":");
            Kind kind = Kind.valueOf(kindRef[0].toUpperCase());
            String ref = kindRef.length > 1 ? kindRef[1] : null;
            DynamicObjectType rowType = null;
            if (kind == Kind.MULBASEDATA) {
                rowType = new DynamicObjectType(type.getName() + "." + name, "pkid", type);
                rowType.addProperty(new DynamicProperty("pkid", Kind.LONG, null, null));
                rowType.addProperty(new DynamicProperty("fbasedataid", Kind.BASEDATA, ref, null));
            }
            type.addProperty(new DynamicProperty(name, kind, ref, rowType));
        }
    }
}
