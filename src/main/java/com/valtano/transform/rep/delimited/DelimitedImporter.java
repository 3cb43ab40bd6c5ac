package com.valtano.transform.rep.delimited;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Imports a structure from a delimited (CSV) file.
 */
public class DelimitedImporter
    extends Importer
{
    private static final Logger _log =
        LoggerFactory.getLogger(DelimitedImporter.class);

    /**
     * Intialize the delimited representation.
     */
    @Override
    protected void initializeRepNode()
    {
        DelimitedRepNode repNode = (DelimitedRepNode) _repNode;

        // The header line becomes the structure, so it is skipped when data is read.
        repNode.setNumRowsSkip(1);
        repNode.setIgnoreAmbiguousInitTerms(true);

        // If we don't output this way we may lose the delimiters
        repNode.setOutputAsDelimited(true);

        // Without an input source the newline type is not detected and keeps its current value.
        if (_inputSource == null)
        {
            return;
        }

        initNewLineType(repNode);
    }

    /**
     * Determine the new line type from the input.
     */
    protected void initNewLineType(DelimitedRepNode repNode)
    {
        // Reads the whole input into a string only to detect the newline type. Parsing later opens
        // its own reader.
        try (BufferedReader br = getReader(_inputSource))
        {
            // Examine the input source to guess the newline type
            String str = Util.getStringFromReader(br);

            // If there is a "\r\n" it is windows,
            // if there is a "\n" it is unix,
            // otherwise leave it as it is
            if (str.indexOf("\r\n") > 0)
            {
                repNode.setNewLineType(DelimitedRepNode.NL_WINDOWS);
            }
            else if (str.indexOf("\n") > 0)
            {
                repNode.setNewLineType(DelimitedRepNode.NL_UNIX);
            }

        }
        catch (FileNotFoundException fnf)
        {
            Util.impossible(fnf);
        }
        catch (CoreException | IOException cex)
        {
            // Keep the current new line type
        }

    }

    protected StructNode getStructNode()
    {
        return (StructNode) _importReposNode;
    }

    protected DelimitedRepNode getDelimitedRepNode()
    {
        return (DelimitedRepNode) _repNode;
    }

    /**
     * Subclass specific code for the import. This is called by the superclass
     * import().
     * 
     * @param monitor
     *            the progress monitor
     * @throws Exception
     *             the exception
     */
    @Override
    public void doImportSubclass(IProgressMonitor monitor)
        throws Exception
    {
        StructNode structRootNode = getStructNode();

        structRootNode.addRep(structRootNode.findType(NodeTypeNumbers.REP_XML), null);

        StructReader reader =
            new StructReader(structRootNode,
                             structRootNode.getProjectNode(),
                             _editorApi.getRuntime());

        CsvStructReader csvReader =
            new CsvStructReader(structRootNode,
                                getDelimitedRepNode(),
                                reader);
        // Must be set before parsing, since characters() decides names while the header is read.
        csvReader.setUseDefaultColumnName(getDelimitedRepNode().getGenerateDefaultHeader());

        // The reader stays open through parsing and sample document setup, then is closed.
        try (Reader inputReader = bufferedReaderFromBOMInputSource(_inputSource))
        {
            parseCSV(inputReader, csvReader);
            setupSampleDocument();
        }
    }

    private char toCharDelimiter(String delimString)
    {
        // The two-character escape "\\t" maps to a tab. Null or empty maps to a space. Otherwise
        // only the first character is used, so "||" gives '|'.
        if ("\\t".equals(delimString))
        {
            return '\t';
        }
        if (delimString == null || "".equals(delimString))
        {
            return ' ';
        }
        return delimString.charAt(0);
    }

    /**
     * Parse the CSV data from the given reader.
     */
    protected void parseCSV(Reader inputReader, CsvStructReader csvReader)
    {
        try
        {
            _xmlReader = new CsvReader();
            ((CsvReader) _xmlReader)._delimiter = toCharDelimiter(getDelimitedRepNode().getDelimiterToUse());
            _xmlReader.setContentHandler(csvReader);
            _inputSource.setCharacterStream(inputReader);
            _xmlReader.parse(_inputSource);
        }
        catch (Exception e)
        {
            int errorCode = 823;
            StatusItemInternal si =
                getExecutionStatusInternal().addItem(IStatus.ERROR, errorCode);

            String msg = e.getLocalizedMessage();
            si.setText(msg);

            // This is the inherited _structReader, not the StructReader built in doImportSubclass.
            // A node is attached only when it is set.
            if (_structReader != null)
            {
                si.addNode(_structReader.getCurrentNode());
            }
        }
    }
}
