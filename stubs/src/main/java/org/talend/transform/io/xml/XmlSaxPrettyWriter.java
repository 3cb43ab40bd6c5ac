// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import java.util.ArrayDeque;
import java.util.Deque;

import org.talend.transform.io.SaxWriterException;
import org.xml.sax.Attributes;

/**
 * Indents the elements it hands on (a new line, then indentCount spaces a level); an element
 * with child elements has its end tag on a line of its own, whitespace between elements is
 * replaced. Also sets the declaration and namespace options of the writer it wraps.
 */
public class XmlSaxPrettyWriter extends XmlSaxCommonWriter {

    private final boolean _prettyPrint;

    private final int _indentCount;

    private final Deque<Boolean> _hasChildren = new ArrayDeque<>();

    private final StringBuilder _text = new StringBuilder();

    public XmlSaxPrettyWriter(XmlSaxCommonWriter writer, boolean prettyPrint, int indentCount,
            boolean omitXmlDeclaration, boolean suppressNamespaces) {
        super(writer);
        _prettyPrint = prettyPrint;
        _indentCount = indentCount;
        setOmitXmlDeclaration(omitXmlDeclaration);
        setSuppressNamespaces(suppressNamespaces);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SaxWriterException {
        if (_prettyPrint) {
            if (!_hasChildren.isEmpty()) {
                _hasChildren.pop();
                _hasChildren.push(true);
                newLine(_hasChildren.size());
            }
            _hasChildren.push(false);
        }
        super.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        if (_prettyPrint && _hasChildren.pop()) {
            newLine(_hasChildren.size());
        } else {
            flush();
        }
        super.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SaxWriterException {
        if (_prettyPrint) {
            _text.append(ch, start, length);
        } else {
            super.characters(ch, start, length);
        }
    }

    /** Writes the text collected, unless it is whitespace between elements, and a new line. */
    private void newLine(int level) throws SaxWriterException {
        if (!_text.toString().isBlank()) {
            flush();
        }
        _text.setLength(0);
        _text.append('\n').append(" ".repeat(level * _indentCount));
        flush();
    }

    private void flush() throws SaxWriterException {
        if (_text.length() > 0) {
            char[] text = _text.toString().toCharArray();
            _text.setLength(0);
            super.characters(text, 0, text.length);
        }
    }
}
