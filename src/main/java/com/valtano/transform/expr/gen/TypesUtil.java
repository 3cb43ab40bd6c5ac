package com.valtano.transform.expr.gen;

import com.valtano.transform.expr.ExpressionConstants;

import org.talend.transform.expression.language.interpreter.AvroExprValue;

/**
 * Utility to convert rt Java Avro types to intermediary types in the generator
 */
public class TypesUtil {

    /** The VALUE token */
    private static final String VALUE = "value"; //$NON-NLS-1$

    /** The DATA_TYPE token */
    private static final String DATA_TYPE = "dataType"; //$NON-NLS-1$

    /**
     * The constant type reflects the internal TDM function method representation.
     */
    public enum ConstantType {

        // NOTE we do not support DATE,OBJECT and BYTE_ARRAY

        /** No type information because it is undetermined */
        NONE(0),
        /**
         * The numbers are the type codes written into the dataType attribute, not ordinal
         * positions. Reordering constants is harmless, but changing a number changes the generated
         * text.
         */
        BOOLEAN(1),
        FLOAT(20),
        DOUBLE(21),
        INTEGER(12),
        LONG(13),
        BIG_DECIMAL(22),
        STRING(2);

        /**
         * @param tdmType the tdm value
         */
        ConstantType(int tdmType) {
            this.tdmType = tdmType;
        }

        /**
         * Returns the tdmType.
         *
         * @return tdmType
         */
        public int getTdmType() {
            return this.tdmType;
        }

        /**
         * TDM value
         */
        private int tdmType;
    }

    /**
     * Convert a Logical type constant to a TDM function parameter
     *
     * @param value the object value to convert
     * @param buffer the buffer to append the constant to
     */
    public static void populateConstant(AvroExprValue value, StringBuffer buffer) {
        // For an int 5 this appends [value="5",dataType="12"]. A null value also gets ,null=
        // followed by the double-quoted true.
        buffer.append("["); //$NON-NLS-1$
        buffer.append(VALUE);
        buffer.append("="); //$NON-NLS-1$

        buffer.append(getConstantValue(value));

        buffer.append(","); //$NON-NLS-1$
        buffer.append(DATA_TYPE);
        buffer.append("="); //$NON-NLS-1$

        buffer.append(getDataType(value));
        if (value.isNull()) {
            buffer.append(","); //$NON-NLS-1$
            buffer.append("null"); //$NON-NLS-1$
            buffer.append("="); //$NON-NLS-1$
            buffer.append(ExpressionConstants.doubleQuoted("true")); //$NON-NLS-1$
        }
        buffer.append("]"); //$NON-NLS-1$
    }

    /**
     * Get the string representation of a value
     *
     * @param value the value to represent
     * @return the string representation of the value
     */
    public static String getConstantValue(AvroExprValue value) {
        // The tests run in order and the first match wins. The result is always wrapped in double
        // quotes, for example "2.5" for a double.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\""); //$NON-NLS-1$

        if (value.isBoolean()) {
            buffer.append(value.booleanValue());
        } else if (value.isFloat()) {
            buffer.append(value.floatValue());
        } else if (value.isDouble()) {
            buffer.append(value.doubleValue());
        } else if (value.isInteger()) {
            buffer.append(value.intValue());
        } else if (value.isLong()) {
            buffer.append(value.longValue());
        } else if (value.isBigDecimal()) {
            buffer.append(value.stringValue());
        } else if (value.isNull()) {
            buffer.append(""); //$NON-NLS-1$
        } else if (value.isString()) {
            // The string's own surrounding quotes are removed first so the outer quotes are not
            // doubled.
            buffer.append(ExpressionUtil.removeQuotes(value.stringValue()));
        }
        buffer.append("\""); //$NON-NLS-1$

        return buffer.toString();
    }

    /**
     * Get the dataType attribute
     *
     * @param value the value to get the type of
     * @return the dataType attribute
     */
    public static String getDataType(AvroExprValue value) {

        // Stays NONE, written as "0", when no test matches, which includes a null value.
        ConstantType type = ConstantType.NONE;
        if (value.isBoolean()) {
            type = ConstantType.BOOLEAN;
        } else if (value.isFloat()) {
            type = ConstantType.FLOAT;
        } else if (value.isDouble()) {
            type = ConstantType.DOUBLE;
        } else if (value.isInteger()) {
            type = ConstantType.INTEGER;
        } else if (value.isLong()) {
            type = ConstantType.LONG;
        } else if (value.isBigDecimal()) {
            type = ConstantType.BIG_DECIMAL;
        } else if (value.isString()) {
            type = ConstantType.STRING;
        }

        // The code is quoted like the value, so a double yields "21".
        return new StringBuilder("\"").append(Integer.toString(type.getTdmType())).append("\"").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

}
