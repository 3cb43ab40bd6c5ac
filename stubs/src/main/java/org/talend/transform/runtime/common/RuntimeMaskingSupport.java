// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import org.talend.transform.dataquality.datamasking.FunctionType;
import org.talend.transform.dataquality.datamasking.functions.Function;

/**
 * The masking functions the generated queries call by name: the value to mask, then the
 * function's mask value or argument. Null and empty values stay as they are.
 */
public class RuntimeMaskingSupport {

    /** The functions of the Generate masking function (stored by ordinal). */
    public enum GenerateFunction {
        SAME_FORMAT(FunctionType.GENERATE_SAME_FORMAT);

        private final FunctionType _functionType;

        GenerateFunction(FunctionType functionType) {
            _functionType = functionType;
        }

        public FunctionType getFunctionType() {
            return _functionType;
        }
    }

    protected RuntimeMaskingSupport() {
    }

    private static String mask(FunctionType type, String value, String parameter) {
        Function<String> function = new Function<>(type);
        function.setParameter(parameter);
        return function.generateMaskedRow(value);
    }

    public static String maskEmail(String value) {
        return mask(FunctionType.MASK_EMAIL, value, null);
    }

    public static String maskAddress(String value) {
        return mask(FunctionType.MASK_ADDRESS, value, null);
    }

    /** Replaces every character by mask. */
    public static String replaceAll(String value, String mask) {
        return mask(FunctionType.REPLACE_ALL, value, mask);
    }

    /** Removes the first count characters. */
    public static String removeFirstChars(String value, String count) {
        return mask(FunctionType.REMOVE_FIRST_CHARS, value, count);
    }

    /** Generates a value with the GenerateFunction of the given ordinal. */
    public static String generate(String value, String generateFunction) {
        return mask(GenerateFunction.values()[Integer.parseInt(generateFunction.trim())].getFunctionType(), value, null);
    }
}
