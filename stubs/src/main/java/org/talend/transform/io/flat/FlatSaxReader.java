// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.utils.ReaderUtils;
import org.talend.transform.io.utils.SourceUtils;
import org.talend.transform.schema.SchemaFlatConstants.QuoteHandling;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Reads flat (delimited or positional) data as SAX events along the layout of the schema (see
 * {@link FlatElemBuilder}). A value ends at its fixed length (positional), or at the first string
 * of its stop list; data that does not fit (a missing initiator or terminator, a short or long
 * value, data left over) is thrown as a {@link FlatSaxReaderException}. Also the Locator of its
 * events: line and column are -1 before the parse.
 */
public class FlatSaxReader extends AbstractSaxReader implements Locator {

    private final Schema _schema;

    private final FlatConfiguration _config;

    private String _text;

    private int _pos;

    private int _line = -1;

    private int _lineStart;

    private String _systemId;

    public FlatSaxReader(Schema schema, FlatConfiguration config) {
        _schema = schema;
        _config = config;
    }

    /** Binary data: one character per byte, so positions are byte offsets. */
    public boolean isBinary() {
        return _config._binaryPhysicalEncoding;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        FlatElemBuilder.Elem root = new FlatElemBuilder(_config, new ArrayList<>(), _schema).buildRoot();
        InputSource is = SourceUtils.sourceToInputSource(input);
        _systemId = is.getSystemId();
        Reader reader = is.getCharacterStream();
        if (reader == null) {
            InputStream bytes = is.getByteStream() != null ? is.getByteStream() : new URL(_systemId).openStream();
            reader = ReaderUtils.getBufferedReader(bytes, isBinary() ? StandardCharsets.ISO_8859_1.name() : _config._encoding);
        }
        StringBuilder sb = new StringBuilder();
        try (Reader in = reader) {
            char[] buf = new char[8192];
            for (int n; (n = in.read(buf)) > 0;) {
                sb.append(buf, 0, n);
            }
        }
        _text = sb.toString();
        _pos = 0;
        _line = 1;
        _lineStart = 0;
        String newLine = _config.getNewLine();
        for (int i = 0; i < _config._numRowsSkip && _pos < _text.length(); i++) {
            int nl = _text.indexOf(newLine, _pos);
            advance(nl < 0 ? _text.length() : nl + newLine.length());
        }
        startDocument();
        parseElem(root);
        if (!_text.substring(_pos).isBlank()) {
            throw error(root, "Data after the end of " + root._name + ": " + excerpt(_pos));
        }
        endDocument();
    }

    private void parseOccurs(FlatElemBuilder.Elem e) throws SAXException {
        for (int n = 0; (e._maxOccurs < 0 || n < e._maxOccurs) && (n < e._minOccurs || isPresent(e)); n++) {
            int before = _pos;
            parseElem(e);
            if (_pos == before && n >= e._minOccurs) {
                break;
            }
        }
    }

    /** Whether the element starts here: its initiator, else any data that is not a stop. */
    private boolean isPresent(FlatElemBuilder.Elem e) {
        if (e._choice) {
            return e._children.stream().anyMatch(this::isPresent);
        }
        int start = _pos + Math.max(e._offset, 0);
        if (e._column > 0 && e._column >= getColumnNumber()) {
            start = _lineStart + e._column - 1 + Math.max(e._offset, 0);
        }
        if (e._initiator != null && !e._initiator.isEmpty()) {
            return _text.startsWith(e._initiator, start);
        }
        return _pos < _text.length() && stopAt(e._outer, _pos) == null;
    }

    private void parseElem(FlatElemBuilder.Elem e) throws SAXException {
        if (e._choice) {
            FlatElemBuilder.Elem alt = e._children.stream().filter(this::isPresent).findFirst().orElse(null);
            if (alt == null) {
                throw error(e, "None of the choices of " + e._name + " found at " + excerpt(_pos));
            }
            parseElem(alt);
            return;
        }
        if (e._column > 0) {
            String newLine = _config.getNewLine();
            if (e._column < getColumnNumber()) {
                if (!_text.startsWith(newLine, _pos)) {
                    throw error(e, "Expected the end of the line before column " + e._column + ": " + excerpt(_pos));
                }
                advance(_pos + newLine.length());
            }
            advance(Math.min(_lineStart + e._column - 1, _text.length()));
        }
        advance(Math.min(_pos + Math.max(e._offset, 0), _text.length()));
        if (e._initiator != null && !e._initiator.isEmpty()) {
            if (!_text.startsWith(e._initiator, _pos)) {
                throw error(e, "Missing initiator \"" + e._initiator + "\" of " + e._name + " at " + excerpt(_pos));
            }
            if (!e._includeInitiator) {
                advance(_pos + e._initiator.length());
            }
        }
        startElement(e._name);
        if (e._children == null) {
            String value = readValue(e);
            characters(e._name, _config._trimInput ? value.strip() : value);
        } else {
            for (FlatElemBuilder.Elem child : e._children) {
                parseOccurs(child);
            }
        }
        endElement(e._name);
        if (e._terminator != null && !e._terminator.isEmpty() && !e._includeTerminator) {
            if (!_text.startsWith(e._terminator, _pos)) {
                throw error(e, "Missing terminator \"" + e._terminator + "\" of " + e._name + " at " + excerpt(_pos));
            }
            advance(_pos + e._terminator.length());
        }
    }

    private String readValue(FlatElemBuilder.Elem e) throws SAXException {
        if (e._quotes != QuoteHandling.NONE && _text.startsWith("\"", _pos)) {
            StringBuilder sb = new StringBuilder();
            int i = _pos + 1;
            while (i < _text.length() && (_text.charAt(i) != '"' || _text.startsWith("\"\"", i))) {
                sb.append(_text.charAt(i));
                i += _text.startsWith("\"\"", i) ? 2 : 1;
            }
            if (i >= _text.length()) {
                throw error(e, "Quoted value of " + e._name + " is not closed");
            }
            advance(i + 1);
            return sb.toString();
        }
        boolean fixed = _config._positional && e._maxLen > 0;
        int limit = fixed ? Math.min(_pos + e._maxLen, _text.length()) : _text.length();
        StringBuilder sb = new StringBuilder();
        int i = _pos;
        for (; i < limit; i++) {
            if (e._release != null && !e._release.isEmpty() && _text.startsWith(e._release, i) && i + e._release.length() < limit) {
                i += e._release.length();
            } else {
                String stop = stopAt(e._stops, i);
                if (stop != null) {
                    if (e._includeTerminator && stop.equals(e._terminator)) {
                        sb.append(stop);
                        i += stop.length();
                    }
                    break;
                }
            }
            sb.append(_text.charAt(i));
        }
        int length = i - _pos;
        advance(i);
        if (fixed && !_config._truncatable && length < (e._minLen >= 0 ? e._minLen : e._maxLen)) {
            throw error(e, "Value of " + e._name + " is short: " + length + " of " + e._maxLen + " characters");
        }
        if (!fixed && e._maxLen >= 0 && length > e._maxLen) {
            throw error(e, "Value of " + e._name + " is too long: " + length + " characters, at most " + e._maxLen);
        }
        return sb.toString();
    }

    private String stopAt(List<String> stops, int i) {
        for (String stop : stops) {
            if (_text.startsWith(stop, i)) {
                return stop;
            }
        }
        return null;
    }

    private void advance(int to) {
        for (int nl; (nl = _text.indexOf('\n', _pos)) >= 0 && nl < to; _pos = nl + 1) {
            _line++;
            _lineStart = nl + 1;
        }
        _pos = to;
    }

    private String excerpt(int i) {
        String s = _text.substring(i, Math.min(i + 20, _text.length()));
        return "line " + _line + ", column " + (i - _lineStart + 1) + " \"" + s.replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    private FlatSaxReaderException error(FlatElemBuilder.Elem e, String message) {
        return new FlatSaxReaderException(1551, message, e._path, _line, getColumnNumber(), _pos);
    }

    public long getLongOffset() {
        return _pos;
    }

    @Override
    public int getLineNumber() {
        return _line;
    }

    @Override
    public int getColumnNumber() {
        return _line < 0 ? -1 : _pos - _lineStart + 1;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }
}
