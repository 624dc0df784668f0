// Stand-in for the platform's log factory: loggers that write SLF4J-style ({}) messages to stderr.
package kd.bos.logging;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFactory {

    /**
     * Each call gives a new stderr logger that prints every level it is asked for, with no level
     * settings, whereas the platform's loggers follow its logging configuration.
     */
    public static Log getLog(Class<?> cls) {
        return new StderrLog(cls.getName());
    }

    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable t) {
            String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
            synchronized (System.err) {
                System.err.println(time + " " + level + " [" + Thread.currentThread().getName() + "] " + name + " - " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }

        /** Replaces each {} with the next argument; a trailing unused Throwable is printed as a stack trace. */
        private void log(String level, String format, Object[] args) {
            StringBuilder sb = new StringBuilder();
            int argIdx = 0;
            int from = 0;
            String text = String.valueOf(format);
            int pos;
            while ((pos = text.indexOf("{}", from)) >= 0 && args != null && argIdx < args.length) {
                sb.append(text, from, pos).append(args[argIdx++]);
                from = pos + 2;
            }
            sb.append(text.substring(from));
            Throwable t = null;
            if (args != null && argIdx < args.length && args[args.length - 1] instanceof Throwable) {
                t = (Throwable) args[args.length - 1];
            }
            write(level, sb.toString(), t);
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log("INFO", format, args);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        @Override
        public void error(String format, Object arg) {
            log("ERROR", format, new Object[] {arg});
        }
    }
}
