/*
 * Null and zero-length text count as empty; whitespace does not.
 */
package kd.bos.nocode.restapi.common.util;

public class StringUtil {

    private StringUtil() {

    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }
}
