/*
 * Defines the ParseDateTime function node, which turns its single string argument into a date-time
 * value using a pattern held as a node property. The pattern is edited through the property
 * descriptor, and needsAttention flags the node until the pattern is set. execute evaluates the
 * argument and passes the pattern, the text and the enclosing node's string to
 * RuntimeSupport.parseDateTime. The tree label shows either the quoted pattern or a warning
 * suffix.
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

/**
 * This takes a string and converts it to a dateTime using the specified
 * pattern.
 */
public class ParseDateTimeNode
    extends FuncNodeImpl
{
  private static final Logger _log               = LoggerFactory
                                                     .getLogger(ParseDateTimeNode.class);

  public static final String  PATTERN           = "pattern";

  public static final String  HELP_CONTEXT      = "func_parsedatetime";

  // The pattern to use for parsing
  private String              _pattern;

  public ParseDateTimeNode()
  {
    this(null);
  }

  public ParseDateTimeNode(BaseTypeNode impl)
  {
    super(impl);

    setName("ParseDateTime");
    setHelpId(HELP_CONTEXT);

    setReturnType(30);

    FuncArgNode.createArg(this, "Value", 2);
  }

  public void setPattern(String pattern)
  {
    _pattern = pattern;
  }

  public String getPattern()
  {
    return _pattern;
  }

  /**
   * Returns the nonzero code 3014 while no pattern is set and 0 otherwise; an empty string counts
   * as set.
   */
  @Override
  public int needsAttention()
  {
    // Check that the pattern is specified
    if (_pattern == null)
      return 3014;

    return 0;
  }

  @Override
  public Object execute(int type, ExprNode exprNode,
      ExprNode userFuncExpr, ExecuteContext context)
  {
    // The argument expression is resolved against userFuncExpr and evaluated with type code 2. The
    // cast requires the result to be a String, otherwise a ClassCastException is thrown.
    ExprNode child = (ExprNode)exprNode
        .getArgValue(0, userFuncExpr);
    String arg = (String)child.execute(2, userFuncExpr,
        context);
    return RuntimeSupport.parseDateTime(getPattern(), arg, exprNode
        .getEnclosingNode().toString());
  }

  @Override
  protected PropertyDescriptor[] setupPropDescriptors()
  {
    // Only the pattern property is declared here. Its name, PATTERN, matches the
    // getPattern/setPattern pair, and the superclass descriptors are combined after it.
    PropertyDescriptor[] pd = { PropertySupport.createPropertyDescriptor(this.getClass(),
        PATTERN,
        new Object[] { "shortDescription", Messages.ParseDateTimeNode_0,
            "displayName", Messages.ParseDateTimeNode_1, }) };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  @Override
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // Checks the expression node's attention state, not this node's. For example, pattern "abc"
    // with no attention needed gives "ParseDateTime 'abc'", while a null pattern reaching the else
    // branch would read 'null'.
    if (exprNode.needsAttention() > 0)
    {
      return getName() + Messages.ParseDateTimeNode_2;
    }
    else
    {
      return getName() +
          " '" + _pattern + "'";

    }
  }
}
