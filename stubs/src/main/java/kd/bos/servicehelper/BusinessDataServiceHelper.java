// Stand-in for the platform class of this name: loads records from the in-memory store. The
// selected properties are not needed here: a loaded record always carries every field.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityNumber) {
        return DataStore.load(entityNumber, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityNumber, String selectProperties) {
        return DataStore.load(entityNumber, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityNumber, String selectProperties, QFilter[] filters) {
        List<DynamicObject> found = DataStore.query(entityNumber, filters, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
        return DataStore.query(entityNumber, filters, null).toArray(new DynamicObject[0]);
    }

    /**
     * In this stub only the first field named in orderBy sorts the result, while the platform's
     * order string can list several comma-separated fields and sorts by each.
     */
    public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.query(entityNumber, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = DataStore.load(type.getName(), pk);
            if (o != null) {
                found.add(o);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject newDynamicObject(String entityNumber) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }
}
