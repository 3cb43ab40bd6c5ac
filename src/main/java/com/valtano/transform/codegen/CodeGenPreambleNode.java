package com.valtano.transform.codegen;

/**
 * Generation time node for the complete preamble 
 *   (map level declarations, etc) before the CodeGenMapLevelNode.
 */
public interface CodeGenPreambleNode extends CodeGenBaseNode {

}
