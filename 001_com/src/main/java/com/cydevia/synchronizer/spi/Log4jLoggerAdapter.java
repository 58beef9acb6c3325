/*
 * Routes each ILogger call to a single log4j Logger, with the same level and the same arguments.
 * The logger is fixed at construction and never replaced.
 */
package com.cydevia.synchronizer.spi;

import com.cydevia.synchronizer.ILogger;

import org.apache.log4j.Logger;

/**
 * Adapts a log4j logger to the synchronizer ILogger. Every method forwards its arguments
 * unchanged to the log4j method of the same name.
 */
public class Log4jLoggerAdapter implements ILogger {

  private final Logger logger;

  /**
   * Uses the log4j category com.cydevia.synchronizer, so the level and the appenders configured
   * for that name apply.
   */
  public Log4jLoggerAdapter() {
    this(Logger.getLogger("com.cydevia.synchronizer"));
  }

  /**
   * The logger is not checked; a null one makes every later call throw NullPointerException.
   */
  public Log4jLoggerAdapter(Logger logger) {
    this.logger = logger;
  }

  @Override
  public void debug(Object message, Throwable t) {
    logger.debug(message, t);
  }

  @Override
  public void debug(Object message) {
    logger.debug(message);
  }

  @Override
  public void error(Object message, Throwable t) {
    logger.error(message, t);
  }

  @Override
  public void error(Object message) {
    logger.error(message);
  }

  @Override
  public void fatal(Object message, Throwable t) {
    logger.fatal(message, t);
  }

  @Override
  public void fatal(Object message) {
    logger.fatal(message);
  }

  @Override
  public void info(Object message, Throwable t) {
    logger.info(message, t);
  }

  @Override
  public void info(Object message) {
    logger.info(message);
  }

  /**
   * Reports the level now in effect for the logger in log4j, so callers can skip building costly
   * debug messages.
   */
  @Override
  public boolean isDebugEnabled() {
    return logger.isDebugEnabled();
  }

  @Override
  public boolean isInfoEnabled() {
    return logger.isInfoEnabled();
  }

  @Override
  public void warn(Object message, Throwable t) {
    logger.warn(message, t);
  }

  @Override
  public void warn(Object message) {
    logger.warn(message);
  }

}
