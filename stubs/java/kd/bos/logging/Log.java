// Stand-in of the host platform: the logger interface.
package kd.bos.logging;

/**
 * A logger. Messages may hold "{}" placeholders, filled in order by the arguments; a Throwable
 * left over after the placeholders is logged with its stack trace.
 */
public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
