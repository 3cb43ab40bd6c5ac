package com.valtano.transform.rep;

import com.valtano.transform.struct.ElemNode;

/**
 * Callback for structure reading, should be used by all structuring parsers for
 * reporting various errors.
 */
public interface StructImportErrorReporter
{
    public void warn(ElemNode elemNode, String elemName, int statusItem);

    public void error(int statusItem, String helpText, Throwable exception);

    public void error(int statusItem, String helpText);

    /**
     * Lets a parser ask whether any error has been reported so far.
     */
    public boolean errorReported();
}
