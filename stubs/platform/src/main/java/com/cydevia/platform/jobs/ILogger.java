/*
 * Stand-in of the Cydevia platform: the interface as the plug-in calls it.
 */
package com.cydevia.platform.jobs;

public interface ILogger {
    void debug(Object o, Throwable t);
    void debug(Object o);
    void error(Object o, Throwable t);
    void error(Object o);
    void fatal(Object o, Throwable t);
    void fatal(Object o);
    void info(Object o, Throwable t);
    void info(Object o);
    void warn(Object o, Throwable t);
    void warn(Object o);
    boolean isDebugEnabled();
    boolean isInfoEnabled();
}
