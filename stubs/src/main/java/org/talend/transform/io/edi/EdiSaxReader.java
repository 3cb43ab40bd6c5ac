// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.edi.edifact.EdifactConfiguration;
import org.talend.transform.io.edi.model.EdiNode;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.SegmentSaxReader;
import org.xml.sax.SAXException;

/**
 * Reads an X12 or EDIFACT interchange as SAX events along the structure's segment model. The
 * delimiters are the interchange's own: X12 takes the element separator, repetition separator
 * (ISA11), component separator (ISA16) and segment terminator from the fixed positions of the ISA
 * segment; EDIFACT from a UNA service string advice, else the configured ones. The envelope is
 * checked: the segment, message and group counts and the control numbers of SE/UNT, GE/UNE and
 * IEA/UNZ. Problems go to the error handler (as {@link SaxParseReaderException}) or, without one,
 * end the parse with an {@link EdiSaxReaderException}.
 */
public class EdiSaxReader extends SegmentSaxReader {

    private static final int ERROR_NUM = 217;

    private final EdiConfiguration<?> _config;

    private final EdiNode _model;

    private final boolean _edifact;

    public EdiSaxReader(Schema schema, EdiConfiguration<?> config) {
        _config = config;
        _model = config.getLoop() != null ? config.getLoop() : new EdiSchemaToModel().asLoop(schema);
        _edifact = config instanceof EdifactConfiguration;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        String text = readText(input, "UTF-8");
        List<EdiSegment> segments = tokenize(text);
        checkEnvelopes(segments);
        // Interchange and group envelopes the structure leaves out (a message structure) are
        // checked above and not read further.
        List<String> envelope = _edifact ? List.of("UNB", "UNG", "UNE", "UNZ") : List.of("ISA", "GS", "GE", "IEA");
        segments.removeIf(s -> envelope.contains(s._tag) && !declares(_model, s._tag));
        startDocument();
        readSegments(_model, segments, false);
        endDocument();
    }

    private static boolean declares(EdiNode node, String tag) {
        if (node._kind == EdiNode.Kind.SEGMENT) {
            return node.getTag().equals(tag);
        }
        return node._kind == EdiNode.Kind.GROUP && node._children.stream().anyMatch(c -> declares(c, tag));
    }

    private List<EdiSegment> tokenize(String text) {
        char seg = _config._segmentTerminator;
        char elem = _config._elementSeparator;
        char comp = _config._componentSeparator;
        char rep = _config._repetitionSeparator;
        char rel = _edifact ? ((EdifactConfiguration) _config)._releaseChar : 0;
        int p = 0;
        while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
            p++;
        }
        if (!_edifact && text.startsWith("ISA", p) && text.length() >= p + 106) {
            elem = text.charAt(p + 3);
            char r = text.charAt(p + 82);
            rep = Character.isLetterOrDigit(r) ? 0 : r;
            comp = text.charAt(p + 104);
            seg = text.charAt(p + 105);
        } else if (_edifact && text.startsWith("UNA", p) && text.length() >= p + 9) {
            comp = text.charAt(p + 3);
            elem = text.charAt(p + 4);
            rel = text.charAt(p + 6) == ' ' ? 0 : text.charAt(p + 6);
            rep = text.charAt(p + 7) == ' ' ? 0 : text.charAt(p + 7);
            seg = text.charAt(p + 8);
            p += 9;
        }
        List<EdiSegment> segments = new ArrayList<>();
        int line = 1;
        int lineStart = 0;
        int start = -1;
        for (int i = p; i < text.length(); i++) {
            char c = text.charAt(i);
            if (start < 0 && (c == '\r' || c == '\n' || c == ' ') && c != seg) {
                // between segments
            } else if (start < 0) {
                start = i;
            }
            if (c == rel && rel != 0) {
                i++;
            } else if (c == seg && start >= 0) {
                segments.add(segment(text.substring(start, i), line, start - lineStart + 1, start, elem, rep, comp, rel));
                start = -1;
            }
            if (i < text.length() && text.charAt(i) == '\n') {
                line++;
                lineStart = i + 1;
            }
        }
        if (start >= 0 && !text.substring(start).isBlank()) {
            segments.add(segment(text.substring(start).stripTrailing(), line, start - lineStart + 1, start, elem, rep,
                    comp, rel));
        }
        return segments;
    }

    private static EdiSegment segment(String text, int line, int column, long offset, char elem, char rep, char comp,
            char rel) {
        List<String> parts = split(text, elem, rel);
        EdiSegment seg = new EdiSegment(unescape(parts.get(0), rel).trim(), line, column, offset);
        boolean isa = seg._tag.equals("ISA");
        for (String part : parts.subList(1, parts.size())) {
            List<Object> reps = new ArrayList<>();
            for (String r : isa ? List.of(part) : split(part, rep, rel)) {
                List<String> comps = isa ? new ArrayList<>(List.of(r)) : split(r, comp, rel);
                comps.replaceAll(s -> unescape(s, rel));
                reps.add(comps.size() == 1 ? comps.get(0) : comps);
            }
            seg._elements.add(reps);
        }
        return seg;
    }

    /** Splits at the separator where it is not released; 0 splits nothing. */
    private static List<String> split(String s, char sep, char rel) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length() && sep != 0; i++) {
            if (s.charAt(i) == rel && rel != 0) {
                i++;
            } else if (s.charAt(i) == sep) {
                parts.add(s.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(s.substring(start));
        return parts;
    }

    private static String unescape(String s, char rel) {
        if (rel == 0 || s.indexOf(rel) < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == rel && i + 1 < s.length()) {
                i++;
            }
            sb.append(s.charAt(i));
        }
        return sb.toString();
    }

    /** Checks the counts and control numbers of the envelopes (see the class comment). */
    private void checkEnvelopes(List<EdiSegment> segments) throws SAXException {
        String[] tags = _edifact ? new String[] { "UNB", "UNG", "UNH", "UNT", "UNE", "UNZ" }
                : new String[] { "ISA", "GS", "ST", "SE", "GE", "IEA" };
        int[] controls = _edifact ? new int[] { 5, 5, 1 } : new int[] { 13, 6, 2 };
        EdiSegment[] open = new EdiSegment[3];
        int segs = 0;
        int sets = 0;
        int setsInInterchange = 0;
        int groups = 0;
        for (EdiSegment s : segments) {
            segs++;
            for (int level = 0; level < 3; level++) {
                if (s._tag.equals(tags[level])) {
                    open[level] = s;
                    if (level == 0) {
                        groups = 0;
                        setsInInterchange = 0;
                    } else if (level == 1) {
                        sets = 0;
                    } else {
                        segs = 1;
                    }
                } else if (s._tag.equals(tags[5 - level])) {
                    int count = level == 2 ? segs : level == 1 ? sets : groups > 0 || !_edifact ? groups : setsInInterchange;
                    String what = level == 2 ? "segments" : level == 1 ? "messages" : _edifact && groups == 0 ? "messages" : "groups";
                    check(s, count, what, open[level], controls[level]);
                    open[level] = null;
                    if (level == 2) {
                        sets++;
                        setsInInterchange++;
                    } else if (level == 1) {
                        groups++;
                    }
                }
            }
        }
    }

    private void check(EdiSegment end, int count, String what, EdiSegment start, int control) throws SAXException {
        String given = end.value(1);
        if (!given.matches("\\d+") || Integer.parseInt(given) != count) {
            report(4, end._tag + " gives " + given + " as the number of " + what + ", but there are " + count, null, end);
        }
        if (start != null && !end.value(2).equals(start.value(control))) {
            report(4, end._tag + " control number " + end.value(2) + " does not match " + start._tag + " control number "
                    + start.value(control), null, end);
        }
    }

    @Override
    protected void report(int severity, String message, EdiNode node, EdiSegment seg) throws SAXException {
        int line = seg == null ? -1 : seg._line;
        int column = seg == null ? -1 : seg._column;
        EdiSaxReaderException e = new EdiSaxReaderException(ERROR_NUM, message + (seg == null ? "" : " (segment "
                + seg._tag + ", line " + line + ", column " + column + ")"), node == null ? _model._path : node._path,
                line, column, seg == null ? -1 : seg._offset);
        if (getErrorHandler() == null) {
            if (severity > 2) {
                throw e;
            }
        } else if (severity > 2) {
            getErrorHandler().error(new SaxParseReaderException(e, getSystemId()));
        } else {
            getErrorHandler().warning(new SaxParseReaderException(e, getSystemId()));
        }
    }

    @Override
    protected String value(EdiNode node, String text) {
        return _config.convertDate(true, node, text);
    }

    @Override
    protected boolean isEdifact() {
        return _edifact;
    }

    @Override
    protected boolean isTrimInput() {
        return _config._trimInput;
    }
}
