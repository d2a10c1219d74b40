// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType {
    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public <T extends DynamicProperty> T addProperty(T property) {
        property.setParent(this);
        properties.put(property.getName(), property);
        return property;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }
}
