/*
 * Builds a form with one attachment property whose rows reference an attachment base-data type,
 * then checks default values, value formatting, filter fields and validators. JUnit makes a new
 * instance for each test method, so p, m and the registered form are rebuilt per test, and
 * settings such as a data range do not carry over.
 */
package kd.bos.nocode.ext.property;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.nocode.ext.metadata.entity.field.NoCodeDataRangeField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class NoCodeAttachmentPropTest {
    private final NoCodeAttachmentProp p;
    private final FormDataModel m;

    NoCodeAttachmentPropTest() {
        // The size, name and type properties become the filter fields that createFilterFields
        // returns, in this order.
        BasedataEntityType bd = new BasedataEntityType("bd_attachment");
        for (String f : "size,name,type".split(",")) {
            bd.addProperty(new DynamicProperty(f));
        }
        DynamicObjectType item = new DynamicObjectType("AttT_item");
        item.addProperty(new BasedataProp("fbasedataid", bd));
        p = new NoCodeAttachmentProp("att", item);
        MainEntityType t = new MainEntityType("AttT_f");
        t.addProperty(p);
        EntityMetadataCache.register(t);
        m = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("AttT_f"));
    }

    @Test
    void applyDefaultValue() {
        DynamicObject old = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        old.set("uid", "AttT1");
        // Storing AttT1 first makes the default entry that holds only this uid resolve to the
        // stored record instead of a new one.
        SaveServiceHelper.save(new DynamicObject[] {old});
        // The second entry has no stored record, so a new attachment is built from its name, size
        // and url, with the type taken from the name's extension: r.pdf gives pdf.
        p.setAttachmentDefValue("[{\"uid\":\"AttT1\"},"
                + "{\"uid\":\"AttT2\",\"name\":\"r.pdf\",\"size\":\"12\",\"url\":\"/r\"}]");
        p.applyDefaultValue(m, m.getDataEntity(), 0);
        List<DynamicObject> rows = m.getDataEntity().getDynamicObjectCollection(p);
        assertEquals(old.getPkValue(), rows.get(0).getDynamicObject("fbasedataid").getPkValue());
        DynamicObject n = rows.get(1).getDynamicObject("fbasedataid");
        assertEquals("r.pdf|pdf|12|/r", n.get("name") + "|" + n.get("type") + "|" + n.get("size") + "|" + n.get("url"));
        // no uploadTime or lastModified: both times are the current date
        assertTrue(n.get("createtime") instanceof Date && n.get("modifytime") instanceof Date);
    }

    @Test
    void formatDefValueOthers() {
        // A list of maps holding attPkId becomes an array of those ids, in list order.
        assertArrayEquals(new Object[] {1L, 2L}, (Object[]) p.formatDefValue(Arrays.asList(
                Collections.singletonMap("attPkId", 1L), Collections.singletonMap("attPkId", 2L))));
        // Null, empty text, a number and a list whose size is not numeric all format to null.
        for (Object v : new Object[] {null, "", 5, "[{\"uid\":\"AttT3\",\"size\":\"x\"}]"}) {
            assertNull(p.formatDefValue(v));
        }
    }

    @Test
    void createFilterFields() {
        assertEquals("att.size@bd_attachment,att.name@bd_attachment,att.type@bd_attachment", p.createFilterFields(null)
                .stream().map(f -> f.getFieldName() + "@" + f.getRefEntityId()).collect(Collectors.joining(",")));
    }

    @Test
    void validators() {
        // A data range alone yields one validator; must-input adds a second one after it.
        p.setDataRange(new NoCodeDataRangeField("1", "2"));
        assertEquals(1, p.getValidators().size());
        p.setMustInput(true);
        List<AbstractValidator> vs = p.getValidators();
        assertEquals(2, vs.size());
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("AttT_f");
        // The model's entity has no attachments and d has three, so with a range of 1 to 2 the
        // first breaks the minimum and d the maximum, while must-input flags only the empty one.
        p.setValue(d, new Object[] {1L, 2L, 3L});
        for (AbstractValidator v : vs) {
            v.setDataEntities(new ExtendedDataEntity[] {new ExtendedDataEntity(m.getDataEntity()),
                    new ExtendedDataEntity(d)});
            v.validate();
        }
        assertEquals(Arrays.asList("“att”至少要上传1个附件", "“att”最多只能上传2个附件"), vs.get(0).getMessages());
        assertEquals(Arrays.asList("“att”不能为空!"), vs.get(1).getMessages());
    }
}
