/*
 * Defines a one-argument data-masking function node. The constructor registers its name, help id,
 * return type and single "Value" argument. execute evaluates that argument's expression, casts the
 * result to a string and passes it to the inherited one-string execute. The other overrides report
 * to callers the runtime function name, the masking function type, one argument, and that the mask
 * can be customised.
 */
package com.valtano.transform.func.functions.masking;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.talend.transform.dataquality.datamasking.FunctionType;

public class ReplaceAllNode extends DataMaskingNode {

    public ReplaceAllNode(BaseTypeNode parent) {
        super(parent);
        setName("ReplaceAll");
        setHelpId("func_replaceall");
        setReturnType(2);
        FuncArgNode.createArg(this, ARG_VALUE, 2);
    }

    @Override
    public Object execute(int type,
                          ExprNode exprNode,
                          ExprNode userFuncExpr,
                          ExecuteContext context) {
        ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
        // The argument is evaluated with the same type code the constructor declared for it, so
        // the cast to String relies on that evaluation returning a string.
        return execute((String) childNode.execute(2, userFuncExpr, context));
    }

    @Override
    public boolean isMaskCustomizable() {
        return true;
    }

    @Override
    public String getRuntimeFunctionName() {
        return "replaceAll";
    }

    @Override
    public int getArgumentCount() {
        return 1;
    }

    @Override
    public FunctionType getFunctionType() {
        return FunctionType.REPLACE_ALL;
    }

    @Override
    public int getArgumentType(int argIndex) {
        switch (argIndex) {
        case 0:
            return 2;
        }
        // Any index other than 0 is outside the single declared argument and gets 0.
        return 0;
    }

    public static final String ARG_VALUE = "Value";

}
