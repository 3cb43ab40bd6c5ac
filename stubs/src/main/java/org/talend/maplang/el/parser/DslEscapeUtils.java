// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.maplang.el.parser;

/**
 * Characters allowed in names, and the escaped form of paths with backquoted segments.
 */
public class DslEscapeUtils {

    /** Letters, digits and '_' may appear unquoted in an HPath segment. */
    public static boolean isSupportedCharacterInHPath(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /** Any character but a control character or a backquote may appear in a (quoted) DSQL name. */
    public static boolean isSupportedCharacterInDsql(char c) {
        return !Character.isISOControl(c) && c != '`';
    }

    /**
     * hpath with each backquoted segment unquoted and its characters unsupported in an HPath written
     * as backslash-u and four hex digits: a.`b c` gives a.b\u0020c. Other text is kept.
     */
    public static String escape(String hpath) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < hpath.length(); i++) {
            char c = hpath.charAt(i);
            if (c == '`') {
                quoted = !quoted;
                continue;
            }
            if (quoted && c == '\\' && i + 1 < hpath.length()) {
                c = hpath.charAt(++i);
            }
            if (quoted && !isSupportedCharacterInHPath(c)) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
