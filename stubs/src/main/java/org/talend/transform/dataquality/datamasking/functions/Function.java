// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dataquality.datamasking.functions;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.talend.transform.dataquality.datamasking.FunctionType;

/**
 * A masking function applied to values of one Java type (String, Integer, Long, Float, Double
 * or Date). Numbers are masked in their plain decimal text, dates in their yyyyMMddHHmmss text
 * (read back leniently, so masked digits still give a date). Null stays null.
 */
public class Function<T> {

    private final FunctionType _type;

    private final Random _random = new Random();

    private String _parameter;

    public Function(FunctionType type) {
        _type = type;
    }

    /** The mask value or argument of the function (replacement text, count...). */
    public void setParameter(String parameter) {
        _parameter = parameter;
    }

    @SuppressWarnings("unchecked")
    public T generateMaskedRow(T value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            return (T)_type.mask((String)value, false, _parameter, _random);
        }
        if (value instanceof Date) {
            SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
            String s = _type.mask(f.format((Date)value), true, _parameter, _random);
            try {
                return (T)f.parse("0".repeat(Math.max(0, 14 - s.length())) + s);
            } catch (ParseException e) {
                throw new IllegalStateException(e);
            }
        }
        String s = _type.mask(new BigDecimal(value.toString()).toPlainString(), true, _parameter, _random);
        BigDecimal n = s.isEmpty() || s.equals("-") ? BigDecimal.ZERO : new BigDecimal(s);
        Object r = value instanceof Integer ? (Object)n.intValue() : value instanceof Long ? (Object)n.longValue()
            : value instanceof Float ? (Object)n.floatValue() : (Object)n.doubleValue();
        return (T)r;
    }
}
