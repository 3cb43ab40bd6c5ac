/*
 * Reads a gXML guideline that describes NCPDP structures through SAX and builds element nodes and
 * dictionary structs with a StructReader. startElement pushes each element name onto a stack. The
 * first element goes to handleRoot, which checks the document, records the spec version and calls
 * init to prepare the dictionary folder and start the struct reader. Elements under a Transmission
 * at stack index 3 whose parent is the child-list element are references: startStructElement opens
 * them on the struct reader and copies loop counts, sizes, data type and description onto the
 * node, and endElement closes them through endStructElement. Note elements set long description,
 * comment or semantics text on the current node, and endDocument saves the dictionary-created
 * structs before ending the struct reader.
 */
package com.valtano.transform.rep.ncpdp;

import com.valtano.base.TreeReader;
import com.valtano.transform.rep.GxmlBaseStructReader;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.Util;

import org.eclipse.core.resources.IContainer;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class GxmlNcpdpStructReader
    extends GxmlBaseStructReader
    implements ContentHandler
{
    private static final Logger _log = LoggerFactory
        .getLogger(GxmlNcpdpStructReader.class);

    /**
     * Attribute of the root element that holds the spec version; handleRoot requires it.
     */
    public static final String VERSION = "Version";

    // Common elements and attributes
    protected static final String TRANSMISSION = "Transmission";

    protected static final String TRANSACTION = "Transaction";

    protected static final String FIELD = "Field";

    protected static final String QUALIFIEDGROUP = "QualifiedGroup";

    protected static final String QUALIFIEDFIELD = "QualifiedField";

    protected static final String COUNTGROUP = "CountGroup";

    protected static final String COUNTFIELD = "CountField";

    protected static final String REPEATSET = "RepeatSet";

    protected static final String COUNTERGROUP = "CounterGroup";

    protected static final String ITERATIONFIELD = "IterationField";

    protected static final String DOCUMENTPROPERTIES = "DocumentProperties";

    protected static final String DICTIONARY = "Dictionary";

    protected static final String CHILDREN = "Children";

    protected static final String CHILDNODES = "ChildNodes";

    protected static final String COMPOSITE = "Composite";

    protected static final String TYPE = "Type";

    protected static final String AREA = "Area";

    protected static final String COUNT = "Count";

    protected static final String GROUP = "Group";

    protected static final String STDREQ = "StdRequirement";

    protected static final String STDVERSION = "StdVersion";

    protected static final String DESCRIPTION = "Description";

    protected static final String SEMANTICS = "Semantics";

    protected static final String SYNTAX = "Syntax";

    protected static final String COMMENT = "Comment";

    protected static final String LANGUAGE = "Language";

    protected static final String VALUE = "Value";

    /**
     * The only DocumentType value accepted on a gXML root element.
     */
    public static final String NCPDP = "NCPDP";

    // Types of nodes
    protected static final int NT_TRANSMISSION = 10;

    /**
     * These codes are what getEdiElemType returns and what the level, directory and root-name
     * switches branch on; 0 means the element is not a structure element.
     */
    protected static final int NT_TRANSACTION = 11;

    protected static final int NT_SEGMENT = 12;

    protected static final int NT_QUALIFIED_GROUP = 13;

    protected static final int NT_COUNT_GROUP = 14;

    protected static final int NT_COUNTER_GROUP = 15;

    protected static final int NT_REPEAT_SET = 16;

    /**
     * Field, QualifiedField and CountField all map to this single type.
     */
    protected static final int NT_FIELD = 17;

    protected static final int NT_ITERATION_FIELD = 18;

    /**
     * The ST_ names serve both as the level value written into _readerOsdtLevel and as the
     * directory names in calcDirPath.
     */
    protected static final String ST_TRANSMISSION = "Transmissions";

    protected static final String ST_SEGMENT = "Segments";

    protected static final String ST_GROUPS = "Groups";

    protected static final String ST_FIELD = "Fields";

    // /////////////////////
    // end node types
    // /////////////////////

    // Current gXML specification language version
    protected String _specVersion;

    // Location in the input stream
    protected Locator _locator;

    /**
     * Name of the element that must be the direct parent of a reference for isElemRef to accept
     * it; init changes it to Children for version 1.0.0.
     */
    protected String _childConst = CHILDNODES;

    /**
     * Attribute read as the usage condition of each reference; init changes it to Requirement for
     * version 1.0.0.
     */
    protected String _reqConst = STDREQ;

    // Used to keep track of the current nodes
    protected ElemNode _currentStructElem;

    // Current item stuff

    protected String _currentEdiVersion;

    /**
     * Taken from ID, or from IDREF when ID is absent; on a Transmission it also gets "-" and the
     * Type attribute appended.
     */
    protected String _currentId;

    protected String _currentCodeId;

    protected String _currentName;

    protected String _currentArea;

    /**
     * Read from the Sequence attribute of each reference and stored on its node in
     * startStructElement.
     */
    protected String _currentSequence;

    protected String _currentCodeName;

    protected String _currentCodeValue;

    protected String _currentNoteType;

    protected String _currentNoteValue;

    /**
     * Passed to setLoopCount as the condition when a reference is opened.
     */
    protected String _currentCondition;

    protected NcpdpRepNode _ncpdpRepNode;

    // Path to root of the dictionary
    protected String _tempDictRoot;

    protected static final String UNKNOWN_EDI_TYPE = "TEMP_UNKNOWN";

    /**
     * Enables dictionary creation on the shared struct reader and sets _importDict, so endDocument
     * saves the structs built from the dictionary.
     */
    public GxmlNcpdpStructReader(StructNode targetNode,
        NcpdpRepNode ncpdpRepNode, StructReader structReader)
    {
        super(targetNode, ncpdpRepNode, structReader);
        _ncpdpRepNode = ncpdpRepNode;
        _structReader.setCreateDictionary(true);
        _importDict = true;
    }

    /**
     * Null until handleRoot has read the root; NcpdpImporter stores this value only after a parse
     * with no problems.
     */
    public String getSpecVersion()
    {
        return _specVersion;
    }

    protected boolean isImportCodes()
    {
        return true;
    }

    protected boolean isImportCodesIntoDir()
    {
        return true;
    }

    /**
     * Strips the leading F that fixRootElemName adds to fields, so a node named F202 yields 202,
     * while a name without a leading F, such as 1RC, is returned as it is.
     */
    protected String getCodeTableElemType(ElemNode elem)
    {
        // Extract the simple element name from things like F202,
        // we don't do that for special codes (1RC, etc)
        if (elem.getName().startsWith("F"))
            {
                return elem.getName().substring(1);
            }
        return elem.getName();
    }

    /**
     * Accepts only spec version 1.0.0 and throws for any other value, so no struct element is ever
     * read from another version. The dictionary folder is created under the project's struct root
     * when the rep node names a dictionary root, otherwise the root itself is used. This runs once
     * from handleRoot, before any reference is opened on the struct reader.
     */
    protected void init()
        throws SAXException
    {
        _log.debug("SpecVersion: " + _specVersion);
        // _specVersion cannot be null here because handleRoot throws first when the Version
        // attribute is missing.
        if (_specVersion.equals("1.0.0"))
            {
                _reqConst = "Requirement";
                _childConst = CHILDREN;
            }
        else
            {
                throw new SAXException(NLS.bind(
                    Messages.GxmlEdiStructReader_OnlyVersion100, _specVersion));
            }

        String dictRoot = _ncpdpRepNode.getDictRoot();

        IContainer root = _editorApi.getStructRoot(_project);
        IContainer dir = root;
        if (dictRoot != null)
            {
                dir = _editorApi.createFolder(root, dictRoot);
            }

        _structReader.setDictionaryRoot(dir);
        _structReader.startDocument();
    }

    /**
     * Accepts either a Guideline or a gXML root. Only gXML is checked for DocumentType NCPDP, and
     * both must carry a Version attribute before init is called.
     */
    protected void handleRoot(String rootName, Attributes attributes)
        throws SAXException
    {
        if (!rootName.equals("Guideline") && !rootName.equals("gXML"))
            {
                throw new SAXException(NLS.bind(
                    Messages.GxmlEdiStructReader_UnexpectedRootElem, rootName));
            }

        // Make sure it's an NCPDP document
        if (rootName.equals("gXML"))
            {
                String documentType = attributes.getValue("DocumentType");
                if (!NCPDP.equals(documentType))
                    {
                        throw new SAXException(NLS.bind(
                            Messages.GxmlEdiStructReader_Only, NCPDP,
                            documentType));
                    }
            }

        _specVersion = attributes.getValue(VERSION);
        if (_specVersion == null)
            {
                throw new SAXException(NLS.bind(
                    Messages.GxmlEdiStructReader_DidNotFind, VERSION)
                    + " "
                    + NLS.bind(Messages.GxmlEdiStructReader_attributeOf,
                        rootName)
                    + " "
                    + Messages.GxmlEdiStructReader_element);
            }

        init();
    }

    protected StructReader getCurrentStructReader()
    {
        return _structReader;
    }

    /**
     * Returns the struct reader's current node cast to ElemNode; setRefName treats a null result
     * as having no parent.
     */
    protected ElemNode getCurrentStructElem()
    {
        return (ElemNode)_structReader.getCurrentNode();
    }

    /**
     * Figure out the ediElemType for the current element.
     */
    protected int getEdiElemType(String elemName)
    {
        if (elemName.equals(TRANSMISSION))
            {
                return NT_TRANSMISSION;
            }
        if (elemName.equals(TRANSACTION))
            {
                return NT_TRANSACTION;
            }
        if (elemName.equals("Segment"))
            {
                return NT_SEGMENT;
            }
        if (elemName.equals(QUALIFIEDGROUP))
            {
                return NT_QUALIFIED_GROUP;
            }
        if (elemName.equals(COUNTGROUP))
            {
                return NT_COUNT_GROUP;
            }
        if (elemName.equals(COUNTERGROUP))
            {
                return NT_COUNTER_GROUP;
            }
        if (elemName.equals(REPEATSET))
            {
                return NT_REPEAT_SET;
            }
        if (elemName.equals(ITERATIONFIELD))
            {
                return NT_ITERATION_FIELD;
            }
        if (elemName.equals(FIELD) || elemName.equals(QUALIFIEDFIELD)
            || elemName.equals(COUNTFIELD))
            {
                return NT_FIELD;
            }

        // Not a known type
        return 0;
    }

    /** Returns the directory portion of the path.
     */
    protected String calcDirPath(int ediElemType, String baseElementId)
    {
        String structDirName = null;
        switch (ediElemType)
        {
            case 8 :
            case NT_FIELD :
                structDirName = ST_FIELD;
                break;
            case NT_TRANSMISSION :
                structDirName = ST_TRANSMISSION;
                break;
            case NT_SEGMENT :
                structDirName = ST_SEGMENT;
                break;
            default :
                Util.impossible("Invalid ediElemtype: " + ediElemType);
                break;

        }

        StringBuffer path = new StringBuffer();
        String dictRoot = _ncpdpRepNode.getDictRoot();
        if (dictRoot != null)
            {
                path.append(dictRoot);
                path.append("/");
            }
        path.append(structDirName);
        // The structure being used
        path.append("/");
        // The first component is a descriptive name
        path.append(baseElementId);

        return path.toString();
    }

    /**
     * Prepares a read node
     */
    protected String setRefName(int ediNodeType, String baseElementId,
        String sequence)
    {
        // Get the parent and see what type it is
        ElemNode parentElem = getCurrentStructElem();
        ElemNode parentToUse = null;

        if (parentElem != null)
            {
                parentToUse = getElemToUse(parentElem);

                parentToUse.getName();
                parentToUse.getEdiElemType();
            }

        return baseElementId;
    }

    /**
     * Transaction shares the Segments level with Segment, and the four group kinds share Groups;
     * unlisted types reach Util.impossible and then return null.
     */
    protected String getLevelToBreak(int ediElemType)
    {
        switch (ediElemType)
        {
            case NT_TRANSMISSION :
                return ST_TRANSMISSION;
            case NT_TRANSACTION :
            case NT_SEGMENT :
                return ST_SEGMENT;
            case NT_QUALIFIED_GROUP :
            case NT_COUNT_GROUP :
            case NT_COUNTER_GROUP :
            case NT_REPEAT_SET :
                return ST_GROUPS;
            case NT_FIELD :
            case NT_ITERATION_FIELD:
                return ST_FIELD;
            default :
                Util.impossible("Invalid level: " + ediElemType);
        }
        return null;
    }

    /**
     * Prefixes the root element name by level, so segment AM01 becomes SAM01, a group 4C becomes
     * G4C and field 202 becomes F202; transmissions and transactions keep their ID.
     */
    protected String fixRootElemName(String baseElementId, int ediElemType)
    {
        switch (ediElemType)
        {
            case NT_TRANSMISSION :
            case NT_TRANSACTION :
                return baseElementId;
            case NT_SEGMENT :
                return "S" + baseElementId;
            case NT_QUALIFIED_GROUP :
            case NT_COUNT_GROUP :
            case NT_COUNTER_GROUP :
            case NT_REPEAT_SET :
                return "G" + baseElementId;
            case NT_FIELD :
            case NT_ITERATION_FIELD:
                return "F" + baseElementId;
            default:
                Util.impossible("Invalid level: " + ediElemType);
        }
        return null;
    }

    /**
     * Returns a fresh AttributesImpl each time, which startStructElement casts back to add its own
     * attributes.
     */
    protected Attributes getDictAttributes(int ediElemType)
    {
        AttributesImpl attrImpl = new AttributesImpl();
        addLevelAttribute(attrImpl, ediElemType);
        return attrImpl;
    }

    protected void addLevelAttribute(AttributesImpl attr, int ediElemType)
    {
        attr.addAttribute(
            "",
            "_readerOsdtLevel",
            "_readerOsdtLevel",
            "",
            getLevelToBreak(ediElemType));
    }

    /**
     * Builds the level, struct and root-name attributes first, because the struct reader consumes
     * them in startElement when it creates the node. If the reader is ignoring this element the
     * method returns before reading or setting any properties. Type, sizes and other common
     * properties go on the node from getElemToUse, while description and sequence go on the node
     * the reader just created.
     */
    protected void startStructElement(int ediElemType, String nodeUsedId,
        String baseElementId, Attributes attributes)
        throws SAXException
    {
        if (_log.isDebugEnabled())
            {
                _log.debug("startStructElem: " + ediElemType + " " + nodeUsedId
                    + " " + baseElementId);
            }

        Attributes outAttr = TreeReader.EMPTY_ATTR;
        AttributesImpl attrImpl = (AttributesImpl)getDictAttributes(ediElemType);
        attrImpl.addAttribute(
            "",
            "_readerOsdtStruct",
            "_readerOsdtStruct",
            "",
            baseElementId);
        attrImpl.addAttribute(
            "",
            "_readerOsdtRootElem",
            "_readerOsdtRootElem",
            "",
            fixRootElemName(baseElementId, ediElemType));
        outAttr = attrImpl;
        // Start a new elem node and put it in the right place
        _structReader.startElement("", nodeUsedId, "", outAttr);
        if (_structReader.isIgnoring())
            return;

        ElemNode elem = getCurrentStructElem();

        // MaxUse takes precedence, and Count is used only when MaxUse is absent.
        String maxUse = attributes.getValue("MaxUse");
        if (maxUse == null)
            maxUse = attributes.getValue(COUNT);

        setLoopCount(
            elem,
            _currentCondition,
            attributes.getValue("UsrRequirement"),
            maxUse,
            null);

        ElemNode elemToUse = getElemToUse(elem);
        elemToUse.setEdiElemType(ediElemType);

        commonStartElement(elemToUse, ediElemType, nodeUsedId, attributes);

        String desc = _currentName;
        // When the node inherits from another file, the description is also set on the root
        // element of that base struct, so both carry the same text.
        if (elem.getInheritsFromFile() != null)
            {
                StructNode baseStruct = (StructNode)_runtime
                    .findMainNode(elem.getInheritsFromFile());
                baseStruct.getRootElem().setDescription(desc);
            }
        elem.setDescription(desc);

        elem.setSequenceId(_currentSequence);

    }

    /**
     * Takes the name from the current node and either repairs invalid characters or only checks
     * them, depending on the rep node setting, then sets it without a second check. When the
     * reader is ignoring, elemName stays null and is passed to endElement as null.
     */
    protected void endStructElement()
        throws SAXException
    {
        if (_log.isDebugEnabled())
            {
                _log.debug("endStructElement");
            }

        String elemName = null;

        if (!_structReader.isIgnoring())
            {
                // Check to see if the node name is valid
                if (elemName == null)
                    {
                        elemName = _structReader.getCurrentNode().getName();
                    }
                ElemNode elem = (ElemNode)_structReader.getCurrentNode();
                if (_ncpdpRepNode.isFixInvalidCharacters())
                    {
                        elemName = elem.checkAndFixNameChars(elemName);
                    }
                else
                    {
                        elem.checkNameChars(elemName);
                    }
                elem.setNameNoCheck(elemName);
            }

        _structReader.endElement("", elemName, "");
    }

    /**
     * The first non-null StdVersion seen is kept, and later Transmission elements cannot change
     * it.
     */
    protected void setStdVersion(String version)
        throws SAXException
    {
        if (version == null)
            return;

        if (_currentEdiVersion == null)
            {
                _currentEdiVersion = version;
                _log.debug("Edi version: " + _currentEdiVersion);
            }
    }

    public void setDocumentLocator(Locator locator)
    {
        // Useful for error locations
        _locator = locator;
    }

    /**
     * The order matters: the name is pushed before anything else, so both the root check and
     * isElemRef see the current element on the stack. The ID, name and Transmission suffix are set
     * before isElemRef, because startStructElement reads _currentName and the reference uses
     * _currentId. Table handling runs last and is skipped while the struct reader is ignoring.
     */
    public void startElement(String uri, String localName, String qName,
        Attributes attributes)
        throws SAXException
    {

        if (_log.isDebugEnabled())
            {
                _log.debug("startElement: " + localName);
            }

        // Keep track of the elements we've seen
        _elementStack.push(localName);

        int stackSize = _elementStack.size();

        // The first element is the document root
        if (stackSize == 1)
            {
                handleRoot(localName, attributes);
            }

        // End of root check

        // Track what's inside of the elements
        _currentId = attributes.getValue("ID");
        if (_currentId == null)
            {
                _currentId = attributes.getValue("IDREF");
            }
        if (_log.isDebugEnabled())
            {
                _log.debug("CurrentId: " + _currentId);
            }
        int ediElemType = getEdiElemType(localName);
        _currentName = attributes.getValue("Name");

        if (localName.equals(TRANSMISSION))
            {
                setStdVersion(attributes.getValue(STDVERSION));
                // For example, ID B1 with Type Request gives ID B1-Request and the name gets "
                // Request" appended; a missing Type appends the text null.
                _currentId = _currentId + "-" + attributes.getValue(TYPE);
                _currentName = _currentName + " "
                    + attributes.getValue(TYPE);
            }

        // Tested with the current element already on the stack, so the last stack entry is this
        // element.
        if (isElemRef())
            {
                _currentSequence = attributes.getValue("Sequence");
                _currentCondition = attributes.getValue(_reqConst);
                String nodeUsedId = null;
                String elementId = _currentId;

                nodeUsedId = setRefName(ediElemType, elementId, _currentSequence);

                startStructElement(
                    ediElemType,
                    nodeUsedId,
                    elementId,
                    attributes);

            }

        else if ((stackSize >= 4)
            &&
            (_elementStack.elementAt(stackSize - 3).equals("Notes"))
            && (_elementStack.elementAt(stackSize - 1).equals("Note")))
            {

                // Note
                _currentNoteType = attributes.getValue(TYPE);
                _currentNoteValue = attributes.getValue(VALUE);

                // Only notes that have a Type set text, matched without regard to case;
                // Description, Comment and Semantics are recognized and any other type is dropped.
                // The value is stored as given, even when it is null.
                if (_currentNoteType != null)
                    {
                        ElemNode elem = getCurrentStructElem();
                        if (_currentNoteType.equalsIgnoreCase(DESCRIPTION))
                            {
                                elem.setText(
                                    ElemNode.TEXT_LONG_DESC,
                                    _currentNoteValue);
                            }
                        else if (_currentNoteType.equalsIgnoreCase(COMMENT))
                            {
                                elem.setText(
                                    ElemNode.TEXT_COMMENTS,
                                    _currentNoteValue);
                            }
                        else if (_currentNoteType.equalsIgnoreCase(SEMANTICS))
                            {
                                elem.setText(
                                    ElemNode.TEXT_SEMANTICS,
                                    _currentNoteValue);
                            }
                        _currentNoteType = null;
                    }
            }

        // While the reader is ignoring, table handling is skipped for this element and for
        // everything inside it.
        if (_structReader.isIgnoring())
            return;

        handleTableStart(localName, attributes);

    }

    /**
     * isElemRef is evaluated before the pop, so the stack is the same as when startElement saw
     * this element and the same elements are opened and closed. Popping last keeps that stack
     * correct for handleTableEnd as well.
     */
    public void endElement(String uri, String localname, String qname)
        throws SAXException
    {

        // Elem Ref?
        if (isElemRef())
            {
                endStructElement();
            }

        handleTableEnd(localname);

        if (_log.isDebugEnabled())
            {
                _log.debug("endElement: " + localname);
            }

        // Done with the current element
        _elementStack.pop();
    }

    public void characters(char[] ch, int start, int len)
        throws SAXException
    {

        // Sometimes this is called between start elements,
        // sometimes it is called multiple times between elements,
        // we just collect up all the characters and work on them
        // at other points.

        _charBuffer.append(ch, start, len);
    }

    /**
     * The dictionary-created structs are saved before the struct reader's endDocument, and the
     * base class finishes last.
     */
    public void endDocument()
        throws SAXException
    {
        if (_importDict)
            {
                // The elements were saved as part of parsing, now save the
                // final struct pieces
                _structReader.saveDictCreatedStructs();
            }

        _structReader.endDocument();

        super.endDocument();
    }

    /**
     * Validates every node but recurses only into transaction, segment, composite and loop nodes,
     * compared against ElemNode's own type constants; children of any other type are not visited.
     */
    protected void validateAll(ElemNode node)
    {

        _log.debug("VALIDATING ALL elem: " + node);

        node.validateForImport();
        int ediType = node.getEdiElemType();

        if (_log.isDebugEnabled())
            {
                _log.debug("validateAll: " + node);
            }

        // Recurse into the element types that have children
        switch (ediType)
        {
            case ElemNode.EDI_ELEM_TRANSACTION :
            case ElemNode.EDI_ELEM_SEGMENT :
            case ElemNode.EDI_ELEM_COMPOSITE :
            case ElemNode.EDI_ELEM_LOOP :
                int len = node.getChildCount();
                for (int i = 0; i < len; i++)
                    {
                        validateAll((ElemNode)node.getChildAt(i));
                    }
                break;
        }

    }

    /**
     * Logs the whole stack on every call when debug is enabled, which happens for each start and
     * end event. For example, the stack gXML, A, B, Transmission, Children, Segment has
     * Transmission at index 3, the child-list element just below the top and a structure element
     * on top, so it is a reference under version 1.0.0. The len check prevents elementAt(3) from
     * going out of range on shallow stacks.
     */
    protected boolean isElemRef()
    {
        int len = _elementStack.size();

        if (_log.isDebugEnabled())
            {
                _log.debug("stack size: " + len);
                for (int i = 0; i < len; i++)
                    {
                        _log.debug(i + " " + _elementStack.elementAt(i));
                    }
            }

        // Element references are the elements in which we keep track of the
        // TRANSMISSION extension element, and the ChildNode elements within those
        // elements

        // Do the quickest reject checks first

        if (len >= 4
            &&
            _elementStack.elementAt(3).equals(TRANSMISSION)
            &&
            _elementStack.elementAt(len - 2).equals(_childConst)
        // Within the TRANSMISSION extension
            &&
            isReadElem((String)_elementStack.elementAt(len - 1)))
            {
                _log.debug("isElemRef: TRUE");
                return true;
            }

        _log.debug("isElemRef: FALSE");
        return false;

    }

    /**
     * Excluded is read only when the rep node's ignore-excluded setting is on, and Purpose text is
     * set only when the attribute is present.
     */
    protected void commonStartElement(ElemNode elem, int ediElemType,
        String localName, Attributes attributes)
        throws SAXException
    {

        setMinSize(elem, attributes.getValue("MinSize"));
        setMaxSize(elem, attributes.getValue("MaxSize"));

        setDataType(
            elem,
            attributes.getValue("DataType"),
            localName,
            ediElemType);
        setVisible(elem, attributes.getValue("Visible"));
        setGroupType(elem, attributes.getValue("GroupType"));
        if (_ncpdpRepNode.isIgnoreExcluded())
            {
                setExcluded(elem, attributes.getValue("Excluded"));
            }

        String purpose = attributes.getValue("Purpose");
        if (purpose != null)
            {
                elem.setText(ElemNode.TEXT_PURPOSE, purpose);
            }

    }

    /**
     * The eleven names are exactly those for which getEdiElemType returns a non-zero code, so
     * every reference gets a known type.
     */
    protected boolean isDictElem(String elemName)
    {
        // List of elements that we consider part of the type dictionary
        if (elemName.equals(TRANSMISSION) || elemName.equals("Segment") ||
            elemName.equals(TRANSACTION) ||
            elemName.equals(QUALIFIEDGROUP) || elemName.equals(COUNTGROUP) ||
            elemName.equals(COUNTFIELD) || elemName.equals(COUNTERGROUP) ||
            elemName.equals(ITERATIONFIELD) || elemName.equals(REPEATSET) ||
            elemName.equals(QUALIFIEDFIELD) || elemName.equals(FIELD))
            {
                return true;
            }

        return false;

    }

    /**
     * The elements that can be references are exactly the dictionary elements.
     */
    protected boolean isReadElem(String elemName)
    {
        // Elements where we track the elements
        if (isDictElem(elemName))
            {
                return true;
            }

        return false;
    }

}
