/*
 * Checks FormMetaUtil lookups over saved bos_formmeta and bos_entitymeta records and the app
 * metadata built for a new app. It also covers checkMenuCount, which is driven by an environment
 * property, rows inserted into the menu tables and a count kept in the class's private cache.
 */
package kd.bos.nocode.utils;

import static kd.bos.nocode.utils.FormMetaUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FormMetaUtilTest {

    /**
     * Saves a record with the given number and sets key, the app field of that entity, to "fa".
     * Returns the primary key as a string.
     */
    private static String save(String entity, String number, String key) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set(key, "fa");
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o.getPkValue().toString();
    }

    @Test
    void lookups() {
        String id = save("bos_formmeta", "fm1", "bizappid");
        save("bos_entitymeta", "fe1", "bizapp");
        save("bos_entitymeta", "fe2", "bizapp");
        assertEquals("fa", getAppIdByFormId(id));
        assertEquals("fa", getAppIdByFormNumber("fm1"));
        // An unknown form id throws RestApiException instead of returning null.
        assertEquals("表单已不存在", assertThrows(RestApiException.class, () -> getAppIdByFormId("1")).getMessage());
        assertEquals(id, getFormIdByNumber(getFormNumberById(id)));
        assertEquals(Arrays.asList("fe1", "fe2"), getEntityNumbersByAppId("fa"));
        // Only the part after the comma is kept, and an id without one passes through: "b" + "b".
        assertEquals("bb", getRealFormIdExcludeAppId("a,b") + getRealFormIdExcludeAppId("b"));
        assertTrue(genIdUrlFriendly().matches("\\d+"));
    }

    @Test
    void newAppMeta() {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("fmu_app");
        app.set("id", "fmu_a");
        AppMetadata meta = createNewAppMeta(app);
        assertEquals("fmu_a", meta.getId());
        DynamicObject u = meta.getUnits().get(0);
        // A new app gets one unit, MainPage, with seq 1, isleaf 0, type 1, bizapp set to the app
        // id and single-space parent fields.
        assertEquals("{seq=1, number=MainPage, name=首页, isleaf=0, bizapp=fmu_a, parentunit= , parentunitid= , type=1}",
                u.getDataStorage().toString());
        LocaleString n = (LocaleString) u.get("name");
        // The unit name also carries zh_TW and en_US texts.
        assertEquals("首頁Home", n.get("zh_TW") + n.get("en_US"));
    }

    @Test
    void menuCount() throws Exception {
        System.setProperty("env.type.ncp", "TRUE");
        // With env.type.ncp set to TRUE, the check returns null.
        assertNull(checkMenuCount());
        System.clearProperty("env.type.ncp");
        try (Connection c = DriverManager.getConnection(DB.DEFAULT_URL); Statement s = c.createStatement()) {
            // Rows go straight into the tables over JDBC. a1 gets 998 menus with form ids 1 to 998
            // plus one blank and one NULL form id, and a2 gets one menu.
            s.execute("INSERT INTO t_meta_bizapp VALUES ('a1', '2HGKCE94QELW'), ('a2', 'x')");
            s.execute("INSERT INTO t_meta_menuruntime SELECT 'm' || X, 'a1', X FROM SYSTEM_RANGE(1, 998)");
            s.execute("INSERT INTO t_meta_menuruntime VALUES ('b', 'a1', ' '), ('n', 'a1', NULL), ('o', 'a2', 'f')");
        }
        // Still under the limit, so null.
        assertNull(checkMenuCount());
        assertEquals(998, getAllFormIds().size());
        // Reflection reaches the private static cache to read and overwrite the stored count.
        Field f = FormMetaUtil.class.getDeclaredField("cache");
        f.setAccessible(true);
        DistributeSessionlessCache k = (DistributeSessionlessCache) f.get(null);
        // The check stored "999" under this key, while getAllFormIds returns 998 ids.
        assertEquals("999", k.get("NoCode-Menus-Count"));
        k.put("NoCode-Menus-Count", "1000", 600);
        // The check reads the count from the cache, so a stored "1000" returns the limit message.
        assertEquals("表单数量已达到上限，无法创建", checkMenuCount());
    }
}
