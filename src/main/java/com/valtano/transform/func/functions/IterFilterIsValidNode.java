/*
 * The "IsValid" filter has a fixed argument list, and its input map element is taken from the
 * nearest enclosing loop expression rather than from its own arguments.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterFilterIsValidNode extends IterFilterNode
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IterFilterIsValidNode.class);

    public IterFilterIsValidNode()
    {
        this(null);
    }

    public IterFilterIsValidNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
        setName("IsValid");
        
        setHelpId("func_iterfilterisvalid");
        
        setReturnType(1);

        // Turns off variable arguments that the filter base may allow.
        setVariableArgs(false);
    }

    /**
     * Starts at the parent expression and climbs parents until one whose function is an
     * `IterNode`, then asks that iterator for its map element; this requires an iterator
     * expression somewhere above this one.
     */
    public MapElemNode getInputMapElem(ExprNode inExprNode,
                                       ExprNode inUserFuncExpr)
    {

        // Walk up to the enclosing iterator expression
        ExprNode lookExprNode = (ExprNode)inExprNode.getParentBaseNode();
        while (!(lookExprNode.getFunc() instanceof IterNode))
            lookExprNode = (ExprNode)lookExprNode.getParentBaseNode();

        ExprNode iterExpr = lookExprNode;
        IterNode iterNode = (IterNode)iterExpr.getFunc();
        return iterNode.getMapElem(iterExpr, inUserFuncExpr);
    }

}
