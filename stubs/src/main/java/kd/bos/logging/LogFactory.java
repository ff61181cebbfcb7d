/*
 * Stand-in for the platform's log factory: every logger writes its lines to standard error,
 * tagged with the level and the logger's name.
 */
package kd.bos.logging;

/**
 * Builds loggers that print to standard error as level, name and message, each "{}" filled by the
 * next argument in turn; a throwable prints only its string form.
 */
public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String msg, Object... args) {
                write("INFO", msg, args);
            }

            @Override
            public void warn(String msg, Object... args) {
                write("WARN", msg, args);
            }

            @Override
            public void error(String msg, Object... args) {
                write("ERROR", msg, args);
            }

            @Override
            public void error(String msg, Throwable e) {
                write("ERROR", msg + " " + e, new Object[0]);
            }

            @Override
            public void error(Throwable e) {
                write("ERROR", String.valueOf(e), new Object[0]);
            }

            private void write(String level, String msg, Object[] args) {
                StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ");
                int from = 0;
                for (Object arg : args) {
                    int at = msg.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    line.append(msg, from, at).append(arg);
                    from = at + 2;
                }
                System.err.println(line.append(msg.substring(from)));
            }
        };
    }
}
