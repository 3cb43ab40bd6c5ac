/*
 * Wraps Math.abs as a named function node that has a help id and a fixed return type code; a null
 * input gives a null result instead of an error.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Return the absolute value of the number.
 */
public class AbsNode
    extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(AbsNode.class);
    
    final static public String HELP_CONTEXT = "func_abs";

    /**
     * Constructor with no coerce type
     */
    public AbsNode()
    {
        this(null);
    }

    /**
     * Constructor with coerce type
     */
    public AbsNode(BaseTypeNode paramType)
    {
        super(paramType);

        setName("Abs");
        setHelpId(HELP_CONTEXT);

        setReturnType(101);
    }

    /**
     * Returns the magnitude, e.g. -7 gives 7; Integer.MIN_VALUE has no positive int counterpart,
     * so Math.abs returns it unchanged and still negative.
     */
    public Object execute(Integer value)
    {
        if (value != null)
            return Math.abs(value.intValue());
        return null;
    }
}
