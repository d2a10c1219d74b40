/*
 * Starts as a success. fail switches the status to false and records the message and error code.
 * The trace id is set separately.
 */
package kd.bos.nocode.restapi.common.result;

/**
 * The body sent back to the caller of the rest api.
 */
public class RestApiResult {

    /**
     * True until fail is called; nothing sets it back.
     */
    private boolean status = true;

    private String errorCode;

    private String message;

    private String traceId;

    /**
     * Leaves traceId untouched, so it may be set before or after the failure.
     */
    public void fail(String message, String errorCode) {
        this.status = false;
        this.message = message;
        this.errorCode = errorCode;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
