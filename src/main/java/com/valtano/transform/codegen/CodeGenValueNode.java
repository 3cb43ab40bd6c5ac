/*
 * Declares nothing beyond CodeGenExprNode and serves as a distinct node type.
 */
package com.valtano.transform.codegen;

public interface CodeGenValueNode extends CodeGenExprNode
{
}
