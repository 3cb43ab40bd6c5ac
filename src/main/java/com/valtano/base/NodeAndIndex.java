package com.valtano.base;

/**
 * Receives the index of a node among the children of its parent, as a child lookup finds it.
 */
public interface NodeAndIndex
{
    void setIndex(int index);
}
