package com.valtano.transform.expr;

import com.valtano.base.BaseNode;

/**
 * Finds the node of an inheriting (child) tree that inherits from a node of the parent tree; used
 * when the expressions copied from a parent map are fixed up to refer to the child map.
 */
public interface ParentToChildInheritance
{
    /** The inheriting node, or null if the parent node has none */
    BaseNode getInheritedChild(BaseNode parent);
}
