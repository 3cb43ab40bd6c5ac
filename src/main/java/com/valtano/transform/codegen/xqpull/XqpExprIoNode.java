/*
 * Io expression node for the xqpull code generator: it labels itself "Io", contributes nothing in
 * its generation hook and reports that it never needs a dummy element.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenIoNode;
import com.valtano.transform.codegen.GenerateCallContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpExprIoNode extends CodeGenExprNodeImpl implements CodeGenIoNode
{
  private static final Logger _log = LoggerFactory.getLogger(XqpExprIoNode.class);

  public XqpExprIoNode(BaseTypeNode type)
  {
    super(type);
    _nodeType = "Io";
  }

  @Override
  protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
  {
    return gcc;
  }

  @Override
  public boolean needsDummyElem(CodeGenContext context)
  {
    // The context argument is not consulted; the answer is false for every node of this type.
    return false;
  }

}
