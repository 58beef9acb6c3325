package com.cydevia.synchronizer;

/**
 * a simple logger interface.
 */
public interface ILogger {

    /**
     * the debug level of the logger.
     *
     * @return true if debug level is set.
     */
    boolean isDebugEnabled();

    /**
     * true if info level is set.
     *
     * @return true, if is info enabled
     */
    boolean isInfoEnabled();

    /**
     * debug.
     *
     * @param message the message
     */
    void debug(Object message);

    /**
     * debug with exception.
     *
     * @param message the message
     * @param t the exception
     */
    void debug(Object message, Throwable t);

    /**
     * error.
     *
     * @param message the message
     */
    void error(Object message);

    /**
     * error with exception.
     *
     * @param message the message
     * @param t the exception
     */
    void error(Object message, Throwable t);

    /**
     * fatal.
     *
     * @param message the message
     */
    void fatal(Object message);

    /**
     * fatal with exception.
     *
     * @param message the message
     * @param t the exception
     */
    void fatal(Object message, Throwable t);

    /**
     * info.
     *
     * @param message the message
     */
    void info(Object message);

    /**
     * info with exception.
     *
     * @param message the message
     * @param t the exception
     */
    void info(Object message, Throwable t);

    /**
     * warn.
     *
     * @param message the message
     */
    void warn(Object message);

    /**
     * warn with exception.
     *
     * @param message the message
     * @param t the exception
     */
    void warn(Object message, Throwable t);
}
