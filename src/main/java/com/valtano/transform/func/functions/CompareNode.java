/*
 * Implements a two-value comparison whose operator is held as one ExprParser code in _comparison.
 * fixupCompareFunc renames the node to match that code. execute evaluates the first bound child of
 * each argument, the second with the first one's type, and maps compareTo onto a Boolean. doExport
 * and doImportProperties write and read the operator in the same versioned order before handing
 * off to the superclass. A node left at UNSPECIFIED reports code 3000 from needsAttention.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareNode
    extends FuncNodeImpl
{

    private static final Logger _log = LoggerFactory.getLogger(CompareNode.class);
	
    public final static String FIRST_VALUE = "First Value";

    public final static String SECOND_VALUE = "Second Value";

    public final static int UNSPECIFIED = 0;

    public final static String COMPARISON = "comparison";

    /**
     * Holds one of the six ExprParser comparison codes, or UNSPECIFIED (0) until one is chosen.
     */
    protected int _comparison;

    private static final int CURRENT_VERSION = 1;

    public CompareNode()
    {
	this(null);
    }

    public CompareNode(BaseTypeNode parent)
    {
	super(parent);

	setReturnType(1);

	FuncArgNode.createArg(this, FIRST_VALUE, 104);
	FuncArgNode.createArg(this, SECOND_VALUE, 104);

    }


    public int getComparison()
    {
	return _comparison;
    }

    public void setComparison(int argComparison)
    {
	_comparison = argComparison;
    }

    public int needsAttention()
    {

	if (_comparison == UNSPECIFIED) {
	    // Any nonzero result means the node still needs setup. 3000 is the code reported for a
	    // missing operator.
	    return 3000;
	}

	return 0;
    }

    /**
     * Fixes up the function node based on the comparison; changes the name and
     * the comparison.
     * 
     * @param exprNode
     */
    public void fixupCompareFunc(ExprNode exprNode)
    {
	// A code outside the six cases leaves the name unchanged, but the current name is still copied
	// into the tree below.
	switch (_comparison) {
	case ExprParser.EQUAL:
	    setName("Equal");
	    setComparison(ExprParser.EQUAL);
	    break;

	case ExprParser.NOT_EQUAL:
	    setName("NotEqual");
	    setComparison(ExprParser.NOT_EQUAL);
	    break;

	case ExprParser.GREATER:
	    setName("Greater");
	    setComparison(ExprParser.GREATER);
	    break;

	case ExprParser.GREATER_EQUAL:
	    setName("GreaterOrEqual");
	    setComparison(ExprParser.GREATER_EQUAL);
	    break;

	case ExprParser.LESSER:
	    setName("Lesser");
	    setComparison(ExprParser.LESSER);
	    break;

	case ExprParser.LESSER_EQUAL:
	    setName("LesserOrEqual");
	    setComparison(ExprParser.LESSER_EQUAL);
	    break;
	}
	// Change the name in the tree
	exprNode.setName(getName());
    }

    public Object execute(int returnType, ExprNode thisNode, ExprNode execContext, ExecuteContext runtimeContext)
    {
	// Each argument is a holder node. Its first child is the real expression, and an argument with
	// no children counts as unbound and yields null.
	ExprNode exprArg = (ExprNode)thisNode.getArgValue(0, execContext);
	int argCount = exprArg.getArgCount(execContext);

	if (argCount == 0) {
	    // The argument is not bound at all
	    return null;
	}

	// Use the first in the arg list
	exprArg = (ExprNode)exprArg.getChildAt(0);

	// The first value's return type is reused for the second evaluation, so both compareTo
	// operands are produced as the same type.
	int exprRetType = exprArg.getReturnType();
	Comparable object1 = (Comparable)exprArg.execute(exprRetType, execContext, runtimeContext);

	// Evaluate the second argument
	exprArg = (ExprNode)thisNode.getArgValue(1, execContext);

	argCount = exprArg.getArgCount(execContext);
	if (argCount == 0) {
	    // The argument is not bound at all
	    return null;
	}
	// Use the first in the arg list
	exprArg = (ExprNode)exprArg.getChildAt(0);

	Comparable object2 = (Comparable)exprArg.execute(exprRetType, execContext, runtimeContext);

	if (object1 == null || object2 == null) {
	    // No comparison is possible without both values
	    return null;
	}

	// For example, compareTo giving -3 under GREATER_EQUAL returns false, and under LESSER it
	// returns true. Only the sign matters, not the size.
	int compareResult = object1.compareTo(object2);
	switch (getComparison()) {

	case ExprParser.EQUAL:
	    return new Boolean(compareResult == 0);

	case ExprParser.NOT_EQUAL:
	    return new Boolean(compareResult != 0);

	case ExprParser.GREATER:
	    return new Boolean(compareResult > 0);

	case ExprParser.GREATER_EQUAL:
	    return new Boolean(compareResult >= 0);

	case ExprParser.LESSER:
	    return new Boolean(compareResult < 0);

	case ExprParser.LESSER_EQUAL:
	    return new Boolean(compareResult <= 0);
	}

	// This should not happen
	Util.impossible("Invalid comparison type: " + getComparison());
	return null;
    }

    protected PropertyDescriptor[] setupPropDescriptors()
    {
	PropertyDescriptor pd[] = { PropertySupport.createPropertyDescriptor(this.getClass(),
									     COMPARISON,
									     new Object[] {
										 "displayName", "Comparison",
										 "compareOperator", Boolean.TRUE,
										 "transient", Boolean.TRUE
	    })
	};

	return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    public String exprTreeDisplayString(ExprNode exprNode)
    {
	// This display assumes the operator was already set. An unconfigured node reaches
	// Util.impossible instead of a label.
	if (exprNode.needsAttention() > 0) {
	    Util.impossible("Should not need attention");
	}

	return (getName());
    }

    public void doExport(ImportExportContext context)
	throws IOException
    {
	int version = CURRENT_VERSION;

	// The version is written before the operator, and doImportProperties reads them in this same
	// order.
	context.exportVersion(NodeTypeNumbers.FUNC_COMPARENODE, version);

	if (version >= 1) {
	    context.exportPropInt(_comparison, COMPARISON);
	}

	super.doExport(context);
    }

    public void doImportProperties(ImportExportContext context)
	throws IOException
    {
	int version = context.importVersion(NodeTypeNumbers.FUNC_COMPARENODE, CURRENT_VERSION);
	// When the stored version is below 1, no operator is read and _comparison keeps its current
	// value.
	if (version >= 1) {
	    _comparison = context.importPropInt(COMPARISON);
	}

	super.doImportProperties(context);
    }

}
