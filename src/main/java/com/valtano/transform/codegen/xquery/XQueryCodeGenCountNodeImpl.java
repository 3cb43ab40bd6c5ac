package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenCountNode;
import com.valtano.transform.codegen.CodeGenGenExprImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps its children in let $<path>_Count := fn:count(...) return ( ... ), so the children can use
 * the count. generateSubclassAfter closes the return.
 */
public class XQueryCodeGenCountNodeImpl extends CodeGenBaseNodeImpl
        implements CodeGenCountNode
{
	private static final Logger _log =
	        LoggerFactory.getLogger(XQueryCodeGenCountNodeImpl.class);

	public XQueryCodeGenCountNodeImpl(BaseTypeNode type)
	{
		super(type);
		_nodeType = "Count";
	}

	/**
	 * Builds the variable name from the node's path, with ':' turned into '_' so no prefix colon
	 * lands in the name. For example, a path p:a_b gives $p_a_b_Count.
	 */
	static void insertCountVar(StringBuffer sb, MapElemNode node)
	{
		sb.append("$");
		sb.append(node.getPathToRoot('_').replace(':', '_'));
		sb.append("_Count");
	}

	@Override
	protected GenerateCallContext generateSubclass(
	                                               CodeGenContext context,
	                                               GenerateCallContext gcc)
	{
		StringBuffer sb = context.getCurrentSb();

		_log.debug("generating occurs validation");
		CodeGenContextElem contextElem =
		    context.getContextElemForInput(_mapElemNode);

		// This predicate drops elements carrying an xsi:nil attribute, so nil elements are not
		// counted.
		String ignoreNil = "[fn:count(@xsi:nil) = 0]";

		// We have to enumerate if the node is a choice node to know
		// which choice was chosen since choices must go into the same
		// variable
		sb.append("\n(: count :) ");

		sb.append(" let ");

		// This variable must have the same name as the absolute name
		// of the node
		insertCountVar(sb, _mapElemNode);
		sb.append(" :=\n");

		// Trace surrounds the entire count
		if (_log.isDebugEnabled())
		{
			sb.append("fn:trace( ");
		}

		sb.append("  fn:count ( ");

		// Choice alternatives share one parent, so all children of the parent are scanned. Each
		// child whose local name matches yields 1, and the count is the number of matches.
		if (_mapElemNode.canChoose())
		{
			sb.append("for $x in ");
			sb.append(contextElem._loopVariable);

			// If the parent of this node is in the same loop, don't include
			// it in the path
			if (_mapElemNode.getParentBaseNode() != null &&
			    (_mapElemNode.getParentBaseNode() !=
			    contextElem._inMapElem))
			{
				sb.append(context._codeGen.getVisibleXpathToAncestor(
				                                                         _mapElemNode.getParentBaseNode(),
				                                                         contextElem._inMapElem,
				                                                         4));
			}

			sb.append("/*");

			// Ignore nil implied nodes
			sb.append(ignoreNil);

			sb.append(" where fn:local-name($x) = '");
			sb.append(_mapElemNode.getLocalName());
			sb.append("' return 1");
		}
		else
		{
			context.getCodeGenExpr().getTextForMapElem(
			                                           _mapElemNode,
			                                           sb,
			                                           IterNode.ITER_RETURN_TYPE,
			                                           null,
			                                           context,
			                                           gcc,
			                                           CodeGenGenExprImpl.CG_FOR_COUNT);

			if (_mapElemNode.getElemType() != ElemNode.ELEM_ATTRIBUTE)
			{
				// Ignore nil implied nodes
				sb.append(ignoreNil);
			}
		}
		sb.append(") ");

		// Close trace
		if (_log.isDebugEnabled())
		{
			sb.append(", ");

			sb.append("'fn:count " + _mapElemNode.toString() + "') ");
		}

		// The count nodes and maybe occurs have a return value -
		// the count of occurrences
		sb.append("return ( ");

		return gcc;
	}

	@Override
	protected GenerateCallContext generateSubclassAfter(
	                                                    CodeGenContext context,
	                                                    GenerateCallContext gcc)
	{
		StringBuffer sb = context.getCurrentSb();

		// Closes the "return (" opened by generateSubclass.
		sb.append("\n(: count end ");
		sb.append(_mapElemNode.toString());
		sb.append(" :) )");

		return gcc;
	}
}
