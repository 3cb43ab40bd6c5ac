/*
 * Implements string concatenation over any number of arguments, zero included, with an optional
 * join string placed between the pieces. Both getReturnType and execute treat a single argument as
 * a pass-through. In the tree display, a node that still needs attention shows a prompt to drop
 * map elements.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcatNode
    extends FuncNodeImpl
{

    private static final Logger _log = LoggerFactory.getLogger(ConcatNode.class);
	
    public static final String HELP_CONTEXT = "func_concat";

    public static final String JOINSTRING = "joinString";

    private String _joinString;

    public ConcatNode()
    {
	this(null);
    }

    public ConcatNode(BaseTypeNode parent)
    {
	super(parent);

	setName("Concat");
	setHelpId(HELP_CONTEXT);
	setVarArgType(2);
	setReturnType(2);
	setRequiresArg(false);
    }

    public String getJoinString()
    {
	return _joinString;
    }

    public void setJoinString(String joinString)
    {
	_joinString = joinString;
    }

    public int getReturnType(ExprNode thisNode, ExprNode execContext)
    {
	// With exactly one argument, the node takes on that argument's type, which matches execute
	// returning that value unconverted. Any other count uses the inherited type.
	int argCount = thisNode.getArgCount(execContext);
	if (argCount == 1) {
	    return ((ExprNode)thisNode.getArgValue(0, execContext)).getReturnType();
	}

	return super.getReturnType(thisNode, execContext);
    }

    public Object execute(int returnType,
			  ExprNode thisNode,
			  ExprNode execContext,
			  ExecuteContext runtimeContext)
    {
	int childCount = thisNode.getArgCount(execContext);
	if (childCount == 0) {
	    // The argument is not bound at all
	    return "";
	}

	if (childCount == 1) {
	    // Special case of one argument, just return its value
	    ExprNode exprArg = (ExprNode)thisNode.getArgValue(0, execContext);
	    // The join string is not applied here, and the value is returned as evaluated without a
	    // String cast.
	    return exprArg.execute(2, execContext, runtimeContext);
	}

	StringBuffer sb = new StringBuffer();
	boolean appended = false;
	// Null results are skipped, and the join string goes only between values actually appended.
	// For example, "a", null and "b" joined with "-" give "a-b", not "a--b". A null join string
	// gives plain concatenation.
	for (int i = 0; i < childCount; i++) {
	    ExprNode exprArg = (ExprNode)thisNode.getArgValue(i, execContext);
	    String childStr = (String)exprArg.execute(2, execContext, runtimeContext);
	    if (childStr != null) {
		if (_joinString != null && appended) {
		    sb.append(_joinString);
		}
		sb.append(childStr);
		appended = true;
	    }
	}
	return sb.toString();
    }

    public String exprTreeDisplayString(ExprNode exprNode)
    {
	if (exprNode.needsAttention() > 0) {
	    return NLS.bind(Messages.ConcatNode_DropPasteMapElemsHere, getName());
	}

	return (getName());
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
	PropertyDescriptor pd[] = { PropertySupport.createPropertyDescriptor(this.getClass(), JOINSTRING,
									     new Object[] { "shortDescription",
											    Messages.ConcatNode_1,
											    "displayName",
											    Messages.ConcatNode_2
	    })
	};

	return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

}
