// Stand-in for the host platform: gives loggers.
package kd.bos.logging;

/**
 * Gives loggers that write to standard error, each line tagged with the level and class name.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(final Class<?> owner) {
        return new Log() {
            @Override
            public void warn(String message) {
                write("WARN", message);
            }

            @Override
            public void error(Throwable error) {
                write("ERROR", error);
                error.printStackTrace();
            }

            private void write(String level, Object message) {
                System.err.println(level + " " + owner.getName() + ": " + message);
            }
        };
    }
}
