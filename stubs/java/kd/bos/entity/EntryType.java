// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of an entry's rows; it carries the entry's name.
 */
public class EntryType extends DynamicObjectType {
    public EntryType(String name) {
        super(name);
    }
}
