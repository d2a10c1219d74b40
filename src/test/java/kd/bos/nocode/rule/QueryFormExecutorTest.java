/*
 * Checks that QueryFormExecutor queries qf_src by the JSON rule, filtering amt against
 * ${model.min} with the change value 5 or 99. It copies the chosen record into the form: name into
 * a plain field, the record itself into reference rb and into table t. When no record passes the
 * filter, the target fields keep their current values.
 */
package kd.bos.nocode.rule;

import static kd.bos.nocode.rule.RuleKit.*;
import static org.junit.jupiter.api.Assertions.*;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import org.junit.jupiter.api.Test;

class QueryFormExecutorTest {
    /**
     * Written with single quotes and turned into JSON by replace(). The rule has no sorting, one
     * filter amt > ${model.min}, and three result mappings.
     */
    private static final String CFG = ("{'value':{'relationFormId':'qf_src','sortInfos':[],'filterInfos':[{'fieldName':'amt','compareType':'>',"
            + "'value':[{'fieldValue':'${model.min}'}]}],'result':[{'sourceField':'name','targetField':'name'},"
            + "{'sourceField':'currentRecord','targetField':'rb'},{'sourceField':'currentRecord','targetField':'t'}]}}").replace('\'', '"');

    @Test
    void setsQueryResultOnFormFields() {
        EntityMetadataCache.register(new MainEntityType("qf_src"));
        Object s1 = rec("qf_src", "name", "A", "amt", 10).getPkValue();
        Object s2 = rec("qf_src", "name", "B", "amt", 20).getPkValue();
        MainEntityType f = new MainEntityType("qf_form");
        // min is the property that raises the event passed to ctx.
        DynamicProperty min = f.addProperty(new DynamicProperty("min"));
        f.addProperty(new DynamicProperty("name"));
        f.addProperty(ref("rb", "qf_src"));
        f.addProperty(mul("mr", "qf_src"));
        f.addProperty(new NoCodeRefBillTableProp("t", "mr"));
        FormDataModel m = model(f);
        // Setting mr fills t with A's row first, so the later check shows that the query replaces
        // it.
        m.setValue("mr", s1.toString());
        assertEquals("A", m.getEntryEntity("t").get(0).get("name"));
        NoCodeBR br = new NoCodeBR(null, null, CFG);
        // The new value is 5, so A (10) and B (20) both pass amt > 5, and the expected outcome is
        // B's values.
        new QueryFormExecutor(br, ctx(m, min, new ChangeData(0, m.getDataEntity(), null, 5))).execute();
        assertEquals("B", m.getValue("name"));
        // The reference is stored under rb_id as B's primary key.
        assertEquals(s2, m.getDataEntity().get("rb_id"));
        assertEquals("B", m.getEntryEntity("t").get(0).get("name"));

        m.setValue("name", "keep");
        // With 99 no record passes the filter, so name keeps "keep".
        new QueryFormExecutor(br, ctx(m, min, new ChangeData(0, m.getDataEntity(), null, 99))).execute();
        assertEquals("keep", m.getValue("name"));
    }
}
