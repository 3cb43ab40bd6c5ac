/*
 * Parses JSON with the Avro-schema based SAX reader while serving as its own SAX locator. Parse
 * errors go to a handler bound to the root element node and the execution status given at
 * construction.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.util.LocatorReader;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.json.input.JsonReaderConfig;
import org.talend.transform.io.json.input.JsonSaxErrorHandler;
import org.talend.transform.io.json.input.JsonSaxReader;
import org.talend.transform.io.json.input.JsonSaxReaderLoc;
import org.xml.sax.SAXException;

/**
 * Custom JsonSaxReaderLoc to handle exception differently
 */

public class JsonSaxReaderLocAdapter extends JsonSaxReaderLoc implements SourceLocator, LocatorReader
{
    /** Results for when an error happens */
    private final ExecutionStatusInternal _results;

    private final RuntimeElemNode _rootNode;

    public JsonSaxReaderLocAdapter(final Schema avroSchema, final JsonReaderConfig config,
        RuntimeElemNode rootNode, ExecutionStatusInternal results)
    {
        super(avroSchema, config);

        _results = results;
        _rootNode = rootNode;
    }

    @Override
    public void parse(Source source) throws IOException, SAXException
    {
        // Registers this reader as the document locator before parsing, so the content handler can
        // ask for positions from the first event; a content handler must already be set.
        this.getContentHandler().setDocumentLocator(this);

        // When a reader is present, the system id and any byte stream of the original source are
        // not carried over; without a reader the source is passed on unchanged.
        if (source instanceof StreamSource)
        {
            StreamSource streamSource = (StreamSource) source;
            // Wrap only the reader in a fresh stream source
            if (streamSource.getReader() != null)
                source = new StreamSource(streamSource.getReader());
        }

        super.parse(source);
    }

    @Override
    public boolean isLocatorAccurateAtStartElem()
    {
        return true;
    }

    @Override
    public boolean isInitialLocatorAccurate()
    {
        return true;
    }

    public JsonSaxErrorHandler newJsonSaxErrorHandler(JsonSaxReader jsonSaxReader)
    {
        // The reader argument is not used; every handler created reports against the same root
        // node and results.
        return new JsonSaxErrorHandlerAdapter(_rootNode, _results);
    }
}
