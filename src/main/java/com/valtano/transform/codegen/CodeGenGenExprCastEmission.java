/*
 * Extends expression generation with separate start and end emission calls.
 */
package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprNode;

public interface CodeGenGenExprCastEmission extends CodeGenGenExpr {

    /**
     * Each takes the expression, its type, a user function expression and both contexts, and
     * returns a call context.
     */
    public abstract GenerateCallContext emitCastStart(ExprNode exprNode, int type,
            ExprNode userFuncExpr, CodeGenContext cg, GenerateCallContext gcc);

    public abstract GenerateCallContext emitCastEnd(ExprNode exprNode, int type,
            ExprNode userFuncExpr, CodeGenContext cg, GenerateCallContext gcc);

}
