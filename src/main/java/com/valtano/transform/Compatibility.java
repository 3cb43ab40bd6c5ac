/*
 * Lets one object test whether it is a compatibility ancestor of another.
 */
package com.valtano.transform;

public interface Compatibility
{
    boolean isCompatAncestorOf(Compatibility c, int compatToCheck);

    String toCompatString();
}
