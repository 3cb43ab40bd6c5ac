package com.valtano.transform.expr.gen;

import java.util.Objects;

/**
 * Simplifies a generated expression tree in place: a grouping node (And, Or) directly under a
 * node of the same kind is merged into it, so And(a, And(b, c)) becomes And(a, b, c).
 */
public class GenExprOptimizer
{
    public void optimize(GenNode node)
    {
        for (int i = 0; i < node.getChildrenSize(); i++)
        {
            GenNode child = node.getChild(i);
            optimize(child);
            if (node.canBeGrouped() && child.getType() == node.getType()
                && Objects.equals(child.getValue(), node.getValue()))
            {
                int count = child.getChildrenSize();
                node.removeChild(child);
                child.moveChildrenTo(node, i);
                i += count - 1;
            }
        }
    }
}
