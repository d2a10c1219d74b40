/*
 * Turns exceptions raised while serving a REST API request into a failed RestApiResult and an HTTP
 * status. handleException takes the message from getExceptionMessage and picks an error code by
 * exception kind. It fills the per-request result from RestApiContext, sends the status through
 * ApiStreamUtil and stamps the trace id from RequestContext. Cause chains are walked with a fixed
 * step limit.
 */
package kd.bos.nocode.restapi.servlet.utils;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.constant.RestApiErrorCode;
import kd.bos.nocode.restapi.common.exception.RestApiException;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.common.util.StringUtil;
import kd.bos.nocode.restapi.servlet.context.RestApiContext;

/**
 * restapi exception handle util. <br/>
 */
public class RestApiExceptionUtil {
    private static Log log = LogFactory.getLog(RestApiExceptionUtil.class);

    /**
     * Upper bound on steps when walking target or cause chains, so a cyclic or very deep chain
     * cannot loop forever; count++ < 50 allows at most 50 steps.
     */
    private static final int CAUSE_DEPTH = 50;

    private RestApiExceptionUtil() {

    }

    /**
     * Unwraps InvocationTargetException layers, then walks down the cause chain and stops at the
     * first RestApiException with a non-empty message, otherwise at the root cause. Example:
     * RuntimeException("a") caused by RestApiException("b") caused by IOException("c") yields "b";
     * if "b" were empty it yields "c".
     */
    public static String getExceptionMessage(Throwable ex) {
        if (ex == null) {
            return "";
        }
        int count = 0;
        while (ex instanceof InvocationTargetException) {
            if (count++ < CAUSE_DEPTH) {
                ex = ((InvocationTargetException) ex).getTargetException();
            } else {
                break;
            }
        }
        count = 0;
        while (ex.getCause() != null) {
            if (count++ < CAUSE_DEPTH) {
                if (ex instanceof RestApiException && !StringUtil.isEmpty(ex.getMessage())) {
                    break;
                }
                ex = ex.getCause();
            } else {
                break;
            }
        }

        return ex.getMessage();
    }

    /**
     * Returns only the current request's trace id text, prefixed with a comma; null input gives an
     * empty string.
     */
    public static String getExceptionStackInfo(Throwable ex) {
        if (ex == null) {
            return "";
        }
        int count = 0;
        while (ex.getCause() != null) {
            if (count++ < CAUSE_DEPTH) {
                ex = ex.getCause();
            } else {
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(",TraceId\uff1a").append(RequestContext.get().getTraceId());

        return sb.toString();
    }

    public static RestApiResult handleException(Throwable exception, HttpServletRequest req) {
        String errMsg = getExceptionMessage(exception);
        // Stays 200 for RestApiException and KDException, so those failures are reported in the
        // body only.
        int httpCode = HttpStatus.OK.getStatusCode();
        boolean isArmorEx = isException(exception, "ArmorException");

        // The result comes from the request context, so fail() fills the shared per-request result
        // rather than a new one.
        RestApiResult result = RestApiContext.getResult();
        if (exception instanceof RestApiException) {
            String errorCode = ((RestApiException) exception).getCode();
            if (StringUtil.isEmpty(errorCode)) {
                errorCode = RestApiErrorCode.ERROR.getStatusCode();
            }
            result.fail(errMsg, errorCode);
        } else if (exception instanceof KDException) {
            Throwable cause =  exception.getCause();
            int step = 0;
            while (cause != null && step++ < CAUSE_DEPTH) {
                // look for a RestApiException in the cause chain
                if (cause instanceof RestApiException) {
                    String errorCode = ((RestApiException) cause).getCode();
                    if (StringUtil.isEmpty(errorCode)) {
                        errorCode = RestApiErrorCode.ERROR.getStatusCode();
                    }
                    result.fail(errMsg, errorCode);
                    break;
                } else {
                    cause = cause.getCause();
                }
            }
            // Falls back to the KDException's own error code only when the cause search set none;
            // if the context result already held an error code, this fallback is skipped.
            if (StringUtil.isEmpty(result.getErrorCode())) {
                String errorCode = ((KDException) exception).getErrorCode().getCode();
                result.fail(errMsg, errorCode);
            }
        } else if (isArmorEx) {
            httpCode = HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode();
            String errorCode = String.valueOf(HttpStatus.TOO_MANY_REQUESTS_429.getStatusCode());
            result.fail("Too many request, Flow Limit is exceed.", errorCode);
        } else {
            log.error("RestApi-" + errMsg, exception);
            httpCode = HttpStatus.BAD_REQUEST.getStatusCode();
            String errorCode = RestApiErrorCode.HTTP_INTERNAL_ERROR.getStatusCode();
            result.fail(errMsg, errorCode);
        }

        // Sends the new status only while the stream status is below 400, so an error status set
        // earlier is kept. Example: a throttling failure on a stream still at 200 sends 429; one
        // already at 500 stays 500.
        if (ApiStreamUtil.getStatus() < HttpStatus.BAD_REQUEST.getStatusCode()) {
            ApiStreamUtil.sendStatus(httpCode);
        }

        result.setTraceId(RequestContext.get().getTraceId());
        return result;
    }

    /**
     * Matches by substring of the canonical class name, so any exception whose fully qualified
     * name contains the given text counts, without referencing that class.
     */
    public static boolean isException(Throwable e, String exceptionName) {
        if (e == null) {
            return false;
        }
        return e.getClass().getCanonicalName().contains(exceptionName);
    }

}
