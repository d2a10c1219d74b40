package kd.bos.nocode.restapi.common.constant;

/**
 * Error codes carried in the result body.
 */
public enum RestApiErrorCode {
    ERROR("400"),
    HTTP_INTERNAL_ERROR("500");

    private final String statusCode;

    RestApiErrorCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusCode() {
        return statusCode;
    }
}
