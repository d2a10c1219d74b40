// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A field whose value is a collection of records of its item type (entry rows, attachments, multi-select base data).
 */
public class DynamicCollectionProperty extends DynamicProperty {
    private DynamicObjectType itemType;

    public DynamicCollectionProperty() {
    }

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /**
     * The rows that the record holds for this field, an empty collection at first.
     */
    public DynamicObjectCollection getValue(DynamicObject dataEntity) {
        return (DynamicObjectCollection) dataEntity.getDataStorage()
                .computeIfAbsent(getName(), k -> new DynamicObjectCollection(dataEntity));
    }
}
