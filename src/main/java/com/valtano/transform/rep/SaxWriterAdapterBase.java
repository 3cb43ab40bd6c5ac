package com.valtano.transform.rep;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.Serializer;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterError;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.utils.NullOutputStream;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * An adapter allowing to use a SaxWriter as a ContentHandler and Serializer.
 */
public abstract class SaxWriterAdapterBase<W extends SaxWriter> implements ContentHandler,
        Serializer, SaxWriterErrorHandler {

    private final Schema _schema;

    private final MapExecutionContextInternal _mapEc;

    private final ExecutionStatusInternal _results;

    private final IoRuntime _ioRuntime;

    /**
     * Created by setOutputByteStream or setOutputCharStream, or set directly. If none exists yet,
     * setDocumentLocator or startDocument supplies a stream that discards output.
     */
    private W _saxWriter;

    /**
     * Set once a writer failure has been reported, after which most callbacks return without
     * touching the writer. Only startDocument clears it.
     */
    private boolean _inFatalErrorState;

    public SaxWriterAdapterBase(Schema schema, ExecutionStatusInternal results,
            MapExecutionContextInternal mapEc, IoRuntime ioRuntime) {
        _schema = schema;
        _mapEc = mapEc;
        _results = results;
        _ioRuntime = ioRuntime;
    }

    /**
     * Sets the output that the underlying SaxWriter writes to.
     */
    @Override
    public void setResult(Result result) {
        if (result instanceof JavaObjectResult) {
            setJavaObjectResult((JavaObjectResult) result);
        } else if (result instanceof ObjectResult) {
            setObjectResult((ObjectResult) result);
        } else if (result instanceof StreamResult sr) {
	    // When a StreamResult carries both an OutputStream and a Writer, the byte stream wins.
	    if (sr.getOutputStream() != null) {
                setOutputByteStream(sr.getOutputStream());
            } else if (sr.getWriter() != null) {
                 setOutputCharStream(sr.getWriter());
            } else {
                Util
                        .impossible("StreamResult must contain either an OutputStream or a Writer");
            }
        } else {
            Util.impossible("Result of type " + result.getClass() + " is not supported");
        }
    }

    @Override
    public ContentHandler asContentHandler() throws IOException {
        return this;
    }

    /**
     * Receive an object for locating the origin of SAX document events.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void setDocumentLocator(Locator locator) {
        if (_saxWriter == null) {
            setOutputByteStream(new NullOutputStream());
        }
        _saxWriter.setDocumentLocator(locator);
    }

    /**
     * Receive notification of the beginning of a document.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void startDocument() throws SAXException {
        // Clearing the flag here lets one adapter be reused for another document after a failed
        // one.
        _inFatalErrorState = false;
    	try {
            // With no output configured, the document goes to a stream that discards it.
            // setOutputByteStream must leave _saxWriter set, or the next line fails.
            if (_saxWriter == null) {
                setOutputByteStream(new NullOutputStream());
            }
            // Registering this adapter routes the writer's warnings and errors into the execution
            // results.
            _saxWriter.setErrorHandler(this);
    		_saxWriter.startDocument();
    	} catch (SaxWriterException e) {
    	    reportExceptionAndStopProcessing(e);
    	}

    }

    /**
     * Receive notification of the end of a document.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void endDocument() throws SAXException {
    	// Not gated by the fatal-error flag, so the end of the document is forwarded even after an
    	// earlier failure.
    	try {
    		_saxWriter.endDocument();
    	} catch (SaxWriterException e) {
    	     reportExceptionAndStopProcessing(e);
    	}
    }

    /**
     * Begin the scope of a prefix-URI Namespace mapping.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        // Only startElement, endElement and characters catch SaxWriterException; the other
        // forwarded callbacks let it propagate.
        if (_inFatalErrorState) {
            return;
        }
    	_saxWriter.startPrefixMapping(prefix, uri);
    }

    /**
     * End the scope of a prefix-URI Namespace mapping.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
        if (_inFatalErrorState) {
            return;
        }
    	_saxWriter.endPrefixMapping(prefix);
    }

    /**
     * Receive notification of the beginning of an element.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        if (_inFatalErrorState) {
            return;
        }
    	try {
    		_saxWriter.startElement(uri, localName, qName, atts);
    	} catch (SaxWriterException e) {
            reportExceptionAndStopProcessing(e);
        }
    }

    /**
     * Receive notification of the end of an element.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        if (_inFatalErrorState) {
            return;
        }
    	try {
    		_saxWriter.endElement(uri, localName, qName);
    	} catch (SaxWriterException e) {
    	    reportExceptionAndStopProcessing(e);
        }
    }

    /**
     * Receive notification of character data inside an element.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (_inFatalErrorState) {
            return;
        }
    	try {
    		_saxWriter.characters(ch, start, length);
    	} catch (SaxWriterException e) {
    	    reportExceptionAndStopProcessing(e);
        }
    }

    /**
     * Receive notification of ignorable whitespace in element content.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if (_inFatalErrorState) {
            return;
        }
    	_saxWriter.ignorableWhitespace(ch, start, length);
    }

    /**
     * Receive notification of a processing instruction.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void processingInstruction(String target, String data) throws SAXException {
        if (_inFatalErrorState) {
            return;
        }
    	_saxWriter.processingInstruction(target, data);
    }

    /**
     * Receive notification of a skipped entity.
     * <p/>
     * This method is delegated to the underlying SaxWriter
     */
    @Override
    public void skippedEntity(String name) throws SAXException {
        if (_inFatalErrorState) {
            return;
        }
    	_saxWriter.skippedEntity(name);
    }

    /**
     * Sets the result that this adapter stores. This is an alias for
     * <code>setResult(Result result)</code> specific for JavaObjectResult.
     * 
     * @see #setResult(Result result)
     */
    public void setJavaObjectResult(JavaObjectResult result) {
        // The wrapped object must be an OutputStream or a Writer; see setExpectedOutput.
        setExpectedOutput(result.getObject());
    }

    /**
     * Sets the result that this adapter stores. This is an alias for
     * <code>setResult(Result result)</code> specific for ObjectResult.
     * 
     * @see #setResult(Result result)
     */
    public void setObjectResult(ObjectResult result) {
        setExpectedOutput(result.getObject());
    }

    private boolean setExpectedOutput(Object expectedOutput) {
        if (expectedOutput == null) {
            Util.impossible("Expected output Object cannot be null");
        }
        if (expectedOutput instanceof OutputStream) {
            setOutputByteStream((OutputStream) expectedOutput);
        } else if (expectedOutput instanceof Writer) {
            setOutputCharStream((Writer) expectedOutput);
        } else {
            Util.impossible("Expected output Object of type "
                    + expectedOutput.getClass() + " is not supported");
        }
        return true;
    }

    
    /**
     * Records one error item against the current document and enters the fatal state. The rest of
     * the document's events are then dropped rather than written. The exception is not rethrown.
     */
    public void reportExceptionAndStopProcessing(SaxWriterException e) throws SAXException {
    	StatusItemInternal re = _results.addItem(64, 349);
        re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
    	re.addDescription(201,
                NLS.bind(Messages.SaxWriterAdapter_WriteError, getExceptionMessage(e)));
        re.setSide(2);
        _inFatalErrorState = true;
    }

	private String getExceptionMessage(SaxWriterException e) {
		// Picks the first available of: own message, cause's message, cause's type name, own type
		// name. For example, a message-less exception wrapping a message-less IOException yields
		// "java.io.IOException".
		if (e.getMessage() == null) {
			if (e.getCause() == null) {
				return e.getClass().getTypeName();
			} else if (e.getCause().getMessage() == null) {
				return e.getCause().getClass().getTypeName();
			} else {
		    	return e.getCause().getMessage();
			}
		} else {
			return e.getMessage();
		}
	}

    /**
     * Writer warnings are recorded with the current document's system id. Unlike
     * reportExceptionAndStopProcessing, this does not set the fatal flag, so writing continues.
     */
    public void warning(SaxWriterError error) {
    	StatusItemInternal re = _results.addItem(2, error.getNumber());
    	re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
        re.setText(error.getMessage());
        re.setSide(2);
    }

    /**
     * Same as warning, but recorded at the error severity level; writing still continues.
     */
    public void error(SaxWriterError error) {
    	StatusItemInternal re = _results.addItem(4, error.getNumber());
    	re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
        re.setText(error.getMessage());
        re.setSide(2);
    }

    public W getSaxWriter() {
        return _saxWriter;
    }

    /**
     * Replacing the writer after startDocument skips error handler registration, which happens
     * only in startDocument.
     */
    public void setSaxWriter(W saxWriter) {
        _saxWriter = saxWriter;
    }

    public Schema getSchema() {
        return _schema;
    }

    public MapExecutionContextInternal getMapEc() {
        return _mapEc;
    }

    public ExecutionStatusInternal getResults() {
        return _results;
    }

    public IoRuntime getIoRuntime() {
        return _ioRuntime;
    }
}
