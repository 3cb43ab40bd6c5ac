/*
 * Makes a map element's generated children conditional on its emit expression. generateSubclass
 * writes "if (expr) then ((" and generateSubclassAfter writes the closing "))" plus "else ()", so
 * when the expression is false the branch yields the empty sequence and nothing is output. The two
 * calls must bracket the children's generation in that order, or the parentheses in the query are
 * left unbalanced.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenOptionalNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code generation for the group optional node.
 */
public class XQueryCodeGenOptionalNodeImpl extends CodeGenExprNodeImpl implements CodeGenOptionalNode
{
    private static final Logger _log = LoggerFactory.getLogger(XQueryCodeGenOptionalNodeImpl.class);

    public XQueryCodeGenOptionalNodeImpl(BaseTypeNode type)
    {
        super(type);
        _nodeType = "Optional";
    }

    @Override
    protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        if (_log.isDebugEnabled())
            _log.debug("generate: emit optional condition");

        sb.append("\n");
        sb.append("(: optional - ");
        sb.append(_mapElemNode.toString());
        sb.append(" :)\n  if (");

        // With debug logging on, the test becomes fn:trace(expr, label), so the generated query
        // differs; the label and closing parenthesis follow the expression.
        if (_log.isDebugEnabled())
        {
            sb.append("fn:trace(");
        }

        ExprNode emitExpr = _mapElemNode.getExpr(ElemNode.EMIT_EXPR);
        if (emitExpr != null)
        {
            gcc = context.getCodeGenExpr().generateText(sb, emitExpr, 1, null, context, gcc);
        }
        else
        {
            Util.impossible("optional generation with no emit expr: " + _mapElemNode);
        }

        if (_log.isDebugEnabled())
        {
            sb.append(", 'optional " + _mapElemNode.toString() + " emit: " + "')");
        }

        // The doubled parenthesis opens a nested sequence, which generateSubclassAfter closes
        // together with the outer one.
        sb.append(")\n  then ((");

        return gcc;
    }

    @Override
    protected GenerateCallContext generateSubclassAfter(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();

        sb.append("\n(: optional end ");
        sb.append(_mapElemNode.toString());
        sb.append(" :) )) else () ");

        return gcc;
    }
}
