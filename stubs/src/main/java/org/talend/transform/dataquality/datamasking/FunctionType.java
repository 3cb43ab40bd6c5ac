// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.dataquality.datamasking;

import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The masking functions. Each masks the text of a value; for numbers and dates (number true)
 * the text holds only digits, a sign and a decimal point, and only the digits are masked.
 */
public enum FunctionType {

    /** Replaces the part of an email before the '@' by X (all of it when there is no '@'). */
    MASK_EMAIL {
        @Override
        public String mask(String s, boolean number, String parameter, Random random) {
            if (number) {
                return GENERATE_SAME_FORMAT.mask(s, true, parameter, random);
            }
            int at = s.lastIndexOf('@');
            return "X".repeat(at < 0 ? s.length() : at) + (at < 0 ? "" : s.substring(at));
        }
    },

    /**
     * Masks the words of an address: numbers become random digits, other words X, except the
     * kinds of street (Street, Avenue, Road...), which stay.
     */
    MASK_ADDRESS {
        @Override
        public String mask(String s, boolean number, String parameter, Random random) {
            if (number) {
                return GENERATE_SAME_FORMAT.mask(s, true, parameter, random);
            }
            Matcher m = WORD.matcher(s);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String w = m.group();
                m.appendReplacement(sb, STREET_KINDS.contains(w.toLowerCase()) ? w
                    : GENERATE_SAME_FORMAT.mask(w.replaceAll("\\p{L}", "X"), true, parameter, random));
            }
            return m.appendTail(sb).toString();
        }
    },

    /** Removes the first characters; the parameter is how many (default 1). */
    REMOVE_FIRST_CHARS {
        @Override
        public String mask(String s, boolean number, String parameter, Random random) {
            int n = parameter == null || parameter.trim().isEmpty() ? 1 : Integer.parseInt(parameter.trim());
            String sign = number && s.startsWith("-") ? "-" : "";
            String rest = s.substring(sign.length());
            rest = rest.substring(Math.min(Math.max(n, 0), rest.length()));
            return sign + (number && rest.startsWith(".") ? "0" : "") + rest;
        }
    },

    /**
     * Replaces every character by the parameter (default X); in numbers every digit, by the
     * parameter when it is a digit, else by random digits.
     */
    REPLACE_ALL {
        @Override
        public String mask(String s, boolean number, String parameter, Random random) {
            String p = parameter == null || parameter.isEmpty() ? "X" : parameter;
            if (!number) {
                return p.repeat(s.length());
            }
            if (p.length() != 1 || !Character.isDigit(p.charAt(0))) {
                return GENERATE_SAME_FORMAT.mask(s, true, parameter, random);
            }
            return s.replaceAll("\\d", p);
        }
    },

    /** Generates a value of the same format: random digits, upper and lower case letters in place of each. */
    GENERATE_SAME_FORMAT {
        @Override
        public String mask(String s, boolean number, String parameter, Random random) {
            StringBuilder sb = new StringBuilder(s.length());
            for (char c : s.toCharArray()) {
                sb.append(Character.isDigit(c) ? (char)('0' + random.nextInt(10))
                    : Character.isUpperCase(c) && !number ? (char)('A' + random.nextInt(26))
                    : Character.isLowerCase(c) && !number ? (char)('a' + random.nextInt(26)) : c);
            }
            return sb.toString();
        }
    };

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    private static final Set<String> STREET_KINDS = Set.of("street", "st", "avenue", "ave", "road", "rd",
        "boulevard", "blvd", "lane", "ln", "drive", "dr", "court", "ct", "way", "place", "pl", "square", "sq");

    /** The masked text of s; parameter is the function's mask value or argument (may be null). */
    public abstract String mask(String s, boolean number, String parameter, Random random);
}
