/*
 * Walks the expression tree under a map's output element depth first and hands each ExprNode to a
 * caller-supplied consumer. The public visit stores the consumer in a field and validates the map
 * before the walk. The private visit and dispatch methods then recurse through holder nodes and
 * expressions. The input element is never walked.
 */
package com.valtano.transform.map;

import com.valtano.base.BaseNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;

import java.util.function.Consumer;

public class MapExprVisitor
{
  private Consumer<ExprNode> _consumer;

  public void visit(MapNode map, Consumer<ExprNode> consumer)
  {
    _consumer = consumer;
    // With no output element, validation still runs but the consumer is never called.
    map.uiValidate(96);
    MapElemNode outputElem = map.getOutputMapElem();
    if (outputElem != null)
    {
      visit(outputElem);
    }
  }

  private void visit(MapElemNode elem)
  {
    visit((ExprHolderNode) elem);
  }

  private void visit(ExprHolderNode exprHolder)
  {
    // Expression slots are visited before the regular children; empty slots are skipped.
    int len = exprHolder.getExprCount();
    for (int i = 0; i < len; i++)
    {
      BaseNode childNode = exprHolder.getExpr(i);
      if (childNode != null)
      {
        dispatch(childNode);
      }
    }

    // Now the regular children
    int len1 = exprHolder.getChildCount();
    for (int i = 0; i < len1; i++)
    {
      dispatch(exprHolder.getChildAt(i));
    }
  }

  /**
   * Any other node type is ignored together with its whole subtree. A null node fails every
   * instanceof test, so it is ignored as well.
   */
  private void dispatch(BaseNode node)
  {
    if ((node instanceof MapElemNode))
    {
      visit((MapElemNode) node);
    }
    else if ((node instanceof ExprHolderNode))
    {
      visit((ExprHolderNode) node);
    }
    else if ((node instanceof ExprNode))
    {
      visit((ExprNode) node);
    }
  }

  private void visit(ExprNode node)
  {
    // The consumer receives each expression before its children, so parents are always seen before
    // their descendants.
    _consumer.accept(node);

    for (int i = 0; i < node.getChildCount(); i++)
    {
      dispatch(node.getChildAt(i));
    }
  }
}
