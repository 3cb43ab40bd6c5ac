// Stand-in for the maker's IO library (org.talend.transform.io.hashmap), which can't be had; written from this project's callers.
package org.talend.transform.io.hashmap;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.ObjectSource;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads Java Maps as SAX events. The input (an ObjectSource) is a list of maps, one per record
 * (the row of the schema), or a single map. A map holds the values of a record keyed by element
 * name (the original name, else the Avro field name): a Map for a child with children, a
 * Collection or array for a repeating child (a String is split at the configured delimiter), any
 * other object as text. Attributes are keys of the map of their element; the alternatives of an
 * invisible choice are keys of the map holding the choice. Elements follow the schema's order;
 * keys the schema doesn't know are ignored. The elements above the row are emitted once around
 * all records: in a push run by startParentElements, processMap per record and
 * endParentElements, followed by endDocument.
 */
public class HashMapSaxReader extends AbstractSaxReader {

    /** The content handler, for the readers built on this one. */
    protected ContentHandler _contentHandler;

    private final HashMapRepConfiguration _config;

    private final Schema _row;

    private final List<String> _parents = new ArrayList<>();

    public HashMapSaxReader(Schema schema, HashMapRepConfiguration config) {
        _config = config;
        _contentHandler = super.getContentHandler();
        _row = AvroSchemaUtils.getRow(schema);
        Schema root = item(schema);
        Deque<String> path = new ArrayDeque<>();
        if (root != _row && pathTo(root, _row, path, new HashSet<>())) {
            _parents.add(AvroSchemaUtils.getOriginalName(root));
            _parents.addAll(path);
            _parents.remove(_parents.size() - 1);
        }
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        super.setContentHandler(handler);
        _contentHandler = handler;
    }

    /** The record element: the last step of the record path when one is set, else the row's name. */
    @Override
    public String getRecordElementName() {
        String name = super.getRecordElementName();
        return name != null ? name : AvroSchemaUtils.getOriginalName(_row);
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        if (!(input instanceof ObjectSource)) {
            throw new SAXException("The Java Map reader reads an ObjectSource, not " + input);
        }
        Object in = ((ObjectSource) input).getObject();
        Collection<?> records = in == null ? List.of() : in instanceof Collection ? (Collection<?>) in
                : in instanceof Object[] ? Arrays.asList((Object[]) in) : List.of(in);
        String name = getRecordElementName();
        startParentElements();
        for (Object record : records) {
            if (!(record instanceof Map)) {
                throw new SAXException("A record of the Java Map input is not a java.util.Map: " + record);
            }
            processMap((Map<?, ?>) record, name);
        }
        endParentElements();
        if (!isNoDocumentHandling()) {
            _contentHandler.endDocument();
        }
    }

    /** Starts the document and opens the elements above the record element. */
    public void startParentElements() throws SAXException {
        if (!isNoDocumentHandling()) {
            _contentHandler.startDocument();
        }
        if (!getXmlNamespace().isEmpty()) {
            _contentHandler.startPrefixMapping(getXmlNamespacePrefix(), getXmlNamespace());
        }
        if (!isNoRootElementEvents()) {
            for (String parent : parents()) {
                startElement(parent);
            }
        }
    }

    /** Closes the elements above the record element; the document is left open. */
    public void endParentElements() throws SAXException {
        if (!isNoRootElementEvents()) {
            List<String> parents = parents();
            for (int i = parents.size() - 1; i >= 0; i--) {
                endElement(parents.get(i));
            }
        }
        if (!getXmlNamespace().isEmpty()) {
            _contentHandler.endPrefixMapping(getXmlNamespacePrefix());
        }
    }

    /** Emits one record: the element recordName with the values of the map. */
    public void processMap(Map<?, ?> map, String recordName) throws SAXException {
        record(recordName, _row, map);
    }

    private List<String> parents() {
        String[] path = getRecordPath();
        return path.length == 0 ? _parents : Arrays.asList(path).subList(0, path.length - 1);
    }

    private void value(String name, Schema schema, Object v) throws SAXException {
        Schema s = nonNull(schema);
        if (v == null) {
            return;
        }
        if (s.getType() == Type.ARRAY) {
            Collection<?> items = v instanceof Collection ? (Collection<?>) v
                    : v instanceof Object[] ? Arrays.asList((Object[]) v)
                    : v instanceof String ? Arrays.asList(((String) v).split(java.util.regex.Pattern.quote(
                            _config.getStringInputDelimiter()), -1)) : List.of(v);
            for (Object item : items) {
                value(name, s.getElementType(), item);
            }
        } else if (AvroSchemaUtils.isTypeWrapper(s) || s.getType() == Type.UNION) {
            if (v instanceof Map) {
                startElement(name);
                choice(AvroSchemaUtils.unwrapSchema(s), (Map<?, ?>) v);
                endElement(name);
            } else {
                text(name, v);
            }
        } else if (s.getType() == Type.RECORD) {
            record(name, s, v);
        } else if (s.getType() == Type.MAP && v instanceof Map) {
            startElement(name);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                value(String.valueOf(e.getKey()), s.getValueType(), e.getValue());
            }
            endElement(name);
        } else {
            text(name, v);
        }
    }

    private void record(String name, Schema record, Object v) throws SAXException {
        if (!(v instanceof Map)) {
            text(name, v);
            return;
        }
        Map<?, ?> map = (Map<?, ?>) v;
        AttributesImpl atts = new AttributesImpl();
        for (Field f : record.getFields()) {
            Schema fs = nonNull(f.schema());
            if (AvroSchemaUtils.isXmlAttribute(fs) && fs.getType() == Type.RECORD) {
                for (Field a : fs.getFields()) {
                    Object av = get(map, a);
                    if (av != null) {
                        String an = AvroSchemaUtils.getOriginalName(a);
                        atts.addAttribute("", an, an, "CDATA", text(av));
                    }
                }
            }
        }
        startElement(getXmlNamespace(), name, getQName(name), atts);
        boolean wrapper = AvroSchemaUtils.isXmlAttributesWrapper(record);
        for (Field f : record.getFields()) {
            Schema fs = nonNull(f.schema());
            if (AvroSchemaUtils.isXmlAttribute(fs)) {
                continue;
            }
            Object fv = get(map, f);
            if (wrapper && f.pos() == 0) {
                if (fv != null) {
                    characters(name, text(fv));
                }
            } else if (fv == null && (AvroSchemaUtils.isTypeWrapper(fs) || fs.getType() == Type.UNION)) {
                choice(AvroSchemaUtils.unwrapSchema(fs), map);
            } else {
                value(AvroSchemaUtils.getOriginalName(f), f.schema(), fv);
            }
        }
        endElement(name);
    }

    /** Emits the alternatives of a choice that are keys of the map. */
    private void choice(Schema union, Map<?, ?> map) throws SAXException {
        for (Schema alt : union.getType() == Type.UNION ? union.getTypes() : List.of(union)) {
            String altName = AvroSchemaUtils.getOriginalName(alt);
            if (alt.getType() != Type.NULL && map.get(altName) != null) {
                value(altName, alt, map.get(altName));
            }
        }
    }

    private void text(String name, Object v) throws SAXException {
        startElement(name);
        characters(name, text(v));
        endElement(name);
    }

    private String text(Object v) {
        String text = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
        return _config.isTrimInput() ? text.trim() : text;
    }

    private static Object get(Map<?, ?> map, Field f) {
        Object v = map.get(AvroSchemaUtils.getOriginalName(f));
        return v != null ? v : map.get(f.name());
    }

    private static boolean pathTo(Schema s, Schema row, Deque<String> path, Set<Schema> seen) {
        Schema r = item(s);
        if (r == row) {
            return true;
        }
        if (r.getType() != Type.RECORD || !seen.add(r)) {
            return false;
        }
        for (Field f : r.getFields()) {
            path.addLast(AvroSchemaUtils.getOriginalName(f));
            if (pathTo(f.schema(), row, path, seen)) {
                return true;
            }
            path.removeLast();
        }
        return false;
    }

    /** The non-null alternative of an optional schema; any other schema itself. */
    static Schema nonNull(Schema s) {
        if (s != null && s.getType() == Type.UNION) {
            List<Schema> types = s.getTypes().stream().filter(t -> t.getType() != Type.NULL).toList();
            if (types.size() == 1) {
                return types.get(0);
            }
        }
        return s;
    }

    /** The schema of one occurrence: without optional and array wrapping. */
    static Schema item(Schema s) {
        Schema n = nonNull(s);
        return n != null && n.getType() == Type.ARRAY ? nonNull(n.getElementType()) : n;
    }
}
