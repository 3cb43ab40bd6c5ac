/*
 * Runs the CSV SAX reader while also acting as its own document locator. Construction installs a
 * no-op DefaultHandler. Each parse first hands this object to whatever content handler is current,
 * then delegates to the inherited parse; both locator accuracy queries answer true.
 */
package com.valtano.transform.rep.csv;

import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.LocatorReader;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.csv.CsvConfiguration;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CsvSaxReaderLocator extends CsvSaxReaderAdapter implements LocatorReader {

    public CsvSaxReaderLocator(Schema avroSchema, CsvConfiguration config, ExecutionStatusInternal results,MapExecutionContextInternal mapEc,IoRuntime ioRuntime) {
        super(avroSchema,config,results,mapEc,ioRuntime);
        this.setContentHandler(new DefaultHandler());
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        ContentHandler ch = getContentHandler();
        // Must come before super.parse so the handler holds the locator before the first event.
        ch.setDocumentLocator(this);
        super.parse(input);
    }

    public boolean isLocatorAccurateAtStartElem() {
        return true;
    }

    public boolean isInitialLocatorAccurate() {
        return true;
    }
}
