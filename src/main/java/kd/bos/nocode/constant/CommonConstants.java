package kd.bos.nocode.constant;

public class CommonConstants {

    /**
     * The licence group a user must belong to for the no-code module.
     */
    public static final String LICENSE_NOCODE_GROUP_ID = "nocode";

    private CommonConstants() {

    }
}
