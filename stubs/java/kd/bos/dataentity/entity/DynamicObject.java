// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A record: values by property name. "x_id" reads the key of the record that reference field x holds, "x.y" its
 * field y.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getDataStorage() {
        return values;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object get(String name) {
        if (!values.containsKey(name) && name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        int dot = name.indexOf('.');
        if (!values.containsKey(name) && dot > 0) {
            Object ref = get(name.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(name.substring(dot + 1)) : null;
        }
        IDataEntityProperty property = type.getProperty(name);
        // A name that the type does not define and that is not stored gives null here, whereas the
        // platform's record rejects a property it does not have.
        return property instanceof DynamicCollectionProperty ? getDynamicObjectCollection(property) : values.get(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        IDataEntityProperty property = type.getProperty(name);
        if (property instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(property);
        }
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection(this));
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return ((DynamicCollectionProperty) property).getValue(this);
    }

    @Override
    public Object getPkValue() {
        // This stub reads the key only from the value stored under "id", whereas the platform's
        // record reads it through its type's primary-key property.
        return values.get("id");
    }
}
