/*
 * Callback interface: mapExecutionTerminated receives the context of a map execution once it has
 * ended.
 */
package com.valtano.transform.runtime;

import org.talend.transform.runtime.api.MapExecutionContext;

public interface MapExecutionListener {
    void mapExecutionTerminated(MapExecutionContext execContext);
}
