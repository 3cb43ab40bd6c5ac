package com.valtano.utillog;

import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The project's logger (made by LoggerSupport.makeLogger), backed by slf4j. It also logs Eclipse
 * status objects.
 */
public class Log
{
  private final Logger _logger;

  public Log(Class<?> cls)
  {
    _logger = LoggerFactory.getLogger(cls);
  }

  public boolean isDebugEnabled()
  {
    return _logger.isDebugEnabled();
  }

  public void debug(String message)
  {
    _logger.debug(message);
  }

  public void debug(String message, Throwable t)
  {
    _logger.debug(message, t);
  }

  /** Logs a status and its children at the level of each one's severity. */
  public void log(IStatus status)
  {
    String msg = status.getMessage();
    Throwable t = status.getException();
    if (status.matches(IStatus.ERROR))
      _logger.error(msg, t);
    else if (status.matches(IStatus.WARNING))
      _logger.warn(msg, t);
    else
      _logger.info(msg, t);
    for (IStatus child : status.getChildren())
      log(child);
  }
}
