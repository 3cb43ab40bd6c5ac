/*
 * Defines the recursive loop function. It enables all four standard arguments, so input map
 * element, filter, sort keys and contexts take positions 0 to 3. It reports RECURSIVE_CALL and
 * requires both the direct loop variable and the level variable.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.map.MapElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recursive loop function.
 */
public class IterRecursiveNode
    extends IterNodeImpl
{
    private final static Logger _log =
        LoggerFactory.getLogger(IterRecursiveNode.class);

    public IterRecursiveNode()
    {
        this(null);
    }

    public IterRecursiveNode(BaseTypeNode data)
    {
        super(data);

        setName("RecursiveLoop");
        setHelpId("func_iterrecursive");

        // By this point the parent constructor has created the input map element at position 0;
        // this widens it from ELEM_ITER to any element.
        FuncArgNode funcArg = (FuncArgNode)getChildAt(_argInputMapElem);
        funcArg.setAllowedMapElems(ExprNode.ELEM_ANY);
    }

    public String getShortName()
    {
        return "recurs";
    }

    public int getRecursiveType()
    {
        return RECURSIVE_CALL;
    }

    public boolean isRequiresDirectLoopVariable()
    {
        return true;
    }

    public boolean isRequiresLevelVariable()
    {
        return true;
    }

    protected boolean isInputMapElemParam()
    {
        return true;
    }

    protected boolean isSortKeysParam()
    {
        return true;
    }

    protected boolean isFilterParam()
    {
        return true;
    }

    protected boolean isContextsParam()
    {
        return true;
    }

    /**
     * Only another recursive loop can match. The result is true when this loop's compat map
     * element is an ancestor of the other loop's compat map element.
     */
    public boolean isCompatAncestorOf(ExprNode otherExprNode, ExprNode thisExprNode)
    {
        if (!(otherExprNode.getFunc() instanceof IterRecursiveNode)) {
            return false;
        }

        MapElemNode otherChildMapElem = getCompatMapElem(otherExprNode);
        if (otherChildMapElem == null) {
            return false;
        }

        if (!isCompatAncestorOf(otherChildMapElem, thisExprNode)) {
            return false;
        }

        return true;
    }
}
