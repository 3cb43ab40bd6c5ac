package com.valtano.transform.rep.edi;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.NodeLocationCache;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.rep.EdiRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.ByteLocatorImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EdiRepNode extends RepNode
{

    public EdiRepNode()
    {
        this(null);
    }

    public EdiRepNode(BaseTypeNode type)
    {
        super(type);

        // _runtime and _ediRuntime are the same object. The EDI accessors below go through
        // _ediRuntime, so both must refer to it.
        _runtime = _ediRuntime = new EdiRepRuntimeImpl(type
                .findType(NodeTypeNumbers.REP_RUNTIME_EDI));
        // XXX When the user changes the name, this needs to change
        _runtime.setName(getName());

        // Defaults for fields
        _importCodes = true;
        _importCodesIntoDir = true;

        // Files imported from versions that lack a property keep these defaults.
        _ediNamespace = DEFAULT_EDI_NS;
        _ediXmlType = EDI_ELEM_SEG_SEQ;
        _importDictionary = false;

        // Must run after the runtime exists, since the EDI type is stored in _ediRuntime, not in
        // this node.
        setEdiType(EDI_X12);

        setPadOutput(true);
    }

    /**
     * The HL template struct is a dependency of this node too. A null template adds nothing.
     */
    public void getReferencedNodes(Set<BaseMainNode> nodeSet)
    {
        super.getReferencedNodes(nodeSet);

        if(getHlTemplateStruct() != null) {
            nodeSet.add(getHlTemplateStruct());
        }
    }

    /**
     * Re-points the HL template when its file moves, looking the new node up by file. The lookup
     * result is cast to StructNode. Returns false whether or not the template was updated.
     */
    @Override
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        super.referencedNodeMoved(oldFile, newFile);

        if(getHlTemplateStruct() != null &&
           getHlTemplateStruct().getResource().equals(oldFile)) {
            setHlTemplateStruct((StructNode)getRuntime().findMainNode(newFile));
        }
        return false;
    }

    public static final String X12_TEXT = "X12";
    public static final String EDIFACT_TEXT = "EDIFACT";

    private static final Logger _log = LoggerFactory
            .getLogger(EdiRepNode.class);

    public static final String REP_NAMESPACE_EDI = "urn:valtano:rep:edi";

    // Used to separate the namespace from the element name when disambiguating
    // elements
    public static final String PREFIX_SEPARATOR = "-";

    // Used to denote a loop, followed by the name of the schema loop which is
    // "sub"
    // components and segments
    public static final String LOOP_PREFIX = "Loop-";

    // Hierarchical loop - refname must be constant because of the template
    public static final String HL = "HL";
    public static final String HL01 = "HL01";
    public static final String HL02 = "HL02";
    /**
     * Equals the name setRefName builds for a loop with id "HL" under the numeric XML types.
     */
    public static final String LOOP_HL = LOOP_PREFIX + HL;

    // Used to denote a transaction
    public static final String TRANSACTION_PREFIX = "Transaction-";

    // Segment names must be prefixed like this, needed to disambiguate segments
    // from composites
    public static final String SEGMENT_PREFIX = "Segment-";

    // These must have weird names so they don't get confused with user schema
    // elements
    public static final String BOUNDED_LOOP_START_SEG = "LS";
    public static final String BOUNDED_LOOP_END_SEG = "LE";
    /**
     * Gives "Loop-LS" and "Loop-LE", the same form setRefName builds for loops.
     */
    public static final String BOUNDED_LOOP_START = LOOP_PREFIX +
            BOUNDED_LOOP_START_SEG;
    public static final String BOUNDED_LOOP_END = LOOP_PREFIX +
            BOUNDED_LOOP_END_SEG;

    public static final String DEFAULT_EDI_PREFIX = "EDI";
    public static final String DEFAULT_EDI_NS = "http://www.edifecs.com/xdata/100";

    public static final String IMPORTDICTIONARY = "importDictionary";

    public static final String EDIXMLTYPE = "ediXmlType";
    public static final String EDITYPE = "ediType";
    public static final String ELEMDELIM = "elemDelim";
    public static final String REPETITIONDELIM = "repetitionDelim";
    public static final String SEGMENTDELIM = "segmentDelim";
    public static final String SUBELEMDELIM = "subElemDelim";
    public static final String SUBCOMPONENTDELIM = "subComponentDelim";
    public static final String DECIMALCHAR = "decimalChar";
    public static final String RELEASECHAR = "releaseChar";
    
    public final static String IMPORTCODES = "importCodes";

    public final static String IMPORTCODESINTODIR = "importCodesIntoDir";

    public static final String EDIFACTINCLUDEUNA = "edifactIncludeUna";

    public static final String TRACKSECTIONS = "trackSections";

    public final static String EXCLUDEEDIFACTUNB = "excludeEdifactUnb";
    public final static String EXCLUDEEDIFACTUNZ = "excludeEdifactUnz";
    public final static String EXCLUDEEDIFACTUNG = "excludeEdifactUng";
    public final static String EXCLUDEEDIFACTUNE = "excludeEdifactUne";
    public final static String EXCLUDEEDIFACTUNH = "excludeEdifactUnh";
    public final static String EXCLUDEEDIFACTUNT = "excludeEdifactUnt";

    public final static String EDI_DATE_TIME_PERIOD_DATE = "Date";
    public final static String EDI_DATE_TIME_PERIOD_END_DATE = "EndDate";
    public final static String EDI_DATE_TIME_PERIOD_STRING = "String";

    // These control whether we do an import of the schema
    // codes following opening the schema, or put it into a code directory
    protected boolean _importCodes;
    protected boolean _importCodesIntoDir;

    // These are intended to provide a transaction level grouping
    // of segments, the segments that begin or terminate
    // such a section are PART of that section.
    public static final String EDI_X12_INTERCHANGE_START = "ISA";
    public static final String EDI_X12_INTERCHANGE_END = "IEA";
    public final static String EDI_X12_GROUP_START = "GS";
    public final static String EDI_X12_GROUP_END = "GE";
    public final static String EDI_X12_SET_START = "ST";
    public final static String EDI_X12_SET_END = "SE";

    public final static String EDI_EDIFACT_INTERCHANGE_START = "UNB";
    public final static String EDI_EDIFACT_INTERCHANGE_END = "UNZ";
    public final static String EDI_EDIFACT_GROUP_START = "UNG";
    public final static String EDI_EDIFACT_GROUP_END = "UNE";
    public final static String EDI_EDIFACT_SET_START = "UNH";
    public final static String EDI_EDIFACT_SET_END = "UNT";

    /**
     * Parallel to SECTION_SEGMENTS_X12_END. The same index pairs a start with its end (ST/SE,
     * GS/GE, ISA/IEA), ordered innermost first.
     */
    public static final String[] SECTION_SEGMENTS_X12_START = {
            EDI_X12_SET_START, EDI_X12_GROUP_START, EDI_X12_INTERCHANGE_START };
    public static final String[] SECTION_SEGMENTS_X12_END = {
            EDI_X12_SET_END, EDI_X12_GROUP_END, EDI_X12_INTERCHANGE_END };

    public static final int EDI_UNB_CONTROL_NUMBER_NUM = 5;
    public static final int EDI_UNG_CONTROL_NUMBER_NUM = 5;
    public static final int EDI_UNH_CONTROL_NUMBER_NUM = 1;

    /**
     * Integer positions of elements in their segments. Each matches a two-digit string below, for
     * example 5 and "05".
     */
    public static final int EDI_ISA05_SENDER_QUAL_NUM = 5;
    public static final int EDI_ISA06_SENDER_NUM = 6;
    public static final int EDI_ISA07_RECEIVER_QUAL_NUM = 7;
    public static final int EDI_ISA08_RECEIVER_NUM = 8;
    public static final int EDI_ISA11_REPETITION_DELIM_NUM = 11;
    public static final int EDI_ISA13_CONTROL_NUMBER_NUM = 13;
    public static final int EDI_ISA16_COMPONENT_SEPARATOR_NUM = 16;

    public static final int EDI_GS01_FUNCTIONAL_GROUP_NUM = 1;
    public static final int EDI_GS02_SENDER_NUM = 2;
    public static final int EDI_GS03_RECEIVER_NUM = 3;
    public static final int EDI_GS06_CONTROL_NUMBER_NUM = 6;

    public static final int EDI_ST01_SET_ID_NUM = 1;
    public static final int EDI_ST02_CONTROL_NUMBER_NUM = 2;

    // "Number" identifies the element
    public static final String EDI_ISA05_SENDER_QUAL = "05";
    public static final String EDI_ISA06_SENDER = "06";
    public static final String EDI_ISA07_RECEIVER_QUAL = "07";
    public static final String EDI_ISA08_RECEIVER = "08";
    public static final String EDI_ISA11_REPETITION_DELIM = "11";
    public static final String EDI_ISA13_CONTROL_NUMBER = "13";
    public static final String EDI_ISA16_COMPONENT_SEPARATOR = "16";

    public static final String EDI_GS01_FUNCTIONAL_GROUP = "01";
    public static final String EDI_GS02_SENDER = "02";
    public static final String EDI_GS03_RECEIVER = "03";
    public static final String EDI_GS06_CONTROL_NUMBER = "06";

    public static final String EDI_ST01_SET_ID = "01";
    public static final String EDI_ST02_CONTROL_NUMBER = "02";

    /**
     * Unlike the two-digit strings above, these include the segment id.
     */
    public static final String EDI_HL01_SEQUENCE = "HL01";
    public static final String EDI_HL02_PARENT = "HL02";
    public static final String EDI_HL03_QUALIFIER = "HL03";

    // Whether or not to import the dictionary
    protected boolean _importDictionary;

    // EDI XML types
    public static final Object[] EDI_XML_TYPES = new Object[] {
            Messages.EdiRepNode_ElemIsSegSeq, Integer.valueOf(EdiRepNode.EDI_ELEM_SEG_SEQ),
            Messages.EdiRepNode_ElemIsIdNumber,
            Integer.valueOf(EdiRepNode.EDI_ELEM_ELEM_ID), Messages.EdiRepNode_EdifecsXData,
            Integer.valueOf(EdiRepNode.EDI_XDATA_100) };

    // Edifecs Runtime XML
    public static final int EDI_ELEM_SEG_SEQ = 1;
    public static final int EDI_XDATA_100 = 2;
    public static final int EDI_ELEM_ELEM_ID = 3;

    // Indicates how the dictionary is generated
    protected int _ediXmlType;

    // Namespace used for the generated schema
    protected String _ediNamespace;

    // Whether to add namespace within schema
    protected boolean _addEdiNamespace;

    // Whether to make the name HL and all its children non-visible
    // (EDIFECS_NOT_VISIBLE)
    protected boolean _setLoopHlNonVisible;

    // Schema that will be used to generate the loop entries
    protected StructNode _hlTemplateStruct;

    // EDI Types
    public static final int EDI_UNSPECIFIED = 0;
    public static final int EDI_EDIFACT = 1;
    public static final int EDI_X12 = 2;
    public static final int EDI_HL7V2 = 3;

    protected EdiRepRuntimeImpl _ediRuntime;

    // EDI Type seen by user (MUST match EDI_TYPE constants)
    public static final Object[] EDI_TYPES = new Object[] {
            Messages.EdiRepNode_Unspeficied, EDI_UNSPECIFIED, EDIFACT_TEXT,
            EDI_EDIFACT, X12_TEXT, EDI_X12, };

    /**
     * doExport writes the literal version 7, and import accepts up to this value. Raise both
     * together.
     */
    public static final int CURRENT_VERSION = 7;

    /**
     * @return Returns the ediXmlType.
     */
    public int getEdiXmlType()
    {
        return _ediXmlType;
    }

    /**
     * @param argEdiXmlType
     *            The ediXmlType to set.
     */
    public void setEdiXmlType(int argEdiXmlType)
    {
        _ediXmlType = argEdiXmlType;
    }

    /**
     * @return Returns the importDictionary.
     */
    public boolean isImportDictionary()
    {
        return _importDictionary;
    }

    /**
     * @param argImportDictionary
     *            The importDictionary to set.
     */
    public void setImportDictionary(boolean argImportDictionary)
    {
        _importDictionary = argImportDictionary;
    }

    /**
     * @param importCodes
     *            The importCodes to set.
     */
    public void setImportCodes(boolean importCodes)
    {
        _importCodes = importCodes;
    }

    /**
     * @return Returns the importCodes.
     */
    public boolean isImportCodes()
    {
        return _importCodes;
    }

    /**
     * @param importCodesIntoDir
     *            The importCodesIntoDir to set.
     */
    public void setImportCodesIntoDir(boolean importCodesIntoDir)
    {
        _importCodesIntoDir = importCodesIntoDir;
    }

    /**
     * @return Returns the importCodesIntoDir.
     */
    public boolean isImportCodesIntoDir()
    {
        return _importCodesIntoDir;
    }

    /**
     * @return Returns the ns of the generated dictionary.
     */
    public String getEdiNamespace()
    {
        return _ediNamespace;
    }

    /**
     * @param argEdiNamespace
     *            The ns to set.
     */
    public void setEdiNamespace(String argEdiNamespace)
    {
        _ediNamespace = argEdiNamespace;
    }

    /**
     * @return Returns the addEdiNamespace.
     */
    public boolean isAddEdiNamespace()
    {
        return _addEdiNamespace;
    }

    /**
     * @param argAddEdiNamespace
     *            The addEdiNamespace to set.
     */
    public void setAddEdiNamespace(boolean argAddEdiNamespace)
    {
        _addEdiNamespace = argAddEdiNamespace;
    }

    /**
     * @return Returns the setLoopHlNonVisible.
     */
    public boolean isSetLoopHlNonVisible()
    {
        return _setLoopHlNonVisible;
    }

    /**
     * @param argSetLoopHlNonVisible
     *            The setLoopHlNonVisible to set.
     */
    public void setSetLoopHlNonVisible(boolean argSetLoopHlNonVisible)
    {
        _setLoopHlNonVisible = argSetLoopHlNonVisible;
    }

    /**
     * @param structNode
     */
    public void setHlTemplateStruct(StructNode structNode)
    {
        _hlTemplateStruct = structNode;
    }

    /**
     * @return Returns the hlTemplateStruct.
     */
    public StructNode getHlTemplateStruct()
    {
        return _hlTemplateStruct;
    }

    /**
     * @return Returns the EDI type.
     */
    public int getEdiType()
    {
        return _ediRuntime.getEdiType();
    }

    /**
     * @param ediType
     *            The type to set.
     */
    public void setEdiType(int ediType)
    {
        _ediRuntime.setEdiType(ediType);
    }

    /**
     * @return The type as a string.
     */
    public String getEdiTypeAsString()
    {
        return PropertySupport
                .findStringFromIntValue(getEdiType(), EDI_TYPES);
    }

    /**
     * @return Returns the elemDelim.
     */
    public String getElemDelim()
    {
        // Delimiter and character settings are held by the runtime, not copied here, so a change
        // is seen by the runtime at once.
        return _ediRuntime.getElemDelim();
    }

    /**
     * @param elemDelim
     *            The elemDelim to set.
     */
    public void setElemDelim(String elemDelim)
    {
        _ediRuntime.setElemDelim(elemDelim);
    }

    /**
     * @return Returns the repetitionDelim.
     */
    public String getRepetitionDelim()
    {
        return _ediRuntime.getRepetitionDelim();
    }

    /**
     * @param repetitionDelim
     *            The repetitionDelim to set.
     */
    public void setRepetitionDelim(String repetitionDelim)
    {
        _ediRuntime.setRepetitionDelim(repetitionDelim);
    }

    /**
     * @return Returns the segmentDelim.
     */
    public String getSegmentDelim()
    {
        return _ediRuntime.getSegmentDelim();
    }

    /**
     * @param segmentDelim
     *            The segmentDelim to set.
     */
    public void setSegmentDelim(String segmentDelim)
    {
        _ediRuntime.setSegmentDelim(segmentDelim);
    }

    /**
     * @return Returns the subElemDelim.
     */
    public String getSubElemDelim()
    {
        return _ediRuntime.getSubElemDelim();
    }

    /**
     * @param subElemDelim
     *            The subElemDelim to set.
     */
    public void setSubElemDelim(String subElemDelim)
    {
        _ediRuntime.setSubElemDelim(subElemDelim);
    }

    /**
     * @return Returns the subComponentDelim.
     */
    public String getSubComponentDelim()
    {
        return _ediRuntime.getSubComponentDelim();
    }

    /**
     * @param subComponentDelim
     *            The subComponentDelim to set.
     */
    public void setSubComponentDelim(String subComponentDelim)
    {
        _ediRuntime.setSubComponentDelim(subComponentDelim);
    }

    /**
     * @return Returns the decimalChar.
     */
    public String getDecimalChar()
    {
        return _ediRuntime.getDecimalChar();
    }

    /**
     * @param decimalChar
     *            The decimalChar to set.
     */
    public void setDecimalChar(String decimalChar)
    {
        _ediRuntime.setDecimalChar(decimalChar);
    }

    /**
     * @return Returns the releaseChar.
     */
    public String getReleaseChar()
    {
        return _ediRuntime.getReleaseChar();
    }

    /**
     * @param releaseChar
     *            The releaseChar to set.
     */
    public void setReleaseChar(String releaseChar)
    {
        _ediRuntime.setReleaseChar(releaseChar);
    }

    /**
     * Returns the input unchanged when it already has a line separator or "\n". Otherwise a line
     * separator is added right after each segment delimiter, which stays at the end of its line.
     * Example: "ISA*x~GS*y~" with "~" becomes "ISA*x~", "GS*y~", each followed by a separator.
     * Empty input yields an empty string.
     */
    public String makeDisplayString(String input, List offsetList)
    {
        String lineSep = System.getProperty("line.separator"); //$NON-NLS-1$
        if((input.indexOf(lineSep) >= 0) || (input.indexOf("\n") >= 0)) { //$NON-NLS-1$
            // if already has newline do nothing
            return input;
        }

        StringBuffer output = new StringBuffer(input.length());

        int index = 0;
        int oldIndex = 0;
        int inputLen = input.length();
        // Put a line break after each segment delimiter
        while(true) {
            index = input.indexOf(getSegmentDelim(), oldIndex);
            if(index == -1) {
                output.append(input.substring(oldIndex));
                break;
            } else {
                output.append(input.substring(oldIndex, index + 1));
                output.append(lineSep);
                oldIndex = index + 1;
                if(oldIndex > inputLen) {
                    break;
                }
            }
        }

        return output.toString();
    }

    /**
     * One display line, given by its start offset in the unbroken text and its length. Lists of
     * these are what fixLocatorForDisplay searches.
     */
    class OffsetElement
    {
        int _offset;
        int _length;

        OffsetElement(int offset, int length)
        {
            _offset = offset;
            _length = length;
        }

        /**
         * @see java.lang.Object#toString()
         */
        public String toString()
        {
            return "Offset: " + _offset + " len: " + _length; //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Maps a locator whose column holds a character offset into the unbroken document onto the
     * line layout given by offsetList, which must hold OffsetElement entries in ascending offset
     * order. The result uses the line index as the line and the offset within that line as the
     * column. Example: offsets 0, 40, 85 and a start column of 50 give line 2, column 10.
     */
    public NodeLocationCache.LocatorEntry fixLocatorForDisplay(NodeLocationCache.LocatorEntry locatorEnt,
            List offsetList)
    {
        // Descend the list of offsets
        // CAREFUL: The line and column are intentionally switched
        // because really what is desired is to show
        // the part of the line that intersects the beginning
        // and end of the edi xml element.
        OffsetElement oe = null;
        int i = 0;

        OffsetElement prevOe = null;
        int len = offsetList.size();
        for(; i < len; i++) {
            oe = (OffsetElement)offsetList.get(i);
            // The first entry at or after the start column ends the search, so the line is the
            // previous entry. Because the test is <=, a start column equal to an entry's offset
            // still belongs to the line before it.
            if(locatorEnt._start.getColumnNumber() <= oe._offset) {
                // Found the first one after our start line, so go back
                // one, as this is our line
                // Set the line to the start, then subtract that
                // offset to yield the column
                break;
            }
            prevOe = oe;
        }

        // The start lies at or before the first offset, so no line contains it and the locator is
        // returned unchanged.
        if(prevOe == null) {
            // Could not find an offset that included our start
            return locatorEnt;
        }
        // Found the right spot
        oe = prevOe;

        ByteLocatorImpl blstart = new ByteLocatorImpl(locatorEnt._start);
        ByteLocatorImpl blend = new ByteLocatorImpl(locatorEnt._end);
        // On a break, i is the index of the entry after the chosen one, so it serves as a
        // one-based line number. Without a break, i equals the list size and the last entry is
        // used. Start and end are both placed on this line, and the end column is measured from
        // the same line start even when the element runs past it.
        blstart.setLineNumber(i);
        blstart.setColumnNumber(blstart.getColumnNumber() - oe._offset);
        blend.setLineNumber(i);
        blend.setColumnNumber(blend.getColumnNumber() - oe._offset);

        // Deal with errors that might result from this
        if(blstart.getColumnNumber() < 1) {
            blstart.setColumnNumber(1);
        }
        if(blend.getColumnNumber() < 1) {
            blend.setColumnNumber(1);
        }

        return new NodeLocationCache.LocatorEntry(blstart, blend);
    }

    /**
     * Reads the whole stream into a string. If the text shows no line structure, a line separator
     * is inserted after each segment delimiter so that each segment appears on its own line. A
     * null encoding falls back to the document file's charset.
     */
    public InputStream getDocFilterInputStream(DocRefNode docRefNode,
            InputStream is, String encoding) throws IOException, CoreException
    {

        IFile file = docRefNode.getDocFile();
        String lineSep = System.getProperty("line.separator"); //$NON-NLS-1$

        String str;

        if(encoding == null) {
            encoding = file.getCharset();
        }

        // Text counts as unbroken only if it has at most one line separator, at most one "\n" and
        // at most one "\r", and the segment delimiter is not itself the line separator.
        str = Util.getStringFromInputStream(is, encoding);

        // See if we need to do anything (if we already have newlines)
        if(!getSegmentDelim().equals(lineSep) && 
                StringUtils.countMatches(str, lineSep) <= 1 && 
                StringUtils.countMatches(str, "\n") <= 1 && //$NON-NLS-1$
                StringUtils.countMatches(str, "\r") <= 1 //$NON-NLS-1$
                ) {

            String segDelim = getSegmentDelim();
            // When the release character occurs anywhere in the text, each character is scanned so
            // that a delimiter escaped by it gets no line break. Otherwise a plain replace is
            // enough. Only the first character of the delimiter and of the release string is used.
            if(getReleaseChar() != null &&
               str.indexOf(getReleaseChar()) >= 0) {
                // Escaped seg separator, does not count as a delimiter use the
                // code below

                int segDelimChar = segDelim.charAt(0);
                int releaseChar = getReleaseChar().charAt(0);

                StringBuffer strOut = new StringBuffer(str.length());

                // Position of the last release character, a segment delimiter
                // directly after it is not followed by a line break
                int foundRelease = -10;
                int len = str.length();

                for(int i = 0; i < len; i++) {

                    int c = str.charAt(i);
                    strOut.append((char)c);
                    // Example: with release "?" and delimiter "'", the text A?'B' becomes A?'B'
                    // followed by one line separator. The escaped delimiter stays inline.
                    if(c == segDelimChar &&
                       foundRelease != i - 1) {
                        strOut.append(lineSep);
                    }

                    // Recorded after the delimiter test, so a release character affects only the
                    // character right after it.
                    if(c == releaseChar) {
                        foundRelease = i;
                    }

                    // REPETITION DELIM ISN'T USED AT THIS POINT

                }
                str = strOut.toString();
            } else {
                // Every delimiter occurrence gets a line separator appended, including a trailing
                // one.
                str = StringUtils.replace(str, segDelim, segDelim +
                        lineSep);
            }
        }

        return new ByteArrayInputStream(str.getBytes(encoding));
    }

    /**
     * Builds the reference name of an EDI element according to the EDI/XML
     * type. Where a sequence is given, the name of the parent is added to
     * disambiguate it.
     */
    public String setRefName(int ediElemType, String id, String sequence,
            int parentEdiElemType, String parentName)
    {
        String refName = null;
        // The same id maps to different names under different EDI/XML types, so changing the type
        // after names are built leaves the two out of step.
        switch(getEdiXmlType()) {
        case EDI_ELEM_SEG_SEQ:
        case EDI_ELEM_ELEM_ID:
            // Numeric schema, generate an empty name and just set
            // it here
            switch(ediElemType) {
            case ElemNode.EDI_ELEM_TRANSACTION: // transaction
                // For EDIFACT there isn't really a distinction between transaction
                // messages and segments, so make them unique
                refName = ((EdiRepRuntimeImpl)getRepRuntime()).
                    fixName(EdiRepRuntimeImpl.TYPE_TRANSACTION, null, id, null);
                break;
                
            case ElemNode.EDI_ELEM_SEGMENT: // segment
                refName = id;
                break;
            case ElemNode.EDI_ELEM_COMPOSITE: // composite
            case ElemNode.EDI_ELEM_ELEM: // element
            case ElemNode.EDI_ELEM_PART: // component
                // The names for EDIFACT/HL7 composites do not have to be disambiguated
                // as they are by dot-notation. So we can mangle them here
                // to yield "readable" XPaths (to reduce confusion) and for
                // compatibility with code we deliver.
                
                if(getEdiXmlType() == EDI_ELEM_SEG_SEQ) {
                    if(sequence == null) {
                        // No sequence, segments, it doesn't matter if the components
                        // are disambiguated (and in fact if we try to do it things break).
                        if(ediElemType == ElemNode.EDI_ELEM_ELEM ||
                                ediElemType == ElemNode.EDI_ELEM_PART) {
                            // For elements and components, prefix them with "E" so that
                            // a composite schema type does not have the same name
                            // This allows them to co-exist in the same namespace
                            // (and in fact if we don't do this, very bad things
                            // happen)
                            refName = fixElemName(id);
                        } else {
                            // Composite is not disambiguated
                            refName = id;
                        }
    
                    } else {
                        // All components have numeric sequence, these are probably in
                        // the namespace of the segment
                        
                        if(parentEdiElemType == ElemNode.EDI_ELEM_SEGMENT) {
                            // The element is named in the namespace of its segment, for example
                            // parent "N1" and sequence "01" give "N101".
                            refName = parentName + sequence;
                        } else if(parentEdiElemType == ElemNode.EDI_ELEM_COMPOSITE ||
                                parentEdiElemType == ElemNode.EDI_ELEM_ELEM) {
                            // Inside a composite the separator keeps the name distinct from a
                            // segment-level name, for example "C001" and "01" give "C001-01".
                            refName = parentName + PREFIX_SEPARATOR + sequence;
                        } else {
                            Util.impossible("EDI element not in segment or composite" + parentName + " type: " + parentEdiElemType);
                        }
                    }
                } else {
                    // The names for elements and components have to be fixed up,
                    // since they are not in the namespace of the segment
                    // Don't alter the names of composites, as the names
                    // of segments and composites are in the same namespace
                    if(ediElemType == ElemNode.EDI_ELEM_ELEM ||
                            ediElemType == ElemNode.EDI_ELEM_PART) {
                        // For elements and components, prefix them with "E" so that
                        // a composite schema type does not have the same name
                        // This allows them to co-exist in the same namespace
                        // (and in fact if we don't do this, very bad things
                        // happen)
                        refName = fixElemName(id);
                    } else {
                        // Composite is not disambiguated
                        refName = id;
                    }
                }
                break;
            case ElemNode.EDI_ELEM_LOOP: // loop
            case ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG: // bounded loop
                // Example: id "2000A" gives "Loop-2000A", and id "HL" gives LOOP_HL.
                refName = LOOP_PREFIX + id;
                break;
            default:
                Util.impossible("Invalid ediElemtype: " + ediElemType);
                break;
            }
            break;
        case EDI_XDATA_100:
            switch(ediElemType) {
            case ElemNode.EDI_ELEM_TRANSACTION: // transaction
                refName = TRANSACTION_PREFIX + id;
                break;
            case ElemNode.EDI_ELEM_SEGMENT: // segment
                refName = SEGMENT_PREFIX + id;
                break;
            case ElemNode.EDI_ELEM_COMPOSITE: // composite
                refName = "Composite-" + id; //$NON-NLS-1$
                break;
            case ElemNode.EDI_ELEM_LOOP: // loop
            case ElemNode.EDI_ELEM_LOOP_OPT_FIRST_SEG: // bounded loop
                // For xdata the loop name can NOT contain underscore, because
                // the system will treat it as a name_sequence
                refName = ((EdiRepRuntimeImpl)getRepRuntime()).
                    fixName(EdiRepRuntimeImpl.TYPE_LOOP, null, id, null);
                refName = LOOP_PREFIX + id;
                break;
            case ElemNode.EDI_ELEM_ELEM: // element
                refName = "Element-" + id; //$NON-NLS-1$
                break;
            case ElemNode.EDI_ELEM_PART: // component
                // For some reason underscore replaced by dot
                refName = "Part-" + id.replace('_', '.');
                break;
            default:
                Util.impossible("Invalid ediElemtype: " + ediElemType);
                break;
            }
            break;
        default:
            Util.impossible("Unsupported EDI/XML type: " + getEdiXmlType()); //$NON-NLS-1$
        }
        return refName;
    }
    
    /**
     * Example: "98" gives "E98", which keeps element names apart from composite type names in the
     * same namespace.
     */
    protected String fixElemName(String name)
    {
        return "E" + name;
    }
    
    /**
     * Placed at the root level for EDIFACT/HL7 schemas to disambiguate the names
     * from component names.
     */
    public String fixRootElemName(String name, int ediElemType)
    {
        if(ediElemType == ElemNode.EDI_ELEM_ELEM ||
           ediElemType == ElemNode.EDI_ELEM_PART) {
              return fixElemName(name);
        } else if(ediElemType == ElemNode.EDI_ELEM_TRANSACTION) {
            return TRANSACTION_PREFIX + name;
        } else if(ediElemType == ElemNode.EDI_ELEM_SEGMENT) {
            return SEGMENT_PREFIX + name;
        } else {
            return name;
        }
    }

    // //////////////////////////////////////////////////////
    // //////////////// Export/Import stuff /////////////////
    // //////////////////////////////////////////////////////
    // //////////////////////////////////////////////////////

    // NOTE: This needs to be maintained in conjunction with the
    // equivalent IMPORT stuff
    public void doExport(ImportExportContext context) throws IOException
    {
        // Must equal CURRENT_VERSION, or doImportProperties will skip properties this method
        // writes. Every property written here must be read back in doImportProperties under a
        // matching version check.
        int version = 7;

        context.exportVersion(NodeTypeNumbers.REP_EDI, version);

        context.exportPropString(_ediNamespace, "ediNamespace"); //$NON-NLS-1$
        context.exportPropBoolean(_importDictionary,
                IMPORTDICTIONARY);
        context.exportPropBoolean(_addEdiNamespace, "addEdiNamespace"); //$NON-NLS-1$
        context
                .exportPropByRef(_hlTemplateStruct,
                        "hlTemplateStruct"); //$NON-NLS-1$
        context
                .exportPropBoolean(_setLoopHlNonVisible, "setLoopHlNonVisible"); //$NON-NLS-1$
        context
                .exportPropInt(getEdiXmlType(), EDIXMLTYPE);

        // Added in version 6
        context.exportPropBoolean(isImportCodes(),
                IMPORTCODES);
        context.exportPropBoolean(isImportCodesIntoDir(), IMPORTCODESINTODIR);
        // Superclass properties are written after this class's, matching doImportProperties.
        super.doExport(context);
    }

    // NOTE: This needs to be maintained in conjunction with the
    // equivalent EXPORT stuff
    public void doImportProperties(ImportExportContext context)
            throws IOException
    {
        // Each property is read only when the stored version is at least the one that introduced
        // it. Properties absent from older files keep the constructor defaults, such as
        // importCodes true and EDI_ELEM_SEG_SEQ. Files newer than CURRENT_VERSION are handled by
        // importVersion.
        int version = context.importVersion(
                NodeTypeNumbers.REP_EDI, CURRENT_VERSION);

        if (version >= 1)
        {
        	// Only versions 1 and 2 carry "ediRoot". doExport never writes it, so later files
        	// leave _dictRoot to the superclass.
        	if (version < 3) {
        		// Older versions stored the dictionary root as "ediRoot"
        		_dictRoot = context.importPropString("ediRoot"); //$NON-NLS-1$
        	}
            _ediNamespace = context.importPropString("ediNamespace"); //$NON-NLS-1$
            _importDictionary = context.importPropBoolean(IMPORTDICTIONARY);
            _addEdiNamespace = context.importPropBoolean("addEdiNamespace"); //$NON-NLS-1$    
        }

        if(version >= 2) {
            _hlTemplateStruct = (StructNode)context.importPropByRef(
                    "hlTemplateStruct", NodeTypeNumbers.STRUCT); //$NON-NLS-1$
        }

        if (version >= 4)
        {
            _setLoopHlNonVisible = context.importPropBoolean("setLoopHlNonVisible"); //$NON-NLS-1$
        }

        if (version >= 5)
        {
            // Files before version 5 keep the EDI_ELEM_SEG_SEQ default, which decides how
            // setRefName builds names.
            setEdiXmlType(context.importPropInt(EDIXMLTYPE));
        }

        // Added in version 6
        if(version >= 6) {
            setImportCodes(context.importPropBoolean(IMPORTCODES));
            _importCodesIntoDir = context
                    .importPropBoolean(IMPORTCODESINTODIR);
           
        }

        // The superclass reads its properties after this class, matching the order in doExport.
        super.doImportProperties(context);
    }

    // //////////////////////////////////////////////////////
    // /////////////// EDIFACT specific methods ////////////
    // //////////////////////////////////////////////////////

    public boolean isEdifactIncludeUna()
    {
        // EDIFACT flags live only in _ediRuntime. This class's doExport and doImportProperties do
        // not read or write them.
        return _ediRuntime.isEdifactIncludeUna();
    }

    public void setEdifactIncludeUna(boolean edifactIncludeUna)
    {
        _ediRuntime.setEdifactIncludeUna(edifactIncludeUna);
    }

    public boolean isTrackSections()
    {
        return _ediRuntime.isTrackSections();
    }

    public void setTrackSections(boolean trackSections)
    {
        _ediRuntime.setTrackSections(trackSections);
    }

    public boolean isExcludeEdifactUnb()
    {
        return _ediRuntime.isExcludeEdifactUnb();
    }

    public void setExcludeEdifactUnb(boolean excludeEdifactUnb)
    {
        _ediRuntime.setExcludeEdifactUnb(excludeEdifactUnb);
    }

    /**
     * @return Returns the excludeEdifactUnz.
     */
    public boolean isExcludeEdifactUnz()
    {
        return _ediRuntime.isExcludeEdifactUnz();
    }

    /**
     * @param excludeEdifactUnz
     *            The excludeEdifactUnz to set.
     */
    public void setExcludeEdifactUnz(boolean excludeEdifactUnz)
    {
        _ediRuntime.setExcludeEdifactUnz(excludeEdifactUnz);
    }

    public boolean isExcludeEdifactUng()
    {
        return _ediRuntime.isExcludeEdifactUng();
    }

    public void setExcludeEdifactUng(boolean excludeEdifactUng)
    {
        _ediRuntime.setExcludeEdifactUng(excludeEdifactUng);
    }

    public boolean isExcludeEdifactUne()
    {
        return _ediRuntime.isExcludeEdifactUne();
    }

    public void setExcludeEdifactUne(boolean excludeEdifactUne)
    {
        _ediRuntime.setExcludeEdifactUne(excludeEdifactUne);
    }

    public boolean isExcludeEdifactUnh()
    {
        return _ediRuntime.isExcludeEdifactUnh();
    }

    public void setExcludeEdifactUnh(boolean excludeEdifactUnh)
    {
        _ediRuntime.setExcludeEdifactUnh(excludeEdifactUnh);
    }

    public boolean isExcludeEdifactUnt()
    {
        return _ediRuntime.isExcludeEdifactUnt();
    }

    public void setExcludeEdifactUnt(boolean excludeEdifactUnt)
    {
        _ediRuntime.setExcludeEdifactUnt(excludeEdifactUnt);
    }

}
