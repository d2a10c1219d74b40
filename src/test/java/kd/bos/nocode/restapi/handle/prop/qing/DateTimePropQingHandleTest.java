/*
 * Checks that DateTimePropQingHandle cuts a timestamp down to the precision of the property's
 * format pattern and returns it as epoch milliseconds. It can read the value from a saved record
 * or from a query Row. A null source value gives null. The Row test also shows that the field name
 * the handle reads is qualified by an entry type but is the bare name on a main entity.
 */
package kd.bos.nocode.restapi.handle.prop.qing;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class DateTimePropQingHandleTest {
    /**
     * Seconds and milliseconds are non-zero so that each truncation shows in the result.
     */
    private static final Timestamp TS = Timestamp.valueOf("2024-03-05 13:45:10.123");

    /**
     * Adds a DateTimeProp named d with the given pattern to the type and wraps the property that
     * addProperty returns, so the handle's field path comes from that type.
     */
    private static DateTimePropQingHandle handle(DynamicObjectType type, String pattern) {
        DateTimeProp p = new DateTimeProp();
        p.setName("d");
        p.setFormatString(pattern);
        return new DateTimePropQingHandle(type.addProperty(p));
    }

    @Test
    void recordDate() {
        MainEntityType t = new MainEntityType("dtpq");
        DateTimePropQingHandle h = handle(t, "yyyy-MM-dd");
        // Registered after handle() has added d, so the registered type already includes the
        // field.
        EntityMetadataCache.register(t);
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("dtpq");
        o.set("d", TS);
        SaveServiceHelper.save(new DynamicObject[]{o});
        // Reloaded from storage so formatValue reads the saved value, not the object built in
        // memory.
        DynamicObject r = BusinessDataServiceHelper.loadSingle(o.getPkValue(), "dtpq");
        // With the date-only pattern, 13:45:10.123 becomes 2024-03-05 00:00:00.
        assertEquals(Timestamp.valueOf("2024-03-05 00:00:00").getTime(), h.formatValue(r));
        r.set("d", null);
        assertNull(h.formatValue(r));
    }

    @Test
    void rowDate() {
        DateTimePropQingHandle h = handle(new EntryType("e"), "yyyy-MM-dd HH:mm");
        // The stub answers only the entry-qualified name e.d and returns null for any other field.
        Row row = f -> "e.d".equals(f) ? TS : null;
        // "yyyy-MM-dd HH:mm" drops the seconds and milliseconds: 13:45:10.123 becomes 13:45:00.
        assertEquals(Timestamp.valueOf("2024-03-05 13:45:00").getTime(), h.formatValue(row));
        h = handle(new MainEntityType("dtpq_h"), "yyyy");
        assertEquals("d", h.getCurrFullPropName());
        // On a main entity the handle reads plain d, which the stub does not answer, so the result
        // is null.
        assertNull(h.formatValue(row));
    }
}
