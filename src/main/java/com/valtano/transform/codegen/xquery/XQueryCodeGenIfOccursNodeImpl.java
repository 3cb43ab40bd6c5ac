/*
 * Wraps the generated children of a map element in an XQuery conditional. generateSubclass writes
 * the test and opens the then branch, and generateSubclassAfter closes that branch and adds an
 * empty else. The query text is only well formed once both calls have run, in that order, on the
 * same buffer.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExprImpl;
import com.valtano.transform.codegen.CodeGenIfOccursNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.func.functions.IterNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the children only if the (optional, not repeating) map element occurs in the input:
 * if (fn:exists(path)) then (children) else ().
 */
public class XQueryCodeGenIfOccursNodeImpl extends CodeGenBaseNodeImpl implements CodeGenIfOccursNode
{
    private static final Logger _log = LoggerFactory.getLogger(XQueryCodeGenIfOccursNodeImpl.class);

    public XQueryCodeGenIfOccursNodeImpl(BaseTypeNode type)
    {
        super(type);
        _nodeType = "IfOccurs";
    }

    @Override
    protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();
        // The XQuery comments carry the map element's text, so the generated query can be read
        // back against the map.
        sb.append("\n(: if occurs ");
        sb.append(_mapElemNode);
        sb.append(" :)\n  if (fn:exists(");
        // The same reference (a node sequence, no cast) as the count of the element
        gcc = context.getCodeGenExpr().getTextForMapElem(_mapElemNode, sb, IterNode.ITER_RETURN_TYPE, null, context, gcc,
            CodeGenGenExprImpl.CG_FOR_COUNT);
        // Closes the fn:exists call and the test, and opens the then branch that
        // generateSubclassAfter closes.
        sb.append("))\n  then (");
        // Without children, "()" keeps the then branch a valid empty sequence, for example "then
        // (()) else ()".
        if (getChildCount() == 0)
            sb.append("()");
        // Returns the context from getTextForMapElem, so later generation continues from it.
        return gcc;
    }

    @Override
    protected GenerateCallContext generateSubclassAfter(CodeGenContext context, GenerateCallContext gcc)
    {
        StringBuffer sb = context.getCurrentSb();
        sb.append("\n(: if occurs end ");
        sb.append(_mapElemNode);
        // Closes the then branch and adds the empty else branch that an XQuery if expression
        // requires.
        sb.append(" :) ) else () ");
        return gcc;
    }
}
