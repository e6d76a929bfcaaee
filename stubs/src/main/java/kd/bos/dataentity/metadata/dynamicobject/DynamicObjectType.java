// Stand-in for the platform class of this name: the declared fields of an entity or of an entry's
// rows, read from the JSON metadata by EntityMetadataCache.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {
    private final String name;
    private final String pkName;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private final DynamicObjectType parent;
    private String records;
    private final List<String> opPlugins = new ArrayList<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public DynamicObjectType(String name, String pkName, DynamicObjectType parent) {
        this.name = name;
        this.pkName = pkName;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getPkName() {
        return pkName;
    }

    /** The type of the entity or entry that holds rows of this type, null for an entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public DynamicProperty getProperty(String key) {
        return properties.get(key);
    }

    public Collection<DynamicProperty> getProperties() {
        return properties.values();
    }

    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    /** The entity whose records are the rows of this entry type (same id), or null. */
    public String getRecords() {
        return records;
    }

    public void setRecords(String records) {
        this.records = records;
    }

    /** Operation plugins registered on this entity. */
    public List<String> getOpPlugins() {
        return opPlugins;
    }

    /** Values a new record of this entity starts with. */
    public Map<String, Object> getDefaults() {
        return defaults;
    }
}
