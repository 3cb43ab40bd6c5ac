/*
 * Marker interface for count code gen nodes; it adds no members.
 */
package com.valtano.transform.codegen;

public interface CodeGenCountNode extends CodeGenBaseNode {

}
