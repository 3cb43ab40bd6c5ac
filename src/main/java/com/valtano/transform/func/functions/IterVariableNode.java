/*
 * Defines the loop variable node: a loop index node with a different name, help id and return
 * type, plus a second "Constant" argument whose position it records.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterVariableNode extends IterIndexNode
{

  @SuppressWarnings("unused")
  private static final Logger _log = LoggerFactory
      .getLogger(IterVariableNode.class);

  protected int _argConst;

  public IterVariableNode()
  {
    this(null);
  }

  public IterVariableNode(BaseTypeNode rep)
  {
    super(rep);
    setName("LoopVariable");
    setHelpId("func_itervariable");
    setReturnType(2);
    FuncArgNode.createArg(this, "Constant", 2);
    // Index of the argument just appended, which comes after the looping element argument created
    // by the parent constructor.
    _argConst = getChildCount() - 1;
  }

  public int getArgConst()
  {
    return _argConst;
  }

}
