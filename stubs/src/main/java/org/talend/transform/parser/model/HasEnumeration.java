// Stand-in for the maker's schema parser library (org.talend.transform.parser.model), which can't be had; written from this project's callers.
package org.talend.transform.parser.model;

import java.util.Map;

/**
 * A type restricted to listed values: value to its documentation (null when none), in schema
 * order; null when the type is not an enumeration.
 *
 * @param <T> the type itself, returned by the fluent adder
 */
public interface HasEnumeration<T> {

    Map<String, String> getEnumeration();

    T addEnumeration(String value, String doc);
}
