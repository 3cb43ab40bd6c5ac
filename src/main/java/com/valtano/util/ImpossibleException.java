package com.valtano.util;

/**
 * Thrown by {@link Util#impossible} for a state the code holds can't happen. Unchecked, so
 * callers that catch Exception can let it through (see StopList, ElemNode).
 */
public class ImpossibleException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public ImpossibleException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
