/*
 * Masks an address string using the library's MASK_ADDRESS function, taking one argument and
 * delegating the work to the inherited execute(Object).
 */
package com.valtano.transform.func.functions.masking;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.talend.transform.dataquality.datamasking.FunctionType;

public class MaskAddressNode extends DataMaskingNode {

    public static final String ARG_VALUE = "Value";

    public MaskAddressNode(final BaseTypeNode type) {
        super(type);

        setName("MaskAddress");

        setHelpId("func_mask_address");
        setReturnType(2);

        FuncArgNode.createArg(this, ARG_VALUE, 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object execute(final int type, final ExprNode exprNode, final ExprNode userFuncExpr,
            final ExecuteContext context) {
        final ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
        // The argument result is cast to String, so a non-String value throws ClassCastException
        // before any masking happens.
        return this.execute((String) childNode.execute(2, userFuncExpr, context));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuntimeFunctionName() {
        return "maskAddress";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getArgumentCount() {
        return 1;
    }

    @Override
    public FunctionType getFunctionType() {
        // Fixed type, so execute(Object) never hits its null-type early return for this node.
        return FunctionType.MASK_ADDRESS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getArgumentType(final int argIndex) {
        if (argIndex == 0) {
            return 2;
        }

        return 0;
    }
}
