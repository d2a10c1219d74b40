package kd.bos.nocode.ext.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.servicehelper.ServiceFactory;

/**
 * A no-code field: its default value is configured as JSON (fixed value, formula or query form).
 */
public interface NoCodeProp {

    String getNoCodeDefValue();

    /**
     * Turns a computed value into the field's value.
     */
    default Object formatDefValue(Object value) {
        return value;
    }

    default void calcDefaultValue(IDataModel model, DynamicObject dataEntity, int rowIndex, DynamicProperty prop) {
        NoCodeDefValueCalculatorService service = (NoCodeDefValueCalculatorService) ServiceFactory
                .getService("NoCodeDefValueCalculatorService");
        Object value = service.getValue(model, dataEntity, prop, rowIndex, getNoCodeDefValue());
        prop.setValue(dataEntity, formatDefValue(value));
    }
}
