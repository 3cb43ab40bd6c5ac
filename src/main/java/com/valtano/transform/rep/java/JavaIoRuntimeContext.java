/*
 * Records SAX events into a recorder and, once the document ends, wraps the recording in a
 * SAXEventRecorderReader and passes it to the rep runtime's unmarshalJava together with this
 * context and the execution context. The recorder filters out elements that are empty apart from
 * one class attribute in the urn:valtano:rep:java namespace. getRecorder returns the handler to
 * feed, while getRecorderReader stays null until an endDocument call has opened a reader.
 */
package com.valtano.transform.rep.java;

import com.valtano.base.Event;
import com.valtano.base.SAXEventRecorder;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.QNameMap;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.rep.JavaRepRuntimeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class JavaIoRuntimeContext extends IoStreamRuntimeExecutionContextImpl
{
    private static final Logger _log = LoggerFactory.getLogger(JavaIoRuntimeContext.class);

    protected SAXEventRecorder _recorder;

    protected SAXEventRecorderReader _recorderReader;

    protected JavaRepRuntimeImpl _repRuntime;

    protected MapExecutionContextInternal _ec;

    public JavaIoRuntimeContext(JavaRepRuntimeImpl repRuntime, MapExecutionContextInternal ec) {
        _ec = ec;
        _repRuntime = repRuntime;
        _recorder = new SAXEventRecorder() {
            // We need to remove a peculiar instance: an empty element
            // carrying only the class attribute
            @Override
            public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
                // When the last recorded event is the start of this same element, nothing was
                // recorded between its start and its end.
                Event saxEvent = _mostRecentlyAddedEvent;
                if (saxEvent._event == START_ELEMENT && saxEvent.getLocalName().equals(localName)) {
                    Attributes attributes = attrsFromEvent(saxEvent);
                    if (attributes.getLength() == 1) {
                        if (attributes.getValue("urn:valtano:rep:java", "class") != null) {
                            // It matches our case
                            removeEvent(saxEvent);
                            return;
                        }
                    }
                }

                super.endElement(namespaceURI, localName, qName);
            }

            @Override
            public void endDocument() throws SAXException {
                super.endDocument();
                try {
                    _recorderReader = new SAXEventRecorderReader(
                        new QNameMap(),
                        this,
                        _ec.getRuntime());
                }
                catch (StreamException ex) {
                    // On failure unmarshalling is skipped and _recorderReader keeps whatever value
                    // it had before.
                    _log.warn("Exception when opening SAXEventRecorderReader - it's probably empty", ex);
                    return;
                }
                // JavaIoRuntimeContext.this is needed because plain this here refers to the
                // anonymous recorder.
                _repRuntime.unmarshalJava(JavaIoRuntimeContext.this, _ec, _recorderReader);
            }
        };
    }

    public SAXEventRecorder getRecorder() {
        return _recorder;
    }

    public SAXEventRecorderReader getRecorderReader() {
        return _recorderReader;
    }

}
