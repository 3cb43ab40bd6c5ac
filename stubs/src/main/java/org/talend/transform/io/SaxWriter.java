// Stand-in for the maker's IO library (org.talend.transform.io), which can't be had; written from this project's callers.
package org.talend.transform.io;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

/**
 * A ContentHandler that writes the SAX events it receives in a format. A format implements the
 * document, element and character events; failures of the output are thrown as
 * {@link SaxWriterException}, problems it can write past go to the error handler.
 */
public abstract class SaxWriter implements ContentHandler {

    private static final Logger _log = LoggerFactory.getLogger(SaxWriter.class);

    private SaxWriterErrorHandler _errorHandler;

    private Locator _locator;

    private SaxWriterState _state = SaxWriterState.DOCUMENT_BEGIN;

    @Override
    public abstract void startDocument() throws SaxWriterException;

    @Override
    public abstract void endDocument() throws SaxWriterException;

    @Override
    public abstract void startElement(String uri, String localName, String qName, Attributes atts)
            throws SaxWriterException;

    @Override
    public abstract void endElement(String uri, String localName, String qName)
            throws SaxWriterException;

    @Override
    public abstract void characters(char[] ch, int start, int length) throws SaxWriterException;

    @Override
    public void startPrefixMapping(String prefix, String uri) {
    }

    @Override
    public void endPrefixMapping(String prefix) {
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) {
    }

    @Override
    public void processingInstruction(String target, String data) {
    }

    @Override
    public void skippedEntity(String name) {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        _locator = locator;
    }

    public Locator getDocumentLocator() {
        return _locator;
    }

    public void setErrorHandler(SaxWriterErrorHandler errorHandler) {
        _errorHandler = errorHandler;
    }

    public SaxWriterErrorHandler getErrorHandler() {
        return _errorHandler;
    }

    public SaxWriterState getState() {
        return _state;
    }

    protected void setState(SaxWriterState state) {
        _state = state;
    }

    /** Reports a warning to the error handler, or logs it when there is none. */
    protected void warning(int number, String message) {
        if (_errorHandler == null) {
            _log.warn("{}: {}", number, message);
        } else {
            _errorHandler.warning(new SaxWriterError(number, message));
        }
    }

    /** Reports an error to the error handler, or logs it when there is none. */
    protected void error(int number, String message) {
        if (_errorHandler == null) {
            _log.error("{}: {}", number, message);
        } else {
            _errorHandler.error(new SaxWriterError(number, message));
        }
    }
}
