/*
 * Adapts the platform job logger to the synchronizer's ILogger by forwarding every call, with the
 * same message and throwable, to the wrapped logger, the isDebugEnabled and isInfoEnabled checks
 * included.
 */
package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.ILogger;

public class JobLoggerAdapter implements ILogger {

  /**
   * Both interfaces share the simple name ILogger, so the platform one is written fully qualified
   * to tell them apart.
   */
  private com.cydevia.platform.jobs.ILogger jobLogger;

  public JobLoggerAdapter(com.cydevia.platform.jobs.ILogger jobLogger) {
    this.jobLogger = jobLogger;
  }

  @Override
  public void debug(Object message, Throwable t) {
    jobLogger.debug(message, t);
  }

  @Override
  public void debug(Object message) {
    jobLogger.debug(message);
  }

  @Override
  public void error(Object message, Throwable t) {
    jobLogger.error(message, t);
  }

  @Override
  public void error(Object message) {
    jobLogger.error(message);
  }

  @Override
  public void fatal(Object message, Throwable t) {
    jobLogger.fatal(message, t);
  }

  @Override
  public void fatal(Object message) {
    jobLogger.fatal(message);
  }

  @Override
  public void info(Object message, Throwable t) {
    jobLogger.info(message, t);
  }

  @Override
  public void info(Object message) {
    jobLogger.info(message);
  }

  @Override
  public boolean isDebugEnabled() {
    return jobLogger.isDebugEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return jobLogger.isInfoEnabled();
  }

  @Override
  public void warn(Object message, Throwable t) {
    jobLogger.warn(message, t);
  }

  @Override
  public void warn(Object message) {
    jobLogger.warn(message);
  }

}
