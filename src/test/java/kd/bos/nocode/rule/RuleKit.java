/*
 * Shared fixtures for the rule tests. They save records, register a form type and open a model on
 * a new object of it, build single and multiple bill-reference properties, and wrap a model in a
 * rule context.
 */
package kd.bos.nocode.rule;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.rule.RaiseEventSource;
import kd.bos.form.FormView;
import kd.bos.form.rule.FormRuleExecuteContext;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class RuleKit {
    /**
     * kv holds alternating field names and values. An odd length throws at kv[i + 1]. The record
     * is saved before it is returned, so callers read its primary key.
     */
    static DynamicObject rec(String entity, Object... kv) {
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            d.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{d});
        return d;
    }

    /**
     * Registers the type before creating the data entity by name. Every property must therefore be
     * added to f before this call.
     */
    static FormDataModel model(MainEntityType f) {
        EntityMetadataCache.register(f);
        return new FormDataModel(BusinessDataServiceHelper.newDynamicObject(f.getName()));
    }

    /**
     * Single reference to the bill entity named by bill.
     */
    static NoCodeRefBillProp ref(String name, String bill) {
        NoCodeRefBillProp p = new NoCodeRefBillProp();
        p.setName(name);
        p.setBillEntityId(bill);
        return p;
    }

    /**
     * Multi reference to bill, whose value the tests set as primary keys joined by commas.
     */
    static NoCodeMulRefBillProp mul(String name, String bill) {
        NoCodeMulRefBillProp p = new NoCodeMulRefBillProp();
        p.setName(name);
        p.setBillEntityId(bill);
        return p;
    }

    /**
     * The event source holds p and a one-element list with e. The tests pass null for either one
     * when no property or event row applies.
     */
    static FormRuleExecuteContext ctx(FormDataModel m, IDataEntityProperty p, RowDataEntity e) {
        return new FormRuleExecuteContext(new FormView(m), new RaiseEventSource(p, Collections.singletonList(e)));
    }
}
