// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
