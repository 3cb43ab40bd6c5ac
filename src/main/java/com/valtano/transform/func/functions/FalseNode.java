/*
 * Defines a constant function with a fixed, empty argument list that evaluates to Boolean.FALSE
 * whatever instruction, expression or context it is given. The constructor only sets its return
 * type code 1, its name and its help id.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FalseNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(FalseNode.class);

    public FalseNode()
    {
        this(null);
    }

    public FalseNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(1);
        setName("False");
        setHelpId("func_false");
        _variableArgs = false;
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {
        return Boolean.FALSE;
    }

}
