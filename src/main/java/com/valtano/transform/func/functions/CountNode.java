/*
 * Implements the Count function, which returns type code 12. It opts out of the iteration
 * compatibility check. Its result is read from the referenced map element's maximum occurrence
 * setting rather than counted at run time.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.internal.ExecuteContext;

public class CountNode
    extends FuncNodeImpl
{

    public CountNode()
    {
	this(null);
    }

    public CountNode(BaseTypeNode parent)
    {
	super(parent);

	setReturnType(12);
	setName("Count");
	setHelpId("func_count");
	// The iteration checker does not understand that this
	// is valid without an iterator function
	setNeedCheckIterCompat(false);

    }

    public Object execute(int returnType,
			  ExprNode thisNode,
			  ExprNode execContext,
			  ExecuteContext runtimeContext)
    {
	int childCount = thisNode.getArgCount(execContext);
	if (childCount == 0) {
	    // With no argument bound, the count is 0.
	    return new Integer(0);
	}

	// The first argument must be a map element reference, because the cast fails for any other
	// expression. Any arguments after the first are ignored.
	ExprMapElemRefNode exprArg = (ExprMapElemRefNode)thisNode.getArgValue(0, execContext);

	MapElemNode mapElemNode = (MapElemNode)exprArg.getReferencedNode();
	return mapElemNode.getOccurMaxTimes();
    }

    public int getVarArgType()
    {
	// This returns a fixed code instead of a stored var-arg type. No setVarArgType call can change
	// it.
	return 268435456;
    }

};
