// Stand-in for the platform class of this name.
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataStore;

public class QueryServiceHelper {

    public static boolean exists(String entityNumber, QFilter[] filters) {
        return !DataStore.query(entityNumber, filters, null).isEmpty();
    }
}
