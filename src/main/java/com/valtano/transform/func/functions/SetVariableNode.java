/*
 * Implements SetVariable: execute evaluates its single Value argument as a string and stores it
 * through RuntimeSupport.setVariable. The variable name comes from the inherited getVariableName,
 * and execute itself returns null.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetVariableNode extends VariableNode
{
    private static final Logger _log = LoggerFactory.getLogger(SetVariableNode.class);

    public static final String ARG_VALUE = "Value";

    public SetVariableNode()
    {
        this(null);
    }

    public SetVariableNode(BaseTypeNode type)
    {
        super(type);
        setName("SetVariable");
        setHelpId("func_setvariable");
        setReturnType(0);
        FuncArgNode.createArg(this, ARG_VALUE, 2);
    }

    /**
     * Reports true because execute writes a runtime variable rather than only computing a value.
     */
    @Override
    public boolean isHasSideEffects()
    {
        return true;
    }

    /**
     * Position of the Value argument, the only argument this constructor creates.
     */
    public static final int ARG_VALUE_INDEX = 0;

    @Override
    public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr, ExecuteContext context)
    {
        ExprNode childNode = (ExprNode) exprNode.getArgValue(
                ARG_VALUE_INDEX, userFuncExpr);

        String value = (String) childNode.execute(2,
                userFuncExpr, context);
        // A null result from the argument is passed on as it is.
        RuntimeSupport.setVariable(getVariableName(), value);
        return null;
    }
}
