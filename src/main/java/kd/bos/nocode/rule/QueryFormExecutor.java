/*
 * Applies the result of a rule's query to the current form's data model. The constructor keeps the
 * rule and the execute context and takes the model from that context. `execute` passes the rule's
 * precondition expression, the first raise event source and the model to the default-value
 * calculator service, which returns a map of field keys to values. Each key that names a model
 * property is written back, in a way chosen by the property's type. Any exception is logged and
 * then handed to a new trace span's `throwException`.
 */
package kd.bos.nocode.rule;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.ext.property.NoCodeProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.nocode.mservice.NoCodeDefValueCalculatorService;
import kd.bos.nocode.servicehelper.ServiceFactory;

public class QueryFormExecutor {

    private static final Log logger = LogFactory.getLog(QueryFormExecutor.class);
    private NoCodeBR br;

    private FormRuleExecuteContext executeContext;

    private IDataModel model;

    public QueryFormExecutor(NoCodeBR br, FormRuleExecuteContext executeContext) {
        this.br = br;
        this.executeContext = executeContext;
        this.model = executeContext.getModel();
    }


    public void execute() {
        try (EntityTraceSpan entityTraceSpan = EntityTracer.create("QueryFormExecutor", "execute")) {
            String expression = this.br.getPreCondition();

            NoCodeDefValueCalculatorService defValueCalculatorService = (NoCodeDefValueCalculatorService) ServiceFactory.getService("NoCodeDefValueCalculatorService");
            entityTraceSpan.addTag("expression", expression);
            // The service is looked up by name on every call. Only the first raise event source is
            // passed, so an empty source list makes `get(0)` throw, and that exception ends up in
            // the catch block.
            final Map<String, Object> resultMap = defValueCalculatorService.getQueryFormRecord(expression, executeContext.getRaiseEventSources().get(0), this.model);
            logger.info("resultMap is {}, expression = {}", SerializationUtils.toJsonString(resultMap), expression);
            // A null map means there is nothing to assign, so the model is left unchanged.
            if (resultMap == null) {
                return;
            }

            entityTraceSpan.addLocaleTag("resultMap", resultMap);

            //查询查询表单之后赋值
            for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
                // Keys that match no property on the model are skipped without any notice.
                if (model.getProperty(entry.getKey()) != null) {
                    IDataEntityProperty property = model.getProperty(entry.getKey());
                    // The type checks run in order, so a property that matches an earlier type
                    // never reaches a later branch.
                    if (property instanceof NoCodeRefBillProp) {
                        // A field inside an entry is only set when that entry has at least one
                        // row; with zero rows the value is dropped.
                        if (property.getParent() instanceof EntryType) {
                            if (this.model.getEntryRowCount(property.getParent().getName()) > 0) {
                                this.model.setValue(entry.getKey(), entry.getValue());
                            }
                        } else {
                            this.model.setValue(entry.getKey(), entry.getValue());
                        }
                    } else if (property instanceof NoCodeProp) {
                        NoCodeProp prop = (NoCodeProp) property;
                        if (property.getParent() instanceof EntryType) {
                            if (this.model.getEntryRowCount(property.getParent().getName()) > 0) {
                                // The raw query value goes through the property's `formatDefValue`
                                // before it is stored, unlike the reference-bill branch above.
                                Object value = prop.formatDefValue(entry.getValue());
                                this.model.setValue(entry.getKey(), value);
                            }
                        } else {
                            Object value = prop.formatDefValue(entry.getValue());
                            this.model.setValue(entry.getKey(), value);
                        }
                    } else if (property instanceof NoCodeRefBillTableProp) {
                        // A reference-table property is not set under its own key. Its reference
                        // key field receives the value instead, and a `DynamicObject` value is
                        // reduced to its primary key.
                        NoCodeRefBillTableProp prop = (NoCodeRefBillTableProp) property;
                        String key = prop.getRefBillKey();
                        Object pk = entry.getValue();
                        if (entry.getValue() instanceof DynamicObject) {
                            DynamicObject dynamicObject = (DynamicObject) entry.getValue();
                            pk = dynamicObject.getPkValue();
                        }
                        this.model.setValue(key, pk);
                        DynamicObjectCollection collection = model.getEntryEntity(prop.getName());
                        // The table's rows are cleared and the entry cache and view are refreshed,
                        // so no rows from the previous reference stay on screen.
                        collection.clear();
                        model.updateEntryCache(collection);
                        executeContext.getView().updateView(prop.getName());
                    } else {
                        // Properties of any other type receive the raw value unchanged.
                        this.model.setValue(entry.getKey(), entry.getValue());
                    }
                }
            }

        } catch (Exception e) {
            logger.error(e);
            try (EntityTraceSpan entityTraceSpan = EntityTracer.create("QueryFormExecutor", "execute")) {
                entityTraceSpan.throwException(e);
            }
        }
    }


}
