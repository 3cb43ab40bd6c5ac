/*
 * Unchecked wrapper carrying an ExprParseException in the public _exception field.
 */
package com.valtano.transform.expr;

public class ExprParseExceptionWrapper
    extends RuntimeException
{
    public ExprParseException _exception;

    public ExprParseExceptionWrapper(ExprParseException ex)
    {
        _exception = ex;
    }
}
