/*
 * Exposes a SaxReader built from an XmlConfiguration through the XMLFilterImpl type. The
 * constructor creates a plain XmlSaxReader, or wraps it in an XmlSaxGroupMapReader with the
 * configured group map paths when map entry key/value omission is enabled. It installs that reader
 * as the filter's parent and keeps it as _saxReader. Parsing, the content handler and every
 * SaxReader method are then forwarded to it unchanged.
 */
package com.valtano.transform.rep.xml;

import java.io.IOException;

import javax.xml.transform.Source;

import org.talend.transform.io.SaxReader;
import org.talend.transform.io.xml.XmlConfiguration;
import org.talend.transform.io.xml.XmlSaxGroupMapReader;
import org.talend.transform.io.xml.XmlSaxReader;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

public class XmlSaxReaderAdapter extends XMLFilterImpl implements SaxReader {

    private final SaxReader _saxReader;

    public XmlSaxReaderAdapter(XmlConfiguration config) {
        super(createSaxReader(config));
        // getParent returns the reader passed to super, which is the SaxReader from
        // createSaxReader, so the cast holds.
        _saxReader = (SaxReader) getParent();
    }

    /**
     * Static because it runs inside the super call, before any instance field can be set.
     */
    private static SaxReader createSaxReader(XmlConfiguration config) {
        XmlSaxReader xmlSaxReader = new XmlSaxReader();
        if (config.isInputOmitMapEntryKeyValue()) {
            return new XmlSaxGroupMapReader(xmlSaxReader, config.getGroupMapPaths());
        } else {
            return xmlSaxReader;
        }
    }

    @Override
    public void parse(InputSource input) throws SAXException, IOException {
        // Parsing goes straight to the wrapped reader instead of through XMLFilterImpl.parse,
        // which would first register this filter as the parent's content handler. Events therefore
        // reach the handler set on the wrapped reader without passing through this filter.
        _saxReader.parse(input);
    }

    @Override
    public ContentHandler getContentHandler() {
        return _saxReader.getContentHandler();
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        // The handler is stored on the wrapped reader, not in this filter, which is why
        // getContentHandler also reads it from there.
        _saxReader.setContentHandler(handler);
    }

    @Override
    public SaxReader setXmlNamespace(String xmlNamespace) {
        return _saxReader.setXmlNamespace(xmlNamespace);
    }

    @Override
    public String getXmlNamespace() {
        return _saxReader.getXmlNamespace();
    }

    @Override
    public SaxReader setXmlNamespacePrefix(String xmlNamespacePrefix) {
        return _saxReader.setXmlNamespacePrefix(xmlNamespacePrefix);
    }

    @Override
    public String getXmlNamespacePrefix() {
        return _saxReader.getXmlNamespacePrefix();
    }

    @Override
    public void startElement(String localName) throws SAXException {
        _saxReader.startElement(localName);
    }

    @Override
    public void endElement(String localName) throws SAXException {
        _saxReader.endElement(localName);
    }

    @Override
    public void characters(String localName, String value) throws SAXException {
        _saxReader.characters(localName, value);
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        _saxReader.parse(input);
    }

    @Override
    public SaxReader setRecordElementPathToRoot(String recordPathToRoot) {
        return _saxReader.setRecordElementPathToRoot(recordPathToRoot);
    }

    @Override
    public String getRecordElementName() {
        return _saxReader.getRecordElementName();
    }

    @Override
    public boolean isNoDocumentHandling() {
        return _saxReader.isNoDocumentHandling();
    }

    @Override
    public void setNoDocumentHandling(boolean noDocumentHandling) {
        _saxReader.setNoDocumentHandling(noDocumentHandling);
    }

    @Override
    public boolean isNoRootElementEvents() {
        return _saxReader.isNoRootElementEvents();
    }

    @Override
    public void setNoRootElementEvents(boolean noRootElementEvents) {
        _saxReader.setNoRootElementEvents(noRootElementEvents);
    }
}
