package com.valtano.transform.rep;

import com.valtano.base.BaseNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.Types;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.edi.EdiRepNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Abstract SAX2 handler for reading GXML files into tNodes.
 *
 * GXML messages are selected and transformed using SAX DefaultHandler
 * framework.
 *
 */
public abstract class GxmlBaseStructReader extends DefaultHandler
    implements ContentHandler
{
    /**
     * Debug output in this class is built only behind isDebugEnabled() checks, because many
     * messages concatenate node descriptions.
     */
    private final static Logger _log =
        LoggerFactory.getLogger(GxmlBaseStructReader.class);

    public static final String GXML = "gXML";
    public static final String GUIDELINE = "Guideline";

    protected static final String CODELIST = "CodeList";
    protected static final String COMPOSITECODELIST = "CompositeCodeList";
    protected static final String CODELIST_CODES = "CodeList_Codes";
    protected static final String CODELISTKEY = "CodeListKey";
    protected static final String CODE_REF = "StdCodes";
    protected static final String CODE = "Code";
    protected static final String CODES = "Codes";
    protected static final String ELEMENTCODE = "ElementCode";
    protected static final String TABLES = "Tables";
    protected static final String TABLE = "Table";
    protected static final String ROW = "Row";
    protected static final String COLUMN = "Column";
    protected static final String CODEVALUE = "CodeValue";
    protected static final String CODENAME = "CodeName";
    protected static final String SEGMENT = "Segment";
    protected static final String ELEMENT = "Element";
    protected static final String LOOP = "Loop";

    protected static final String ID = "ID";
    protected static final String IDREF = "IDREF";
    protected static final String NAME = "Name";
    protected static final String SEQUENCE = "Sequence";
    protected static final String JUSTIFICATION = "Justification";
    protected static final String MINUSE = "MinUse";
    protected static final String MAXUSE = "MaxUse";
    protected static final String START = "Start";
    protected static final String END = "End";
    protected static final String PADDINGCHARACTER = "PaddingCharacter";
    protected static final String STANDARD = "Standard";
    protected static final String REQUIREMENT = "Requirement";
    protected static final String USRREQ = "UsrRequirement";
    protected static final String MINSIZE = "MinSize";

    protected static final String MAXSIZE = "MaxSize";
    protected static final String DATATYPE = "DataType";
    protected static final String PURPOSE = "Purpose";
    protected static final String DOCUMENTTYPE = "DocumentType";
    protected static final String VISIBLE = "Visible";
    protected static final String GROUPTYPE = "GroupType";
    protected static final String EXCLUDED = "Excluded";
    protected static final String NOTES = "Notes";
    protected static final String NOTE = "Note";
    protected static final String TYPE_ATTR = "Type";
    protected static final String PART = "Part-";

    // Node type passed to calcDirPath for code table structs
    protected static final int ELEM_CODE_REF = 8;

    /**
     * Builds elements into the struct being read; setDataType also uses it directly to emit the
     * generated Date, EndDate and String elements.
     */
    protected StructReader _structReader;

    protected Stack _elementStack;
    protected StringBuffer _charBuffer;
    protected StructNode _structNode;
    protected boolean _inTable;
    /**
     * Row being filled by Column events; replaced at each Row start and added to _currentTable at
     * Row end unless excluded.
     */
    protected TableRow _tableRow;
    /**
     * Name attribute of the current Column; handleTableEnd uses it to pick which TableRow field
     * receives the column text.
     */
    protected String _tableRowName;
    protected CodeTable _currentTable;
    /**
     * The code table read inside a non-excluded element and outside the Tables area; cleared at
     * the end of each CodeList, so it only ever refers to a table in the current CodeList.
     */
    protected CodeTable _mostRecentTable;
    /**
     * Code tables by their ID attribute; a later table with the same ID replaces the earlier
     * entry.
     */
    protected HashMap _tableMap;
    /**
     * Files of the global code table structs created during this read; endDocument deletes those
     * that still carry CODE_TABLE_PREFIX.
     */
    protected List<IFile> _codeStructList;
    // Note - many code table fixups may be added for the same codetable
    protected List<CodeTableFixup> _codeTableFixupList;

    protected RepNode _repNode;

    // Used to search for uniquely named elements:  key is name
    // and value is ElemNode
    protected HashMap _elemNameDict;

    protected int _excludedStackMarker;

    protected EditorApi _editorApi;
    protected RuntimeEngineInternal _runtime;
    protected IProject _project;

    // If this is true, then N is treated like R (decimal)
    protected boolean _dataTypeRisN;
    protected boolean _importDict;

    protected static class TableRow
    {
        String _id;
        String _desc;
        /**
         * Column text; the row is dropped only when this is exactly "1".
         */
        String _excluded;

        @Override
        public String
        toString()
        {
            return _id + " " + _desc;
        }
    }

    protected static class CodeTable
    {
        String _name;
        String _elemName;
        List<TableRow> _rows;

        @Override
        public String
        toString()
        {
            return _name + " Elem: " + _elemName;
        }
    }

    /**
     * Prefix of the generated global code table struct names, e.g. table "X" becomes
     * "__tempCodeX". endDocument treats structs still carrying it as unused and deletes them.
     */
    protected static final String CODE_TABLE_PREFIX = "__tempCode";

    // Refers to a code table usage
    protected static class CodeTableFixup
    {
        // The name in GXML terms
        String _gxmlName;
        // The element type using the table
        String _elemType;
        // This is the struct where the table is originally found with the orig name
        IFile _tableStructNode;
        // This is the name of the struct where the table is actually used
        // For the same table in multiple places
        IFile _replaceStructNode;
        // This is the name of a local struct with the same name, possibly
        // containing different values
        IFile _overrideStructNode;

        /**
         * Element whose condition values are trimmed to the local override table; cleared once the
         * override has been applied.
         */
        ElemNode _overrideReferencingElem;
        /**
         * Element bound to the table; set to null when the values were copied into an empty
         * existing table, and then no binding is made for this fixup.
         */
        ElemNode _referencingElem;

        @Override
        public String
        toString()
        {
            return _gxmlName + " elemType: " + _elemType + " origStruct: "
                + _tableStructNode + " replStruct: " + _replaceStructNode + " overrideStruct: " +
                _overrideStructNode + " ref Elem: " + _referencingElem;
        }
    }

    /**
     * The editor and runtime are fetched from the struct node once here, so the struct must
     * already be attached to a RuntimeEditor and a RuntimeEngineInternal.
     */
    public GxmlBaseStructReader(StructNode structNode, RepNode repNode, StructReader reader)
    {
        _structReader = reader;
        _repNode = repNode;
        _elementStack = new Stack();
        _charBuffer = new StringBuffer();
        _structNode = structNode;
        _tableMap = new HashMap();
        _codeStructList = new ArrayList<IFile>();
        _codeTableFixupList = new ArrayList<CodeTableFixup>();
        _excludedStackMarker = -1;

        _elemNameDict = new HashMap();
        _editorApi = (EditorApi) structNode.getRuntime().getEditorApi();
        _runtime = (RuntimeEngineInternal) structNode.getRuntime();
        _project = structNode.getProjectNode();
    }

    /**
     * Make sure the struct has an XML rep and a namespace container
     * holding the xsi namespace and, if given, the EDI namespace
     */
    protected void
    createXmlRepAndNamespace(StructNode structNode, String ediNamespace)
    {
        XmlRepNode xmlRepNode = (XmlRepNode) structNode.getRepByType(NodeTypeNumbers.REP_XML);
        if (xmlRepNode == null) {
            xmlRepNode = (XmlRepNode) structNode.addRep(NodeTypeNumbers.REP_XML, null);
        }

        NamespaceContainerNode namespaceContainer =
            _editorApi.findOrCreateNamespaceContainer(structNode.getProjectNode(),
                structNode.getUserName());
        namespaceContainer.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        if (ediNamespace != null) {
            // The EDI namespace is the default namespace
            namespaceContainer.addNamespace("", ediNamespace);
            xmlRepNode.setUnnamedElemsNamespace(XmlRepNode.UNNAMED_USE_DEFAULT);
        }
        xmlRepNode.addNamespaceContainer(namespaceContainer);
        // Marks the container changed so the added namespaces are kept.
        namespaceContainer.modified(0);
    }

    protected StructReader
    getCurrentStructReader()
    {
        return _structReader;
    }

    /**
     * Subclasses must override this; the base version reports an impossible state and returns
     * null.
     */
    protected ElemNode
    getCurrentStructElem()
    {
        Util.impossible("Abstract Method");
        return null;
    }

    /**
     * Attributes cloned onto the Date, EndDate and String elements generated in setDataType; empty
     * by default.
     */
    protected Attributes
    getDictAttributes(int nodeType)
    {
        return XmlUtils.EMPTY_ATTR;
    }

    /**
     * With copy rule 24 (the rule handleTableStart sets when importing the dictionary) the root
     * element of the inherited struct stands in for the element; otherwise the element itself is
     * used.
     */
    protected ElemNode
    getElemToUse(ElemNode elemNode)
    {
        ElemNode elemToUse = null;
        if (elemNode.hasInheritsFrom()
            && elemNode.getInheritsFromCopyRule() == ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_SEQUENCEID) {
            elemToUse = elemNode.getInheritsFrom().getRootElem();
            if (_log.isDebugEnabled()) {
                _log.debug("getElemToUse:  using inherited elem: " + elemToUse);
            }
        }

        if (elemToUse == null) {
            elemToUse = elemNode;
        }

        return elemToUse;
    }

    /**
     * Receive notification of the end of the document.
     *
     */
    @Override
    public void
    endDocument()
        throws SAXException
    {
        if (_log.isDebugEnabled()) {
            _log.debug("endDocument - removing excluded elems");
        }
        try {
            // Don't retain the deleted nodes while removing the excluded ones
            _structNode.findType(NodeTypeNumbers.ELEM).setRetainDeletedNodes(false);

            // Remove nodes that are excluded
            if (_structNode.getRootElem() != null) {
                removeExcluded(_structNode.getRootElem());
            }
        } finally {
            _structNode.findType(NodeTypeNumbers.ELEM).setRetainDeletedNodes(true);
        }

        // Must run after excluded elements are removed and before the unused tables are deleted:
        // fixupMatchingTable renames the tables it keeps to element-type names, so only tables
        // still carrying CODE_TABLE_PREFIX are left unused here.
        fixupCodeTables();

        // Delete unused tables
        int len = _codeStructList.size();
        for (int i = 0; i < len; i++) {
            IFile file = _codeStructList.get(i);
            StructNode sn = (StructNode) _runtime.findMainNode(file);
            // A null lookup means a fixup already deleted this struct when it merged it into an
            // identical or empty table.
            if (sn == null) {
                // Ignore, it may have already been deleted
                // during fixups
                continue;
            }
            if (sn.getName().startsWith(CODE_TABLE_PREFIX)) {
                if (_log.isDebugEnabled()) {
                    _log.debug("deleting unused code table: " + sn);
                }
                sn.nodeDelete();
            }
        }
    }

    /**
     * Recursively deletes every excluded child and descends into the kept ones;
     * getOtherCompareJunk is cleared on every visited element, once the name comparisons that need
     * it are over.
     */
    protected void
    removeExcluded(ElemNode elemNode)
    {
        elemNode.setOtherCompareJunk(null);

        int len = elemNode.getChildCount();
        for (int i = 0; i < len; i++) {
            ElemNode child = (ElemNode) elemNode.getChildAt(i);
            if (child.isExcluded()) {
                if (_log.isDebugEnabled()) {
                    _log.debug("removeExcluded: " + child);
                }
                child.nodeDelete();
                // Adjust the indexes
                len--;
                i--;
            }
            else {
                removeExcluded(child);
            }
        }
    }

    protected abstract String calcDirPath(int nodeType, String name);

    /**
     * Case-insensitive name test: "Loop_2000" and "loop2000" both count as loops.
     */
    protected boolean
    isLoop(BaseNode elemNode)
    {
        // The exclusion check won't do if the element hasn't yet been processed,
        // we must do it by the name
        return elemNode.getName().toLowerCase().startsWith("loop");
    }

    /**
     * Elements count as duplicates only if all these properties match, including the user
     * requirement kept in getOtherCompareJunk; getRepHandlerStruct is compared by reference.
     */
    protected boolean
    compareElemProperties(ElemNode elem1, ElemNode elem2)
    {
        if (elem1.getOccurMinTimes() == elem2.getOccurMinTimes()
            && elem1.isVisible() == elem2.isVisible()
            && elem1.getMinSize() == elem2.getMinSize()
            && elem1.getMaxSize() == elem2.getMaxSize()
            && elem1.getDataType() == elem2.getDataType()
            && elem1.getDataFormat() == elem2.getDataFormat()
            && elem1.getDecimalPositions() == elem2.getDecimalPositions()
            && elem1.getRepHandlerStruct() == elem2.getRepHandlerStruct()
            && elem1.getGroupType() == elem2.getGroupType()
            && elem1.getElemType() == elem2.getElemType()
            && StringUtils.equals(elem1.getOtherCompareJunk(), elem2.getOtherCompareJunk())
            && elem1.getEdiElemType() == elem2.getEdiElemType()
            && StringUtils.equals(elem1.getEdiElemRef(), elem2.getEdiElemRef())) {
            return true;
        }

        return false;
    }

    /**
     * Look for an element that matches the properties of this one.
     * This algorithm uses a byName dictionary, because elements that
     * match must have the same name
     */
    protected boolean
    hasMatchingProperties(ElemNode currentElem, String elemName)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("hasMatchingProp: " + currentElem + " otherJunk: " +
                currentElem.getOtherCompareJunk());
        }

        ElemNode foundElem = (ElemNode) _elemNameDict.get(elemName);
        if (foundElem == null) {
            // This is the first one we've seen,
            // we can't possibly have a match, so put it in the dict
            _elemNameDict.put(elemName, currentElem);

            // We do have to worry about children (since we aren't doing
            // just a single lookup!) so we must add all the children,
            // as if they were new too.
            int len = currentElem.getChildCount();
            // Children of a newly registered element are registered under their own names too,
            // skipping excluded ones and code values (element type 5, as set when a code table is
            // built).
            for (int i = 0; i < len; i++) {
                ElemNode childElem = (ElemNode) currentElem.getChildAt(i);
                if (!childElem.isExcluded() && childElem.getElemType() != ElemNode.ELEM_VALUE) {
                    // We process it for addition to the dict, but don't give the result
                    // because it is, of course, new
                    hasMatchingProperties(childElem, childElem.getName());
                }
            }

            return true;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("hasMatchingProp: found: " + foundElem + " otherJunk: " +
                foundElem.getOtherCompareJunk());
        }

        boolean match = compareElemProperties(currentElem, foundElem);
        if (!match) {
            _log.debug("hasMatchingProp: elem props don't match");
            return false;
        }

        // TODO: If they are code tables that were originally the same
        // name but get split we may end up with an out of order code table
        // list to match, we may want to fix this up in some other manor

        if (currentElem.getGroupType() == ElemNode.GROUP_NONE) {
            if (currentElem.hasInheritsFrom()) {
                // If they both have it, it must be the same,
                // because we are using an inherits from type
                if (foundElem.getInheritsFromFile().equals(currentElem.getInheritsFromFile())) {
                    return true;
                }
                if (_log.isDebugEnabled()) {
                    _log.debug("hasMatchingProp: code table mismatch: " +
                        currentElem.getInheritsFromFile() + " found: " +
                        foundElem.getInheritsFromFile());
                }
                return false;
            }
            else {
                // If the found has one, they don't match
                if (_log.isDebugEnabled()) {
                    _log.debug("hasMatchingProp: local code table");
                }
                if (foundElem.hasInheritsFrom()) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("hasMatchingProp: found has std code table");
                    }
                    return false;
                }

                // The values must match
                int len = currentElem.getChildCount();
                // A found element with fewer values is a mismatch; the index check and the catch
                // cover both ways getChildAt can report a missing child.
                for (int i = 0; i < len; i++) {
                    try {
                        if (foundElem.getChildAt(i) == null) {
                            return false;
                        }
                    }
                    catch (IndexOutOfBoundsException e) {
                        return false;
                    }
                    if (!((ElemNode) currentElem.getChildAt(i)).getName().equals(
                            (((ElemNode) foundElem.getChildAt(i)).getName()))) {
                        return false;
                    }

                    if (!hasMatchingProperties((ElemNode) currentElem.getChildAt(i),
                            ((ElemNode) foundElem.getChildAt(i)).getName())) {
                        return false;
                    }
                }
            }
        }

        _log.debug("hasMatching: looking at kids");
        // When we match we have to look at the kids too
        int len = currentElem.getChildCount();
        // Children are compared by position, and each child is checked against the element
        // registered under the name of the found element's child at the same index.
        for (int i = 0; i < len; i++) {
            if (foundElem.getChildAt(i) == null) {
                return false;
            }
            ElemNode childElem = (ElemNode) currentElem.getChildAt(i);
            if (!childElem.isExcluded()
                && !hasMatchingProperties(childElem, ((ElemNode) (foundElem.getChildAt(i))).getName())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Look for an element with the given name anywhere
     * within the current scope of this element
     */
    protected boolean
    hasElementInScope(BaseNode currentScope, String elementName)
    {
        // The current element is used to bypass it - we don't want to count ourselves

        // This is the element we are processing
        ElemNode currentElem = (ElemNode) currentScope;

        // Go up to the parent node and then search from that
        currentScope = currentScope.getParentBaseNode();

        if (_log.isDebugEnabled()) {
            _log.debug("hasElementInScope: startingScope: " + currentScope);
        }

        // We are all by ourself
        if (currentScope == null) {
            return false;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("hasElementInScope: searchScope: " + currentScope);
        }

        return searchScope(currentScope, elementName, currentElem);
    }

    /**
     * Case-sensitive prefix test, unlike isLoop.
     */
    protected boolean
    isLoopOrSegment(String name)
    {
        if (!name.startsWith(LOOP) && !name.startsWith(SEGMENT)) {
            return false;
        }

        return true;
    }

    /**
     * A direct child with the name counts unless it is the element itself, an excluded loop or
     * segment, or invisible. Otherwise every child whose name starts with "loop" is searched in
     * turn, so names nested in loops also conflict.
     */
    protected boolean
    searchScope(BaseNode scope, String elementName, ElemNode currentElem)
    {
        ElemNode foundNode = (ElemNode) scope.findChildByName(elementName);
        if (_log.isDebugEnabled()) {
            _log.debug("searchScope: scope: " + scope + " for: " + elementName + " raw found: " +
                foundNode + " currentElem: " + currentElem);
        }

        boolean isLoopOrSegment = isLoopOrSegment(elementName);

        if (foundNode != null
            // If it's the element we are processing, ignore it.
            && foundNode != currentElem
            // If it's an excluded loop it doesn't count
            && ((isLoopOrSegment && !foundNode.isExcluded()) || !isLoopOrSegment)
            // If it's not visible it doesn't count
            && foundNode.isVisible()) {

            if (_log.isDebugEnabled()) {
                _log.debug("searchScope: found: " + elementName);
            }
            return true;
        }

        int len = scope.getChildCount();
        for (int i = 0; i < len; i++) {
            // Search all the loops on this level
            BaseNode childScope = scope.getChildAt(i);
            // Currently if there is a loop that didn't match we look
            // immediately for another inside it
            if (isLoop(childScope) && childScope != currentElem) {
                if (searchScope(childScope, elementName, currentElem)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Compute the element Name, which may be different than the
     * actual XML element name if if there is a conflict
     */
    protected String
    computeElemName(ElemNode currentElem)
    {
        String baseNodeName = currentElem.getName();
        // Get the element being used (e.g. for inherits from)
        currentElem = getElemToUse(currentElem);
        if (_log.isDebugEnabled()) {
            _log.debug("computeElemName: " + currentElem);
        }

        String nodeUsedSuffix = "";
        int nodeUsedCount = 0;

        // If this is an EDI data type (e.g. CCYYMMDD)
        // don't bother with the suffix business
        if (currentElem.getEdiElemType() == ElemNode.EDI_ELEM_PART) {
            return baseNodeName;
        }

        // If this is an excluded loop or segment don't bother
        if (currentElem.isExcluded() && isLoopOrSegment(currentElem.getName())) {
            _log.debug("computeElemName: ignoring excluded segment/loop");
            return baseNodeName;
        }

        // If this is a non-visible data element, don't bother
        if (!currentElem.isVisible()) {
            _log.debug("computeElemName: ignoring non visible");
            return baseNodeName;
        }

        // If this element is beneath an excluded element, don't bother
        ElemNode parent = (ElemNode) currentElem.getParentBaseNode();
        // Any excluded loop or segment among the ancestors leaves the name unchanged.
        while (parent != null) {
            if (isLoopOrSegment(parent.getName()) && parent.isExcluded()) {
                if (_log.isDebugEnabled()) {
                    _log.debug("computeElemName: ignoring element of excluded segment/loop: " +
                        parent);
                }
                return baseNodeName;
            }
            parent = (ElemNode) parent.getParentBaseNode();
        }

        // doneCount is reset at the top of every pass and ends at 2 only when the scope check
        // added no suffix; a pass where only the property check added one still ends the loop. A
        // new suffix from the scope check means the property check must run again on the new name.
        for (int doneCount = 0; doneCount < 2; doneCount++) {
            doneCount = 0;

            // There can be a loop of checks here, because
            // each time we check for something else we may run into
            // the situation we already checked. This will go back and forth
            // until we get through a pass without having to add a
            // suffix for a duplicate name.

            // First, remove duplicates with same properties
            while (!hasMatchingProperties(currentElem, baseNodeName + nodeUsedSuffix)) {
                nodeUsedCount++;
                nodeUsedSuffix = "_" + nodeUsedCount;
                doneCount = 0;

                if (_log.isDebugEnabled()) {
                    _log.debug(baseNodeName + " adding suffix (prop) " + nodeUsedSuffix);
                }
            }

            doneCount++;

            // Second, add the suffix the duplicates with the same name
            while (hasElementInScope(currentElem, baseNodeName + nodeUsedSuffix)) {
                nodeUsedCount++;
                nodeUsedSuffix = "_" + nodeUsedCount;
                doneCount = 0;

                if (_log.isDebugEnabled()) {
                    _log.debug(baseNodeName + " adding suffix (dup) " + nodeUsedSuffix);
                }
            }
        }

        baseNodeName = baseNodeName + nodeUsedSuffix;

        // Don't put duplicates in the dictionary
        ElemNode foundElem = (ElemNode) _elemNameDict.get(baseNodeName);
        if (foundElem == null) {
            _elemNameDict.put(baseNodeName, currentElem);
        }

        if (_log.isDebugEnabled()) {
            _log.debug("computeElemName: return: " + baseNodeName);
        }

        return baseNodeName;
    }

    /**
     * Three passes over the fixups in document order: merge or rename tables, log the results,
     * then bind elements. Binding must wait until all merges are done, since a later fixup can
     * redirect _replaceStructNode on earlier ones.
     */
    protected void
    fixupCodeTables()
    {
        if (_log.isDebugEnabled()) {
            // The table list is an ordered list of code table usages
            _log.debug("fixupCodeTables");
            int len = _codeTableFixupList.size();
            for (int i = 0; i < len; i++) {
                CodeTableFixup fixup = _codeTableFixupList.get(i);
                _log.debug(fixup.toString());
            }
        }

        // The fixups are done looking for matching tables
        // based on definition order, because this is the
        // way the tables appear in the doc
        int len = _codeTableFixupList.size();
        for (int i = 0; i < len; i++) {
            CodeTableFixup fixup = _codeTableFixupList.get(i);
            fixupMatchingTable(fixup);
        }

        // Debug this separately, because things get renamed
        // after we check for matching tables above
        if (_log.isDebugEnabled()) {
            _log.debug("fixupCodeTables - after fixups");
            int len2 = _codeTableFixupList.size();
            for (int i = 0; i < len2; i++) {
                CodeTableFixup fixup = _codeTableFixupList.get(i);
                _log.debug(fixup.toString());
            }
        }

        // All changes done, bind the elements to the correct table
        int len3 = _codeTableFixupList.size();
        for (int i = 0; i < len3; i++) {
            CodeTableFixup fixup = _codeTableFixupList.get(i);
            // The replace struct node is used if there is a match,
            // if not, use the table struct node
            StructNode parentStruct =
                (StructNode) _runtime.findMainNode(fixup._replaceStructNode);
            if (parentStruct == null) {
                parentStruct = (StructNode) _runtime.findMainNode(fixup._tableStructNode);
            }

            if (fixup._referencingElem != null) {
                if (parentStruct.getRootElem() != fixup._referencingElem) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("fixupCodeTables: replacing ref: " + fixup);
                    }

                    // The struct for the table has changed
                    fixup._referencingElem.setInheritsFromWithStatus(parentStruct);
                }

                // If this is overridden by a local table
                if (fixup._overrideStructNode != null) {
                    // Runs only after the element is bound to the global table, so it trims the
                    // bound values down to those in the local table.
                    applyFixupOverride(fixup._overrideReferencingElem, fixup._overrideStructNode);
                    fixup._overrideReferencingElem = null;
                }
            }
        }
    }

    /**
     * This takes the value that apply to the element and
     * applies the new values from the struct to the elem.
     * This assumes that no tricky stuff like suffixes on
     * code table deuplicates are involved here - that there
     * is a local code table with the exact same name as
     * the global code table, but with fewer values in it
     */
    protected void
    applyFixupOverride(ElemNode elemNode, IFile overrideFile)
    {
        StructNode overrideStruct = (StructNode) _runtime.findMainNode(overrideFile);

        Set valueSet = new HashSet();

        // Get all the values in the struct
        ElemNode tableStructRoot = overrideStruct.getRootElem();
        int len = tableStructRoot.getChildCount();
        for (int i = 0; i < len; i++) {
            ElemNode value = (ElemNode) tableStructRoot.getChildAt(i);
            valueSet.add(value.getName());
        }

        try {
            // Now go through the condition values and delete any
            // that are not in the struct; values are matched by name.
            // After each delete the iteration starts over, since the
            // child list changes
            boolean valueDeleted = false;
            // Cond-validate-allow mode brackets the deletes, and the finally block always ends it
            // even when a delete throws.
            ElemNode.startCondValidateAllow();
            int childCount = elemNode.getChildCount();
            for (int i = 0; i < childCount; i++) {
                ElemNode value = (ElemNode) elemNode.getChildAt(i);
                if (!valueSet.contains(value.getName())) {
                    // Value not found, delete it
                    value.uiDelete();
                    // Start the loop over
                    i = -1;
                    childCount = elemNode.getChildCount();
                    valueDeleted = true;
                }
            }
        }
        finally {
            ElemNode.endCondValidateAllow();
        }

        // The override table is no longer needed
        overrideStruct.nodeDelete();
    }

    /**
     * Tries the names elemType, elemType_1, elemType_2 and so on, and stops at the first one that
     * is free (the table is renamed to it), empty (the values are copied in), or holds the same
     * values (the table is merged into it). A name holding different values moves on to the next
     * suffix.
     */
    protected void
    fixupMatchingTable(CodeTableFixup fixup)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("fixupMatchingTable: fixup: " + fixup);
        }

        String suffix = "";
        int suffixCount = 0;

        while (true) {
            String lookElemType = fixup._elemType + suffix;

            String structPath = calcDirPath(ELEM_CODE_REF, lookElemType);
            StructNode sn = _runtime.findStruct(_project, structPath);
            if (sn == null) {
                // Rename the struct and leave this one in place as the one
                IFile oldFile = fixup._tableStructNode;

                // Use the main node directly - we can't go via path
                // it's too early in the processing
                StructNode tableStructNode =
                    (StructNode) _runtime.findMainNode(fixup._tableStructNode);
                tableStructNode.setName(lookElemType);
                tableStructNode.modified(0);

                // Every fixup sharing the renamed table is redirected to it, so later fixups for
                // the same table find it under its new name and stop at the self check below.
                for (CodeTableFixup fixupLook : _codeTableFixupList) {
                    if (fixupLook._tableStructNode.equals(oldFile)) {
                        fixupLook._replaceStructNode = tableStructNode.getResource();
                    }
                }

                // Point the use back to the same table
                fixup._tableStructNode = tableStructNode.getResource();

                if (_log.isDebugEnabled()) {
                    _log.debug("fixupMatchingTable: renaming to: " +
                        lookElemType + " fixup (after): " + fixup);
                }
                return;
            }

            // If we happen to have renamed this struct and we go to rename it again,
            // be sure we don't look at ourself
            if (sn.getResource().equals(fixup._tableStructNode)) {
                return;
            }

            ElemNode snRoot = sn.getRootElem();
            if (snRoot.getChildCount() == 0) {
                // Same name, but no items - copy our table
                if (_log.isDebugEnabled()) {
                    _log.debug("fixupMatchingTable: copying: " + fixup + " to: " + sn);
                }

                // Use the main node directly - we can't go via path
                // it's too early in the processing
                StructNode tableStructNode =
                    (StructNode) _runtime.findMainNode(fixup._tableStructNode);

                ElemNode tableStructRoot = tableStructNode.getRootElem();
                int len = tableStructRoot.getChildCount();
                for (int i = 0; i < len; i++) {
                    ElemNode value = (ElemNode) tableStructRoot.getChildAt(i);
                    // Values are cloned into the existing empty table and attached to that struct;
                    // the original table is then deleted.
                    ElemNode newNode = (ElemNode) value.cloneNode(1);
                    newNode.nodeInsert(snRoot, null, -1);
                    newNode.setStructNode(sn);
                }
                // Make sure it's saved to disk
                sn.modified(0);

                // Make all the references go away before we delete it
                for (CodeTableFixup fixupLook : _codeTableFixupList) {
                    if (fixupLook._tableStructNode.equals(tableStructNode.getResource())) {
                        fixupLook._replaceStructNode = sn.getResource();
                    }
                }

                tableStructNode.nodeDelete();

                // Turn off the reference to the fixup table
                fixup._referencingElem = null;

                return;
            }

            // Search through our list for the same table, because we may
            // have run into it already and deleted it
            StructNode tableStructNode =
                (StructNode) _runtime.findMainNode(fixup._tableStructNode);

            // If the one we are looking for has already been deleted,
            // don't look any further
            if (tableStructNode == null && fixup._replaceStructNode != null) {
                return;
            }

            // Identical values under the same name: keep the existing table and delete this one.
            if (compareCodeTables(sn, tableStructNode)) {
                if (!tableStructNode.isDeleted()) {
                    // Remove the one we had, this one has the same values
                    // and is not deleted
                    if (_log.isDebugEnabled()) {
                        _log.debug("fixupMatchingTable: removing: " + fixup);
                    }

                    // Make all the references go away before we delete it
                    for (CodeTableFixup fixupLook : _codeTableFixupList) {
                        if (fixupLook._tableStructNode.equals(tableStructNode.getResource())) {
                            fixupLook._replaceStructNode = sn.getResource();
                        }
                    }

                    tableStructNode.nodeDelete();
                }
                return;
            }

            // Different values with the same name - keep trying
            suffixCount++;
            suffix = "_" + suffixCount;
        }
    }

    /**
     * Order-sensitive: tables with the same codes in a different order, or different descriptions,
     * are not equal. Two tables without roots are equal.
     */
    protected boolean
    compareCodeTables(StructNode table, StructNode otherTable)
    {
        if (table == otherTable) {
            return true;
        }

        ElemNode root = table.getRootElem();
        ElemNode otherRoot = otherTable.getRootElem();

        if (root == null && otherRoot == null) {
            return true;
        }
        if (root == null || otherRoot == null) {
            return false;
        }

        // Lengths must be the same
        if (root.getChildCount() != otherRoot.getChildCount()) {
            return false;
        }

        // Values must be the same
        int len = root.getChildCount();
        for (int i = 0; i < len; i++) {
            ElemNode child = (ElemNode) root.getChildAt(i);
            ElemNode otherChild = (ElemNode) otherRoot.getChildAt(i);
            if (!child.getName().equals(otherChild.getName())
                || !StringUtils.equals(child.getDescription(), otherChild.getDescription())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Find a global code table struct by name
     */
    protected StructNode
    getCodeTableStruct(String tableName)
    {
        return _runtime.findStruct(
            _project, calcDirPath(ELEM_CODE_REF, getCodeTableName(tableName)));
    }

    protected void
    addTableToCurrentStruct(CodeTable table)
    {
        if (_log.isDebugEnabled()) {
            _log.debug("local table: " + table);
        }

        int len = table._rows.size();
        for (int i = 0; i < len; i++) {
            TableRow tr = table._rows.get(i);
            if (_log.isDebugEnabled()) {
                _log.debug("adding: " + tr);
            }
            getCurrentStructReader().addCodeValue(tr._id, tr._desc);
        }
    }

    /**
     * Null passes through as null.
     */
    protected String
    getCodeTableName(String name)
    {
        if (name == null) {
            return null;
        }

        return CODE_TABLE_PREFIX + name;
    }

    /**
     * Subclasses may override; by default the table is named after the element, which becomes the
     * base name tried in fixupMatchingTable.
     */
    protected String
    getCodeTableElemType(ElemNode elemNode)
    {
        // The code table is named after the element using it
        return elemNode.getName();
    }

    /**
     * True only for Table, Column and Row; Tables and CodeList are handled separately.
     */
    protected boolean
    isPartOfTable(String localname)
    {
        if (!localname.equals(TABLE)
            && !localname.equals(COLUMN)
            && !localname.equals(ROW)) {
            return false;
        }

        return true;
    }

    /**
     * False by default, which makes handleTableStart ignore CodeList elements.
     */
    protected boolean
    isImportCodes()
    {
        return false;
    }

    /**
     * False by default, which disables creating global code table structs and the fixups that link
     * to them.
     */
    protected boolean
    isImportCodesIntoDir()
    {
        return false;
    }

    protected void
    handleTableStart(String localname, Attributes attributes)
        throws SAXException
    {
        //
        // Currently we always assume referenced tables come before the
        // table reference in the message
        //

        // Handle local and global tables
        if (localname.equals(CODELIST)
            && isImportCodes()) {
            // The name of the code table
            // This is the name in GXML terms, not the actual table names
            String codesValue = attributes.getValue(CODES);

            // If there is no most recent table, we defer the global table
            // linkup until later

            if (_mostRecentTable == null
                && isImportCodesIntoDir()) {
                // Global codeTable - the links to it are made in a fixup
                // at the end of the document, because the files containing
                // the code tables may not be available until the last moment.

                if (isImportCodesIntoDir()) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("handleTableStart: " + localname +
                            XmlUtils.attrsToString(attributes));
                    }

                    ElemNode currentStructElem = getCurrentStructElem();
                    ElemNode elemNode = getElemToUse(currentStructElem);

                    if (_mostRecentTable != null) {
                        // Strip the _n suffix of a local override
                        int lastUnderscore = codesValue.lastIndexOf("_");
                        codesValue = codesValue.substring(0, lastUnderscore);
                    }

                    StructNode codeStruct = getCodeTableStruct(codesValue);
                    if (codeStruct != null) {
                        if (_importDict) {
                            // Copy rule 24 makes getElemToUse resolve to the inherited table root;
                            // rule 0 does not.
                            elemNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_SEQUENCEID);
                        }
                        else {
                            elemNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_NONE);
                        }
                        elemNode.setGroupType(ElemNode.GROUP_NONE);

                        CodeTableFixup fixup = new CodeTableFixup();

                        if (_mostRecentTable != null) {
                            // The local table overrides the values of the global one
                            StructNode localCodeStruct =
                                getCodeTableStruct(_mostRecentTable._name);
                            fixup._overrideStructNode = localCodeStruct.getResource();
                            fixup._overrideReferencingElem = currentStructElem;
                        }

                        fixup._tableStructNode = codeStruct.getResource();
                        fixup._elemType = getCodeTableElemType(elemNode);
                        // The raw Codes attribute is kept for logging, separate from the name used
                        // for lookup.
                        fixup._gxmlName = attributes.getValue(CODES);
                        fixup._referencingElem = elemNode;

                        codeStruct.modified(0);
                        if (_log.isDebugEnabled()) {
                            _log.debug("handleTableStart - global table adding Fixup: " + fixup);
                        }
                        _codeTableFixupList.add(fixup);
                    }
                }
            }
            else if (_mostRecentTable != null) {
                // Add this as a local codeTable
                addTableToCurrentStruct(_mostRecentTable);

                // Delete the global table, which may have been created by a previous
                // definition or a previous import.
                StructNode codeStruct = getCodeTableStruct(_mostRecentTable._name);
                if (codeStruct != null) {
                    codeStruct.nodeDelete();
                }
            }
        }
        else if (localname.equals(TABLES)) {
            _inTable = true;
        }
        else if (localname.equals(COLUMN)) {
            _tableRowName = attributes.getValue(NAME);
            // Column text collects from empty for each column.
            _charBuffer.setLength(0);
        }
        else if (localname.equals(ROW)) {
            _tableRow = new TableRow();
        }
        else if (localname.equals(TABLE)) {
            String type = attributes.getValue(TYPE_ATTR);
            // Only tables of type CodeList_Codes become code tables; other tables are skipped.
            if (!type.equals(CODELIST_CODES)) {
                // Just ignore any type that isn't the code table
                _currentTable = null;
                return;
            }

            _currentTable = new CodeTable();
            _currentTable._name = attributes.getValue(ID);
            if (_log.isDebugEnabled()) {
                _log.debug("reading code table: " + _currentTable);
            }
            _currentTable._rows = new ArrayList();
            // Registered as soon as the table starts; rows are added at the Row end events.
            _tableMap.put(_currentTable._name, _currentTable);
        }
    }

    protected void
    handleTableEnd(String localname)
        throws SAXException
    {
        // Row events outside a code table are ignored, as are the Column events below.
        if (localname.equals(ROW)) {
            if (_currentTable == null) {
                return;
            }
            if (_log.isDebugEnabled()) {
                _log.debug("table row: " + _tableRow);
            }

            // Skip the excluded rows
            if (_tableRow._excluded == null
                || !_tableRow._excluded.equals("1")) {
                _currentTable._rows.add(_tableRow);
            }
        }
        else if (localname.equals(COLUMN)) {
            if (_currentTable == null) {
                return;
            }

            String text = null;
            // Empty column text becomes null; otherwise leading and trailing white space is
            // trimmed.
            if (_charBuffer.length() > 0) {
                text = _charBuffer.toString().trim();
            }
            _charBuffer.setLength(0);
            // Columns other than ID, Name and Excluded are read but not stored.
            if (_tableRowName.equals(ID)) {
                _tableRow._id = text;
            }
            else if (_tableRowName.equals(NAME)) {
                _tableRow._desc = text;
            }
            else if (_tableRowName.equals(EXCLUDED)) {
                _tableRow._excluded = text;
            }

            if (_log.isDebugEnabled()) {
                _log.debug("table col: " + _tableRowName + " text: " + text);
            }
        }
        else if (localname.equals(TABLE)) {
            if (_currentTable == null) {
                // This table is not a code table
                return;
            }

            ElemNode currentElem = getCurrentStructElem();
            // If the containing element is excluded, ignore the table;
            // also skip child tables in the Tables area
            if (currentElem != null && !currentElem.isExcluded() && !_inTable) {
                _mostRecentTable = _currentTable;
            }

            if (isImportCodesIntoDir()) {
                // Don't recreate a codeTable we already have
                if (getCodeTableStruct(_currentTable._name) != null) {
                    if (_log.isDebugEnabled()) {
                        _log.debug("code table already present for: " + _currentTable._name);
                    }
                    _currentTable = null;
                    return;
                }

                // Global table
                StructNode sn = _editorApi.createStruct(
                    _project, calcDirPath(ELEM_CODE_REF, getCodeTableName(_currentTable._name)));
                // Recorded so endDocument can delete the table if no fixup renames it.
                _codeStructList.add(sn.getResource());
                StructReader reader = new StructReader(sn, sn.getProjectNode(), sn.getRuntime());
                reader.startDocument();

                if (_log.isDebugEnabled()) {
                    _log.debug("adding code table for: " + _currentTable._name);
                }

                // The table is built as a root element named Codes with group type 0, plus one
                // child per row, named by the row ID, with element type 5 and the row name as
                // description.
                reader.startElement("", CODES, "", null);
                ElemNode elemNode = (ElemNode) reader.getCurrentNode();
                elemNode.setGroupType(ElemNode.GROUP_NONE);
                int len = _currentTable._rows.size();
                for (int i = 0; i < len; i++) {
                    TableRow tr = _currentTable._rows.get(i);
                    if (_log.isDebugEnabled()) {
                        _log.debug("adding: " + tr);
                    }
                    reader.startElement("", tr._id, "", null);
                    elemNode = (ElemNode) reader.getCurrentNode();
                    elemNode.setElemType(ElemNode.ELEM_VALUE);
                    elemNode.setDescription(tr._desc);
                    reader.endElement("", tr._id, "");
                }
                reader.endElement("", CODES, "");
                reader.endDocument();
                sn.modified(0);
            }
        }
        else if (localname.equals(CODELIST)) {
            // This is the end of the possible CodeList
            // following this, there is no "local" table
            _mostRecentTable = null;
        }
        else if (localname.equals(TABLES)) {
            _inTable = false;
        }
    }

    /**
     * Exponent forms are parsed as float and truncated, e.g. "1E3" gives 1000 and "2.5E0" gives 2.
     * Anything unparsable raises a SAXException naming the field.
     */
    protected int
    parseNumber(String text, String what)
        throws SAXException
    {
        try {
            // There are some messages with these in them, just
            // handle them in a normal manner
            if (text.indexOf("E") >= 0) {
                return (int) Float.parseFloat(text);
            }
            return Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
            throw new SAXException(NLS.bind(Messages.GxmlBaseStructReader_CannotParse2, what, text));
        }
    }

    protected void
    setDataType(ElemNode elemNode, String text, String elemName, int nodeType)
        throws SAXException
    {
        // Read before any change so that "N" without decimals can size its integer type from the
        // already set MaxSize.
        int maxSize = elemNode.getMaxSize();

        if (text == null || text == "") {
            return;
        }

        // Type codes are compared in upper case, so "an" and "AN" are treated alike.
        text = text.toUpperCase();

        boolean x12 = false;
        boolean xdata100 = false;
        boolean edifact = false;
        if (_repNode instanceof EdiRepNode) {
            EdiRepNode ediRep = (EdiRepNode) _repNode;
            edifact = ediRep.getEdiType() == EdiRepNode.EDI_EDIFACT;
            x12 = ediRep.getEdiType() == EdiRepNode.EDI_X12;
            xdata100 = ediRep.getEdiXmlType() == EdiRepNode.EDI_XDATA_100;
        }

        if (text.equals("AN")) {
            // The EDI element references 2380 and 1251 get special handling only for EDIFACT and
            // X12 respectively; elsewhere AN is a plain string.
            if (edifact && StringUtils.equals(elemNode.getEdiElemRef(), "2380")) {
                elemNode.setDataType(30);
            }
            else if (x12 && StringUtils.equals(elemNode.getEdiElemRef(), "1251")) {
                // Get the attributes to clone
                Attributes attrs = getDictAttributes(nodeType);

                // Now generate a date, end date and string elements

                _structReader.startElement("", "Date", "", attrs);
                ElemNode localElemNode = (ElemNode) _structReader.getCurrentNode();
                localElemNode.setDataType(30);
                _structReader.endElement("", "Date", "");

                _structReader.startElement("", "EndDate", "", attrs);
                localElemNode = (ElemNode) _structReader.getCurrentNode();
                localElemNode.setDataType(30);
                _structReader.endElement("", "EndDate", "");

                _structReader.startElement("", "String", "", attrs);
                localElemNode = (ElemNode) _structReader.getCurrentNode();
                localElemNode.setDataType(2);
                _structReader.endElement("", "String", "");
            }
            else {
                elemNode.setDataType(2);
            }
        }
        else if (text.equals("FS")) {
            elemNode.setDataType(2);
        }
        else if (text.equals("R") || (_dataTypeRisN && text.equals("N"))) {
            elemNode.setDataType(22);
        }
        else if (text.equals("ID")) {
            elemNode.setDataType(2);
        }
        else if (text.equals("DT")) {
            elemNode.setDataType(31);

            if (x12 || xdata100) {
                // These X12 interchange date elements use format 302; every other X12 date uses
                // 301.
                if (elemName.equals("ISA09") || elemName.equals("EI08")
                    || elemName.equals("Element-I08")) {
                    elemNode.setDataFormat(ElemNode.DF_DATE_YYMMDD);
                }
                else if (xdata100 || x12) {
                    elemNode.setDataFormat(ElemNode.DF_DATE_CCYYMMDD);
                }
            }
        }
        else if (text.equals("TM")) {
            elemNode.setDataType(32);
            if (x12 || xdata100) {
                elemNode.setDataFormat(ElemNode.DF_TIME_HHMMSSDD);
            }
        }
        else if (text.equals("B")) {
            elemNode.setDataType(3);
        }
        else if (!_dataTypeRisN && text.startsWith("N")) {
            // Decimal types
            int dec = 0;

            // See if it has a number in it
            if (text.length() > 1) {
                dec = parseNumber(text.substring(1), Messages.GxmlBaseStructReader_numberDecPlaces);
            }

            if (dec == 0) {
                // If there is no decimal specified, use the size
                elemNode.setDataType(
                    Types.decimalDigitsToIntType(maxSize));
            }
            else {
                elemNode.setDataType(22);
                elemNode.setDecimalPositions(dec);
            }
        }
    }

    protected void
    setLoopCount(ElemNode elemNode, String currentCondition, String userCondition,
        String maxUse, String minUse)
        throws SAXException
    {
        if (_log.isDebugEnabled()) {
            _log.debug("setLoopCount: cond: " + NLS.bind(Messages.GxmlBaseStructReader_144,
                currentCondition, maxUse) + " minUse: " + minUse);
        }

        // A user requirement of "1" makes the element mandatory; any other user value leaves the
        // standard requirement in force.
        if (userCondition != null && userCondition.equals("1")) {
            // The only time we override the "currentCondition" is when the userCondition
            // equals one, this means that the intent is the the element is mandatory.
            currentCondition = userCondition;
        }

        if (currentCondition != null) {
            if (currentCondition.equals("1")) {
                elemNode.setOccurMinTimes(1);
            }
            else {
                elemNode.setOccurMinTimes(0);
            }
        }
        else {
            // default to zero and one
            elemNode.setOccurMinTimes(0);
            elemNode.setOccurMaxTimes(1);
        }

        // Handle loop counts
        if (maxUse != null) {
            // ">1", raw or XML-escaped, means unbounded (-1).
            if (maxUse.equals(">1") || maxUse.equals("&gt;1")) {
                // Unbounded
                elemNode.setOccurMaxTimes(-1);
            }
            else {
                elemNode.setOccurMaxTimes(parseNumber(maxUse, "loop count"));
            }
        }

        // MinUse, when given, overrides the minimum set from the requirement.
        if (minUse != null) {
            elemNode.setOccurMinTimes(parseNumber(minUse, "min use"));
        }

        // Kept so compareElemProperties separates elements that differ only in user requirement.
        elemNode.setOtherCompareJunk(userCondition);
    }

    protected void
    setStartPosition(ElemNode elemNode, String text)
        throws SAXException
    {
        // Without a position nothing is done; any given position is reported as not supported.
        if (text == null) {
            return;
        }
        Util.impossible("GXML positional is not completely implemented");
    }

    protected void
    setEndPosition(ElemNode elemNode, String text)
        throws SAXException
    {
        if (text == null) {
            return;
        }
        Util.impossible("GXML positional is not completely implemented");
    }

    protected void
    setMinSize(ElemNode elemNode, String text)
        throws SAXException
    {
        if (text == null) {
            return;
        }
        elemNode.setMinSize(parseNumber(text, "min size"));
    }

    protected void
    setMaxSize(ElemNode elemNode, String text)
        throws SAXException
    {
        if (text == null) {
            return;
        }
        elemNode.setMaxSize(parseNumber(text, "max size"));
    }

    protected void
    setVisible(ElemNode elemNode, String text)
        throws SAXException
    {
        if (text == null) {
            return;
        }

        // Only ever turns visibility off; "false" or "no" in any case hides the element.
        if (!isVisible(text)) {
            elemNode.setVisible(false);
        }
    }

    protected boolean
    isVisible(String text)
        throws SAXException
    {
        if (text == null) {
            return true;
        }

        if (text.equalsIgnoreCase("false")
            || text.equalsIgnoreCase("no")) {
            return false;
        }
        return true;
    }

    protected void
    setGroupType(ElemNode elemNode, String text)
        throws SAXException
    {
        if (text == null) {
            return;
        }

        // Separate checks, case-insensitive; text matching none of the group names leaves the
        // group type unchanged.
        if (text.equalsIgnoreCase(ElemNode.GROUP_NSEQUENCE)) {
            elemNode.setGroupType(ElemNode.GROUP_SEQUENCE);
        }
        if (text.equalsIgnoreCase(ElemNode.GROUP_NCHOICE)) {
            elemNode.setGroupType(ElemNode.GROUP_CHOICE);
        }
        if (text.equalsIgnoreCase(ElemNode.GROUP_NALL)) {
            elemNode.setGroupType(ElemNode.GROUP_ALL);
        }
    }

    protected void
    setExcluded(ElemNode elemNode, String text)
        throws SAXException
    {
        if (text == null) {
            return;
        }

        // Only "1" excludes; no value ever resets exclusion to false.
        if (text.equalsIgnoreCase("1")) {
            elemNode.setExcluded(true);
        }
    }
}
