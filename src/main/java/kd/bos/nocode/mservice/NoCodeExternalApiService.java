/*
 * Declares three calls to an external URI (a GET, a form-data POST and a JSON POST), each taking
 * request headers and a timeout in seconds and returning a map.
 */
package kd.bos.nocode.mservice;

import java.util.Map;

public interface NoCodeExternalApiService {

    Map<String, Object> doGet(String uri, Map<String, String> headers, int timeoutSeconds);

    Map<String, Object> doPostFormData(String uri, Map<String, String> headers, Map<String, Object> data,
        int timeoutSeconds);

    Map<String, Object> doPostJson(String uri, Map<String, String> headers, String jsonBody, int timeoutSeconds);
}
