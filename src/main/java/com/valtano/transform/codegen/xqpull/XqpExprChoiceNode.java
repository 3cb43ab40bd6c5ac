/*
 * Choice node for the xqpull code generator, built on CodeGenChoiceNodeImpl and labelled "Choice";
 * of its two generation hooks only the first calls Util.implementmeDie, while the after-hook
 * passes the context straight through.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenChoiceNode;
import com.valtano.transform.codegen.CodeGenChoiceNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpExprChoiceNode extends CodeGenChoiceNodeImpl implements CodeGenChoiceNode
{
  private static final Logger _log = LoggerFactory.getLogger(XqpExprChoiceNode.class);

  public XqpExprChoiceNode(BaseTypeNode type)
  {
    super(type);
    _nodeType = "Choice";
  }

  @Override
  protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
  {
    /* TBD */
    Util.implementmeDie();
    return gcc;
  }

  @Override
  protected GenerateCallContext generateSubclassAfter(CodeGenContext context,
                                                      GenerateCallContext gcc)
  {
    // Returns the incoming context as is, so generation after this node carries on with the same
    // call context and this hook adds no output.
    return gcc;
  }
}
