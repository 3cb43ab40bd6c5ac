// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.schema.SchemaFlatConstants.QuoteHandling;

/**
 * Builds the flat layout of a schema from its talend.flat.* properties (initiator, terminator,
 * column, offset, release, quote handling), its sizes (talend.min.len/max.len) and occurrences
 * (optional unions, arrays with talend.min.occurs/max.occurs), into the configuration. Each element
 * gets its stop list: the strings that end its content (its terminator, the initiators of the
 * following siblings, then the stops of its parent).
 */
public class FlatElemBuilder {

    /** One element of the layout; children null for a value, alternatives for a choice. */
    static class Elem {
        String _name;
        String _path;
        String _initiator;
        String _terminator;
        boolean _includeInitiator;
        boolean _includeTerminator;
        String _release;
        int _column;
        int _offset;
        int _minLen = -1;
        int _maxLen = -1;
        int _minOccurs = 1;
        int _maxOccurs = 1;
        QuoteHandling _quotes = QuoteHandling.NONE;
        List<Elem> _children;
        boolean _choice;
        /** The stops after the element, and those of its content (its terminator first). */
        List<String> _outer;
        List<String> _stops;
    }

    private final FlatConfiguration _config;

    private final List<FlatElemBuilderError> _errors;

    private final Schema _schema;

    private final StringBuilder _stopLists = new StringBuilder();

    public FlatElemBuilder(FlatConfiguration config, List<FlatElemBuilderError> errors, Schema schema) {
        _config = config;
        _errors = errors;
        _schema = schema;
    }

    /** Builds the layout into the configuration; problems are added to the errors. */
    public void build(boolean forReading) {
        _config._root = buildRoot();
        _config._recordStopLists = _stopLists.toString();
    }

    Elem buildRoot() {
        String name = AvroSchemaUtils.getOriginalName(_schema);
        Elem root = build(name, "/" + name, _schema, _schema);
        link(root, List.of());
        return root;
    }

    /** props: where a choice's own flat properties are (its field). */
    private Elem build(String name, String path, Schema schema, JsonProperties props) {
        Elem e = new Elem();
        e._name = name;
        e._path = path;
        if (schema.getType() == Type.UNION) {
            List<Schema> types = new ArrayList<>(schema.getTypes());
            if (types.removeIf(s -> s.getType() == Type.NULL)) {
                e._minOccurs = 0;
            }
            if (types.size() > 1) {
                setProps(e, props);
                e._choice = true;
                e._children = new ArrayList<>();
                for (Schema alt : types) {
                    String altName = AvroSchemaUtils.getOriginalName(alt);
                    e._children.add(build(altName, path + "/" + altName, alt, alt));
                }
                return e;
            }
            schema = types.get(0);
        }
        if (schema.getType() == Type.ARRAY) {
            e._minOccurs = getInt(schema, "talend.min.occurs", 0);
            e._maxOccurs = getInt(schema, "talend.max.occurs", -1);
            Elem item = build(name, path, schema.getElementType(), schema.getElementType());
            item._minOccurs = item._minOccurs == 0 ? 0 : e._minOccurs;
            item._maxOccurs = e._maxOccurs;
            return item;
        }
        setProps(e, schema);
        if (schema.getType() == Type.RECORD) {
            e._children = new ArrayList<>();
            for (Schema.Field field : schema.getFields()) {
                String childName = AvroSchemaUtils.getOriginalName(field);
                e._children.add(build(childName, path + "/" + childName, field.schema(), field));
            }
        } else if (_config._positional && e._maxLen <= 0 && e._terminator == null) {
            _errors.add(new FlatElemBuilderError(1552, "Positional element " + path + " has no maximum size"));
        }
        return e;
    }

    private void setProps(Elem e, JsonProperties p) {
        String newLine = _config.getNewLine();
        e._initiator = unescape(p.getProp("talend.flat.initiator"), newLine);
        e._terminator = unescape(p.getProp("talend.flat.terminator"), newLine);
        e._includeInitiator = Boolean.parseBoolean(p.getProp("talend.flat.include.initiator"));
        e._includeTerminator = Boolean.parseBoolean(p.getProp("talend.flat.include.terminator"));
        e._release = unescape(p.getProp("talend.flat.release"), newLine);
        e._column = getInt(p, "talend.flat.column", 0);
        e._offset = getInt(p, "talend.flat.offset", 0);
        e._minLen = getInt(p, "talend.min.len", -1);
        e._maxLen = getInt(p, "talend.max.len", -1);
        String quotes = p.getProp("talend.flat.quote.handling");
        if (quotes != null) {
            e._quotes = QuoteHandling.valueOf(quotes);
        }
    }

    /** Sets the stop lists of the element and its descendants, outer being the stops after it. */
    private void link(Elem e, List<String> outer) {
        e._outer = outer;
        e._stops = new ArrayList<>();
        if (e._terminator != null && !e._terminator.isEmpty()) {
            e._stops.add(e._terminator);
        }
        e._stops.addAll(outer);
        _stopLists.append(e._path).append(": ").append(e._stops).append('\n');
        if (e._children == null) {
            return;
        }
        for (int i = 0; i < e._children.size(); i++) {
            List<String> stops = new ArrayList<>();
            for (int j = i + 1; j < e._children.size() && !e._choice; j++) {
                Elem next = e._children.get(j);
                if (next._initiator != null && !next._initiator.isEmpty() && !stops.contains(next._initiator)) {
                    stops.add(next._initiator);
                }
            }
            stops.addAll(e._stops);
            link(e._children.get(i), stops);
        }
    }

    private static int getInt(JsonProperties p, String name, int dflt) {
        String value = p.getProp(name);
        return value == null ? dflt : Integer.parseInt(value.trim());
    }

    /** Resolves \n (to the newline), \r, \t, \\ and \\uXXXX; null stays null. */
    static String unescape(String s, String newLine) {
        if (s == null || s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            char d = i + 1 < s.length() ? s.charAt(i + 1) : 0;
            if (c != '\\' || d == 0) {
                sb.append(c);
                continue;
            }
            i++;
            switch (d) {
            case 'n' -> sb.append(newLine);
            case 'r' -> sb.append('\r');
            case 't' -> sb.append('\t');
            case 'u' -> {
                sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            }
            default -> sb.append(d);
            }
        }
        return sb.toString();
    }
}
