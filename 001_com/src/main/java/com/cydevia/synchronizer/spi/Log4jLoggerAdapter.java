package com.cydevia.synchronizer.spi;

import com.cydevia.synchronizer.ILogger;

import org.apache.log4j.Logger;

/**
 * Adapts a log4j logger to the synchronizer ILogger. Every method forwards its arguments
 * unchanged to the log4j method of the same name.
 */
public class Log4jLoggerAdapter implements ILogger {

  private final Logger logger;

  public Log4jLoggerAdapter() {
    this(Logger.getLogger("com.cydevia.synchronizer"));
  }

  public Log4jLoggerAdapter(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void debug(Object arg0, Throwable arg1) {
    logger.debug(arg0, arg1);
  }

  @Override
  public void debug(Object arg0) {
    logger.debug(arg0);
  }

  @Override
  public void error(Object arg0, Throwable arg1) {
    logger.error(arg0, arg1);
  }

  @Override
  public void error(Object arg0) {
    logger.error(arg0);
  }

  @Override
  public void fatal(Object arg0, Throwable arg1) {
    logger.fatal(arg0, arg1);
  }

  @Override
  public void fatal(Object arg0) {
    logger.fatal(arg0);
  }

  @Override
  public void info(Object arg0, Throwable arg1) {
    logger.info(arg0, arg1);
  }

  @Override
  public void info(Object arg0) {
    logger.info(arg0);
  }

  @Override
  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  @Override
  public void warn(Object arg0, Throwable arg1) {
    logger.warn(arg0, arg1);
  }

  @Override
  public void warn(Object arg0) {
    logger.warn(arg0);
  }

}
