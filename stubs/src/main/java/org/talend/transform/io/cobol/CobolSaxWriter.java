// Stand-in for the maker's IO library (org.talend.transform.io.cobol), which can't be had; written from this project's callers.
package org.talend.transform.io.cobol;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.SaxWriterState;
import org.xml.sax.Attributes;

/**
 * Writes a document as COBOL records laid out by the copybook (see {@link CobolField}): each item
 * in its order and size, a fixed OCCURS with all its occurrences, an OCCURS DEPENDING ON or an
 * unbounded one with those in the document, a REDEFINES choice with the alternative in the
 * document padded to the size of the largest. Items missing from the document are written empty
 * (spaces, zero). The items of the root are written as soon as they end, so the records do not
 * pile up. Values that do not fit are reported as errors and written as near as they fit;
 * elements outside the layout as warnings and not written.
 */
public class CobolSaxWriter extends SaxWriter {

    /** An element of the document: its item (null outside the layout), its text or its items' occurrences. */
    private static final class Node {

        final CobolField _field;

        final Node _parent;

        final StringBuilder _text = new StringBuilder();

        final Map<CobolField, List<Node>> _items = new HashMap<>();

        Node(CobolField field, Node parent) {
            _field = field;
            _parent = parent;
        }

        Node add(CobolField field) {
            Node node = new Node(field, this);
            _items.computeIfAbsent(field, k -> new ArrayList<>()).add(node);
            return node;
        }

        Node last(CobolField field) {
            List<Node> nodes = _items.get(field);
            return nodes == null ? null : nodes.get(nodes.size() - 1);
        }
    }

    private final CobolField _root;

    private final CobolConfiguration _config;

    private final OutputStream _out;

    /** The open elements; a node without item for an element outside the layout. */
    private final Deque<Node> _stack = new ArrayDeque<>();

    private Node _rootNode;

    /** The root item being written, and the occurrences of it written. */
    private int _rootIndex;

    private int _rootCount;

    /** The bytes written. */
    private long _written;

    public CobolSaxWriter(Schema schema, OutputStream output, CobolConfiguration config) {
        _config = config;
        _out = new BufferedOutputStream(output);
        String name = AvroSchemaUtils.getOriginalName(schema);
        _root = CobolField.build(name, "/" + name, schema, schema);
    }

    @Override
    public void startDocument() {
        setState(SaxWriterState.DOCUMENT_BEGIN);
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
        Node parent = _stack.peek();
        Node node = null;
        if (_rootNode == null) {
            // elements around the root are passed through
            if (localName.equals(_root._name)) {
                node = _rootNode = new Node(_root, null);
                _rootIndex = 0;
                _rootCount = 0;
            }
        } else if (parent._field != null && parent._field._children != null) {
            node = attach(parent, localName);
            if (node == null) {
                warning(502, "Element " + localName + " is not in the COBOL layout of " + parent._field._path + "; not written");
            }
        }
        _stack.push(node != null ? node : new Node(null, parent));
    }

    /** Adds a node for the element to the group, through its invisible items; null when it has none. */
    private static Node attach(Node group, String name) {
        for (CobolField c : group._field._children) {
            if (c._visible && c._name.equals(name)) {
                return group.add(c);
            }
            if (!c._visible && c._children != null && contains(c, name)) {
                Node wrapper = group.last(c);
                if (wrapper == null || c._kind == CobolField.Kind.CHOICE && !wrapper._items.isEmpty()) {
                    wrapper = group.add(c);
                }
                return attach(wrapper, name);
            }
        }
        return null;
    }

    private static boolean contains(CobolField f, String name) {
        for (CobolField c : f._children) {
            if (c._visible ? c._name.equals(name) : c._children != null && contains(c, name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        Node node = _stack.peek();
        if (node != null && node._field != null && node._field._children == null) {
            node._text.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        Node node = _stack.pop();
        if (node == _rootNode && node != null) {
            if (_root._kind == CobolField.Kind.GROUP) {
                flushRoot(null);
            } else {
                write(_root, node);
            }
            _rootNode = null;
        } else if (node._field != null && node._parent == _rootNode && _root._kind == CobolField.Kind.GROUP) {
            flushRoot(node._field);
        }
    }

    /**
     * Writes the root's items up to the given one (all when null), with the occurrences in the
     * document, and fills in those missing of the items before it.
     */
    private void flushRoot(CobolField upTo) throws SaxWriterException {
        List<CobolField> fields = _root._children;
        int end = upTo == null ? fields.size() - 1 : fields.indexOf(upTo);
        if (end < _rootIndex) {
            error(501, "Element " + upTo._path + " comes after " + fields.get(_rootIndex)._path + "; not written");
            _rootNode._items.remove(upTo);
            return;
        }
        for (; _rootIndex <= end; _rootIndex++, _rootCount = 0) {
            CobolField f = fields.get(_rootIndex);
            List<Node> nodes = _rootNode._items.remove(f);
            _rootCount = writeOccurrences(f, nodes, _rootCount);
            if (_rootIndex == end && upTo != null) {
                return;
            }
            fill(f, _rootCount);
        }
    }

    /** Writes the occurrences of the item in the document, counting on from written; returns the count. */
    private int writeOccurrences(CobolField f, List<Node> nodes, int written) throws SaxWriterException {
        for (Node node : nodes == null ? List.<Node>of() : nodes) {
            if (f._maxOccurs >= 0 && written >= f._maxOccurs) {
                error(501, "Element " + f._path + " occurs more than " + f._maxOccurs + " times; not written");
            } else {
                write(f, node);
                written++;
            }
        }
        return written;
    }

    /** Writes the empty occurrences the layout needs beyond those written. */
    private void fill(CobolField f, int written) throws SaxWriterException {
        int needed = !f._array ? 1 : f._odo != null || f._maxOccurs < 0 ? f._minOccurs : f._maxOccurs;
        for (int i = written; i < needed; i++) {
            write(f, null);
        }
    }

    /** Writes one occurrence of the item; node null: an empty one. */
    private void write(CobolField f, Node node) throws SaxWriterException {
        if (f._kind == CobolField.Kind.GROUP) {
            for (CobolField c : f._children) {
                fill(c, writeOccurrences(c, node == null ? null : node._items.get(c), 0));
            }
        } else if (f._kind == CobolField.Kind.CHOICE) {
            long start = _written;
            CobolField chosen = f._children.stream().filter(alt -> node != null && node._items.containsKey(alt))
                    .findFirst().orElse(f._children.get(0));
            fill(chosen, writeOccurrences(chosen, node == null ? null : node._items.get(chosen), 0));
            byte[] pad = new byte[Math.max(0, f.size() - (int) (_written - start))];
            Arrays.fill(pad, " ".getBytes(_config._charset)[0]);
            out(pad);
        } else {
            byte[] bytes = new byte[f._length];
            String problem = f.encode(node == null ? null : node._text.toString(), _config, bytes, 0);
            if (problem != null) {
                error(500, "Element " + f._path + ": " + problem);
            }
            out(bytes);
        }
    }

    private void out(byte[] bytes) throws SaxWriterException {
        try {
            _out.write(bytes);
            _written += bytes.length;
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
    }
}
