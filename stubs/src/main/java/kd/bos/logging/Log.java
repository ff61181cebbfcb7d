/*
 * Stand-in for the platform's logger interface: the levels and argument forms that the plug-in
 * code calls, with "{}" placeholders filled in order.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg, Object... args);

    void warn(String msg, Object... args);

    void error(String msg, Object... args);

    void error(String msg, Throwable e);

    void error(Throwable e);
}
