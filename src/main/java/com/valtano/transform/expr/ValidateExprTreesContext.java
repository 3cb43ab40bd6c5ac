package com.valtano.transform.expr;

import com.valtano.transform.runtime.ExecutionStatusInternal;

/**
 * State passed down by {@link ExprHolderNode#validateExprTrees}: where the problems go, and the
 * validation bits (the low two bits are the side: 1 input, 2 output).
 */
public class ValidateExprTreesContext
{
    public ExecutionStatusInternal _results;

    public int _userData;
}
