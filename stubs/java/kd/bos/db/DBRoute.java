// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute meta = new DBRoute();
}
