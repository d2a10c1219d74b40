/*
 * Sends GET, multipart form POST and JSON POST calls to outside URLs and turns each reply into a
 * map. The three public methods only build the request and its body, then hand off to execute,
 * which applies the timeouts and the caller's headers, runs the call on a client of its own and
 * reads status, headers and body. Nothing is shared between calls but the logger, and a failed
 * call shows up as an empty map, not as an exception.
 */
package kd.bos.nocode.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * External HTTP calls. Each returns statusCode, responseHeader and responseBody, or an empty map
 * when the call fails.
 */
public class HttpClientUtils {
    private static final Log log = LogFactory.getLog(HttpClientUtils.class);

    public static Map<String, Object> getForExternalApi(String url, Map<String, String> headers, int connectTimeout,
            int readTimeout) {
        return execute(new HttpGet(url), headers, connectTimeout, readTimeout);
    }

    /**
     * Each entry becomes a text part typed text/plain with UTF-8, so non-ASCII values keep their
     * bytes; an empty list gives a body with no parts.
     */
    public static Map<String, Object> postFormDataForExternalApi(String url, Map<String, String> headers,
            List<FormDataEntity> formData, int connectTimeout, int readTimeout) {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
        ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
        for (FormDataEntity entity : formData) {
            builder.addTextBody(entity.getName(), entity.getValue(), text);
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(builder.build());
        return execute(post, headers, connectTimeout, readTimeout);
    }

    /**
     * APPLICATION_JSON carries a UTF-8 charset, so the request goes out as application/json;
     * charset=UTF-8.
     */
    public static Map<String, Object> postjsonForExternalApi(String url, Map<String, String> headers, String json,
            int connectTimeout, int readTimeout) {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(post, headers, connectTimeout, readTimeout);
    }

    private static Map<String, Object> execute(HttpRequestBase request, Map<String, String> headers,
            int connectTimeout, int readTimeout) {
        // Both timeouts are in milliseconds; the socket timeout bounds each wait for data while
        // reading, and zero means no limit.
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeout).setSocketTimeout(readTimeout).build());
        // headers must not be null; setHeader replaces an earlier value under the same name
        // instead of adding a second one.
        headers.forEach(request::setHeader);
        Map<String, Object> result = new HashMap<>();
        // A new client for each call, closed together with the response by try-with-resources, so
        // no connection outlives the call.
        try (CloseableHttpClient client = HttpClients.createDefault();
                CloseableHttpResponse response = client.execute(request)) {
            // A header name sent more than once keeps only its last value here.
            Map<String, String> responseHeader = new HashMap<>();
            for (Header header : response.getAllHeaders()) {
                responseHeader.put(header.getName(), header.getValue());
            }
            HttpEntity entity = response.getEntity();
            result.put("statusCode", response.getStatusLine().getStatusCode());
            result.put("responseHeader", responseHeader);
            // No entity gives an empty body; otherwise the body is decoded with the charset from
            // its Content-Type, falling back to UTF-8.
            result.put("responseBody", entity == null ? "" : EntityUtils.toString(entity, StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.error("调用外部接口失败：" + request.getURI(), e);
            // Reading the body can fail after statusCode and responseHeader are already stored, so
            // the map is cleared to keep the result all or nothing.
            result.clear();
        }
        return result;
    }

    public static class FormDataEntity {
        private final String name;
        private final String value;

        public FormDataEntity(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
