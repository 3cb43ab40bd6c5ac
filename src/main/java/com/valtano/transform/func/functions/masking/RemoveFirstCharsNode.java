/*
 * Removes leading characters through the REMOVE_FIRST_CHARS masking function. The count is kept as
 * text and normalized by getRemoveLength before it is sent as the single additional runtime
 * parameter. It is exported and imported under its own key ahead of the inherited mask value, and
 * an import leaves the default "1" when the key is absent.
 */
package com.valtano.transform.func.functions.masking;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertySupport;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.util.StringUtils;

import java.beans.PropertyDescriptor;
import java.io.IOException;

import org.talend.transform.dataquality.datamasking.FunctionType;

public class RemoveFirstCharsNode extends DataMaskingNode {

    public static final String ARG_VALUE = "Value";

    public static final String ARG_REMOVELENGTH = "removeLength";

    /**
     * Kept as text so that any user input can be stored; it is normalized only when read through
     * getRemoveLength.
     */
    private String _removeLength;

    public RemoveFirstCharsNode(final BaseTypeNode type) {
        super(type);

        setName("RemoveFirstChars");

        setHelpId("func_removefirstchars");
        setReturnType(2);

        _removeLength = "1";

        FuncArgNode.createArg(this, ARG_VALUE, 2);
    }

    /**
     * This getter also rewrites the field. An empty value, or one containing "-" or rejected by
     * StringUtils.isNumeric, becomes "0", and values above Integer.MAX_VALUE are clamped. For
     * example, "-3" gives "0" and "99999999999" gives "2147483647". Null is returned as is.
     */
    public String getRemoveLength() {
        if (_removeLength != null) {
            if (_removeLength.isEmpty() || _removeLength.contains("-") || !StringUtils.isNumeric(_removeLength)) {
                _removeLength = "0";
            } else {
                // Parsing as double rather than int lets values beyond the int range be compared
                // instead of overflowing.
                final double lengthValue = Double.valueOf(_removeLength.trim());
                if (lengthValue > Integer.MAX_VALUE) {
                    _removeLength = String.valueOf(Integer.MAX_VALUE);
                }
            }
        }

        return _removeLength;
    }

    public void setRemoveLength(final String removeLength) {
        _removeLength = removeLength;
    }

    @Override
    public void doExport(final ImportExportContext context) throws IOException {
        // Exports the raw field, so a value that has not yet been normalized is written as
        // entered.
        context.exportPropString(_removeLength, ARG_REMOVELENGTH);

        super.doExport(context);
    }

    @Override
    public void doImportProperties(final ImportExportContext context) throws IOException {
        // A file written without a remove length keeps the default.
        if (context.propExists(ARG_REMOVELENGTH)) {
            _removeLength = context.importPropString(ARG_REMOVELENGTH);
        }

        super.doImportProperties(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRuntimeFunctionName() {
        return "removeFirstChars";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getArgumentCount() {
        return 1;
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

    @Override
    public FunctionType getFunctionType() {
        // Unlike GenerateNode, the function type is fixed and does not depend on any stored
        // setting.
        return FunctionType.REMOVE_FIRST_CHARS;
    }

    @Override
    public String[] getAdditionalFuncParameters() {
        // Reads through getRemoveLength so the value is always normalized.
        return new String[] {getRemoveLength()};
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors() {
        // Property sheet entries
        final PropertyDescriptor[] pd = new PropertyDescriptor[] {PropertySupport.createPropertyDescriptor(getClass(), ARG_REMOVELENGTH,
                new Object[] {"displayName",
                    "Remove Length"}),};

        // The remove-length entry comes before the inherited mask-value entry.
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

}
