/*
 * Base for value nodes: generation checks the inherited expression for attention problems, then
 * delegates to the subclass hook computeNodeValueExpr and returns the context that hook gives
 * back.
 */
package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CodeGenValueNodeImpl extends CodeGenExprNodeImpl
        implements CodeGenValueNode
{
    private static final Logger _log = LoggerFactory.getLogger(CodeGenValueNodeImpl.class);

    public CodeGenValueNodeImpl(BaseTypeNode parent)
    {
        super(parent);
        _nodeType = "Value";
    }

    protected GenerateCallContext generateSubclass(CodeGenContext context,
                                                   GenerateCallContext gcc)
    {
        // A null expression skips the attention check but is still passed to the hook, so
        // implementations must accept null.
        if (_exprNode != null) {
            _exprNode.checkNeedsAttention(context._codeGen._results);
        }
        gcc = computeNodeValueExpr(context, _exprNode, gcc);
        return gcc;
    }

    /**
     * Its returned context replaces the caller's.
     */
    abstract protected GenerateCallContext computeNodeValueExpr(CodeGenContext context,
                                                                ExprNode exprNode,
                                                                GenerateCallContext gcc);

}
