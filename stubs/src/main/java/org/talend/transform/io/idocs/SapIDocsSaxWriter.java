// Stand-in for the maker's IO library (org.talend.transform.io.idocs), which can't be had; written from this project's callers.
package org.talend.transform.io.idocs;

import com.valtano.transform.rep.idocs.SapIDocsConverter;
import com.valtano.transform.rep.idocs.SapIDocsNamingUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.SaxWriterState;
import org.xml.sax.Attributes;

/**
 * Writes IDocs in their flat form (see {@link SapIDocsLayout}): each root element is one IDoc, each
 * segment element one record, its values at their positions. Blank control and header fields are
 * filled: numbers (DOCNUM counts the IDocs written, SEGNUM the records of the IDoc; PSGNUM and
 * HLEVEL follow the loops), names from the configuration and the root name, partners, client,
 * release and creation time from the execution properties context.sap_client, sap_release,
 * sap_sender_port, ..._partner_type, ..._partner_number, the same for sap_receiver, and
 * sap_idoc_create_date and _time (defaulting to now).
 */
public class SapIDocsSaxWriter extends SaxWriter {

    private final Writer _out;

    private final SapIDocsConfiguration _config;

    private final Map<String, Object> _properties;

    private final SapIDocsLayout _idoc;

    private final SapIDocsConverter _converter = new SapIDocsConverter();

    /** The open elements; null for one not in the layout. */
    private final Deque<SapIDocsLayout> _stack = new ArrayDeque<>();

    /** Per open loop, the SEGNUM of its first segment (0 until written). */
    private final Deque<int[]> _loops = new ArrayDeque<>();

    private final StringBuilder _text = new StringBuilder();

    private String _rootName;

    private String[] _values;

    private int _docnum;

    private int _segnum;

    private int _psgnum;

    private int _hlevel;

    public SapIDocsSaxWriter(Schema schema, Closeable out, SapIDocsConfiguration config, Map<String, Object> executionProperties) {
        _out = out instanceof Writer ? (Writer) out : new OutputStreamWriter((OutputStream) out,
                config._encoding == null ? StandardCharsets.UTF_8 : Charset.forName(config._encoding));
        _config = config;
        _properties = executionProperties == null ? Map.of() : executionProperties;
        _idoc = SapIDocsLayout.build(schema);
    }

    @Override
    public void startDocument() {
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
        SapIDocsLayout e = null;
        if (_stack.isEmpty()) {
            e = _idoc;
            _rootName = localName;
            _docnum++;
            _segnum = 0;
        } else if (_stack.peek() != null) {
            e = _stack.peek()._children.stream().filter(c -> c._name.equals(localName)).findFirst().orElse(null);
            if (e == null) {
                warning(1609, "Element " + localName + " is not in the IDoc layout; not written");
            }
        }
        _stack.push(e);
        _text.setLength(0);
        if (e == null) {
            return;
        }
        if (e._kind == SapIDocsLayout.Kind.LOOP) {
            _loops.push(new int[1]);
        } else if (e._kind == SapIDocsLayout.Kind.SEGMENT) {
            _values = new String[e._children.size()];
            if (!e.isControl()) {
                boolean head = e._parent._kind == SapIDocsLayout.Kind.LOOP && e._parent._children.get(0) == e;
                _segnum++;
                _hlevel = _loops.size() + (head ? 1 : 2);
                _psgnum = _loops.stream().skip(head ? 1 : 0).findFirst().map(l -> l[0]).orElse(0);
                if (head) {
                    _loops.peek()[0] = _segnum;
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        _text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        SapIDocsLayout e = _stack.pop();
        if (e == null) {
            return;
        }
        switch (e._kind) {
        case FIELD -> _values[e._parent._children.indexOf(e)] = _text.toString();
        case SEGMENT -> write(e);
        case LOOP -> _loops.pop();
        default -> { }
        }
    }

    private void write(SapIDocsLayout segment) throws SaxWriterException {
        String[] ids = SapIDocsNamingUtils.toIDocId(_rootName);
        String idoctyp = blank(_config._idoctyp) ? ids[0] : _config._idoctyp;
        String initiator = segment.getInitiator();
        LocalDateTime now = LocalDateTime.now();
        if (segment.isControl()) {
            fill(segment, "TABNAM", initiator == null ? "EDI_DC40" : initiator);
            fill(segment, "DOCREL", property("sap_release"));
            fill(segment, "IDOCTYP", idoctyp);
            fill(segment, "CIMTYP", blank(_config._cimtyp) ? ids[1] : _config._cimtyp);
            fill(segment, "MESTYP", blank(_config._mestyp) ? idoctyp.replaceAll("\\d\\d$", "") : _config._mestyp);
            fill(segment, "SNDPOR", property("sap_sender_port"));
            fill(segment, "SNDPRT", property("sap_sender_partner_type"));
            fill(segment, "SNDPRN", property("sap_sender_partner_number"));
            fill(segment, "RCVPOR", property("sap_receiver_port"));
            fill(segment, "RCVPRT", property("sap_receiver_partner_type"));
            fill(segment, "RCVPRN", property("sap_receiver_partner_number"));
            String credat = property("sap_idoc_create_date");
            String cretim = property("sap_idoc_create_time");
            fill(segment, "CREDAT", credat != null ? credat : now.format(DateTimeFormatter.BASIC_ISO_DATE));
            fill(segment, "CRETIM", cretim != null ? cretim : now.format(DateTimeFormatter.ofPattern("HHmmss")));
        } else {
            fill(segment, "SEGNAM", initiator == null ? segment._name : initiator);
            fill(segment, "SEGNUM", Integer.toString(_segnum));
            fill(segment, "PSGNUM", Integer.toString(_psgnum));
            fill(segment, "HLEVEL", Integer.toString(_hlevel));
        }
        fill(segment, "MANDT", property("sap_client"));
        fill(segment, "DOCNUM", Integer.toString(_docnum));

        char[] record = new char[segment._len];
        Arrays.fill(record, ' ');
        boolean trailing = _config._trimTrailingZeroFields;
        for (int i = _values.length - 1; i >= 0; i--) {
            SapIDocsLayout field = segment._children.get(i);
            String value = field.write(_values[i], _converter);
            if (_converter.getLastError() != 0) {
                error(_converter.getLastError() == 2 ? 1606 : _converter.getLastError() == 3 ? 1607 : 1605,
                        "Value of " + segment._name + "/" + field._name + " does not fit the field: \"" + _values[i] + "\"");
            }
            trailing &= value.matches("[0 ]*");
            if (!trailing) {
                value.getChars(0, field._len, record, field._pos);
            }
        }
        String line = new String(record);
        try {
            _out.write(_config._trimTrailingEmptyFields ? line.stripTrailing() : line);
            _out.write('\n');
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
    }

    /** Sets a blank value of the field, if the segment has it. */
    private void fill(SapIDocsLayout segment, String name, String value) {
        for (int i = 0; i < _values.length; i++) {
            if (segment._children.get(i)._name.equals(name) && blank(_values[i])) {
                _values[i] = value;
            }
        }
    }

    private String property(String name) {
        Object value = _properties.get("context." + name);
        return value == null ? null : value.toString();
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
