// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.talend.transform.io.SaxWriterException;
import org.xml.sax.Attributes;

/**
 * Writes the entries of the configured map elements without their entry, key and value elements:
 * &lt;entry&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;&lt;/entry&gt; becomes
 * &lt;k&gt;v&lt;/k&gt;. The key must come before the value.
 */
public class XmlSaxGroupMapWriter extends XmlSaxCommonWriter {

    private final List<String> _groupMapPaths;

    private final Deque<String> _path = new ArrayDeque<>();

    /** Per open element: 0 written as is, 1 entry, 2 key, 3 value (written as the key element). */
    private final Deque<Integer> _roles = new ArrayDeque<>();

    private final StringBuilder _key = new StringBuilder();

    public XmlSaxGroupMapWriter(XmlSaxCommonWriter writer, List<String> groupMapPaths) {
        super(writer);
        _groupMapPaths = groupMapPaths;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SaxWriterException {
        int parent = _roles.isEmpty() ? 0 : _roles.peek();
        int role = 0;
        if (parent == 0 && "entry".equals(localName) && !_path.isEmpty() && XmlSaxGroupMapReader.isGroupMap(_groupMapPaths, _path)) {
            role = 1;
            _key.setLength(0);
        } else if (parent == 1) {
            role = "key".equals(localName) ? 2 : 3;
        }
        _path.push(localName);
        _roles.push(role);
        if (role == 0) {
            super.startElement(uri, localName, qName, atts);
        } else if (role == 3) {
            String prefix = qName.substring(0, qName.length() - localName.length());
            super.startElement(uri, _key.toString(), prefix + _key, atts);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        _path.pop();
        int role = _roles.pop();
        if (role == 0) {
            super.endElement(uri, localName, qName);
        } else if (role == 3) {
            String prefix = qName.substring(0, qName.length() - localName.length());
            super.endElement(uri, _key.toString(), prefix + _key);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SaxWriterException {
        int role = _roles.isEmpty() ? 0 : _roles.peek();
        if (role == 2) {
            _key.append(new String(ch, start, length).trim());
        } else if (role != 1) {
            super.characters(ch, start, length);
        }
    }
}
