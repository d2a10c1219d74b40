package kd.bos.nocode.restapi.servlet.utils;

import kd.bos.nocode.restapi.common.constant.HttpStatus;

/**
 * Holds the current request's HTTP status, one per thread, 200 until set; RestApiContext.remove() ends the request.
 */
public class ApiStreamUtil {

    private static final ThreadLocal<Integer> STATUS = ThreadLocal.withInitial(HttpStatus.OK::getStatusCode);

    private ApiStreamUtil() {

    }

    public static int getStatus() {
        return STATUS.get();
    }

    public static void sendStatus(int status) {
        STATUS.set(status);
    }
}
