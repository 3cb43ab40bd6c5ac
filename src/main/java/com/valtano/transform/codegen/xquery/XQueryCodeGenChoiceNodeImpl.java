/*
 * Writes the XQuery text for one case of a choice into the context's current buffer.
 * generateSubclass opens "if (condition) then (" and generateSubclassAfter closes it with ") else
 * ", so the text emitted between those two calls becomes the then-branch. Cases placed one after
 * another therefore chain into an if / else-if ladder. Only the parent's last child ends it with
 * an empty-sequence else. Debug logging also wraps the condition in fn:trace.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenChoiceNode;
import com.valtano.transform.codegen.CodeGenChoiceNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XQueryCodeGenChoiceNodeImpl extends CodeGenChoiceNodeImpl
        implements CodeGenChoiceNode
{
	private static final Logger _log =
	        LoggerFactory.getLogger(XQueryCodeGenChoiceNodeImpl.class);

	public XQueryCodeGenChoiceNodeImpl(BaseTypeNode type)
	{
		super(type);
		_nodeType = "Choice";
	}

	@Override
	protected GenerateCallContext generateSubclass(
	                                               CodeGenContext context,
	                                               GenerateCallContext gcc)
	{
		StringBuffer sb = context.getCurrentSb();

		if (_log.isDebugEnabled())
		{
			_log.debug("computeNodeChoice: emit choice condition");
		}

		sb.append("\n(: choice case - ");
		sb.append(_mapElemNode.toString());
		sb.append(" :)\n  if (");

		if (_log.isDebugEnabled())
		{
			// This fn:trace( is closed at the append after the condition, which checks the same
			// debug flag so the parentheses balance.
			sb.append("fn:trace(");
		}

		// The condition comes from the element's emit expression if one exists. Otherwise auto
		// emit gives fn:true(). Otherwise the empty sequence (), which is false as an XQuery
		// condition, so that case is never taken.
		ExprNode emitExpr = _mapElemNode.getExpr(ElemNode.EMIT_EXPR);
		if (emitExpr != null)
		{
			// The call context returned by the expression generator replaces gcc and is handed
			// back to the caller.
			gcc =
			    context.getCodeGenExpr().generateText(
			                                          sb,
			                                          emitExpr,
			                                          1,
			                                          null,
			                                          context,
			                                          gcc);
		}
		else if (isAutoEmit())
		{
			sb.append("fn:true() (: auto emit expr :)");
		}
		else
		{
			sb.append("() (: no emit expr :)");
		}

		if (_log.isDebugEnabled())
		{
			sb.append(", 'choice " + _mapElemNode.toString() + " emit: ')");
		}

		sb.append(")\n  then (");

		// With no children the then-branch is left open here and filled in by
		// generateSubclassAfter.
		if (getChildCount() == 0)
		{
			sb.append(" (: nothing :)");
		}

		return gcc;
	}

	@Override
	public GenerateCallContext generateSubclassSeparator(
	                                                     CodeGenContext context,
	                                                     CodeGenBaseNode nextChild,
	                                                     GenerateCallContext gcc)
	{
		// No separator is written, because cases are joined by the trailing "else " text rather
		// than by commas.
		return gcc;
	}

	@Override
	protected GenerateCallContext generateSubclassAfter(
	                                                    CodeGenContext context,
	                                                    GenerateCallContext gcc)
	{
		StringBuffer sb = context.getCurrentSb();

		// If there is nothing in the case, we need something
		if (getChildCount() == 0)
		{
			// Runs only for a case with no children, before the then-branch is closed.
			XQueryCodeGenMapElemNodeImpl.maybeEmitRecursiveCall(
			                                                    this,context,gcc, false);
		}

		sb.append("\n(: choice end case - ");
		sb.append(_mapElemNode.toString());
		sb.append(" :) ) else ");

		// Emit empty sequence if this is the last choice
		CodeGenBaseNode parentNode = (CodeGenBaseNode)getParentBaseNode();
		// For cases A, B and C under one parent, A and B end in "else ", and C ends in "else  ()
		// ". This yields "if (a) then (...) else if (b) then (...) else if (c) then (...) else
		// ()". The parent is assumed to be a non-null CodeGenBaseNode.
		if (parentNode.getChildAt(parentNode.getChildCount() - 1) == this)
		{
			sb.append(" () ");
		}

		return gcc;
	}
}
