/*
 * Implements the "EnclosingContext" function, which takes one required argument and returns the
 * iterator type. `getContextIter` resolves that argument and accepts it only as a map element
 * reference. While the expression still needs attention, its tree label becomes a prompt to add an
 * output map element.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterContextEnclosingNode extends IterContextNode
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IterContextEnclosingNode.class);

    public IterContextEnclosingNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
        setName("EnclosingContext");
        setHelpId("func_itercontextenclosing");
        // Argument and return types are set after the superclass constructor, so they override
        // whatever it set.
        setVarArgType(268435456);
        setReturnType(IterNode.ITER_RETURN_TYPE);
        setRequiresArg(true);
    }

    /**
     * Resolves argument 0 in the context of the given user function expression; a null result or
     * any node that is not an `ExprMapElemRefNode` gives null, so callers must handle a missing
     * context.
     */
    ExprMapElemRefNode getContextIter(ExprNode inExprNode, ExprNode inUserFuncExpr)
    {
        ExprNode outContext = (ExprNode)inExprNode.getArgValue(0, inUserFuncExpr);
        if (outContext == null || !(outContext instanceof ExprMapElemRefNode))
        {
            return null;
        }
        return (ExprMapElemRefNode)outContext;
    }

    public String exprTreeDisplayString(ExprNode inExprNode)
    {
        // A positive `needsAttention` count swaps the normal label for a prompt with this
        // function's name bound in.
        if (inExprNode.needsAttention() > 0)
        {
            return NLS.bind(Messages.IterContextEnclosingNode_AddOutputMapElem,
                              getName());
        }
        return super.exprTreeDisplayString(inExprNode);
    }

}
