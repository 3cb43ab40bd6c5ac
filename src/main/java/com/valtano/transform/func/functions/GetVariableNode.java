/*
 * Defines a function that returns a variable's value through RuntimeSupport.getVariable, using the
 * name from VariableNode's getVariableName. It adds only its own name and help id to what
 * VariableNode sets up.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetVariableNode extends VariableNode
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(GetVariableNode.class);

    public GetVariableNode()
    {
        this(null);
    }

    public GetVariableNode(BaseTypeNode parent)
    {
        super(parent);
        setName("GetVariable");
        setHelpId("func_getvariable");
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {
        return RuntimeSupport.getVariable(getVariableName());
    }

}
