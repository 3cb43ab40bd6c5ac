// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.expression.language;

/**
 * Names in backquotes (a variable written $`my var`) are escaped; inside them a backslash escapes the
 * next character.
 */
public class ExprLangNameUtils {

    public static boolean isEscaped(String name) {
        return name.length() >= 2 && name.startsWith("`") && name.endsWith("`");
    }

    /** The name without its backquotes and escapes. */
    public static String unescape(String name) {
        return name.substring(1, name.length() - 1).replaceAll("\\\\(.)", "$1");
    }
}
