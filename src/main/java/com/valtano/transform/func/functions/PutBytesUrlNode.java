/*
 * Declares the PutBytesToURL function node, which takes exactly two arguments, a string URL and an
 * input with type code 3, and has return type code 0. No execution logic is added here, but the
 * node reports that it has side effects.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This writes the input bytes to a named URL.
 */
public class PutBytesUrlNode
    extends FuncNodeImpl
{
  private static final Logger _log = LoggerFactory.getLogger(PutBytesUrlNode.class);

  public PutBytesUrlNode()
  {
    this(null);
  }

  public PutBytesUrlNode(BaseTypeNode impl)
  {
    super(impl);

    setName("PutBytesToURL");
    setHelpId("func_putbytesurl");

    setReturnType(0);

    FuncArgNode.createArg(this, "URL", 2, false, false);
    FuncArgNode.createArg(this, "Input", 3, false, false);

    _variableArgs = false;
  }

  /**
   * Always true, which marks every call of this function as having effects beyond its return
   * value.
   */
  @Override
  public boolean isHasSideEffects()
  {
    return true;
  }
}
