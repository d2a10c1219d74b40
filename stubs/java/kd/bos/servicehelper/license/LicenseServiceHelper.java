// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * The licence server can't be had: every check is refused.
 */
public class LicenseServiceHelper {
    public static LicenseCheckResult checkUserInGroup(Long userId, String groupId) {
        return new LicenseCheckResult(false);
    }
}
