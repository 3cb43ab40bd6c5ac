package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.map.MapElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeGenExprNodeImpl extends CodeGenBaseNodeImpl implements
        CodeGenExprNode {

    private static final Logger _log = LoggerFactory
            .getLogger(CodeGenExprNodeImpl.class);

    protected ExprNode _exprNode;

    public CodeGenExprNodeImpl(BaseTypeNode type) {
        super(type);
    }

    @Override
    public ExprNode getExprNode() {
        return _exprNode;
    }

    /**
     * Find iter-index exprs, positional iteration functions, and mark the
     * corresponding CodeGenMapElem nodes that the map elem output is required.
     * iter-index is a good example where loops are not using positional
     * counters, but the specific input must be found.
     * 
     * @param expr
     */
    protected void markIterIndexMapElems(ExprNode expr, CodeGen codegen) {
        if (expr.getFunc() instanceof IterIndexNode) {
            MapElemNode mapElem = CodeGenGenFuncIterImpl.getIterIndexMapElem(
                    expr, null, codegen);

            CodeGenMapElemNode cgMapElem = (CodeGenMapElemNode) codegen._mapElemToCg
                    .get(mapElem);
            if (cgMapElem != null) {
                cgMapElem.setRequiresIterOutput(true);
            }
        }

        int len = expr.getChildCount();
        for (int i = 0; i < len; i++) {
            ExprNode childExpr = (ExprNode) expr.getChildAt(i);
            markIterIndexMapElems(childExpr, codegen);
        }
    }

    /**
     * Sets the exprNode and marks the map elems referenced by iter-index.
     */
    @Override
    public void setExprNode(ExprNode expr, CodeGen codegen) {
        // The expression is stored before marking, and a null expression clears it without any
        // marking.
        this._exprNode = expr;

        if (expr != null) {
            markIterIndexMapElems(expr, codegen);
        }
    }
}
