// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.output;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.json.JSONObject;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.SaxWriterState;
import org.talend.transform.io.json.input.JsonModelBuilder;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the SAX events of a document as JSON, following the Avro schema of its record element.
 * Each record element is collected and written when it ends: child elements become members in
 * schema order, attributes members of their element's object, array fields JSON arrays, values
 * typed by their schema, xsi:nil null. A root record is the document; records below the root are
 * written as an array, or one per line for newline-delimited JSON.
 */
public class JsonSaxWriter extends SaxWriter {

    private final Schema _record;

    private final String _recordName;

    private final Writer _out;

    private final JsonWriterConfig _config;

    private final Deque<Elem> _open = new ArrayDeque<>();

    private int _depth;

    private int _recordDepth;

    private int _records;

    /** An element collected from the events. */
    private static final class Elem {
        private final String _name;
        private final Attributes _atts;
        private final StringBuilder _text = new StringBuilder();
        private final List<Elem> _children = new ArrayList<>();

        private Elem(String name, Attributes atts) {
            _name = name;
            _atts = new AttributesImpl(atts);
        }
    }

    public JsonSaxWriter(Schema schema, Writer writer, JsonWriterConfig config) {
        _record = JsonModelBuilder.nonNull(schema);
        _recordName = AvroSchemaUtils.getOriginalName(_record);
        _out = new BufferedWriter(writer, Math.max(1, config.getBufferCapacity()));
        _config = config;
    }

    @Override
    public void startDocument() throws SaxWriterException {
        _depth = 0;
        _recordDepth = -1;
        _records = 0;
        _open.clear();
        setState(SaxWriterState.DOCUMENT_BEGIN);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SaxWriterException {
        String name = localName == null || localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
        if (_recordDepth < 0 && name.equals(_recordName)) {
            _recordDepth = _depth;
            _open.clear();
        }
        if (_recordDepth < 0 || _depth >= _recordDepth) {
            Elem e = new Elem(name, atts);
            if (!_open.isEmpty()) {
                _open.peek()._children.add(e);
            }
            _open.push(e);
        }
        _depth++;
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SaxWriterException {
        if (!_open.isEmpty()) {
            _open.peek()._text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        _depth--;
        if (_recordDepth < 0 || _depth >= _recordDepth) {
            Elem e = _open.pop();
            // a root that is not the record is written as the record when no record came
            if (_depth == _recordDepth || _recordDepth < 0 && _depth == 0) {
                writeRecord(e);
            }
        }
    }

    @Override
    public void endDocument() throws SaxWriterException {
        try {
            if (isArrayOfRecords()) {
                _out.write(_records == 0 ? "[]" : newline() + "]");
            }
            if (!_config.isNewlineDelimitedJson()) {
                _out.write('\n');
            }
            _out.flush();
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
        setState(SaxWriterState.DOCUMENT_END);
    }

    private boolean isArrayOfRecords() {
        return !_config.isNewlineDelimitedJson() && (_recordDepth > 0 || _config.isForceArrayWrapping());
    }

    private void writeRecord(Elem e) throws SaxWriterException {
        setState(SaxWriterState.RECORD);
        boolean array = isArrayOfRecords();
        String json = render(e, _record, null, array ? 1 : 0);
        try {
            if (array) {
                _out.write((_records == 0 ? "[" : ",") + newline() + indent(1));
            }
            _out.write(json == null ? "{}" : json);
            if (_config.isNewlineDelimitedJson()) {
                _out.write('\n');
            }
        } catch (IOException ex) {
            throw new SaxWriterException(ex);
        }
        _records++;
    }

    /** The JSON of an element's value; null when it is omitted. */
    private String render(Elem e, Schema schema, Field field, int level) {
        Schema s = JsonModelBuilder.nonNull(schema);
        if ("true".equals(e._atts.getValue(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil"))) {
            return _config.isOmitNullValues() ? null : "null";
        }
        if (AvroSchemaUtils.isTypeWrapper(s) || s.getType() == Type.UNION) {
            return choice(e, s, level);
        } else if (s.getType() == Type.RECORD) {
            return object(e, s, level);
        } else if (s.getType() == Type.MAP) {
            List<String[]> members = new ArrayList<>();
            for (Elem c : e._children) {
                add(members, c._name, render(c, s.getValueType(), null, level + 1));
            }
            return format(members, level);
        } else if (s.getType() == Type.ARRAY) {
            return render(e, s.getElementType(), field, level);
        }
        return scalar(e._text.toString(), s.getType());
    }

    /** A visible choice: an object whose single member is the chosen alternative. */
    private String choice(Elem e, Schema s, int level) {
        List<String[]> members = new ArrayList<>();
        for (Elem c : e._children) {
            for (Schema alt : JsonModelBuilder.choices(s)) {
                if (AvroSchemaUtils.getOriginalName(alt).equals(c._name)) {
                    add(members, c._name, render(c, alt, null, level + 1));
                    break;
                }
            }
        }
        return format(members, level);
    }

    private String object(Elem e, Schema record, int level) {
        boolean wrapper = AvroSchemaUtils.isXmlAttributesWrapper(record);
        List<String[]> members = new ArrayList<>();
        String value = null;
        for (Field f : record.getFields()) {
            Schema fs = JsonModelBuilder.nonNull(f.schema());
            if (AvroSchemaUtils.isXmlAttribute(fs)) {
                for (Field a : fs.getFields()) {
                    String name = AvroSchemaUtils.getOriginalName(a);
                    String text = attribute(e._atts, name);
                    if (text != null && !JsonModelBuilder.isJsonNameAttribute(name)) {
                        add(members, name, scalar(text, JsonModelBuilder.nonNull(a.schema()).getType()));
                    }
                }
            } else if (wrapper && f.pos() == 0) {
                value = scalar(e._text.toString(), fs.getType());
                add(members, JsonModelBuilder.memberName(f), value);
            } else if (JsonModelBuilder.isInvisible(f) && AvroSchemaUtils.isTypeWrapper(fs)) {
                for (Elem c : e._children) {
                    for (Schema alt : JsonModelBuilder.choices(fs)) {
                        if (AvroSchemaUtils.getOriginalName(alt).equals(c._name)) {
                            add(members, c._name, render(c, alt, null, level + 1));
                        }
                    }
                }
            } else {
                member(members, e, f, fs, level);
            }
        }
        if (wrapper && members.size() == 1) {
            return value;
        }
        return members.isEmpty() && _config.isOmitEmptyObjects() ? null : format(members, level);
    }

    private void member(List<String[]> members, Elem e, Field f, Schema fs, int level) {
        String name = AvroSchemaUtils.getOriginalName(f);
        List<Elem> children = e._children.stream().filter(c -> c._name.equals(name)).toList();
        if (children.isEmpty()) {
            return;
        }
        String key = JsonModelBuilder.memberName(f);
        if (!isArray(fs, children.size())) {
            add(members, key, render(children.get(0), fs, f, level + 1));
            return;
        }
        Schema items = fs.getType() == Type.ARRAY ? fs.getElementType() : fs;
        List<String> values = new ArrayList<>();
        for (Elem c : children) {
            String v = render(c, items, f, level + 2);
            if (v != null) {
                values.add(v);
            }
        }
        if (values.size() == 1 && _config.isDisableArrayWrapping()) {
            add(members, key, render(children.get(0), items, f, level + 1));
        } else if (!values.isEmpty() || !_config.isOmitEmptyArrays()) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < values.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(newline()).append(indent(level + 2)).append(values.get(i));
            }
            add(members, key, sb.append(values.isEmpty() ? "" : newline() + indent(level + 1)).append(']').toString());
        }
    }

    /** Whether a field's elements are written as an array: its schema is an array. */
    protected boolean isArray(Schema fieldSchema, int count) {
        return fieldSchema.getType() == Type.ARRAY;
    }

    /** A value typed by its schema: numbers and booleans bare when they parse, else a string. */
    protected String scalar(String text, Type type) {
        if (text.isEmpty()) {
            if (_config.isOmitEmptyValues()) {
                return null;
            }
            return type == Type.STRING || type == Type.ENUM ? "\"\"" : _config.isOmitNullValues() ? null : "null";
        }
        switch (type) {
        case BOOLEAN:
            return "true".equals(text) || "false".equals(text) ? text : JSONObject.quote(text);
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
            return text.matches("-?(0|[1-9]\\d*)(\\.\\d+)?([eE][+-]?\\d+)?") ? text : JSONObject.quote(text);
        default:
            return JSONObject.quote(text);
        }
    }

    private static String attribute(Attributes atts, String name) {
        for (int i = 0; i < atts.getLength(); i++) {
            String local = atts.getLocalName(i) == null || atts.getLocalName(i).isEmpty() ? atts.getQName(i) : atts.getLocalName(i);
            if (local.equals(name)) {
                return atts.getValue(i);
            }
        }
        return null;
    }

    private static void add(List<String[]> members, String key, String value) {
        if (value != null) {
            members.add(new String[] { key, value });
        }
    }

    private String format(List<String[]> members, int level) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < members.size(); i++) {
            sb.append(i == 0 ? "" : ",").append(newline()).append(indent(level + 1))
                    .append(JSONObject.quote(members.get(i)[0])).append(isPretty() ? ": " : ":").append(members.get(i)[1]);
        }
        return sb.append(members.isEmpty() ? "" : newline() + indent(level)).append('}').toString();
    }

    private boolean isPretty() {
        return _config.isPretty() && !_config.isNewlineDelimitedJson();
    }

    private String newline() {
        return isPretty() ? "\n" : "";
    }

    private String indent(int level) {
        return isPretty() ? " ".repeat(level * _config.getIndentCount()) : "";
    }
}
