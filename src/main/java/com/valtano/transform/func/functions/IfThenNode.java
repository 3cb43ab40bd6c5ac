/*
 * Defines a conditional function with Condition and Then arguments. execute evaluates the
 * condition as a Boolean and, when it is true, evaluates Then with the caller's instruction. When
 * it is false, execute evaluates a third argument if there is one, which IfThenElseNode adds, and
 * otherwise returns null.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IfThenNode extends FuncNodeImpl
{
    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(IfThenNode.class);
    
    public IfThenNode()
    {
        this(null);
    }

    public IfThenNode(BaseTypeNode parent)
    {
        super(parent);
        setName("IfThen");
        setHelpId("func_ifthen");
        setReturnType(104);
        // Argument order matters: execute reads Condition at index 0 and Then at index 1, and any
        // added Else must come third.
        FuncArgNode.createArg(this, "Condition", 1);
        FuncArgNode.createArg(this, "Then", 104);
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {

        ExprNode argExpr = (ExprNode) parentExpr.getArgValue(0, mainFuncExpr);

        Boolean result = (Boolean) argExpr.execute(1,
            mainFuncExpr, context);

        if (result) {
            // Then clause
            argExpr = (ExprNode) parentExpr.getArgValue(1, mainFuncExpr);
            // Only the chosen branch is evaluated, and it receives the caller's instruction rather
            // than a fixed one.
            return argExpr.execute(instruction, mainFuncExpr, context);
        } else {
            // Else clause
            if (parentExpr.getArgCount(mainFuncExpr) == 3) {
                argExpr = (ExprNode) parentExpr.getArgValue(2, mainFuncExpr);
                return argExpr.execute(instruction, mainFuncExpr, context);
            } else {
                // With only Condition and Then present, a false condition yields null.
                return null;
            }
        }
    }

}
