/*
 * HTTP status codes the rest api uses, each mapped to its number, such as 429.
 */
package kd.bos.nocode.restapi.common.constant;

public enum HttpStatus {
    OK(200),
    BAD_REQUEST(400),
    TOO_MANY_REQUESTS_429(429);

    private final int statusCode;

    HttpStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
