// Stand-in for the maker's HL7 v2 parser (org.talend.transform.hl7v2.parser), which can't be had; written from this project's callers.
package org.talend.transform.hl7v2.parser;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Splits HL7 v2 messages into segments (ended by CR, LF or CRLF), fields, repetitions, components
 * and subcomponents. Each MSH segment sets the delimiters of its message: MSH-1 is the field
 * separator, MSH-2 the component, repetition, escape and subcomponent characters; both are
 * passed as the values of fields 1 and 2. Escape sequences \F\ \S\ \T\ \R\ \E\ are resolved,
 * others are kept as they are.
 */
public class Hl7v2Parser {

    private final char[] _defaults;

    /** field, component, repetition, escape, subcomponent */
    private char[] _delims;

    public Hl7v2Parser() {
        this('|', '^', '~', '\\', '&');
    }

    /** The delimiters of input that does not start its messages with MSH. */
    public Hl7v2Parser(char field, char component, char repetition, char escape, char subComponent) {
        _defaults = new char[] { field, component, repetition, escape, subComponent };
    }

    public void read(BufferedReader reader, Hl7v2ParserHandler handler) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        for (int n; (n = reader.read(buf)) > 0;) {
            sb.append(buf, 0, n);
        }
        String text = sb.toString();
        _delims = _defaults.clone();
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\r' || text.charAt(i) == '\n') {
                if (i > start && !text.substring(start, i).isBlank()) {
                    segment(text.substring(start, i), start, handler);
                }
                start = i + 1;
            }
        }
    }

    private void segment(String s, long pos, Hl7v2ParserHandler handler) {
        int i = 0;
        if (s.startsWith("MSH") && s.length() > 3) {
            char field = s.charAt(3);
            int end = s.indexOf(field, 4);
            String enc = s.substring(4, end < 0 ? s.length() : end);
            for (int k = 0; k < 4; k++) {
                _delims[k + 1] = k < enc.length() ? enc.charAt(k) : _defaults[k + 1];
            }
            _delims[0] = field;
            handler.startSegment("MSH", pos);
            value(String.valueOf(field), pos + 3, handler);
            value(enc, pos + 4, handler);
            i = end < 0 ? s.length() : end;
        } else {
            i = s.indexOf(_delims[0]) < 0 ? s.length() : s.indexOf(_delims[0]);
            handler.startSegment(s.substring(0, i), pos);
        }
        while (i < s.length()) {
            int end = s.indexOf(_delims[0], i + 1);
            end = end < 0 ? s.length() : end;
            int r = i + 1;
            boolean repeats = false;
            for (String rep : s.substring(i + 1, end).split(java.util.regex.Pattern.quote(String.valueOf(_delims[2])), -1)) {
                handler.startField(pos + r, repeats);
                parts(rep, pos + r, 1, handler);
                handler.endField();
                r += rep.length() + 1;
                repeats = true;
            }
            i = end;
        }
        handler.endSegment();
    }

    private void value(String raw, long pos, Hl7v2ParserHandler handler) {
        handler.startField(pos, false);
        handler.characters(raw.toCharArray(), 0, raw.length(), raw.length());
        handler.endField();
    }

    /** The components (level 1) or subcomponents (level 2) of a value, or its characters. */
    private void parts(String s, long pos, int level, Hl7v2ParserHandler handler) {
        char sep = _delims[level == 1 ? 1 : 4];
        if (level == 1 && s.indexOf(sep) < 0 && s.indexOf(_delims[4]) >= 0) {
            handler.startComponent(pos);
            parts(s, pos, 2, handler);
            handler.endComponent();
        } else if (level > 2 || s.indexOf(sep) < 0) {
            String v = unescape(s);
            if (!v.isEmpty()) {
                handler.characters(v.toCharArray(), 0, v.length(), s.length());
            }
        } else {
            int p = 0;
            for (String part : s.split(java.util.regex.Pattern.quote(String.valueOf(sep)), -1)) {
                if (level == 1) {
                    handler.startComponent(pos + p);
                } else {
                    handler.startSubComponent(pos + p);
                }
                parts(part, pos + p, level + 1, handler);
                if (level == 1) {
                    handler.endComponent();
                } else {
                    handler.endSubComponent();
                }
                p += part.length() + 1;
            }
        }
    }

    private String unescape(String s) {
        char esc = _delims[3];
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            int end = s.indexOf(esc, i + 1);
            if (s.charAt(i) == esc && end == i + 2 && "FSTRE".indexOf(s.charAt(i + 1)) >= 0) {
                sb.append(_delims["FSRET".indexOf(s.charAt(i + 1))]);
                i = end;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }
}
