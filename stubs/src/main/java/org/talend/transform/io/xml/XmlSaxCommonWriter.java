// Stand-in for the maker's IO library (org.talend.transform.io.xml), which can't be had; written from this project's callers.
package org.talend.transform.io.xml;

import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;

/**
 * Base of the XML writers: a decorator hands every event on to the writer it wraps, and
 * {@link XmlSaxWriter}, at the end of the chain, writes the text.
 */
public abstract class XmlSaxCommonWriter extends org.talend.transform.io.SaxWriter {

    private final XmlSaxCommonWriter _next;

    protected XmlSaxCommonWriter(XmlSaxCommonWriter next) {
        _next = next;
    }

    /** When set, no XML declaration is written. */
    public void setOmitXmlDeclaration(boolean omit) {
        _next.setOmitXmlDeclaration(omit);
    }

    /** When set, elements are written without namespace, prefix or namespace declarations. */
    public void setSuppressNamespaces(boolean suppress) {
        _next.setSuppressNamespaces(suppress);
    }

    @Override
    public void setErrorHandler(SaxWriterErrorHandler errorHandler) {
        super.setErrorHandler(errorHandler);
        if (_next != null) {
            _next.setErrorHandler(errorHandler);
        }
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        super.setDocumentLocator(locator);
        if (_next != null) {
            _next.setDocumentLocator(locator);
        }
    }

    @Override
    public void startDocument() throws SaxWriterException {
        _next.startDocument();
    }

    @Override
    public void endDocument() throws SaxWriterException {
        _next.endDocument();
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) {
        _next.startPrefixMapping(prefix, uri);
    }

    @Override
    public void endPrefixMapping(String prefix) {
        _next.endPrefixMapping(prefix);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SaxWriterException {
        _next.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SaxWriterException {
        _next.endElement(uri, localName, qName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SaxWriterException {
        _next.characters(ch, start, length);
    }

    @Override
    public void processingInstruction(String target, String data) {
        _next.processingInstruction(target, data);
    }
}
