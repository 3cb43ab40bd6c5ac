/*
 * A constant function that also takes one "Input Value" argument of type code 104 and returns code
 * 104. The ConstNode constructor runs first and sets the data type to 2, so the return type is
 * overridden here but _dataType remains 2.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConstIfBlankNode
    extends ConstNode
{

    private static final Logger _log = LoggerFactory.getLogger(ConstIfBlankNode.class);
	
    public static final String HELP_CONTEXT_IF_BLANK = "func_constifblank";

    public ConstIfBlankNode()
    {
	this(null);
    }

    public ConstIfBlankNode(BaseTypeNode parent)
    {
	super(parent);

	setName("ConstantIfBlank");
	setHelpId(HELP_CONTEXT_IF_BLANK);
	setReturnType(104);

	FuncArgNode.createArg(this, "Input Value", 104);

    }

}
