/*
 * Defines the Property function node, which takes exactly two string arguments, a property name
 * and a property value. The same name and value can also be held as node properties edited through
 * the descriptors. The tree label picks one of three NLS patterns depending on which of the two is
 * set, and falls back to the superclass label when neither is.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This sets a property, with property name and property value
 */
public class PropNode
    extends FuncNodeImpl
{
  private static final Logger _log          = LoggerFactory
                                                .getLogger(PropNode.class);

  public static final String  PROPNAME      = "propName";

  public static final String  VALUE         = "value";

  /**
   * Argument positions, matching the order in which the constructor creates the arguments.
   */
  public static final int     ARG_PROPNAME  = 0;

  public static final int     ARG_VALUE     = 1;

  protected String            _propName;

  protected String            _value;

  public PropNode()
  {
    this(null);
  }

  public PropNode(BaseTypeNode impl)
  {
    super(impl);

    setName("Property");
    setHelpId("func_prop");

    setReturnType(43);

    // Both arguments use type code 2 with the same flag pair, and the order of these two calls
    // fixes the indices ARG_PROPNAME and ARG_VALUE.
    FuncArgNode.createArg(this, "Property Name", 2, false, true);
    FuncArgNode.createArg(this, "Property Value", 2, false, true);

    // Only the two arguments are allowed
    _variableArgs = false;
  }

  public String getPropName()
  {
    return _propName;
  }

  public void setPropName(String propName)
  {
    _propName = propName;
  }

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }

  @Override
  protected PropertyDescriptor[] setupPropDescriptors()
  {
    // The property names PROPNAME and VALUE must match the getPropName/setPropName and
    // getValue/setValue pairs; the display names come from the MapPropNode keys.
    PropertyDescriptor[] pd = {
        PropertySupport.createPropertyDescriptor(this.getClass(), PROPNAME,
            new Object[] { "displayName", Messages.MapPropNode_PropertyName }),
        PropertySupport.createPropertyDescriptor(this.getClass(), VALUE,
            new Object[] { "displayName", Messages.MapPropNode_Value }) };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  @Override
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // The label is chosen by four null cases. For example, propName "color" with value null
    // selects MapPropMessage_B bound to {"Property", "color"}, and both null falls through to the
    // superclass label. An empty string counts as set.
    if (_propName != null && _value != null)
      return NLS.bind(Messages.MapPropMessage_A,
          new Object[] { getName(), _propName, _value });

    if (_propName != null && _value == null)
      return NLS.bind(Messages.MapPropMessage_B, new Object[] { getName(),
          _propName, });

    if (_propName == null && _value != null)
      return NLS.bind(Messages.MapPropMessage_C, new Object[] { getName(),
          _value });

    return super.exprTreeDisplayString(exprNode);
  }
}
