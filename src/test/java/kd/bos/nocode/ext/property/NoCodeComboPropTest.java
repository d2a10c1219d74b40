/*
 * Sets up one combo property lv on a registered form, whose only item has value B and caption 乙,
 * and checks lookup by caption, the must-input validator and a fixed default value.
 */
package kd.bos.nocode.ext.property;

import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class NoCodeComboPropTest {
    private final NoCodeComboProp p = new NoCodeComboProp();

    NoCodeComboPropTest() {
        p.setName("lv");
        p.setComboItems(singletonList(new ValueMapItem("", "B", new LocaleString("乙"))));
        MainEntityType t = new MainEntityType("CbT_f");
        t.addProperty(p);
        EntityMetadataCache.register(t);
    }

    @Test
    void itemByName() {
        // A known caption maps to its value; an unknown percent-encoded name comes back decoded,
        // and a malformed escape such as %zz comes back as is.
        assertEquals("B", p.getItemByName("乙"));
        assertEquals("甲", p.getItemByName("%E7%94%B2"));
        assertEquals("%zz", p.getItemByName("%zz"));
        // The first item of getFormattedValueMapItemList holds the same result as getItemByName.
        assertEquals("B", p.getFormattedValueMapItemList("乙").get(0).getValue());
        assertEquals("甲", p.getFormattedValueMapItemList("%E7%94%B2").get(0).getValue());
        assertEquals("%zz", p.getFormattedValueMapItemList("%zz").get(0).getValue());
    }

    @Test
    void validators() {
        // No validator exists until must-input is set.
        assertTrue(p.getValidators().isEmpty());
        p.setMustInput(true);
        assertEquals(1, p.getValidators().size());
        AbstractValidator v = p.getValidators().get(0);
        DynamicObject d = BusinessDataServiceHelper.newDynamicObject("CbT_f");
        d.set("lv", "B");
        // Only the second entity lacks a value, so exactly one message is expected.
        v.setDataEntities(new ExtendedDataEntity[] {new ExtendedDataEntity(d),
                new ExtendedDataEntity(BusinessDataServiceHelper.newDynamicObject("CbT_f"))});
        v.validate();
        assertEquals(singletonList("“lv”不能为空!"), v.getMessages());
    }

    @Test
    void applyDefaultValue() {
        // valueType 0 is a fixed value, written to the field as given.
        p.setNoCodeDefValue("{\"valueType\":0,\"value\":\"B\"}");
        FormDataModel m = new FormDataModel(BusinessDataServiceHelper.newDynamicObject("CbT_f"));
        p.applyDefaultValue(m, m.getDataEntity(), 0);
        assertEquals("B", m.getValue("lv"));
    }
}
