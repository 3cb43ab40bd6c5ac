// Stand-in for the maker's IO library (org.talend.transform.io.hashmap), which can't be had; written from this project's callers.
package org.talend.transform.io.hashmap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterState;
import org.xml.sax.Attributes;

/**
 * Writes SAX events into Java Maps, the reverse of {@link HashMapSaxReader}: each record element
 * (the row of the schema) becomes a LinkedHashMap added to the result's Collection (or merged into
 * its Map). The elements above the row are skipped. A child with children or attributes becomes a
 * Map, a repeating child (an array in the schema, or met twice) a List, any other child its text,
 * as Integer, Long, Float, Double or Boolean when the schema types it so. Attributes and the text
 * of an element that has attributes are keys of its map.
 */
public class HashMapSaxWriter extends SaxWriter {

    private final ObjectResult _result;

    private final Schema _row;

    private final String _rowName;

    private final int _parentCount;

    private final Deque<Frame> _stack = new ArrayDeque<>();

    private int _depth;

    /** An open element: its schema (as the field holds it), children map and text. */
    private static final class Frame {
        private final String _name;
        private final Schema _schema;
        private final StringBuilder _text = new StringBuilder();
        private Map<String, Object> _map;

        private Frame(String name, Schema schema) {
            _name = name;
            _schema = schema;
        }

        private Map<String, Object> map() {
            if (_map == null) {
                _map = new LinkedHashMap<>();
            }
            return _map;
        }
    }

    public HashMapSaxWriter(Schema schema, ObjectResult result) {
        _result = result;
        _row = AvroSchemaUtils.getRow(schema);
        _rowName = AvroSchemaUtils.getOriginalName(_row);
        int parents = 0;
        for (Schema s = HashMapSaxReader.item(schema); s != _row && s != null && s.getType() == Type.RECORD;) {
            Schema next = null;
            for (Field f : s.getFields()) {
                Schema fs = HashMapSaxReader.item(f.schema());
                if (fs == _row || fs.getType() == Type.RECORD && AvroSchemaUtils.getRow(fs) == _row) {
                    next = fs;
                    break;
                }
            }
            parents++;
            s = next;
        }
        _parentCount = parents;
    }

    @Override
    public void startDocument() {
        _stack.clear();
        _depth = 0;
        setState(SaxWriterState.DOCUMENT_BEGIN);
    }

    @Override
    public void endDocument() {
        setState(SaxWriterState.DOCUMENT_END);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        Frame frame;
        if (_stack.isEmpty()) {
            if (!localName.equals(_rowName) && _depth < _parentCount) {
                _depth++;
                return;
            }
            setState(SaxWriterState.RECORD);
            frame = new Frame(localName, _row);
        } else {
            frame = new Frame(localName, child(_stack.peek()._schema, localName));
        }
        for (int i = 0; i < atts.getLength(); i++) {
            frame.map().put(atts.getLocalName(i), atts.getValue(i));
        }
        _stack.push(frame);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!_stack.isEmpty()) {
            _stack.peek()._text.append(ch, start, length);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void endElement(String uri, String localName, String qName) {
        if (_stack.isEmpty()) {
            _depth--;
            return;
        }
        Frame frame = _stack.pop();
        Schema item = HashMapSaxReader.item(frame._schema);
        Object value;
        if (frame._map != null) {
            if (!frame._text.toString().isBlank()) {
                frame._map.put(frame._name, frame._text.toString());
            }
            value = frame._map;
        } else if (item != null && item.getType() == Type.RECORD && !AvroSchemaUtils.isXmlAttributesWrapper(item)) {
            value = new LinkedHashMap<String, Object>();
        } else {
            value = typed(frame._text.toString(), item);
        }
        if (!_stack.isEmpty()) {
            Map<String, Object> parent = _stack.peek().map();
            Schema fs = HashMapSaxReader.nonNull(frame._schema);
            Object old = parent.get(frame._name);
            if (fs != null && fs.getType() == Type.ARRAY) {
                ((List<Object>) parent.computeIfAbsent(frame._name, k -> new ArrayList<>())).add(value);
            } else if (old instanceof ArrayList) {
                ((List<Object>) old).add(value);
            } else if (parent.containsKey(frame._name)) {
                parent.put(frame._name, new ArrayList<>(List.of(old, value)));
            } else {
                parent.put(frame._name, value);
            }
            return;
        }
        Object target = _result.getObject();
        if (target == null) {
            target = new LinkedList<Map<String, Object>>();
            _result.setObject(target);
        }
        if (target instanceof Map) {
            ((Map<String, Object>) target).putAll((Map<String, Object>) value);
        } else {
            ((Collection<Object>) target).add(value);
        }
    }

    /** The schema of the child element name of an element, as its field holds it; null if unknown. */
    private static Schema child(Schema schema, String name) {
        Schema p = HashMapSaxReader.item(schema);
        if (p == null) {
            return null;
        }
        if (AvroSchemaUtils.isTypeWrapper(p) || p.getType() == Type.UNION) {
            return alternative(AvroSchemaUtils.unwrapSchema(p), name);
        }
        if (p.getType() == Type.MAP) {
            return p.getValueType();
        }
        if (p.getType() != Type.RECORD) {
            return null;
        }
        Field f = AvroSchemaUtils.getFieldByName(p, name);
        if (f != null) {
            return f.schema();
        }
        for (Field c : p.getFields()) {
            Schema fs = HashMapSaxReader.nonNull(c.schema());
            if (AvroSchemaUtils.isTypeWrapper(fs) || fs.getType() == Type.UNION) {
                Schema alt = alternative(AvroSchemaUtils.unwrapSchema(fs), name);
                if (alt != null) {
                    return alt;
                }
            }
        }
        return null;
    }

    private static Schema alternative(Schema union, String name) {
        for (Schema alt : union.getType() == Type.UNION ? union.getTypes() : List.of(union)) {
            if (alt.getType() != Type.NULL && name.equals(AvroSchemaUtils.getOriginalName(alt))) {
                return alt;
            }
        }
        return null;
    }

    /** The text as the Java value of a primitive schema without logical type; else the text. */
    private static Object typed(String text, Schema s) {
        if (s == null || s.getLogicalType() != null || s.getProp("logicalType") != null) {
            return text;
        }
        String t = text.trim();
        try {
            switch (s.getType()) {
            case INT:
                return Integer.valueOf(t);
            case LONG:
                return Long.valueOf(t);
            case FLOAT:
                return Float.valueOf(t);
            case DOUBLE:
                return Double.valueOf(t);
            case BOOLEAN:
                return t.equals("true") || t.equals("1") ? Boolean.TRUE
                        : t.equals("false") || t.equals("0") ? Boolean.FALSE : text;
            default:
                return text;
            }
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
