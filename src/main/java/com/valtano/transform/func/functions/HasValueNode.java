/*
 * Defines a function that tests whether its one input has a value and returns Boolean. Null and
 * blank strings give FALSE, and a string with any non-whitespace character gives TRUE.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HasValueNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(HasValueNode.class);

    public static final String HELP_CONTEXT = "func_hasvalue";

    public HasValueNode()
    {
        this(null);
    }

    public HasValueNode(BaseTypeNode parent)
    {
        super(parent);
        setName("HasValue");
        setHelpId(HELP_CONTEXT);
        setReturnType(1);
        setNeedCheckIterCompat(false);
        // The single input accepts any kind of map element, and execute reads it at index 0.
        FuncArgNode funcArg = FuncArgNode.createArg(this, "Input Value",
                268435458);
        funcArg.setAllowedMapElems(ExprNode.ELEM_ANY);

    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {

        ExprNode arg = (ExprNode) parentExpr.getArgValue(0, mainFuncExpr);

        Object argValue = arg.execute(2,
            mainFuncExpr, context);

        // For example, null gives FALSE, "   " trims to length 0 and gives FALSE, and " a " trims
        // to "a" and gives TRUE.
        if (argValue == null)
            return Boolean.FALSE;

        if (argValue instanceof String) {
            if (((String) argValue).trim().length() > 0)
                return Boolean.TRUE;
            return Boolean.FALSE;
        }

        // Shouldn't get here - we don't know what we got
        Util.impossible("Unsupported type of value: " + argValue + " type: "
                + argValue.getClass());
        // Any other type is reported through Util.impossible; if that call returns, the result is
        // FALSE.
        return Boolean.FALSE;
    }
}
