/*
 * Builds an order form type with a drop-down field "level" (its default configured as JSON) and
 * the fields price, qty and total, then registers it. It then opens a data model on a new record,
 * applies the drop-down default and sets price and qty. A change event on qty drives a
 * head-formula rule that evaluates price * qty on the model, here 12.5 * 4. Finally it prints the
 * record as JSON, so the effect of the default and the rule can be seen.
 */
package example;

import java.math.BigDecimal;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.FormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.ext.property.NoCodeComboProp;
import kd.bos.nocode.rule.HeadFormulaBizRuleExecutor;
import kd.bos.nocode.rule.NoCodeBR;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Plays the platform's part: registers a form, opens it on a new record, applies a field default and a formula rule.
 */
public class NoCodeFormExample {

    public static void main(String[] args) {
        MainEntityType form = new MainEntityType("nc_order");
        NoCodeComboProp level = new NoCodeComboProp();
        level.setName("level");
        form.addProperty(level);
        level.setNoCodeDefValue("{\"valueType\":0,\"value\":\"B\"}");
        form.addProperty(new DynamicProperty("price"));
        DynamicProperty qty = form.addProperty(new DynamicProperty("qty"));
        form.addProperty(new DynamicProperty("total"));
        // The form is registered before the code below creates a record by the name nc_order.
        EntityMetadataCache.register(form);

        FormDataModel model = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("nc_order"));
        DynamicObject record = model.getDataEntity();
        level.applyDefaultValue(model, record, 0);
        model.setValue("price", new BigDecimal("12.5"));
        model.setValue("qty", 4);

        // The event source names the qty property and carries one change on row 0 of the record,
        // matching the value 4 set just above.
        RaiseEventSource source = new RaiseEventSource(qty,
                Collections.singletonList(new ChangeData(0, record, null, 4)));
        FormRuleExecuteContext context = new FormRuleExecuteContext(new FormView(model), source);
        // The rule names price and qty as its inputs and total as its target, and the executor
        // runs the expression against the model's row.
        new HeadFormulaBizRuleExecutor(new NoCodeBR("price,qty", "total", null), context)
                .execute(new ExpressionParameter("price * qty", new RowDataModel("nc_order", model)));

        // The whole record is printed, so the level default and any value written by the rule show
        // up together.
        System.out.println(SerializationUtils.toJsonString(record));
    }
}
