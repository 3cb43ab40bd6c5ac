/*
 * Binds an input and an output structure to two trees of map elements, and keeps the rep, rep
 * runtime, XML rep runtime and namespace delegate chosen for each side. Validation runs the output
 * then the input structure check, then the reference steps, expression parsing and checking, and
 * the doc ref fixes. It then records the incarnations of the map and its structures, so a later
 * call can skip the work and replay the cached status when nothing has changed. The class also
 * writes CSV exports and CSV diffs against another map, and imports and exports its properties
 * with upgrades keyed to the stored version number. It handles pasting or dropping a structure
 * onto the input or output tree, with undo and redo through tree actions.
 */
package com.valtano.transform.map;

import com.valtano.base.AppEditorHelper;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.BaseUtils;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PasteException;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.MapType;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCap;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.ValidateTypes;
import com.valtano.transform.doc.DocHelper;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeAdaptor;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.common.StatusItem;

/**
 * Per-side arrays use two index schemes: _lastValidateStructInc and _lastValidateStructResults use
 * index 1 for input and 2 for output and never use index 0, while _needsRootIoExpr uses 0 for
 * input and 1 for output.
 */
public class MapNodeImpl extends TransformMainNodeImpl implements MapNode
{
    private static final Logger _log = LoggerFactory.getLogger(MapNodeImpl.class);

    /**
     * Null until a structure is dropped or imported, and left unset when doImportProperties skips
     * structures. Assign it through setInputStructInternal so that the rep, the executable flag
     * and the user name stay in step.
     */
    protected StructNode _inputStruct;

    protected StructNode _outputStruct;

    /**
     * Kept apart from _inputStruct because doImportProperties reads it before deciding whether the
     * structure reference is imported at all, so the name survives even when the reference is
     * skipped.
     */
    protected String     _inputStructUserName;

    protected String     _outputStructUserName;

    // MapElemNode for the input struct
    protected MapElemNode _inputMapElem;

    /**
     * Root of the output map element tree; null when no output structure has a root element.
     */
    protected MapElemNode _outputMapElem;

    // True if the input struct is executable
    protected boolean    _inputStructIsExecutable;

    // True if the output struct is executable
    protected boolean    _outputStructIsExecutable;

    // Corresponds to RepNode.getTypeNumber()
    protected int        _inputRepNumber;

    /**
     * Zero means no rep is selected: setupOutputNamespace then does nothing, and
     * setOutputStructInternal falls back to the structure's default rep.
     */
    protected int        _outputRepNumber;

    // These are the runtime rep objects of the selected reps
    protected RepRuntime    _inputRepRuntime;

    /**
     * Runtime of _outputRep; setOutputRep replaces it, and setOutputRepRuntime can also set it
     * directly without touching the rep or its number.
     */
    protected RepRuntime    _outputRepRuntime;

    // These are used for namespace handling.
    // If the rep runtimes above are XML, then they ARE the above,
    // otherwise they come from the struct
    protected RepRuntime    _inputXmlRepRuntime;

    protected RepRuntime    _outputXmlRepRuntime;

    /**
     * Map that follows this one; it is exported by reference and reported by getReferencedNodes,
     * so moving its file rebinds it in referencedNodeMoved.
     */
    protected MapNode       _nextMap;

    /**
     * Copied from the structure in addStructToMap and then kept independently, so a later change
     * on the structure does not reach this map.
     */
    protected boolean    _inputShowOnlyVisibleElems;

    protected boolean    _outputShowOnlyVisibleElems;

    // The user selected folder to use for test run documents in the project
    protected IFolder      _inputDocFolder;

    /**
     * Null unless the user picked a folder; getDefaultDocFolder computes the folder used
     * otherwise.
     */
    protected IFolder      _outputDocFolder;

    protected boolean    _inputUseMapForDocs;

    protected boolean    _outputUseMapForDocs;

    protected boolean    _useStructValidation;

    protected boolean    _useOutputValidation;

    // Array of valuesets names
    protected List<String>     _valueSets;

    /**
     * Exported and imported together with _valueSets; a version below 10 gets fresh defaults from
     * createValueSetObjects.
     */
    protected Map<String, String> _valueSetKeys;

    // Namespace info for the input and output sides of this map
    protected NamespaceHolderDelegate _inputNsHolderDelegate;

    /**
     * Created fresh by addStructToMap and by doImportObjects; may be null before either runs,
     * which getElemQName handles.
     */
    protected NamespaceHolderDelegate _outputNsHolderDelegate;

    // Cached map runtime
    protected MapRuntime          _mapRuntime;

    // State used throughout exportToCsv processing
    protected int                 _csvPathColumns;

    /**
     * Set on both maps by exportToCsvDiff so that getExportWriter on either map returns the same
     * stream during the diff.
     */
    protected Writer              _exportWriter;

    // The reps selected for the input and output
    protected RepNode             _inputRep;

    /**
     * Selected output rep; null means getEffectiveOutputRep falls back to the structure's default
     * rep.
     */
    protected RepNode             _outputRep;

    // This contains the map elem reference nodes that are broken - there is
    // an entry in here for each one.
    protected Set<ExprMapElemRefNode> _invalidMapElemRefs;

    // Incarnation of the map when it was last validated
    protected int                 _lastValidateInc;

    // Incarnation of the corresponding struct
    protected int[]               _lastValidateStructInc;

    // Results of the last validation, null if no results, for the whole map and
    // for the
    // matching structures. length 3 because [1] is input and [2] is output.
    protected ExecutionStatusInternal      _lastValidateResults;

    /**
     * Indexed like _lastValidateStructInc; an entry is null when the last structure validation
     * left no non-transient status items.
     */
    protected ExecutionStatusInternal[] _lastValidateStructResults;

    // List of exprs that need to be added to the map after validation
    protected List<ExprAdd>    _exprsToAdd;

    // True once the expr trees have been parsed in validatePostReferences
    protected boolean            _hadInitialValidation;

    // True if structure validation reported problems or the map was imported
    // from an older version
    protected boolean            _needsRuntimeValidation;

    // True if the map needs to be initialized from its parent
    protected boolean            _needInitFromParent;

    // Used during export
    protected BaseNode           _pathPrefixInput;

    /**
     * Common root of the mapped output elements, live only while exportToCsv runs, so
     * getPathPrefix returns null outside an export.
     */
    protected BaseNode           _pathPrefixOutput;

    // Whether a root io expr is needed for the input and output map elems
    // 0 is input, 1 is output, this is modified during validation
    protected boolean[]          _needsRootIoExpr;

    // Structure validation options of an enclosing validation, added
    // to the options of a subtree validation
    protected int                _currentValidateParentOptions;

    /**
     * Cached answer of hasExternalJavaCalls; null means not yet computed, and modifiedSubclass
     * resets it to null on every modification.
     */
    private Boolean              _hasExternalJavaCalls;

    /**
     * Same bit as 0x100, which validateOptionsToString names VALIDATE_ONLY_SHOWN and which both
     * structure validations add to their options.
     */
    protected static final int      VAL_OPTIONS = 256;

    /**
     * Written by doExport; the import methods compare the stored version against thresholds 1, 5,
     * 7, 8, 10 and 11 to decide which properties and upgrades apply.
     */
    private static final int     CURRENT_VERSION = 11;

    /**
     * Set by doImportProperties and read again by doImportObjects, so properties must be imported
     * before objects.
     */
    private int                  _version;

    /**
     * Filled only when importing version 3 or below; doImportObjects turns it into an input doc
     * ref.
     */
    private String               _inputDoc;

    private String               _sampleOutputDoc;

    /**
     * Class for use in _exprsToAdd
     */
    static class ExprAdd
    {
        /**
         * Target element; processExprsToAdd drops the entry when this element has a parent map
         * element that is not a default value.
         */
        MapElemNode _mapElem;
        
        String _exprText;
        
        /**
         * Chooses which expression slot of the element setExprText fills, and is passed again to
         * setExprModifiedFromInherited.
         */
        int    _exprType;

        @Override
        public String toString()
        {
            return "ExprAdd: " + _mapElem + " expr (" + _exprType + "): " + _exprText;
        }
    } /* ExprAdd */

    public MapNodeImpl()
    {
        this(null);
    }

    public MapNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    /**
     * Resets the per-map state; the two validation arrays get length 3 so sides 1 and 2 can index
     * them directly.
     */
    public void initNodeState()
    {
        super.initNodeState();

        // Index 0 is the input side and index 1 the output side; validateExprTrees sets both to
        // true before each pass.
        _needsRootIoExpr = new boolean[2];

        _mapRuntime = null;
        _inputNsHolderDelegate = null;
        _outputNsHolderDelegate = null;

        // -1 marks the map as not yet validated; hasValidationWarnings ignores the map-level
        // result while it holds -1.
        _lastValidateInc = -1;

        // Only indexes 1 and 2 are reset to -1; index 0 keeps the default 0 and no code here reads
        // it.
        _lastValidateStructInc = new int[3];
        _lastValidateStructInc[1] = -1;
        _lastValidateStructInc[2] = -1;

        _lastValidateStructResults = new ExecutionStatusInternal[3];

        // A new map starts with one value set entry and no keys; doImportObjects calls this again
        // when the stored list is absent.
        createValueSetObjects();
    }

    protected void createValueSetObjects()
    {
        _valueSets = new ArrayList<>();
        _valueSets.add("");
        _valueSetKeys = new HashMap<>();
    }

    public String getRepositoryType()
    {
        return "Maps";
    }

    public BaseNode getMainNodeRoot()
    {
        return null;
    }

    public void setMainNodeRoot(BaseNode root)
    {
    }

    /**
     * Subclass hook. When it returns true, the stored version is at least 10 and neither structure
     * is executable, the structure references are not imported.
     */
    protected boolean skipStructsOnImport()
    {
        return false;
    }

    /**
     * The form class comes from the MapType registered for this runtime's capabilities and this
     * concrete class, and otherwise from the superclass.
     */
    public Class getFormClass()
    {
        MapType mt = MapType.getMapType((TransformCap) getRuntime().getCapabilities(), getClass());
        if (mt != null)
            return mt._formClass;

        return super.getFormClass();
    }

    /**
     * Adds the two structures, the next map and the files of the input doc refs, but only those
     * that are non-null; needSubreferences is only passed on to the superclass.
     */
    public void getReferencedNodes(Set set, boolean needSubreferences)
    {
        super.getReferencedNodes(set, needSubreferences);

        if (getInputStruct() != null)
            set.add(getInputStruct());

        if (getOutputStruct() != null)
            set.add(getOutputStruct());

        if (getNextMap() != null)
            set.add(getNextMap());

        // Add any referenced document files
        List<DocRefNode> docRefs = getDocRefs(DocRefNode.INPUT);
        // Only INPUT doc refs are examined here; a doc ref without a file is skipped.
        for (DocRefNode docRef : docRefs)
        {
            IFile file = docRef.getDocFile();
            if (file != null)
                set.add(file);
        }
    }

    /**
     * A null newFile for a sample data file means it was deleted, which is handled apart and
     * returns true. Otherwise each reference whose resource equals oldFile is rebound to the node
     * found for newFile, revalidation is requested, and false is returned.
     */
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        if (newFile == null && oldFile != null && DocHelper.isSampleDataFile(oldFile))
        {
            sampleDataFileDeleted(oldFile);
            return true;
        }

        // Doc refs are fixed before the structure is replaced, because fixDocRefsForMovedStruct
        // compares them against the old structure's doc refs.
        if (getInputStruct() != null && oldFile.equals(getInputStruct().getResource()))
        {
            // findMainNode may return null. The doc refs are then cleared, and
            // setInputStructInternal(null) drops the rep number or rep.
            StructNode struct = (StructNode) getRuntime().findMainNode(newFile);
            fixDocRefsForMovedStruct(getInputStruct(), struct);
            setInputStructInternal(struct);
        }
        if (getOutputStruct() != null && oldFile.equals(getOutputStruct().getResource()))
        {
            StructNode struct = (StructNode) getRuntime().findMainNode(newFile);
            fixDocRefsForMovedStruct(getOutputStruct(), struct);
            setOutputStructInternal(struct);
        }
        if (getNextMap() != null && oldFile.equals(getNextMap().getResource()))
        {
            setNextMap((MapNode) getRuntime().findMainNode(newFile));
        }

        getEditor().getDependencyManager().needsValidation(this);
        return false;
    }

    /**
     * A change in a referenced structure file discards that side's cached structure validation, so
     * the next validate checks it again; both namespace delegates are told about the file in any
     * case.
     */
    public void referencedNodeModified(IFile file)
    {

        if (getInputStruct() != null && file.equals(getInputStruct().getResource()))
            resetStructValidation(1);

        if (getOutputStruct() != null && file.equals(getOutputStruct().getResource()))
            resetStructValidation(2);

        if (_inputNsHolderDelegate != null)
            _inputNsHolderDelegate.makeInvalidForNamespaceContainer(file);

        if (_outputNsHolderDelegate != null)
            _outputNsHolderDelegate.makeInvalidForNamespaceContainer(file);
    }

    /**
     * Doc refs of this map that use the same document as the old struct's doc ref for their
     * element are changed to use the document of the new struct's doc ref (or none if there is no
     * new struct).
     */
    protected void fixDocRefsForMovedStruct(StructNode oldStruct, StructNode newStruct)
    {
        List docRefs = getDocRefs(0);
        for (Iterator it = docRefs.iterator(); it.hasNext();)
        {
            DocRefNode docRef = (DocRefNode) it.next();

            MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
            ElemNode elemNode = mapElem.getElemNode();
            // Doc refs whose map element has no structure element, or that have no document path,
            // cannot follow a structure and are left as they are.
            if (elemNode == null || docRef.getDocFullPath() == null)
                continue;

            // Example: the old structure's doc ref for the same doc type and element points at
            // document X, and this doc ref also points at X. It then takes the new structure's
            // document for that element, or null when there is none.
            DocRefNode oldStructDocRef = oldStruct
                    .getDocRef(docRef.getDocType(), elemNode);
            if (oldStructDocRef != null
                    && StringUtils.equals(docRef.getDocFullPath(), oldStructDocRef.getDocFullPath()))
            {
                // This doc ref follows the struct's doc ref
                DocRefNode newStructDocRef = null;
                if (newStruct != null)
                {
                    newStructDocRef = newStruct.getDocRef(docRef.getDocType(), elemNode);
                    docRef.setDocFullPath(newStructDocRef != null ? newStructDocRef.getDocFullPath() : (String) null);
                }
                else
                    docRef.setDocFullPath((String) null);

                if (_log.isDebugEnabled())
                    _log.debug("fixDocRefs: setting docRef: " + docRef + " to " + newStructDocRef);
            }
        }
    }

    /**
     * The side comes from the element, so refNode must be a MapElemNode or the cast fails.
     */
    public NamespaceHolderDelegate getNsHolderDelegate(NamespaceHolderElem refNode)
    {
        MapElemNode mapElemNode = (MapElemNode) refNode;
        if (mapElemNode.isInput())
            return _inputNsHolderDelegate;
        else
            return _outputNsHolderDelegate;
    }

    public int addElemNamespace(NamespaceNode nsNode, NamespaceHolderElem refNode)
    {
        return getNsHolderDelegate(refNode).addElemNamespace(nsNode);
    }

    public NamespaceNode getElemNamespace(NamespaceHolderElem refNode)
    {
        return getNsHolderDelegate(refNode).getElemNamespace(refNode);
    }

    public String getElemNamespaceUri(NamespaceHolderElem refNode, boolean ignoreDefault)
    {
        return getNsHolderDelegate(refNode).getElemNamespaceUri(refNode, ignoreDefault);
    }

    /**
     * With no delegate for that side, the local name is returned behind a fixed marker prefix
     * instead of throwing.
     */
    public String getElemQName(String localname, NamespaceHolderElem refNode)
    {
        NamespaceHolderDelegate nsHolder = getNsHolderDelegate(refNode);
        if (nsHolder != null)
            return nsHolder.getElemQName(localname, refNode);
        else
            return "?tracing?" + localname;
    }

    /**
     * Passes force true, so when no XML rep runtime is stored the structure's own XML rep runtime
     * is used.
     */
    public XmlRepRuntimeImpl getXmlRepRuntime(BaseNode refNode)
    {
        MapElemNode mapElemNode = (MapElemNode) refNode;
        if (mapElemNode.isInput())
            return (XmlRepRuntimeImpl) getInputXmlRepRuntime(true);
        else
            return (XmlRepRuntimeImpl) getOutputXmlRepRuntime(true);
    }

    public boolean isNeedsRootIoExpr(RuntimeElemNode elemNode)
    {
        if (((MapElemNode) elemNode).isInput())
            return _needsRootIoExpr[0];
        else
            return _needsRootIoExpr[1];
    }

    public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean needs)
    {
        if (((MapElemNode) elemNode).isInput())
            _needsRootIoExpr[0] = needs;
        else
            _needsRootIoExpr[1] = needs;
    }

    /**
     * Find a map elem given a path and a starting map elem to start from Will materialize any
     * missing elements
     * 
     * @param root
     *        may be relative
     * @param path
     *        a stringified path relative to the root
     */
    public MapElemNode findMapElemWithMaterialize(MapElemNode root, String path)
    {
        // The thread-local options make findChildByPath materialize missing structure elements.
        // The finally block always sets the options back to 0 and ends the allow section, even
        // when the lookup throws.
        try
        {
            MapElemNode.setThreadUiValidateOptions(MapNode.VALIDATE_MISSING_STRUCT_ELEM_ADD);
            MapElemNode.startCondValidateAllow();
            return (MapElemNode) root.findChildByPath(path);
        }
        finally
        {
            MapElemNode.endCondValidateAllow();
            MapElemNode.setThreadUiValidateOptions(0);

        }
    }

    // Find a map elem given an absolute path (starting with the in or out reference)
    public MapElemNode findMapElem(String path)
    {

        // The path must begin with INREF or OUTREF; the prefix selects the root and is cut off.
        // For example, INREF followed by a relative path is resolved from the input map element
        // with the materializing lookup.
        MapElemNode rootElem = null;
        int offset = 0;

        if (path.startsWith(ExprParser.INREF))
        {
            rootElem = getInputMapElem();
            offset = ExprParser.INREF.length();
        }
        else if (path.startsWith(ExprParser.OUTREF))
        {
            rootElem = getOutputMapElem();
            offset = ExprParser.OUTREF.length();
        }
        else
        {
            Util.impossible("No map elem reference type specified (in: or out:)");
        }

        return findMapElemWithMaterialize(rootElem, path.substring(offset));
    }

    /**
     * The input depth replaces the starting value whenever an input element exists, and the output
     * depth can only raise it. Example: a start of 5, input depth 3 and output depth 4 give 5,
     * then 3, then 4.
     */
    protected void calcPathColumns(int initColumns)
    {
        _csvPathColumns = initColumns;
        if (getInputMapElem() != null)
            _csvPathColumns = getInputMapElem().getMaxDepth();
        if (getOutputMapElem() != null)
        {
            int maxOutput = getOutputMapElem().getMaxDepth();
            if (maxOutput > _csvPathColumns)
                _csvPathColumns = maxOutput;
        }
    }

    public IFolder getDocFolder(DocRefNode docRef)
    {
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        if (mapElem.isInput())
            return _inputDocFolder;
        else
            return _outputDocFolder;
    }

    /**
     * The folder is Sample Data/Maps, then the map's path relative to the project root with its
     * first segment removed and passed through removeExtensionStatic, then _input or _output by
     * the side of the doc ref's element.
     */
    @Override
	public IFolder getDefaultDocFolder(DocRefNode docRef)
    {
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        String suffix;
        if (mapElem.isInput())
            suffix = "_input"; //$NON-NLS-1$
        else
            suffix = "_output"; //$NON-NLS-1$

        return ResourceHelper.getProjectFolder(getProjectNode(),
                new Path("Sample Data").append("Maps") //$NON-NLS-1$ //$NON-NLS-2$
                        .append(BaseTypeNode.removeExtensionStatic(
                                ResourceHelper.getProjectRootRelativePath(getProjectNode(), getResource().getProjectRelativePath(), getRuntime())
                                        .removeFirstSegments(1))
                                + suffix),
                getRuntime());
    }

    /**
     * Return the default rep to use
     */
    public RepNode getDefaultRep(DocRefNode docRef)
    {
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        if (mapElem.isInput())
            return getInputRep();
        else
            return getOutputRep();
    }

    /**
     * Validates the map first, then gathers input-output pairs and output elements that have no
     * input. It writes one header line, then rows from the input tree, then one row per
     * output-only element.
     */
    public void exportToCsv(Writer os) throws IOException
    {
        uiValidate(0);

        List<BaseNode> mappedInputElems = new ArrayList<>();
        List<BaseNode> mappedOutputElems = new ArrayList<>();
        List outputOnlyElems = new ArrayList();

        if (getInputMapElem() != null)
            getInputMapElem().getMappedElems(mappedInputElems, mappedOutputElems);

        if (getOutputMapElem() != null)
            getOutputMapElem().getNoInputMapElems(outputOnlyElems);

        // The output-only elements join the mapped outputs, so the common output prefix computed
        // next covers them too.
        mappedOutputElems.addAll(outputOnlyElems);

        try
        {
            // The prefixes are stored in fields so that element rows, through getPathPrefix, can
            // print paths relative to the common root; the finally block clears them even when a
            // write fails.
            BaseNode prefixInput = BaseUtils.findCommonRoot(mappedInputElems);
            BaseNode prefixOutput = BaseUtils.findCommonRoot(mappedOutputElems);

            // Make the paths relative to the start
            _pathPrefixInput = prefixInput;
            _pathPrefixOutput = prefixOutput;

            // Description columns are added to the header only for a side whose tree has
            // descriptions, and the same flags are passed to each row writer so that rows match
            // the header.
            boolean writeInputDescs = getInputMapElem() != null ? getInputMapElem().hasDescriptions() : false;
            boolean writeOutputDescs = getOutputMapElem() != null ? getOutputMapElem().hasDescriptions() : false;

            os.write(Messages.MapNodeImpl_InputMapElem + (writeInputDescs ? Messages.MapNodeImpl_Description : "") + Messages.MapNodeImpl_ExprTypeEtc //$NON-NLS-1$
                    + (writeOutputDescs ? Messages.MapNodeImpl_Description : "") //$NON-NLS-1$
                    + Messages.MapNodeImpl_MappingExpr);

            if (getInputMapElem() != null)
                getInputMapElem().exportToCsvWithExpr(os, writeInputDescs, writeOutputDescs);

            int len = outputOnlyElems.size();

            for (int i = 0; i < len; i++)
            {
                MapElemNode noInputElem = (MapElemNode) outputOnlyElems.get(i);
                noInputElem.exportOutputOnlyLineToCsv(os, 6, writeInputDescs,
                        writeOutputDescs);
            }
        }
        finally
        {
            _pathPrefixInput = null;
            _pathPrefixOutput = null;
        }
    }

    /**
     * The side value (1 input, 2 output) is ORed into the user data with VAL_MAP_DIFF, and the
     * shared column count makes both trees print paths with the same width.
     */
    protected void exportElemDiffs(final Writer os, MapElemNode mapElems1, MapElemNode mapElems2,
            int side) throws IOException
    {
        TransformCompareTreesContext context = new TransformCompareTreesContext();
        context._userData = ValidateTypes.VAL_MAP_DIFF | side;
        context._mapNode = this;
        context._totalPathCols = _csvPathColumns;

        context.compareSubTree(mapElems1, mapElems2);
    }

    /**
     * Nothing is written when neither map has elements on this side. Otherwise a title line names
     * the structure of each map present, and a compare runs only when both trees exist.
     */
    protected void exportMapElemDiffs(final Writer os, String title, final int side,
            MapElemNode mapElems1, MapElemNode mapElems2, StructNode struct1, StructNode struct2)
            throws IOException
    {
        if (mapElems1 == null && mapElems2 == null)
            return;

        os.write("\n"); //$NON-NLS-1$
        os.write(title);
        os.write(" " + Messages.MapNodeImpl_MapElems); //$NON-NLS-1$
        if (mapElems1 != null)
        {
            os.write(Messages.MapNodeImpl_Structure1);
            os.write(struct1.getIdentifyingPath());
        }
        if (mapElems2 != null)
        {
            os.write(Messages.MapNodeImpl_Structure2);
            os.write(struct2.getIdentifyingPath());
        }
        os.write("\n"); //$NON-NLS-1$
        if (mapElems1 != null && mapElems2 != null)
            exportElemDiffs(os, mapElems1, mapElems2, side);
        else if (mapElems1 != null)
            Util.implementmeDie();
        else if (mapElems2 != null)
            Util.implementmeDie();
    }

    /**
     * This map's column count is the starting value for the other map, and the other map's result
     * is copied back, so both use one width for the whole diff.
     */
    public void exportToCsvDiff(Writer os, BaseNode other) throws IOException
    {
        MapNodeImpl otherMap = (MapNodeImpl) other;

        calcPathColumns(0);
        otherMap.calcPathColumns(_csvPathColumns);

        _exportWriter = os;
        otherMap._exportWriter = os;

        _csvPathColumns = otherMap._csvPathColumns;

        os.write(Messages.MapNodeImpl_MapDiffs);
        os.write("Map1:,"); //$NON-NLS-1$
        os.write(getIdentifyingPath());
        os.write("\n"); //$NON-NLS-1$
        os.write("Map2:,"); //$NON-NLS-1$
        os.write(otherMap.getIdentifyingPath());
        os.write("\n"); //$NON-NLS-1$

        // Side 1 compares the input trees and side 2 the output trees, in that order.
        exportMapElemDiffs(os, Messages.MapNodeImpl_Input, 1,
                getInputMapElem(),
                otherMap.getInputMapElem(), getInputStruct(), otherMap.getInputStruct());

        exportMapElemDiffs(os, Messages.MapNodeImpl_Output, 2,
                getOutputMapElem(),
                otherMap.getOutputMapElem(), getOutputStruct(), otherMap.getOutputStruct());
    }

    public BaseNode getPathPrefix(boolean input)
    {
        if (input)
            return _pathPrefixInput;
        else
            return _pathPrefixOutput;
    }

    public void setPathPrefix(boolean input, BaseNode path)
    {
        if (input)
            _pathPrefixInput = path;
        else
            _pathPrefixOutput = path;
    }

    public MapRuntime getMapRuntime(RuntimeEngineInternal runtime)
    {
        return getMapRuntime(runtime, null);
    }

    /**
     * The lock makes the check and creation atomic per map. With an editor open the cached runtime
     * is dropped on every call, so a new one is built each time; without an editor it is built
     * once and kept until resetMapRuntime or a modification.
     */
    public MapRuntime getMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor)
    {

        synchronized (this)
        {
            if (getEditor() != null)
            {
                // Dont use the cached runtime in the editor
                _mapRuntime = null;
            }

            if (_mapRuntime != null)
                return _mapRuntime;

            _mapRuntime = createMapRuntime(runtime, adaptor);
            return _mapRuntime;
        }
    }

    public void resetMapRuntime()
    {
        synchronized (this)
        {
            _mapRuntime = null;
        }
    }

    /**
     * Subclasses supply the real runtime; this base version calls Util.impossible and returns
     * null.
     */
    protected MapRuntime createMapRuntime(RuntimeEngineInternal runtime, RuntimeAdaptor adaptor)
    {
        Util.impossible("Implement me in subclass");
        return null;
    }

    public MapNode getNextMap()
    {
        return _nextMap;
    }

    public void setNextMap(MapNode nextMap)
    {
        _nextMap = nextMap;
    }

    /** The next map is given by its path, e.g. /Project/Maps/Name */
    @Override
    protected Object propValueFromString(String propName, Class type, String value)
    {
        // Properties typed as MapNode are resolved from their full path string to the node; every
        // other type goes to the superclass.
        if (type == MapNode.class)
            return getRuntime().findMainNodeFullPath(value);
        return super.propValueFromString(propName, type, value);
    }

    public Writer getExportWriter()
    {
        return _exportWriter;
    }

    public boolean isNeedsRuntimeValidation()
    {
        return _needsRuntimeValidation;
    }

    /**
     * side is 1 for input and 2 for output; the next checkSkipStruct for that side returns false.
     */
    void resetStructValidation(int side)
    {
        _lastValidateStructInc[side] = -1;
        _lastValidateStructResults[side] = null;
    }

    /**
     * Returns true only when the structure still resolves to the same object and its incarnation
     * equals the recorded one; cached results are then appended. A null structure returns false
     * without side effects. A stale or replaced structure marks the map modified when a previous
     * incarnation was recorded.
     */
    protected boolean checkSkipStruct(StructNode structNode, int side,
            ExecutionStatusInternal results)
    {
        if (structNode == null)
            return false;

        // Here we take into account that the structure node may be deleted
        // out from under us.
        // Note that all we are checking for is the object matches the stored
        // name, not whether it is identical to the object in the model
        StructNode checkStruct = (StructNode) getRuntime().findMainNode(structNode.getProjectNode(),
                structNode.getIdentifyingPath());

        // An identity check: a structure reloaded as a new object with the same path counts as
        // changed.
        if (checkStruct != null && checkStruct == structNode)
        {
            if (_lastValidateStructInc[side] == checkStruct.getIncarnation())
            {
                // Same as last time - have nothing additional to do
                if (results != null && _lastValidateStructResults[side] != null)
                    results.add(_lastValidateStructResults[side]);
                return true;
            }
        }

        // Either the struct has changed or the pointer has changed,
        // the validation results are not valid
        if (_lastValidateStructInc[side] != -1)
        {
            // Mark the map as modified so it is revalidated
            modified(0);
        }
        return false;
    }

    public ExecutionStatus getLastValidatedResults()
    {
        return _lastValidateResults;
    }

    /**
     * A warning counts only when its cache entry is marked as validated (not -1) and its overall
     * severity is 2 or more; the input structure, the output structure and the map are checked in
     * that order.
     */
    public boolean hasValidationWarnings()
    {
        if (_lastValidateStructInc[1] != -1
                && _lastValidateStructResults[1] != null
                && _lastValidateStructResults[1].getOverallSeverity() >= 2)
            return true;

        if (_lastValidateStructInc[2] != -1
                && _lastValidateStructResults[2] != null
                && _lastValidateStructResults[2].getOverallSeverity() >= 2)
            return true;

        if (_lastValidateInc != -1
                && _lastValidateResults != null
                && _lastValidateResults.getOverallSeverity() >= 2)
            return true;

        return false;
    }

    /**
     * Check for the map has changed and if it hasn't, then also check for each of the referenced
     * structures for a change
     * 
     * @return True if the validation was skipped because there was no change
     */
    protected boolean skipValidation()
    {
        // Checks the map incarnation, then the input, then the output structure. Because
        // checkSkipStruct returns false for a null structure, a map lacking either structure never
        // skips, and the check can call modified(0) as a side effect.
        if (_lastValidateInc != getIncarnation())
            return false;

        if (!checkSkipStruct(_inputStruct, 1, null))
            return false;

        if (!checkSkipStruct(_outputStruct, 2, null))
            return false;

        // OK, no change to the map and not change to either structure
        return true;
    }

    /**
     * Copies validation statuses from the results to outputResults
     * 
     * @param results
     * @param outputResults
     */
    protected void copyValidationStatus(ExecutionStatusInternal results,
            ExecutionStatusInternal outputResults)
    {
        // Transient items, such as the root name warning set in validateStructure, are left out,
        // so cached results do not replay them.
        _log.debug("copyValidationStatus");

        // Copy the items from the results to keep across validations
        List<StatusItem> items = results.getStatusItems();
        if (items != null)
        {
            int len = items.size();
            for (int i = 0; i < len; i++)
            {
                StatusItemInternal si = (StatusItemInternal) items.get(i);
                // If it is transient, don't cache the results across
                // validations
                if (si.isTransient())
                    continue;
                outputResults.addItem(si);
            }
        }
    }

    /**
     * Structure incarnations are stored only for sides that actually ran, so a side skipped by
     * option 0x800 is checked again next time. The map-level cache ends as null when every item
     * was transient or none existed.
     */
    protected void updateLastIncarnations(ExecutionStatusInternal results,
            boolean inputStructValidated, boolean outputStructValidated)
    {
        if (results.getOverallSeverity() == 2)
            _lastValidateResults = null;

        _lastValidateInc = getIncarnation();
        if (getInputStruct() != null && inputStructValidated)
            _lastValidateStructInc[1] = getInputStruct().getIncarnation();
        if (getOutputStruct() != null && outputStructValidated)
            _lastValidateStructInc[2] = getOutputStruct().getIncarnation();
        _lastValidateResults = new ExecutionStatusImpl(getRuntime());
        copyValidationStatus(results, _lastValidateResults);
        if (_lastValidateResults.getStatusItems() == null)
            _lastValidateResults = null;
    }

    /**
     * Queues an expr to be set on a map elem by processExprsToAdd
     */
    public void addExprToProcess(MapElemNode mapElem, int exprType, String exprText)
    {
        // Entries are processed later, in arrival order, by processExprsToAdd; the queue is
        // created on first use.
        ExprAdd exprAdd = new ExprAdd();
        exprAdd._mapElem = mapElem;
        exprAdd._exprText = exprText;
        exprAdd._exprType = exprType;

        if (_exprsToAdd == null)
            _exprsToAdd = new ArrayList<>();

        _exprsToAdd.add(exprAdd);
    }

    /**
     * Each entry is removed before setExprText runs, so an entry queued again during processing is
     * a new item and the same one cannot loop. Parse errors become status items instead of
     * exceptions, and modified(0) runs once after the queue is empty, even if every entry was
     * skipped.
     */
    public void processExprsToAdd(ExecutionStatusInternal results)
    {
        if (_exprsToAdd == null || _exprsToAdd.isEmpty())
            return;

        while (!_exprsToAdd.isEmpty())
        {
            ExprAdd exprAdd = _exprsToAdd.get(0);

            if (_log.isDebugEnabled())
                _log.debug("processExprsToAdd: " + exprAdd);
            // Have to remove this first to prevent loops
            MapElemNode mapElem = exprAdd._mapElem;
            _exprsToAdd.remove(exprAdd);

            // Elements whose parent map element is not a default value are skipped without setting
            // the expression.
            if (mapElem.getParentMapElem() != null && !mapElem.getParentMapElem().isDefaultValue())
                continue;

            try
            {
                mapElem.setExprText(exprAdd._exprType, exprAdd._exprText);
                mapElem.setExprModifiedFromInherited(exprAdd._exprType, false);
            }
            catch (ExprParseException e)
            {
                mapElem.recordExprParseException(exprAdd._exprText, exprAdd._exprType,
                        106, e, results);
            }
        }
        modified(0);
    }

    /**
     * Goes through the expr trees for this map and validates them.
     * 
     * @param results
     */
    protected void validateExprTrees(ExecutionStatusInternal results, int userData)
    {
        // Skips when skipValidation finds nothing changed. Otherwise it clears the broken element
        // references so the pass rebuilds them, and validates each tree with the side bit (1
        // input, 2 output) ORed into the user data.
        _log.debug("validateExprTrees: " + this); //$NON-NLS-1$

        boolean doInput = _inputMapElem != null;
        boolean doOutput = _outputMapElem != null;

        if (skipValidation())
            return;

        setInvalidMapElemRefs(null);

        // After the initial validation reset the used state for all value exprs.
        if ((userData & MapElemNode.VALIDATE_USED) != 0)
        {
            // Used-state reset happens only when the caller passed VALIDATE_USED, which
            // validatePostReferences does after a full parse.
            if (doInput)
                _inputMapElem.resetUsedStateValueExpr(1);
            if (doOutput)
                _outputMapElem.resetUsedStateValueExpr(2);
        }

        if (doInput)
        {
            // Assume nothing is defined in parent map elems
            setNeedsRootIoExpr(_inputMapElem, true);
            // A fresh context per side keeps the side bits apart: the input pass gets userData | 1
            // and the output pass userData | 2.
            ValidateExprTreesContext context = new ValidateExprTreesContext();
            context._results = results;
            context._userData = userData | 1;

            _inputMapElem.validateExprTrees(context);
        }

        if (doOutput)
        {
            // Assume nothing is defined in parent map elems
            setNeedsRootIoExpr(_outputMapElem, true);

            ValidateExprTreesContext context = new ValidateExprTreesContext();
            context._results = results;
            context._userData = userData | 2;

            _outputMapElem.validateExprTrees(context);
        }
    }

    // Not internationalized
    public static String validateOptionsToString(int options)
    {
        // Only the bits 0x40, 0x80 and 0x100 are named, each with a leading space; for example
        // 0x1C0 yields all three names in that order, and other bits are ignored.
        StringBuffer sb = new StringBuffer();
        if ((options & 0x40) != 0)
            sb.append(" VALIDATE_MISSING_STRUCT_ELEM_ADD");
        if ((options & 0x80) != 0)
            sb.append(" VALIDATE_EXPAND_RECURSIVE");
        if ((options & 0x100) != 0)
            sb.append(" VALIDATE_ONLY_SHOWN");
        return sb.toString();
    }

    /**
     * This will validate a mapRoot against the structure elemRoot.
     */
    public void validateSubTree(final int uiValidateOptions, final ElemNode elemRoot,
            final MapElemNode mapRoot, final int side,
            final ExecutionStatusInternal results, final int maxDepth)
    {
        // Compares the structure element tree (original, read-only) with the map element tree
        // (derived) under a wait cursor. Any exception becomes a status item on the given side,
        // and the conditional validation sections are always closed in the finally block.
        getRuntime().showWaitCursorWhileProgress(new Runnable()
        {
            public void run(  )
            {
                try
                {
                    ElemNode.startCondValidateAllow();
                    MapElemNode.startCondValidateIgnore();

                    TransformCompareTreesContext context = new TransformCompareTreesContext()
                    {
                        /*
                         * Set up the origStack with the path from this map root to the top of the
                         * map
                         */
                        public void initOrigStack()
                        {
                            // Ancestors are collected from mapRoot's parent up to the root and
                            // then pushed in reverse. For root R > A > mapRoot, the list is [A, R]
                            // and R's element is pushed before A's; mapRoot's own element is not
                            // pushed.
                            List parents = new ArrayList();

                            MapElemNode mapElemLook = mapRoot;
                            while (!mapElemLook.isRoot())
                            {
                                mapElemLook = (MapElemNode) mapElemLook.getParentBaseNode();
                                parents.add(mapElemLook);
                            }

                            for (int i = parents.size() - 1; i >= 0; i--)
                            {
                                mapElemLook = (MapElemNode) parents.get(i);
                                if (mapElemLook.getElemNode() == null)
                                {
                                    Util.impossible("mapElemLook: " + mapElemLook
                                            + " has no struct elem");
                                }
                                _origStack.push(mapElemLook.getElemNode());
                            }
                        }

                        // Without VALIDATE_EXPAND_RECURSIVE in the combined options, re-entry into
                        // an original node is never reported.
                        protected boolean reenteredOrig(BaseNode origNode, BaseNode derivedRoot)
                        {
                            // Without VALIDATE_EXPAND_RECURSIVE there is no reentry check
                            if ((_mapStructValOptions & MapNode.VALIDATE_EXPAND_RECURSIVE) == 0)
                                return false;

                            if (((ElemNode) origNode).allowsRecursiveExpand()
                                    && (_mapStructValOptions & MapNode.VALIDATE_EXPAND_RECURSIVE) == 0)
                                return false;

                            return super.reenteredOrig(origNode, derivedRoot);
                        }
                    };
                    // The structure fills in its own context settings first, and the fields
                    // assigned after it override any it set.
                    elemRoot.getStructNode().setupValidationContext(context);
                    context._userData = ValidateTypes.VAL_MAP_STRUCT | side;
                    context._origUseReadOnly = true;
                    context._results = results;
                    context._mapNode = MapNodeImpl.this;
                    context._maxDepth = maxDepth;

                    // Include the validation options of an enclosing validation
                    context._mapStructValOptions = uiValidateOptions | _currentValidateParentOptions;
                    context._uiValidateOptions = uiValidateOptions;

                    _log.debug("validateSubTree");
                    context.compareSubTree(elemRoot, mapRoot);
                }
                catch (Exception ex)
                {
                    StatusItemInternal re = (StatusItemInternal) results.addItem(
                            64,
                            113, ex);
                    re.setSide(side & 3);
                    re.addNode(elemRoot.getStructNode());
                }
                finally
                {
                    MapElemNode.endCondValidateIgnore();
                    ElemNode.endCondValidateAllow();
                }
            }
        }, NLS.bind(Messages.MapNodeImpl_ValidatingStruct, elemRoot.getStructNode()),
                4 | ((uiValidateOptions & 0x420) != 0 ? 64 : 0));
    }

    /**
     * Returns the structure the caller should store, which may be the freshly resolved instance.
     * The finally block caches this side's non-transient results, so early returns for a missing
     * structure or a missing root are cached too.
     */
    protected StructNode validateStructure(int uiValidateOptions, StructNode structNode,
            MapElemNode mapRoot, int side, int depth, ExecutionStatusInternal results)
    {

        if (checkSkipStruct(structNode, side, results))
            return structNode;

        try
        {

            StructNode foundStructNode = null;
            // The structure is looked up again by project and path, so a deleted or replaced node
            // is not validated by mistake.
            if (structNode != null)
            {
                // We always have to find the struct, have to be sure we use the
                // correct one and also
                // it may have been deleted.
                foundStructNode = (StructNode) getRuntime().findMainNode(structNode.getProjectNode(),
                        structNode.getIdentifyingPath());
            }

            if (foundStructNode != null)
                structNode = foundStructNode;

            // If the structure is deleted OR NOT FOUND - for example it
            // may be a builtin that has not been added to the repository
            if (foundStructNode == null
                    || structNode == null
                    || structNode.isDeleted())
            {
                // Marks the whole map element tree as having no structure element, so the tree
                // reflects the missing structure.
                mapRoot.setStructElemExistsWithChildren(false, this);
                StatusItemImpl re = results.addItem(4,
                        104);
                re.setSide(side & 3);
                re.addNode(mapRoot);
                return structNode;
            }

            // If the structure has a problem, it may not have a root element
            structNode.validate(uiValidateOptions, results,
                    side == 1 ? 1 : 2);

            // The structure's own validate runs first because a structure with problems may have
            // no root element, which the next check reports.
            ElemNode elemRoot = structNode.getRootElem();
            if (elemRoot == null)
            {
                mapRoot.setStructElemExistsWithChildren(false, this);
                StatusItemImpl re = results.addItem(4,
                        100);
                re.setSide(side & 3);
                re.addNode(mapRoot);
                return structNode;
            }

            structNode.validateNamespaces(results);

            XmlRepRuntimeImpl xmlRepRuntime = null;
            NamespaceHolderDelegate nsHolderDelegate;
            RepRuntime repRuntime;
            // Side 1 selects the input delegate and runtimes and any other side selects the output
            // ones; each setup call also refreshes that side's rep from its stored number.
            if (side == 1)
            {
                setupInputNamespace(results);
                nsHolderDelegate = _inputNsHolderDelegate;
                xmlRepRuntime = (XmlRepRuntimeImpl) _inputXmlRepRuntime;
                repRuntime = getInputRepRuntime();
            }
            else
            {
                setupOutputNamespace(results);
                nsHolderDelegate = _outputNsHolderDelegate;
                xmlRepRuntime = (XmlRepRuntimeImpl) _outputXmlRepRuntime;
                repRuntime = getOutputRepRuntime();
            }

            // Fall back to the XML rep runtime of the struct
            if (xmlRepRuntime == null)
                xmlRepRuntime = structNode.getXmlRepRuntime(null);

            // A root name that differs from the structure's root is reported as a transient
            // warning, and the map root then takes over the element, name and description of the
            // structure root and is marked modified.
            if (!elemRoot.getName().equals(mapRoot.getName()))
            {
                StatusItemImpl re = results.addItem(2, 111);
                re.setTransient(true);
                re.setSide(side & 3);
                re.addNode(mapRoot);

                mapRoot.setElemNode(elemRoot);
                try
                {
                    mapRoot.setName(elemRoot.getNamespaceUri(), elemRoot.getLocalName());
                }
                catch (DesignException ex)
                {
                    re = (StatusItemImpl) results.addItem(4,
                            112, ex);
                    re.setSide(side & 3);
                    re.addNode(mapRoot);
                }
                mapRoot.setDescription(elemRoot.getDescription());
                mapRoot.modified(0);
            }

            // The root element must occur exactly once or be optional
            if (elemRoot.getOccurMaxTimes() != 1
                    || (elemRoot.getOccurMinTimes() != 1 && elemRoot.getOccurMinTimes() != 0))
            {
                // Example: occurrences min 1 max 1 or min 0 max 1 pass, while max 2 or min 2 add
                // an item against the structure's root element.
                StatusItemImpl error = results.addItem(4,
                        227);
                error.addNode(elemRoot);
            }

            // Only validate if some are listed
            if (nsHolderDelegate.hasNamespaces())
            {
                // With a null XML rep runtime, the first namespace check is skipped; reset of the
                // used flags still happens so unused namespaces show up after the subtree pass.
                if (xmlRepRuntime != null)
                    nsHolderDelegate.validateNamespaces(null, xmlRepRuntime);

                // Turn off the "used" flags so we can detect the unused ones
                nsHolderDelegate.resetAllUsed();
            }

            mapRoot.setStructElemExists(true);

            mapRoot.setupFromElemNode(this, elemRoot, results, side == 1, true);

            // A top-level call whose rep requires full map validation forces unlimited depth (-1)
            // and adds bit 0x200; otherwise the caller's depth is kept, as with 0 from
            // addStructToMap.
            if (repRuntime != null
                    && (uiValidateOptions & MapNode.VALIDATE_TOP_LEVEL) != 0
                    && repRuntime.requiresFullMapValidation())
            {
                depth = -1;
                uiValidateOptions |= 0x200;
            }
            validateSubTree(uiValidateOptions, elemRoot, mapRoot, side, results, depth);

            // The used flags were reset before the subtree pass, so any set now mark namespaces
            // the tree actually uses.
            if (nsHolderDelegate.hasNamespaces() && nsHolderDelegate.areAnyUsed())
            {
                // Namespaces are used but there is no XML rep runtime
                if (xmlRepRuntime == null)
                {
                    StatusItemInternal si = results.addItem(4,
                            408);
                    si.addNode(structNode);
                }
                else
                    nsHolderDelegate.validateNamespaces(results, xmlRepRuntime);
            }
            return structNode;
        }
        finally
        {
            _lastValidateStructResults[side] = new ExecutionStatusImpl(getRuntime());
            copyValidationStatus(results, _lastValidateStructResults[side]);
            if (_lastValidateStructResults[side].getStatusItems() == null)
                _lastValidateStructResults[side] = null;
        }
    }

    /**
     * Validate the namespace that is defined by the rep runtime.
     */
    protected void validateNamespaceRuntime(NamespaceHolderDelegate nsHolderDelegate,
            RepRuntime repRuntime)
    {
        // Only XML rep runtimes define namespaces; other runtimes and null are ignored. The null
        // results argument means no status items are recorded here.
        if (repRuntime instanceof XmlRepRuntimeImpl)
            nsHolderDelegate.validateNamespaces(null, (XmlRepRuntimeImpl) repRuntime);
    }

    // Define the rep or reset to default
    protected void setupInputNamespace(ExecutionStatusInternal results)
    {
        // Runs only when a rep number is stored and the structure exists and is not deleted. The
        // rep is looked up again by type number; when it is missing, setInputRep(null) also clears
        // the number, so later calls do nothing until a rep is chosen.
        if (_inputRepNumber != 0 && _inputStruct != null && !_inputStruct.isDeleted())
        {
            RepNode inputRep = _inputStruct.getRepByType(findType(_inputRepNumber));
            if (inputRep == null)
            {
                StatusItemInternal re = results.addItem(2,
                        110);
                re.setText(NLS.bind(Messages.MapNodeImpl_RepName, _inputRepNumber));
                re.setSide(1);
            }
            setInputRep(inputRep);
            // When the selected rep is not XML, the structure's default XML rep runtime is used
            // for namespaces.
            if (_inputRepRuntime instanceof XmlRepRuntimeImpl)
                _inputXmlRepRuntime = _inputRepRuntime;
            else
            {
                // This is the default rep from the struct
                _inputXmlRepRuntime = _inputStruct.getXmlRepRuntime(null);
            }
            validateNamespaceRuntime(_inputNsHolderDelegate, _inputXmlRepRuntime);
        }
    }

    /**
     * Output twin of setupInputNamespace, reporting a missing rep on side 2.
     */
    protected void setupOutputNamespace(ExecutionStatusInternal results)
    {
        if (_outputRepNumber != 0 && _outputStruct != null && !_outputStruct.isDeleted())
        {
            RepNode outputRep = _outputStruct.getRepByType(findType(_outputRepNumber));
            if (outputRep == null)
            {
                StatusItemInternal re = results.addItem(2,
                        110);
                re.setText(NLS.bind(Messages.MapNodeImpl_RepName, _outputRepNumber));
                re.setSide(2);
            }
            setOutputRep(outputRep);
            if (_outputRepRuntime instanceof XmlRepRuntimeImpl)
                _outputXmlRepRuntime = _outputRepRuntime;
            else
            {
                // This is the default rep from the struct
                _outputXmlRepRuntime = _outputStruct.getXmlRepRuntime(null);
            }
            validateNamespaceRuntime(_outputNsHolderDelegate, _outputXmlRepRuntime);
        }
    }

    /**
     * Returns true only when an input tree exists and bit 0x800 is clear. The structure's results
     * go into a separate status with the same causing activity, which is merged into results
     * afterwards, and validation runs at unlimited depth with 0x100 added.
     */
    protected boolean validateInputStructure(int options, ExecutionStatusInternal results)
    {
        if (_inputMapElem != null)
        {
            AppEditorHelper.reportProgress(NLS.bind(Messages.MapNodeImpl_ValidatingAgainstInputStruct, _inputStruct));
            if ((options & 0x800) == 0)
            {
                // Validation results for the structure
                ExecutionStatusInternal localResults = (ExecutionStatusInternal) getRuntime().createExecutionStatus();
                localResults.setCausingActivity(results.getCausingActivity());
                _inputStruct = validateStructure(options | 0x100,
                        _inputStruct, _inputMapElem, 1, -1, localResults);
                results.add(localResults);
                return true;
            }
        }
        return false;
    }

    /**
     * Output twin of validateInputStructure; it runs first in validateStructures.
     */
    protected boolean validateOutputStructure(int options, ExecutionStatusInternal results)
    {
        if (_outputMapElem != null)
        {
            AppEditorHelper.reportProgress(NLS.bind(Messages.MapNodeImpl_ValidatingAgainstOutputStruct, _outputStruct));
            if ((options & 0x800) == 0)
            {
                // Validation results for the structure
                ExecutionStatusInternal localResults = (ExecutionStatusInternal) getRuntime().createExecutionStatus();
                localResults.setCausingActivity(results.getCausingActivity());
                _outputStruct = validateStructure(options | 0x100,
                        _outputStruct, _outputMapElem, 2, -1, localResults);
                results.add(localResults);
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an array of validation executed: [0] is the execution status of the input validation,
     * [1] is the execution status of the output validation. Sets the needsRuntimeValidation flag
     * 
     * @param options
     *        validation options
     */
    protected boolean[] validateStructures(int options, ExecutionStatusInternal results)
    {

        // The output is validated before the input
        boolean outputValidationExecuted = validateOutputStructure(options, results);
        // The returned array is ordered input then output, although the output side is validated
        // first.
        boolean inputValidationExecuted = validateInputStructure(options, results);

        // The flag reflects the overall severity of everything in results, including any items
        // that were there before these structure checks.
        if (results.getOverallSeverity() >= 2)
            _needsRuntimeValidation = true;
        else
            _needsRuntimeValidation = false;

        return new boolean[] { inputValidationExecuted, outputValidationExecuted };
    }

    /**
     * Validates only the references if the 0x1000 option is set, otherwise the whole map
     */
    @Override
	public void doValidate(int options, BaseExecutionStatus baseEs)
    {
        // Bit 0x1000 limits the run to validateReferences, which does nothing in this base class;
        // any other value runs the full validate.
        ExecutionStatusInternal es = (ExecutionStatusInternal) baseEs;
        if ((options & 0x1000) != 0)
        {
            validateReferences(options, es);
        }
        else
        {
            validate(options, es);
        }
    }

    public void validate(ExecutionStatusInternal results)
    {
        validate(0, results);
    }

    /**
     * One of the very top level entry points into the validation of a map
     * 
     * @param uiValidateOptions
     *        validation options
     * @param results
     */
    public void validate(final int uiValidateOptions, final ExecutionStatusInternal results)
    {
        // Bit 1 forces a full run by clearing the map and both structure caches before the skip
        // check.
        _log.debug("validate: " + this + " STARTED ----------------------"); //$NON-NLS-1$ //$NON-NLS-2$

        int parsingState = getParsingState();

        // Ignore the last validate results and validate again
        if ((uiValidateOptions & 1) != 0)
        {
            _lastValidateInc = -1;
            resetStructValidation(1);
            resetStructValidation(2);
        }

        // The skip path replays the cached map results into the caller's status and does none of
        // the steps below.
        if (skipValidation())
        {
            if (_log.isDebugEnabled())
                _log.debug("validate: " + this + " SKIPPED - results: " + _lastValidateResults);
            if (_lastValidateResults != null)
                results.add(_lastValidateResults);
            return;
        }

        if (_log.isDebugEnabled())
            _log.debug(this + " Validate start");

        // Adding VALIDATE_TOP_LEVEL lets validateStructure switch to full-depth validation for
        // reps that need it.
        final int valOptions = uiValidateOptions | MapNode.VALIDATE_TOP_LEVEL;

        getRuntime().showWaitCursorWhileProgress(new Runnable()
        {
            public void run()
            {
                // Taken before deferred save mode starts, so it reflects whether the map was
                // already dirty and not already queued as a deferred save.
                boolean wasDirty = isDirty()
                        && !getRuntime().isDeferredSaveNode(MapNodeImpl.this);
                try
                {

                    getRuntime().startDeferredSaveMode(1);

                    MapElemNode.setThreadUiValidateOptions(valOptions);

                    if (_log.isDebugEnabled())
                        _log.debug(MapNodeImpl.this + " Validate structures start");

                    // The steps run in a fixed order, and updateLastIncarnations comes last, so
                    // the cached results include every item the earlier steps added.
                    boolean[] structValidationExecutionStatus = validateStructures(valOptions,
                            results);

                    if (_log.isDebugEnabled())
                        _log.debug(MapNodeImpl.this + " Validate references start");

                    validateReferences(valOptions, results);

                    if (_log.isDebugEnabled())
                        _log.debug(MapNodeImpl.this + " Validate post references start");

                    validatePostReferences(results);

                    if (_log.isDebugEnabled())
                        _log.debug(MapNodeImpl.this + " Validate doc refs start");

                    validateDocRefs();

                    _log.debug(MapNodeImpl.this + " Validate update last incarnations start");

                    updateLastIncarnations(results, structValidationExecutionStatus[0],
                            structValidationExecutionStatus[1]);
                }
                finally
                {
                    if (wasDirty)
                    {
                        // Need to do this before the deferred saves are processed
                        getRuntime().removeDeferredSaveNode(MapNodeImpl.this);
                    }

                    if (_log.isDebugEnabled())
                        _log.debug(MapNodeImpl.this + " Validate end deferred save processing start");

                    getRuntime().endDeferredSaveMode(null);

                    if (_log.isDebugEnabled())
                        _log.debug(MapNodeImpl.this + " Validate end deferred save processing end");

                    // The thread options end at 0 after a validation, whatever they were before.
                    MapElemNode.setThreadUiValidateOptions(0);
                }
            }
        }, Messages.MapNodeImpl_ValidatingMap,
                4 | ((valOptions & 0x20) != 0 ? 64 : 0));

        // When parsingState was 0 at the start, the cached map results are dropped, so later
        // skipped validations replay nothing.
        if (parsingState == 0)
            _lastValidateResults = null;

        // Bit 0x20 suppresses the editor refresh; beforeSave passes 32, which is this bit, so
        // saving does not refresh the tab.
        if ((uiValidateOptions & 0x20) == 0)
        {
            // Refresh the main node tab error icon
            if (getEditor() != null && getEditor().getCurrentMainNode() == this)
                getEditor().refreshCurrentMainNode();
        }

        _log.debug("validate: " + this + " COMPLETE ---------------------");

        _log.debug(this + " Validate end");
        return;
    }

    /**
     * Validate all the document references
     */
    protected void validateDocRefs()
    {
        // Each tree's doc refs are validated first, and then refs still without a file are filled
        // from the structures' documents.
        validateDocRefs(_inputMapElem, true);
        validateDocRefs(_outputMapElem, false);

        if (_inputStruct != null)
            addStructDocRefs(DocRefNode.INPUT);

        if (_outputStruct != null)
            addStructDocRefs(DocRefNode.OUTPUT);
    }

    /**
     * Resolve map references. This is here for subclasses, if appropriate
     */
    protected void validateReferences(int valOptions, ExecutionStatus results)
    {
    }

    /**
     * The output tree is parsed before the input tree, and both record problems in results.
     */
    public void parseExprTreesAfterImportSubclass(ExecutionStatusInternal results, int userData)
    {
        if (_outputMapElem != null)
            _outputMapElem.parseExprTreesAfterImport(results, null,
                    106);

        if (_inputMapElem != null)
            _inputMapElem.parseExprTreesAfterImport(results, null,
                    106);
    }

    /**
     * Validations that are done after the structure is imported and the exprs are compiled
     * 
     * @param results
     */
    protected void validatePostReferences(ExecutionStatus results)
    {

        // Queued expressions are applied first. A full parse of the expression trees runs on the
        // first pass or whenever either structure changed; because a null structure never counts
        // as unchanged, a map missing a structure parses on every run.
        int validateExprUserData = 0;

        processExprsToAdd((ExecutionStatusInternal) results);

        if (!_hadInitialValidation
                || !checkSkipStruct(getInputStruct(), 1, null)
                || !checkSkipStruct(getOutputStruct(), 2, null))
        {
            // Expression tree validation
            _log.debug("validateReferences: expr tree validation: " + this);
            AppEditorHelper.reportProgress(Messages.StandardMapNodeImpl_InitialValidationOfMapExprs);
            // results must be an ExecutionStatusImpl here, as these casts require.
            parseExprTreesAfterImport((ExecutionStatusImpl) results, null, 0);

            // VALIDATE_USED is set only after a full parse, so used-state resets happen only then.
            validateExprUserData |= MapElemNode.VALIDATE_USED;
            _hadInitialValidation = true;
        }
        else
            _log.debug("validateReferences: SKIPPED expr tree validation: " + this);

        // This can be executed over and over again
        AppEditorHelper.reportProgress(Messages.StandardMapNodeImpl_ValidationOfMapExprs);

        validateExprTrees((ExecutionStatusImpl) results,
                validateExprUserData);

        setNeedInitFromParent(false);
    }

    /**
     * Doc refs of the map without a document get the document of the corresponding struct doc ref
     */
    protected void addStructDocRefs(int type)
    {
        // Only doc refs with no file are filled, and only from a structure that exists, is not
        // deleted and has a document for the same element that exists on disk.
        List docRefs = getDocRefs(type);
        Iterator it = docRefs.iterator();
        while (it.hasNext())
        {
            DocRefNode docRef = (DocRefNode) it.next();
            if (docRef.getDocFile() != null)
                continue;

            MapElemNode mapElemNode = (MapElemNode) docRef.getElemNode();
            if (mapElemNode == null)
                continue;
            StructNode struct = docRef.getStructNode();
            if (struct != null && !struct.isDeleted())
            {
                // Find the corresponding struct document
                // The second parm is the elem node
                DocRefNode structDocRef = struct.getDocRef(0,
                        mapElemNode.getElemNode());

                if (structDocRef == null)
                    continue;

                IFile doc = structDocRef.getDocFile();
                if (doc != null && doc.exists())
                {
                    docRef.setDocFullPath(doc.getFullPath());
                }
            }
        }
    }

    /**
     * Binds a structure to one side: new namespace delegates, the structure itself, and a new map
     * element tree built from its root. It then validates that tree against the structure,
     * discarding the status, and validates the doc refs.
     */
    public void addStructToMap(StructNode structNode, boolean input)
    {
        if (_log.isDebugEnabled())
            _log.debug("addStructToMap: " + structNode);

        ElemNode elemNode = structNode.getRootElem();

        if (input)
        {
            _inputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _inputShowOnlyVisibleElems = structNode.isShowOnlyVisibleElems();
        }
        else
        {
            _outputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _outputShowOnlyVisibleElems = structNode.isShowOnlyVisibleElems();
        }

        // The results are thrown away
        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        int side;
        if (input)
        {
            // When a structure was already set, setInputStruct revalidates the map before the new
            // map element tree below is installed.
            setInputStruct(structNode);
            side = 1;
        }
        else
        {
            setOutputStruct(structNode);
            side = 2;
        }

        // If there is no element root we still set that there was
        // a reference to a structure
        MapElemNode mapElemNode = null;
        // A structure without a root element still becomes the side's structure, but the side's
        // map element is set to null and validation is skipped.
        if (elemNode != null)
        {
            BaseTypeNode partnerType = findType(NodeTypeNumbers.MAP_ELEM);
            mapElemNode = (MapElemNode) partnerType.createNode();

            mapElemNode.setupFromElemNode(this, elemNode, results, input, true);
        }
        // This makes the root elem exist
        if (mapElemNode != null)
            mapElemNode.setUsed(true);

        if (input)
            setInputMapElem(mapElemNode);
        else
            setOutputMapElem(mapElemNode);

        if (elemNode == null)
            // We have just a reference to the struct at this point,
            // it is invalid
            return;

        // Validate it to initialize everything
        int depth = 0;
        // Depth 0 limits the first pass unless the structure needs full map validation, in which
        // case -1 means unlimited.
        if (elemNode.getStructNode().requiresFullMapValidation())
            depth = -1;

        validateStructure(MapNode.VALIDATE_TOP_LEVEL, elemNode.getStructNode(), mapElemNode, side,
                depth, results);

        validateDocRefs();
    }

    /**
     * Add a builtin struct to the map
     * 
     * @param side
     *        true for input, false for output
     */
    public void addBuiltinStruct(final String structPath, final boolean side)
    {
        // Looks the structure up in the builtin project; the boolean named side is true for input.
        final RuntimeEngineInternal runtime = (RuntimeEngineInternal) getRuntime();
        final StructNode dpStruct = runtime.findStruct(runtime.getBuiltinProject(),
                structPath);
        if (dpStruct == null)
        {
            Util.impossible("BuiltIn structure: " + structPath + " is missing");
        }

        getRuntime().showWaitCursorWhile(new Runnable()
        {
            public void run()
            {
                addStructToMap(dpStruct, side);
            }
        }, 2);
    }

    /**
     * Used to force the map to be validated and all of the parameters to the map elem nodes updated
     * before the map is saved
     */
    @Override
	public void beforeSave()
    {
        // Passes 32 so the validation before saving runs without the editor tab refresh in
        // validate.
        super.beforeSave();

        uiValidate(32);

        if (_inputMapElem != null)
            _inputMapElem.beforeSave();
        if (_outputMapElem != null)
            _outputMapElem.beforeSave();
    }

    /**
     * Validates the map when it was created with children
     */
    @Override
	public void created(TreeActionCommon cAction)
    {
        // A map created with children is validated at once; an empty one is left until later.
        super.created(cAction);

        if (getChildCount() > 0)
        {
            uiValidate(0);
        }
    }

    /**
     * Without an editor there is no stored status to forget, so only the validation runs.
     */
    protected void validateAfterStructChange()
    {
        // Forces it to be revalidated (no editor, as on the command line: nothing is stored)
        if (getEditor() != null)
            getEditor().forgetExecStatus(this);

        uiValidate(0, this, 2);
    }

    public String getInputStructUserName()
    {
        return _inputStructUserName;
    }

    public String getOutputStructUserName()
    {
        return _outputStructUserName;
    }

    public StructNode getInputStruct()
    {
        return _inputStruct;
    }

    /**
     * A stored rep number survives a structure change, and setupInputNamespace later resolves it
     * on the new structure. Number 0 takes the new structure's default rep, and a null structure
     * with a nonzero number just clears the number.
     */
    protected void setInputStructInternal(StructNode argInputStruct)
    {
        this._inputStruct = argInputStruct;

        if (_inputRepNumber == 0)
        {
            if (_inputStruct != null)
                setInputRep(_inputStruct.getDefaultRep());
            else
                setInputRep(null);
        }
        else if (_inputStruct == null)
            _inputRepNumber = 0;

        if (_inputStruct != null && _inputStruct.isExecutable())
            _inputStructIsExecutable = true;
        else
            _inputStructIsExecutable = false;

        if (_inputStruct != null)
            _inputStructUserName = _inputStruct.getUserName();

        // Resetting the incarnation makes the next checkSkipStruct for side 1 fail, so the new
        // structure is validated.
        _lastValidateStructInc[1] = -1;
    }

    /**
     * Revalidation runs only when a structure was already set; the first assignment just records
     * it and notifies the dependency manager.
     */
    public void setInputStruct(StructNode argInputStruct)
    {
        StructNode oldStruct = _inputStruct;

        setInputStructInternal(argInputStruct);

        if (oldStruct != null)
        {
            _lastValidateStructInc[1] = -1;
            validateAfterStructChange();
        }

        if (getDependencyManager() != null)
            getDependencyManager().referencedFilesChanged(this);
    }

    public StructNode getOutputStruct()
    {
        return _outputStruct;
    }

    /**
     * Output twin of setInputStructInternal.
     */
    protected void setOutputStructInternal(StructNode argOutputStruct)
    {
        this._outputStruct = argOutputStruct;

        if (_outputRepNumber == 0)
        {
            if (_outputStruct != null)
                setOutputRep(_outputStruct.getDefaultRep());
            else
                setOutputRep(null);
        }
        else if (_outputStruct == null)
            _outputRepNumber = 0;

        if (_outputStruct != null && _outputStruct.isExecutable())
            _outputStructIsExecutable = true;
        else
            _outputStructIsExecutable = false;

        if (_outputStruct != null)
            _outputStructUserName = _outputStruct.getUserName();

        _lastValidateStructInc[2] = -1;
    }

    /**
     * Output twin of setInputStruct.
     */
    public void setOutputStruct(StructNode argOutputStruct)
    {
        StructNode oldStruct = _outputStruct;

        setOutputStructInternal(argOutputStruct);

        if (oldStruct != null)
        {
            _lastValidateStructInc[2] = -1;
            validateAfterStructChange();
        }

        if (getDependencyManager() != null)
            getDependencyManager().referencedFilesChanged(this);
    }

    public NamespaceHolderDelegate getInputNamespaceHolderDelegate()
    {
        return _inputNsHolderDelegate;
    }

    public void setInputNamespaceHolderDelegate(NamespaceHolderDelegate nsd)
    {
        _inputNsHolderDelegate = nsd;
    }

    public NamespaceHolderDelegate getOutputNamespaceHolderDelegate()
    {
        return _outputNsHolderDelegate;
    }

    public void setOutputNamespaceHolderDelegate(NamespaceHolderDelegate nsd)
    {
        _outputNsHolderDelegate = nsd;
    }

    public MapElemNode getInputMapElem()
    {
        return _inputMapElem;
    }

    public void setInputMapElem(MapElemNode argInputMapElem)
    {
        this._inputMapElem = argInputMapElem;
    }

    public MapElemNode getOutputMapElem()
    {
        return _outputMapElem;
    }

    public void setOutputMapElem(MapElemNode argOutputMapElem)
    {
        this._outputMapElem = argOutputMapElem;
    }

    /**
     * Falls back to the structure's default rep when none is selected, and to null when there is
     * no structure.
     */
    public RepNode getEffectiveInputRep()
    {
        if (_inputRep != null)
            return _inputRep;
        if (_inputStruct != null)
            return _inputStruct.getDefaultRep();

        return null;
    }

    public RepRuntime getEffectiveInputRepRuntime()
    {
        if (_inputRepRuntime != null)
            return _inputRepRuntime;
        if (_inputStruct != null)
            return _inputStruct.getEffectiveRepRuntime();

        return null;
    }

    /**
     * Returns the stored runtime with no fallback, unlike getEffectiveInputRepRuntime.
     */
    public RepRuntime getRuntimeInputRepRuntime()
    {
        return _inputRepRuntime;
    }

    public RepRuntime getInputRepRuntime()
    {

        return _inputRepRuntime;
    }

    public RepRuntime getOutputRepRuntime()
    {

        return _outputRepRuntime;
    }

    public RepRuntime getInputXmlRepRuntime()
    {
        return getInputXmlRepRuntime(false);
    }

    /**
     * With force, a missing stored XML runtime is replaced by the structure's own, without storing
     * it.
     */
    public RepRuntime getInputXmlRepRuntime(boolean force)
    {
        if (force && _inputXmlRepRuntime == null && _inputStruct != null)
            return _inputStruct.getXmlRepRuntime(null);

        return _inputXmlRepRuntime;
    }

    public RepRuntime getOutputXmlRepRuntime()
    {
        return getOutputXmlRepRuntime(false);
    }

    public RepRuntime getOutputXmlRepRuntime(boolean force)
    {
        if (force && _outputXmlRepRuntime == null && _outputStruct != null)
            return _outputStruct.getXmlRepRuntime(null);

        return _outputXmlRepRuntime;
    }

    public RepNode getInputRep()
    {
        return this._inputRep;
    }

    /**
     * @param inputRep
     *        rep to use
     */
    public void setInputRep(RepNode inputRep)
    {
        // Keeps the rep, its runtime and its number in step. The XML runtime is replaced only when
        // the new runtime is XML, so a non-XML rep keeps the previous XML runtime; null clears all
        // four fields.
        _inputRep = inputRep;
        if (_inputRep != null)
        {
            _inputRepRuntime = inputRep.getRepRuntime();
            _inputRepNumber = _inputRep.getTypeNumber();
            if (_inputRepRuntime instanceof XmlRepRuntimeImpl)
                _inputXmlRepRuntime = _inputRepRuntime;
        }
        else
        {
            _inputRepRuntime = null;
            _inputRepNumber = 0;
            _inputXmlRepRuntime = null;
        }
    }

    /**
     * Sets only the runtime; the rep, the rep number and the XML runtime stay as they were.
     */
    public void setInputRepRuntime(RepRuntime inputRep)
    {
        _inputRepRuntime = inputRep;
    }

    public void setInputXmlRepRuntime(RepRuntime inputRep)
    {
        _inputXmlRepRuntime = inputRep;
    }

    public RepNode getEffectiveOutputRep()
    {
        if (_outputRep != null)
            return _outputRep;
        if (_outputStruct != null)
            return _outputStruct.getDefaultRep();

        return null;
    }

    public RepRuntime getEffectiveOutputRepRuntime()
    {
        if (_outputRepRuntime != null)
            return _outputRepRuntime;
        if (_outputStruct != null)
            return _outputStruct.getEffectiveRepRuntime();

        return null;
    }

    public RepRuntime getRuntimeOutputRepRuntime()
    {
        return _outputRepRuntime;
    }

    public RepNode getOutputRep()
    {
        return this._outputRep;
    }

    /**
     * @param outputRep
     *        rep to use
     */
    public void setOutputRep(RepNode outputRep)
    {
        // Output twin of setInputRep.
        _outputRep = outputRep;
        if (_outputRep != null)
        {
            _outputRepRuntime = outputRep.getRepRuntime();
            _outputRepNumber = _outputRep.getTypeNumber();
            if (_outputRepRuntime instanceof XmlRepRuntimeImpl)
                _outputXmlRepRuntime = _outputRepRuntime;
        }
        else
        {
            _outputRepRuntime = null;
            _outputRepNumber = 0;
            _outputXmlRepRuntime = null;
        }
    }

    public void setOutputRepRuntime(RepRuntime outputRep)
    {
        _outputRepRuntime = outputRep;
    }

    public void setOutputXmlRepRuntime(RepRuntime outputRep)
    {
        _outputXmlRepRuntime = outputRep;
    }

    public Set<ExprMapElemRefNode> getInvalidMapElemRefs()
    {
        return _invalidMapElemRefs;
    }

    public void setInvalidMapElemRefs(Set<ExprMapElemRefNode> invalidMapElemRefs)
    {
        _invalidMapElemRefs = invalidMapElemRefs;
    }

    /**
     * The set is created on first use; validateExprTrees resets it to null before each pass.
     */
    public void addInvalidMapElemRef(ExprMapElemRefNode invalidMapElemRef)
    {
        if (_invalidMapElemRefs == null)
            _invalidMapElemRefs = new HashSet<>();
        _invalidMapElemRefs.add(invalidMapElemRef);
    }

    public void removeInvalidMapElemRef(ExprMapElemRefNode invalidMapElemRef)
    {
        if (_invalidMapElemRefs == null)
            return;
        _invalidMapElemRefs.remove(invalidMapElemRef);
    }

    public boolean isInputShowOnlyVisibleElems()
    {
        return _inputShowOnlyVisibleElems;
    }

    public void setInputShowOnlyVisibleElems(boolean show)
    {
        this._inputShowOnlyVisibleElems = show;
    }

    public boolean isOutputShowOnlyVisibleElems()
    {
        return _outputShowOnlyVisibleElems;
    }

    public void setOutputShowOnlyVisibleElems(boolean show)
    {
        this._outputShowOnlyVisibleElems = show;
    }

    public void setUseStructValidation(boolean structValidation)
    {
        _useStructValidation = structValidation;
    }

    public boolean isUseStructValidation()
    {
        return _useStructValidation;
    }

    public void setUseOutputValidation(boolean outputValidation)
    {
        _useOutputValidation = outputValidation;
    }

    public boolean isUseOutputValidation()
    {
        return _useOutputValidation;
    }

    public List<String> getValueSets()
    {
        return this._valueSets;
    }

    public void setValueSets(List<String> valueSets)
    {
        this._valueSets = valueSets;
    }

    public Map<String, String> getValueSetKeys()
    {
        return _valueSetKeys;
    }

    public void setValueSetKeys(Map<String, String> valueSetKeys)
    {
        this._valueSetKeys = valueSetKeys;
    }

    public IFolder getInputDocFolder()
    {
        return _inputDocFolder;
    }

    public void setInputDocFolder(IFolder inputDocFolder)
    {
        this._inputDocFolder = inputDocFolder;
    }

    public IFolder getOutputDocFolder()
    {
        return _outputDocFolder;
    }

    public void setOutputDocFolder(IFolder outputDocFolder)
    {
        this._outputDocFolder = outputDocFolder;
    }

    public boolean isInputUseMapForDocs()
    {
        return _inputUseMapForDocs;
    }

    public void setInputUseMapForDocs(boolean inputUseMapForDocs)
    {
        _inputUseMapForDocs = inputUseMapForDocs;
    }

    public boolean isOutputUseMapForDocs()
    {
        return _outputUseMapForDocs;
    }

    public void setOutputUseMapForDocs(boolean outputUseMapForDocs)
    {
        _outputUseMapForDocs = outputUseMapForDocs;
    }

    /**
     * The side comes from the doc ref's element, which must be a MapElemNode.
     */
    public boolean isUseMapForDocs(DocRefNode docRef)
    {
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        if (mapElem.isInput())
            return _inputUseMapForDocs;
        else
            return _outputUseMapForDocs;
    }

    public void setUseMapForDocs(DocRefNode docRef, boolean use)
    {
        MapElemNode mapElem = (MapElemNode) docRef.getElemNode();
        if (mapElem.isInput())
            setInputUseMapForDocs(use);
        else
            setOutputUseMapForDocs(use);
    }

    public void setNeedInitFromParent(boolean needInit)
    {
        _needInitFromParent = needInit;
    }

    public boolean isNeedInitFromParent()
    {
        return _needInitFromParent;
    }

    public boolean isAllowsInputStruct()
    {
        return true;
    }

    public boolean isAllowsOutputStruct()
    {
        return true;
    }

    public boolean isAllowsSelectInputDoc()
    {
        return true;
    }

    public boolean isAllowsSelectOutputDoc()
    {
        return true;
    }

    public boolean isAllowsShowInput()
    {
        return true;
    }

    public boolean isAllowsShowOutput()
    {
        return true;
    }

    /**
     * Return null if there is no output struct or no name could be determined
     */
    public String getTestRunName()
    {

        // Checked in order: no output structure gives null; an effective rep that does not support
        // documents gives its name; then the structure's non-document output name; and finally a
        // search of the output tree.
        if (getOutputStruct() == null)
            return null;

        RepNode rep = getEffectiveOutputRep();

        if (rep != null)
            if (!rep.isSupportsDocuments())
                return rep.getName();
        String name = getOutputStruct().producesNonDocumentOutput();
        if (name != null)
            return name;

        return searchForTestRunName(getOutputMapElem());
    }

    /**
     * Searches the tree depth first in pre-order and returns the first name found. An element
     * whose effective io rep does not support documents gives the rep name, and an io function
     * that writes externally gives a fixed message.
     */
    protected String searchForTestRunName(MapElemNode mapElem)
    {
        // Just need the runtime rep
        RepRuntime rep = mapElem.getEffectiveIoRep(0, true);
        if (rep != null)
        {
            if (!rep.isSupportsDocuments())
                return rep.getName();

            // Check whether the io function writes externally
            ExprNode ioExpr = mapElem.getExpr(ElemNode.IO_EXPR);
            // Reached only when the element has an io rep, and it assumes that the element's
            // IO_EXPR exists and its function is an IoNode.
            IoNode ioNode = (IoNode) ioExpr.getFunc();
            if (ioNode.isWriteExternal())
                return Messages.MapNodeImpl_ExternalOutput;

        }

        // Search the children
        String testRunName = null;
        int len = mapElem.getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            testRunName = searchForTestRunName((MapElemNode) mapElem.getReadOnlyChildAt(i));
            if (testRunName != null)
                return testRunName;
        }

        return null;
    }

    @Override
	public void doOpen()
    {
        // With an editor, a side whose tree exists but whose structure is missing asks the user
        // for one and drops that side's cache; the map is then validated before the superclass
        // opens it.
        if (getEditor() != null)
        {
            if (getInputStruct() == null && getInputMapElem() != null)
            {
                ((RuntimeEditor) getEditor()).askMapStruct(this, true);

                _lastValidateStructInc[1] = -1;
            }
            if (getOutputStruct() == null && getOutputMapElem() != null)
            {
                ((RuntimeEditor) getEditor()).askMapStruct(this, false);

                _lastValidateStructInc[2] = -1;
            }
        }

        uiValidate(0);
        super.doOpen();
    }

    public void doClose()
    {
        // Only the map-level results are dropped; the incarnation and structure caches stay as
        // they were.
        _lastValidateResults = null;
    }

    @Override
	protected void modifiedSubclass(int options)
    {
        // Any modification invalidates the map-level validation cache, the cached runtime and the
        // external Java calls answer; the structure caches are left alone.
        _lastValidateInc = -1;

        resetMapRuntime();

        _hasExternalJavaCalls = null;
    }

    /**
     * A copy onto a map ref header becomes transfer action 2
     */
    public int getPreferredTransferAction(IBaseTree tree, int transferAction, BaseNode targetNode)
    {

        // A transfer with bit 1 set onto a map ref header becomes 2; for example 3 becomes 2,
        // while 2 stays 2 and other targets keep the original value.
        if (targetNode instanceof MapRefHeaderNode)
        {
            if ((transferAction & 1) != 0)
                return 2;
        }

        return transferAction;
    }

    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
            throws PasteException
    {
        // Once a side has a structure, only an equal structure may be pasted onto that side's
        // tree; other trees and non-structure nodes are not checked here.
        super.allowsPaste(tree, pasteCandidate, transferAction);

        // Only check for structures
        if (!(pasteCandidate instanceof StructNode))
            return;

        // If a structure is already defined for the input or output,
        // only that same structure may be pasted there again

        if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN
                && getInputStruct() != null
                && !getInputStruct().equals(pasteCandidate))
            throw new PasteException(Messages.MapNodeImpl_AStructMayNotBePastedHere);

        if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_OUT
                && getOutputStruct() != null
                && !getOutputStruct().equals(pasteCandidate))
            throw new PasteException(Messages.MapNodeImpl_AStructMayNotBePastedHere);

    }

    @Override
	protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode, int transferAction,
            int position, String newName, TreeActionComposite outerCAction)
            throws PasteException
    {

        _log.debug("doPasteSubclass: " + tree + " node: " + sourceNode);

        // Outside the input and output trees, structs may not be pasted
        if (tree.getType() != RuntimeEditor.TREE_TYPE_MAPELEM_IN
                && tree.getType() != RuntimeEditor.TREE_TYPE_MAPELEM_OUT)
        {
            // Outside the input and output trees, structures are refused and every other node uses
            // the superclass paste.
            if (sourceNode.getTypeNumber() == NodeTypeNumbers.STRUCT)
                throw new PasteException(Messages.MapNodeImpl_AStructMayNotBePastedHere);
            super.doPasteSubclass(tree, sourceNode, transferAction, position, newName,
                    outerCAction);
            return;
        }

        if (!(sourceNode instanceof StructNode))
            throw new PasteException(Messages.MapNodeImpl_OnlyStructsMayBePastedHere);

        StructNode structSourceNode = (StructNode) sourceNode;

        ElemNode rootElem = structSourceNode.getRootElem();
        if (rootElem == null)
            throw new PasteException(Messages.MapNodeImpl_StructNeedsRoot, true);

        String label = ""; //$NON-NLS-1$

        if (!getRuntime().isSuppressGuiUpdate())
            label = NLS.bind(Messages.MapNodeImpl_DropStruct, structSourceNode, tree.getName());
        
        // The drop runs as a tree action so it can be undone; it joins the outer composite when
        // one is given.
        TransformTreeAction action = new TransformTreeAction(label,
                TransformTreeActions.DROP_STRUCT_TO_IO, tree, getEditor());
        if (outerCAction != null)
            outerCAction.add(action);

        action.setSourceNode(structSourceNode);
        action.setTargetNode(this);

        action.setTransferAction(2);

        action.doAction();
    }

    @Override
	public void doAction(TreeAction action)
    {
        // On redo the action already holds the map element tree made the first time, which is
        // reinstalled; otherwise the structure is added fresh and its new tree is stored in the
        // action for later redo.
        _log.debug("doAction: " + action);

        IBaseTree tree = action.getTree();

        switch (action.getAction())
        {

        case TransformTreeActions.DROP_STRUCT_TO_IO:
            StructNode structSourceNode = (StructNode) action.getSourceNode();

            MapElemNode newMapElem = (MapElemNode) action.getNewNode();
            // A redo is recognised when the stored element tree belongs to the structure being
            // dropped.
            if (isRedoStructDrop(newMapElem, structSourceNode))
            {
                // Just have to redo the referenced node
                if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN)
                {
                    setInputMapElem(newMapElem);
                    setInputStruct(newMapElem.getElemNode().getStructNode());
                }
                else
                {
                    setOutputMapElem(newMapElem);
                    setOutputStruct(newMapElem.getElemNode().getStructNode());
                }
            }
            else
            {

                if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN)
                {
                    addStructToMap(structSourceNode, true);
                    action.setNewNode(getInputMapElem());
                }
                else
                {
                    addStructToMap(structSourceNode, false);
                    action.setNewNode(getOutputMapElem());
                }
            }

            getEditor().refreshCurrentMainNode();
            break;

        default:

            super.doAction(action);
            break;
        }
    }

    private boolean isRedoStructDrop(MapElemNode newMapElem, StructNode structSourceNode)
    {
        if (newMapElem == null || newMapElem.getElemNode() == null)
            return false;

        return Objects.equals(newMapElem.getElemNode().getStructNode(), structSourceNode);
    }

    @Override
	public void undoAction(TreeAction action)
    {

        // Undo clears the side's element tree and then its structure; since a structure was set,
        // setInputStruct or setOutputStruct revalidates the map.
        IBaseTree tree = action.getTree();
        switch (action.getAction())
        {

        case TransformTreeActions.DROP_STRUCT_TO_IO:
            if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN)
            {
                setInputMapElem(null);
                setInputStruct(null);
            }
            else
            {
                setOutputMapElem(null);
                setOutputStruct(null);
            }
            getEditor().refreshCurrentMainNode();
            break;

        default:
            super.undoAction(action);
            break;
        }
    }

    @Override
	public Object cloneNode(int reason)
    {
        // The element trees are cloned separately from the node itself; their parents are set to
        // the new map in postCloneFixup.
        MapNodeImpl mapNew = (MapNodeImpl) super.cloneNode(reason);

        // Clone the children
        if (_inputMapElem != null)
            mapNew._inputMapElem = (MapElemNode) _inputMapElem.cloneTree(reason);
        if (_outputMapElem != null)
            mapNew._outputMapElem = (MapElemNode) _outputMapElem.cloneTree(reason);

        return mapNew;
    }

    @Override
	public void postCloneFixup(BaseNode newReposNode, int level)
    {
        // The map elems need their parents fixed up
        if (_inputMapElem != null)
            _inputMapElem.postCloneFixup(this, 0);

        if (_outputMapElem != null)
            _outputMapElem.postCloneFixup(this, 0);

        super.postCloneFixup(this, level);
    }

    /**
     * Need to fix up the struct references for the new project
     */
    @Override
	public void setProjectNode(IProject project)
    {
        // Structure references are re-resolved for the new project, and each setter revalidates
        // when that side had a structure.
        super.setProjectNode(project);

        setInputStruct((StructNode) fixReferenceForThisProject(_inputStruct));
        setOutputStruct((StructNode) fixReferenceForThisProject(_outputStruct));
    }

    public boolean hasExternalJavaCalls()
    {
        // Computed once from whichever trees exist and cached until the next modification.
        if (_hasExternalJavaCalls != null)
            return _hasExternalJavaCalls;

        if (_inputMapElem == null)
        {
            if (_outputMapElem == null)
                _hasExternalJavaCalls = false;
            else
                _hasExternalJavaCalls = _outputMapElem.hasExternalJavaCalls();
        }
        else
        {
            if (_outputMapElem == null)
                _hasExternalJavaCalls = _inputMapElem.hasExternalJavaCalls();
            else
                _hasExternalJavaCalls = (_inputMapElem.hasExternalJavaCalls()
                        || _outputMapElem.hasExternalJavaCalls());
        }
        return _hasExternalJavaCalls;
    }

    @Override
	public void doExport(ImportExportContext context) throws IOException
    {
        // Always writes CURRENT_VERSION. The property names here must match those read by
        // doImportProperties and doImportObjects.
        final int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.MAP, version);

        context.exportPropByRef(_inputStruct, "inStruct"); //$NON-NLS-1$
        context.exportPropByRef(_outputStruct, "outStruct"); //$NON-NLS-1$
        context.exportObject(_inputMapElem, "inputMapElem"); //$NON-NLS-1$
        context.exportObject(_outputMapElem, "outputMapElem"); //$NON-NLS-1$

        // Zero rep numbers are not written at all.
        if (_inputRepNumber != 0)
            context.exportPropInt(_inputRepNumber, INPUTREP);
        if (_outputRepNumber != 0)
            context.exportPropInt(_outputRepNumber, OUTPUTREP);

        if (_inputNsHolderDelegate != null)
            _inputNsHolderDelegate.doExport(context, "inputNsList"); //$NON-NLS-1$
        if (_outputNsHolderDelegate != null)
            _outputNsHolderDelegate.doExport(context, "outputNsList"); //$NON-NLS-1$

        context.exportPropByRef(_nextMap, NEXTMAP);

        context.exportPropBoolean(_inputShowOnlyVisibleElems, INPUTSHOW_ONLY_VISIBLE_ELEMS);
        context.exportPropBoolean(_outputShowOnlyVisibleElems, OUTPUTSHOW_ONLY_VISIBLE_ELEMS);

        // Folders are stored as portable full paths and read back by doImportProperties through
        // the workspace root.
        if (_inputDocFolder != null)
        {
            // We use portable to get rid of windows slashes
            String docFolderStr = _inputDocFolder.getFullPath().toPortableString(); 
            context.exportPropString(docFolderStr, INPUT_DOC_FOLDER);
        }

        if (_outputDocFolder != null)
        {
            // We use portable to get rid of windows slashes
            String docFolderStr = _outputDocFolder.getFullPath().toPortableString(); 
            context.exportPropString(docFolderStr, OUTPUT_DOC_FOLDER);
        }

        context.exportPropBoolean(_inputUseMapForDocs, INPUT_USE_MAP_FOR_DOCS);
        context.exportPropBoolean(_outputUseMapForDocs, OUTPUT_USE_MAP_FOR_DOCS);

        context.exportPropBoolean(_useStructValidation, USE_STRUCT_VALIDATION);
        context.exportPropBoolean(_useOutputValidation, USE_OUTPUT_VALIDATION);

        context.exportObject(_inputRepRuntime, "inputRepRuntime"); //$NON-NLS-1$
        context.exportObject(_outputRepRuntime, "outputRepRuntime"); //$NON-NLS-1$

        context.exportListOfStrings(_valueSets, "valueSets"); //$NON-NLS-1$
        context.exportMapOfStrings(_valueSetKeys, "valueSetKeys"); //$NON-NLS-1$

        context.exportObject(_inputXmlRepRuntime, "inputXmlRepRuntime"); //$NON-NLS-1$
        context.exportObject(_outputXmlRepRuntime, "outputXmlRepRuntime"); //$NON-NLS-1$

        context.exportPropBoolean(_inputStructIsExecutable, "inputStructIsExecutable"); //$NON-NLS-1$
        context.exportPropBoolean(_outputStructIsExecutable, "outputStructIsExecutable"); //$NON-NLS-1$

        context.exportPropString(_inputStructUserName, "inputStructUserName"); //$NON-NLS-1$
        context.exportPropString(_outputStructUserName, "outputStructUserName"); //$NON-NLS-1$

        // The superclass export runs after the map's own properties and objects.
        super.doExport(context);
    }

    @Override
	public void doImportProperties(ImportExportContext context) throws IOException
    {
        // The version is read first, because every later choice depends on it.
        _version = context.importVersion(NodeTypeNumbers.MAP, CURRENT_VERSION);

        // The executable flags and user names are read before the structures, since the skip
        // decision below needs the flags.
        _inputStructIsExecutable = context.importPropBoolean("inputStructIsExecutable"); //$NON-NLS-1$
        _outputStructIsExecutable = context.importPropBoolean("outputStructIsExecutable"); //$NON-NLS-1$

        _inputStructUserName = context.importPropString("inputStructUserName"); //$NON-NLS-1$
        _outputStructUserName = context.importPropString("outputStructUserName"); //$NON-NLS-1$

        boolean skipStructs = false;
        // Example: version 10, a subclass that skips structures, and both flags false mean the
        // structure references are not read and only the stored user names remain.
        if (_version >= 10 && skipStructsOnImport() && !_inputStructIsExecutable
                && !_outputStructIsExecutable)
        {
            skipStructs = true;
        }

        if (!skipStructs)
        {
            _inputStruct = (StructNode) context.importPropByRef("inStruct", //$NON-NLS-1$
                    NodeTypeNumbers.STRUCT);
            _outputStruct = (StructNode) context.importPropByRef("outStruct", //$NON-NLS-1$
                    NodeTypeNumbers.STRUCT);

            if (_inputStruct != null)
                _inputStructUserName = _inputStruct.getUserName();
            if (_outputStruct != null)
                _outputStructUserName = _outputStruct.getUserName();
        }

        // Version 8 and later store rep numbers as integers; older versions store type names,
        // which getOldType maps to numbers.
        if (_version >= 8)
        {
            _inputRepNumber = context.importPropInt(INPUTREP);
            _outputRepNumber = context.importPropInt(OUTPUTREP);
        }
        else
        {
            String typeStr = context.importPropString(INPUTREP);
            if (typeStr != null)
                _inputRepNumber = context.getRuntime().getOldType(typeStr).getTypeNumber();
            typeStr = context.importPropString(OUTPUTREP);
            if (typeStr != null)
                _outputRepNumber = context.getRuntime().getOldType(typeStr).getTypeNumber();
        }

        _inputShowOnlyVisibleElems = context.importPropBoolean(INPUTSHOW_ONLY_VISIBLE_ELEMS);
        _outputShowOnlyVisibleElems = context.importPropBoolean(OUTPUTSHOW_ONLY_VISIBLE_ELEMS);

        // These are no longer used but are retained for backward compatibility
        if (_version <= 3)
        {
            // These values are only read for version 3 or below and become doc refs in
            // doImportObjects.
            _inputDoc = context.importPropString("inputDoc"); //$NON-NLS-1$
            _sampleOutputDoc = context.importPropString("sampleOutputDoc"); //$NON-NLS-1$
        }

        // Added in version 7
        if (_version >= 7)
            _nextMap = (MapNode) context.importPropByRef(NEXTMAP, NodeTypeNumbers.MAP);

        String docFolderStr = context.importPropString(INPUT_DOC_FOLDER);
        if (docFolderStr != null)
            _inputDocFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(new Path(docFolderStr));

        docFolderStr = context.importPropString(OUTPUT_DOC_FOLDER);
        if (docFolderStr != null)
            _outputDocFolder = ResourcesPlugin.getWorkspace()
                    .getRoot().getFolder(new Path(docFolderStr));

        _inputUseMapForDocs = context.importPropBoolean(INPUT_USE_MAP_FOR_DOCS);
        _outputUseMapForDocs = context.importPropBoolean(OUTPUT_USE_MAP_FOR_DOCS);

        _useStructValidation = context.importPropBoolean(USE_STRUCT_VALIDATION);
        _useOutputValidation = context.importPropBoolean(USE_OUTPUT_VALIDATION);

        // Versions below 10 always get _needsRuntimeValidation set to true.
        if (_version < 10)
        {
            // We always revalidate older maps
            _needsRuntimeValidation = true;
        }

        super.doImportProperties(context);
    }

    @Override
	public void doImportObjects(ImportExportContext context) throws IOException
    {
        // Added in 1
        if (_version >= 1)
        {
            // Versions below 1 store no element trees, so both fields stay unset.
            _inputMapElem = (MapElemNode) context.importObject("inputMapElem"); //$NON-NLS-1$
            _outputMapElem = (MapElemNode) context.importObject("outputMapElem"); //$NON-NLS-1$
        }

        // Added in 5
        if (_version >= 5)
        {
            // Each side always gets a namespace delegate, loaded from the stream for version 5 and
            // later and empty otherwise.
            _inputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _inputNsHolderDelegate.doImport(context, "inputNsList"); //$NON-NLS-1$
            _outputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _outputNsHolderDelegate.doImport(context, "outputNsList"); //$NON-NLS-1$
        }
        else
        {
            // Create empty objects for older versions
            _inputNsHolderDelegate = new NamespaceHolderDelegate(this);
            _outputNsHolderDelegate = new NamespaceHolderDelegate(this);
        }

        // Added in 10
        if (_version >= 10)
        {
            // Version 10 added the rep runtimes and value sets; for older versions the value sets
            // are rebuilt below.
            _inputRepRuntime = (RepRuntime) context.importObject("inputRepRuntime"); //$NON-NLS-1$
            _outputRepRuntime = (RepRuntime) context.importObject("outputRepRuntime"); //$NON-NLS-1$
            _inputXmlRepRuntime = (RepRuntime) context.importObject("inputXmlRepRuntime"); //$NON-NLS-1$
            _outputXmlRepRuntime = (RepRuntime) context.importObject("outputXmlRepRuntime"); //$NON-NLS-1$

            _valueSets = context.importListOfStrings("valueSets"); //$NON-NLS-1$
            _valueSetKeys = context.importMapOfStrings("valueSetKeys", new HashMap<>()); //$NON-NLS-1$
        }

        // Added in 11
        if (_version >= 11)
        {
            _inputXmlRepRuntime = (RepRuntime) context.importObject("inputXmlRepRuntime"); //$NON-NLS-1$
            _outputXmlRepRuntime = (RepRuntime) context.importObject("outputXmlRepRuntime"); //$NON-NLS-1$
        }
        // Below version 11 the XML rep runtimes come from the rep runtimes when these are XML;
        // otherwise they stay null.
        if (_version < 11)
        {
            if (_inputRepRuntime instanceof XmlRepRuntimeImpl)
                _inputXmlRepRuntime = _inputRepRuntime;
            if (_outputRepRuntime instanceof XmlRepRuntimeImpl)
                _outputXmlRepRuntime = _outputRepRuntime;
        }
        // A null list, from an old version or a missing property, gets the default value sets and
        // an empty key map.
        if (_valueSets == null)
        {
            createValueSetObjects();
        }

        // The upgrade steps below run after the superclass import.
        super.doImportObjects(context);

        if (_version <= 3)
        {
            // Add the doc header
            BaseNode header = getRuntime().getType(NodeTypeNumbers.DOCREF_HEADER).createBaseNode();
            // Version 3 and below get a new doc ref header, with doc refs made from the stored
            // input and sample output document names.
            add(header);

            // Create doc refs and put in the names
            if (_inputDoc != null)
                addDocRef(DocRefNode.INPUT, getInputMapElem(), _inputDoc);

            if (_sampleOutputDoc != null)
                addDocRef(DocRefNode.OUTPUT, getOutputMapElem(),
                        _sampleOutputDoc);
        }

        if (_version < 7)
        {
            // Rename the old "Documents" header to the current initial name
            BaseNode docHeader = this.findChildByName("Documents"); //$NON-NLS-1$
            // A header named Documents from versions below 7 is renamed to the current initial
            // name of the doc ref header type.
            if (docHeader != null)
            {
                BaseTypeNode type = getRuntime().getType(NodeTypeNumbers.DOCREF_HEADER);
                docHeader.setName(type.getInitialNodeName());
            }
        }

        // For version 8 and below, only the first doc ref of doc type 3 is removed, and the loop
        // stops there.
        if (_version <= 8)
        {
            // Remove the first doc ref of doc type 3
            BaseNode docHeader = getHeader(NodeTypeNumbers.DOCREF_HEADER);
            int len = docHeader.getChildCount();
            for (int i = 0; i < len; i++)
            {
                DocRefNode docRef = (DocRefNode) docHeader.getChildAt(i);
                if (docRef.getDocType() == 3)
                {
                    docRef.removeFromParent();
                    break;
                }
            }
        }
    }
}
