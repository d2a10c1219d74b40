// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.entity;

import java.util.ArrayList;


public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final Object parent;

    public DynamicObjectCollection(Object parent) {
        this.parent = parent;
    }

    @Override
    public boolean add(DynamicObject item) {
        item.setParent(parent);
        return super.add(item);
    }
}
