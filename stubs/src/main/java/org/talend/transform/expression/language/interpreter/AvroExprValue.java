// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language.interpreter;

import java.math.BigDecimal;

import org.talend.transform.common.utils.StringUtils;

/**
 * A value of the expression language: null, Boolean, Integer, Long, Float, Double, BigDecimal or String.
 */
public class AvroExprValue {

    private final Object _value;

    public AvroExprValue(Object value) {
        _value = value;
    }

    /** The value of a literal's image read as an instance of type; a string keeps its quotes. */
    public AvroExprValue(String image, Class<?> type) {
        if (type == Long.class) {
            _value = Long.valueOf(image);
        } else if (type == Double.class) {
            _value = Double.valueOf(image);
        } else if (type == Boolean.class) {
            _value = Boolean.valueOf(image);
        } else {
            _value = image;
        }
    }

    /** s without one pair of enclosing single or double quotes; s itself when it has none. */
    public static String unQuote(String s) {
        return StringUtils.removeQuotes(s);
    }

    public boolean isNull() {
        return _value == null;
    }

    public boolean isBoolean() {
        return _value instanceof Boolean;
    }

    public boolean isInteger() {
        return _value instanceof Integer;
    }

    public boolean isLong() {
        return _value instanceof Long;
    }

    public boolean isFloat() {
        return _value instanceof Float;
    }

    public boolean isDouble() {
        return _value instanceof Double;
    }

    public boolean isBigDecimal() {
        return _value instanceof BigDecimal;
    }

    public boolean isString() {
        return _value instanceof String;
    }

    public boolean booleanValue() {
        return (Boolean) _value;
    }

    public int intValue() {
        return ((Number) _value).intValue();
    }

    public long longValue() {
        return ((Number) _value).longValue();
    }

    public float floatValue() {
        return ((Number) _value).floatValue();
    }

    public double doubleValue() {
        return ((Number) _value).doubleValue();
    }

    public String stringValue() {
        return String.valueOf(_value);
    }
}
