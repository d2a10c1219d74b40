// Stand-in for the host platform (not its code): written from the module's calls, only what they use.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogFactory {
    public static Log getLog(Class<?> cls) {
        final Logger logger = LoggerFactory.getLogger(cls);
        return new Log() {
            public void info(String msg, Object... args) {
                logger.info(msg, args);
            }

            public void error(String msg) {
                logger.error(msg);
            }

            public void error(String msg, Throwable t) {
                logger.error(msg, t);
            }

            public void error(Throwable t) {
                logger.error(String.valueOf(t.getMessage()), t);
            }
        };
    }
}
