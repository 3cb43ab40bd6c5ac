package com.valtano.base.xquery;

/**
 * Compile context of an XQuery adaptor: the query text and how it is to be evaluated.
 */
public class XQueryCompileContext implements CompileContext
{
    protected String _queryString;

    /** Evaluate eagerly instead of lazily; off unless a subclass sets it */
    protected boolean _eagerEvaluation;

    public String getQueryString()
    {
        return _queryString;
    }

    public void setQueryString(String queryString)
    {
        _queryString = queryString;
    }

    public boolean isEagerEvaluation()
    {
        return _eagerEvaluation;
    }

    /** The query text: callers report it as the generated code */
    @Override
    public String toString()
    {
        return _queryString;
    }
}
