/*
 * Feeds records held as hash maps into the transform, either by parsing a whole Source or by
 * having maps pushed one at a time. The push path needs the order start, then consumeMap for each
 * record, then end. start saves the thread's current execution context and installs this reader's,
 * and end closes the document and puts the saved context back. _executionEnded starts true, so
 * consumeMap and end calls made before start do nothing.
 */
package com.valtano.transform.rep.map;

import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapInputReader;
import com.valtano.transform.runtime.MapRuntimeImpl;

import java.io.IOException;
import java.util.Map;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.hashmap.HashMapRepConfiguration;
import org.talend.transform.io.hashmap.HashMapSaxReader;
import org.talend.transform.runtime.api.JavaMapReader;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.xml.sax.SAXException;

public class HashmapSaxReaderAdapter extends HashMapSaxReader implements JavaMapReader {

    /**
     * True until start succeeds, and set true again once end has closed the parent elements; it
     * gates consumeMap and end.
     */
    private boolean _executionEnded;
    private boolean _executeQuery;
    private MapExecutionContextInternal _ec;
    private MapExecutionContextInternal _savedEc;

    public HashmapSaxReaderAdapter(MapExecutionContextInternal ec, Schema avroSchema,
            HashMapRepConfiguration config) {
        super(avroSchema, config);
        _ec = ec;
        _executionEnded = true;
        _executeQuery = false;
    }

    public void parse(Source pInput)
            throws IOException, SAXException {
        super.parse(adapt(pInput));
    }

    // if pinput is JavaObject Source, then transform to ObjectSource
    private Source adapt(Source pInput) {
        Source deserialized = pInput;

        // specific customization for JavaObjectSource deserialization
        if (pInput instanceof JavaObjectSource) {
            Object object = ((JavaObjectSource) pInput).getObject();
            // An ObjectSource carried inside the JavaObjectSource is used as is instead of being
            // wrapped a second time.
            deserialized = (object instanceof ObjectSource) ? (ObjectSource) object :
                    new ObjectSource(object);
        }

        return deserialized;
    }

    public void start() {
        try {
            // Decided at start, so end runs executeQuery only when the content handler is a
            // MapInputReader.
            _executeQuery = (_contentHandler instanceof MapInputReader);
            _savedEc = MapRuntimeImpl.getThreadExecutionContext();
            _executionEnded = false;
            MapRuntimeImpl.setThreadExecutionContext(_ec);
            
            startParentElements();
        }
        catch (SAXException e) {
            // On failure the reader is marked ended and the saved context is restored, so later
            // consumeMap and end calls do nothing.
            _executionEnded = true;
            MapRuntimeImpl.setThreadExecutionContext(_savedEc);
            throw new RuntimeException(e);
        }
    }

    public boolean consumeMap(Map pInput) {
        try {
            if (!_executionEnded) {
                processMap(pInput, getRecordElementName());
            }
        }
        catch (Exception e) {
            // Any exception while processing a record becomes a false return instead of being
            // rethrown.
            return false;
        }
        return true;
    }

    public void end() {
        if (_executionEnded) {
            return;
        }
        try {

            // Ended is set before endDocument, so a second end call returns at once and leaves
            // the thread context untouched.
            endParentElements();
            
            _executionEnded = true;
            _contentHandler.endDocument();

            if (_executeQuery) {
                ((MapInputReader) _contentHandler).executeQuery();
            }
        }
        catch (SAXException e) {
            throw new RuntimeException(e);
        }
        finally {
            // Runs on success and on failure, so the context saved by start is restored whenever
            // end gets past its early return.
            MapRuntimeImpl.setThreadExecutionContext(_savedEc);
        }
    }
}
