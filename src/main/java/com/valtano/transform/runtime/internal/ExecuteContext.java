package com.valtano.transform.runtime.internal;

import com.valtano.transform.map.MapElemNode;

/**
 * This interface provides the storage for an individual thread of execution.
 */
public interface ExecuteContext
{

  /**
   * Get the execution engine for this adaptor context
   */
  public ExecutionEngine getExecutionEngine();

  /**
   * Access to the output data structures.
   */
  public MapElemNode getOutputMapElem();

  /**
   * Replaces the output element; getOutputMapElem returns whatever was last set here.
   */
  public void setOutputMapElem(MapElemNode mapElem);

}
