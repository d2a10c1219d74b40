package kd.bos.nocode.ext.constant;

/**
 * How a process ended; the id is the end type the workflow engine reports.
 */
public enum WfProcessStatusEnum {
    NORMAL("normal"),
    SUBMIT_WITHDRAW("submitWithdraw"),
    AUDIT_ABORT("auditAbort"),
    EXCEPTION_TERMINATE("exceptionTerminate");

    private final String id;

    WfProcessStatusEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
