/*
 * Optional expression node for the xqpull code generator, labelled "Optional"; both generation
 * hooks pass the incoming call context back unchanged, so the class itself emits nothing.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenOptionalNode;
import com.valtano.transform.codegen.GenerateCallContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpExprOptionalNode extends CodeGenExprNodeImpl implements CodeGenOptionalNode
{
  private static final Logger _log = LoggerFactory.getLogger(XqpExprOptionalNode.class);

  public XqpExprOptionalNode(BaseTypeNode type)
  {
    super(type);
    // Set after super(type), so this label replaces anything the superclass constructor put in
    // _nodeType.
    _nodeType = "Optional";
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
    return gcc;
  }
}
