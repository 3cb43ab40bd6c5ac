/*
 * Implements the "NestedContext" function, with one required argument and the iterator return
 * type. While the expression needs attention, its tree label becomes a prompt to add a loop
 * function; otherwise the inherited label is used.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterContextNestedNode extends IterContextNode
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IterContextNestedNode.class);

    public IterContextNestedNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
        setName("NestedContext");
        setHelpId("func_itercontextnested");
        setVarArgType(268435456);
        setReturnType(IterNode.ITER_RETURN_TYPE);
        setRequiresArg(true);
    }

    public String exprTreeDisplayString(ExprNode inExprNode)
    {
        // Any positive `needsAttention` count replaces the normal label with the prompt, with this
        // function's name bound in.
        if (inExprNode.needsAttention() > 0)
        {
            return NLS.bind(Messages.IterContextNestedNode_AddLoopFunc, getName());
        }
        return super.exprTreeDisplayString(inExprNode);
    }

}
