// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dataquality.datamasking;

import org.talend.transform.dataquality.datamasking.functions.Function;

/**
 * Creates the masking function of a function type for values of a Java type (TypeTester).
 */
public class FunctionFactory {

    /**
     * @throws InstantiationException when there is no function for the Java type
     * @throws IllegalAccessException declared by the library's signature; not thrown here
     */
    public <T> Function<T> getFunction(FunctionType type, int javaType)
        throws InstantiationException, IllegalAccessException {
        if (javaType < TypeTester.NULL || javaType > TypeTester.DATE) {
            throw new InstantiationException("No " + type + " function for Java type " + javaType);
        }
        return new Function<>(type);
    }
}
