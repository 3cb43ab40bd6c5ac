package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprNode;

/**
 * Extends CodeGenBase Node to include the Expr.
 *
 */

public interface CodeGenExprNode extends CodeGenBaseNode {

    /**
     * Set the ExprNode that this is associated with and do any requried marking
     * of CodeGenMapElemNodes (e.g. iter-index())
     * 
     * @param expr
     */
    public void setExprNode(ExprNode expr, CodeGen codeGen);

    /**
     * Returns the expression given to setExprNode, or null when none was set.
     */
    public ExprNode getExprNode();
}
