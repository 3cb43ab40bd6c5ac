/*
 * Declares the ConcatLastPresentValue function, which takes variable arguments of type code 2 and
 * returns code 2. All evaluation behaviour comes from FuncNodeImpl, because nothing here overrides
 * it.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcatLastPresentNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(ConcatLastPresentNode.class);

    public static final String HELP_CONTEXT = "func_concatlastpresent";

    public ConcatLastPresentNode()
    {
	this(null);
    }

    public ConcatLastPresentNode(BaseTypeNode parent)
    {
	super(parent);

	setName("ConcatLastPresentValue");
	setHelpId(HELP_CONTEXT);
	setVarArgType(2);
	setReturnType(2);
    }

}
