/*
 * Masking node whose behavior is selected by an ordinal into
 * RuntimeMaskingSupport.GenerateFunction. That enum entry supplies the FunctionType used by the
 * inherited execute(Object), and the ordinal itself is sent as the single additional runtime
 * parameter. The ordinal is exported before the superclass properties and imported in the same
 * order, and it appears in the property sheet alongside the inherited entries.
 */
package com.valtano.transform.func.functions.masking;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;
import java.io.IOException;

import org.talend.transform.dataquality.datamasking.FunctionType;
import org.talend.transform.runtime.common.RuntimeMaskingSupport;

public class GenerateNode extends DataMaskingNode {

    public static final String ARG_GEN_FUNCTION = "generateFunction";

    /**
     * Index into GenerateFunction.values(); the default 0 selects the first entry, and an index
     * outside the array makes getFunctionType throw ArrayIndexOutOfBoundsException.
     */
    private int _generateFunction;

    public static final String ARG_VALUE = "Value";

    public GenerateNode(final BaseTypeNode type) {
        super(type);

        setName("Generate");

        setHelpId("func_generate");
        setReturnType(2);

        FuncArgNode.createArg(this, ARG_VALUE, 2, true, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object execute(final int type, final ExprNode exprNode, final ExprNode userFuncExpr,
            final ExecuteContext context) {
        // The evaluated argument is passed uncast, so execute(Object) dispatches on whatever class
        // the child returns.
        final ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
        return this.execute(childNode.execute(2, userFuncExpr, context));
    }

    public int getGenerateFunction() {
        return _generateFunction;
    }

    public void setGenerateFunction(final int generateFunction) {
        _generateFunction = generateFunction;
    }

    @Override
    public void doExport(final ImportExportContext context) throws IOException {
        // Written before the superclass properties, matching the read order in doImportProperties.
        context.exportPropInt(_generateFunction, ARG_GEN_FUNCTION);

        super.doExport(context);
    }

    @Override
    public void doImportProperties(final ImportExportContext context) throws IOException {
        // A file written without a selection reads 0, the first generate function.
        _generateFunction = context.importPropInt(ARG_GEN_FUNCTION);

        super.doImportProperties(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuntimeFunctionName() {
        return "generate";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getArgumentCount() {
        return 1;
    }

    private RuntimeMaskingSupport.GenerateFunction getGenFunction(final int ordinal) {
        // values() returns the constants in declaration order, so stored ordinals depend on that
        // order staying fixed.
        return RuntimeMaskingSupport.GenerateFunction.values()[ordinal];
    }

    @Override
    public FunctionType getFunctionType() {
        return getGenFunction(_generateFunction).getFunctionType();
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

    public static RuntimeMaskingSupport.GenerateFunction[] getGenerateFunctions() {
        return RuntimeMaskingSupport.GenerateFunction.values();
    }

    @Override
    public String[] getAdditionalFuncParameters() {
        // Replaces the base behavior, so the ordinal is sent as a decimal string (2 becomes "2")
        // and the mask value is never included.
        return new String[] {String.valueOf(_generateFunction)};
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors() {
        // Property sheet entries
        final PropertyDescriptor[] pd = new PropertyDescriptor[] {PropertySupport.createPropertyDescriptor(getClass(), ARG_GEN_FUNCTION,
                new Object[] {"displayName",
                    "Generate Function"}),};

        // The generate-function entry is placed ahead of the inherited mask-value entry.
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

}
