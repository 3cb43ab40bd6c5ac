/*
 * Defines the Choice function, which takes a variable number of arguments and requires at least
 * one. Its result type is taken from its arguments instead of the fixed code 104 set at
 * construction. Subclasses can use getDefaultChoiceIndex to find the child whose ChoiceValueNode
 * is flagged as the default.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChoiceNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(ChoiceNode.class);

    public static final String HELP_CONTEXT = "func_choice";

    public ChoiceNode()
    {
	this(null);
    }

    public ChoiceNode(BaseTypeNode parent)
    {
	super(parent);
	setName("Choice");
	setHelpId(HELP_CONTEXT);
	setVarArgType(46);
	setReturnType(104);
	setRequiresArg(true);
    }

    @Override
    public int getReturnType(ExprNode thisNode, ExprNode execContext)
    {
	// The result starts at -1 as "no type seen yet". The first argument's type becomes the result,
	// and every later argument must have that same type. With zero arguments the method returns
	// -1.
	int ret = -1;
	int argCount = thisNode.getArgCount(execContext);
	int returnType;
	for (int i = 0; i < argCount; i++) {
	    returnType = ((ExprNode)thisNode.getArgValue(i, execContext)).getReturnType();
	    if (ret == -1) {
		ret = returnType;
	    } else {
		if (ret != returnType) {
		    Util.impossible("All of the return types must match");	
		}
	    }
	}
	return ret;	
    }
    
    protected int getDefaultChoiceIndex(ExprNode exprNode)
    {
	// Returns the index of the first child whose function is a ChoiceValueNode with its default
	// flag set. Children with other functions are skipped, and -1 means no default exists. If
	// several are flagged, the lowest index wins.
	for (int i = 0; i < exprNode.getChildCount(); i++) {
	    ExprNode childExprNode = (ExprNode)exprNode.getChildAt(i);
	    FuncNode func = childExprNode.getFunc();
	    if (func instanceof ChoiceValueNode) {
		ChoiceValueNode choiceValue = (ChoiceValueNode)func;
		if (choiceValue.isDefault()) {
		    return i;
		}
	    }
	}
	return -1;
    }

}
