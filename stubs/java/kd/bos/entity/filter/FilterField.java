// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * A field that a list filter offers: the field, the property it reaches through it, and that property's entity.
 */
public class FilterField {
    private final IDataEntityProperty srcProp;
    private final IDataEntityProperty refProp1;
    private final IDataEntityProperty refProp2;
    private final String refEntityId;

    public FilterField(MainEntityType mainType, IDataEntityProperty srcProp, IDataEntityProperty refProp1,
                       IDataEntityProperty refProp2, String refEntityId) {
        this.srcProp = srcProp;
        this.refProp1 = refProp1;
        this.refProp2 = refProp2;
        this.refEntityId = refEntityId;
    }

    public String getFieldName() {
        String name = srcProp.getName();
        name = refProp1 == null ? name : name + "." + refProp1.getName();
        return refProp2 == null ? name : name + "." + refProp2.getName();
    }

    public String getRefEntityId() {
        return refEntityId;
    }
}
