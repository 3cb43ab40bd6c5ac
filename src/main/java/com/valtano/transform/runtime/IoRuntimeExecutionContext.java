package com.valtano.transform.runtime;

import javax.xml.transform.Result;

/**
 * This interface describes the IO object cached in the execution context
 */
public interface IoRuntimeExecutionContext {

    /**
     * Called with the owning execution context to release the IO objects held here.
     */
    void cleanup(MapExecutionContextInternal ec);

    void setElemResult(Result result);

    Result getElemResult();
}
