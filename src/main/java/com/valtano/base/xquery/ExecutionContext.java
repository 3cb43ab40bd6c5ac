package com.valtano.base.xquery;

import javax.xml.transform.Result;

import org.xml.sax.ContentHandler;

/**
 * The execution of a query as an adaptor sees it: where the input comes from, where the result
 * goes, and where compile problems are reported.
 */
public interface ExecutionContext
{
    /** Parses the input into the handler (of the storage); false if that failed */
    boolean parseDocument(ContentHandler ch, RuntimeAdaptorStorage storage);

    Result getAdaptorResult();

    void compileExceptionOrError(CompileContext cc, Throwable t);

    /** Reports an exception thrown while compiling */
    default void compileException(CompileContext cc, Exception e)
    {
        compileExceptionOrError(cc, e);
    }
}
