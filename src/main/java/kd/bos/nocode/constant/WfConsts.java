package kd.bos.nocode.constant;

public class WfConsts {

    private WfConsts() {

    }

    /**
     * Lock status of a record under a workflow.
     */
    public enum WfLockStatusEnum {
        UNLOCK("0"),
        LOCK("1");

        /**
         * The record field holding the lock status.
         */
        public static final String LOCK_STATUS_KEY = "lockstatus";

        private final String code;

        WfLockStatusEnum(String code) {
            this.code = code;
        }

        public static WfLockStatusEnum getByCode(String code) {
            for (WfLockStatusEnum value : values()) {
                if (value.code.equals(code)) {
                    return value;
                }
            }
            return UNLOCK;
        }
    }
}
