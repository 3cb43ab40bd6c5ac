/*
 * Defines the PutValueToExternalMap function node, which evaluates a string key and a value,
 * passes both to RuntimeSupport.putValueToExternalMap and returns null. Each execution also stores
 * the key and value in the node's fields, which the getters and the argKey/argValue descriptors
 * expose. Those fields therefore hold whatever the most recent call on this instance used.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PutValueToExternalMapNode
    extends FuncNodeImpl
    implements JavaTypeArgFuncNode
{
  private static final Logger _log         = LoggerFactory
                                               .getLogger(PutValueToExternalMapNode.class);

  public static final String  PROPERTY     = "property";

  public static final String  ARG_KEY      = "Key";

  public static final String  ARG_VALUE    = "Value";

  public static final int     ARG_KEY_INDEX = 0;

  public static final int     ARG_VALUE_INDEX = 1;

  /**
   * The last key and value seen by execute; both are null until the first call and are shared by
   * every execution that uses this node instance.
   */
  protected String            _argKey;

  protected Object            _argValue;

  public PutValueToExternalMapNode()
  {
    this(null);
  }

  public PutValueToExternalMapNode(BaseTypeNode impl)
  {
    super(impl);

    setReturnType(0);
    setName("PutValueToExternalMap");
    setHelpId("func_putvaluetoexternalmap");

    _variableArgs = false;
    
    FuncArgNode.createArg(this, ARG_KEY, 2, false, false);
    // Unlike the key, the value argument accepts any map element kind and is left out of the
    // default calculation.
    FuncArgNode valueArg = FuncArgNode.createArg(this, ARG_VALUE, 104, false, false);
    valueArg.setAllowedMapElems(ExprNode.ELEM_ANY);
    valueArg.setConsiderInDefaultCalculation(false);      
  }

  public String getArgKey()
  {
    return _argKey;
  }

  public Object getArgValue()
  {
    return _argValue;
  }

  @Override
  public boolean requiresExplicitCast()
  {
    // Don't convert the variable
    return false;
  }

  @Override
  public Object execute(int type, ExprNode exprNode,
      ExprNode userFuncExpr, ExecuteContext context)
  {
    // The key is evaluated before the value, and its result must be a String for the cast to
    // succeed. The value is evaluated with type code 104 and passed on as returned.
    ExprNode arg = (ExprNode)exprNode
        .getArgValue(ARG_KEY_INDEX, userFuncExpr);
    String argKey = (String)arg.execute(2, userFuncExpr, context);

    arg = (ExprNode)exprNode
        .getArgValue(ARG_VALUE_INDEX, userFuncExpr);
    Object argValue = arg.execute(104, userFuncExpr, context);
    // The fields are set before the put call, so they hold the new pair even if
    // putValueToExternalMap throws.
    _argKey = argKey;
    _argValue = argValue;

    RuntimeSupport.putValueToExternalMap(argKey, argValue);
    return null;
  }

  @Override
  protected PropertyDescriptor[] setupPropDescriptors()
  {
    // The labels for these two properties are literal strings rather than Messages entries.
    PropertyDescriptor[] pd = {
        PropertySupport.createPropertyDescriptor(this.getClass(), "argKey",
            new Object[] { "shortDescription", "Argument Key", "displayName",
                "Key" }),
        PropertySupport.createPropertyDescriptor(this.getClass(), "argValue",
            new Object[] { "shortDescription", "Argument Value", "displayName",
                "Value" }) };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }
}
