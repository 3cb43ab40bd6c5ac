/*
 * Implements the Trim function, which takes any number of arguments. Each argument is evaluated as
 * a string and passed through StringUtils.strip, and the stripped pieces are joined in argument
 * order with no separator.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrimNode extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(TrimNode.class);

    public TrimNode()
    {
        this(null);
    }

    public TrimNode(BaseTypeNode type)
    {
        super(type);
        setReturnType(2);
        setName("Trim");
        setHelpId("func_trim");
        _variableArgs = true;
    }

    @Override
    public Object execute(int type, ExprNode exprNode, ExprNode userFuncExpr,
            ExecuteContext context)
    {
        ExprNode childNode;
        int childCount = exprNode.getArgCount(userFuncExpr);
        // With no arguments the result is an empty string, never null.
        if (childCount == 0) { return ""; } //$NON-NLS-1$
        // With one argument, the strip result is returned directly, without going through a
        // buffer.
        if (childCount == 1)
        {
            childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
            return StringUtils.strip((String) childNode.execute(
                    2, userFuncExpr, context));
        }
        // Example: with three arguments, the result is strip(arg0) + strip(arg1) + strip(arg2), in
        // that order.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < childCount; i++)
        {
            childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
            sb.append(StringUtils.strip((String) childNode.execute(
                    2, userFuncExpr, context)));
        }

        return sb.toString();
    }
}
