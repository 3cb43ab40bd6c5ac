/*
 * Receives warnings about structure nodes and coded errors during a structure import, and tells
 * whether any error was reported.
 */
package com.valtano.transform.rep.idocs;

import com.valtano.transform.struct.ElemNode;

public interface StructImportErrorReporter {
    public void warn(ElemNode node, String msg, int errorCount);

    public void error(int msgCode, String msg, Throwable e);

    public void error(int msgCode, String msg);

    public boolean errorReported();
}
