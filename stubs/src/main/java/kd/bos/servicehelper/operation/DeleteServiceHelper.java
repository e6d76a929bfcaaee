// Stand-in for the platform class of this name.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class DeleteServiceHelper {

    public static int delete(String entityNumber, QFilter[] filters) {
        int count = 0;
        for (DynamicObject o : DataStore.query(entityNumber, filters, null)) {
            count += DataStore.delete(entityNumber, o.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
