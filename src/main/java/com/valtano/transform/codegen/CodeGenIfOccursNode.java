package com.valtano.transform.codegen;

/**
 * Code generation additions for the IfOccurs statement
 */
public interface CodeGenIfOccursNode extends CodeGenBaseNode {

}
