/*
 * Represents delimited or fixed-position data by keeping nearly all of its settings in a
 * DelimitedRepRuntimeImpl, which the constructor creates and also installs as the inherited
 * _runtime; the property accessors only forward to it. For positional data, makeDisplayString
 * splits the input into one display line per field or loop occurrence and records each line's
 * start and length in the caller's offsetList. fixLocatorForDisplay reads that same list to move a
 * location into the split display, so it must get the list that makeDisplayString filled for the
 * same input. validate stamps the structure's path on the runtime and, for input validation only,
 * sets up rows, a schema and a configuration, with the superclass validation always run last.
 */
package com.valtano.transform.rep.delimited;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.NodeLocationCache;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.ByteLocatorImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.List;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Representation node for delimited and fixed position data.
 */
public class DelimitedRepNode
    extends RepNode
{
    private static final Logger _log =
        LoggerFactory.getLogger(DelimitedRepNode.class);

    public final static String REP_NAMESPACE_DELIMITED = "urn:valtano:rep:flat";

    public final static String NEWLINE = "newLine";

    public final static String NEWLINETYPE = "newLineType";

    public static final String DELIMITER = "delimiter";

    public static final String NUMROWSSKIP = "numRowsSkip";

    public static final String PHYSICALENCODING = "physicalEncoding";

    public static final String NUMBERENCODING = "numberEncoding";

    public static final String PADCHAR = "padChar";

    public static final String POSITIONAL = "positional";

    public static final String TRUNCATABLE = "truncatable";

    public static final String PADOCCURS = "padOccurs";

    public static final String IGNOREAMBIGUOUSINITTERMS =
        "ignoreAmbiguousInitTerms";

    public static final String OUTPUTASDELIMITED = "outputAsDelimited";

    public static final String OUTPUTDELIMITEDHEADER = "outputDelimitedHeader";

    public static final String STRUCTNAME = "structName";

    public static final String BINARYENCODEDECIMALS = "binaryEncodeDecimals";

    public static final String GENERATE_DEFAULT_HEADER =
        "generateDefaultHeader";

    /**
     * New line types and their display names (the names of these have an N).
     */
    public static final int NL_PLATFORM = 0;

    public static final int NL_SPECIFIED = 1;

    public static final int NL_WINDOWS = 2;

    public static final int NL_UNIX = 3;

    public static final int NL_MAC = 4;

    public static final String NL_NPLATFORM =
        Messages.DelimitedRepNode_NlCurrentPlatform;

    public static final String NL_NSPECIFIED =
        Messages.DelimitedRepNode_NlSpecified;

    public static final String NL_NWINDOWS = Messages.DelimitedRepNode_NlWindows;

    public static final String NL_NUNIX = Messages.DelimitedRepNode_NlUnix;

    public static final String NL_NMAC = Messages.DelimitedRepNode_NlMacintosh;

    public final static String DEFAULT_DELIMITER = ",";

    /**
     * Physical encoding types
     */
    public static final int PE_CHARACTER = 0;

    public static final int PE_BINARY = 1;

    public static final int PE_CHARACTER_HEX = 2;

    public static final int PE_CHARACTER_BASE64 = 3;

    public static final String PE_NCHARACTER = Messages.DelimitedRepNode_Character;

    public static final String PE_NBINARY = Messages.DelimitedRepNode_Binary;

    public static final String PE_NCHARACTER_HEX =
        Messages.DelimitedRepNode_HexCharacter;

    public static final String PE_NCHARACTER_BASE64 = Messages.DelimitedRepNode_Base64Character;

    /**
     * Number encoding types
     */
    public static final int NE_LITTLEENDIAN = 0;

    public static final int NE_BIGENDIAN = 1;

    public static final String NE_NLITTLEENDIAN = Messages.DelimitedRepNode_LittleEndian;

    public static final String NE_NBIGENDIAN = Messages.DelimitedRepNode_BigEndian;

    protected DelimitedRepRuntimeImpl _delimitedRuntime;

    /**
     * Current version number used in the saved file.
     */
    public static final int CURRENT_VERSION = 2;

    public DelimitedRepNode()
    {
        this(null);
    }

    /**
     * Constructor
     * 
     * @param type
     *            base type node where the representation is defined
     */
    public DelimitedRepNode(BaseTypeNode type)
    {
        super(type);

        // _runtime and _delimitedRuntime refer to the same object, so the typed setters below and
        // code using the inherited runtime share one state.
        _runtime = _delimitedRuntime = new DelimitedRepRuntimeImpl(type.findType(NodeTypeNumbers.REP_RUNTIME_DELIMITED));
        _runtime.setName(getName());

        // Every new node starts with output padding and input trimming switched on.
        setPadOutput(true);
        setTrimInput(true);

    }

    /**
     * Only PE_BINARY gives true; the three character encodings give false.
     */
    public static boolean isOutputBinary(RepRuntime runtime)
    {
        DelimitedRepRuntimeImpl delimitedRuntime =
            (DelimitedRepRuntimeImpl) runtime;

        switch (delimitedRuntime.getPhysicalEncoding())
        {
        case DelimitedRepNode.PE_CHARACTER:
        case DelimitedRepNode.PE_CHARACTER_HEX:
        case DelimitedRepNode.PE_CHARACTER_BASE64:
            return false;
        case DelimitedRepNode.PE_BINARY:
            return true;
        default:
            Util.impossible("Bad value for physicalEncoding: " + delimitedRuntime.getPhysicalEncoding());
        }
        // Reached only if Util.impossible returns for an unknown encoding, in which case the
        // answer is false.
        return false;
    }

    /**
     * Searches in three stages: the element itself, then each direct child, then each child's
     * subtree in order, recursing. For example, if the root does not loop and its children are A
     * and B, where only B loops, B is returned even when A has a looping descendant. Returns null
     * when no element in the tree can iterate.
     */
    protected RuntimeElemNode findFirstLoop(RuntimeElemNode elem)
    {
        if (elem.canIterNotRoot())
            return elem;
        final int len = elem.getChildCount();
        for (int i = 0; i < len; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) elem.getChildAt(i);
            if (childElem.canIterNotRoot())
            {
                return childElem;
            }
        }

        for (int i = 0, childCount = elem.getChildCount(); i < childCount; i++)
        {
            RuntimeElemNode childElem = (RuntimeElemNode) elem.getChildAt(i);
            RuntimeElemNode elemLoop = findFirstLoop(childElem);
            if (elemLoop != null)
                return elemLoop;
        }
        return null;
    }

    /**
     * One display line produced by makeDisplayString: its start offset in the input string and its
     * length. fixLocatorForDisplay casts the entries of offsetList back to this type.
     */
    class OffsetElement
    {
        OffsetElement(int offset, int length)
        {
            super();
            _offset = offset;
            _length = length;
        }

        @Override
        public String toString()
        {
            return "Offset: " + _offset + " len: " + _length;
        }

        int _offset;

        int _length;
    }

    /**
     * Make the input data "pretty" for display, for example inserting new lines in fixed length
     * data for readability.
     */
    @Override
    public String makeDisplayString(String inputStr, List offsetList)
    {
        // Only positional data is changed
        if (!isPositional())
            return inputStr;

        // If there are newlines in there, we use the newlines and don't try to
        // interpret the position
        if (StringUtils.countMatches(inputStr, _delimitedRuntime.getNewLineToUse()) > 1)
            return inputStr;

        // No loop anywhere in the structure means no record layout to split on, so the input is
        // shown unchanged.
        RuntimeElemNode loopElem = findFirstLoop(getStructNode().getRootElem());
        if (loopElem == null)
            return inputStr;

        // Find the "record" that contains the loop
        RuntimeElemNode parentElem =
            (RuntimeElemNode) loopElem.getParentBaseNode();
        if (parentElem == null)
        {
            return inputStr;
        }

        // Each piece is followed by the platform line separator, which is how the display gains
        // one line per field or occurrence.
        StringBuffer retval = new StringBuffer(inputStr.length());
        String nl = System.getProperty("line.separator");

        // currentOffset moves forward by each child's computeTotalSize, so the pieces follow the
        // children's order in the record.
        int currentOffset = 0;
        for (int i = 0, len = parentElem.getChildCount(); i < len; i++)
        {
            RuntimeElemNode childElem =
                (RuntimeElemNode) parentElem.getChildAt(i);
            int childElemSize = childElem.computeTotalSize();

            // The first looping child takes the rest of the input, and the break after the while
            // loop ends the outer loop, so children after the loop are never shown.
            if (childElem.canIterNotRoot())
            {
                // Once we get to a loop, the rest of the input is treated as
                // occurrences of that loop
                while (true)
                {
                    // The strict comparison leaves out an occurrence that ends exactly at the end
                    // of input. For example, with length 20, size 10 and offset 10, 10+10<20 fails
                    // and 10>=20 fails, so the last 10 characters are appended as a partial piece
                    // with no newline and no offset entry.
                    if (currentOffset + childElemSize < inputStr.length())
                    {
                        String elemValue =
                            inputStr.substring(currentOffset, currentOffset
                                + childElemSize);
                        OffsetElement offsetEl =
                            new OffsetElement(currentOffset, childElemSize);
                        offsetList.add(offsetEl);
                        retval.append(elemValue).append(nl);

                        currentOffset += childElemSize;
                        continue;
                    }

                    // Input used up exactly at an occurrence boundary, so there is no partial
                    // piece to append.
                    if (currentOffset >= inputStr.length())
                    {
                        break;
                    }

                    // If we get here, we have a partial
                    retval.append(inputStr.substring(currentOffset));
                    break;
                }
                break;
            }

            // The offset entry takes its length from getMaxSize, while the slice and the advance
            // below use computeTotalSize.
            OffsetElement offsetEl =
                new OffsetElement(currentOffset, childElem.getMaxSize());
            offsetList.add(offsetEl);

            // Both ends are clamped to the input length, so short input gives a truncated or empty
            // piece instead of an exception. For example, length 5, offset 3 and size 4 give
            // substring(3, 5).
            String elemValue =
                inputStr.substring(Math.min(currentOffset, inputStr.length()),
                    Math.min(currentOffset + childElemSize, inputStr.length()));
            retval.append(elemValue).append(nl);

            currentOffset += childElemSize;
        }
        return retval.toString();
    }

    /**
     * Adjust the location entry to the lines added by makeDisplayString().
     */
    @Override
    public NodeLocationCache.LocatorEntry fixLocatorForDisplay(NodeLocationCache.LocatorEntry locatorEnt,
                                                               List offsetList)
    {
        // After the loop, i is the index of the first entry whose offset is at or beyond the start
        // column, or the list size if there is none, and it becomes the display line number.
        int i = 0;

        OffsetElement offsetEl = null;
        OffsetElement prevOffsetEl = null;
        for (int len = offsetList.size(); i < len; i++)
        {
            offsetEl = (OffsetElement) offsetList.get(i);
            // For example, with offsets 0, 10 and 20 and a start column of 15, the loop stops at i
            // = 2, leaving prevOffsetEl at offset 10.
            if (locatorEnt._start.getColumnNumber() <= offsetEl._offset)
            {
                break;
            }
            prevOffsetEl = offsetEl;
        }

        // Happens when the list is empty or the first offset is already at or past the start
        // column; the entry is returned unchanged.
        if (prevOffsetEl == null)
        {
            // Nothing found
            return locatorEnt;
        }

        // The last offset element before the location
        offsetEl = prevOffsetEl;

        // New locators are built from the entry's start and end and returned in a new entry, so
        // the passed entry is not modified here.
        ByteLocatorImpl blstart = new ByteLocatorImpl(locatorEnt._start);
        ByteLocatorImpl blend = new ByteLocatorImpl(locatorEnt._end);

        // Compute the new line
        blstart.setLineNumber(i);
        blstart.setColumnNumber(blstart.getColumnNumber() - offsetEl._offset);

        // Put the end on the same line as the start
        blend.setLineNumber(i);
        // The end is shifted by the same piece offset, and its column is not limited to that
        // piece's length.
        blend.setColumnNumber(blend.getColumnNumber() - offsetEl._offset);

        // Make sure both of these columns are at least 1
        if (blstart.getColumnNumber() < 1)
        {
            blstart.setColumnNumber(1);
        }

        if (blend.getColumnNumber() < 1)
        {
            blend.setColumnNumber(1);
        }

        return new NodeLocationCache.LocatorEntry(blstart, blend);
    }

    /**
     * Validate the representation node.
     */
    @Override
    public void validate(ExecutionStatusInternal results, int validateFor)
    {
        _log.debug("DelimitedRep validate start");

        try
        {
            // Set before the output check, so the struct name is stamped for every kind of
            // validation.
            _delimitedRuntime.setStructName(getStructNode().getIdentifyingPath());

            // Output validation returns at once, but the finally block still runs the superclass
            // validation.
            if (validateFor == StructNode.VALIDATE_FOR_OUTPUT)
            {
                _log.debug("DelimitedRep - skipping because validation for output");
                return;
            }
            if (validateFor == StructNode.VALIDATE_FOR_INPUT)
            {
                ElemNode rootElem = getStructNode().getRootElem();

                // Need to set the rows up first
                _delimitedRuntime.setUpRows(rootElem);

                Schema schema = _delimitedRuntime.getSchema(rootElem, results);
                if (schema != null)
                {
                    _delimitedRuntime.buildConfiguration(schema, results, true);
                }

            }

        }
        finally
        {
            // Being in finally, the superclass validation runs on the early return and also when
            // the steps above throw.
            super.validate(results, validateFor);

            _log.debug("DelimitedRep validate end");
        }
    }

    /**
     * The getters and setters from here on hold no state of their own; each reads or writes the
     * matching value on _delimitedRuntime.
     */
    public String getNewLine()
    {
        return _delimitedRuntime.getNewLine();
    }

    public void setNewLine(String newLine)
    {
        _delimitedRuntime.setNewLine(newLine);
    }

    public int getNewLineType()
    {
        return _delimitedRuntime.getNewLineType();
    }

    public boolean getGenerateDefaultHeader()
    {
        return _delimitedRuntime.getGenerateDefaultHeader();
    }

    public void setGenerateDefaultHeader(boolean generateDefaultHeader)
    {
        _delimitedRuntime.setGenerateDefaultHeader(generateDefaultHeader);
    }

    public void setNewLineType(int newLineType)
    {
        _delimitedRuntime.setNewLineType(newLineType);
    }

    public String getDelimiterToUse()
    {
        return _delimitedRuntime.getDelimiterToUse();
    }

    public String getDelimiter()
    {
        return _delimitedRuntime.getDelimiter();
    }

    public void setDelimiter(String delimiter)
    {
        _delimitedRuntime.setDelimiter(delimiter);
    }

    public int getNumRowsSkip()
    {
        return _delimitedRuntime.getNumRowsSkip();
    }

    public void setNumRowsSkip(int NumRowsSkip)
    {
        _delimitedRuntime.setNumRowsSkip(NumRowsSkip);
    }

    public int getNumberEncoding()
    {
        return _delimitedRuntime.getNumberEncoding();
    }

    public void setNumberEncoding(int integerRep)
    {
        _delimitedRuntime.setNumberEncoding(integerRep);
    }

    public int getPhysicalEncoding()
    {
        return _delimitedRuntime.getPhysicalEncoding();
    }

    public void setPhysicalEncoding(int physicalEncoding)
    {
        _delimitedRuntime.setPhysicalEncoding(physicalEncoding);
    }

    public String getPadChar()
    {
        return _delimitedRuntime.getPadChar();
    }

    public void setPadChar(String padChar)
    {
        _delimitedRuntime.setPadChar(padChar);
    }

    public boolean isPositional()
    {
        return _delimitedRuntime.isPositional();
    }

    public void setPositional(boolean positional)
    {
        _delimitedRuntime.setPositional(positional);
    }

    public boolean isTruncatable()
    {
        return _delimitedRuntime.isTruncatable();
    }

    public void setTruncatable(boolean truncatable)
    {
        _delimitedRuntime.setTruncatable(truncatable);
    }

    public boolean isPadOccurs()
    {
        return _delimitedRuntime.isPadOccurs();
    }

    public void setPadOccurs(boolean padOccurs)
    {
        _delimitedRuntime.setPadOccurs(padOccurs);
    }

    public void setIgnoreAmbiguousInitTerms(boolean ignoreAmbiguousInitTerms)
    {
        _delimitedRuntime.setIgnoreAmbiguousInitTerms(ignoreAmbiguousInitTerms);
    }

    public boolean isIgnoreAmbiguousInitTerms()
    {
        return _delimitedRuntime.isIgnoreAmbiguousInitTerms();
    }

    public void setRecordStopLists(boolean recordStopLists)
    {
        _delimitedRuntime.setRecordStopLists(recordStopLists);
    }

    public boolean isOutputAsDelimited()
    {
        return _delimitedRuntime.isOutputAsDelimited();
    }

    public void setOutputAsDelimited(boolean output)
    {
        _delimitedRuntime.setOutputAsDelimited(output);

    }

    public boolean isOutputDelimitedHeader()
    {
        return _delimitedRuntime.isOutputDelimitedHeader();
    }

    public void setOutputDelimitedHeader(boolean output)
    {
        _delimitedRuntime.setOutputDelimitedHeader(output);

    }

    public boolean isBinaryEncodeDecimals()
    {
        return _delimitedRuntime.isBinaryEncodeDecimals();
    }

    public void setBinaryEncodeDecimals(boolean binaryEncodeDecimals)
    {
        _delimitedRuntime.setBinaryEncodeDecimals(binaryEncodeDecimals);
    }

    /**
     * Let the repnode decide whether to put in the OSDT terminator or not.
     */
    public boolean addOsdtTerminator()
    {
        // Always true for this class. CsvStructReader consults it to decide whether to add its
        // empty terminator record after the header fields.
        return true;
    }

    /**
     * Do superclass as well as local imports
     */
    @Override
    public void doImportProperties(ImportExportContext importContext)
        throws IOException
    {
        // The superclass import runs first so that _name holds the imported value before the check
        // below.
        super.doImportProperties(importContext);

        // Rename nodes saved under the old name "Delimited"
        if (_name.equals("Delimited"))
        {
            // Nodes imported under the name "Delimited" take the current name of the REP_DELIMITED
            // type instead.
            _name = getRuntime().getType(NodeTypeNumbers.REP_DELIMITED).getName();
        }

    }
}
