// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.license.api;

public class LicenseCheckResult {
    private final boolean hasLicense;

    public LicenseCheckResult(boolean hasLicense) {
        this.hasLicense = hasLicense;
    }

    public boolean getHasLicense() {
        return hasLicense;
    }
}
