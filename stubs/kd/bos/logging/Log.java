// Stand-in for the form platform: a logger.
package kd.bos.logging;

public interface Log {

    void info(String message);

    /** Each "{}" in the message is replaced by the next argument. */
    void info(String message, Object... args);

    void error(String message);

    void error(Throwable t);
}
