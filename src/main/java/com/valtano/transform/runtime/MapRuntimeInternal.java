package com.valtano.transform.runtime;

import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;

/**
 * The engine's side of a map runtime: the map it runs, the map element a run starts from, and
 * the validation settings that pass on to a following map.
 */
public interface MapRuntimeInternal extends MapOrStructRuntimeInternal, MapRuntime
{
    public MapNode getMapNode();

    /** The map element a run executes (the map's output element unless set otherwise) */
    public MapElemNode getRunMapElem();

    public void setRunMapElem(MapElemNode mapElem);

    public boolean isUseStructValidation();

    public void setUseStructValidation(boolean useStructValidation);

    public void setUseOutputValidation(boolean useOutputValidation);

    /** Copies the validation settings of this runtime to the other one */
    public void propagateProperties(MapRuntimeInternal other);

    /** Validates with the engine's execution context */
    public ExecutionStatus validate();

    /** Runs the map once in a worker thread of the engine */
    public void runAsync(MapExecutionContext ec);
}
