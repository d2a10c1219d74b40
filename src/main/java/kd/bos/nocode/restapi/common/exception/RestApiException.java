package kd.bos.nocode.restapi.common.exception;

/**
 * An error of the rest api; its code is null unless one is given.
 */
public class RestApiException extends RuntimeException {

    private String code;

    public RestApiException(String msg) {
        super(msg);
    }

    public RestApiException(String msg, String code) {
        super(msg);
        this.code = code;
    }

    public RestApiException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public String getCode() {
        return code;
    }
}
