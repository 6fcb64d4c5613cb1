// Stand-in of the host platform: the logger factory, writing through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gives loggers that write through java.util.logging under the class name.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new JulLog(Logger.getLogger(clazz.getName()));
    }

    /**
     * Fills the "{}" placeholders of a format in order. Placeholders without an argument stay as
     * they are; arguments without a placeholder are dropped (a trailing Throwable is logged apart).
     */
    static String format(String format, Object[] args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int from = 0;
        int at;
        while (argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
            sb.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        sb.append(format.substring(from));
        return sb.toString();
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void info(String msg) {
            write(Level.INFO, msg, null);
        }

        @Override
        public void info(String format, Object... args) {
            log(Level.INFO, format, args);
        }

        @Override
        public void error(String msg) {
            write(Level.SEVERE, msg, null);
        }

        @Override
        public void error(String format, Object... args) {
            log(Level.SEVERE, format, args);
        }

        @Override
        public void error(String msg, Throwable t) {
            write(Level.SEVERE, msg, t);
        }

        @Override
        public void error(Throwable t) {
            write(Level.SEVERE, String.valueOf(t), t);
        }

        private void log(Level level, String format, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                    && args.length > countPlaceholders(format)) {
                thrown = (Throwable) args[args.length - 1];
            }
            write(level, format(format, args), thrown);
        }

        /** Logs under the logger's class name as the source. */
        private void write(Level level, String msg, Throwable thrown) {
            logger.logp(level, logger.getName(), null, msg, thrown);
        }

        private static int countPlaceholders(String format) {
            int count = 0;
            int from = 0;
            int at;
            while (format != null && (at = format.indexOf("{}", from)) >= 0) {
                count++;
                from = at + 2;
            }
            return count;
        }
    }
}
