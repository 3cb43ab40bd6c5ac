package com.valtano.transform.rep.csv;

import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;

import java.io.IOException;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvSaxReader;
import org.xml.sax.SAXException;

/**
 * Adapter for CsvSaxReader to make it behave like other readers, the main difference
 * between this and the CsvSaxReader is that parse does not throw an exception, it
 * reports the exception in a status item.
 */
public class CsvSaxReaderAdapter extends CsvSaxReader {

    private final ExecutionStatusInternal _results;

    private final IoRuntime _ioRuntime;

    private final MapExecutionContextInternal _mapEc;


    public CsvSaxReaderAdapter(Schema avroSchema, CsvConfiguration config,
            ExecutionStatusInternal results, MapExecutionContextInternal mapEc,
            IoRuntime ioRuntime) {
        super(avroSchema, config);
        _ioRuntime = ioRuntime;
        _results = results;
        _mapEc = mapEc;
    }

    @Override
    public void parse(Source input) throws IOException, SAXException {
        // Any exception from the underlying parse is caught, not only IOException or SAXException.
        // It is recorded as a status item, so callers never see this parse fail by throwing.
        try {
            super.parse(input);
        } catch (Exception e) {
            // The item carries the exception, the document system id and the reader's text, so the
            // failure can be traced to the input it came from.
            StatusItemInternal re = _results.addItem(64, 2502);
            re.setException(e);
            re.setSystemId(_ioRuntime.getDocumentSystemId(_mapEc));
            re.setText(_ioRuntime.toString() + Messages.CsvReader_ReadError + e.getMessage());
        }
    }
}
