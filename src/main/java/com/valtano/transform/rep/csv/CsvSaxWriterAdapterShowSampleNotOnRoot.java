/*
 * Wraps the CSV SAX writer so that a sample shown below the root still yields one show root per
 * record. startElement reads the wrapped writer's state: at document begin it saves the opening
 * show root, and in the record state it closes and reopens that root before each later record that
 * starts directly under it. It then always forwards the element to the parent adapter.
 */
package com.valtano.transform.rep.csv;

import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import org.apache.avro.Schema;
import org.talend.transform.io.SaxWriterState;
import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvSaxWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * CSV writer for a show sample that is not on the root. The document must start with the
 * show root element; every record after the first one under the show root closes and reopens
 * the show root element.
 */
public class CsvSaxWriterAdapterShowSampleNotOnRoot
    extends CsvSaxWriterAdapter
{

    /**
     * Cleared by the first record under the show root, so only the second and later records cause
     * the close and reopen.
     */
    private boolean _firstRecord = true;
    private String _recordUri;
    private String _recordLocalName;
    private String _recordQName;
    private Attributes _recordAttributes;
    private static final String ROOT_LOCATION = "/showRoot";


    public CsvSaxWriterAdapterShowSampleNotOnRoot(ExecutionStatusInternal results, MapExecutionContextInternal mapEc,
            IoRuntime ioRuntime, Schema recordSchema, CsvConfiguration config)
    {
        super(results, mapEc, ioRuntime, recordSchema, config);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException
    {
        CsvSaxWriter csvSaxWriter = getSaxWriter();
        SaxWriterState csvSaxWriterState = csvSaxWriter.getState();
        switch (csvSaxWriterState)
        {
        case DOCUMENT_BEGIN:
            if (!localName.equals("showRoot"))
            {
                throw new IllegalStateException(
                        Messages.CsvSaxWriterAdapter_ShowSampleNotOnRoot_IllegalState);
            }
            _recordUri = uri;
            _recordLocalName = localName;
            _recordQName = qName;
            // Copied because a SAX caller may reuse the Attributes object after this call returns,
            // while these attributes are replayed on every reopen.
            _recordAttributes = new AttributesImpl(atts);
            break;

        case RECORD:
            // A location equal to the root path means the element now starting is a direct child
            // of the show root, that is, a new record; deeper elements pass straight through.
            if (ROOT_LOCATION.equals(csvSaxWriter.getCurrentLocation()))
            {
                if (_firstRecord)
                    _firstRecord = false;
                else
                {
                    // The calls go to super so this override is not re-entered, and the show root
                    // is replayed with the name and attributes saved at document begin.
                    super.endElement(_recordUri, _recordLocalName, _recordQName);
                    super.startElement(_recordUri, _recordLocalName, _recordQName,
                            _recordAttributes);
                }
            }
            break;

        default:
            break;
        }
        super.startElement(uri, localName, qName, atts);
    }

}
