/*
 * Defines the FormatDateTime function node, which formats one string argument using a pattern held
 * as a bean property. At run time, execute evaluates the argument as a string and hands the
 * pattern, that string and the enclosing node's text to RuntimeSupport.formatDateTime. Until a
 * pattern is set, needsAttention returns a nonzero code and the expression tree shows a message in
 * place of the pattern.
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

public class FormatDateTimeNode extends FuncNodeImpl
{
private static final Logger _log = LoggerFactory
    .getLogger(ParseDateTimeNode.class);

public static final String PATTERN = "pattern";

public static final String HELP_CONTEXT = "func_formatdatetime";

private String _pattern;

/**
 * Creates a node with no parent.
 */
public FormatDateTimeNode()
    {
    this(null);
    }

public FormatDateTimeNode(BaseTypeNode parent)
    {
    super(parent);

    setName("FormatDateTime");
    setHelpId(HELP_CONTEXT);

    setReturnType(2);

    // The only argument; execute reads it back at index 0.
    FuncArgNode.createArg(this, "Value", 30);
    }

public void setPattern(String pattern)
    {
    _pattern = pattern;
    }

public String getPattern()
    {
    return _pattern;
    }

@Override
public int needsAttention()
    {
    // Zero means the node is ready; a missing pattern is the only case that yields a nonzero code.
    if (_pattern == null)
        {
        return 3014;
        }
    return 0;
    }

@Override
public Object execute(int resultType, ExprNode exprNode, ExprNode userFuncExpr,
        ExecuteContext context)
    {
    // Resolves argument 0, passing userFuncExpr along to the lookup.
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    // The value is evaluated as result type 2 and must come back as a String.
    String dateTimeStr = (String) childNode.execute(2, userFuncExpr,
        context);

    return RuntimeSupport.formatDateTime(getPattern(), dateTimeStr,
        exprNode.getEnclosingNode().toString());
    }

@Override
protected PropertyDescriptor[] setupPropDescriptors()
    {
    PropertyDescriptor[] pd = new PropertyDescriptor[] { PropertySupport
        .createPropertyDescriptor(getClass(), PATTERN,
                                  new Object[] { "shortDescription",
                                      Messages.FormatDateTimeNode_0,
                                                 "displayName",
                                      Messages.FormatDateTimeNode_1
    })
    };

    // The pattern descriptor comes first, followed by the inherited ones.
    return (PropertySupport.combinePds(pd, super.setupPropDescriptors()));
    }

@Override
public String exprTreeDisplayString(ExprNode node)
    {
    if (node.needsAttention() > 0)
        {
        // The pattern has not been specified
        return getName() + Messages.FormatDateTimeNode_2;
        }
    // With pattern yyyy-MM-dd this yields FormatDateTime 'yyyy-MM-dd'.
    return getName() + " '" + _pattern + "'";
    }

}
