/*
 * Runs outbound HTTP calls (a GET, a form-data POST and a JSON POST) through HttpClientUtils and
 * reshapes each raw response map into one shared result shape. Each method records the start
 * instant, makes the call, and then builds a "requestInfo" map. That map holds the start time in
 * the system zone as "yyyy-MM-dd HH:mm:ss", the elapsed time and the status code, all as text.
 * "responseHeader" and "responseBody" are copied to "header" and "body" only when the raw map is
 * non-empty.
 */
package kd.bos.nocode.mservice;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.nocode.utils.HttpClientUtils;

import org.apache.commons.collections.MapUtils;

public class ApiInvokeImpl implements NoCodeExternalApiService {
    @Override
    public Map<String, Object> doGet(String url, Map<String, String> headers, int timeout) {
        Instant start = Instant.now();
        // The timeout is multiplied by 1000 and passed as both timeout arguments of the client
        // call, so a value of 5 becomes 5000 for each.
        Map<String, Object> response = HttpClientUtils.getForExternalApi(url,headers,timeout * 1000,timeout * 1000);
        Instant end = Instant.now();
        Map<String,Object> result = new HashMap<>();
        Map<String,String> requestInfo = new HashMap<>();
        // 将 Instant 转换为 LocalDateTime
        ZoneId zoneId = ZoneId.systemDefault(); // 使用系统默认的时区
        LocalDateTime localDateTime = LocalDateTime.ofInstant(start, zoneId);

        // 使用 DateTimeFormatter 格式化时间（可选）
        requestInfo.put("requestTime",localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // Cost here is in fractional seconds: 1534 ms elapsed gives "1.534".
        requestInfo.put("cost", String.valueOf(Duration.between(start, end).toMillis()/1000D));
        // If the raw map is empty, the lookup yields null and String.valueOf stores the text
        // "null".
        requestInfo.put("statusCode",String.valueOf(response.get("statusCode")));
        result.put("requestInfo",requestInfo);
        // For an empty raw response, only requestInfo is returned, with no header or body keys.
        if(MapUtils.isEmpty(response)){
            return result;
        }
        result.put("header",response.get("responseHeader"));
        result.put("body",response.get("responseBody"));
        return result;
    }

    @Override
    public Map<String, Object> doPostFormData(String url, Map<String, String> headers, Map<String, Object> body, int timeout) {
        // The timeout is scaled once by 1000 and reused for both timeout arguments below.
        timeout = timeout * 1000;
        // Each body entry becomes a form-data part made of its key and the toString text of its
        // value, so the number 3 becomes "3".
        List<HttpClientUtils.FormDataEntity> formDataEntities = body.entrySet()
                .stream()
                .map(e->new HttpClientUtils.FormDataEntity(e.getKey(),e.getValue().toString()))
                .collect(Collectors.toList());
        Instant start = Instant.now();
        Map<String,Object> response = HttpClientUtils.postFormDataForExternalApi(url,headers,formDataEntities,timeout,timeout);
        Instant end = Instant.now();
        Map<String,Object> result = new HashMap<>();
        Map<String,String> requestInfo = new HashMap<>();
        // 将 Instant 转换为 LocalDateTime
        ZoneId zoneId = ZoneId.systemDefault(); // 使用系统默认的时区
        LocalDateTime localDateTime = LocalDateTime.ofInstant(start, zoneId);

        // 使用 DateTimeFormatter 格式化时间（可选）
        requestInfo.put("requestTime",localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // Unlike doGet, cost is in whole seconds from getSeconds, which truncates: 1534 ms gives
        // "1".
        requestInfo.put("cost", String.valueOf(Duration.between(start, end).getSeconds()));
        requestInfo.put("statusCode",String.valueOf(response.get("statusCode")));
        result.put("requestInfo",requestInfo);
        if(MapUtils.isEmpty(response)){
            return result;
        }
        result.put("header",response.get("responseHeader"));
        result.put("body",response.get("responseBody"));
        return result;
    }

    @Override
    public Map<String, Object> doPostJson(String url, Map<String, String> headers, String json, int timeout) {
        timeout = timeout * 1000;
        Instant start = Instant.now();
        // The JSON string is passed as is, and both timeout arguments get the scaled value.
        Map<String,Object> response = HttpClientUtils.postjsonForExternalApi(url,headers,json,timeout,timeout);
        Instant end = Instant.now();
        Map<String,Object> result = new HashMap<>();
        Map<String,String> requestInfo = new HashMap<>();
        // 将 Instant 转换为 LocalDateTime
        ZoneId zoneId = ZoneId.systemDefault(); // 使用系统默认的时区
        LocalDateTime localDateTime = LocalDateTime.ofInstant(start, zoneId);

        // 使用 DateTimeFormatter 格式化时间（可选）
        requestInfo.put("requestTime",localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        // Cost is in whole truncated seconds, as in doPostFormData.
        requestInfo.put("cost",String.valueOf(Duration.between(start, end).getSeconds()));
        requestInfo.put("statusCode",String.valueOf(response.get("statusCode")));
        result.put("requestInfo",requestInfo);
        if(MapUtils.isEmpty(response)){
            return result;
        }
        result.put("header",response.get("responseHeader"));
        result.put("body",response.get("responseBody"));
        return result;
    }
}
