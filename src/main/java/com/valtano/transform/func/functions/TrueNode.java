/*
 * Implements the True function, which creates no arguments and always returns true whatever the
 * context.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrueNode extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(TrueNode.class);

    public TrueNode()
    {
        this(null);
    }

    public TrueNode(BaseTypeNode type)
    {
        super(type);
        setReturnType(1);
        setName("True");
        setHelpId("func_true");
        _variableArgs = false;
    }

    @Override
    public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr,
            ExecuteContext context)
    {
        // Autoboxed to Boolean.TRUE. No argument expressions are evaluated, so no child
        // expressions run.
        return true;
    }
}
