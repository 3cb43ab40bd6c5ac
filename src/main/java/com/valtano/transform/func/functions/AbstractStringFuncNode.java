package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

/**
 * A function that just performs a transformation on a string value.
 */
public abstract class AbstractStringFuncNode
    extends FuncNodeImpl
{

    /**
     * Creates exactly one fixed argument. Turning off variable arguments stops more from being
     * added, and the argument is not required.
     */
    protected AbstractStringFuncNode(BaseTypeNode paramType)
    {
        super(paramType);
        
        FuncArgNode.createArg(this, "Input Value", 2);

        _variableArgs = false;
        _requiresArg = false;
    }

    public Object execute(int nodeType,
                          ExprNode enclosingNode,
                          ExprNode definingNode,
                          ExecuteContext ec)
    {
        // Get the input string
        ExprNode argNode = (ExprNode)enclosingNode.getArgValue(0, definingNode);

        // The argument is evaluated as node type 2 and cast to String. A non-String result throws
        // ClassCastException.
        String text = (String)argNode.execute(2, definingNode, ec);

        // Subclasses receive the evaluated value as is, so they must handle whatever the argument
        // yields, including null.
        return execute(text);

    }

    /**
     * Performs the transformation on the string value of the argument.
     */
    protected abstract String execute(String text);
}
