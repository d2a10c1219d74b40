// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(null);
        rows.addAll(DataStore.query(entityName, filters, null, -1));
        return rows;
    }
}
