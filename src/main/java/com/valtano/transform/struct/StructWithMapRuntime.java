package com.valtano.transform.struct;

import com.valtano.transform.runtime.MapExecutionContextInternal;

import javax.xml.transform.Result;

/**
 * Implemented by structs that produce a Result for map representations.
 */
public interface StructWithMapRuntime
{
    /**
     * Gives the Result that map representation output is written into, for the given execution
     * context.
     */
    Result getOutputResult(MapExecutionContextInternal ec);
    
}
