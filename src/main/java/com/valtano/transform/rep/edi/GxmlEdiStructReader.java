package com.valtano.transform.rep.edi;

import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeReader;
import com.valtano.transform.DesignException;
import com.valtano.transform.rep.GxmlBaseStructReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the Gxml EDI DTD.
 */
public class GxmlEdiStructReader extends GxmlBaseStructReader
    implements
    ContentHandler
{
    private static final Logger _log = LoggerFactory.getLogger(GxmlEdiStructReader.class);

    // Top level document elements
    public static final String VERSION = "Version";

    protected static final String DOCUMENTPROPERTIES = "DocumentProperties";

    protected static final String DICTIONARY = "Dictionary";

    protected static final String TRANSACTION = "Transaction";

    protected static final String CHILDREN = "Children";

    protected static final String CHILDNODES = "ChildNodes";

    protected static final String COMPOSITE = "Composite";

    protected static final String AREA = "Area";

    protected static final String COUNT = "Count";

    protected static final String GROUP = "Group";

    protected static final String STDREQ = "StdRequirement";

    protected static final String STDVERSION = "StdVersion";

    protected static final String DESCRIPTION = "Description";

    protected static final String SEMANTICS = "Semantics";

    protected static final String SYNTAX = "Syntax";

    protected static final String COMMENT = "Comment";

    protected static final String RULES = "Rules";

    protected static final String RULE = "Rule";

    protected static final String EDISYNTAXRULE = "EDISyntax";

    protected static final String LANGUAGE = "Language";

    protected static final String VALUE = "Value";

    public static final String EDI = "EDI";

    /**
     * Replaced with CHILDREN by init for spec version 1.0.0.
     */
    protected String _childConst = CHILDNODES;

    /**
     * Replaced with "Requirement" by init for spec version 1.0.0.
     */
    protected String _reqConst = STDREQ;

    protected ElemNode _currentStructElem;

    // StdVersion found at top level
    protected String _currentEdiVersion;

    protected String _currentId;

    // Id of Code (used to set the enumerated values)
    protected String _currentCodeId;

    protected String _currentName;

    protected String _currentArea;

    protected String _currentSequence;

    protected String _currentCodeName;

    protected String _currentCodeValue;

    protected String _currentNoteType;

    protected String _currentNoteValue;

    protected String _currentRuleType;

    protected String _currentRuleValue;

    protected String _currentCondition;

    // The rep type for this invocation
    protected EdiRepNode _ediRepNode;

    // The temporary dictionary root when doing create dictionary
    protected String _tempDictRoot;

    protected static final String UNKNOWN_EDI_TYPE = "TEMP_UNKNOWN";

    protected static final String ST_TRANS_NAME = "Transactions";

    protected static final String ST_SEGMENT_NAME = "Segments";

    protected static final String ST_ELEMENT_NAME = "Elements";

    protected static final String ST_COMPOSITE_NAME = "Composites";

    protected String _specVersion;

    /**
     * Loop waiting for the next started element to supply its name; used only for EDI type 1.
     */
    protected ElemNode _replaceNameWithSegElem;

    protected InputSource _inputSource;

    protected Locator _locator;

    /**
     * First loop with id HL seen while reading.
     */
    protected ElemNode _hlRoot;

    protected class GetVersion100
        extends DefaultHandler
        implements
        ContentHandler
    {
        /**
         * Depth of open elements; the root is 1.
         */
        int _depth;

        /**
         * Number of path steps matched so far toward the attributes holding the version and
         * standard.
         */
        int _elemFoundCount;

        static final int LFNOTHING = 0;

        static final int LFVERSION = 1;

        static final int LFSTANDARD = 2;

        int _lookFor;

        int _lookFoundCount;

        String _version;

        String _standard;

        StringBuffer _charBufferLocal = new StringBuffer();

        GetVersion100(InputSource inputSource)
            throws IOException,
                SAXException,
                CoreException
        {
            // The pre-scan stops by throwing a RuntimeException from endElement once both values
            // are captured, and this catch ends it quietly. Any other RuntimeException raised
            // while parsing also lands here, leaving the missing fields null for the caller to
            // report.
            try {
                // Only the system id is copied, so this pre-scan does not read from the byte or
                // character stream of the main InputSource.
                InputSource isNew = new InputSource();
                isNew.setSystemId(inputSource.getSystemId());
                ResourceHelper.resolveURL(isNew);

                // Create reader
                XMLReader xmlReader = XmlUtils.getXmlReader();
                ResourceHelper.setupEntityResolver(xmlReader);
                xmlReader.setContentHandler(this);

                // Parse the file.
                xmlReader.parse(isNew);
            } catch (RuntimeException e) {
                // Ignore, exception is used to end parsing
            }
        }

        public void startElement(
            String namespace, String localname, String type, Attributes attributes)
            throws SAXException
        {
            // _depth counts open elements, with the root at 1. _elemFoundCount advances only while
            // the path so far matches Guideline(2)/Object(3)/Children(4)/Object(5)/Attributes(6).
            // So only SimpleAttribute elements at depth 7 under that path are examined.
            _depth++;
            if (_depth == 2) {
                if (localname.equals("Guideline")) {
                    _elemFoundCount++;
                }
            } else if (_depth == 3 && _elemFoundCount == 1) {
                if (localname.equals("Object")) {
                    _elemFoundCount++;
                }
            } else if (_depth == 4 && _elemFoundCount == 2) {
                if (localname.equals(CHILDREN)) {
                    _elemFoundCount++;
                }
            } else if (_depth == 5 && _elemFoundCount == 3) {
                if (localname.equals("Object")) {
                    _elemFoundCount++;
                }
            } else if (_depth == 6 && _elemFoundCount == 4) {
                if (localname.equals("Attributes")) {
                    _elemFoundCount++;
                }
            } else if (_depth == 7 && _elemFoundCount == 5) {
                if (localname.equals("SimpleAttribute") && attributes.getValue("Name").equals(STDVERSION)) {
                    _lookFor = LFVERSION;
                } else if (localname.equals("SimpleAttribute") && attributes.getValue("Name").equals("Standard")) {
                    _lookFor = LFSTANDARD;
                } else {
                    _lookFor = LFNOTHING;
                }
            }
        }

        public void characters(char[] ch, int start, int len) throws SAXException
        {
            // All of our characters are handled here and only here
            if (_lookFor != LFNOTHING) {
                _charBufferLocal.append(ch, start, len);
            }
        }

        public void endElement(String namespace, String localname, String type) throws SAXException
        {
            // _lookFor stays set until the next depth-7 start, so the text captured is whatever
            // accumulated since the matching SimpleAttribute started.
            switch (_lookFor) {
            case LFVERSION :
                _version = _charBufferLocal.toString();
                _version = StringUtils.strip(_version);
                _charBufferLocal = new StringBuffer();
                _lookFoundCount++;
                break;
            case LFSTANDARD :
                _standard = _charBufferLocal.toString();
                _standard = StringUtils.strip(_standard);
                _charBufferLocal = new StringBuffer();
                _lookFoundCount++;
                break;
            }
            // We found both values - time to quit
            if (_lookFoundCount == 2) {
                throw new RuntimeException();
            }

            _depth--;
        }

    }

    public GxmlEdiStructReader(
        StructNode structNode, EdiRepNode ediRepNode, StructReader reader,
        InputSource inputSource, Object pd)
    {
        super(structNode, ediRepNode, reader);

        _ediRepNode = ediRepNode;

        _structReader.setCreateDictionary(_ediRepNode.isImportDictionary());
        _inputSource = inputSource;

        // For X12 we cannot advance on duplicate elements
        if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100) {
            reader.setDuplicatesOk(true);
        }

        // For EDI register the EDI namespace
        String ediNamespace = null;
        // The EDI namespace is registered for xml type 2, or whenever the rep node asks for it.
        if ((_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100)
            || _ediRepNode.isAddEdiNamespace()) {
            ediNamespace = ediRepNode.getEdiNamespace();
        }

        createXmlRepAndNamespace(structNode, ediNamespace);

        // endDocument saves created dictionary structures only when this is set.
        if (_ediRepNode.isImportDictionary()) {
            _importDict = true;
        }
    }

    public String getSpecVersion()
    {
        return _specVersion;
    }

    protected boolean isImportCodes()
    {
        return _ediRepNode.isImportCodes();
    }

    // Because the Xstudio source includes something like this:
    /*
     * <DictionaryEntry ... > <DictionaryEntry ... isChildRef="true"
     * Name="C101"/> </DictionaryEntry> <DictionaryEntry ... isChildRef="true"
     * Name="C101"/>
     * 
     * We end up creating two copies of C101 in the code tables directory We
     * just don't know which one is used by the other and so we put this into
     * the root
     */

    protected boolean isImportCodesIntoDir()
    {
        return _ediRepNode.isImportCodesIntoDir();
    }

    // Returns the type of element used to name the table
    protected String getCodeTableElemType(ElemNode elemNode)
    {
        // Use the referring element not the base element
        return elemNode.getEdiElemRef();
    }

    /*
     * ============================ Below here is Xstudio specific XML Handling
     * ============================
     */

    protected void init() throws SAXException
    {
        // Check to see if we handle this version
        _log.debug("SpecVersion: " + _specVersion);

        // Only "1.0.0" is accepted. The requirement attribute name and the children element name
        // are switched before the pre-scan, because isElemRef and startElement read them for every
        // later element.
        if (_specVersion.equals("1.0.0")) {
            _reqConst = "Requirement";
            _childConst = CHILDREN;
            figureOutStdVersion100();
            String dictRoot = _ediRepNode.getDictRoot();
            IContainer root = _editorApi.getStructRoot(_project);
            IContainer dir = root;
            // Without a dictionary root, the struct root itself is the dictionary directory.
            if (dictRoot != null) {
                dir = _editorApi.createFolder(root, dictRoot);
            }
            _structReader.setDictionaryRoot(dir);
            _structReader.startDocument();
            return;
        }

        throw new SAXException(NLS.bind(Messages.GxmlEdiStructReader_OnlyVersion100, _specVersion));
    }

    protected void handleRoot(String localname, Attributes attributes) throws SAXException
    {
        // The root must be Guideline or gXML, and both must carry Version. A gXML root also needs
        // DocumentType "EDI"; a missing DocumentType fails as well.
        if (localname.equals("Guideline") || localname.equals("gXML")) {
            // OK
        } else {
            throw new SAXException(NLS.bind(Messages.GxmlEdiStructReader_UnexpectedRootElem, localname));
        }

        if (localname.equals("gXML")) {
            String docType = attributes.getValue("DocumentType");
            if (!EDI.equals(docType)) {
                throw new SAXException(NLS.bind(" " + Messages.GxmlEdiStructReader_supportedGot2,
                    new String[] {EDI, "DocumentType", docType}));
            }
        }

        _specVersion = attributes.getValue(VERSION);
        if (_specVersion == null) {
            throw new SAXException(NLS.bind(Messages.GxmlEdiStructReader_DidNotFind2, VERSION, localname));
        }

        // Setup, including the pre-scan and startDocument, completes before any child of the root
        // is processed.
        init();
    }

    // Throws when no child with the given name is found
    protected Node getDomChildElem(Node parent, String childName) throws SAXException
    {
        if (_log.isDebugEnabled()) {
            _log.debug("getDomChildElem: " + parent.getNodeName() + " child: " + childName);
        }
        NodeList nodes = parent.getChildNodes();
        // Searches direct children only and returns the first match.
        for (int i = 0; i < nodes.getLength(); i++) {
            if (_log.isDebugEnabled()) {
                _log.debug("looking at: " + nodes.item(i).getNodeName());
            }
            if (nodes.item(i).getNodeName().equals(childName)) {
                return nodes.item(i);
            }
        }
        throw new SAXException(NLS.bind(Messages.GxmlEdiStructReader_NoNodeFound, childName));
    }

    protected void figureOutStdVersion100() throws SAXException
    {
        // Figure it out ourselves since the location where StdVersion can be
        // found is not always present
        try {
            // Runs a complete second parse of the same source, from inside the root startElement
            // of the main parse.
            GetVersion100 gv100 = (new GetVersion100(_inputSource));
            if (gv100._version == null) {
                throw new SAXException(NLS.bind(Messages.GxmlEdiStructReader_notFound, STDVERSION));
            }
            if (gv100._standard == null) {
                throw new SAXException(NLS.bind(Messages.GxmlEdiStructReader_noFound, "Standard"));
            }
            // setStdVersion keeps only the first value. Because this runs at the root before any
            // Transaction, the version found here wins over a Transaction's StdVersion attribute.
            setStdVersion(gv100._version);
            // Unlike the version, the EDI type is not first-wins. A later Transaction with a
            // Standard attribute calls checkEdiType again and can change it.
            checkEdiType(gv100._standard);
        } catch (IOException ioe) {
            throw new SAXException(ioe);
        } catch (CoreException ioe) {
            throw new SAXException(ioe);
        }
    }

    protected StructReader getCurrentStructReader()
    {
        return _structReader;
    }

    protected ElemNode getCurrentStructElem()
    {
        return (ElemNode) _structReader.getCurrentNode();
    }

    // Source name for the dictionary entry
    protected String calcDirPath(int ediNodeType, String id)
    {
        String structDirName = null;
        switch (ediNodeType) {
        // Maps the node type to its directory. With dictRoot "X12", type 2 and id "N1" the result
        // is "X12/Segments/N1". Loops (4) have no directory and fall to the default.
        case ElemNode.EDI_ELEM_TRANSACTION:
            structDirName = ST_TRANS_NAME;
            break;
        case ElemNode.EDI_ELEM_SEGMENT:
            structDirName = ST_SEGMENT_NAME;
            break;
        case ElemNode.EDI_ELEM_COMPOSITE:
            structDirName = ST_COMPOSITE_NAME;
            break;
        case ElemNode.EDI_ELEM_ELEM:
        case ElemNode.EDI_ELEM_PART:
            structDirName = ST_ELEMENT_NAME;
            break;
        case 8:
            structDirName = ST_ELEMENT_NAME;
            break;
        default:
            Util.impossible("Invalid ediElemtype: " + ediNodeType);
        }

        StringBuffer path = new StringBuffer();
        String dictRoot = _repNode.getDictRoot();
        if (dictRoot != null) {
            path.append(dictRoot);
            path.append("/");
        }

        path.append(structDirName);
        path.append("/");
        path.append(id);

        return path.toString();
    }

    protected String setRefName(int ediNodeType, String id, String sequence)
    {
        // Set the reference name based on the base name
        ElemNode parentElem = getCurrentStructElem();
        ElemNode parentToUse = null;
        String parentName = null;
        // Stays 0 with a null parent name when there is no current struct element, i.e. at the top
        // level.
        int parentEdiElemType = 0;

        if (parentElem != null) {
            // Fully qualify the name if we are naming the child by "Elements"
            parentToUse = getElemToUse(parentElem);

            // A composite parent contributes its base reference. Other parents contribute their
            // name after the first '-', e.g. "Segment-PO4" becomes "PO4"; a name without '-' is
            // used whole.
            if (parentToUse.getEdiElemType() == ElemNode.EDI_ELEM_COMPOSITE) {
                parentName = parentToUse.getEdiElemRef();
            } else {
                parentName = parentToUse.getName();
                if (parentName.indexOf("-") != -1) {
                    parentName = parentName.substring(parentName.indexOf("-") + 1);
                }
            }

            parentEdiElemType = parentToUse.getEdiElemType();
        }

        return _ediRepNode.setRefName(ediNodeType, id, sequence, parentEdiElemType, parentName);
    }

    protected int getEdiElemType(String ediNodeType)
    {
        // Ordered roughly by the most frequently used potentially
        if (ediNodeType.equals(TRANSACTION)) {
            return ElemNode.EDI_ELEM_TRANSACTION;
        } else if (ediNodeType.equals("Segment")) {
            return ElemNode.EDI_ELEM_SEGMENT;
        } else if (ediNodeType.equals("Loop")) {
            return ElemNode.EDI_ELEM_LOOP;
        } else if (ediNodeType.equals(COMPOSITE)) {
            return ElemNode.EDI_ELEM_COMPOSITE;
        } else if (ediNodeType.equals("Element")) {
            return ElemNode.EDI_ELEM_ELEM;
        } else if (ediNodeType.equals("CodeList")) {
            return ElemNode.EDI_ELEM_PART;
        } else if (ediNodeType.equals("StdCodes")) {
            return 8;
        }

        return ElemNode.EDI_ELEM_NONE;
    }

    // Set the description of the node to include the extra information
    protected String wrapDescription(
        ElemNode elemNode, ElemNode parentElem, String id, String origDescription, int ediNodeType,
        String seq)
    {

        // For EDI type 1 (other than xml type 2), a loop's description becomes "Segment " plus its
        // id. Under xml type 1, elements and composites get their id prefixed, e.g. "(C082)
        // Party".
        if ((_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT) && (_ediRepNode.getEdiXmlType() != EdiRepNode.EDI_XDATA_100)) {

            // For a Loop put something other than the name here
            if (ediNodeType == ElemNode.EDI_ELEM_LOOP) {
                return "Segment " + id;
            }

            // Put the element number in the output for EDIFACT
            if ((_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_ELEM_SEG_SEQ)
                && ((ediNodeType == ElemNode.EDI_ELEM_ELEM) || (ediNodeType == ElemNode.EDI_ELEM_COMPOSITE))) {
                return "(" + id + ") " + origDescription;
            }

            return origDescription;
        }

        if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100) {

            if ((ediNodeType == ElemNode.EDI_ELEM_COMPOSITE) || (ediNodeType == ElemNode.EDI_ELEM_ELEM)) {
                // If this is a composite or element we want to add the segment
                // type to the description, using the name, which is like
                // Segment-PO4, we need to get the PO4 out.
                String segName = parentElem.getName();
                // Needs a non-null parent. With parent "Segment-PO4" and seq "01", "Pack" becomes
                // "Pack (PO401)".
                segName = segName.substring(segName.indexOf("-") + 1);
                return origDescription + " (" + segName + seq + ")";
            }

            return origDescription;
        }

        return origDescription;
    }

    // Gets the level below which attributes will be applied
    // for the purposes of making unique names
    protected String getLevelToBreak(int ediElemType)
    {
        // Loops share the Transactions level. StdCodes (8) is not handled here, unlike in
        // calcDirPath.
        switch (ediElemType) {
        case ElemNode.EDI_ELEM_LOOP:
        case ElemNode.EDI_ELEM_TRANSACTION:
            return ST_TRANS_NAME;
        case ElemNode.EDI_ELEM_SEGMENT:
            return ST_SEGMENT_NAME;
        case ElemNode.EDI_ELEM_COMPOSITE:
            return ST_COMPOSITE_NAME;
        case ElemNode.EDI_ELEM_ELEM:
        case ElemNode.EDI_ELEM_PART:
            // This points to itself - no adjustment will be done
            return ST_ELEMENT_NAME;
        default:
            Util.impossible("Invalid level: " + ediElemType);
        }
        // Reached only if Util.impossible returns.
        return null;
    }

    protected Attributes getDictAttributes(int nodeType)
    {
        AttributesImpl attrImpl = new AttributesImpl();
        addLevelAttribute(attrImpl, nodeType);
        return attrImpl;
    }

    protected void addLevelAttribute(AttributesImpl attrImpl, int ediNodeType)
    {
        attrImpl.addAttribute("", "_readerOsdtLevel", "_readerOsdtLevel", "", getLevelToBreak(ediNodeType));
    }

    protected void startStructElement(
        int ediNodeType, String nodeUsedId, String baseElementId, Attributes attributes)
        throws SAXException
    {
        if (_log.isDebugEnabled()) {
            _log.debug("startStructElem: " + ediNodeType + " " + nodeUsedId + " " + baseElementId);
        }

        // Outside dictionary import, the struct reader receives no attributes.
        Attributes outAttr = TreeReader.EMPTY_ATTR;

        if (_ediRepNode.isImportDictionary()) {
            AttributesImpl attrImpl = (AttributesImpl) getDictAttributes(ediNodeType);
            // The only structural importance we care about in the dictionary is
            // the level at which we get unique names for child elements
            if (ediNodeType == ElemNode.EDI_ELEM_PART) {
                // Part elements are always created
                attrImpl.addAttribute("", "_readerOsdtForceCreate", "_readerOsdtForceCreate", "", "true");
            }
            // The base element is given to let TreeReader
            // know exactly who it is (in case of duplicates)
            attrImpl.addAttribute("", "_readerOsdtStruct", "_readerOsdtStruct", "", baseElementId);
            attrImpl.addAttribute("", "_readerOsdtRootElem", "_readerOsdtRootElem", "",
                _ediRepNode.fixRootElemName(baseElementId, ediNodeType));

            outAttr = attrImpl;
        }

        // When the reader starts ignoring here, none of the per-node setup below applies.
        _structReader.startElement("", nodeUsedId, "", outAttr);

        // Have to do this check since we just called startElement which
        // started ignoring!
        if (_structReader.isIgnoring()) {
            return;
        }

        ElemNode elemNode = getCurrentStructElem();

        // Check for a specific definition of the loop count
        String loopCount = attributes.getValue("MaxUse");
        // It seems as if certain versions don't always name this MaxUse,
        // so we take Count as well
        if (loopCount == null) {
            loopCount = attributes.getValue(COUNT);
        }

        setLoopCount(elemNode, _currentCondition, attributes.getValue("UsrRequirement"), loopCount, null);

        // Type, reference and attribute settings go to the element returned by getElemToUse.
        // Description and sequence id go to elemNode itself.
        ElemNode elemToUse = getElemToUse(elemNode);
        elemToUse.setEdiElemType(ediNodeType);

        // Loops (4) and StdCodes (8) get no EDI element reference.
        if ((ediNodeType == ElemNode.EDI_ELEM_ELEM) || (ediNodeType == ElemNode.EDI_ELEM_PART) || (ediNodeType == ElemNode.EDI_ELEM_SEGMENT) || (ediNodeType == ElemNode.EDI_ELEM_TRANSACTION)
            || (ediNodeType == ElemNode.EDI_ELEM_COMPOSITE)) {
            elemToUse.setEdiElemRef(baseElementId);
        }

        commonStartElement(elemToUse, ediNodeType, nodeUsedId, attributes);

        // Each started element clears the pending loop, so only the element immediately after a
        // loop renames it. The new name is "Loop-" followed by that element's reference name.
        if (_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT) {
            // A loop is first created with a placeholder name; when the
            // next element comes along the pending loop is renamed
            // after it

            if (_replaceNameWithSegElem != null) {
                _replaceNameWithSegElem.setName(EdiRepNode.LOOP_PREFIX + nodeUsedId);
            }

            _replaceNameWithSegElem = null;

            // Remember the loop so the next element can rename it
            if (ediNodeType == ElemNode.EDI_ELEM_LOOP) {
                // Recorded after the rename above so a loop never renames itself.
                _replaceNameWithSegElem = elemToUse;
            }
        }

        String desc = wrapDescription(
            elemNode, (ElemNode) elemNode.getParentBaseNode(), _currentId, _currentName, ediNodeType,
            _currentSequence);

        // Also set the description on the inherited structure
        if (elemNode.getInheritsFromFile() != null) {
            // The root of the inherited structure gets the same description as this node.
            StructNode inheritedStruct = (StructNode) _runtime.findMainNode(elemNode.getInheritsFromFile());
            inheritedStruct.getRootElem().setDescription(desc);
        }

        elemNode.setDescription(desc);
        elemNode.setSequenceId(_currentSequence);
    }

    protected void endStructElement() throws SAXException
    {

        if (_log.isDebugEnabled()) {
            _log.debug("endStructElement");
        }
        String elemName = null;

        // While ignoring, elemName stays null and endElement is passed a null name.
        if (!_structReader.isIgnoring()) {
            if (elemName == null) {
                // Always compute the name for X12, for instance for
                // duplicate elements in different segments we want
                // a different name (e.g. for LIN)
                if (_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100) {
                    // For xml type 2 the name is recomputed at the end, so the same element in
                    // different segments ends up with different names.
                    elemName = computeElemName((ElemNode) _structReader.getCurrentNode());
                } else {
                    // This is the name setup in startStructElement
                    elemName = _structReader.getCurrentNode().getName();
                }
            }

            ElemNode elemNode = (ElemNode) _structReader.getCurrentNode();
            // The name may have some invalid characters in it
            if (_repNode.isFixInvalidCharacters()) {
                elemName = elemNode.checkAndFixNameChars(elemName);
            } else {
                elemNode.checkNameChars(elemName);
            }

            // The name was already checked or fixed above, so the checking setter is bypassed.
            elemNode.setNameNoCheck(elemName);
        }

        _structReader.endElement("", elemName, "");
    }

    protected void checkEdiType(String standard) throws SAXException
    {
        if (standard == null) {
            return;
        }

        // EDIFACT, EANCOM and ODETTE map to type 1; VICS EDI and X12 map to type 2. A null
        // standard is ignored, and any other value fails the parse.
        if (standard.equals("EDIFACT")) {
            _ediRepNode.setEdiType(EdiRepNode.EDI_EDIFACT);
        } else if (standard.equals("EANCOM")) {
            _ediRepNode.setEdiType(EdiRepNode.EDI_EDIFACT);
        } else if (standard.equals("ODETTE")) {
            _ediRepNode.setEdiType(EdiRepNode.EDI_EDIFACT);
        } else if (standard.equals("VICS EDI")) {
            _ediRepNode.setEdiType(EdiRepNode.EDI_X12);
        } else if (standard.equals("X12")) {
            _ediRepNode.setEdiType(EdiRepNode.EDI_X12);
        } else {
            throw new SAXException(NLS.bind(Messages.GxmlEdiStructReader_DontUnderstand, standard));
        }

        if (_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT) {
            // For edifact, set the default data type of real to number by
            // default
            _dataTypeRisN = true;
        }
    }

    protected void setStdVersion(String version) throws SAXException
    {
        if (version == null) {
            return;
        }

        // First value wins; later versions are ignored.
        if (_currentEdiVersion == null) {
            _currentEdiVersion = version;
            _log.debug("Edi version: " + _currentEdiVersion);
        }
    }

    /**
     * Sets the current Locator. We just record the locator for later use.
     *
     */
    public void setDocumentLocator(Locator locator)
    {
        _locator = locator;
    }

    public void startElement(
        String namespace, String localname, String type, Attributes attributes)
        throws SAXException
    {
        if (_log.isDebugEnabled()) {
            _log.debug("startElement: " + localname);
        }

        // Pushed first so a stack size of 1 identifies the root, and so isElemRef sees the current
        // element on top.
        _elementStack.push(localname);
        int stackSize = _elementStack.size();

        if (stackSize == 1) {
            handleRoot(localname, attributes);
        }

        int ediNodeType = getEdiElemType(localname);
        // ID is preferred; IDREF is used only when ID is absent.
        _currentId = attributes.getValue("ID");
        if (_currentId == null) {
            _currentId = attributes.getValue("IDREF");
        }

        if ((_currentId != null) && _log.isDebugEnabled()) {
            _log.debug("CurrentId: " + _currentId);
        }

        // A Transaction's own Standard and StdVersion attributes are applied; a missing attribute
        // leaves the earlier value in place.
        if (ediNodeType == ElemNode.EDI_ELEM_TRANSACTION) {
            checkEdiType(attributes.getValue("Standard"));
            setStdVersion(attributes.getValue(STDVERSION));
        }

        _currentName = attributes.getValue("Name");

        if (isElemRef()) {
            // At an element, segment, or composite, not a definition
            // just a reference we pull in
            _currentSequence = attributes.getValue("Sequence");
            _currentCondition = attributes.getValue(_reqConst);

            String id = _currentId;

            // Setup the reference name
            if ((_ediRepNode.getEdiType() == EdiRepNode.EDI_EDIFACT) && (ediNodeType == ElemNode.EDI_ELEM_LOOP)) {
                // For EDIFACT the loop gets a placeholder name which is
                // replaced when the next element is started
                id = "loopWillChange";
            }

            String refName = setRefName(ediNodeType, id, _currentSequence);

            startStructElement(ediNodeType, refName, _currentId, attributes);

        } else if ((stackSize >= 4) && _elementStack.elementAt(stackSize - 3).equals("Notes") && _elementStack.elementAt(stackSize - 1).equals("Note")) {
            // For defining notes on the elements
            _currentNoteType = attributes.getValue("Type");
            _currentNoteValue = attributes.getValue(VALUE);
            if (_currentNoteType != null) {
                ElemNode elemNode = getCurrentStructElem();
                if (_currentNoteType.equalsIgnoreCase(DESCRIPTION)) {
                    elemNode.setText(ElemNode.TEXT_LONG_DESC, _currentNoteValue);
                } else if (_currentNoteType.equalsIgnoreCase(COMMENT)) {
                    elemNode.setText(ElemNode.TEXT_COMMENTS, _currentNoteValue);
                } else if (_currentNoteType.equalsIgnoreCase(SEMANTICS)) {
                    elemNode.setText(ElemNode.TEXT_SEMANTICS, _currentNoteValue);
                }
                _currentNoteType = null;
            }
        } else
            if ((stackSize >= 4) && _elementStack.elementAt(stackSize - 3).equals(RULES) && _elementStack.elementAt(stackSize - 1).equals(RULE)) {
            // For defining rules on the elements
            _currentRuleType = attributes.getValue(LANGUAGE);
            _currentRuleValue = attributes.getValue(VALUE);
            if (_currentRuleType != null) {
                ElemNode elemNode = getCurrentStructElem();
                if (_currentRuleType.equals(EDISYNTAXRULE)) {
                    if (elemNode.getEdiSyntaxRules() == null) {
                        elemNode.setEdiSyntaxRulesNoValidate(_currentRuleValue);
                    } else {
                        elemNode.setEdiSyntaxRulesNoValidate(elemNode.getEdiSyntaxRules() + SyntaxRules.RULE_SEPARATOR + _currentRuleValue);
                    }
                }
                _currentRuleType = null;
            }
        }

        // Have to do this check since we just called startElement
        // for the referred structure above.
        if (_structReader.isIgnoring()) {
            return;
        }

        // Code tables may be defined within the structure itself
        // or within the code table directory
        handleTableStart(localname, attributes);
    }

    public void endElement(String namespace, String localname, String type) throws SAXException
    {
        // isElemRef is evaluated before the pop, so it sees the same stack as the matching
        // startElement and start/end struct calls stay paired.
        if (isElemRef()) {
            endStructElement();
        }

        handleTableEnd(localname);

        if (_log.isDebugEnabled()) {
            _log.debug("endElement: " + localname);
        }

        // Popped last; everything above relies on the element still being on the stack.
        _elementStack.pop();
    }

    public void characters(char[] ch, int start, int len) throws SAXException
    {
        _charBuffer.append(ch, start, len);
    }

    public void endDocument() throws SAXException
    {
        // Dictionary structures are saved before the struct reader and the base class end the
        // document.
        if (_importDict) {
            _structReader.saveDictCreatedStructs();
        }
        _structReader.endDocument();
        super.endDocument();

        // The HL template is applied only after the whole structure is built, at the fixed path
        // "Transaction-856/Loop-HL".
        if (_ediRepNode.getHlTemplateStruct() != null) {
            try {
                ApplyHlTemplate.applyHlTemplate(
                    _ediRepNode.getHlTemplateStruct(), _structNode, "Transaction-856/Loop-HL");
            } catch (DesignException ex) {
                throw new SAXException(ex);
            }
        }
    }

    protected void validateAll(ElemNode elem)
    {
        _log.debug("VALIDATING ALL elem: " + elem);

        elem.validateForImport();

        int ediType = elem.getEdiElemType();

        if (_log.isDebugEnabled()) {
            _log.debug("validateAll: " + elem);
        }

        // Each node is validated before its children; recursion only goes into types 1 to 4.
        switch (ediType) {
        case ElemNode.EDI_ELEM_TRANSACTION:
        case ElemNode.EDI_ELEM_SEGMENT:
        case ElemNode.EDI_ELEM_COMPOSITE:
        case ElemNode.EDI_ELEM_LOOP: {
            int len = elem.getChildCount();
            for (int i = 0; i < len; i++) {
                validateAll((ElemNode) elem.getChildAt(i));
            }
            break;
        }
        default:
            // These are all leaf level elements that are
            // not expected to have children.
            break;
        }
    }

    protected boolean isDictElem(String localname)
    {
        if (!localname.equals(TRANSACTION) && !localname.equals("Segment") && !localname.equals(COMPOSITE)) {
            return false;
        }

        return true;
    }

    protected boolean isReadElem(String localname)
    {
        // Transactions, segments, composites, elements and loops
        // are the ones that are read

        if (!isDictElem(localname) && !localname.equals("Element") && !localname.equals("Loop")) {
            return false;
        }

        return true;
    }

    // Is this node a seg or composite element that is referenced
    protected boolean isElemRef()
    {
        int stackSize = _elementStack.size();

        if (_log.isDebugEnabled()) {
            _log.debug("stack size: " + stackSize);
            for (int i = 0; i < stackSize; i++) {
                _log.debug(i + " " + _elementStack.elementAt(i));
            }
        }

        // A read element directly within the children of a transaction
        if ((stackSize >= 4) && _elementStack.elementAt(3).equals(TRANSACTION) && _elementStack.elementAt(stackSize - 2).equals(_childConst)
            && isReadElem((String) _elementStack.elementAt(stackSize - 1))) {
            _log.debug("isElemRef: TRUE");
            return true;
        }

        // This is the only means for defining code elements that we support
        if (((String) _elementStack.elementAt(stackSize - 1)).equals("CodeList") && _elementStack.elementAt(stackSize - 3)
            .equals("CompositeCodeList")) {
            _log.debug("isElemRef: TRUE (part)");
            return true;
        }

        _log.debug("isElemRef: FALSE");
        return false;
    }

    // Called for each element allowing specific attributes to
    // be processed.
    protected void commonStartElement(
        ElemNode elemNode, int ediNodeType, String localname, Attributes attributes)
        throws SAXException
    {
        // Only the first HL loop is recorded.
        if ((ediNodeType == ElemNode.EDI_ELEM_LOOP) && _currentId.equals("HL") && (_hlRoot == null)) {
            _hlRoot = getCurrentStructElem();
        }

        // There are two mechanisms for HL processing
        if ((_ediRepNode.getHlTemplateStruct() == null) && _ediRepNode.isSetLoopHlNonVisible() && (ediNodeType == ElemNode.EDI_ELEM_LOOP) && _currentId
            .equals("HL") && ((elemNode.getParentBaseNode() == null)
                || !elemNode.getParentBaseNode().getName().startsWith("Loop-HL"))) {

            // We do not need to process this if it is contained by a Loop-HL,
            // which would happen if the user specified an HL template
            setVisible(elemNode, "false");
            setGroupType(elemNode, ElemNode.GROUP_NCHOICE);

        }

        setMinSize(elemNode, attributes.getValue("MinSize"));
        setMaxSize(elemNode, attributes.getValue("MaxSize"));
        setDataType(elemNode, attributes.getValue("DataType"), localname, ediNodeType);
        setVisible(elemNode, attributes.getValue("Visible"));
        setGroupType(elemNode, attributes.getValue("GroupType"));
        // Excluded is read from the source only when ignore-excluded is set.
        if (_ediRepNode.isIgnoreExcluded()) {
            setExcluded(elemNode, attributes.getValue("Excluded"));
        }

        // For X12 the edi Elements and Composites are always
        // made optional
        if (((_ediRepNode.getEdiXmlType() == EdiRepNode.EDI_XDATA_100)) && ((elemNode.getEdiElemType() == ElemNode.EDI_ELEM_COMPOSITE)
            || (elemNode.getEdiElemType() == ElemNode.EDI_ELEM_ELEM))) {
            elemNode.setNullable(true);
        }

        // Part elems are only supported for X12 element 103
        if (elemNode.getEdiElemType() == ElemNode.EDI_ELEM_PART) {
            // Part elements must reference an id starting with "103". "103_1" is fixed at 3
            // characters and must occur once; other parts are 0 to 2 characters.
            if (!elemNode.getEdiElemRef().startsWith("103")) {
                Util.impossible("Part elem type only supported for X12 element 103");
            }

            // If the name of the part is 103_1 then the value is 3 chars,
            // otherwise it is up to 2 chars
            if (elemNode.getEdiElemRef().equals("103_1")) {
                elemNode.setMinSize(3);
                elemNode.setMaxSize(3);
                elemNode.setOccurMinTimes(1);
            } else {
                elemNode.setMinSize(0);
                elemNode.setMaxSize(2);
            }
        }

        String purpose = attributes.getValue("Purpose");
        if (purpose != null) {
            elemNode.setText(ElemNode.TEXT_PURPOSE, purpose);
        }

    }

}
