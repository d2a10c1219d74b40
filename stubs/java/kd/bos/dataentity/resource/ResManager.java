// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.dataentity.resource;

/**
 * Only the Chinese text is shipped, so the given text is the resource.
 */
public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
