/*
 * Lets an object store and return the representation runtime node of its schema.
 */
package com.valtano.transform.rep;

import com.valtano.transform.runtime.rep.RepRuntime;

public interface HasSchemaRepresentation {
  public void setSchemaRepresentation(RepRuntime representationNode);

  public RepRuntime getSchemaRepresentation();
}
