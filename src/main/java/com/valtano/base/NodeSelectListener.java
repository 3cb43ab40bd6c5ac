package com.valtano.base;

/**
 * Told when a node is selected (or deselected) in a tree.
 */
public interface NodeSelectListener
{
    void selectionChanged(IBaseTree tree, BaseNode node, boolean selected);
}
