// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the format readers: handler and feature bookkeeping, and the event helpers that put
 * elements in the reader's namespace and wrap the records in the elements of the record path.
 * A format implements {@link #parse(javax.xml.transform.Source)} and calls startDocument, then
 * startElement/characters/endElement per value, then endDocument.
 */
public abstract class AbstractSaxReader implements SaxReader {

    protected static final Attributes NO_ATTRIBUTES = new AttributesImpl();

    private static final String FEATURE_NAMESPACES = "http://xml.org/sax/features/namespaces";

    private static final String FEATURE_NAMESPACE_PREFIXES = "http://xml.org/sax/features/namespace-prefixes";

    private ContentHandler _contentHandler = new DefaultHandler();

    private ErrorHandler _errorHandler;

    private DTDHandler _dtdHandler;

    private EntityResolver _entityResolver;

    private final Map<String, Boolean> _features = new HashMap<>(Map.of(FEATURE_NAMESPACES, true,
            FEATURE_NAMESPACE_PREFIXES, false));

    private final Map<String, Object> _properties = new HashMap<>();

    private String _xmlNamespace = "";

    private String _xmlNamespacePrefix = "";

    private String[] _recordPath = new String[0];

    private boolean _noDocumentHandling;

    private boolean _noRootElementEvents;

    @Override
    public void parse(InputSource input) throws IOException, SAXException {
        StreamSource source = new StreamSource(input.getSystemId());
        if (input.getByteStream() != null) {
            source.setInputStream(input.getByteStream());
        } else if (input.getCharacterStream() != null) {
            source.setReader(input.getCharacterStream());
        }
        parse(source);
    }

    @Override
    public void parse(String systemId) throws IOException, SAXException {
        parse(new StreamSource(systemId));
    }

    /** Starts the document and opens the elements above the record element. */
    public void startDocument() throws SAXException {
        if (!_noDocumentHandling) {
            _contentHandler.startDocument();
        }
        if (!_xmlNamespace.isEmpty()) {
            _contentHandler.startPrefixMapping(_xmlNamespacePrefix, _xmlNamespace);
        }
        if (!_noRootElementEvents) {
            for (int i = 0; i < _recordPath.length - 1; i++) {
                startElement(_recordPath[i]);
            }
        }
    }

    /** Closes the elements above the record element and ends the document. */
    public void endDocument() throws SAXException {
        if (!_noRootElementEvents) {
            for (int i = _recordPath.length - 2; i >= 0; i--) {
                endElement(_recordPath[i]);
            }
        }
        if (!_xmlNamespace.isEmpty()) {
            _contentHandler.endPrefixMapping(_xmlNamespacePrefix);
        }
        if (!_noDocumentHandling) {
            _contentHandler.endDocument();
        }
    }

    @Override
    public void startElement(String localName) throws SAXException {
        startElement(_xmlNamespace, localName, getQName(localName), NO_ATTRIBUTES);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        _contentHandler.startElement(uri, localName, qName, atts);
    }

    @Override
    public void endElement(String localName) throws SAXException {
        endElement(_xmlNamespace, localName, getQName(localName));
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        _contentHandler.endElement(uri, localName, qName);
    }

    @Override
    public void characters(String localName, String value) throws SAXException {
        if (value != null && !value.isEmpty()) {
            _contentHandler.characters(value.toCharArray(), 0, value.length());
        }
    }

    protected String getQName(String localName) {
        return _xmlNamespacePrefix.isEmpty() ? localName : _xmlNamespacePrefix + ":" + localName;
    }

    @Override
    public SaxReader setXmlNamespace(String xmlNamespace) {
        _xmlNamespace = xmlNamespace == null ? "" : xmlNamespace;
        return this;
    }

    @Override
    public String getXmlNamespace() {
        return _xmlNamespace;
    }

    @Override
    public SaxReader setXmlNamespacePrefix(String xmlNamespacePrefix) {
        _xmlNamespacePrefix = xmlNamespacePrefix == null ? "" : xmlNamespacePrefix;
        return this;
    }

    @Override
    public String getXmlNamespacePrefix() {
        return _xmlNamespacePrefix;
    }

    @Override
    public SaxReader setRecordElementPathToRoot(String recordPathToRoot) {
        String path = recordPathToRoot == null ? "" : recordPathToRoot.replaceAll("^/+|/+$", "");
        _recordPath = path.isEmpty() ? new String[0] : path.split("/+");
        return this;
    }

    @Override
    public String getRecordElementName() {
        return _recordPath.length == 0 ? null : _recordPath[_recordPath.length - 1];
    }

    /** The steps of the record path, root first; empty when the root is the record. */
    protected String[] getRecordPath() {
        return _recordPath;
    }

    @Override
    public boolean isNoDocumentHandling() {
        return _noDocumentHandling;
    }

    @Override
    public void setNoDocumentHandling(boolean noDocumentHandling) {
        _noDocumentHandling = noDocumentHandling;
    }

    @Override
    public boolean isNoRootElementEvents() {
        return _noRootElementEvents;
    }

    @Override
    public void setNoRootElementEvents(boolean noRootElementEvents) {
        _noRootElementEvents = noRootElementEvents;
    }

    @Override
    public ContentHandler getContentHandler() {
        return _contentHandler;
    }

    @Override
    public void setContentHandler(ContentHandler handler) {
        _contentHandler = handler;
    }

    @Override
    public ErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    @Override
    public void setErrorHandler(ErrorHandler handler) {
        _errorHandler = handler;
    }

    @Override
    public DTDHandler getDTDHandler() {
        return _dtdHandler;
    }

    @Override
    public void setDTDHandler(DTDHandler handler) {
        _dtdHandler = handler;
    }

    @Override
    public EntityResolver getEntityResolver() {
        return _entityResolver;
    }

    @Override
    public void setEntityResolver(EntityResolver resolver) {
        _entityResolver = resolver;
    }

    @Override
    public boolean getFeature(String name)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        Boolean value = _features.get(name);
        if (value == null) {
            throw new SAXNotRecognizedException(name);
        }
        return value;
    }

    @Override
    public void setFeature(String name, boolean value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        _features.put(name, value);
    }

    @Override
    public Object getProperty(String name)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        return _properties.get(name);
    }

    @Override
    public void setProperty(String name, Object value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        _properties.put(name, value);
    }
}
