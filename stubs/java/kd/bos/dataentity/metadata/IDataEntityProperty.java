// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    /**
     * The entity type that holds the property: an EntryType for a field of entry rows.
     */
    DynamicObjectType getParent();
}
