/*
 * Parses CSV input by running a CSV import reader, configured from the rep node's runtime, that
 * sends its events to a struct reader. A delimited view of the CSV rep node is built lazily,
 * cached, and used to set the newline type. Parse failures are recorded as execution status items
 * instead of being thrown.
 */
package com.valtano.transform.rep.csv;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.delimited.CsvStructReader;
import com.valtano.transform.rep.delimited.DelimitedImporter;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.CsvRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.Reader;

import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvImportReader;

public class CsvImporter extends DelimitedImporter {

    /**
     * Cached view of the current rep node; setRepNode clears it so it is rebuilt on next access.
     */
    private DelimitedRepNode delimitedRepNode;

    protected void initializeRepNode()
    {
        // Without an input source, newline type initialization is skipped.
        if (_inputSource == null)
        {
            return;
        }
        initNewLineType(getDelimitedRepNode());
    }

    protected CsvRepNode getCsvRepNode()
    {
        return (CsvRepNode) _repNode;
    }

    public void setRepNode(RepNode repNode)
    {
        super.setRepNode(repNode);
        delimitedRepNode = null;
    }

    protected DelimitedRepNode getDelimitedRepNode()
    {
        if (delimitedRepNode == null)
        {
            final CsvRepNode csvRepNode = getCsvRepNode();
            BaseTypeNode csvRepType = csvRepNode.findType(NodeTypeNumbers.REP_CSV);
            delimitedRepNode = new CsvDelimitedRepNode(csvRepNode, csvRepType);
        }
        return delimitedRepNode;
    }

    protected void parseCSV(Reader reader, CsvStructReader csvStructReader)
    {
        try
        {
            // Any exception here, including a failed cast, falls to the catch below.
            CsvRepRuntimeImpl repNodeRuntime = (CsvRepRuntimeImpl) _repNode.getRepRuntime();
            CsvConfiguration config = repNodeRuntime.getConfiguration();
            CsvImportReader _csvImportReader = new CsvImportReader(config);
            _csvImportReader.setContentHandler(csvStructReader);
            // The reader is attached to the shared input source before parsing it.
            _inputSource.setCharacterStream(reader);
            _csvImportReader.parse(_inputSource);
        }
        catch (Exception ex)
        {
            int errorCode = 823;
            // Errors become a status item with level 4 and code 823, carrying the exception's
            // localized message.
            StatusItemInternal si = getExecutionStatusInternal().addItem(4,
                    errorCode);
            String message = ex.getLocalizedMessage();
            si.setText(message);
            // Where a struct reader exists, its current node is attached to show where parsing
            // stopped.
            if (_structReader != null)
            {
                si.addNode(_structReader.getCurrentNode());
            }
        }
    }

}
