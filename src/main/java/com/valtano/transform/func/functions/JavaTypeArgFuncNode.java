/*
 * Interface whose single default method reports that implementing function nodes need an explicit
 * cast; an implementer overrides it to return false.
 */
package com.valtano.transform.func.functions;

public interface JavaTypeArgFuncNode
{
  public default boolean requiresExplicitCast() {
    return true;
  }
}
