// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] records) {
        DataStore.save(records);
        return records;
    }
}
