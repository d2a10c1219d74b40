/*
 * Helpers for form metadata in the no-code module. They resolve app ids and numbers from form ids
 * or numbers, generate ids, build the home-page menu unit for a new app, and enforce a cap on the
 * number of form menus. The cap check reads a count from a distributed sessionless cache. On a
 * miss it runs a SQL count against the metadata database and caches the result. The form-id
 * listing runs a sibling query with the same join and filter, so the list and the count cover the
 * same menu rows.
 */
package kd.bos.nocode.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;

/**
 * 表单元数据工具类
 */
public class FormMetaUtil {

    private static final String BOS_DEVP_METADATAUNIT = "bos_devp_metadataunit";
    private static final String PROP_NUMBER = "number";
    private static final String PROP_NAME = "name";
    private static final String BIZAPP = "bizapp";

    private static final String REGION_KEY = "nocode-formmetautil";
    /**
     * Shared across nodes through this cache region; in this class it holds only the menu count
     * string under CACHE_KEY_MENUS_COUNT.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION_KEY,
            new DistributeCacheHAPolicy());
    /**
     * Counts runtime menu rows that reference a form, limited to apps whose business cloud id
     * equals the literal; the join on fappid ties each menu to its app.
     */
    private static final String SQL_MENU_COUNT_IN_NOCODE_CLOUD = " SELECT count(M.FID) FROM t_meta_menuruntime M INNER JOIN t_meta_bizapp A ON M.fappid = A.fid \n"
            + " WHERE A.FBIZCLOUDID='2HGKCE94QELW' AND M.fformid is not null";
    /**
     * Same join and filter as the count query, but it returns each FFORMID.
     */
    private static final String SQL_ALL_FORMID_IN_NOCODE_CLOUD = " SELECT M.FFORMID FROM t_meta_menuruntime M INNER JOIN t_meta_bizapp A ON M.fappid = A.fid \n"
            + " WHERE A.FBIZCLOUDID='2HGKCE94QELW' AND M.fformid is not null";
    // 表单数量限制
    private static final int MAX_MENU_COUNT = 1000;
    private static final String CACHE_KEY_MENUS_COUNT = "NoCode-Menus-Count";
    /**
     * Passed as the timeout to cache.put (10 * 60 = 600), so a cached count can lag behind newly
     * created forms until it expires.
     */
    private static final int CACHE_KEY_MENUS_TIMEOUT = 10 * 60;

    private FormMetaUtil() {

    }

    /**
     * 根据表单id获取应用id
     *
     * @param formId 表单id
     */
    public static String getAppIdByFormId(String formId) {
        // 根据表单ID获取其信息
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,bizappid",
                new QFilter("id", "=", formId).toArray());
        // loadSingle gives null when no bos_formmeta row matches, and that case becomes a
        // RestApiException instead of a failure on the next line.
        if (Objects.isNull(formMeta)) {
            throw new RestApiException("表单已不存在");
        }
        return formMeta.getString("bizappid");
    }

    /**
     * 根据表单编码获取应用id
     *
     * @param formId 表单编码
     */
    public static String getAppIdByFormNumber(String formId) {
        // 根据表单编码获取其信息
        DynamicObject formMeta = BusinessDataServiceHelper.loadSingle("bos_formmeta", "id,bizappid",
                new QFilter("number", "=", formId).toArray());
        // Same lookup as getAppIdByFormId but filtered on number; the parameter named formId holds
        // a form number here.
        if (Objects.isNull(formMeta)) {
            throw new RestApiException("表单已不存在");
        }
        return formMeta.getString("bizappid");
    }

    /**
     * 根据Id 获取 number
     */
    public static String getFormNumberById(String formId) {
        return MetadataDao.getNumberById(formId);
    }

    /**
     * 根据 number 获取 Id
     */
    public static String getFormIdByNumber(String formNumber) {
        // Resolves the number only within the Form metadata category.
        return MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
    }

    /**
     * 生成新的id
     */
    public static String genIdUrlFriendly() {
        // Decimal text of a long id, for example 1234567890123456789, made only of digits (plus a
        // minus sign if negative), so it needs no URL escaping.
        return Long.toString(ID.genLongId());
    }

    /**
     * 根据应用信息生成主页菜单信息
     *
     * @param appObject 应用信息
     */
    public static AppMetadata createNewAppMeta(DynamicObject appObject) {
        // Keys are Lang enum names, so LocaleString.fromMap attaches each text to its language.
        Map<String, String> nameLocals = new HashMap<>();
        nameLocals.put(Lang.zh_CN.name(), "首页");
        nameLocals.put(Lang.zh_TW.name(), "首頁");
        nameLocals.put(Lang.en_US.name(), "Home");
        LocaleString name = LocaleString.fromMap(nameLocals);
        DynamicObject unitObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVP_METADATAUNIT);
        unitObject.set("seq", 1);
        unitObject.set(PROP_NUMBER, "MainPage");
        unitObject.set(PROP_NAME, name);
        unitObject.set("isleaf", 0);
        unitObject.set(BIZAPP, appObject.get("id"));
        unitObject.set("parentunit", " ");
        unitObject.set("parentunitid", " ");
        unitObject.set("type", "1");
        // The app record and its single home-page unit are converted together, so the returned
        // AppMetadata holds both.
        DynamicObject[] objects = {appObject, unitObject};
        return AppMetaServiceHelper.convertDynamicObjectsToAppMetadata(objects);
    }

    /**
     * 检查表单菜单数量是否已达上限，超限时返回提示信息，否则返回 null
     */
    public static String checkMenuCount() {
        // Reads the JVM system property env.type.ncp, defaulting to "false"; only a value that
        // parses as true skips the cap.
        String ncp = System.getProperty("env.type.ncp", "false");
        if (Boolean.parseBoolean(ncp)) {
            // ncp 环境不限制数量
            return null;
        }
        int menuCountInNoCodeCloud = 0;
        // The count is stored as a string; a missing or blank entry is treated as a cache miss.
        String sMenusCount = (String) cache.get(CACHE_KEY_MENUS_COUNT);
        if (StringUtils.isNotBlank(sMenusCount)) {
            menuCountInNoCodeCloud = Integer.parseInt(sMenusCount);
        } else {
            // On a miss, query the database and cache the count, so later calls within the timeout
            // skip the SQL.
            menuCountInNoCodeCloud = getMenuCountInNoCodeCloud();
            // 缓存菜单数量
            cache.put(CACHE_KEY_MENUS_COUNT, String.valueOf(menuCountInNoCodeCloud), CACHE_KEY_MENUS_TIMEOUT);
        }

        // 总量规则检查
        if (menuCountInNoCodeCloud >= MAX_MENU_COUNT) {
            // Triggered at 1000 or more: a count of 1000 returns this message, while 999 returns
            // null.
            return "表单数量已达到上限，无法创建";
        }
        return null;
    }

    private static int getMenuCountInNoCodeCloud() {
        try (EntityTraceSpan span = EntityTracer.create("span-nocode", "getMenuCountInNoCodeCloud")) {
            // Returns the first column of the single aggregate row, or 0 if the result set is
            // empty.
            return DB.query(DBRoute.meta, SQL_MENU_COUNT_IN_NOCODE_CLOUD, null, resultSet -> {
                if (resultSet.next()) {
                    return resultSet.getInt(1);
                }
                return 0;
            });
        }
    }

    /**
     * Returns every non-blank form id from menus in the filtered apps, without removing
     * duplicates. The list is filled inside the query callback and returned afterwards.
     */
    public static List<String> getAllFormIds() {
        // 无代码云下所有菜单的表单ID
        List<String> formIds = new ArrayList<>(1024);
        try (EntityTraceSpan span = EntityTracer.create("span-nocode", "getMenuCountInNoCodeCloud")) {
            DB.query(DBRoute.meta, SQL_ALL_FORMID_IN_NOCODE_CLOUD, null, resultSet -> {
                while (resultSet.next()) {
                    String formId = resultSet.getString(1);
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(formId)) {
                        formIds.add(formId);
                    }
                }
                return formIds;
            });
        }
        return formIds;
    }

    /**
     * For "appId,formId" returns the second part, so "100,200" gives "200". An id without a comma
     * is returned unchanged. formId must be non-null.
     */
    public static String getRealFormIdExcludeAppId(String formId) {
        // 去掉应用id
        return formId.contains(",") ? formId.split(",")[1] : formId;
    }

    public static List<String> getEntityNumbersByAppId(String appId) {
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bos_entitymeta", "number",
                new QFilter(BIZAPP, "=", appId).toArray());
        // Collects the number of each entity whose bizapp equals appId; an app with no entities
        // yields an empty list.
        return dynamicObjects.stream().map(e -> e.getString("number")).collect(Collectors.toList());
    }
}
