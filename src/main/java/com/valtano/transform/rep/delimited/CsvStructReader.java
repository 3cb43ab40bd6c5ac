package com.valtano.transform.rep.delimited;

import com.valtano.base.TreeReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.parser.XMLNameUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the structure from the header line of a CSV file.
 */
public class CsvStructReader
    extends DefaultHandler
    implements ContentHandler
{
    /**
     * Logger is not used by the code in this class.
     */
    private static final Logger _log =
        LoggerFactory.getLogger(CsvStructReader.class);

    protected StructReader _reader;

    protected boolean _captureFieldName;

    /**
     * Counter for blank header values, which become "Unnamed1", "Unnamed2", and so on.
     */
    protected int _unnamedNumber;

    // Number of lines already processed; only the first one is used
    protected int _lineCount;

    // Our optional quotes node
    protected StructNode _optionalQuotes;

    /**
     * The most recent field element. The end of "csv" clears its terminator because the last field
     * has no trailing delimiter.
     */
    protected ElemNode _lastElemNode;

    protected DelimitedRepNode _repNode;

    protected String _delimiter;

    private boolean _useDefaultColumnName;

    /**
     * Counter for generated names "Col_1", "Col_2", and so on, numbered by position.
     */
    private int _columnIndex = 0;

    private static final String DEFAULT_COLUMN_NAME = "Col_";

    protected static final String ROW = "row";

    /**
     * The name of the csv specific terminator record.
     */
    public static final String TERMINATOR = "__osdtTerminator";

    /**
     * Constructor
     * 
     * @param structRootNode
     *            the structure being built
     * @param repNode
     *            the representation to use
     * @param structReader
     *            the reader that creates the elements
     */
    public CsvStructReader(StructNode structRootNode,
                           RepNode repNode,
                           StructReader structReader)
    {
        _reader = structReader;
        _repNode = (DelimitedRepNode) repNode;
        // Read once here, so later changes to the rep node's delimiter do not affect fields built
        // by this reader.
        _delimiter = _repNode.getDelimiterToUse();

        RuntimeEngineInternal runtime =
            (RuntimeEngineInternal) structRootNode.getRuntime();

        // Look up the built-in OptionalQuotes representation handler
        _optionalQuotes =
            runtime.findStruct(runtime.getBuiltinProject(),
                               "Representation Handlers/OptionalQuotes");
        // Only an error is shown and construction continues, so fields then get a null rep
        // handler.
        if (_optionalQuotes == null)
        {
            structRootNode.getRuntime().showError(NLS.bind(Messages.CsvStructReader_NeedOptionalQuotesBuiltIn, "Representation Handlers/OptionalQuotes")
                + Messages.CsvStructReader_PleaseReloadAndReimport);
        }
    }

    /**
     * Set whether default column names should be used.
     * 
     * @param v
     *            boolean value
     */
    public void setUseDefaultColumnName(boolean v)
    {
        _useDefaultColumnName = v;
    }

    @Override
    public void startElement(String uri,
                             String name,
                             String qName,
                             Attributes atts)
        throws SAXException
    {
        // Only the header builds the structure. After the "csv" element ends, every later event is
        // ignored.
        if (_lineCount > 0)
        {
            return;
        }

        // Opens document, "csv", then "row". The end of "csv" closes them in reverse order: row,
        // csv, document.
        if (name.equals("csv"))
        {
            _reader.startDocument();
            _reader.startElement(uri, name, qName, XmlUtils.EMPTY_ATTR);

            _reader.startElement(uri, ROW, ROW, XmlUtils.EMPTY_ATTR);
            ElemNode rootElem = (ElemNode) _reader.getCurrentNode();
            // The row element is registered on its own struct node.
            rootElem.getStructNode().setRowElem(rootElem);

            // Repeat indefinitely
            rootElem.setOccurMaxTimes(-1);
        }
        else if (name.equals("value"))
        {
            _captureFieldName = true;
        }
    }

    /**
     * By default, we add the terminator
     */
    protected boolean addOsdtTerminator()
    {
        return _repNode.addOsdtTerminator();
    }

    @Override
    public void endElement(String uri, String name, String qName)
        throws SAXException
    {
        if (_lineCount > 0)
        {
            return;
        }

        if (name.equals("csv"))
        {
            // The last field has no terminator
            if (_lastElemNode != null)
            {
                _lastElemNode.setDelimTerminator(null);
            }

            // The terminator goes inside the row, after all fields and before the row closes.
            if (addOsdtTerminator())
            {
                // Create an empty record that terminates the overall sequence
                _reader.startElement(uri,
                                     TERMINATOR,
                                     TERMINATOR,
                                     XmlUtils.EMPTY_ATTR);

                ElemNode termElem = (ElemNode) _reader.getCurrentNode();
                // An empty record that occurs once and is introduced by the two-character escape
                // "\\n", not by a newline character.
                termElem.setOccurMaxTimes(1);
                termElem.setMaxSize(0);
                termElem.setMinSize(0);
                termElem.setDelimInitiator("\\n");
                _reader.endElement(uri, TERMINATOR, TERMINATOR);
            }

            _reader.endElement(uri, ROW, ROW);
            _reader.endElement(uri, name, qName);
            _reader.endDocument();
            _lineCount++;
        }

        // Cleared after every end element, including "value".
        _captureFieldName = false;
    }

    /**
     * The first line of the CSV file, use the values.
     */
    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
        if (_lineCount > 0)
        {
            return;
        }

        // Each call is taken as one whole header value and creates one field.
        String str = new String(ch, start, length);
        String fieldName = str.trim();

        // With default names the header text is ignored and only its position counts.
        if (_useDefaultColumnName)
        {
            fieldName = DEFAULT_COLUMN_NAME + (++_columnIndex);
        }
        else
        {
            // Strips a leading byte order mark left on the first header value.
            if (fieldName.startsWith("\uFEFF"))
            {
                fieldName = fieldName.substring(1);
            }

            // If we have leading quotes, we need to remove them.
            if (fieldName.startsWith("\"") || fieldName.startsWith("'"))
            {
                // Drops the first and last characters, so "\"Name\"" gives Name.
                fieldName = fieldName.substring(1, fieldName.length() - 1);
            }

            if (fieldName.equals(""))
            {
                // TODO: Can a quoted field can be blank?
                fieldName = "Unnamed" + (++_unnamedNumber);
            }
        }

        // Call startElement to handle the ignore elements, etc
        _reader.startElement("", // No namespace
                             fieldName,
                             "", // No qname
                             // No attributes (note will not "ignore" anything)
                             TreeReader.EMPTY_ATTR);

        // The name is read back from the created node rather than taken from fieldName.
        ElemNode elemNode = (ElemNode) _reader.getCurrentNode();
        String elemName = elemNode.getName();
        // Either repairs the name and escapes what is still invalid, or only checks it.
        if (_repNode.isFixInvalidCharacters())
        {
            elemName = elemNode.checkAndFixNameChars(elemName);
            // Escape what is still not valid in an XML name
            elemName = XMLNameUtils.escape(elemName);
            elemNode.setNameNoCheck(elemName);
        }
        else
        {
            elemNode.checkNameChars(elemName);
        }

        // Every field ends with the delimiter. The last field's terminator is cleared when "csv"
        // ends.
        elemNode.setDelimTerminator(_delimiter);
        elemNode.setOccurMinTimes(1);

        // Fields may optionally be quoted
        elemNode.setRepHandlerStruct(_optionalQuotes);

        _lastElemNode = elemNode;

        // Closes with the same fieldName that was passed to startElement, even if the node's name
        // was changed.
        _reader.endElement("", // No namespace
                           fieldName,
                           "" // No qname
        );
    }
}
