/*
 * Adapts a JSON SAX reader to a locator-reader contract by recording the input's system id before
 * parsing, reporting its locator as accurate throughout, and adding element-not-found and
 * element-missing notices to a shared execution status.
 */
package com.valtano.transform.rep.json;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.util.LocatorReader;

import java.io.IOException;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectSource;
import org.xml.sax.SAXException;

public class JsonSaxReaderLocatorAdapter extends JsonSaxReaderLocator implements
        LocatorReader
{
    /**
     * Status shared with the caller; both notify methods append items to it, so it must be
     * non-null by then.
     */
    private ExecutionStatusInternal _results;

    public JsonSaxReaderLocatorAdapter(Schema avroSchema,
                                       ExecutionStatusInternal results)
    {
        super(avroSchema);
        _results = results;
    }

    @Override
    public void parse(Source in)
            throws IOException, SAXException
    {
        if (in instanceof StreamSource) {
            StreamSource streamSource = (StreamSource)in;
            super.setSystemId(streamSource.getSystemId());

            // With no reader set, the original source, along with any stream it holds, goes to the
            // parent unchanged.
            if (streamSource.getReader() != null) {
                // Parse from a new stream source that holds only the reader
                in = new StreamSource(streamSource.getReader());
            }
        } else if (in instanceof ObjectSource) {
            super.setSystemId(((ObjectSource)in).getSystemId());
        }
        super.parse(in);
    }

    @Override
    public boolean isLocatorAccurateAtStartElem()
    {
        // JSON parsing is accurate at startElement time
        return true;
    }

    @Override
    public boolean isInitialLocatorAccurate()
    {
        return true;
    }

    protected void notifyElemNotFound(String elemXpath)
    {
        // Adds an item with arguments 2 and 1401 and the element path as its text; the next method
        // differs only by using 1404.
        _results.addItem(2, 1401).setText(elemXpath);
    }

    protected void notifyElemMissing(String elemXpath)
    {
        _results.addItem(2, 1404).setText(elemXpath);
    }
}
