package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprNode;

/**
 * Generates the code of the iterating functions (loops), including the iterations that an
 * aggregate function runs over its argument.
 */
public interface CodeGenGenFuncIter extends CodeGenGenExpr
{
    /**
     * Starts the iteration of an aggregate function over iterExpr; genAgIterTextFinish ends it.
     */
    public GenerateCallContext genAgIterText(StringBuffer sb, ExprNode iterExpr,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);

    public void genAgIterTextFinish(StringBuffer sb, ExprNode iterExpr,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);
}
