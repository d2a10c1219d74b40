/*
 * Service contract for no-code default values and query-form records. NoCodeProp.calcDefaultValue
 * gets it from ServiceFactory by this interface's name and calls getValue with the field's JSON
 * default. The other methods turn filter rows into filter text, parsed expressions or QFilters.
 */
package kd.bos.nocode.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.orm.query.QFilter;

/**
 * Field default values and query-form records of no-code forms.
 */
public interface NoCodeDefValueCalculatorService {

    /**
     * defVal receives the field's JSON default text, and rowIndex the row being filled.
     */
    Object getValue(IDataModel model, DynamicObject dataEntity, DynamicProperty property, int rowIndex, Object defVal);

    String getFilterInfo(List<Map<String, Object>> filterRows, String formId);

    String getFilterInfo(List<Map<String, Object>> filterRows);

    Map<String, Object> getQueryFormRecord(String expression, RaiseEventSource arg, IDataModel model);

    void parseExpression(List<Map<String, Object>> filterInfos, IDataModel model);

    QFilter[] getFilters(List<Map<String, Object>> filterInfos, String formId);
}
