// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }

    public static String removeEnd(String str, String remove) {
        return str != null && remove != null && str.endsWith(remove) ? str.substring(0, str.length() - remove.length()) : str;
    }
}
