// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }

    public IDataEntityProperty findProperty(String name) {
        return getProperty(name);
    }
}
