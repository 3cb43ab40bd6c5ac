package com.valtano.transform.codegen;

/**
 * Code generation additions for the Optional node
 */

public interface CodeGenOptionalNode extends CodeGenExprNode {

}
