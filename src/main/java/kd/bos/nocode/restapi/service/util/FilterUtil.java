package kd.bos.nocode.restapi.service.util;

import java.util.Collection;
import java.util.Date;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.orm.query.QFilter;

/**
 * 过滤条件转换
 */
public class FilterUtil {

    private FilterUtil() {
    }

    /**
     * The QFilters of a filter text that ListFilterConfigUtils.buildFilter made for the form. The text holds a date
     * as its milliseconds, so the value of the form's date field is made a date again.
     */
    public static QFilter[] getQFilters(String formId, String filter) {
        JSONArray conditions = JSON.parseArray(filter);
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        QFilter[] qFilters = new QFilter[conditions.size()];
        for (int i = 0; i < conditions.size(); i++) {
            JSONArray condition = conditions.getJSONArray(i);
            Object value = condition.get(2);
            if (type != null && type.getProperty(condition.getString(0)) instanceof DateTimeProp) {
                value = toDate(value);
            }
            qFilters[i] = new QFilter(condition.getString(0), condition.getString(1), value);
        }
        return qFilters;
    }

    private static Object toDate(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(FilterUtil::toDate).collect(Collectors.toList());
        }
        return value instanceof Number ? new Date(((Number) value).longValue()) : value;
    }
}
