package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * 列表过滤配置: a filter row is {fieldName, compareType, value:[{fieldValue}]}; compareType is one of =, !=, >, >=,
 * <, <=, in, like.
 */
public class ListFilterConfigUtils {

    private ListFilterConfigUtils() {
    }

    /**
     * A filter's value as a list of maps holding "fieldValue": maps are kept, plain values wrapped.
     */
    public static List<Map<String, Object>> getValueList(Object value) {
        if (value == null) {
            return new ArrayList<>();
        }
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value);
        List<Map<String, Object>> valueList = new ArrayList<>(values.size());
        for (Object v : values) {
            if (v instanceof Map) {
                valueList.add((Map<String, Object>) v);
            } else {
                Map<String, Object> map = new HashMap<>(2);
                map.put("fieldValue", v);
                valueList.add(map);
            }
        }
        return valueList;
    }

    /**
     * The field values of a filter row: all of them for "in", else the first.
     */
    static Object getFieldValue(Map<String, Object> filter) {
        List<Object> values = new ArrayList<>();
        for (Map<String, Object> v : getValueList(filter.get("value"))) {
            values.add(v.get("fieldValue"));
        }
        if ("in".equals(filter.get("compareType"))) {
            return values;
        }
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * The filter text: a JSON array of [fieldName, compareType, value], one a filter row.
     */
    public static String buildFilter(List<Map<String, Object>> filters, String formId) {
        List<Object[]> conditions = new ArrayList<>(filters.size());
        for (Map<String, Object> filter : filters) {
            conditions.add(new Object[]{filter.get("fieldName"), filter.get("compareType"), getFieldValue(filter)});
        }
        return JSON.toJSONString(conditions);
    }
}
