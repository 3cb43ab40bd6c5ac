// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.talend.transform.io.SaxWriterException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Writes the events as XML text to a writer or a byte stream (in the configured encoding), with
 * the JDK's serializer.
 */
public class XmlSaxWriter extends XmlSaxCommonWriter {

    private final Closeable _out;

    private final XmlConfiguration _config;

    private boolean _omitXmlDeclaration;

    private boolean _suppressNamespaces;

    private TransformerHandler _handler;

    public XmlSaxWriter(Closeable out, XmlConfiguration config) {
        super(null);
        _out = out;
        _config = config;
        _omitXmlDeclaration = config.getRepConfig().isOmitXMLDeclaration();
    }

    @Override
    public void setOmitXmlDeclaration(boolean omit) {
        _omitXmlDeclaration = omit;
    }

    @Override
    public void setSuppressNamespaces(boolean suppress) {
        _suppressNamespaces = suppress;
    }

    @Override
    public void startDocument() throws SaxWriterException {
        try {
            _handler = ((SAXTransformerFactory) TransformerFactory.newDefaultInstance()).newTransformerHandler();
            String encoding = _config.getRepConfig().getEncoding();
            if (encoding != null) {
                _handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, encoding);
            }
            _handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, _omitXmlDeclaration ? "yes" : "no");
            _handler.setResult(_out instanceof Writer ? new StreamResult((Writer) _out) : new StreamResult((OutputStream) _out));
            _handler.startDocument();
        } catch (TransformerConfigurationException | SAXException e) {
            throw new SaxWriterException(e);
        }
    }

    @Override
    public void endDocument() throws SaxWriterException {
        try {
            _handler.endDocument();
        } catch (SAXException e) {
            throw new SaxWriterException(e);
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        try {
            if (!_suppressNamespaces) {
                _handler.startPrefixMapping(prefix, uri);
            }
        } catch (SAXException e) {
            error(0, e.getMessage());
        }
    }

    @Override
    public void endPrefixMapping(String prefix) {
        try {
            if (!_suppressNamespaces) {
                _handler.endPrefixMapping(prefix);
            }
        } catch (SAXException e) {
            error(0, e.getMessage());
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SaxWriterException {
        try {
            if (_suppressNamespaces) {
                AttributesImpl plain = new AttributesImpl();
                for (int i = 0; i < atts.getLength(); i++) {
                    if (!atts.getQName(i).startsWith("xmlns") && !XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(atts.getURI(i))) {
                        plain.addAttribute("", local(atts.getLocalName(i), atts.getQName(i)), local(atts.getLocalName(i), atts.getQName(i)), atts.getType(i), atts.getValue(i));
                    }
                }
                String name = local(localName, qName);
                _handler.startElement("", name, name, plain);
            } else {
                _handler.startElement(uri, localName, qName, atts);
            }
        } catch (SAXException e) {
            throw new SaxWriterException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        try {
            if (_suppressNamespaces) {
                String name = local(localName, qName);
                _handler.endElement("", name, name);
            } else {
                _handler.endElement(uri, localName, qName);
            }
        } catch (SAXException e) {
            throw new SaxWriterException(e);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SaxWriterException {
        try {
            _handler.characters(ch, start, length);
        } catch (SAXException e) {
            throw new SaxWriterException(e);
        }
    }

    @Override
    public void processingInstruction(String target, String data) {
        try {
            _handler.processingInstruction(target, data);
        } catch (SAXException e) {
            error(0, e.getMessage());
        }
    }

    private static String local(String localName, String qName) {
        return localName == null || localName.isEmpty() ? qName.substring(qName.indexOf(':') + 1) : localName;
    }
}
