// Stand-in for the maker's IO library (org.talend.transform.io.cobol), which can't be had; written from this project's callers.
package org.talend.transform.io.cobol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.utils.ReaderInputStream;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Reads COBOL records (bytes laid out by a copybook, see {@link CobolField}) as SAX events: the
 * root element is repeated while data is left, an unbounded OCCURS (the records) while data is
 * left, an OCCURS DEPENDING ON as often as the last value read of its object says. Invisible
 * elements (the REDEFINES choices) give no events of their own; a choice reads its first
 * alternative, or with the default choice strategy applied to all alternatives the first one
 * whose bytes are valid, and takes the size of its largest one. Data that does not fit (invalid
 * digits or signs, a record cut short) is thrown as a {@link CobolSaxReaderException} with the
 * element path and byte offset. Also the Locator of its events, by byte offset
 * ({@link #getLongOffset()}); line and column are not known.
 */
public class CobolSaxReader extends AbstractSaxReader implements Locator {

    private static final int READ_ERROR = 1504;

    private final CobolField _root;

    private final CobolConfiguration _config;

    private byte[] _data = new byte[0];

    private int _pos;

    /** Set when the data ended early and the configuration accepts it: nothing more is read. */
    private boolean _eof;

    /** Cleared while an alternative is tried. */
    private boolean _emit = true;

    private String _systemId;

    /** The last value read of each numeric item, by path: the OCCURS DEPENDING ON counts. */
    private final Map<String, String> _numbers = new HashMap<>();

    public CobolSaxReader(Schema schema, CobolConfiguration config) {
        _config = config;
        String name = AvroSchemaUtils.getOriginalName(schema);
        _root = CobolField.build(name, "/" + name, schema, schema);
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        _systemId = input.getSystemId();
        InputSource is = SourceUtils.sourceToInputSource(input);
        try (InputStream in = is.getByteStream() != null ? is.getByteStream() : is.getCharacterStream() != null
                ? new ReaderInputStream(is.getCharacterStream()) : new URL(is.getSystemId()).openStream()) {
            _data = in.readAllBytes();
        }
        _data = prepare(_data);
        _pos = 0;
        _eof = false;
        _numbers.clear();
        getContentHandler().setDocumentLocator(this);
        startDocument();
        while (_pos < _data.length && !_eof) {
            read(_root);
        }
        endDocument();
    }

    /** Applies the CR LF replacement and removes the block and record descriptor words. */
    private byte[] prepare(byte[] d) throws CobolSaxReaderException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(d.length);
        if (_config._inputReplaceAllCRLFWithLF) {
            for (int i = 0; i < d.length; i++) {
                if (d[i] != '\r' || i + 1 == d.length || d[i + 1] != '\n') {
                    out.write(d[i]);
                }
            }
            d = out.toByteArray();
            out.reset();
        }
        if (!_config._inputVariableBlockedFormat) {
            return d;
        }
        for (int i = 0; i < d.length; i += word(d, i)) {
            int length = checkedWord(d, i, d.length);
            int first = word(d, i + 4);
            if (first > 0 && first <= length - 4) {
                // a block descriptor word: the records of the block follow
                for (int j = i + 4; j < i + length; j += word(d, j)) {
                    out.write(d, j + 4, checkedWord(d, j, i + length) - 4);
                }
            } else {
                out.write(d, i + 4, length - 4);
            }
        }
        return out.toByteArray();
    }

    /** The length of the descriptor word at i; -1 when there is none. */
    private static int word(byte[] d, int i) {
        int length = i + 4 <= d.length && d[i + 2] == 0 && d[i + 3] == 0 ? (d[i] & 0xFF) << 8 | d[i + 1] & 0xFF : -1;
        return length < 4 || i + length > d.length ? -1 : length;
    }

    private int checkedWord(byte[] d, int i, int end) throws CobolSaxReaderException {
        int length = word(d, i);
        if (length < 0 || i + length > end) {
            throw new CobolSaxReaderException(READ_ERROR, "Invalid block or record descriptor word at offset " + i
                    + " of the variable blocked data", _root._path, i);
        }
        return length;
    }

    private void readOccurs(CobolField f) throws SAXException {
        int count = -1;
        if (f._odo != null) {
            count = dependingOnCount(f);
        } else if (!f._array) {
            count = f._minOccurs == 0 && _pos >= _data.length ? 0 : 1;
        } else if (f._maxOccurs >= 0 && f._minOccurs == f._maxOccurs) {
            count = f._maxOccurs;
        }
        for (int n = 0; !_eof && (count >= 0 ? n < count
                : (f._maxOccurs < 0 || n < f._maxOccurs) && (n < f._minOccurs || _pos < _data.length)); n++) {
            read(f);
        }
    }

    private void read(CobolField f) throws SAXException {
        if (f._children == null) {
            readElementary(f);
            return;
        }
        if (_emit && f._visible) {
            startElement(f._name);
        }
        if (f._kind == CobolField.Kind.CHOICE) {
            readChoice(f);
        } else {
            for (CobolField child : f._children) {
                readOccurs(child);
            }
        }
        if (_emit && f._visible) {
            endElement(f._name);
        }
    }

    private void readChoice(CobolField f) throws SAXException {
        int start = _pos;
        CobolField alt = f._children.get(0);
        if (_config._inputApplyDefaultChoiceStrategyToAllAlternatives && _emit) {
            alt = f._children.stream().filter(a -> isValid(a, start)).findFirst().orElse(alt);
        }
        readOccurs(alt);
        if (!_eof && _pos < start + f.size()) {
            need(f, start + f.size() - _pos);
            _pos = start + f.size();
        }
    }

    /** Whether the alternative reads without error from start. */
    private boolean isValid(CobolField alt, int start) {
        boolean eof = _eof;
        _emit = false;
        try {
            readOccurs(alt);
            return !_eof;
        } catch (SAXException e) {
            return false;
        } finally {
            _pos = start;
            _eof = eof;
            _emit = true;
        }
    }

    private void readElementary(CobolField f) throws SAXException {
        if (f._length <= 0) {
            throw error(f, "The element " + f._path + " has no size in the COBOL layout");
        }
        if (!need(f, f._length)) {
            return;
        }
        String value;
        try {
            value = f.decode(_data, _pos, _config);
        } catch (IllegalArgumentException e) {
            throw error(f, e.getMessage());
        }
        if (f._kind != CobolField.Kind.ALPHA) {
            _numbers.put(f._path, value);
        }
        if (_emit && f._visible) {
            startElement(f._name);
            characters(f._name, value);
            endElement(f._name);
        }
        _pos += f._length;
    }

    /** Whether the bytes are there; when not, ends the reading if early ends are accepted, else throws. */
    private boolean need(CobolField f, int length) throws CobolSaxReaderException {
        if (_pos + length <= _data.length) {
            return true;
        }
        if (_config._inputAcceptEarlyEndOfFile) {
            _eof = true;
            return false;
        }
        throw error(f, "The record is too short: " + f._path + " needs " + length + " bytes at offset " + _pos
                + ", only " + (_data.length - _pos) + " left");
    }

    /** The value of the OCCURS DEPENDING ON object: the item read last whose path ends most like its path. */
    private int dependingOnCount(CobolField f) throws CobolSaxReaderException {
        String[] odo = f._odo.split("/");
        String value = null;
        int best = 0;
        for (Map.Entry<String, String> e : _numbers.entrySet()) {
            String[] path = e.getKey().split("/");
            int k = 0;
            while (k < odo.length && k < path.length && odo[odo.length - 1 - k].equals(path[path.length - 1 - k])) {
                k++;
            }
            if (k > best) {
                best = k;
                value = e.getValue();
            }
        }
        if (value == null) {
            throw error(f, "The OCCURS DEPENDING ON object " + f._odo + " of " + f._path + " has not been read");
        }
        int count;
        try {
            count = new BigDecimal(value).intValueExact();
        } catch (ArithmeticException e) {
            throw error(f, "The OCCURS DEPENDING ON count " + value + " of " + f._path + " is not a whole number");
        }
        if (count < f._minOccurs || f._maxOccurs >= 0 && count > f._maxOccurs
                || _config._largeOccursErrorThreshold > 0 && count > _config._largeOccursErrorThreshold) {
            throw error(f, "The OCCURS DEPENDING ON count " + count + " of " + f._path + " is out of range "
                    + f._minOccurs + " to " + (f._maxOccurs < 0 ? _config._largeOccursErrorThreshold : f._maxOccurs));
        }
        return count;
    }

    private CobolSaxReaderException error(CobolField f, String message) {
        return new CobolSaxReaderException(READ_ERROR, message, f._path, _pos);
    }

    /** The byte offset of the current event in the input. */
    public long getLongOffset() {
        return _pos;
    }

    @Override
    public String getPublicId() {
        return null;
    }

    @Override
    public String getSystemId() {
        return _systemId;
    }

    @Override
    public int getLineNumber() {
        return -1;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }
}
