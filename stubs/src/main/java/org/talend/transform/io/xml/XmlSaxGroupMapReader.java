// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.xml.transform.Source;

import org.talend.transform.io.AbstractSaxReader;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Reads XML whose map elements hold their entries as elements named by the key
 * (&lt;m&gt;&lt;k&gt;v&lt;/k&gt;&lt;/m&gt;) and hands them on as entry, key and value elements
 * (&lt;m&gt;&lt;entry&gt;&lt;key&gt;k&lt;/key&gt;&lt;value&gt;v&lt;/value&gt;&lt;/entry&gt;&lt;/m&gt;).
 */
public class XmlSaxGroupMapReader extends AbstractSaxReader {

    private final XmlSaxReader _reader;

    private final List<String> _groupMapPaths;

    public XmlSaxGroupMapReader(XmlSaxReader reader, List<String> groupMapPaths) {
        _reader = reader;
        _groupMapPaths = groupMapPaths;
    }

    /** Whether the element path (local names from the root) is one of the map paths, which may start higher up. */
    static boolean isGroupMap(List<String> groupMapPaths, Deque<String> path) {
        List<String> steps = new ArrayList<>(path);
        Collections.reverse(steps);
        String p = String.join("/", steps);
        for (String g : groupMapPaths) {
            String m = g.startsWith("/") ? g.substring(1) : g;
            if (m.equals(p) || m.endsWith("/" + p) || p.endsWith("/" + m)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        Deque<String> path = new ArrayDeque<>();
        Deque<Boolean> entries = new ArrayDeque<>();
        XMLFilterImpl handler = new XMLFilterImpl() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                boolean entry = !path.isEmpty() && isGroupMap(_groupMapPaths, path);
                path.push(localName);
                entries.push(entry);
                if (!entry) {
                    super.startElement(uri, localName, qName, atts);
                    return;
                }
                String prefix = qName.substring(0, qName.length() - localName.length());
                super.startElement(uri, "entry", prefix + "entry", NO_ATTRIBUTES);
                super.startElement(uri, "key", prefix + "key", NO_ATTRIBUTES);
                super.characters(localName.toCharArray(), 0, localName.length());
                super.endElement(uri, "key", prefix + "key");
                super.startElement(uri, "value", prefix + "value", atts);
            }

            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                path.pop();
                if (!entries.pop()) {
                    super.endElement(uri, localName, qName);
                    return;
                }
                String prefix = qName.substring(0, qName.length() - localName.length());
                super.endElement(uri, "value", prefix + "value");
                super.endElement(uri, "entry", prefix + "entry");
            }
        };
        handler.setContentHandler(getContentHandler());
        _reader.setContentHandler(handler);
        _reader.setNoDocumentHandling(isNoDocumentHandling());
        _reader.setErrorHandler(getErrorHandler());
        _reader.setEntityResolver(getEntityResolver());
        _reader.parse(input);
    }
}
