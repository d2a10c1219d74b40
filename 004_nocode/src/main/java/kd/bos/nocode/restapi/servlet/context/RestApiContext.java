package kd.bos.nocode.restapi.servlet.context;

import kd.bos.nocode.restapi.common.result.RestApiResult;

/**
 * Holds the current request's result, one per thread.
 */
public class RestApiContext {

    private static final ThreadLocal<RestApiResult> RESULT = ThreadLocal.withInitial(RestApiResult::new);

    private RestApiContext() {

    }

    public static RestApiResult getResult() {
        return RESULT.get();
    }

    /**
     * Ends the current request, so the next one on this thread starts with a new result.
     */
    public static void remove() {
        RESULT.remove();
    }
}
