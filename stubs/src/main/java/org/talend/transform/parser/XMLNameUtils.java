// Stand-in for the maker's schema parser library (org.talend.transform.parser), which can't be had; written from this project's callers.
package org.talend.transform.parser;

/** Turns arbitrary names (CSV headers, JSON keys) into XML names. */
public final class XMLNameUtils {

    private XMLNameUtils() {
    }

    /**
     * Replaces each character not allowed at its place in an XML name (NCName: no colon) by
     * _xHHHH_ with its UTF-16 code in hex, and an underscore that would read as such an escape by
     * _x005F_. An empty or null name gives _; valid names come back unchanged.
     */
    public static String escape(String name) {
        if (name == null || name.isEmpty()) {
            return "_";
        }
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            boolean ok = i == 0 ? isNameStart(c) : isNameStart(c) || isNameChar(c);
            if (ok && !(c == '_' && name.startsWith("_x", i) && name.length() > i + 6 && name.charAt(i + 6) == '_')) {
                sb.append(c);
            } else {
                sb.append(String.format("_x%04X_", (int) c));
            }
        }
        return sb.toString();
    }

    private static boolean isNameStart(char c) {
        return c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c >= 0xC0 && c <= 0xD6
                || c >= 0xD8 && c <= 0xF6 || c >= 0xF8 && c <= 0x2FF || c >= 0x370 && c <= 0x37D
                || c >= 0x37F && c <= 0x1FFF || c >= 0x200C && c <= 0x200D || c >= 0x2070 && c <= 0x218F
                || c >= 0x2C00 && c <= 0x2FEF || c >= 0x3001 && c <= 0xD7FF || c >= 0xF900 && c <= 0xFDCF
                || c >= 0xFDF0 && c <= 0xFFFD || Character.isSurrogate(c);
    }

    private static boolean isNameChar(char c) {
        return c == '-' || c == '.' || c >= '0' && c <= '9' || c == 0xB7 || c >= 0x300 && c <= 0x36F
                || c >= 0x203F && c <= 0x2040;
    }
}
