package com.valtano.transform.struct;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.InvalidNameException;
import com.valtano.base.TreeReader;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class StructReader extends TreeReader
{
    private static final Logger _log = LoggerFactory
            .getLogger(StructReader.class);

    static public final String ELEM_ATTR_PREFIX = "_osdt";

    static public final String READER_ATTR_PREFIX = "_readerOsdt";

    static public final String DICT_LEVEL = "_readerOsdtLevel";

    static public final String STRUCT_NAME = "_readerOsdtStruct";

    static public final String ROOT_ELEM_NAME = "_readerOsdtRootElem";

    static public final String FORCE_CREATE = "_readerOsdtForceCreate";

    protected NamespaceContainerNode _ncNode;

    /**
     * One dictionary level: the struct being filled and the element in the enclosing struct that
     * inherits from it.
     */
    protected static class StackElem
    {
        // The struct node in effect at this level
        StructNode _seStructNode;

        // The level name (dictionary structure) its stored
        String _levelName;

        // The containing dictionary element in the enclosing struct
        ElemNode _childElem;

        // The root elem of the thisStuct - other elements at this level are
        // added to this elem
        ElemNode _thisStructElem;

        @Override
        public String toString()
        {
            return _levelName + " struct: " + _seStructNode.toString()
                    + " thisStruct elem: " + _thisStructElem + " ("
                    + (_thisStructElem != null ? _thisStructElem
                            .getStructNode().toString() : "null")
                    + ")  child elem: " + _childElem + " ("
                    + (_childElem != null ? _childElem.getStructNode()
                            .toString() : "null") + ") ";
        }
    }

    protected List _createdStructs;

    protected boolean _createDictionary;

    protected IContainer _dictionaryRoot;

    protected boolean _detectLoops;

    protected boolean _saveAttributeValuesAsDefault;

    protected boolean _ignoreDupElemsAfterLoop;

    protected int _level;

    // This stack is the stack of ElemNodeHolders... it's indexed
    // by the "level" of elements (e.g. it tracks a single instance of
    // the current "tree" e.g. if you have 2 of the same elements at the same
    // level nested in them they will have the same stack
    // contents ).
    protected List<ElemNodeHolder> _levelStack;

    protected int _occurMinTimes;

    protected StructNode _structNode;

    protected Stack _structStack;

    protected IProject _project;

    protected EditorApi _editorApi;

    protected RuntimeEngineInternal _runtime;

    // This is the element depth in which we are ignoring elements during
    // dictionary processing. If 1 then we are not ignoring but collecting.
    protected int _ignoreChildrenCount;

    // This is the element depth in which we are ignoring elements during
    // detect loop processing.
    protected int _detectLoopIgnoreCount;

    /*
     * After a doc is read, it is added to the dictionary and saved. If
     * explicitSave is true, then the caller of this reader must do the save
     */
    protected boolean _explicitSave;

    protected boolean _fixInvalidCharacters;

    protected MapExecutionContextInternal _ec;

    // If non-zero, then this you will have an elem.getSequenceId, which has
    // this many chars off the end of the name (used for tests).
    public static int _testSetSequenceIdSize;

    /**
     * Mutable slot in _levelStack, so an entry can be cleared and refilled without changing the
     * list.
     */
    protected class ElemNodeHolder
    {
        protected ElemNode _elemNode;

        @Override
        public String toString()
        {
            if (_elemNode == null)
                return "ElemNodeHolder: <null>";
            return _elemNode.toString();
        }
    }

    public static final boolean CHECK = true;

    protected static final boolean FORCE_CREATE_BOOL = true;

    public static void resetTest()
    {
        _testSetSequenceIdSize = 0;
    }

    public StructReader(StructNode structNode, IProject project,
            AppRuntime runtime) throws IllegalStateException
    {
        this(structNode, project, runtime, null);
    }

    @Override
    public void resetState()
    {
        super.resetState();

        _structNode = null;
        _structStack = new Stack();
        _createdStructs = null;
        _ncNode = null;
    }

    public StructReader(StructNode structNode, IProject project,
            AppRuntime runtime, MapExecutionContext ec)
            throws IllegalStateException
    {
        super(structNode, structNode.findType(NodeTypeNumbers.ELEM));

        _ec = (MapExecutionContextInternal) ec;
        _mainNode = null;
        _runtime = (RuntimeEngineInternal) runtime;
        // _editorApi stays null when the runtime has no editor.
        if (_runtime.getEditor() != null)
        {
            _editorApi = ((RuntimeEditor) _runtime.getEditor()).getEditorApi();
        }
        _project = project;
        _structStack = new Stack();

        setStructNode(structNode);

        _duplicatesOk = true;
        // -1 means no minimum occurrence is forced on elements read.
        _occurMinTimes = -1;

        // If the struct contains a Namespace container, we need that to add
        // namespaces as we find them.
        XmlRepNode xmlRep = (XmlRepNode) structNode
                .getRepByType(NodeTypeNumbers.REP_XML);
        if (xmlRep != null)
        {
            // Namespaces found while reading are added to a single container, so more than one is
            // rejected.
            if (xmlRep.getNamespaceContainers().size() > 1)
                Util.impossible("Can only have one namespace container when using the StructReader: "
                        + xmlRep.getNamespaceContainers());
            if (xmlRep.getNamespaceContainers().size() == 1)
            {
                _ncNode = xmlRep
                        .getNamespaceContainers().get(0);
            }
        }
    }

    protected StackElem getTos()
    {
        if (_structStack.size() == 0)
            return null;
        return (StackElem) _structStack.peek();
    }

    protected void pushStack(StackElem se)
    {
        _structStack.push(se);
    }

    protected void setupNewNode(BaseNode newNode)
    {
        ((ElemNode) newNode).setStructNode(getStructNode());
    }

    public int getOccurMinTimes()
    {
        return _occurMinTimes;
    }

    public void setOccurMinTimes(int argOccurMinTimes)
    {
        _occurMinTimes = argOccurMinTimes;
    }

    // WARNING: saveDictCreatedStructs must be called for a normal cleanup
    public boolean isExplicitSave()
    {
        return _explicitSave;
    }

    public void setExplicitSave(boolean explicitSave)
    {
        _explicitSave = explicitSave;
    }

    /*
     * The struct at this level
     */
    public StructNode getStructNode()
    {
        // In dictionary mode this is the struct on top of the stack, which must not be empty.
        if (isCreateDictionary())
        {
            return getTos()._seStructNode;
        }
        return _structNode;
    }

    public void setStructNode(StructNode node)
    {
        _structNode = node;
        // Sometime this is null?
        if (_structNode != null)
        {
            setRootNode(_structNode.getRootElem());
        }
    }

    public boolean isCreateDictionary()
    {
        return _createDictionary;
    }

    public void setCreateDictionary(boolean createDictionary)
    {
        _createDictionary = createDictionary;
    }

    public IContainer getDictionaryRoot()
    {
        return _dictionaryRoot;
    }

    public void setDictionaryRoot(IContainer dictionaryRoot)
    {
        _dictionaryRoot = dictionaryRoot;
    }

    public boolean isFixInvalidCharacters()
    {
        return _fixInvalidCharacters;
    }

    public void setFixInvalidCharacters(boolean fixInvalidCharacters)
    {
        _fixInvalidCharacters = fixInvalidCharacters;
    }

    public boolean isDetectLoops()
    {
        return _detectLoops;
    }

    public void setDetectLoops(boolean detectLoops)
    {
        this._detectLoops = detectLoops;
    }

    public boolean isIgnoreDupElemsAfterLoop()
    {
        return _ignoreDupElemsAfterLoop;
    }

    public void setIgnoreDupElemsAfterLoop(boolean ignoreDupElemsAfterLoop)
    {
        _ignoreDupElemsAfterLoop = ignoreDupElemsAfterLoop;
    }

    public boolean isSaveAttributeValuesAsDefault()
    {
        return _saveAttributeValuesAsDefault;
    }

    public void setSaveAttributeValuesAsDefault(
            boolean saveAttributeValuesAsDefault)
    {
        _saveAttributeValuesAsDefault = saveAttributeValuesAsDefault;
    }

    public boolean isIgnoring()
    {
        // 1 is the element that started the skip; above 1 means inside its children.
        if (_ignoreChildrenCount > 1)
        {
            return true;
        }
        return false;
    }

    /*
     * @param forceCreate - if true then write the struct with new name,
     * regardless of whether the destination exists.
     */
    protected boolean dictCreateAndPush(String level, String structName,
            String rootElemName, boolean forceCreate) throws SAXException
    {
        StackElem se = getTos();

        boolean retVal = false;

        if (_log.isDebugEnabled())
        {
            _log.debug("dictCreateAndPush: level: " + level + " stack elem: "
                    + se);
        }

        // The same level is declared again, don't create a struct, but leave
        // the struct alone
        // (no new parent is created)
        if (se != null && level.equals(se._levelName) && !forceCreate)
        {
            se._thisStructElem = (ElemNode) _currentNode;
            _log.debug("dictCreateAndPush: same level");
            return retVal;
        }

        // Relative path within the dictionary for the file
        String path = _dictionaryRoot.getProjectRelativePath()
                .removeFirstSegments(1)
                + "/"
                + level
                + "/" + structName;

        if (path.startsWith("/"))
        {
            path = path.substring(1);
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("dictCreateAndPush: path: " + path);
        }

        ElemNode elemNode = (ElemNode) _currentNode;
        StructNode structNode = (StructNode) _runtime.findMainNode(_project,
                _runtime.getType(NodeTypeNumbers.STRUCT), path);
        if (structNode == null)
        {
            if (_createdStructs == null)
            {
                _createdStructs = new ArrayList();
            }

            structNode = ((EditorApi) _runtime.getEditorApi()).createStruct(_project, path);
            if (_log.isDebugEnabled())
            {
                _log.debug("dictStartElem: createdStruct " + structNode);
            }

            _createdStructs.add(structNode);

            // New struct: its root is a clone of the current element. It is renamed to
            // rootElemName, or to the struct's user name when none is given.
            ElemNode rootElem = (ElemNode) _currentNode
                    .cloneNode(1);
            if (rootElemName == null)
            {
                // The default root name when you are creating a struct in this
                // way
                rootElemName = structNode.getUserName();
            }
            rootElem.setName(rootElemName);
            rootElem.setStructNode(structNode);
            structNode.setRootElem(rootElem);
        }
        else
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("dictCreateAndPush: struct found - ignoring children");
            }

            // The struct already exists, so the subsequent children are
            // ignored (they are already in it)
            retVal = true;
        }

        // Hook up the root elem as the first root elem we come across.
        if (_structNode == null)
        {
            _structNode = structNode;
        }

        ElemNode rootElem = structNode.getRootElem();

        StackElem newSe = new StackElem();
        newSe._seStructNode = structNode;
        newSe._levelName = level;
        newSe._thisStructElem = rootElem;
        // Link the enclosing level struct to the parent elem/struct
        newSe._childElem = elemNode;
        pushStack(newSe);

        // Do the same thing as structNode.setInheritsFrom ...
        // and mark the root element as a copy used in the struct
        elemNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_SEQUENCEID);
        elemNode.setInheritsFromWithStatus(structNode);

        if (_log.isDebugEnabled())
        {
            _log.debug("dictCreateAndPush: setInherit " + elemNode
                    + " in struct: " + elemNode.getStructNode());
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("dictCreateAndPush: PUSH " + newSe);
        }

        return retVal;
    }

    public void saveDictCreatedStructs()
    {
        if (_createdStructs != null)
        {
            int len = _createdStructs.size();
            for (int i = 0; i < len; i++)
            {
                StructNode structNode = (StructNode) _createdStructs.get(i);
                // Each struct is marked modified even in deferred save mode, where the runtime
                // performs the save.
                structNode.modified(0);
                if (!_runtime.isDeferredSaveMode())
                {
                    structNode.doSave(0);
                }
            }
            // Important to set to null, saveDictCreatedStructs is called by
            // outside agents if it is desirable to have them saved before
            // endDocument is called
            _createdStructs = null;
        }
    }

    @Override
    public void startPrefixMapping(String prefix, String nsUri)
            throws SAXException
    {
        // Namespaces are recorded only when the struct has a namespace container.
        if (_ncNode != null)
            _ncNode.addNamespace(prefix, nsUri);
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException
    {
        // prefix switching is not relevant for struct since we write the struct
        // out in it's own dialect...
        return;
    }

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#startDocument ()
     */
    @Override
    public void startDocument() throws SAXException
    {
        super.startDocument();
        // The level stack exists only when loop handling is on. Other code uses it being non-null
        // as the on switch.
        if (_detectLoops || _ignoreDupElemsAfterLoop)
        {
            _levelStack = new ArrayList();
            // Build an entry so we don't have to check for stack growth
            _levelStack.add(new ElemNodeHolder());
        }
        // The base entry has no level name, so the first level found always creates or finds a
        // struct.
        if (_createDictionary && _structNode != null)
        {
            StackElem newSe = new StackElem();
            newSe._seStructNode = _structNode;
            pushStack(newSe);
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#endDocument()
     */
    @Override
    public void endDocument() throws SAXException
    {
        super.endDocument();

        // This happens in the create dictionary case - just the dictionary
        if (!isCreateDictionary() && getStructNode() != null)
        {
            // The root elem was set to the elem provided by the base, replace
            // it with the one we actually collected.
            getStructNode().setRootElem((ElemNode) getRootNode());
        }

        // This must come before resetState, which drops the list of created structs.
        if (!_explicitSave)
        {
            saveDictCreatedStructs();
        }

        // Clears the struct, struct stack, created list and namespace container. The struct must
        // be set again before another document is read.
        resetState();
    }

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#startElement ( java.lang.String,
     * java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String namespace, String localname, String qname,
            Attributes attr) throws org.xml.sax.SAXException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("startElement: " + localname + " attrs: "
                    + XmlUtils.attrsToString(attr));
        }

        String elemNewName = null;

        if (_detectLoops || _ignoreDupElemsAfterLoop)
        {
            if (_detectLoopIgnoreCount > 0)
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("ignored (detect loops):  "
                            + _detectLoopIgnoreCount);
                }
                _detectLoopIgnoreCount++;
                return;
            }
            ElemNodeHolder lookEh = _levelStack.get(_level);
            // Only the most recent element started at this depth is compared, so A then A is a
            // loop but A, B, A is not: B overwrote the slot before the second A arrived.
            if (lookEh._elemNode != null
                    && lookEh._elemNode.getLocalName().equals(localname))
            {
                // Once a loop has been detected for this element, mark
                // it as being allowed to repeat many times
                if (_detectLoops)
                    lookEh._elemNode.setOccurMaxTimes(-1);

                if (_log.isDebugEnabled())
                {
                    _log.debug("ignored (because of loop detection):  "
                            + localname + " stack: " + _levelStack);
                }
                // With _detectLoops any repeat of the previous sibling's name is skipped; with
                // only _ignoreDupElemsAfterLoop it is skipped only once that element has been
                // marked unbounded (max occurs -1). && binds tighter than ||, so this is
                // detectLoops || (ignoreDup && unbounded).
                if (_detectLoops
                        || _ignoreDupElemsAfterLoop
                        && lookEh._elemNode.getOccurMaxTimes() == -1)
                {

                    _detectLoopIgnoreCount++;
                    return;
                }
            }
        }

        if (_ignoreChildrenCount > 0)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("ignored:  " + _ignoreChildrenCount);
            }

            _ignoreChildrenCount++;
            return;
        }

        if (_createDictionary)
        {
            // Every element read into a dictionary must carry the level attribute, not only the
            // root.
            String level = attr.getValue(DICT_LEVEL);
            // No level specified in the attributes, must be present around
            // the root element
            if (level == null)
            {
                Util.impossible("Must specify the level if you are reading into a dictionary");
            }

            // Bring the context up to date by pushing the nested elems
            StackElem se = getTos();
            // Go back to the open element of the struct on top, so the new element is added inside
            // that struct.
            if (se != null)
            {
                _currentNode = se._thisStructElem;
                if (_log.isDebugEnabled())
                {
                    _log.debug("startElement: setting currentNode "
                            + _currentNode + " struct: "
                            + (_currentNode != null ? ((ElemNode) _currentNode)
                                    .getStructNode().toString() : "null"));
                }
            }
        }

        // The element is renamed before super.startElement, so the node is created with the new
        // name. The attribute is skipped in the loop below.
        if (attr != null)
        {
            elemNewName = attr.getValue("", "_osdtname");
            if (elemNewName != null)
            {
                localname = elemNewName;
            }
        }

        super.startElement(namespace, localname, qname, attr);

        ElemNode newElem = (ElemNode) getCurrentNode();

        String attrName;
        ElemNode attrHeader = null;

        // Handle all of the attributes
        if (attr != null)
        {
            int len = attr.getLength();
            boolean addedAttributes = false;
            int saveGroupType = newElem.getGroupType();
            int saveDataType = newElem.getDataType();
            for (int i = 0; i < len; i++)
            {
                attrName = attr.getLocalName(i);

                // These attributes have been consumed by this routine
                if (attrName.startsWith(READER_ATTR_PREFIX))
                {
                    continue;
                }
                else if (attrName.startsWith(ELEM_ATTR_PREFIX))
                {
                    // These define metadata for the dictionary struct being
                    // created
                    String attrValue = attr.getValue(i);

                    // This just renames the element, it isn't
                    // metadata and has already been consumed above.
                    if (attrName.equals("_osdtname"))
                    {
                        continue;
                    }

                    setElemProperty(newElem, attrName, attrValue);
                }
                else
                {
                    // Handle attributes
                    if (!addedAttributes)
                    {
                        // Add the attribute header and close attributes
                        super.startElement("", "Attributes", "",
                                XmlUtils.EMPTY_ATTR);
                        attrHeader = (ElemNode) getCurrentNode();
                        attrHeader.setupAttributeHeader();
                        addedAttributes = true;
                    }

                    String attrQname = attr.getQName(i);
                    String attrNsURI = attr.getURI(i);
                    if (_ncNode != null && !StringUtils.isEmpty(attrNsURI))
                    {
                        NamespaceNode ns = _ncNode
                                .findNamespaceByUri(attrNsURI);
                        // An existing namespace for the URI wins; only an unknown URI is added,
                        // using the attribute's own prefix.
                        if (ns == null)
                        {
                            // The prefix from the attribute is used if a
                            // namespace for the prefix hasn't already been
                            // added
                            String prefix = XmlUtils.qNameToPrefix(attrQname);
                            _ncNode.addNamespace(prefix, attrNsURI);
                        }
                    }

                    super.startElement(attrNsURI, attrName, attrQname,
                            XmlUtils.EMPTY_ATTR);

                    ElemNode newAttr = (ElemNode) getCurrentNode();
                    newAttr.setElemType(ElemNode.ELEM_ATTRIBUTE);
                    newAttr.setStructNode(getStructNode());
                    if (_saveAttributeValuesAsDefault)
                    {
                        newAttr.setDefaultValue(attr.getValue(i));
                    }

                    // -1 means no minimum was configured, so the element's own occurrence setting
                    // is left alone.
                    if (_occurMinTimes != -1)
                    {
                        newAttr.setOccurMinTimes(_occurMinTimes);
                    }
                    super.endElement(attrNsURI, attrName, attrQname);
                }
            }
            if (addedAttributes)
            {
                // This pops back to the containing elem - no new stack entry
                // created
                super.endElement("", attrHeader.getName(), "");
                // Adding the attribute children may have changed the element's group and data
                // types, so the values saved before the loop are restored.
                newElem.setGroupType(saveGroupType);
                newElem.setDataType(saveDataType);
            }
        }

        if (_occurMinTimes != -1)
        {
            newElem.setOccurMinTimes(_occurMinTimes);
        }
        newElem.modified(2);

        if (_createDictionary)
        {
            // When the stack is one, whatever we've just created is the child
            // elem
            if (_structStack.size() == 1)
            {
                StackElem se = getTos();
                se._childElem = (ElemNode) _currentNode;
            }

            // This is only done when the root elem has not been already set
            if (_structNode.getRootElem() == null)
            {
                _structNode.setRootElem((ElemNode) _currentNode);
            }
            else
            {
                String structName = attr.getValue(STRUCT_NAME);
                String level = attr.getValue(DICT_LEVEL);
                String rootElemName = attr.getValue(ROOT_ELEM_NAME);

                // With no struct name attribute, the struct is named after the element.
                if (structName == null)
                    structName = newElem.getName();

                if (_log.isDebugEnabled())
                {
                    _log.debug("startElement level: " + level + " structName: "
                            + structName + " rootElemName: " + rootElemName);
                }

                boolean forceCreate = false;

                // Any non-empty value of this attribute turns on force create
                String force = attr.getValue(FORCE_CREATE);
                if (force != null && !force.equals(""))
                {
                    forceCreate = FORCE_CREATE_BOOL;
                    _log.debug("force create");
                }

                // A true result means the struct already exists and holds these children. Counting
                // this element as 1 skips everything nested inside it until its own end tag.
                if (dictCreateAndPush(level, structName, rootElemName,
                        forceCreate))
                {
                    _ignoreChildrenCount++;
                }
            }
        }
        else
        {
            if (_structNode.getRootElem() == null)
            {
                _structNode.setRootElem((ElemNode) _currentNode);
            }
        }

        if (_levelStack != null)
        {
            // Make sure slot _level + 1 exists, because endElement for this element reads index
            // _level after the increment. Example: at _level 0 with size 1, a slot is added (size
            // 2) and endElement later reads index 1.
            if (_levelStack.size() <= _level + 1)
            {
                _levelStack.add(new ElemNodeHolder());
            }
            ElemNodeHolder eh = _levelStack.get(_level);
            eh._elemNode = (ElemNode) _currentNode;
            _level++;
        }
    }

    protected void setElemProperty(ElemNode newElem, String attrName,
            String attrValue)
    {
        // The prefix is removed to get the property name, so "_osdtdescription" sets
        // "description".
        String propName = attrName
                .substring(ELEM_ATTR_PREFIX.length());

        Exception propEx = null;
        try
        {
            newElem.setProperty(propName, attrValue);
        }
        catch (Exception ex)
        {
            propEx = ex;
        }
        Object propVal = newElem.getProperty(propName);
        // A failure is either an exception or a non-null value the setter did not keep. It is
        // reported as a status item, and reading continues.
        if ((attrValue != null && propVal == null) || propEx != null)
        {
            if (_ec == null)
            {
                _log.warn(NLS.bind(Messages.StructReader_PropertyValue,
                        propName, attrValue), propEx);
                return;
            }
            StatusItemImpl re = _ec.getExecutionStatusInternal().addItem(
                    4,
                    2200);
            re.setException(propEx);
            re.setText(NLS.bind(Messages.StructReader_PropertyValue,
                    propName, attrValue));
            re.addNode(newElem);
        }
    }

    protected void setupName(BaseNode node, String namespace,
            String localname, String qname)
    {
        ElemNode elemNode = (ElemNode) node;
        if (isFixInvalidCharacters())
        {
            localname = elemNode.checkAndFixNameChars(localname);
        }
        try
        {
            elemNode.setNameAndNamespaceUri(localname, namespace);
        }
        catch (InvalidNameException ex)
        {
            // This kind of invalid name is tolerated
            if (ex.getReason() == 4)
            {
                return;
            }
            throw ex;
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * org.xml.sax.helpers.DefaultHandler#endElement
     * (java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String namespace, String localname, String type)
            throws org.xml.sax.SAXException
    {

        // Loop-skipped elements never touched _ignoreChildrenCount, so this check must come before
        // that one, matching the order in startElement.
        if (_detectLoopIgnoreCount > 0)
        {
            _detectLoopIgnoreCount--;
            return;
        }
        // The element that started the skip holds a count of 1. When the count drops back to 0,
        // that element falls through and is closed normally, because it was built in startElement.
        if (_ignoreChildrenCount > 0)
        {
            _ignoreChildrenCount--;
            if (_ignoreChildrenCount > 0)
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("endElem - ignored: " + localname
                            + " ignoreCount: " + _ignoreChildrenCount);
                }
                return;
            }
        }

        if (_levelStack != null)
        {
            // Clear the slot for this element's children, so the children of the next element at
            // this depth are not compared with the ones just closed.
            ElemNodeHolder eh = _levelStack.get(_level);
            eh._elemNode = null;
            _level--;
        }

        if (_testSetSequenceIdSize > 0)
        {
            ElemNode newElem = (ElemNode) getCurrentNode();
            if (newElem.getElemType() == ElemNode.ELEM_STANDARD)
            {
                // Test-only sequence id: the last N characters of the name. For example "item003"
                // with size 3 gives "003". A name shorter than N throws.
                newElem.setSequenceId(newElem.getName().substring(
                        newElem.getName().length() - _testSetSequenceIdSize));
            }
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("endElem: " + localname + " currentNode: "
                    + getCurrentNode());
        }

        StackElem se = null;

        if (_createDictionary)
        {
            se = getTos();

            if (_log.isDebugEnabled())
            {
                _log.debug("endElem: looking at: " + se);
            }

            if (se != null)
            {
                // The element in the enclosing struct that inherits from the top struct has ended,
                // so that level is finished. Returning without calling super leaves the node
                // position to the assignments below.
                if (se._childElem == getCurrentNode())
                {
                    _structStack.pop();

                    // Adjust the one that is now at top
                    se = getTos();
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("endElem: POP - new tos: " + se);
                    }

                    if (se != null)
                    {
                        // If the new top has unwound to its struct's root, continue from the
                        // linking element in the enclosing struct; otherwise stay at the element
                        // still open inside the struct.
                        if (se._thisStructElem == se._seStructNode
                                .getRootElem())
                        {
                            _currentNode = se._childElem;
                        }
                        else
                        {
                            _currentNode = se._thisStructElem;
                        }
                    }
                    if (_log.isDebugEnabled())
                    {
                        _log.debug("endElem: new currentNode "
                                + _currentNode + " struct: "
                                + (_currentNode != null ? ((ElemNode) _currentNode)
                                        .getStructNode().toString()
                                        : "null"));
                    }
                    return;
                }
                // Keep _thisStructElem aligned with the open element inside the struct as nested
                // elements close.
                se._thisStructElem = (ElemNode) se._thisStructElem
                        .getParentBaseNode();
                if (_log.isDebugEnabled())
                {
                    _log.debug("endElem: adjusted _thisStructElem " + se);
                }
            }

        }

        super.endElement(namespace, localname, type);

        // Leaving a struct's root element moves back to the element that links to it, so later
        // siblings go into the enclosing struct.
        if (se != null && _currentNode == se._seStructNode.getRootElem())
        {
            // We have encountered the root element inside the dictionary
            // The child belongs to the element in which its nested
            _currentNode = se._childElem;
            if (_log.isDebugEnabled())
            {
                _log
                        .debug("endElem: setting currentNode to childElem: "
                                + _currentNode);
            }
        }
    }

    /*
     * Adds a code value to the current element, appended after its existing
     * children
     */
    public void addCodeValue(String name, String desc)
    {
        ElemNode newNode = (ElemNode) _nodeType.createNode();

        // The group type is set to 0 on the parent.
        newNode.setElemType(ElemNode.ELEM_VALUE);
        newNode.setName(name);
        newNode.setDescription(desc);
        newNode.setStructNode(getStructNode());

        ((ElemNode) _currentNode).setGroupType(ElemNode.GROUP_NONE);

        // Insert this at the end always so that it doesn't affect the set
        // that is processed by code
        _currentNode.insert(newNode, _currentNode.getChildCount());
    }
}
