package com.valtano.transform.runtime.rep;

import com.valtano.transform.runtime.RuntimeElemNode;

import java.io.IOException;

import org.apache.avro.Schema;

/**
 * Supplies the Avro schema of a runtime element.
 */
public interface AdapterRepRuntime {
  /**
   * Get the schema for an element
   * @param elemNode
   * @return
   * @throws IOException 
   */
  Schema getSchema(RuntimeElemNode elemNode) throws IOException;
}
