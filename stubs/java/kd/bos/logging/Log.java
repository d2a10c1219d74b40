// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.logging;

public interface Log {
    void info(String msg, Object... args);

    void error(String msg);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
