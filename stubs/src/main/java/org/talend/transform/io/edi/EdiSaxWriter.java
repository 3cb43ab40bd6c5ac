// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.edi.edifact.EdifactConfiguration;
import org.talend.transform.io.edi.model.EdiNode;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.model.SegmentSaxWriter;
import org.talend.transform.io.edi.x12.X12Configuration;

/**
 * Writes a document of an EDI structure as an X12 or EDIFACT interchange with the configured
 * delimiters. The envelope is kept right: the counts and control numbers of SE/UNT, GE/UNE and
 * IEA/UNZ are those of the segments written, and an end segment the document lacks is made when
 * its envelope ends (unless excluded). X12 ISA elements are padded to their fixed sizes and ISA11
 * and ISA16 give the repetition and component separators; EDIFACT values release the delimiters
 * and a UNA can open the interchange.
 */
public class EdiSaxWriter extends SegmentSaxWriter {

    private static final int[] ISA_SIZES = { 2, 10, 2, 10, 2, 15, 2, 15, 6, 4, 1, 5, 9, 1, 1, 1 };

    private final EdiConfiguration<?> _config;

    private final boolean _edifact;

    private final String[] _tags;

    private final int[] _controls;

    private final char[] _seps;

    private final List<?>[] _open = new List<?>[3];

    /** Segments of the open message, messages of the open group and interchange, groups. */
    private int _segments;

    private int _messages;

    private int _interchangeMessages;

    private int _groups;

    private boolean _started;

    private boolean _newLine;

    public EdiSaxWriter(Schema schema, EdiConfiguration<?> config, Closeable out) {
        super(config.getLoop() != null ? config.getLoop() : new EdiSchemaToModel().asLoop(schema), out, null);
        _config = config;
        _edifact = config instanceof EdifactConfiguration;
        _tags = _edifact ? new String[] { "UNB", "UNG", "UNH", "UNT", "UNE", "UNZ" }
                : new String[] { "ISA", "GS", "ST", "SE", "GE", "IEA" };
        _controls = _edifact ? new int[] { 5, 5, 1 } : new int[] { 13, 6, 2 };
        _seps = new char[] { config._elementSeparator, config._repetitionSeparator, config._componentSeparator,
                config._componentSeparator };
    }

    /** Puts each segment on a line of its own. */
    public void addNewLineForSegment(boolean newLine) {
        _newLine = newLine;
    }

    @Override
    protected boolean isEdifact() {
        return _edifact;
    }

    @Override
    protected String value(EdiNode node, String text) {
        text = _config.convertDate(false, node, text);
        if (_config._padOutput && text.length() < node._minLen) {
            String pad = (node._numeric ? "0" : " ").repeat(node._minLen - text.length());
            return node._numeric ? pad + text : text + pad;
        }
        return text;
    }

    @Override
    protected void writeSegment(EdiNode segment, List<Object> parts) throws SaxWriterException {
        String tag = segment.getTag();
        for (int level = 0; level < 3; level++) {
            if (tag.equals(_tags[level])) {
                close(level);
                _open[level] = new ArrayList<>(parts);
                if (level == 0) {
                    _groups = 0;
                    _interchangeMessages = 0;
                } else if (level == 1) {
                    _messages = 0;
                } else {
                    _segments = 0;
                }
            } else if (tag.equals(_tags[5 - level])) {
                close(level + 1);
                setCount(level, parts);
                _open[level] = null;
                count(level);
            }
        }
        output(tag, parts);
    }

    @Override
    protected void finish() throws SaxWriterException {
        close(0);
    }

    /** Ends the open envelopes from level on, innermost first, making their end segments. */
    private void close(int level) throws SaxWriterException {
        for (int l = 2; l >= level; l--) {
            if (_open[l] != null && !excludedEnd(l)) {
                List<Object> parts = new ArrayList<>();
                setCount(l, parts);
                output(_tags[5 - l], parts);
            }
            if (_open[l] != null) {
                _open[l] = null;
                count(l);
            }
        }
    }

    private boolean excludedEnd(int level) {
        if (_edifact) {
            return ((EdifactConfiguration) _config)._excluded.contains(_tags[5 - level]);
        }
        X12Configuration x12 = (X12Configuration) _config;
        return level == 0 ? x12._excludeInterchangeEnd : level == 1 ? x12._excludeGroupEnd : x12._excludeMessageEnd;
    }

    private void count(int level) {
        if (level == 2) {
            _messages++;
            _interchangeMessages++;
        } else if (level == 1) {
            _groups++;
        }
    }

    /** Sets the count (element 1) and control number (element 2) of the end of a level. */
    private void setCount(int level, List<Object> parts) {
        int count = level == 2 ? _segments + 1 : level == 1 ? _messages
                : _groups > 0 || !_edifact ? _groups : _interchangeMessages;
        while (parts.size() < 2) {
            parts.add(new ArrayList<>());
        }
        parts.set(0, new ArrayList<>(List.of(Integer.toString(count))));
        parts.set(1, new ArrayList<>(List.of(first(_open[level], _controls[level]))));
    }

    private static String first(List<?> parts, int n) {
        Object v = parts == null || parts.size() < n ? "" : parts.get(n - 1);
        while (v instanceof List) {
            v = ((List<?>) v).isEmpty() ? "" : ((List<?>) v).get(0);
        }
        return v.toString();
    }

    private void output(String tag, List<Object> parts) throws SaxWriterException {
        if (_edifact && ((EdifactConfiguration) _config)._excluded.contains(tag)) {
            return;
        }
        String end = _config._segmentTerminator + (_newLine && _config._segmentTerminator != '\n' ? "\n" : "");
        if (!_started && _edifact && ((EdifactConfiguration) _config)._emitUna) {
            EdifactConfiguration c = (EdifactConfiguration) _config;
            write("UNA" + c._componentSeparator + c._elementSeparator + c._decimalPoint + c._releaseChar
                    + (c._repetitionSeparator == 0 ? ' ' : c._repetitionSeparator) + end);
        }
        _started = true;
        _segments++;
        StringBuilder sb = new StringBuilder(tag);
        if (tag.equals("ISA") && !_edifact) {
            for (int i = 0; i < ISA_SIZES.length; i++) {
                String v = first(parts, i + 1);
                if (i == 10 && !v.equals("U") && _config._repetitionSeparator != 0) {
                    v = String.valueOf(_config._repetitionSeparator);
                } else if (i == 15) {
                    v = String.valueOf(_config._componentSeparator);
                } else if (i == 12) {
                    v = "0".repeat(Math.max(0, 9 - v.length())) + v;
                }
                sb.append(_config._elementSeparator).append(v).append(" ".repeat(Math.max(0, ISA_SIZES[i] - v.length())));
            }
        } else {
            String text = join(parts, _seps, 0, this::escape);
            if (!text.isEmpty()) {
                sb.append(_config._elementSeparator).append(text);
            }
        }
        write(sb.append(end).toString());
    }

    /** EDIFACT releases the delimiters and the release character; X12 has no release. */
    private String escape(String value) {
        if (!_edifact) {
            return value;
        }
        EdifactConfiguration c = (EdifactConfiguration) _config;
        StringBuilder sb = new StringBuilder();
        for (char ch : value.toCharArray()) {
            if (ch == c._releaseChar || ch == c._segmentTerminator || ch == c._elementSeparator
                    || ch == c._componentSeparator || (ch == c._repetitionSeparator && ch != 0)) {
                sb.append(c._releaseChar);
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
