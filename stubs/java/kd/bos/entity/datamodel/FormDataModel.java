// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * The model of an open form over one record: header fields, and entry fields in the entry's rows (the first row
 * when no row is given).
 */
public class FormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public FormDataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public Object getValue(String key) {
        DynamicObject row = getRow(key, 0);
        return row == null ? null : row.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, 0);
    }

    /**
     * This stub only stores the value in the row, or drops it when that row is missing; the
     * platform's model also raises property-changed events for the field, which nothing here ever
     * does.
     */
    @Override
    public void setValue(String key, Object value, int rowIndex) {
        IDataEntityProperty property = getProperty(key);
        DynamicObject row = getRow(key, rowIndex);
        if (row != null && property instanceof DynamicProperty) {
            ((DynamicProperty) property).setValue(row, value);
        } else if (row != null) {
            row.set(key, value);
        }
    }

    private DynamicObject getRow(String key, int rowIndex) {
        IDataEntityProperty property = getProperty(key);
        if (property == null || !(property.getParent() instanceof EntryType)) {
            return dataEntity;
        }
        DynamicObjectCollection rows = getEntryEntity(property.getParent().getName());
        return rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty property = dataEntity.getDynamicObjectType().getProperty(key);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : dataEntity.getDynamicObjectType().getProperties().values()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() instanceof EntryType) {
                property = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(key);
                if (property != null) {
                    return property;
                }
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection entryEntity) {
        // the rows live in the record itself; there is no separate page cache to refresh
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) dataEntity.getDynamicObjectType();
    }
}
