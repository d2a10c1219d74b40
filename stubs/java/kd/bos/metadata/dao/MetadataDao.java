// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Form metadata: the bos_formmeta records (id, number) of the store.
 */
public class MetadataDao {
    public static String getNumberById(String id) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "number", new QFilter("id", "=", id).toArray());
        return meta == null ? null : meta.getString("number");
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject meta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id", new QFilter("number", "=", number).toArray());
        return meta == null ? null : meta.getString("id");
    }
}
