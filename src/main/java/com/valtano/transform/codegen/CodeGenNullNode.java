package com.valtano.transform.codegen;

/**
 * Code generation additions for the "null" node
 */

public interface CodeGenNullNode extends CodeGenExprNode {

}
