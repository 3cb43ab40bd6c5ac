package com.valtano.transform;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.OperandHPathProvider;

/**
 * The Expression generator.
 */
public interface DSQLExpressionGeneratorProvider
{
    /**
     * Takes the expression and returns its string representation.
     */
    public String exportAsExpression(ExprNode root);

    /**
     * Used to provide the operand path provider to the visitor
     * @param operandProvider
     */
    public void setOperandHPathProvider(OperandHPathProvider operandProvider);
}
