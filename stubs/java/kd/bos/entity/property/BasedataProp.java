// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field whose value is a record of another entity (its complex type).
 */
public class BasedataProp extends DynamicProperty {
    private DynamicObjectType complexType;

    public BasedataProp() {
    }

    public BasedataProp(String name, DynamicObjectType complexType) {
        super(name);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }
}
