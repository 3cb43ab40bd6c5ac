/*
 * Declares the NameValuePairLookup function node: a lookup value argument plus two element
 * arguments, with the return type code equal to the lookup value's code 104. No execution logic is
 * added here, so evaluation is whatever FuncNodeImpl provides.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NVPairLookupNode
    extends FuncNodeImpl
{
  private static final Logger _log = LoggerFactory.getLogger(NVPairLookupNode.class);

  public NVPairLookupNode()
  {
    this(null);
  }

  public NVPairLookupNode(BaseTypeNode impl)
  {
    super(impl);

    setName("NameValuePairLookup");
    setHelpId("func_nvlookup");

    setReturnType(104);

    FuncArgNode.createArg(this, "Lookup Value", 104);
    FuncArgNode.createArg(this, "First Element", 268435456);
    FuncArgNode.createArg(this, "Last Element", 268435456);
  }
}
