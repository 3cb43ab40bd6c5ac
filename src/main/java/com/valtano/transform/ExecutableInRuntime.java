/*
 * Contract for work that runs against a runtime engine.
 */
package com.valtano.transform;

import com.valtano.transform.runtime.RuntimeEngineInternal;

public interface ExecutableInRuntime
{
    public void execute(RuntimeEngineInternal rt);

}
