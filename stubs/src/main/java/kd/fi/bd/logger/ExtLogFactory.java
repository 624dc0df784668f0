// Stand-in for the base-data module's tagged logger factory: messages are prefixed with a tag.
package kd.fi.bd.logger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ExtLogFactory {

    public static Log getLog(Class<?> cls, String tag) {
        Log log = LogFactory.getLog(cls);
        String prefix = "[" + tag + "] ";
        return new Log() {
            @Override
            public void info(String msg) {
                log.info(prefix + msg);
            }

            @Override
            public void info(String format, Object... args) {
                log.info(prefix + format, args);
            }

            @Override
            public void error(String msg) {
                log.error(prefix + msg);
            }

            @Override
            public void error(Throwable t) {
                log.error(prefix + t, t);
            }

            @Override
            public void error(String msg, Throwable t) {
                log.error(prefix + msg, t);
            }

            @Override
            public void error(String format, Object arg) {
                log.error(prefix + format, arg);
            }
        };
    }
}
