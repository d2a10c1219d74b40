// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * An attachment field: rows whose "fbasedataid" holds a bd_attachment record.
 */
public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp() {
    }

    public AttachmentProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public String getBaseEntityId() {
        return "bd_attachment";
    }
}
