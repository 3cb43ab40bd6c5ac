/*
 * Turns errors from structure import into items on the execution status passed in. Warnings are
 * added with level code 2, errors with code 4, and errorReported checks the status for code 4.
 */
package com.valtano.transform.rep;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;

public class StructWriterErrorReportImpl implements StructImportErrorReporter
{
    private final ExecutionStatusInternal _results;

    public StructWriterErrorReportImpl(ExecutionStatusInternal results)
    {
        _results = results;
    }

    @Override
    public void warn(ElemNode elemNode, String elementName, int messageCode)
    {
        StatusItemInternal re = _results.addItem(2, messageCode);
        // The element node and name are handed to the status item.
        re.setupElemError(elemNode, elementName);
    }

    @Override
    public void error(int messageCode, String text, Throwable throwable)
    {
        StatusItemInternal re = _results.addItem(4, messageCode);
        re.setText(text);
        re.setException(throwable);
    }

    @Override
    public void error(int messageCode, String text)
    {
        StatusItemInternal re = _results.addItem(4, messageCode);
        re.setText(text);
    }

    @Override
    public boolean errorReported()
    {
        // Returns true only when the severity equals exactly 4, the code that both error methods
        // use.
        if (_results.getSeverity() == 4) {
            return true;
        }
        return false;
    }

}
