package kd.bos.nocode.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * 实体类型工具类
 */
public class NcEntityTypeUtil {

    private NcEntityTypeUtil() {
    }

    /**
     * A record stands for its key; any other value is returned as is.
     */
    public static Object getOriginalValue(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public static String getRealBillEntityNumber(String formId) {
        return FormMetaUtil.getRealFormIdExcludeAppId(formId);
    }

    /**
     * A header field of the type, else a field of one of its entries.
     */
    public static IDataEntityProperty findProperty(MainEntityType type, String key) {
        IDataEntityProperty property = type.getProperty(key);
        for (IDataEntityProperty p : type.getProperties().values()) {
            if (property == null && p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType() instanceof EntryType) {
                property = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(key);
            }
        }
        return property;
    }
}
