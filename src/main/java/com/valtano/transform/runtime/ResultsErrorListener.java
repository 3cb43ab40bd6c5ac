package com.valtano.transform.runtime;

import com.valtano.base.SAXCanceledException;
import com.valtano.util.Util;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.common.StatusItem;

/**
 * Adds transformation errors to the execution status. The same line, column and error code is
 * reported only once.
 */
public class ResultsErrorListener implements ErrorListener
{
    // Reference to the StandardMapRuntimeImpl object so that various flags
    // can be set to indicate that the query string has been reported
    public MapOrStructRuntime _runtime;

    public ExecutionStatusInternal _status;

    public String _errorMessage;

    public int _errorNumber;

    public ResultsErrorListener(ExecutionStatusInternal status, MapOrStructRuntime runtime,
        int errorNumber, String errorMessage)
    {
        _status = status;
        _runtime = runtime;

        _errorNumber = errorNumber;
        _errorMessage = errorMessage;
    }

    /**
     * The query text, numbered by line, is attached only to the first item reported for a
     * StandardMapRuntimeImpl; the runtime flag then suppresses it for later errors.
     */
    protected void handleError(TransformerException e, int severity)
    {
        String queryText = null;
        if (_runtime instanceof StandardMapRuntimeImpl)
        {
            // Check to see if we've already reported the query text
            // if not, get it.
            StandardMapRuntimeImpl sMapRuntime = (StandardMapRuntimeImpl) _runtime;

            if (!sMapRuntime.isQueryTextReported())
            {
                queryText = Util.lineNumberString(_errorMessage);
                sMapRuntime.setQueryTextReported(true);
            }
        }

        SourceLocator locator = e.getLocator();
        StatusItemInternal re;

        // We print the locator only if this error line/col has not yet been printed
        if (locator != null && _status.getStatusItems() != null)
        {
            for (Object item : _status.getStatusItems())
            {
                StatusItem status = (StatusItem) item;
                if (status.getLineNumber() == locator.getLineNumber()
                    && status.getColumnNumber() == locator.getColumnNumber()
                    && status.getCode() == _errorNumber)
                {
                    return;
                }
            }
        }

        re = _status.addItem(severity, _errorNumber, e, queryText);
        // The item also keeps the locator, which may be null.
        re.setSourceLocator(locator);
    }

    @Override
    public void error(TransformerException e) throws TransformerException
    {
        // severity 4: error
        handleError(e, 4);
    }

    @Override
    public void warning(TransformerException e) throws TransformerException
    {
        // severity 2: warning
        handleError(e, 2);
    }

    @Override
    public void fatalError(TransformerException e) throws TransformerException
    {
        // Don't count a canceling exception as an actual error
        if (e.getException() instanceof SAXCanceledException)
            return;

        // severity 64: fatal
        handleError(e, 64);
    }

    /**
     * Drops references to the status, runtime and message. handleError must not run after this,
     * because _status is then null.
     */
    public void clear()
    {
        _runtime = null;
        _status = null;
        _errorMessage = null;
    }

}
