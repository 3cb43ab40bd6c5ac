/*
 * Declares the ConcatFirstPresentValue function, which takes variable arguments of type code 2 and
 * returns code 2. All evaluation behaviour comes from FuncNodeImpl, because nothing here overrides
 * it.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConcatFirstPresentNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(ConcatFirstPresentNode.class);

    public static final String HELP_CONTEXT = "func_concatfirstpresent";

    public ConcatFirstPresentNode()
    {
	this(null);
    }

    public ConcatFirstPresentNode(BaseTypeNode parent)
    {
	super(parent);

	setName("ConcatFirstPresentValue");
	setHelpId(HELP_CONTEXT);
	setVarArgType(2);
	setReturnType(2);
    }

}
