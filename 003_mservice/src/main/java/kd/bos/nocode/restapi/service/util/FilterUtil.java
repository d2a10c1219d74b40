package kd.bos.nocode.restapi.service.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.orm.query.QFilter;

/**
 * 过滤条件转换
 */
public class FilterUtil {

    private FilterUtil() {
    }

    /**
     * The QFilters of a filter text that ListFilterConfigUtils.buildFilter made for the form.
     */
    public static QFilter[] getQFilters(String formId, String filter) {
        JSONArray conditions = JSON.parseArray(filter);
        QFilter[] qFilters = new QFilter[conditions.size()];
        for (int i = 0; i < conditions.size(); i++) {
            JSONArray condition = conditions.getJSONArray(i);
            qFilters[i] = new QFilter(condition.getString(0), condition.getString(1), condition.get(2));
        }
        return qFilters;
    }
}
