package kd.bos.nocode.restapi.servlet.context;

import kd.bos.nocode.restapi.common.constant.HttpStatus;
import kd.bos.nocode.restapi.common.result.RestApiResult;
import kd.bos.nocode.restapi.servlet.utils.ApiStreamUtil;

/**
 * Holds the current request's result, one per thread; its HTTP status is held by ApiStreamUtil.
 */
public class RestApiContext {

    private static final ThreadLocal<RestApiResult> RESULT = ThreadLocal.withInitial(RestApiResult::new);

    private RestApiContext() {

    }

    public static RestApiResult getResult() {
        return RESULT.get();
    }

    /**
     * Ends the current request, so the next one on this thread starts with a new result and status 200.
     */
    public static void remove() {
        RESULT.remove();
        ApiStreamUtil.sendStatus(HttpStatus.OK.getStatusCode());
    }
}
