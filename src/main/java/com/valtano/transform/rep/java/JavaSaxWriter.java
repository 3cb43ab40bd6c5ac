/*
 * Rewrites the SAX events that an XStream SaxWriter, the parent reader, emits so that every
 * element and attribute lies in the Java representation's namespace, under the prefix the IO
 * runtime assigns to it. Properties set on this filter under PROPERTY_BASE are renamed to
 * XStream's own base before they reach the SaxWriter. startDocument and endDocument bracket all
 * element events with the one prefix mapping.
 */
package com.valtano.transform.rep.java;

import com.thoughtworks.xstream.io.xml.SaxWriter;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Writes the objects of the source-object-list property, marshalled by the configured XStream, as
 * SAX events in the Java representation's namespace (attributes such as "class" included). The
 * properties are named under http://com.valtano.transform.external.xstream/ or XStream's own.
 */
public class JavaSaxWriter extends XMLFilterImpl
{
    private static final String NAMESPACE = "urn:valtano:rep:java";

    private static final String PROPERTY_BASE = "http://com.valtano.transform.external.xstream/";

    private final String _prefix;

    private final RuntimeEngineInternal _runtime;

    public JavaSaxWriter(XmlFriendlyReplacer replacer, IoRuntime ioRuntime, RuntimeEngineInternal runtime) {
        super(new SaxWriter(replacer));
        // Looked up once, at construction; a null prefix means unprefixed names, which prefix()
        // and qName() handle.
        _prefix = ioRuntime.getNamespacePrefix(NAMESPACE);
        _runtime = runtime;
    }

    @Override
    public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        super.setProperty(name.startsWith(PROPERTY_BASE)
            ? "http://com.thoughtworks.xstream/" + name.substring(PROPERTY_BASE.length()) : name, value);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
        // Declared before any element, so that the prefixed names in later events resolve.
        super.startPrefixMapping(prefix(), NAMESPACE);
    }

    @Override
    public void endDocument() throws SAXException {
        // Closed before endDocument, the reverse of the order in which startDocument opened it.
        super.endPrefixMapping(prefix());
        super.endDocument();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        AttributesImpl javaAtts = new AttributesImpl();
        for (int i = 0; i < atts.getLength(); i++) {
            String name = atts.getQName(i);
            // The incoming URI is dropped: the attribute's qualified name becomes its local name,
            // and the runtime forms its prefixed name.
            javaAtts.addAttribute(NAMESPACE, name, _runtime.getPrefixedName("Java", name), atts.getType(i),
                atts.getValue(i));
        }
        // The incoming qName becomes the local name, so an element's namespace always comes from
        // this class.
        super.startElement(NAMESPACE, qName, qName(qName), javaAtts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(NAMESPACE, qName, qName(qName));
    }

    private String prefix() {
        // SAX uses the empty string for the default namespace prefix.
        return _prefix == null ? "" : _prefix;
    }

    private String qName(String name) {
        // With prefix "j", "object" becomes "j:object"; without one the name stays as it is.
        return prefix().isEmpty() ? name : _prefix + ":" + name;
    }
}
