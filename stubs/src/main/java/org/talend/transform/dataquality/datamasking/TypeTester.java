// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dataquality.datamasking;

import java.util.Date;

/**
 * The Java type numbers of values to mask (0 for null), as FunctionFactory.getFunction takes them.
 */
public class TypeTester {

    public static final int NULL = 0, STRING = 1, INTEGER = 2, LONG = 3, FLOAT = 4, DOUBLE = 5, DATE = 6;

    private static int type(Object value, int type) {
        return value == null ? NULL : type;
    }

    public int getType(String value) {
        return type(value, STRING);
    }

    public int getType(Integer value) {
        return type(value, INTEGER);
    }

    public int getType(Long value) {
        return type(value, LONG);
    }

    public int getType(Float value) {
        return type(value, FLOAT);
    }

    public int getType(Double value) {
        return type(value, DOUBLE);
    }

    public int getType(Date value) {
        return type(value, DATE);
    }
}
