package com.cydevia.synchronizer.internal;

import com.cydevia.synchronizer.ILogger;

/**
 * Adapts the platform job logger to the synchronizer ILogger. Every method forwards its arguments
 * unchanged to the job logger method of the same name.
 */
public class JobLoggerAdapter implements ILogger {

  private com.cydevia.platform.jobs.ILogger jobLogger;

  public JobLoggerAdapter(com.cydevia.platform.jobs.ILogger jobLogger) {
    this.jobLogger = jobLogger;
  }

  @Override
  public void debug(Object arg0, Throwable arg1) {
    jobLogger.debug(arg0, arg1);
  }

  @Override
  public void debug(Object arg0) {
    jobLogger.debug(arg0);
  }

  @Override
  public void error(Object arg0, Throwable arg1) {
    jobLogger.error(arg0, arg1);
  }

  @Override
  public void error(Object arg0) {
    jobLogger.error(arg0);
  }

  @Override
  public void fatal(Object arg0, Throwable arg1) {
    jobLogger.fatal(arg0, arg1);
  }

  @Override
  public void fatal(Object arg0) {
    jobLogger.fatal(arg0);
  }

  @Override
  public void info(Object arg0, Throwable arg1) {
    jobLogger.info(arg0, arg1);
  }

  @Override
  public void info(Object arg0) {
    jobLogger.info(arg0);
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
  public void warn(Object arg0, Throwable arg1) {
    jobLogger.warn(arg0, arg1);
  }

  @Override
  public void warn(Object arg0) {
    jobLogger.warn(arg0);
  }

}
