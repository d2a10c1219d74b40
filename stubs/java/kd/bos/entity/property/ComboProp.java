// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

/**
 * A drop-down field: its items map a shown name to a stored value.
 */
public class ComboProp extends DynamicProperty {
    private List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public ValueMapItem getValueMapItemByName(String name) {
        for (ValueMapItem item : comboItems) {
            if (item.getName() != null && String.valueOf(item.getName()).equals(name)) {
                return item;
            }
        }
        return null;
    }

    public String getItemByName(String name) {
        ValueMapItem item = getValueMapItemByName(name);
        return item == null ? null : item.getValue();
    }
}
