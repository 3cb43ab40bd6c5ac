package com.valtano.transform.rep.delimited;

import com.valtano.transform.expr.ExprNode;

/**
 * An element of the delimited layout used while reading: its initiator/terminator settings,
 * occurrences and the stop list that ends its content.
 */
public class DelimitedElemNode
{
  private final DelimitedElemNode _parent;

  /** The name under which values of the element are recorded */
  String _elemString;

  /** The termination expression, if any */
  ExprNode _exprNode;

  int _occurMinTimes;

  int _occurMaxTimes = -1;

  String _release;

  String _terminator;

  StopList _stopListTerminator;

  public DelimitedElemNode(DelimitedElemNode parent, String elemString)
  {
    _parent = parent;
    _elemString = elemString;
  }

  public DelimitedElemNode getParentBaseNode()
  {
    return _parent;
  }

  /**
   * True if this is a proper ancestor of the node.
   */
  public boolean isAncestorOf(DelimitedElemNode node)
  {
    for (DelimitedElemNode n = node == null ? null : node._parent; n != null; n = n._parent)
    {
      if (n == this)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The nearest node that is this node or an ancestor of it and also the node or an ancestor of
   * the other; null when the two are in different trees.
   */
  public DelimitedElemNode getSharedAncestor(DelimitedElemNode other)
  {
    for (DelimitedElemNode n = this; n != null; n = n._parent)
    {
      if (n == other || n.isAncestorOf(other))
      {
        return n;
      }
    }
    return null;
  }

  @Override
  public String toString()
  {
    return _elemString;
  }
}
