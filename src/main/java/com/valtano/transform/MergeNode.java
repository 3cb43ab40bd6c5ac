package com.valtano.transform;

import com.valtano.base.BaseNode;

// Implemented by any node which knows how to merge
public interface MergeNode
{
  // Sets this node's state from the original node and its ancestor
  void checkAndSetFromOrig(BaseNode orig, BaseNode origOld, TransformCompareTreesContext ctx);

  // Find the original version of an inserted node (e.g. a node that exists
  // in the derived tree but not in the original tree)
  BaseNode findAncestor(BaseNode inserted, TransformCompareTreesContext ctx);
}
