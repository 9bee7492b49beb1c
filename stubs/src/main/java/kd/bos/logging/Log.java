// Stand-in for the host platform: a logger.
package kd.bos.logging;

/**
 * A logger.
 */
public interface Log {

    void warn(String message);

    void error(Throwable error);
}
