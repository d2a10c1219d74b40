package kd.bos.nocode.restapi.service.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;

import kd.bos.nocode.expression.NoCodeFunctions;

/**
 * 高级过滤转公式: the filter rows as one formula that NoCodeCalcExprParser evaluates against a record's fields.
 */
public class FormulaFilterUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    private FormulaFilterUtils() {
    }

    public static String buildFilter(List<Map<String, Object>> filters) {
        List<String> conditions = new ArrayList<>(filters.size());
        for (Map<String, Object> filter : filters) {
            String compareType = (String) filter.get("compareType");
            Object value = ListFilterConfigUtils.getFieldValue(filter);
            String operator = compareType;
            if ("=".equals(compareType)) {
                operator = "==";
            } else if ("in".equals(compareType)) {
                // =~ on a list compares with equals (5L is not in [5]); == compares numbers by value
                List<String> any = new ArrayList<>();
                for (Object v : (List<?>) value) {
                    any.add(filter.get("fieldName") + " == " + toLiteral(v));
                }
                conditions.add(any.isEmpty() ? "false" : "(" + String.join(" || ", any) + ")");
                continue;
            } else if ("like".equals(compareType)) {
                operator = "=~";
                value = "(?s)" + Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
            }
            conditions.add(filter.get("fieldName") + " " + operator + " " + toLiteral(value));
        }
        return String.join(" && ", conditions);
    }

    /**
     * A value as the formula writes it: a date through TO_DATE, so it compares with a date field.
     */
    private static String toLiteral(Object value) {
        if (value instanceof Date) {
            return "TO_DATE(" + JSON.toJSONString(NoCodeFunctions.TO_CHAR((Date) value, DATE_PATTERN)) + ", "
                    + JSON.toJSONString(DATE_PATTERN) + ")";
        }
        return JSON.toJSONString(value);
    }

    /**
     * Field names are the form's own, so the formula is the same for any form.
     */
    public static String buildFilter(List<Map<String, Object>> filters, String formId) {
        return buildFilter(filters);
    }
}
