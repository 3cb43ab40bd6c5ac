// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.common.utils;

import java.util.Objects;

public class StringUtils {

    /** Null-safe equality: two nulls are equal. */
    public static boolean equals(String s1, String s2) {
        return Objects.equals(s1, s2);
    }

    /** s without one pair of enclosing double or single quotes; s itself when it has none. */
    public static String removeQuotes(String s) {
        if (s != null && s.length() >= 2) {
            char c = s.charAt(0);
            if ((c == '"' || c == '\'') && s.charAt(s.length() - 1) == c) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }
}
