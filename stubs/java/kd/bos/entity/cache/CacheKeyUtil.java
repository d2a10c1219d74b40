// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.entity.cache;

public class CacheKeyUtil {
    public static String getAcctId() {
        return System.getProperty("kd.acctid", "acct");
    }
}
