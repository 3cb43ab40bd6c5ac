/*
 * Count node for the xqpull code generator: it labels itself "Count" and overrides both generation
 * hooks of CodeGenBaseNodeImpl, each calling Util.implementmeDie before handing back the call
 * context it received.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenCountNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpCountNode extends CodeGenBaseNodeImpl implements CodeGenCountNode
{
  private static final Logger _log = LoggerFactory.getLogger(XqpCountNode.class);

  public XqpCountNode(BaseTypeNode type)
  {
    super(type);
    // The label goes into the inherited _nodeType field; it is set after super(type) has run, so
    // this value replaces anything the superclass constructor put there.
    _nodeType = "Count";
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
    /* TBD */
    Util.implementmeDie();
    return gcc;
  }

}
