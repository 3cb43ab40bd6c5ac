// Stand-in for the maker's IO library (org.talend.transform.io.csv), which can't be had; written from this project's callers.
package org.talend.transform.io.csv;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.SaxWriterState;
import org.xml.sax.Attributes;

/**
 * Writes the records of a document as CSV: each element of the schema's row is a record, its
 * child elements are the values of the columns of the same name (the row's fields, in order).
 * A header line of the column names (or generated names) comes before the first record unless
 * skipped; in multi-part output it is written once for all parts.
 */
public class CsvSaxWriter extends SaxWriter {

    private final Writer _out;

    private final CsvConfiguration _config;

    private final List<Field> _columns;

    private final String _rowName;

    private final Deque<String> _path = new ArrayDeque<>();

    private String[] _values;

    private int _rowDepth;

    private int _column = -1;

    private final StringBuilder _text = new StringBuilder();

    private boolean _multiPart;

    private boolean _headerDone;

    public CsvSaxWriter(Schema schema, OutputStream out, CsvConfiguration config) {
        this(schema, new OutputStreamWriter(out, Charset.forName(config.getCharsetName())), config);
    }

    public CsvSaxWriter(Schema schema, Writer out, CsvConfiguration config) {
        Schema row = AvroSchemaUtils.getRow(schema);
        _out = out;
        _config = config;
        _columns = CsvSaxReader.columns(row);
        _rowName = AvroSchemaUtils.getOriginalName(row);
    }

    /** Multi-part output: several documents go to the output, under one header. */
    public CsvSaxWriter setMultiPart(boolean multiPart) {
        _multiPart = multiPart;
        return this;
    }

    /** The path of the open elements, e.g. "/showRoot"; "/" outside the document element. */
    public Object getCurrentLocation() {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> it = _path.descendingIterator(); it.hasNext();) {
            sb.append('/').append(it.next());
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    @Override
    public void startDocument() throws SaxWriterException {
        setState(SaxWriterState.DOCUMENT_BEGIN);
        _path.clear();
        _values = null;
    }

    @Override
    public void endDocument() throws SaxWriterException {
        try {
            _out.flush();
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
        setState(SaxWriterState.DOCUMENT_END);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        setState(SaxWriterState.RECORD);
        if (_values == null) {
            if (localName.equals(_rowName)) {
                _values = new String[_columns.size()];
                _rowDepth = _path.size();
            }
        } else if (_path.size() == _rowDepth + 1) {
            _column = -1;
            for (int i = 0; i < _columns.size() && _column < 0; i++) {
                if (AvroSchemaUtils.isFieldName(localName, _columns.get(i))) {
                    _column = i;
                }
            }
            if (_column < 0) {
                warning(2503, "Element " + localName + " is not a column of " + _rowName + "; not written");
            }
            _text.setLength(0);
        }
        _path.push(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_column >= 0) {
            _text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        _path.pop();
        if (_values == null) {
            return;
        }
        if (_path.size() == _rowDepth + 1 && _column >= 0) {
            _values[_column] = _text.toString();
            _column = -1;
        } else if (_path.size() == _rowDepth) {
            if (!_headerDone && !_config.isSkipHeaderWriting()) {
                String[] names = new String[_columns.size()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = _config.isGenerateDefaultHeader() ? _config._defaultHeader + (i + 1)
                            : AvroSchemaUtils.getOriginalName(_columns.get(i));
                }
                writeRecord(names);
            }
            _headerDone = true;
            writeRecord(_values);
            _values = null;
        }
    }

    private void writeRecord(String[] values) throws SaxWriterException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(_config.getDelimiter());
            }
            writeValue(line, values[i]);
        }
        if (_config._trailingDelimiter) {
            line.append(_config.getDelimiter());
        }
        try {
            _out.write(line.append(_config.getRecordSeparator()).toString());
            if (!_multiPart) {
                return;
            }
            _out.flush();
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
    }

    private void writeValue(StringBuilder line, String value) {
        if (value == null) {
            line.append(_config._nullString == null ? "" : _config._nullString);
            return;
        }
        Character quote = _config.getQuoteChar();
        Character escape = _config.getEscape();
        String delimiter = _config.getDelimiter();
        boolean special = value.contains(delimiter) || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0
                || quote != null && value.indexOf(quote) >= 0
                || !value.isEmpty() && _config.getCommentStart() != null && value.charAt(0) == _config.getCommentStart();
        boolean quoted = quote != null && switch (_config.getQuoteMode()) {
            case ALL -> true;
            case MINIMAL -> special;
            case NON_NUMERIC -> !value.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
            default -> false;
        };
        if (quoted) {
            line.append(quote);
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (quoted && c == quote) {
                line.append(escape != null ? escape : quote);
            } else if (!quoted && escape != null && (c == escape || c == '\n' || c == '\r'
                    || quote != null && c == quote || value.startsWith(delimiter, i))) {
                line.append(escape);
            } else if (quoted && escape != null && c == escape) {
                line.append(escape);
            }
            line.append(c);
        }
        if (quoted) {
            line.append(quote);
        }
    }
}
