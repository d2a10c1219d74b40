// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IValueComparator;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.RequiredValidator;

/**
 * A field of an entity type, with the field settings the module reads.
 */
public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private DynamicObjectType parent;
    private LocaleString displayName;
    private boolean mustInput;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    /**
     * Puts a value into the record's field.
     */
    public void setValue(DynamicObject dataEntity, Object value) {
        dataEntity.set(name, value);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public IDataEntityProperty getCompareProp() {
        return this;
    }

    public IValueComparator getValueComparator() {
        return value -> value == null || value.toString().trim().isEmpty()
                || value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    public List<AbstractValidator> getValidators() {
        List<AbstractValidator> validators = new ArrayList<>();
        if (mustInput) {
            validators.add(new RequiredValidator(this));
        }
        return validators;
    }
}
