/*
 * Checks RelationFormSingleExecutor, which takes a rule map, a relation property and a key path.
 * It picks one rl_src record from those the value refers to: amt >= 10, sorted by amt ascending.
 * It then fills nm, a and table t from that record. open() rebuilds the source records and form
 * before each test. run() passes the value as the new value of a change event.
 */
package kd.bos.nocode.rule;

import static kd.bos.nocode.rule.RuleKit.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.nocode.ext.property.NoCodeRefBillTableProp;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RelationFormSingleExecutorTest {
    /**
     * Maps name to nm, amr to a and the record itself to t. Candidates are filtered by amt >= 10
     * and sorted by amt ascending.
     */
    private static final String CFG = "{'result':[{'sourceField':'name','targetField':'nm'},{'sourceField':'amr','targetField':'a'},"
            + "{'sourceField':'currentRecord','targetField':'t'}],'sortInfos':[{'number':'amt',"
            + "'isAsc':true}],'filterInfos':[{'fieldName':'amt','compareType':'>=','value':[{'fieldValue':10}]}]}";
    private FormDataModel m;
    private Object s1, s2, s3;

    @BeforeEach
    void open() {
        MainEntityType src = new MainEntityType("rl_src");
        // b is a multi reference from rl_src to itself, which allows the second-level key mr.b.
        src.addProperty(mul("b", "rl_src"));
        EntityMetadataCache.register(src);
        // Amounts 5, 10 and 20: s1 fails the filter, and s2 is the smallest that passes.
        s1 = rec("rl_src", "name", "a", "amt", 5).getPkValue();
        s2 = rec("rl_src", "name", "b", "amt", 10, "amr", "x").getPkValue();
        s3 = rec("rl_src", "name", "c", "amt", 20).getPkValue();
        MainEntityType f = new MainEntityType("rl_form");
        f.addProperty(mul("mr", "rl_src"));
        f.addProperty(ref("ref", "rl_src"));
        f.addProperty(new DynamicProperty("nm"));
        f.addProperty(new DynamicProperty("a"));
        f.addProperty(new NoCodeRefBillTableProp("t", "ref"));
        m = model(f);
    }

    /**
     * key is the path followed from the property mr, and v is the change event's new value.
     */
    private void run(String key, Object v) {
        new RelationFormSingleExecutor(ctx(m, null, new ChangeData(0, m.getDataEntity(), null, v)))
                .execute((Map<String, Object>) JSON.parse(CFG), m.getProperty("mr"), key);
    }

    @Test
    void fillsTargetsFromFilteredSortedRecord() {
        // The filter drops s1, and the ascending sort puts s2 (amt 10) first, so nm is b and a is
        // x.
        run("mr", s1 + "," + s2 + "," + s3);
        assertEquals("b", m.getValue("nm"));
        assertEquals("x", m.getValue("a"));
        // ref, the field t is tied to, ends up holding s2.
        assertEquals(s2, m.getDataEntity().get("ref_id"));
        assertEquals("b", m.getEntryEntity("t").get(0).get("name"));
    }

    @Test
    void secondLevelAndClearedReference() {
        // p has no amt; its b field refers to s3.
        Object p = rec("rl_src", "b", s3.toString(), "name", "p").getPkValue();
        // With key mr.name, p gives no match, so nm stays null.
        run("mr.name", p);
        assertNull(m.getValue("nm"));
        // Following b from p and s1, only p's b (s3, amt 20) is set and passes, so nm is c and t
        // has one row.
        run("mr.b", p + "," + s1);
        assertEquals("c", m.getValue("nm"));
        assertEquals(1, m.getEntryRowCount("t"));
        // A null value clears nm and empties t.
        run("mr.b", null);
        assertNull(m.getValue("nm"));
        assertEquals(0, m.getEntryRowCount("t"));
        // outside a change event the relation field is read from the current record: ref -> b
        m.setValue("ref", p);
        new RelationFormSingleExecutor(ctx(m, null, new RowDataEntity(0, m.getDataEntity())))
                .execute((Map<String, Object>) JSON.parse(CFG), m.getProperty("ref"), "ref.b");
        // p's b holds s3, so nm becomes c.
        assertEquals("c", m.getValue("nm"));
    }
}
