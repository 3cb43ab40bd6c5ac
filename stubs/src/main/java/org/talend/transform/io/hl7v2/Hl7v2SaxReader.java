// Stand-in for the maker's IO library (org.talend.transform.io.hl7v2), which can't be had; written from this project's callers.
package org.talend.transform.io.hl7v2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.hl7v2.parser.Hl7v2Parser;
import org.talend.transform.hl7v2.parser.Hl7v2ParserHandler;
import org.talend.transform.io.edi.model.EdiNode;
import org.talend.transform.io.edi.model.EdiSchemaToModel;
import org.talend.transform.io.edi.model.EdiSegment;
import org.talend.transform.io.edi.model.SegmentSaxReader;
import org.xml.sax.SAXException;

/**
 * Reads HL7 v2 messages (each starting with MSH) as SAX events along the structure's segment
 * model, one message element per message, with the delimiters of each message's MSH. Unknown,
 * out of order and missing segments and excess fields are not fatal: they are kept as parse
 * status messages. Segment n of the input is at line n, column 1.
 */
public class Hl7v2SaxReader extends SegmentSaxReader {

    /** A problem of the input: severity (2 warning, 4 error), text, element name, cause. */
    public static class Hl7v2StatusMsg {
        public final int _severity;
        public final String _message;
        public final String _elemName;
        public final Throwable _exception;

        public Hl7v2StatusMsg(int severity, String message, String elemName, Throwable exception) {
            _severity = severity;
            _message = message;
            _elemName = elemName;
            _exception = exception;
        }
    }

    private final Hl7v2RepConfiguration _config;

    private final EdiNode _model;

    private final List<Hl7v2StatusMsg> _status = new ArrayList<>();

    private Hl7v2SaxLocator _locator;

    public Hl7v2SaxReader(Schema schema, Hl7v2RepConfiguration config, String namespacePrefix) {
        _config = config;
        _model = config._rootElem != null ? config._rootElem : new EdiSchemaToModel().asLoop(schema);
        setXmlNamespace("urn:valtano:rep:hl7v2");
        setXmlNamespacePrefix(namespacePrefix);
    }

    /** The locator moved to each segment emitted. */
    public void setLocator(Hl7v2SaxLocator locator) {
        _locator = locator;
    }

    public List<Hl7v2StatusMsg> getParseStatus() {
        return _status;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        _status.clear();
        String text = readText(input, _config._encoding);
        List<EdiSegment> segments = new ArrayList<>();
        new Hl7v2Parser(_config._fieldDelim, _config._componentDelim, _config._repetitionDelim, _config._escapeChar,
                _config._subComponentDelim).read(new BufferedReader(new StringReader(text)), new Handler(segments));
        startDocument();
        int start = 0;
        for (int i = 1; i <= segments.size(); i++) {
            if (i == segments.size() || segments.get(i)._tag.equals("MSH")) {
                readSegments(_model, segments.subList(start, i), _config._reorderSegments);
                start = i;
            }
        }
        endDocument();
    }

    @Override
    protected void report(int severity, String message, EdiNode node, EdiSegment seg) {
        _status.add(new Hl7v2StatusMsg(severity, message + (seg == null ? "" : " (" + seg._line + ", " + seg._column + ")"),
                node == null ? null : node._name, null));
    }

    @Override
    protected void setPosition(EdiSegment seg) {
        super.setPosition(seg);
        if (_locator != null) {
            _locator.setLineNumber(seg._line);
            _locator.setColumnNumber(seg._column);
        }
    }

    @Override
    protected boolean isTrimInput() {
        return _config._trimInput;
    }

    /** Builds the segments: a field's repetition holds its text, or its components' values. */
    private static class Handler implements Hl7v2ParserHandler {

        private final List<EdiSegment> _segments;

        private final Deque<List<Object>> _open = new ArrayDeque<>();

        private EdiSegment _segment;

        Handler(List<EdiSegment> segments) {
            _segments = segments;
        }

        @Override
        public void startSegment(String segmentName, long pos) {
            _segment = new EdiSegment(segmentName, _segments.size() + 1, 1, pos);
            _segments.add(_segment);
        }

        @Override
        public void startField(long pos, boolean repeatsLast) {
            if (!repeatsLast) {
                _segment._elements.add(new ArrayList<>());
            }
            _open.push(new ArrayList<>());
        }

        @Override
        public void startComponent(long pos) {
            _open.push(new ArrayList<>());
        }

        @Override
        public void startSubComponent(long pos) {
            _open.push(new ArrayList<>());
        }

        @Override
        public void characters(char[] ch, int start, int length, int parsedLength) {
            _open.peek().add(new String(ch, start, length));
        }

        private Object end() {
            List<Object> parts = _open.pop();
            return parts.isEmpty() ? "" : parts.size() == 1 && parts.get(0) instanceof String ? parts.get(0) : parts;
        }

        @Override
        public void endSubComponent() {
            Object value = end();
            _open.peek().add(value);
        }

        @Override
        public void endComponent() {
            endSubComponent();
        }

        @Override
        public void endField() {
            _segment._elements.get(_segment._elements.size() - 1).add(end());
        }

        @Override
        public void endSegment() {
            _segment = null;
        }
    }
}
