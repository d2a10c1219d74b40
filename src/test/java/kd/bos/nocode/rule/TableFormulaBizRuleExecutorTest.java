/*
 * Checks that TableFormulaBizRuleExecutor writes formula results into column amt of table t. A
 * change event recalculates only its row when the dependencies lie inside the table. It
 * recalculates every row when a dependency lies outside the table. Without a change event, only
 * the parameter's row is written. open() builds the form and two tf_ref records before each test.
 * run() sets up the event and the row index, and amts() reads the column back in row order.
 */
package kd.bos.nocode.rule;

import static kd.bos.nocode.rule.RuleKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.GregorianCalendar;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TableFormulaBizRuleExecutorTest {
    private FormDataModel m;
    private Object r1;
    private String refs;

    @BeforeEach
    void open() {
        MainEntityType f = new MainEntityType("tf_form");
        f.addProperty(new DynamicProperty("h"));
        f.addProperty(ref("ref", "tf_ref"));
        f.addProperty(mul("mr", "tf_ref"));
        // t is tied to mr, so setting mr to refs gives one row per referenced record: qty 2 and
        // then qty 3.
        DynamicObjectType e = f.addProperty(new NoCodeRefBillTableProp("t", "mr")).getDynamicCollectionItemPropertyType();
        e.addProperty(new DynamicProperty("qty"));
        e.addProperty(new DynamicProperty("amt"));
        EntityMetadataCache.register(new MainEntityType("tf_ref"));
        m = model(f);
        // r1 has qty 2 and n "a"; the second record has qty 3 and n "b".
        r1 = rec("tf_ref", "qty", 2, "n", "a").getPkValue();
        refs = r1 + "," + rec("tf_ref", "qty", 3, "n", "b").getPkValue();
    }

    private void run(String dep, String expr, int row, boolean change) {
        DynamicObject d = m.getDataEntity();
        // change chooses a change event for the row or a plain row entry without a new value.
        RowDataEntity ev = change ? new ChangeData(row, d, null, null) : new RowDataEntity(row, d);
        ExpressionParameter p = new ExpressionParameter(expr, new RowDataModel("tf_form", m));
        p.setRowIndex(row);
        new TableFormulaBizRuleExecutor(new NoCodeBR(dep, "t.amt", null), ctx(m, null, ev))
                .execute(p, new String[]{"t", "amt"});
    }

    private Object[] amts() {
        return m.getEntryEntity("t").stream().map(r -> r.get("amt")).toArray();
    }

    @Test
    void rowChangeRecalculatesThatRow() {
        m.setValue("mr", refs);
        // Only t.qty is a dependency, so only row 1 is recalculated: 3 * 10 = 30, and row 0 stays
        // null.
        run("t.qty", "t.qty * 10", 1, true);
        assertArrayEquals(new Object[]{null, 30}, amts());
    }

    @Test
    void outsideFieldsRecalculateAllRows() {
        m.setValue("mr", refs);
        m.setValue("h", 100);
        m.setValue("ref", r1);
        run("h,t.qty,ref.qty", "h + t.qty + ref.qty", 0, true);
        // h and ref.qty lie outside the table, so both rows are recalculated: 100 + 2 + 2 = 104
        // and 100 + 3 + 2 = 105, with ref = r1.
        assertArrayEquals(new Object[]{104, 105}, amts());
        run("t.qty,mr.n", "mr.n + t.qty", 0, true);
        // mr.n gives the joined names "a,b", which are concatenated with each row's qty.
        assertArrayEquals(new Object[]{"a,b2", "a,b3"}, amts());
        m.setValue("h", new GregorianCalendar(2024, 0, 15).getTime());
        run("h,t.qty", "ROUND(YEAR(h) / t.qty, 1)", 0, true);
        // YEAR gives 2024. 2024 / 2 = 1012.0 and 2024 / 3 = 674.67, rounded to 674.7, both as
        // BigDecimal with one decimal.
        assertArrayEquals(new Object[]{new BigDecimal("1012.0"), new BigDecimal("674.7")}, amts());
    }

    @Test
    void withoutChangeOnlyParameterRow() {
        run("h,t.qty", "t.qty + 1", 0, false);
        // With no rows, the write adds none.
        assertEquals(0, m.getEntryRowCount("t"));
        m.setValue("mr", refs);
        run("h,t.qty", "t.qty + 1", 1, false);
        run("", "7", 0, false);
        // Row 1 gets 3 + 1 = 4, then row 0 gets 7. Neither run touches the other row.
        assertArrayEquals(new Object[]{7, 4}, amts());
    }
}
