/*
 * A collection property whose entry type takes the table's name and whose rows mirror the records
 * held by another field, refBillKey. getValue fills an empty collection by loading those records
 * with every field of the entry type. Each loaded record becomes a new row. It also keeps display
 * settings: the row style, a count range defaulting to "0" to "9", and free-form custom
 * properties.
 */
package kd.bos.nocode.ext.property;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.property.INoCodeRefBillProp;

/**
 * 关联表格: shows the records that its reference field (getRefBillKey) references, as rows of an entry that
 * carries the table's name.
 */
public class NoCodeRefBillTableProp extends DynamicCollectionProperty {

    private String refBillKey;

    private int multi = 1;

    /**
     * Kept as text, the form that MinMaxCountValidator parses with Integer.parseInt.
     */
    private NoCodeDataRangeField dataRange = new NoCodeDataRangeField("0", "9");

    /**
     * Custom properties are held per instance; an unknown key gives null.
     */
    private final Map<String, Object> customProperties = new HashMap<>();

    public NoCodeRefBillTableProp(String name, String refBillKey) {
        super(name, new EntryType(name));
        this.refBillKey = refBillKey;
    }

    public String getRefBillKey() {
        return refBillKey;
    }

    /**
     * 0 is the single-row style.
     */
    public int getMulti() {
        return multi;
    }

    public void setMulti(int multi) {
        this.multi = multi;
    }

    public NoCodeDataRangeField getDataRange() {
        return dataRange;
    }

    public void setDataRange(NoCodeDataRangeField dataRange) {
        this.dataRange = dataRange;
    }

    public Object getCustomProperty(String key) {
        return customProperties.get(key);
    }

    public void setCustomProperty(String key, Object value) {
        customProperties.put(key, value);
    }

    /**
     * An empty table is filled with the records that the reference field holds.
     */
    @Override
    public DynamicObjectCollection getValue(DynamicObject dataEntity) {
        DynamicObjectCollection rows = super.getValue(dataEntity);
        // A single reference holds a DynamicObject, and a multi reference holds the
        // comma-separated keys as text.
        Object ref = dataEntity.get(refBillKey);
        IDataEntityProperty refProp = dataEntity.getDynamicObjectType().getProperty(refBillKey);
        // Rows load only when the table is empty, the reference is not blank and the reference
        // field is an INoCodeRefBillProp; otherwise the collection is returned as it is.
        if (rows.isEmpty() && StringUtils.isNotBlank(ref) && refProp instanceof INoCodeRefBillProp) {
            // A multi value "11,12" is passed unchanged; a single reference with key 11 becomes
            // "11".
            String pks = ref instanceof DynamicObject ? String.valueOf(((DynamicObject) ref).getPkValue()) : ref.toString();
            // The field list is every property name of the entry type; loadRefBillObjects adds
            // "id" in front.
            String fields = String.join(",", getDynamicCollectionItemPropertyType().getProperties().keySet());
            for (DynamicObject record : ((INoCodeRefBillProp) refProp).loadRefBillObjects(pks, fields)) {
                DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
                // Each loaded record's stored values go into the new row in one putAll.
                row.getDataStorage().putAll(record.getDataStorage());
                rows.add(row);
            }
        }
        return rows;
    }
}
