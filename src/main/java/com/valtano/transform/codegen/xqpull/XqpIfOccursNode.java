/*
 * IfOccurs node for the xqpull code generator, built directly on CodeGenBaseNodeImpl and labelled
 * "IfOccurs"; both generation hooks return their incoming call context unchanged, so the class
 * adds no output of its own.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenIfOccursNode;
import com.valtano.transform.codegen.GenerateCallContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpIfOccursNode extends CodeGenBaseNodeImpl implements CodeGenIfOccursNode
{
  private static final Logger _log = LoggerFactory.getLogger(XqpIfOccursNode.class);

  public XqpIfOccursNode(BaseTypeNode type)
  {
    super(type);
    _nodeType = "IfOccurs";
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
    // Like generateSubclass, this leaves the caller's context untouched.
    return gcc;
  }

}
