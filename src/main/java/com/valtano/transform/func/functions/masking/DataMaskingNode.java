/*
 * Base for masking function nodes. It holds a mask value, persists it, and adds it to the property
 * sheet. It also supplies execute(Object), which subclasses call after evaluating their own
 * argument expression. Subclasses supply the function type, the runtime name and the argument
 * shape. execute(Object) asks the masking library's FunctionFactory for a function matching that
 * type and the value's runtime class, then returns the masked result.
 */
package com.valtano.transform.func.functions.masking;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertySupport;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Date;

import org.talend.transform.dataquality.datamasking.FunctionFactory;
import org.talend.transform.dataquality.datamasking.FunctionType;
import org.talend.transform.dataquality.datamasking.TypeTester;
import org.talend.transform.dataquality.datamasking.functions.Function;

public abstract class DataMaskingNode extends FuncNodeImpl {

    public static final String MASKVALUE = "maskValue";

    protected boolean _maskCustomized = false;
    /**
     * Defaults to "X"; doImportProperties replaces it unconditionally.
     */
    protected String _maskValue = "X";

    public DataMaskingNode(final BaseTypeNode type) {
        super(type);
    }

    public String getMaskValue() {
        return _maskValue;
    }

    public void setMaskValue(final String maskValue) {
        _maskValue = maskValue;
        // Any explicit set marks the mask as customized, even when the value is unchanged.
        _maskCustomized = true;
    }

    @Override
    public void doExport(final ImportExportContext context) throws IOException {
        // The mask value is written before the superclass properties, and doImportProperties reads
        // it back in the same position.
        context.exportPropString(_maskValue, MASKVALUE);

        super.doExport(context);
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors() {
        // Property sheet entries
        final PropertyDescriptor[] pd = new PropertyDescriptor[] {PropertySupport.createPropertyDescriptor(getClass(), MASKVALUE,
                new Object[] {"displayName",
                    "Mask Value"}),};

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    @Override
    public void doImportProperties(final ImportExportContext context) throws IOException {
        _maskValue = context.importPropString(MASKVALUE);

        super.doImportProperties(context);
    }

    /**
     * False here, so getAdditionalFuncParameters returns an empty array unless a subclass
     * overrides either method.
     */
    public boolean isMaskCustomizable() {
        return false;
    }

    public abstract String getRuntimeFunctionName();

    public abstract int getArgumentCount();

    public abstract int getArgumentType(int argIndex);

    public abstract FunctionType getFunctionType();

    public String[] getAdditionalFuncParameters() {
        if (isMaskCustomizable()) {
            // A null mask is sent as "" so the parameter array never holds null.
            return new String[] {_maskValue == null ? "" : _maskValue};
        }

        return new String[0];
    }

    @SuppressWarnings("unchecked")
    protected Object execute(final Object value) {
        final FunctionType functionType = getFunctionType();
        // Without a function type no factory is created and the result is null.
        if (functionType == null) {
            return null;
        }

        Object maskedValue = null;
        try {
            final FunctionFactory fFactory = new FunctionFactory();
            final TypeTester typeTester = new TypeTester();
            // A null input asks the factory for a String function with type index 0 and masks
            // null.
            if (value == null) {
                final Function<String> function = fFactory.getFunction(functionType, 0);
                return function.generateMaskedRow(null);
            }
            // Dispatch compares the exact class, not instanceof, so a Date subclass or a type such
            // as Short or BigDecimal matches no branch and the result stays null.
            final Class<? extends Object> valueClass = value.getClass();
            if (String.class.equals(valueClass)) {
                // TypeTester.getType supplies the type index that selects the factory's variant
                // for this value.
                final Function<String> function = fFactory.getFunction(functionType, typeTester.getType((String) value));
                maskedValue = function.generateMaskedRow((String) value);
            } else if (Integer.class.equals(valueClass)) {
                final Function<Integer> function = fFactory.getFunction(functionType, typeTester.getType((Integer) value));
                maskedValue = function.generateMaskedRow((Integer) value);
            } else if (Long.class.equals(valueClass)) {
                final Function<Long> function = fFactory.getFunction(functionType, typeTester.getType((Long) value));
                maskedValue = function.generateMaskedRow((Long) value);
            } else if (Float.class.equals(valueClass)) {
                final Function<Float> function = fFactory.getFunction(functionType, typeTester.getType((Float) value));
                maskedValue = function.generateMaskedRow((Float) value);
            } else if (Double.class.equals(valueClass)) {
                final Function<Double> function = fFactory.getFunction(functionType, typeTester.getType((Double) value));
                maskedValue = function.generateMaskedRow((Double) value);
            } else if (Date.class.equals(valueClass)) {
                final Function<Date> function = fFactory.getFunction(functionType, typeTester.getType((Date) value));
                maskedValue = function.generateMaskedRow((Date) value);
            }
            System.out.println(maskedValue);
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return maskedValue;
    }

}
