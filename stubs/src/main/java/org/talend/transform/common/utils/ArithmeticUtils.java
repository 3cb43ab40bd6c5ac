// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class ArithmeticUtils {

    /**
     * Rounds a decimal number to scale digits after the point. roundMode names a
     * java.math.RoundingMode ("HALF_UP", "Half Up"...), HALF_DOWN when null or empty; scale is 0
     * when null or empty. A null, empty or "null" value gives null.
     */
    public static BigDecimal round(String value, String scale, String roundMode) {
        if (value == null || value.isEmpty() || "null".equals(value)) {
            return null;
        }
        int sc = scale == null || scale.trim().isEmpty() ? 0 : Integer.parseInt(scale.trim());
        RoundingMode mode = roundMode == null || roundMode.trim().isEmpty() ? RoundingMode.HALF_DOWN
            : RoundingMode.valueOf(roundMode.trim().toUpperCase().replace(' ', '_'));
        return new BigDecimal(value.trim()).setScale(sc, mode);
    }
}
