// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

/**
 * Conversion of a structure from one of its representations to another.
 */
public class StructConverter {

    /**
     * The path that names the conversion of a structure between two representations: the
     * structure path without its extension, then "_in_to_out", e.g. "/p/Structures/Order_CSV_to_JSON".
     */
    public static String getRepToRepStructPath(String structPath, String inRepName, String outRepName) {
        int dot = structPath.lastIndexOf('.');
        String path = dot > structPath.lastIndexOf('/') ? structPath.substring(0, dot) : structPath;
        return path + "_" + inRepName + "_to_" + outRepName;
    }
}
