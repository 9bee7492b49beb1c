// Stand-in for the host platform: a logger.
package kd.bos.logging;

/**
 * A logger.
 */
public interface Log {

    void info(String message);

    void warn(String message);

    void error(Object message);

    void error(Throwable error);
}
