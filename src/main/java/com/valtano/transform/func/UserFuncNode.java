/*
 * Declares what a user-defined function adds to a function node: a value expression at index
 * VALUE_EXPR, a variable-argument expression, and the adding and removing of function expressions
 * and arguments. FuncNodeImpl checks for this interface to choose a project.
 */
package com.valtano.transform.func;

import com.valtano.transform.TransformMainNode;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;

public interface UserFuncNode extends ExprHolderNode, TransformMainNode,
        FuncNode
{
    // Index of the value expression
    public static final int VALUE_EXPR = 0;

    public ExprNode getVarArgExpr();

    public boolean okToAdd(FuncNode funcNode);

    public void addFuncExpr(ExprNode exprNode);

    public void removeFuncExpr(ExprNode exprNode);

    public void setupFuncArgs();

    public void removeFuncArg(ExprFuncArgNode exprFuncArg);
}
