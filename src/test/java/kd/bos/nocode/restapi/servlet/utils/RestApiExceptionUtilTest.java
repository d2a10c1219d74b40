/*
 * Checks how handleException turns a throwable into the RestApiResult stored in RestApiContext,
 * and how it may change the HTTP status held by ApiStreamUtil. It also covers the helpers that
 * find the message, build the stack info and match an exception by class name. check() resets the
 * context, presets a status and compares one joined string, so message, error code, status,
 * failure flag and trace id are checked together.
 */
package kd.bos.nocode.restapi.servlet.utils;

import static kd.bos.nocode.restapi.servlet.utils.RestApiExceptionUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

class RestApiExceptionUtilTest {
    /**
     * Trace id of the current request, which every result and stack-info string is expected to
     * carry.
     */
    private static final String TRACE = RequestContext.get().getTraceId();

    /**
     * Matched by its simple class name and treated as a flow-limit error.
     */
    static class ArmorException extends RuntimeException {
    }

    /**
     * remove() comes first so that neither a result nor a status from an earlier case leaks in.
     * expected covers "message|code|status", and check appends the fixed "|false|" and the trace
     * id.
     */
    private static void check(Throwable e, int before, String expected) {
        RestApiContext.remove();
        ApiStreamUtil.sendStatus(before);
        RestApiResult r = handleException(e, null);
        assertSame(RestApiContext.getResult(), r);
        assertEquals(expected + "|false|" + TRACE, r.getMessage() + "|" + r.getErrorCode() + "|"
                + ApiStreamUtil.getStatus() + "|" + r.isStatus() + "|" + r.getTraceId());
    }

    @Test
    void restApiError() {
        // Without an explicit code a RestApiException gets 400 as its error code, but the HTTP
        // status stays at 200.
        check(new RestApiException("坏请求"), 200, "坏请求|400|200");
        check(new RestApiException("坏请求", "E7"), 200, "坏请求|E7|200");
        // two requests on one thread: the first one's 400 ends with it
        RestApiContext.remove();
        handleException(new IllegalArgumentException("bad"), null);
        assertEquals(400, ApiStreamUtil.getStatus());
        RestApiContext.remove();
        handleException(new RestApiException("坏请求"), null);
        assertEquals(200, ApiStreamUtil.getStatus());
    }

    @Test
    void otherErrors() {
        ErrorCode ec = new ErrorCode("K1", "outer");
        // The cause chain is searched for a RestApiException: its message "inner" and code 400 win
        // over the outer ErrorCode.
        check(new KDException(new RuntimeException(new RestApiException("inner")), ec), 200, "inner|400|200");
        // With no RestApiException in the chain, the message comes from the cause and the code
        // from ErrorCode K1.
        check(new KDException(new RuntimeException("low"), ec), 200, "low|K1|200");
        // Flow limit gives a fixed message and code 429, and the status also becomes 429.
        check(new ArmorException(), 200, "Too many request, Flow Limit is exceed.|429|429");
        // A generic exception gets code 500 and a status of 200 is raised to 400, while a status
        // already set to 503 is kept.
        check(new IllegalStateException("boom"), 200, "boom|500|400");
        check(new IllegalStateException("boom"), 503, "boom|500|503");
    }

    @Test
    void messages() {
        Throwable root = new IllegalArgumentException("root");
        assertEquals("", getExceptionMessage(null));
        // The deepest cause gives the message, passing through InvocationTargetException and the
        // "mid" wrapper.
        assertEquals("root", getExceptionMessage(new InvocationTargetException(new RuntimeException("mid", root))));
        // A RestApiException in the chain stops the walk, so its own "api" message is used instead
        // of root's.
        assertEquals("api", getExceptionMessage(new RuntimeException(new RestApiException("api", root))));
        // An empty RestApiException message falls back to the cause's message.
        assertEquals("root", getExceptionMessage(new RestApiException("", root)));
        assertEquals("", getExceptionStackInfo(null));
        assertEquals(",TraceId\uff1a" + TRACE, getExceptionStackInfo(new RuntimeException(root)));
        assertTrue(isException(new ArmorException(), "ArmorException"));
        // isException is false for a non-matching class and for null.
        assertFalse(isException(root, "ArmorException") || isException(null, "ArmorException"));
    }
}
