// Stand-in for the maker's IO library (org.talend.transform.io.json), which can't be had; written from this project's callers.
package org.talend.transform.io.json.input;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonLocation;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.utils.ReaderUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads JSON into SAX events following the Avro schema of the record element: the document is
 * one record object, an array of them, or a sequence of them (newline-delimited JSON). Each
 * object is read ahead, then emitted in schema order: members become child elements, attribute
 * members attributes, arrays repeated elements, JSON null an xsi:nil element when the field is
 * nullable. Members the schema lacks, missing mandatory members and values that fit no
 * alternative go to the error handler, and reading goes on. With matching on, an object takes
 * the first record alternative holding all its members, else the first record alternative.
 */
public class JsonSaxReader extends AbstractSaxReader {

    private static final Logger _log = LoggerFactory.getLogger(JsonSaxReader.class);

    private static final JsonFactory FACTORY = new JsonFactory().enable(JsonParser.Feature.ALLOW_COMMENTS);

    private static final Attributes NIL = nil();

    private final Schema _schema;

    private final JsonReaderConfig _config;

    private final Map<Schema, Map<String, Field>> _model;

    private JsonSaxErrorHandler _errorHandler;

    private String _systemId;

    private int _line = -1;

    private int _column = -1;

    @SuppressWarnings("unchecked")
    public JsonSaxReader(Schema schema, JsonReaderConfig config) {
        _schema = schema;
        _config = config;
        _model = config.getRootModel() instanceof Map ? (Map<Schema, Map<String, Field>>) config.getRootModel()
                : new JsonModelBuilder().build(schema);
    }

    /** The handler of one parse; by default one that logs. */
    public JsonSaxErrorHandler newJsonSaxErrorHandler(JsonSaxReader jsonSaxReader) {
        return new JsonSaxErrorHandler() {
            public void mandatoryMemberNotFound(String path, String member, String p, String s, int l, int c) {
                _log.warn("{}: mandatory member {} not found at {}:{}", path, member, l, c);
            }

            public void unknownMemberFound(String path, String member, String p, String s, int l, int c) {
                _log.warn("{}: unknown member {} at {}:{}", path, member, l, c);
            }

            public void valueDoesNotMatchAnyAlternative(String path, String value, String p, String s, int l, int c) {
                _log.warn("{}: value {} matches no alternative at {}:{}", path, value, l, c);
            }

            public void valueDoesNotMatchObject(String path, String value, String p, String s, int l, int c) {
                _log.warn("{}: value {} is not an object at {}:{}", path, value, l, c);
            }
        };
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        if (input != null && input.getSystemId() != null) {
            _systemId = input.getSystemId();
        }
        _errorHandler = newJsonSaxErrorHandler(this);
        Schema record = JsonModelBuilder.nonNull(_schema);
        String name = AvroSchemaUtils.getOriginalName(record);
        String[] recordPath = getRecordPath();
        String path = recordPath.length > 1 ? "/" + String.join("/", List.of(recordPath).subList(0, recordPath.length - 1)) : "";
        try (Reader reader = openReader(input); JsonParser parser = FACTORY.createJsonParser(reader)) {
            startDocument();
            for (JsonToken t = parser.nextToken(); t != null; t = parser.nextToken()) {
                if (t == JsonToken.START_ARRAY && record.getType() != Type.ARRAY) {
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        value(name, record, null, read(parser), path);
                    }
                } else {
                    value(name, record, null, read(parser), path);
                }
            }
            endDocument();
        } catch (JsonParseException e) {
            JsonLocation loc = e.getLocation();
            throw new SaxReaderException(1400, e.getMessage(), path, loc.getLineNr(), loc.getColumnNr(),
                    loc.getCharOffset());
        }
    }

    private Reader openReader(Source input) throws IOException {
        if (input instanceof StreamSource) {
            Reader reader = ReaderUtils.getBufferedReader((StreamSource) input, _config.getEncoding());
            if (reader != null) {
                return reader;
            }
        } else if (input instanceof ObjectSource) {
            Object o = ((ObjectSource) input).getObject();
            Charset cs = _config.getEncoding() == null ? StandardCharsets.UTF_8 : Charset.forName(_config.getEncoding());
            if (o instanceof Reader) {
                return (Reader) o;
            } else if (o instanceof InputStream) {
                return new InputStreamReader((InputStream) o, cs);
            } else if (o instanceof byte[]) {
                return new StringReader(new String((byte[]) o, cs));
            }
            // Java objects (maps, lists, beans) are read as the JSON they make
            return new StringReader(o instanceof CharSequence ? o.toString() : String.valueOf(org.json.JSONObject.wrap(o)));
        }
        throw new IOException("No input in " + input);
    }

    /** A JSON value read ahead: members of an object, items of an array, or the text of a scalar. */
    private static final class Node {
        private final JsonToken _token;
        private final String _key;
        private final int _line;
        private final int _column;
        private final List<Node> _items = new ArrayList<>();
        private String _text;

        private Node(JsonToken token, String key, JsonLocation loc) {
            _token = token;
            _key = key;
            _line = loc.getLineNr();
            _column = loc.getColumnNr();
        }

        private boolean isScalar() {
            return _token != JsonToken.START_OBJECT && _token != JsonToken.START_ARRAY;
        }
    }

    private static Node read(JsonParser p) throws IOException {
        Node n = new Node(p.getCurrentToken(), p.getCurrentName(), p.getTokenLocation());
        if (n._token == JsonToken.START_OBJECT) {
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                p.nextToken();
                n._items.add(read(p));
            }
        } else if (n._token == JsonToken.START_ARRAY) {
            while (p.nextToken() != JsonToken.END_ARRAY) {
                n._items.add(read(p));
            }
        } else if (n._token != JsonToken.VALUE_NULL) {
            n._text = p.getText();
        }
        return n;
    }

    /** Emits the element(s) of a value; path is the Avro path of the object holding it. */
    private void value(String name, Schema schema, Field field, Node v, String path) throws SAXException {
        Schema s = JsonModelBuilder.nonNull(schema);
        at(v);
        if (v._token == JsonToken.VALUE_NULL) {
            if (field != null && AvroSchemaUtils.getNullable(field)) {
                element(name, NIL, null);
            }
        } else if (s.getType() == Type.ARRAY) {
            for (Node item : v._token == JsonToken.START_ARRAY ? v._items : List.of(v)) {
                value(name, s.getElementType(), field, item, path);
            }
        } else if (AvroSchemaUtils.isTypeWrapper(s) || s.getType() == Type.UNION) {
            choice(name, s, field == null || !JsonModelBuilder.isInvisible(field), v, path);
        } else if (s.getType() == Type.RECORD) {
            object(name, s, v, path);
        } else if (s.getType() == Type.MAP && v._token == JsonToken.START_OBJECT) {
            startElement(getXmlNamespace(), name, getQName(name), NO_ATTRIBUTES);
            for (Node m : v._items) {
                value(m._key, s.getValueType(), null, m, path + "/" + name);
            }
            endElement(name);
        } else if (v.isScalar()) {
            element(name, NO_ATTRIBUTES, text(v));
        } else {
            _errorHandler.valueDoesNotMatchObject(path + "/" + name, v._token.asString(), null, _systemId, _line, _column);
        }
    }

    private void object(String name, Schema record, Node v, String path) throws SAXException {
        boolean wrapper = AvroSchemaUtils.isXmlAttributesWrapper(record);
        if (v._token != JsonToken.START_OBJECT) {
            if (wrapper && v.isScalar()) {
                element(name, NO_ATTRIBUTES, text(v));
            } else {
                _errorHandler.valueDoesNotMatchObject(path + "/" + record.getName(), v._text, null, _systemId, _line, _column);
            }
            return;
        }
        path = path + "/" + record.getName();
        Map<String, Field> members = _model.get(record);
        AttributesImpl atts = new AttributesImpl();
        Map<Field, List<Node>> byField = new IdentityHashMap<>();
        for (Node m : v._items) {
            String key = m._key;
            Field f = members.get(key);
            if (f == null) {
                key = key.trim().replace(' ', '_');
                f = members.get(key.startsWith("@") ? key.substring(1) : key);
            }
            if (f == null) {
                at(m);
                _errorHandler.unknownMemberFound(path, m._key, null, _systemId, _line, _column);
            } else if (AvroSchemaUtils.isXmlAttribute(JsonModelBuilder.nonNull(f.schema()))) {
                String attName = key.startsWith("@") ? key.substring(1) : key;
                atts.addAttribute("", attName, attName, "CDATA", m.isScalar() ? text(m) : "");
            } else {
                byField.computeIfAbsent(f, k -> new ArrayList<>()).add(m);
            }
        }
        at(v);
        startElement(getXmlNamespace(), name, getQName(name), atts);
        for (Field f : record.getFields()) {
            Schema fs = JsonModelBuilder.nonNull(f.schema());
            List<Node> values = byField.get(f);
            if (AvroSchemaUtils.isXmlAttribute(fs)) {
                continue;
            } else if (values == null) {
                if (isMandatory(f)) {
                    at(v);
                    _errorHandler.mandatoryMemberNotFound(path, JsonModelBuilder.memberName(f), null, _systemId, _line, _column);
                }
                continue;
            }
            for (Node m : values) {
                if (wrapper && f.pos() == 0 && m.isScalar()) {
                    at(m);
                    characters(name, text(m));
                } else if (JsonModelBuilder.isInvisible(f) && AvroSchemaUtils.isTypeWrapper(fs)) {
                    Schema alt = JsonModelBuilder.choices(fs).stream()
                            .filter(a -> AvroSchemaUtils.getOriginalName(a).equals(m._key.trim().replace(' ', '_')))
                            .findFirst().orElse(null);
                    value(AvroSchemaUtils.getOriginalName(alt), alt, null, m, path);
                } else {
                    value(AvroSchemaUtils.getOriginalName(f), f.schema(), f, m, path);
                }
            }
        }
        endElement(name);
    }

    /** A choice: an object with the alternative's name as its single member, else the alternative the value fits. */
    private void choice(String name, Schema s, boolean visible, Node v, String path) throws SAXException {
        List<Schema> alts = JsonModelBuilder.choices(s);
        Schema alt = null;
        Node content = v;
        if (v._token == JsonToken.START_OBJECT && v._items.size() == 1) {
            Node m = v._items.get(0);
            for (Schema a : alts) {
                if (AvroSchemaUtils.getOriginalName(a).equals(m._key)) {
                    alt = a;
                    content = m;
                }
            }
        }
        if (alt == null) {
            alt = match(alts, v);
        }
        if (alt == null) {
            _errorHandler.valueDoesNotMatchAnyAlternative(path + "/" + name, v.isScalar() ? v._text : v._token.asString(),
                    null, _systemId, _line, _column);
            return;
        }
        if (visible) {
            startElement(getXmlNamespace(), name, getQName(name), NO_ATTRIBUTES);
        }
        value(AvroSchemaUtils.getOriginalName(alt), alt, null, content, visible ? path + "/" + name : path);
        if (visible) {
            endElement(name);
        }
    }

    /** The alternative whose type takes the value: for an object, the first record holding all its members. */
    private Schema match(List<Schema> alts, Node v) {
        Schema text = null;
        for (Schema a : alts) {
            Type t = JsonModelBuilder.nonNull(a).getType();
            switch (v._token) {
            case START_OBJECT:
                Map<String, Field> members = _model.get(JsonModelBuilder.nonNull(a));
                if (t == Type.MAP || members != null && (!_config.isMatching() || v._items.stream().allMatch(m -> members.containsKey(m._key)))) {
                    return a;
                }
                break;
            case START_ARRAY:
                if (t == Type.ARRAY) {
                    return a;
                }
                break;
            case VALUE_NUMBER_INT:
                if (t == Type.INT || t == Type.LONG) {
                    return a;
                }
                // an integer fits a decimal type too
            case VALUE_NUMBER_FLOAT:
                if (t == Type.FLOAT || t == Type.DOUBLE) {
                    return a;
                }
                break;
            case VALUE_TRUE:
            case VALUE_FALSE:
                if (t == Type.BOOLEAN) {
                    return a;
                }
                break;
            default:
                if (t == Type.ENUM || t == Type.BYTES || t == Type.FIXED) {
                    return a;
                }
            }
            if (t == Type.STRING && text == null && v.isScalar()) {
                text = a;
            }
        }
        return text;
    }

    private static boolean isMandatory(Field f) {
        Schema s = f.schema();
        return !AvroSchemaUtils.isOptional(s) && !f.hasDefaultValue() && !JsonModelBuilder.isInvisible(f)
                && (s.getType() != Type.ARRAY || s.getProp("talend.min.occurs") != null);
    }

    private void element(String name, Attributes atts, String text) throws SAXException {
        startElement(getXmlNamespace(), name, getQName(name), atts);
        characters(name, text);
        endElement(name);
    }

    private String text(Node v) {
        return v._text == null || !_config.isTrimInput() ? v._text : v._text.trim();
    }

    private void at(Node v) {
        _line = v._line;
        _column = v._column;
    }

    private static Attributes nil() {
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, "nil", "xsi:nil", "CDATA", "true");
        return atts;
    }

    /** The line of the value being emitted; -1 before the first. */
    public int getLineNumber() {
        return _line;
    }

    public int getColumnNumber() {
        return _column;
    }

    public String getPublicId() {
        return null;
    }

    public String getSystemId() {
        return _systemId;
    }

    protected void setSystemId(String systemId) {
        _systemId = systemId;
    }
}
