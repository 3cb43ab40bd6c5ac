/*
 * Code-generation context for XQuery output, layered on the XPath context. It joins sibling
 * outputs with commas and creates XQuery call contexts. It wraps traced expressions as
 * fn:trace(expr, 'expr: ...'). emitTraceStart must run before emitTraceEnd on the same call
 * context, because the start records the buffer position that the end compares against. A static
 * helper appends a fixed then/else tail for conditionals.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.xpath.XPathCodeGenContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.RuntimeSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XQueryCodeGenContext extends XPathCodeGenContext
{
	private static final Logger _log =
	        LoggerFactory.getLogger(XQueryCodeGenContext.class);

	public XQueryCodeGenContext(BaseTypeNode type)
	{
		super(type);
	}

	@Override
	public GenerateCallContext generateSubclassSeparator(
	                                                     CodeGenBaseNode prevChild,
	                                                     CodeGenBaseNode nextChild,
	                                                     GenerateCallContext gcc)
	{
		// If there is a previous element and a subsequent element
		getCurrentSb().append(", ");

		return gcc;
	}

	@Override
	public GenerateCallContext createGenCallContext()
	{
		// The trace methods cast their call context to XQueryGenerateCallContext, and contexts
		// made here satisfy that cast.
		return new XQueryGenerateCallContext();
	}

	@Override
	public GenerateCallContext emitTraceStart(
	                                          ExprNode expr,
	                                          int flags,
	                                          ExprNode userFuncExpr,
	                                          CodeGenContext context,
	                                          GenerateCallContext gcc)
	{
		StringBuffer sb = context.getCurrentSb();

		// Requires gcc to be a non-null XQueryGenerateCallContext, or the cast or the field write
		// fails.
		XQueryGenerateCallContext xgcc = (XQueryGenerateCallContext)gcc;
		// Records the buffer length after fn:trace( is appended, so emitTraceEnd can compare
		// against it.
		sb.append("fn:trace(");
		xgcc._sbPosition = sb.length();
		return gcc;
	}

	@Override
	public GenerateCallContext emitTraceEnd(
	                                        ExprNode expr,
	                                        int flags,
	                                        ExprNode userFuncExpr,
	                                        CodeGenContext context,
	                                        GenerateCallContext gcc)
	{
		StringBuffer sb = context.getCurrentSb();
		XQueryGenerateCallContext xgcc = (XQueryGenerateCallContext)gcc;
		if (xgcc == null)
		{
			// With no call context there is no recorded position, so nothing is appended.
			return gcc;
		}

		// Deal with the fact that the expr may not have emitted anything.
		if (sb.length() == xgcc._sbPosition)
		{
			// Example: if the length was 40 right after "fn:trace(" and is still 40, () is
			// inserted so the output reads fn:trace((), 'expr: ...').
			sb.append("()");
		}

		// The expression's string form becomes the single-quoted trace label that closes the
		// fn:trace call.
		sb.append(", 'expr: " + expr + "')");
		return gcc;
	}
	
	/**
	 * Completes an if expression. The then-branch holds the RuntimeSupport call text for
	 * nullFunction followed by (), and the else-branch is the empty sequence.
	 */
	public static void emitEmptyThenAndElse(StringBuffer sb)
	{
        sb.append(" then (");
        RuntimeSupport.emitRuntimeSupportCall(
                          sb,
                          "nullFunction");
        sb.append("()) else ()");
	}
}
