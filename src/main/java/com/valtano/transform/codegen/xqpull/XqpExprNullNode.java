/*
 * Null expression node for the xqpull code generator, labelled "Null", whose before and after
 * generation hooks both return the call context they were given, so this class adds no generated
 * text of its own.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenNullNode;
import com.valtano.transform.codegen.GenerateCallContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpExprNullNode extends CodeGenExprNodeImpl implements CodeGenNullNode
{
  private static final Logger _log = LoggerFactory.getLogger(XqpExprNullNode.class);

  public XqpExprNullNode(BaseTypeNode type)
  {
    super(type);
    _nodeType = "Null";
  }

  @Override
  protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
  {
    return gcc;
  }

  @Override
  protected GenerateCallContext generateSubclassAfter(CodeGenContext context,
                                                      GenerateCallContext gcc)
  {
    // Returning the same gcc keeps the caller's context in force for whatever is generated after
    // this node.
    return gcc;
  }
}
