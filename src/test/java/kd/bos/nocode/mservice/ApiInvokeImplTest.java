/*
 * Starts a local HTTP server that answers every path by echoing the method, the X-Test header, the
 * Content-Type and the body joined with |, plus an Echo response header. The external API service
 * from ServiceFactory then calls it by GET, form POST and JSON POST, and the tests check the
 * result map of requestInfo, header and body; a call to a port with nothing listening checks the
 * failure shape.
 */
package kd.bos.nocode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;
import kd.bos.nocode.servicehelper.ServiceFactory;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

@SuppressWarnings("unchecked")
class ApiInvokeImplTest {
    private static final Map<String, String> HEADERS = Collections.singletonMap("X-Test", "abc");
    private static HttpServer server;
    private static String url;
    private final NoCodeExternalApiService service =
            (NoCodeExternalApiService) ServiceFactory.getService("NoCodeExternalApiService");

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the URL; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A missing header prints as null, so a GET shows null for Content-Type and nothing
            // after the last |.
            String echo = ex.getRequestMethod() + "|" + ex.getRequestHeaders().getFirst("X-Test") + "|"
                    + ex.getRequestHeaders().getFirst("Content-Type") + "|"
                    + IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8);
            byte[] out = echo.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Echo", "yes");
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void doGetReturnsRequestInfoHeaderAndBody() {
        // requestInfo holds the status as text, next to requestTime and cost.
        Map<String, Object> result = service.doGet(url, HEADERS, 5);
        Map<String, String> info = (Map<String, String>) result.get("requestInfo");
        assertEquals("200", info.get("statusCode"));
        assertNotNull(info.get("requestTime"));
        assertNotNull(info.get("cost"));
        assertEquals("yes", ((Map<String, String>) result.get("header")).get("Echo"));
        assertEquals("GET|abc|null|", result.get("body"));
    }

    @Test
    void doPostFormDataSendsMultipartFields() {
        // The map's entries become multipart fields; the boundary varies, so only the prefix is
        // compared.
        String body = (String) service.doPostFormData(url, HEADERS,
                Collections.singletonMap("city", "杭州"), 5).get("body");
        assertTrue(body.startsWith("POST|abc|multipart/form-data; boundary="), body);
        assertTrue(body.contains("name=\"city\"") && body.contains("杭州"), body);
    }

    @Test
    void doPostJsonSendsJson() {
        Map<String, Object> result = service.doPostJson(url, HEADERS, "{\"a\":1}", 5);
        assertEquals("POST|abc|application/json; charset=UTF-8|{\"a\":1}", result.get("body"));
    }

    @Test
    void failedCallGivesRequestInfoOnly() throws Exception {
        int port;
        // Binding port 0 and closing the socket again yields a free port, so the call finds
        // nothing listening there.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Map<String, Object> result = service.doGet("http://127.0.0.1:" + port + "/", HEADERS, 1);
        // A failed call leaves only requestInfo, whose statusCode is the text null.
        assertEquals(Collections.singleton("requestInfo"), result.keySet());
        assertEquals("null", ((Map<String, String>) result.get("requestInfo")).get("statusCode"));
    }
}
