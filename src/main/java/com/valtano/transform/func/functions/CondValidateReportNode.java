/*
 * Extends ValidateReportNode with a leading Condition argument of type code 1, and returns code 1.
 * The data argument therefore moves to the second position.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CondValidateReportNode
    extends ValidateReportNode
{
    private static final Logger _log = LoggerFactory.getLogger(CondValidateReportNode.class);

    public final static String HELP_CONTEXT = "func_condvalidatereport";

    public CondValidateReportNode()
    {
	this(null);
    }

    public CondValidateReportNode(BaseTypeNode parent)
    {
	super(parent);
	setName("CondValidateReport");
	setHelpId(HELP_CONTEXT);
	setReturnType(1);
    }

    public void addArgs()
    {
	// The condition is created before the inherited arguments so that it takes index 0. This
	// ordering is why getDataArgNumber returns 1.
	FuncArgNode.createArg(this, "Condition", 1);
	super.addArgs();
    }

    public int getDataArgNumber()
    {
	// The first argument is the condition
	return 1;
    }

}
