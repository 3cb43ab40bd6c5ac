package com.valtano.base;

/**
 * Told of changes to the children of a node, to keep a view of the tree up to date.
 */
public interface IDeltaListener
{
    /** The listener of nodes that are not shown */
    IDeltaListener NONE = (parent, child) -> {
    };

    void remove(BaseNode parent, BaseNode child);
}
