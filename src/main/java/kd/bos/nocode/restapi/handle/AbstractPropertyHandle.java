package kd.bos.nocode.restapi.handle;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;

/**
 * Formats one property's value of a record or of a query row.
 */
public abstract class AbstractPropertyHandle<T extends IDataEntityProperty> {

    protected T prop;

    protected String propName;

    public AbstractPropertyHandle(T prop) {
        this.prop = prop;
        this.propName = prop.getName();
    }

    /**
     * The name under which a query row holds the field: "entry.field" for a field of entry rows.
     */
    public String getCurrFullPropName() {
        return prop.getParent() instanceof EntryType ? prop.getParent().getName() + "." + propName : propName;
    }

    public abstract Object formatValue(DynamicObject source);

    public abstract Object formatValue(Row source);
}
