/*
 * Wraps a map element's generated children in an XQuery conditional on its null expression.
 * generateSubclass opens "if ( fn:not (( expr )) ) then (" and generateSubclassAfter closes it
 * with an else branch that builds the element carrying xsi:nil 'true'. The two calls must bracket
 * the children in that order for the parentheses to balance. When the null expression holds, the
 * nil element replaces the children.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenNullNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code generation for the group null node.
 */
public class XQueryCodeGenNullNodeImpl extends CodeGenExprNodeImpl implements CodeGenNullNode
{
    private static final Logger _log = LoggerFactory.getLogger(XQueryCodeGenNullNodeImpl.class);

    public XQueryCodeGenNullNodeImpl(BaseTypeNode type)
    {
        super(type);
        _nodeType = "Null";
    }

    @Override
    protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        if (_log.isDebugEnabled())
            _log.debug("generate: emit null condition");

        sb.append("\n");
        sb.append("(: null - ");
        sb.append(_mapElemNode.toString());
        sb.append(" :)\n  if ( fn:not (( ");

        // With debug logging on, the condition is wrapped in fn:trace, which changes the generated
        // query; the trace label and closing parenthesis are added after the expression.
        if (_log.isDebugEnabled())
        {
            sb.append("fn:trace(");
        }

        ExprNode nullExpr = _mapElemNode.getExpr(ElemNode.NULL_EXPR);
        if (nullExpr != null)
        {
            gcc = context.getCodeGenExpr().generateText(sb, nullExpr, 1, null, context, gcc);
        }
        else
        {
            Util.impossible("null generation with no null expr: " + _mapElemNode);
        }

        if (_log.isDebugEnabled())
        {
            sb.append(", 'null " + _mapElemNode.toString() + " emit: " + "')");
        }

        sb.append(")) )\n  then (");

        return gcc;
    }

    @Override
    protected GenerateCallContext generateSubclassAfter(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        sb.append("\n(: null end ");
        sb.append(_mapElemNode.toString());
        sb.append(" :) ) else (");

        // This just like an optional missing node generation
        _mapElemNode.genXqueryComputedConstStart(sb, null, _mapElemNode, context, gcc);
        // The else branch starts the element with no util expression, so the nil attribute is its
        // only content before the element end is emitted.
        sb.append(" attribute xsi:nil { 'true' } ");

        _mapElemNode.genXqueryComputedConstEnd(sb);

        sb.append(") ");

        return gcc;
    }
}
