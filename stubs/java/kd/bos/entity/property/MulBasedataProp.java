// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A multi-select base data field: rows whose "fbasedataid" holds the chosen record.
 */
public class MulBasedataProp extends DynamicCollectionProperty {
    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /**
     * Keys (an array or a collection) become rows holding the records of those keys.
     */
    @Override
    public void setValue(DynamicObject dataEntity, Object value) {
        DynamicObjectCollection rows = getValue(dataEntity);
        rows.clear();
        if (value instanceof DynamicObjectCollection) {
            rows.addAll((DynamicObjectCollection) value);
            return;
        }
        Collection<?> pks = value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value;
        String baseEntity = ((BasedataProp) getDynamicCollectionItemPropertyType().getProperty("fbasedataid"))
                .getComplexType().getName();
        for (Object pk : pks == null ? Collections.emptyList() : pks) {
            DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
            row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(pk, baseEntity));
            rows.add(row);
        }
    }
}
