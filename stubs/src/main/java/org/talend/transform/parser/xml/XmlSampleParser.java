// Stand-in for the maker's sample parser library (org.talend.transform.parser.xml), which can't be had; written from this project's callers.
package org.talend.transform.parser.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.talend.transform.parser.model.ModelAttribute;
import org.talend.transform.parser.model.ModelElement;
import org.talend.transform.parser.model.ModelElementStructure;
import org.talend.transform.parser.model.ModelFolder;
import org.talend.transform.parser.model.ModelSequenceType;
import org.talend.transform.parser.model.ModelStringType;
import org.talend.transform.parser.model.ModelType;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Makes the model of an XML sample document (read with the JDK's SAX parser): one structure rooted
 * in the document element. All occurrences of an element at one path are merged: child elements
 * in the order first seen, a child missing from some occurrence is optional, one that repeats in
 * an occurrence is unbounded; attributes (xsi ones and namespace declarations left out) are
 * required when every occurrence has them. Elements with child elements get a sequence, the others
 * (text or empty) a string type. External DTDs and entities are not read.
 */
public class XmlSampleParser {

    /** What the occurrences of one element at one path had. */
    private static final class Shape {

        final QName _name;
        final List<QName> _order = new ArrayList<>();
        final Map<QName, Shape> _children = new HashMap<>();
        final Map<QName, Integer> _attributes = new LinkedHashMap<>();
        int _count;
        long _min = Long.MAX_VALUE;
        long _max;

        Shape(QName name) {
            _name = name;
        }
    }

    /** One open element: its shape, how often each child occurred in it, and its last child. */
    private static final class Open {

        final Shape _shape;
        final Map<QName, Integer> _counts = new HashMap<>();
        int _last = -1;

        Open(Shape shape) {
            _shape = shape;
        }
    }

    public XmlSampleParserResult parse(Reader reader, String name, String targetFolderName)
            throws XmlSampleParserException {
        Map<String, Set<String>> ns2Prefixes = new LinkedHashMap<>();
        Deque<Open> open = new ArrayDeque<>();
        Shape[] root = new Shape[1];
        DefaultHandler handler = new DefaultHandler() {

            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                return new InputSource(new StringReader(""));
            }

            @Override
            public void startPrefixMapping(String prefix, String uri) {
                if (!uri.isEmpty() && !XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(uri)) {
                    ns2Prefixes.computeIfAbsent(uri, k -> new LinkedHashSet<>()).add(prefix);
                }
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                QName q = new QName(uri, localName);
                Shape s;
                if (open.isEmpty()) {
                    s = root[0] = new Shape(q);
                } else {
                    Open parent = open.peek();
                    Shape ps = parent._shape;
                    s = ps._children.get(q);
                    if (s == null) {
                        s = new Shape(q);
                        // a child first seen in a later occurrence of its parent is optional
                        s._min = ps._count > 1 ? 0 : Long.MAX_VALUE;
                        ps._children.put(q, s);
                        ps._order.add(parent._last + 1, q);
                    }
                    parent._counts.merge(q, 1, Integer::sum);
                    parent._last = ps._order.indexOf(q);
                }
                s._count++;
                for (int i = 0; i < atts.getLength(); i++) {
                    if (!XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(atts.getURI(i))) {
                        s._attributes.merge(new QName(atts.getURI(i), atts.getLocalName(i)), 1, Integer::sum);
                    }
                }
                open.push(new Open(s));
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                Open o = open.pop();
                for (Shape c : o._shape._children.values()) {
                    int n = o._counts.getOrDefault(c._name, 0);
                    c._min = Math.min(c._min, n);
                    c._max = Math.max(c._max, n);
                }
            }
        };
        try {
            SAXParserFactory f = SAXParserFactory.newInstance();
            f.setNamespaceAware(true);
            f.newSAXParser().parse(new InputSource(reader), handler);
        } catch (SAXParseException e) {
            throw new XmlSampleParserException(e.getMessage(), e.getLineNumber(), e.getColumnNumber(), e);
        } catch (SAXException | IOException | ParserConfigurationException e) {
            throw new XmlSampleParserException(e.getMessage(), -1, -1, e);
        }
        ModelFolder folder = new ModelFolder(targetFolderName);
        if (root[0] != null) {
            root[0]._min = root[0]._max = 1;
            folder.addStructure(new ModelElementStructure(name, element(root[0])));
        }
        return new XmlSampleParserResult(folder, ns2Prefixes);
    }

    private static ModelElement element(Shape s) {
        ModelType<?> type;
        if (s._order.isEmpty()) {
            type = new ModelStringType();
        } else {
            ModelSequenceType seq = new ModelSequenceType();
            s._order.forEach(q -> seq.addElement(element(s._children.get(q))));
            type = seq;
        }
        s._attributes.forEach((q, n) -> type.addAttribute(new ModelAttribute(q, new ModelStringType())
                .setRequired(n == s._count).setFormQualified(!q.getNamespaceURI().isEmpty())));
        return new ModelElement(s._name, type).setOccurs(s._min > 0 ? 1 : 0, s._max > 1 ? ModelElement.UNBOUNDED : 1)
                .setFormQualified(!s._name.getNamespaceURI().isEmpty());
    }
}
