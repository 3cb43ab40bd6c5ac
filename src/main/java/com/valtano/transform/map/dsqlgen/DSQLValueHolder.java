package com.valtano.transform.map.dsqlgen;

import org.talend.maplang.mql.parser.model.ExpressionNode;

/**
 * The value expression generated for an output element, kept for later references to it.
 */
public class DSQLValueHolder {

    private final ExpressionNode _expression;

    public DSQLValueHolder(final ExpressionNode expression) {
        _expression = expression;
    }

    public ExpressionNode getExpression() {
        return _expression;
    }
}
