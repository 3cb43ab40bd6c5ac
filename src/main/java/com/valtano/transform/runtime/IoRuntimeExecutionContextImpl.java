/*
 * Holds the XML transform Result cached for an execution context; its cleanup does nothing, and
 * the stream subclass overrides it to close streams.
 */
package com.valtano.transform.runtime;

import javax.xml.transform.Result;

public class IoRuntimeExecutionContextImpl implements IoRuntimeExecutionContext {

    protected Result        _result;

    public void setElemResult(Result result) {
        _result = result;
    }

    public Result getElemResult() {
        return _result;
    }

    public void cleanup(MapExecutionContextInternal ec) {
        // Nothing to do, subclasses will override
    }
}
