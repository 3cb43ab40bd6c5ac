// Stand-in for the maker's IO library (org.talend.transform.io.idocs), which can't be had; written from this project's callers.
package org.talend.transform.io.idocs;

import com.valtano.transform.rep.idocs.SapIDocsConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.flat.FlatSaxReaderException;
import org.talend.transform.io.utils.ReaderUtils;
import org.talend.transform.io.utils.SourceUtils;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Reads IDocs in their flat form, one record a line: each IDoc a control record (EDI_DC40) and
 * its data records, segments matched by name (see {@link SapIDocsLayout}) in the order and
 * occurrences of the schema. Each IDoc is one root element; blank fields give no element. Records
 * that do not fit are thrown as a {@link FlatSaxReaderException}. Also the Locator of its events.
 */
public class SapIDocsSaxReader extends AbstractSaxReader implements Locator {

    private final Schema _schema;

    private final SapIDocsConfiguration _config;

    private final SapIDocsConverter _converter = new SapIDocsConverter();

    private BufferedReader _in;

    /** The current record, null at the end. */
    private String _record;

    private int _line = -1;

    private int _column = -1;

    private long _offset;

    private String _systemId;

    /** The execution properties are not needed to read. */
    public SapIDocsSaxReader(Schema schema, SapIDocsConfiguration config, Map<String, Object> executionProperties) {
        _schema = schema;
        _config = config;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        SapIDocsLayout idoc = SapIDocsLayout.build(_schema);
        InputSource is = SourceUtils.sourceToInputSource(input);
        _systemId = is.getSystemId();
        Reader reader = is.getCharacterStream();
        if (reader == null) {
            InputStream bytes = is.getByteStream() != null ? is.getByteStream() : new URL(_systemId).openStream();
            reader = ReaderUtils.getBufferedReader(bytes, _config._encoding);
        }
        try (BufferedReader in = new BufferedReader(reader)) {
            _in = in;
            _line = 0;
            _offset = 0;
            next();
            startDocument();
            while (_record != null) {
                if (idoc._children.isEmpty() || !idoc._children.get(0).starts(_record)) {
                    throw error(idoc, "Record is not the control record of an IDoc: " + excerpt());
                }
                startElement(idoc._name);
                parseChildren(idoc);
                endElement(idoc._name);
            }
            endDocument();
        }
    }

    private void parseChildren(SapIDocsLayout group) throws IOException, SAXException {
        for (SapIDocsLayout child : group._children) {
            int n = 0;
            for (; (child._max < 0 || n < child._max) && _record != null && child.starts(_record); n++) {
                startElement(child._name);
                if (child._kind == SapIDocsLayout.Kind.LOOP) {
                    parseChildren(child);
                } else {
                    parseSegment(child);
                }
                endElement(child._name);
            }
            if (n < child._min) {
                throw error(child, "Segment " + child._name + " expected " + (_record == null ? "at the end"
                        : "instead of " + excerpt()));
            }
        }
        if (group._kind == SapIDocsLayout.Kind.IDOC && _record != null && !group._children.get(0).starts(_record)) {
            throw error(group, "Segment not expected here: " + excerpt());
        }
    }

    private void parseSegment(SapIDocsLayout segment) throws IOException, SAXException {
        for (SapIDocsLayout field : segment._children) {
            _column = field._pos + 1;
            String value = field.read(_record, _converter);
            if (_converter.getLastError() != 0) {
                throw error(field, "Value of " + field._name + " is not valid: \"" + value + "\"", 1605);
            }
            if (!value.isEmpty()) {
                startElement(field._name);
                characters(field._name, value);
                endElement(field._name);
            }
        }
        next();
    }

    private void next() throws IOException {
        if (_record != null) {
            _offset += _record.length() + 1;
        }
        do {
            _record = _in.readLine();
            _line++;
        } while (_record != null && _record.isBlank());
        _column = 1;
    }

    private String excerpt() {
        return "line " + _line + " \"" + _record.substring(0, Math.min(40, _record.length())).stripTrailing() + "\"";
    }

    private FlatSaxReaderException error(SapIDocsLayout elem, String message) {
        return error(elem, message, 1609);
    }

    private FlatSaxReaderException error(SapIDocsLayout elem, String message, int errorNum) {
        StringBuilder path = new StringBuilder();
        for (SapIDocsLayout e = elem; e != null; e = e._parent) {
            path.insert(0, "/" + e._name);
        }
        return new FlatSaxReaderException(errorNum, message, path.toString(), _line, _column, _offset + _column - 1);
    }

    @Override
    public int getLineNumber() {
        return _line;
    }

    @Override
    public int getColumnNumber() {
        return _column;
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
