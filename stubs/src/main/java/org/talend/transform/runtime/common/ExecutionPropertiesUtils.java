// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.util.Map;

/**
 * Reads settings of a run from its execution properties.
 */
public class ExecutionPropertiesUtils {

    /** The execution property that asks a writer to write several parts (one per record). */
    public static final String MULTI_PART = "valtano.multipart";

    /** True if the multi-part property is true (a Boolean or the text "true"). */
    public static boolean isMultiPart(Map<String, Object> properties) {
        Object value = properties != null ? properties.get(MULTI_PART) : null;
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
