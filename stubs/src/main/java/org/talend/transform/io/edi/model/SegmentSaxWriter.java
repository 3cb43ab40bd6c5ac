// Stand-in for the maker's IO library (org.talend.transform.io.edi), which can't be had; written from this project's callers.
package org.talend.transform.io.edi.model;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;

import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.SaxWriterState;
import org.talend.transform.io.edi.model.EdiNode.Kind;
import org.xml.sax.Attributes;

/**
 * Base of the segment writers (EDI, HL7 v2): collects the values of each segment from the
 * elements of the structure (found by name in the segment model, also inside invisible groups,
 * and in the namesake of a group that holds them: the HL loops of the levels of an HL template)
 * and hands the segment to {@link #writeSegment} at its end. Elements that are not in the model
 * are reported as warnings and not written.
 */
public abstract class SegmentSaxWriter extends SaxWriter {

    private final Writer _out;

    private final EdiNode _root;

    /** The open elements' nodes, null for one that is not in the model (so a LinkedList, which holds nulls). */
    private final LinkedList<EdiNode> _nodes = new LinkedList<>();

    /**
     * The open segment's elements (each the list of its repetitions), then the open composites'
     * components (each a value: a String or a composite's list).
     */
    private final Deque<List<Object>> _values = new ArrayDeque<>();

    private final StringBuilder _text = new StringBuilder();

    protected SegmentSaxWriter(EdiNode root, Object out, String encoding) {
        _root = root;
        _out = out instanceof Writer ? (Writer) out
                : new OutputStreamWriter((OutputStream) out, Charset.forName(encoding == null ? "UTF-8" : encoding));
    }

    /** Writes a segment; parts.get(n - 1) is the list of the repetitions of element n. */
    protected abstract void writeSegment(EdiNode segment, List<Object> parts) throws SaxWriterException;

    /** Called at the end of the document before the output is flushed. */
    protected void finish() throws SaxWriterException {
    }

    /** The text written for an element's value. */
    protected String value(EdiNode node, String text) {
        return text;
    }

    /** Whether positions follow the EDIFACT sequence ids. */
    protected boolean isEdifact() {
        return false;
    }

    protected void write(String s) throws SaxWriterException {
        try {
            _out.write(s);
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
    }

    @Override
    public void startDocument() {
        setState(SaxWriterState.DOCUMENT_BEGIN);
    }

    @Override
    public void endDocument() throws SaxWriterException {
        finish();
        try {
            _out.flush();
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
        setState(SaxWriterState.DOCUMENT_END);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SaxWriterException {
        EdiNode parent = _nodes.peek();
        EdiNode node;
        if (_nodes.isEmpty()) {
            node = _root;
            setState(SaxWriterState.RECORD);
        } else {
            node = parent == null ? null : parent.find(localName);
            EdiNode namesake = node == null && parent != null && _nodes.size() > 1
                    ? _nodes.get(1).find(parent._name, localName) : null;
            if (namesake != null) {
                // The parent was taken for the first of its namesakes (an HL loop of another level)
                _nodes.set(0, namesake);
                node = namesake.find(localName);
            }
            if (node == null && parent != null) {
                warning(1, "Element " + localName + " is not in " + parent._path + " and is not written");
            }
        }
        _nodes.push(node == null ? null : node);
        _text.setLength(0);
        if (node != null && node._kind != Kind.GROUP && node._kind != Kind.ELEMENT) {
            List<Object> parts = new ArrayList<>();
            if (node._kind == Kind.COMPOSITE && !_values.isEmpty()) {
                put(node, parts);
            }
            _values.push(parts);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        EdiNode node = _nodes.pop();
        if (node == null || node._kind == Kind.GROUP) {
            return;
        }
        if (node._kind == Kind.ELEMENT) {
            if (!_values.isEmpty()) {
                put(node, value(node, _text.toString()));
            }
        } else {
            List<Object> parts = _values.pop();
            if (node._kind == Kind.SEGMENT) {
                writeSegment(node, parts);
            }
        }
        _text.setLength(0);
    }

    /** Adds the node's value to the open segment (as a repetition) or composite. */
    @SuppressWarnings("unchecked")
    private void put(EdiNode node, Object value) {
        List<Object> parts = _values.peek();
        boolean inSegment = _values.size() == 1;
        int pos = node.position(isEdifact());
        while (parts.size() < pos) {
            parts.add(inSegment ? new ArrayList<>() : "");
        }
        if (inSegment) {
            ((List<Object>) parts.get(pos - 1)).add(value);
        } else {
            parts.set(pos - 1, value);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (!_nodes.isEmpty() && _nodes.peek() != null && _nodes.peek()._kind == Kind.ELEMENT) {
            _text.append(ch, start, length);
        }
    }

    /**
     * Joins the parts of a segment or composite with the separators, level by level (element,
     * repetition, component, subcomponent), dropping empty trailing parts; escape writes a value.
     */
    protected static String join(List<?> parts, char[] seps, int level, java.util.function.UnaryOperator<String> escape) {
        StringBuilder sb = new StringBuilder();
        int kept = 0;
        for (int i = 0; i < parts.size(); i++) {
            Object part = parts.get(i);
            String text = part instanceof List ? join((List<?>) part, seps, level + 1, escape) : escape.apply(part.toString());
            if (i > 0) {
                sb.append(seps[level]);
            }
            sb.append(text);
            if (!text.isEmpty()) {
                kept = sb.length();
            }
        }
        return sb.substring(0, kept);
    }
}
