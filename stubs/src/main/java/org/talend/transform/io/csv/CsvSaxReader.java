// Stand-in for the maker's IO library (org.talend.transform.io.csv), which can't be had; written from this project's callers.
package org.talend.transform.io.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.utils.ReaderUtils;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Reads CSV records as SAX events: one record element (the row of the schema) per record, holding
 * one element per column (the row's fields in order) with the value as text. The elements above
 * the record come from the record path. A record with fewer or more values than columns is
 * reported to the error handler, or thrown when there is none. Also the Locator of its events.
 */
public class CsvSaxReader extends AbstractSaxReader implements Locator {

    /** Element of the struct that ends a record of a delimited import; not a column. */
    static final String TERMINATOR_FIELD = "__osdtTerminator";

    private final Schema _schema;

    private final CsvConfiguration _config;

    private CsvConfiguration _cfg;

    private Reader _in;

    private final StringBuilder _ahead = new StringBuilder();

    private String _systemId;

    private int _line;

    private int _column;

    private int _recordLine;

    private int _locLine = 1;

    private int _locColumn = 1;

    private final List<Integer> _valueColumns = new ArrayList<>();

    public CsvSaxReader(Schema schema, CsvConfiguration config) {
        _schema = schema;
        _config = config;
    }

    /** The configuration a parse uses. */
    protected CsvConfiguration getConfiguration() {
        return _config;
    }

    /** The fields of the row that are columns: all but records (such as the terminator) . */
    static List<Field> columns(Schema row) {
        List<Field> columns = new ArrayList<>();
        for (Field field : row.getFields()) {
            Schema s = field.schema();
            if (s.getType() == Schema.Type.UNION && s.getTypes().size() == 2) {
                s = s.getTypes().get(s.getTypes().get(0).getType() == Schema.Type.NULL ? 1 : 0);
            }
            if (s.getType() != Schema.Type.RECORD && !TERMINATOR_FIELD.equals(field.name())) {
                columns.add(field);
            }
        }
        return columns;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        Schema row = AvroSchemaUtils.getRow(_schema);
        List<Field> columns = columns(row);
        String rowName = getRecordElementName() != null ? getRecordElementName() : AvroSchemaUtils.getOriginalName(row);
        open(input);
        try {
            startDocument();
            boolean header = _cfg.isSkipHeaderReading();
            for (List<String> values; (values = readRecord()) != null;) {
                if (header) {
                    header = false;
                    continue;
                }
                _locColumn = 1;
                startElement(rowName);
                for (int i = 0; i < values.size() && i < columns.size(); i++) {
                    String value = values.get(i);
                    if (!value.equals(_cfg._nullString)) {
                        String name = AvroSchemaUtils.getOriginalName(columns.get(i));
                        _locColumn = _valueColumns.get(i);
                        startElement(name);
                        characters(name, value);
                        endElement(name);
                    }
                }
                if (!values.isEmpty() && values.size() < columns.size() && !_cfg._allowMissingValues) {
                    report(rowName, "Record at line " + _recordLine + " has " + values.size() + " values, "
                            + columns.size() + " expected; missing: "
                            + AvroSchemaUtils.getOriginalName(columns.get(values.size())));
                } else if (values.size() > columns.size() && !_cfg._allowExtraValues) {
                    _locColumn = _valueColumns.get(columns.size());
                    report(rowName, "Record at line " + _recordLine + " has " + values.size() + " values, "
                            + columns.size() + " expected; extra value: " + values.get(columns.size()));
                }
                endElement(rowName);
            }
            endDocument();
        } finally {
            closeInput();
        }
    }

    protected void closeInput() throws IOException {
        _in.close();
    }

    /** Reports a problem of the data to the error handler, or throws it when there is none. */
    protected void report(String path, String message) throws SAXException {
        if (getErrorHandler() == null) {
            throw new SaxReaderException(2502, message, path, _locLine, _locColumn, -1);
        }
        getErrorHandler().error(new SAXParseException(message, this));
    }

    /** Opens the source as characters, in the configured charset when it holds bytes. */
    protected void open(Source input) throws IOException {
        _cfg = getConfiguration();
        InputSource is = SourceUtils.sourceToInputSource(input);
        _systemId = is.getSystemId();
        if (is.getCharacterStream() != null) {
            _in = new BufferedReader(is.getCharacterStream());
        } else {
            InputStream bytes = is.getByteStream() != null ? is.getByteStream() : new URL(_systemId).openStream();
            _in = ReaderUtils.getBufferedReader(bytes, _cfg.getCharsetName());
        }
        _ahead.setLength(0);
        _line = 1;
        _column = 1;
        _locLine = 1;
        _locColumn = 1;
    }

    /**
     * The values of the next record, null at the end of the input. Skips comment lines (when so
     * configured) and empty lines (when ignored; otherwise an empty line has no values).
     */
    protected List<String> readRecord() throws IOException, SAXException {
        while (true) {
            _recordLine = _locLine = _line;
            _valueColumns.clear();
            int c = peek(0);
            if (c < 0) {
                return null;
            }
            Character comment = _cfg.getCommentStart();
            if (comment != null && c == comment && _cfg._skipComment) {
                while (c >= 0 && c != '\n' && c != '\r') {
                    c = read();
                }
                endLine(c);
                continue;
            }
            if (c == '\n' || c == '\r') {
                endLine(read());
                if (_cfg.isIgnoreEmptyLines()) {
                    continue;
                }
                return new ArrayList<>();
            }
            return readValues();
        }
    }

    private List<String> readValues() throws IOException, SAXException {
        List<String> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        Character quote = _cfg.getQuoteMode() == CsvQuoteMode.NONE ? null : _cfg.getQuoteChar();
        Character escape = _cfg.getEscape();
        String delimiter = _cfg.getDelimiter();
        boolean spaces = _cfg.isIgnoreSurroundingSpaces();
        boolean quoted = false;
        _valueColumns.add(_column);
        while (true) {
            int c = peek(0);
            boolean end = c < 0 || c == '\n' || c == '\r';
            if (end || lookingAt(delimiter)) {
                String value = quoted || !spaces ? sb.toString() : sb.toString().strip();
                values.add(_cfg.isTrim() ? value.trim() : value);
                if (end) {
                    endLine(read());
                    break;
                }
                for (int i = 0; i < delimiter.length(); i++) {
                    read();
                }
                sb.setLength(0);
                quoted = false;
                _valueColumns.add(_column);
                continue;
            }
            read();
            if (escape != null && c == escape && !escape.equals(quote) && peek(0) >= 0) {
                sb.append((char) read());
            } else if (quote != null && c == quote && !quoted && (sb.length() == 0 || spaces && sb.toString().isBlank())) {
                quoted = true;
                sb.setLength(0);
                readQuoted(sb, quote, escape);
            } else if (!(quoted && spaces && Character.isWhitespace(c))) {
                sb.append((char) c);
            }
        }
        if (_cfg._trailingDelimiter && values.size() > 1 && values.get(values.size() - 1).isEmpty()) {
            values.remove(values.size() - 1);
        }
        return values;
    }

    private void readQuoted(StringBuilder sb, char quote, Character escape) throws IOException, SAXException {
        int line = _line;
        while (true) {
            int c = read();
            if (c < 0) {
                report(null, "Quoted value started at line " + line + " is not closed");
                return;
            }
            if (escape != null && c == escape && escape != quote) {
                c = read();
            } else if (c == quote) {
                if (peek(0) != quote) {
                    return;
                }
                read();
            }
            if (c >= 0) {
                sb.append((char) c);
            }
        }
    }

    private void endLine(int c) throws IOException {
        if (c == '\r' && peek(0) == '\n') {
            read();
        }
    }

    private boolean lookingAt(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            if (peek(i) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private int peek(int i) throws IOException {
        while (_ahead.length() <= i) {
            int c = _in.read();
            if (c < 0) {
                return -1;
            }
            _ahead.append((char) c);
        }
        return _ahead.charAt(i);
    }

    private int read() throws IOException {
        int c = peek(0);
        if (c >= 0) {
            _ahead.deleteCharAt(0);
            if (c == '\n' || c == '\r' && peek(0) != '\n') {
                _line++;
                _column = 1;
            } else if (c != '\r') {
                _column++;
            }
        }
        return c;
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
        return _locLine;
    }

    @Override
    public int getColumnNumber() {
        return _locColumn;
    }
}
