/*
 * Checks that HeadFormulaBizRuleExecutor evaluates a form-level formula and writes the result to
 * the affected field. The comma-separated dependency list names the values to gather first: a
 * plain field, a column of a reference table, a multi-reference field, an attachment's basedata,
 * and a single reference. open() builds and registers the form, and run() executes one rule and
 * reads back the target. Empty sources are expected to give null. A NoCode attachment target gets
 * a formatted value rather than the raw one.
 */
package kd.bos.nocode.rule;

import static kd.bos.nocode.rule.RuleKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.GregorianCalendar;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.nocode.ext.property.NoCodeAttachmentProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import org.junit.jupiter.api.Test;

class HeadFormulaBizRuleExecutorTest {
    /**
     * The form has plain fields a and out, a single reference and a multi reference to hf_ref, and
     * a table t tied to mr with a column amt. It also has an attachment field whose rows hold a
     * basedata pointing to bd_attachment. hf_ref is registered empty so that saved records can
     * carry any field.
     */
    private static FormDataModel open() {
        MainEntityType f = new MainEntityType("hf_form");
        f.addProperty(new DynamicProperty("a"));
        f.addProperty(new DynamicProperty("out"));
        f.addProperty(ref("ref", "hf_ref"));
        f.addProperty(mul("mr", "hf_ref"));
        f.addProperty(new NoCodeRefBillTableProp("t", "mr")).getDynamicCollectionItemPropertyType()
                .addProperty(new DynamicProperty("amt"));
        DynamicObjectType it = new DynamicObjectType("hf_att");
        it.addProperty(new BasedataProp("fbasedataid", new DynamicObjectType("bd_attachment")));
        f.addProperty(new NoCodeAttachmentProp("att", it));
        EntityMetadataCache.register(new MainEntityType("hf_ref"));
        return model(f);
    }

    /**
     * The NoCodeBR takes the dependency list and the target field. The context has no property and
     * no event row, and the target's value is read back from the model afterwards.
     */
    private static Object run(FormDataModel m, String dep, String affect, String expr) {
        new HeadFormulaBizRuleExecutor(new NoCodeBR(dep, affect, null), ctx(m, null, null))
                .execute(new ExpressionParameter(expr, new RowDataModel("hf_form", m)));
        return m.getValue(affect);
    }

    @Test
    void collectsDependenciesAndSetsResult() {
        // r2 has no amt, so the table column shows a gap for it; r3 is also the single reference.
        Object r1 = rec("hf_ref", "amt", 5, "name", "x").getPkValue(), r2 = rec("hf_ref", "name", "y").getPkValue(),
                r3 = rec("hf_ref", "amt", 7, "name", "z").getPkValue(),
                file = rec("bd_attachment", "name", "f.pdf").getPkValue();
        FormDataModel m = open();
        m.setValue("a", 2);
        m.setValue("ref", r3);
        m.setValue("mr", r1 + "," + r2 + "," + r3);
        m.setValue("att", new Object[]{file});
        // Expected values in order: 2, amt joined over the three rows with a blank for r2 ("5,
        // ,7"), the names "x,y,z", the attachment name "f.pdf", and "z" for ref.
        assertArrayEquals(new Object[]{2, "5, ,7", "x,y,z", "f.pdf", "z"}, (Object[]) run(m,
                "a,t.amt,mr.name,att.fbasedataid.name,ref.name", "out", "[a, t.amt, mr.name, att.fbasedataid.name, ref.name]"));
        // Month index 4 is May. YEAR gives 2024, ROUND(7 / 3, 2) gives BigDecimal 2.33, and 4 / 2
        // gives BigDecimal 2, not an Integer.
        m.setValue("a", new GregorianCalendar(2024, 4, 15).getTime());
        assertArrayEquals(new Object[]{2024, new BigDecimal("2.33"), new BigDecimal("2")},
                (Object[]) run(m, "a", "out", "[YEAR(a), ROUND(7 / 3, 2), 4 / 2]"));
    }

    @Test
    void emptySourcesGiveNullAndNoDepsStillEvaluate() {
        FormDataModel m = open();
        // With nothing set, each source gives null rather than an empty string.
        assertArrayEquals(new Object[]{null, null, null, null}, (Object[]) run(m,
                "t.amt,mr.name,att.fbasedataid.name,ref.name", "out", "[t.amt, mr.name, att.fbasedataid.name, ref.name]"));
        // An empty dependency list still evaluates the expression: 1 + 2 gives Integer 3.
        assertEquals(3, run(m, "", "out", "1 + 2"));
    }

    @Test
    void noCodeTargetTakesFormattedValue() {
        Object file = rec("bd_attachment", "name", "g.pdf").getPkValue();
        FormDataModel m = open();
        // A list of maps keyed attPkId, written to the attachment field. The first attachment row
        // is expected to resolve fbasedataid to the g.pdf record.
        m.setValue("a", Collections.singletonList(Collections.singletonMap("attPkId", file)));
        run(m, "a", "att", "a");
        assertEquals("g.pdf", m.getEntryEntity("att").get(0)
                .getDynamicObject("fbasedataid").get("name"));
    }
}
