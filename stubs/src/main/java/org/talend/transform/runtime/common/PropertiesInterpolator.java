// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.common;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces ${name} references in a text.
 */
public class PropertiesInterpolator {

    private static final Pattern REF = Pattern.compile("\\$\\{([^}]+)\\}");

    /** Replaces references by Java system properties, else environment variables. */
    public static String replace(String text) {
        return replace(null, text);
    }

    /**
     * Replaces references by the given properties first, then Java system properties, then
     * environment variables; unknown references stay as they are. Null text gives null.
     */
    public static String replace(Map<String, Object> properties, String text) {
        if (text == null) {
            return null;
        }
        Matcher m = REF.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            Object value = properties != null ? properties.get(name) : null;
            if (value == null) {
                value = System.getProperty(name, System.getenv(name));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(value != null ? value.toString() : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
