package com.valtano.base;

/**
 * A node that knows whether it has children a tree view should offer to expand.
 */
public interface HasChildrenToShow
{
    boolean hasChildrenToShow();

    void setChildrenToShow(boolean show);
}
