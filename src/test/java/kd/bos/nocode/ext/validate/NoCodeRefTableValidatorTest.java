/*
 * Runs NoCodeRefTableValidator on a table tbl that lists the records of the multi-reference field
 * ref, and checks its required and row-count messages. run sets the FieldRequired property, puts
 * the required map, hidden fields and field state for tbl into the page cache, builds one entity
 * per count in n whose ref holds that many newly saved source records, and returns the messages.
 */
package kd.bos.nocode.ext.validate;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.form.FormView;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.nocode.ext.property.NoCodeMulRefBillProp;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NoCodeRefTableValidatorTest {
    private static final String EMPTY = "“T”不能为空!";
    private final NoCodeRefBillTableProp p = new NoCodeRefBillTableProp("tbl", "ref");

    NoCodeRefTableValidatorTest() {
        MainEntityType t = new MainEntityType("RtvT_f");
        NoCodeMulRefBillProp ref = new NoCodeMulRefBillProp();
        ref.setName("ref");
        ref.setBillEntityId("RtvT_src");
        t.addProperty(ref);
        t.addProperty(p);
        EntityMetadataCache.register(t);
    }

    private List<String> run(String fr, String req, boolean hid, String state, int... n) {
        p.setCustomProperty("FieldRequired", fr);
        ExtendedDataEntity[] es = new ExtendedDataEntity[n.length];
        for (int i = 0; i < n.length; i++) {
            // Keys are joined with a trailing comma, as in 11,12, for two records, and stay empty
            // for none.
            String ids = "";
            for (int j = 0; j < n[i]; j++) {
                DynamicObject s = BusinessDataServiceHelper.newDynamicObject("RtvT_src");
                SaveServiceHelper.save(new DynamicObject[] {s});
                ids += s.getPkValue() + ",";
            }
            DynamicObject r = BusinessDataServiceHelper.newDynamicObject("RtvT_f");
            r.set("ref", ids);
            es[i] = new ExtendedDataEntity(r);
        }
        // The view is built on the first entity only, while the validator checks every entity in
        // es.
        FormView v = new FormView(new FormDataModel(es[0].getDataEntity()));
        v.getPageCache().put("nocodefieldrequiredmap", "{\"tbl\":\"" + req + "\"}");
        v.getPageCache().put("nocodehiddenfields", hid ? "[\"tbl\"]" : null);
        v.getPageCache().put("nocodefieldstatemap", state == null ? null : "{\"tbl\":\"" + state + "\"}");
        NoCodeRefTableValidator val = new NoCodeRefTableValidator(p, "tbl", "T", v);
        val.setDataEntities(es);
        val.validate();
        return val.getMessages();
    }

    @Test
    void validate() {
        p.setDataRange(new NoCodeDataRangeField("1", "2"));
        // With a range of 1 to 2, the two empty entities give a single empty message and no
        // minimum message; the one over the maximum gives nothing here.
        assertEquals(singletonList(EMPTY), run("2", null, false, null, 2, 0, 0));
        // Two entities over the maximum still give one message.
        assertEquals(singletonList("“T”最多只能录入2条数据"), run(null, null, false, null, 1, 3, 3));
    }

    @Test
    void required() {
        assertEquals(singletonList(EMPTY), run("3", "6", true, null, 0));
        assertEquals(emptyList(), run("2", "6", false, null, 0));
        assertEquals(singletonList(EMPTY), run(null, "5", false, null, 0));
        // Hiding and field state both matter: hidden with no state is not checked, hidden with
        // field state 1 is, and field state 0 turns off the check that the cached value 5 makes on
        // its own.
        assertEquals(emptyList(), run("2", null, true, null, 0));
        assertEquals(singletonList(EMPTY), run("2", null, true, "1", 0));
        assertEquals(emptyList(), run(null, "5", false, "0", 0));
    }

    @Test
    void rowCounts() {
        p.setDataRange(new NoCodeDataRangeField("2", "5"));
        // One record against a minimum of 2 gives the minimum message; hiding the table skips the
        // count check.
        assertEquals(singletonList("“T”至少要录入2条数据"), run(null, null, false, null, 1));
        assertEquals(emptyList(), run(null, null, true, null, 1));
        // setMulti(0) lifts the minimum, so 0 and 1 records pass, and caps the count at 1, so 2
        // records give the maximum message.
        p.setMulti(0);
        assertEquals(emptyList(), run(null, null, false, null, 0, 1));
        assertEquals(singletonList("“T”最多只能录入1条数据"), run(null, null, false, null, 2));
    }
}
