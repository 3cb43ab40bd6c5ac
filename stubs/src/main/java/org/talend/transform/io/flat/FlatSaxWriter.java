// Stand-in for the maker's IO library (org.talend.transform.io.flat), which can't be had; written from this project's callers.
package org.talend.transform.io.flat;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.SaxWriterState;
import org.talend.transform.schema.SchemaFlatConstants.QuoteHandling;
import org.xml.sax.Attributes;

/**
 * Writes a document as flat data along the layout of the schema (see {@link FlatElemBuilder}):
 * initiators and terminators around the elements, positional values at their column and padded
 * with spaces to their size, delimited values between their delimiters. Values that are too long
 * and required elements that are missing are reported as errors; elements outside the layout as
 * warnings and not written.
 */
public class FlatSaxWriter extends SaxWriter {

    private final FlatConfiguration _config;

    private final Writer _out;

    private final String _newLine;

    private final String _delimiter;

    private final FlatElemBuilder.Elem _root;

    /** The open elements of the layout; null for an element outside it. */
    private final Deque<FlatElemBuilder.Elem> _stack = new ArrayDeque<>();

    /** Per open group: the occurrences of its children. */
    private final Deque<Map<FlatElemBuilder.Elem, Integer>> _counts = new ArrayDeque<>();

    private final StringBuilder _value = new StringBuilder();

    private int _column = 1;

    private boolean _delimiterPending;

    private boolean _headerDone;

    public FlatSaxWriter(Schema schema, FlatSaxWriterOutput output, FlatConfiguration config) {
        _config = config;
        _out = output.toWriter(config._binaryPhysicalEncoding ? StandardCharsets.ISO_8859_1.name() : config._encoding);
        _newLine = config.getNewLine();
        _delimiter = FlatElemBuilder.unescape(config._outputDelimiter == null ? "," : config._outputDelimiter, _newLine);
        _root = new FlatElemBuilder(config, new ArrayList<>(), schema).buildRoot();
    }

    @Override
    public void startDocument() {
        setState(SaxWriterState.DOCUMENT_BEGIN);
    }

    @Override
    public void endDocument() throws SaxWriterException {
        if (_config._positional && _column > 1) {
            write(_newLine);
        }
        try {
            _out.flush();
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
        setState(SaxWriterState.DOCUMENT_END);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SaxWriterException {
        setState(SaxWriterState.RECORD);
        FlatElemBuilder.Elem e = null;
        if (_stack.isEmpty()) {
            e = localName.equals(_root._name) ? _root : null;
        } else if (_stack.peek() != null && _stack.peek()._children != null) {
            for (FlatElemBuilder.Elem child : _stack.peek()._children) {
                FlatElemBuilder.Elem found = find(child, localName);
                if (found != null) {
                    _counts.peek().merge(child, 1, Integer::sum);
                    e = found;
                    break;
                }
            }
        }
        if (e == null && (_stack.isEmpty() || _stack.peek() != null)) {
            warning(502, "Element " + localName + " is not in the flat layout; not written");
        }
        _stack.push(e);
        _counts.push(new HashMap<>());
        _value.setLength(0);
        if (e != null) {
            begin(e);
        }
    }

    private static FlatElemBuilder.Elem find(FlatElemBuilder.Elem e, String name) {
        if (e._choice) {
            return e._children.stream().filter(alt -> alt._name.equals(name)).findFirst().orElse(null);
        }
        return e._name.equals(name) ? e : null;
    }

    /** Moves to the element's column and offset and writes its initiator. */
    private void begin(FlatElemBuilder.Elem e) throws SaxWriterException {
        if (e._children == null && _config._outputAsDelimited && _config._outputDelimitedHeader && !_headerDone) {
            _headerDone = true;
            StringBuilder header = new StringBuilder();
            FlatElemBuilder.Elem group = _stack.size() > 1 ? _stack.stream().skip(1).findFirst().get() : null;
            for (FlatElemBuilder.Elem child : group == null ? java.util.List.of(e) : group._children) {
                if (child._children == null) {
                    header.append(header.length() > 0 ? _delimiter : "")
                            .append(_config._outputDelimitedHeaderUsePathNames ? child._path : child._name);
                }
            }
            write(header.append(_newLine).toString());
        }
        if (e._column > 0) {
            if (_column > e._column) {
                write(_newLine);
            }
            pad(e._column - _column);
        }
        pad(e._offset);
        if (e._children == null && _config._positional && _config._outputAsDelimited && _delimiterPending) {
            write(_delimiter);
        }
        if (e._initiator != null && !e._includeInitiator) {
            write(e._initiator);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        if (_stack.peek() != null && _stack.peek()._children == null) {
            _value.append(ch, start, length);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        FlatElemBuilder.Elem e = _stack.pop();
        Map<FlatElemBuilder.Elem, Integer> counts = _counts.pop();
        if (e == null) {
            return;
        }
        if (e._children == null) {
            int length = _value.length();
            int max = _config._positional || e._maxLen >= 0 ? e._maxLen : -1;
            if (max >= 0 && length > max) {
                error(500, "Value of " + e._path + " is too long: " + length + " characters, at most " + max);
            }
            String value = _value.toString();
            if (e._quotes == QuoteHandling.REQUIRED || e._quotes == QuoteHandling.OPTIONAL
                    && (value.indexOf('"') >= 0 || e._stops.stream().anyMatch(value::contains))) {
                value = '"' + value.replace("\"", "\"\"") + '"';
            }
            write(value);
            if (_config._padOutputAsDelimited || !_config._outputAsDelimited) {
                pad(size(e) - length);
            }
            _delimiterPending = true;
        } else {
            for (FlatElemBuilder.Elem child : e._children) {
                int missing = child._minOccurs - counts.getOrDefault(child, 0);
                if (child._children != null && child._children.isEmpty() && !counts.containsKey(child)) {
                    // A marker without data (e.g. a record terminator) is always written
                    begin(child);
                    end(child);
                } else if (missing > 0 && _config._padOccurs) {
                    pad(missing * size(child));
                } else if (missing > 0) {
                    error(501, "Element " + child._path + " occurs " + (child._minOccurs - missing)
                            + " times, at least " + child._minOccurs + " required");
                }
            }
        }
        end(e);
    }

    private void end(FlatElemBuilder.Elem e) throws SaxWriterException {
        if (e._terminator != null && !e._includeTerminator) {
            write(e._terminator);
        }
    }

    /** The padded size of an element: its length (maximum when positional), summed over a group. */
    private int size(FlatElemBuilder.Elem e) {
        if (e._children == null) {
            return Math.max(_config._positional ? e._maxLen : e._minLen, 0);
        }
        int size = 0;
        for (FlatElemBuilder.Elem child : e._children) {
            size += child._minOccurs * size(child);
        }
        return size;
    }

    private void pad(int n) throws SaxWriterException {
        if (n > 0) {
            write(" ".repeat(n));
        }
    }

    private void write(String s) throws SaxWriterException {
        try {
            _out.write(s);
        } catch (IOException e) {
            throw new SaxWriterException(e);
        }
        int nl = s.lastIndexOf(_newLine);
        if (nl >= 0) {
            _column = s.length() - nl - _newLine.length() + 1;
            _delimiterPending = false;
        } else {
            _column += s.length();
        }
    }
}
