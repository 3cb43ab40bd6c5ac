/*
 * Implements the main node for a structure: an element tree under a root element, an optional row
 * element, reps kept as children of the rep header, a namespace delegate and a sample-document
 * folder. Element references, rep references and input doc files are collected for dependency
 * tracking, and moves or changes of referenced files are forwarded to the elements and reps.
 * Validation runs inside a progress runner under deferred save mode and a re-entrancy counter. It
 * checks namespaces, then the reps that ask for it, then the element expression trees, and last
 * the doc refs. Export writes a versioned list of properties and objects. Import reads the
 * properties before the objects and applies upgrade steps chosen by the stored version. Pastes
 * into the element tree install the pasted element as the root, and undo removes it again.
 */
package com.valtano.transform.struct;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CheckAfterImport;
import com.valtano.base.Environment;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PasteException;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNodeImpl;
import com.valtano.transform.doc.DocHelper;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.dependencies.DependenciesManager;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Main node for a structure; it is not executable and does not save objects, and its element tree,
 * reps and sample documents are reached through the members below.
 */
public class StructNodeImpl extends TransformMainNodeImpl implements
        CheckAfterImport, StructNode {

    /**
     * Used only for debug messages around validation and paste.
     */
    private static final Logger _log = LoggerFactory.getLogger(StructNodeImpl.class);

    /**
     * Root of the element tree, or null when the struct has no elements; many methods below return
     * early or return null in that case, and setRootElem links the element back to this struct.
     */
    protected ElemNode                  _rootElem;

    /**
     * Chosen record element; getRowElem hides it once it is deleted, and cloneNode re-finds it in
     * the cloned tree by its identifying path.
     */
    protected ElemNode                  _rowElem;

    /**
     * Fallback rep for getEffectiveRep when the editor offers no current rep; after cloning it is
     * re-resolved by type among this struct's own reps.
     */
    protected RepNode                   _defaultRep;

    /**
     * Single namespace delegate shared by every element; the NamespaceHolderElem arguments below
     * never select a different one.
     */
    protected NamespaceHolderDelegate   _nsHolderDelegate = new NamespaceHolderDelegate(
                                                                  this);

    /**
     * Set on creation and recreation, exported always, and imported only from files of version 8
     * or later.
     */
    protected long                      _creationTimestamp;

    /**
     * Flag kept only so it can be exported and imported here.
     */
    protected boolean                   _showOnlyVisibleElems;
    /*
     * The folder where sample document files for this Struct are stored.
     */
    protected IFolder                   _docFolder;

    /*
     * The path to the template that was applied to this struct.
     */
    protected String                    _appliedTemplatePath;

    /*
     * If non-zero, the struct is in the process of being validated
     */
    protected int                       _validating;

    /*
     * The results of the current operation (validation, open)
     */
    protected ExecutionStatusImpl       _currentResults;

    /**
     * One flag for the whole struct, whatever element is passed to the accessors; validate and
     * validateStructDocRefs set it to true before their work.
     */
    protected boolean                   _needsRootIoExpr;

    /** For testing */
    public static boolean               _testThrowSaveBug;

    /**
     * Version written by doExport; doImportObjects compares the stored version against thresholds
     * 2, 6, 7, 9, 10 and 11, and doImportProperties against 8.
     */
    private static final int            CURRENT_VERSION = 13;

    /**
     * Stored version of the file being imported; doImportProperties sets it and doImportObjects
     * reads it, so properties must be imported before objects.
     */
    private int                         _version;

    /**
     * Clears the one-shot save failure hook used by beforeSave.
     */
    public static void resetTest() {
        _testThrowSaveBug = false;
    }

    public StructNodeImpl() {
        this(null);
    }

    /**
     * Every construction, including the no-argument one, increments the struct creation counter.
     */
    public StructNodeImpl(BaseTypeNode type) {
        super(type);
        getTransformCounters()._structCreation++;
    }

    /**
     * Resetting the counter matters because a non-zero _validating makes validate return at once
     * without doing anything.
     */
    @Override
    public void initNodeState() {
        super.initNodeState();
        _validating = 0;
        _currentResults = null;
    }

    public String getRepositoryType() {
        return "Structures";
    }

    /**
     * Structs are not run and do not save objects, so these report false.
     */
    @Override
    public boolean isExecutable() {
        return false;
    }

    @Override
    public boolean isSavesObjects() {
        return false;
    }

    @Override
    public boolean requiresFullMapValidation() {
        return false;
    }

    /**
     * Fills nodeSet with three kinds of entries: structs referenced by the element tree, whatever
     * each rep reports, and the files of input doc refs, so the raw Set mixes nodes and IFile
     * objects.
     */
    @Override
    public void getReferencedNodes(Set nodeSet,
            boolean needSubreferences) {

        if (getRootElem() != null) {
            getRootElem().getReferencedStructs(nodeSet, needSubreferences);
        }

        // The rep header may be missing here, and then no reps are asked.
        BaseNode repHeader = getHeader(NodeTypeNumbers.REP_HEADER);

        if (repHeader != null) {
            int len = repHeader.getChildCount();

            for (int i = 0; i < len; i++) {
                RepNode repNode = (RepNode) repHeader.getChildAt(i);
                repNode.getReferencedNodes(nodeSet);
            }
        }

        // Only input doc refs are considered, and refs without a resolved file are left out.
        List<DocRefNode> docRefs = getDocRefs(DocRefNode.INPUT);
        for (DocRefNode docRef : docRefs) {
            IFile file = docRef.getDocFile();
            if (file != null) {
                nodeSet.add(file);
            }
        }

    }

    /**
     * Handles deletion of a sample data file first; otherwise it re-points element references to
     * the struct now at newFile, then lets every rep react; it returns true on every path.
     */
    @Override
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile) {

        // If no file provided, and there is an existing file, then the file has
        // been deleted (or otherwise made unavailable)

        if (newFile == null && oldFile != null
                && DocHelper.isSampleDataFile(oldFile)) {
            // The deletion case ends here, so neither the elements nor the reps are told about it.
            sampleDataFileDeleted(oldFile);
            return true;
        }

        // A null newFile whose old file is not a sample data file also reaches this lookup.
        BaseMainNode newMainNode = getRuntime().findMainNode(newFile);

        if (getRootElem() != null) {
            // A null lookup result also passes, because the cast of null yields null, so elements
            // referencing oldFile are moved to no struct at all.
            if (newMainNode instanceof StructNode || newMainNode == null) {
                getRootElem()
                        .moveReferencedStruct(oldFile, (StructNode) newMainNode);
            }
        }

        BaseNode repHeader = getHeader(NodeTypeNumbers.REP_HEADER);
        int len = repHeader.getChildCount();

        for (int i = 0; i < len; i++) {
            RepNode repNode = (RepNode) repHeader.getChildAt(i);
            repNode.referencedNodeMoved(oldFile, newFile);
        }

        return true;
    }

    /**
     * Forwards a modified-file notice to each rep in header order; the element tree is not told.
     */
    @Override
    public void referencedNodeModified(IFile file) {
        BaseNode repHeader = getHeader(NodeTypeNumbers.REP_HEADER);
        int len = repHeader.getChildCount();

        for (int i = 0; i < len; i++) {
            RepNode repNode = (RepNode) repHeader.getChildAt(i);
            repNode.referencedNodeModified(file);
        }
    }

    /**
     * Resolves the path relative to the root element; without a root there is nothing to find.
     */
    public BaseNode findReferencingNode(String referencingPath) {
        if (getRootElem() == null) {
            return null;
        }
        return getRootElem().findChildByPath(referencingPath);
    }

    @Override
    public long getCreationTimestamp() {
        return _creationTimestamp;
    }

    @Override
    public void setCreationTimestamp(long creationTimestamp) {
        _creationTimestamp = creationTimestamp;
    }

    /**
     * Namespace containers come only from the XML rep, so a struct without one returns null rather
     * than an empty list.
     */
    @Override
    public List<NamespaceContainerNode> getNamespaceContainers() {
        XmlRepNode xmlRep = getXmlRep(null);
        if (xmlRep == null) {
            return null;
        }
        return xmlRep.getNamespaceContainers();
    }

    @Override
    public NamespaceHolderDelegate getNsHolderDelegate(
            NamespaceHolderElem refNode) {
        return _nsHolderDelegate;
    }

    /**
     * The refNode argument is not passed on; the namespace is added to the shared delegate and its
     * result returned.
     */
    @Override
    public int addElemNamespace(NamespaceNode nsNode,
            NamespaceHolderElem refNode) {
        return _nsHolderDelegate.addElemNamespace(nsNode);
    }

    /**
     * Unlike addElemNamespace, these lookups pass refNode on to the delegate.
     */
    @Override
    public NamespaceNode getElemNamespace(NamespaceHolderElem refNode) {
        return _nsHolderDelegate.getElemNamespace(refNode);
    }
    
    @Override
    public String getElemNamespaceUri(
            NamespaceHolderElem refNode, boolean ignoreDefault) {
        return _nsHolderDelegate.getElemNamespaceUri(refNode, ignoreDefault);
    }

    @Override
    public String getElemQName(String localname, NamespaceHolderElem refNode) {
        return _nsHolderDelegate.getElemQName(localname, refNode);
    }

    /*
     * Note this has been made inherent to struct, not a function of rep (that
     * is, if other reps are added, which is not the ideal use case). If the need
     * arises we will change it
     */
    @Override
    public XmlRepNode getXmlRep(BaseNode refNode) {
        // The refNode argument is ignored; the rep of type REP_XML is looked up through
        // getRepByType and cast, giving null when there is none.
        return (XmlRepNode) getRepByType(NodeTypeNumbers.REP_XML);
    }

    @Override
    public XmlRepRuntimeImpl getXmlRepRuntime(BaseNode refNode) {
        RepNode repNode = getRepByType(NodeTypeNumbers.REP_XML);
        if (repNode != null) {
            return (XmlRepRuntimeImpl) repNode.getRepRuntime();
        }
        return null;
    }

    /**
     * Copies the XML rep's namespace-mismatch setting into the comparison context, which is true
     * when there is no XML rep.
     */
    @Override
    public void setupValidationContext(TransformCompareTreesContext tcontext) {
        tcontext._autoFixNamespaceMismatch = isAutoFixNamespaceMismatch();
    }

    @Override
    public boolean isAutoFixNamespaceMismatch() {
        XmlRepNode xmlRep = getXmlRep(null);
        if (xmlRep != null) {
            return xmlRep.isAutoFixNamespaceMismatch();
        }

        /*
         * The default is the original behavior that has been in place for a
         * while
         */
        return true;
    }

    /**
     * Non-null only while validate is running or doOpen holds its own results.
     */
    @Override
    public ExecutionStatusImpl getCurrentResults() {
        return _currentResults;
    }

    public void setCurrentResults(ExecutionStatusImpl currentResults) {
        _currentResults = currentResults;
    }

    /**
     * @see com.valtano.base.BaseNode#producesNonDocumentOutput()
     */
    @Override
    public String producesNonDocumentOutput() {
        // Struct nodes don't produce document output
        return null;
    }

    @Override
    public boolean isShowOnlyVisibleElems() {
        return _showOnlyVisibleElems;
    }

    @Override
    public void setShowOnlyVisibleElems(boolean showOnlyVisibleElems) {
        _showOnlyVisibleElems = showOnlyVisibleElems;
    }

    /**
     * Both overloads return the same field and ignore refNode; it is null until set or imported.
     */
    @Override
    public IFolder getDocFolder(DocRefNode refNode) {
        return _docFolder;
    }

    @Override
    public IFolder getDocFolder() {
        return _docFolder;
    }

    @Override
    public void setDocFolder(IFolder documentFolder) {
        _docFolder = documentFolder;
    }

    /**
     * The elemNode argument is ignored by both accessors; they share the one struct-wide flag.
     */
    @Override
    public boolean isNeedsRootIoExpr(RuntimeElemNode elemNode) {
        return _needsRootIoExpr;
    }

    @Override
    public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean needs) {
        _needsRootIoExpr = needs;
    }

    /**
     * Maps the generic main-node root onto the root element; setMainNodeRoot casts, so it accepts
     * only an ElemNode or null.
     */
    public BaseNode getMainNodeRoot() {
        return getRootElem();
    }

    public void setMainNodeRoot(BaseNode node) {
        setRootElem((ElemNode) node);
    }

    @Override
    public ElemNode getRootElem() {
        return _rootElem;
    }

    /**
     * Stores and links the root, then selects it in its tree when GUI updates are not suppressed,
     * an editor exists and the root belongs to a tree.
     */
    @Override
    public void setRootElem(ElemNode rootElem) {
        _rootElem = rootElem;
        if (rootElem != null) {
            rootElem.setStructNode(this);
        }
        if (!getRuntime().isSuppressGuiUpdate()) {
            RuntimeEditor e = (RuntimeEditor) getEditor();
            if (e != null && _rootElem != null && _rootElem.getTree() != null) {
                _rootElem.getTree().selectNode(_rootElem);
            }
        }
    }

    /**
     * A deleted row element reads as null, so callers such as getRecord and doExport never see it,
     * although the field still holds it.
     */
    @Override
    public ElemNode getRowElem() {
        if (_rowElem != null && _rowElem.isDeleted()) {
            return null;
        }
        return _rowElem;
    }

    @Override
    public void setRowElem(ElemNode rowElem) {
        _rowElem = rowElem;
    }

    @Override
    public String getAppliedTemplatePath() {
        return _appliedTemplatePath;
    }

    @Override
    public void setAppliedTemplatePath(String appliedTemplatePath) {
        _appliedTemplatePath = appliedTemplatePath;
    }

    /**
     * Find the referenced element in the struct. Will validate to make sure
     * maxOccurs is satisfied.
     */
    @Override
    public ElemNode findElem(String path) {
        return findElem(path, true);
    }

    /**
     * With doValidate, the lookup runs between startCondValidateAllow and endCondValidateAllow;
     * the finally keeps that pair balanced even when the lookup throws.
     */
    @Override
    public ElemNode findElem(String path, boolean doValidate) {
        if (getRootElem() == null) {
            return null;
        }
        ElemNode node = null;
        try {
            if (doValidate) {
                ElemNode.startCondValidateAllow();
            }
            node = (ElemNode) getRootElem().findChildByPath(path);

            // Do this now, in order to validate dynamic maxoccurs (if
            // allowed to)
            if (node != null) {
                // Called only for its side effect: it makes the found element work out its
                // children while conditional validation is allowed, so dynamic maxOccurs is
                // checked; the count is discarded.
                node.getChildCount();
            }
        } finally {
            if (doValidate) {
                ElemNode.endCondValidateAllow();
            }
        }
        return node;
    }

    /**
     * The editor's current rep wins over the default rep; without an editor, or when it has no
     * current rep, the default is used, which may be null.
     */
    @Override
    public RepNode getEffectiveRep() {
        RuntimeEditor editor = (RuntimeEditor) getEditor();

        if (editor != null) {
            RepNode repNode = editor.getCurrentEffectiveRep();
            if (repNode != null) {
                return repNode;
            }
        }

        return _defaultRep;
    }

    /**
     * Null when no effective rep exists; otherwise that rep's runtime.
     */
    @Override
    public RepRuntime getEffectiveRepRuntime() {
        RepNode rep = getEffectiveRep();
        if (rep == null) {
            return null;
        }
        return rep.getRepRuntime();
    }

    /**
     * The refNode argument is ignored.
     */
    @Override
    public RepNode getDefaultRep(DocRefNode refNode) {
        return getDefaultRep();
    }

    @Override
    public RepNode getDefaultRep() {
        return _defaultRep;
    }

    @Override
    public void setDefaultRep(RepNode defaultRep) {
        _defaultRep = defaultRep;
    }

    @Override
    public boolean isShowDocument() {

        // If there is a current rep and it does NOT support
        // documents, we don't show the documents tab

        if (getEffectiveRep() != null && !getEffectiveRep().isSupportsDocuments()) {
            return false;
        }
        return true;
    }

    /**
     * Runs uiValidate(0) first; with no root element nothing is written, not even the header, and
     * otherwise one header line comes before the root's rows.
     */
    public void exportToCsv(Writer os) throws IOException {

        uiValidate(0);

        if (getRootElem() == null) {
            return;
        }

        /*
         * Always output the header row
         */
        os.write(Messages.StructNodeImpl_CSVHeader);
        os.write("\n"); //$NON-NLS-1$

        getRootElem().exportToCsv(os, null, true);
    }

    /**
     * A counter rather than a flag, so nested startValidating and endValidating pairs keep the
     * struct marked until the outer pair ends.
     */
    @Override
    public boolean isValidating() {
        if (_validating > 0) {
            return true;
        }
        return false;
    }

    /**
     * Each call must be matched by endValidating, which does not stop at zero.
     */
    @Override
    public void startValidating() {
        _validating++;
    }

    @Override
    public void endValidating() {
        _validating--;
    }

    /**
     * The XML header is prepended, so callers pass the element markup without a declaration.
     */
    @Override
    public void setElemsFromString(String xmlString)
            throws SAXException,
                IOException {

        xmlString = XmlUtils.getXMLHeader() + xmlString;

        setElemsFromInputSource(new InputSource(new StringReader(xmlString)));
    }

    /**
     * A StructReader given this struct, the project node and the runtime receives the SAX events;
     * parse and I/O errors propagate to the caller.
     */
    @Override
    public void setElemsFromInputSource(InputSource is) throws SAXException,
            IOException {

        StructReader sreader = new StructReader(this, getProjectNode(),
                getRuntime());

        XMLReader xr = XmlUtils.getXmlReader();
        xr.setContentHandler(sreader);

        xr.parse(is);
    }

    /**
     * The three lookups share one rule: null when the rep header is missing, else the first child
     * matched by type number, name or type node, cast to RepNode.
     */
    @Override
    public RepNode getRepByType(int repType) {
        BaseNode repHeader = getHeader(NodeTypeNumbers.REP_HEADER);
        if (repHeader == null) {
            return null;
        }

        return (RepNode) repHeader.findChildByType(repType);
    }

    @Override
    public RepNode getRepByName(String repName) {
        BaseNode repHeader = getHeader(NodeTypeNumbers.REP_HEADER);
        if (repHeader == null) {
            return null;
        }

        return (RepNode) repHeader.findChildByName(repName);
    }

    @Override
    public RepNode getRepByType(BaseTypeNode repType) {
        BaseNode repHeader = getHeader(NodeTypeNumbers.REP_HEADER);
        if (repHeader == null) {
            return null;
        }

        return (RepNode) repHeader.findChildByType(repType);
    }

    /**
     * Add the rep to the struct if possible.
     * 
     * @param repType
     *            the type of the new rep
     * @return the new (or existing) rep.
     */
    @Override
    public RepNode addRep(int repType, TreeActionCommon cAction) {
        // Resolves the numeric type with findType and delegates.
        return addRep(findType(repType), cAction);
    }

    /**
     * Idempotent per type: an existing rep is returned unchanged, and only otherwise is a new one
     * created under the rep header, which requires cAction to be a TreeActionComposite.
     */
    @Override
    public RepNode addRep(BaseTypeNode repType, TreeActionCommon cAction) {
        /*
         * If the rep already exists, silently return it
         */
        RepNode repNode = getRepByType(repType);
        if (repNode != null) {
            return repNode;
        }
        BaseNode repHeader = getHeader(NodeTypeNumbers.REP_HEADER);
        return (RepNode) repType.createNode(repHeader, null,
                (TreeActionComposite) cAction);
    }

    /**
     * Validates the struct with the given options; when bit 2 is also set, it then validates the
     * root element with options 0 into the same status.
     */
    public void doValidate(int options, BaseExecutionStatus baseEs) {
        ExecutionStatusInternal es = (ExecutionStatusInternal) baseEs;
        validate(options, es, 0);

        if ((options & 2) != 0) {
            // Validates everybody doing the status also
            if (getRootElem() != null) {
                getRootElem().doValidate(0, baseEs);
            }
        }
    }

    /**
     * Runs only when the delegate holds namespaces; with no XML rep it records item (4, 408),
     * otherwise the delegate checks its namespaces against the XML rep's runtime.
     */
    @Override
    public void validateNamespaces(ExecutionStatusInternal results) {
        if (_nsHolderDelegate.hasNamespaces()) {
            XmlRepNode xmlRep = (XmlRepNode) getRepByType(NodeTypeNumbers.REP_XML);
            if (xmlRep == null) {
                results.addItem(4, 408);
            } else {
                _nsHolderDelegate.validateNamespaces(results,
                        (XmlRepRuntimeImpl) xmlRep.getRepRuntime());
            }
        }

    }

    /**
     * Shorthand for options 0 and validateFor 0.
     */
    @Override
    public void validate(ExecutionStatusInternal results) {
        validate(0, results, 0);
    }

    /**
     * Validates the struct for the reps internally as well as the paths from
     * existing documents.
     */
    @Override
    public void validate(int uiValidateOptions, final ExecutionStatusInternal results, final int validateFor) {
        if (isValidating()) {
            return;
        }

        if (isDeleted()) {
            StatusItemImpl si = results.addItem(4, 411);
            si.addNode(this);
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("validate: " + this);
        }

        // Raised before any work so that validation triggered from inside the runner returns early
        // instead of recursing.
        startValidating();

        // Defer the save notifications until the validation is done
        getRuntime().startDeferredSaveMode(1);

        setNeedsRootIoExpr(_rootElem, true);

        // Exposes results through getCurrentResults to code running during validation; the cast
        // requires an ExecutionStatusImpl, and the finally below clears it.
        setCurrentResults((ExecutionStatusImpl) results);
        try {
            // Order inside the runner is namespaces first, then reps, then the element expression
            // trees.
            Runnable runner = new Runnable() {
                @Override
                public void run() {
                    validateNamespaces(results);

                    /*
                     * Validate the reps, but only those which are marked as
                     * needing validation
                     */
                    BaseNode repHeader = getHeader(NodeTypeNumbers.REP_HEADER);
                    int len = repHeader.getChildCount();
                    for (int i = 0; i < len; i++) {
                        RepNode rep = (RepNode) repHeader.getChildAt(i);

                        // Reps that do not report isValidationRequired are skipped entirely.
                        if (rep.isValidationRequired()) {
                            rep.validate(results, validateFor);
                        }
                    }

                    if (_rootElem != null) {
                        ValidateExprTreesContext context = new ValidateExprTreesContext();
                        context._results = results;

                        try {
                            // Conditional validation is set to ignore while expression trees are
                            // validated, and the finally keeps the pair balanced.
                            ElemNode.startCondValidateIgnore();
                            _rootElem.validateExprTrees(context);
                        } finally {
                            ElemNode.endCondValidateIgnore();
                        }
                    }

                    // The counter is lowered here when the runner completes. If the runner fails
                    // before this line, the outer finally sees the counter at 1 and lowers it to
                    // 0; after a normal run it sees 0 and leaves it.
                    endValidating();
                }
            };

            // Progress flags are 2, with 64 added when bit 0x20 of uiValidateOptions is set:
            // options 0x21 gives 66 and options 0 gives 2. The message is bound with this struct.
            getRuntime().showWaitCursorWhileProgress(
                    runner,
                    NLS.bind(
                            Messages.StructNodeImpl_Validating,
                            this),
                    2
                            | ((uiValidateOptions & 0x20) != 0
                                    ? 64
                                    : 0));

            /*
             * Refresh the doc ref header once the GUI updates are no longer
             * suppressed
             */
            AppEditor editor = getEditor();
            // The doc ref header refresh is queued on the editor to run after GUI suppression
            // ends; without an editor no refresh is queued.
            if (editor != null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        BaseNodeImpl docRefHeader = (BaseNodeImpl) getHeader(NodeTypeNumbers.DOCREF_HEADER);
                        docRefHeader.fireRefresh();
                    }
                };

                editor.addAfterSuppressGuiUpdateAction(r);
            }

        } finally {
            // Runs even when validation throws: it clears the current results, ends deferred save
            // mode and balances the validation counter.
            setCurrentResults(null);
            getRuntime().endDeferredSaveMode(null);

            if (isValidating()) {
                endValidating();
            }
        }

        // Notify the editor the node actually got validated
        if (getEditor() != null
                && getEditor().getCurrentMainNode() == this) {
            getEditor().refreshCurrentMainNode();
        }

        /*
         * Done after the deferred save mode above has ended
         */
        validateDocRefs(_rootElem, true);

        if (_log.isDebugEnabled()) {
            _log.debug("validate: " + this + " FINISH");
        }
    }

    /**
     * Seperate this out from the validate above so that it can be called as a
     * distinct action
     */
    @Override
    public void validateStructDocRefs() {
        setNeedsRootIoExpr(_rootElem, true);

        validateDocRefs(_rootElem, true);
    }

    /**
     * Add the sample documents.
     */
    @Override
    public void validateDocRefs(RuntimeElemNode elemNode,
            boolean input) {

        super.validateDocRefs(elemNode, input);

        // Add any additional docrefs based on existing sample documents.
        if (elemNode == null) {
            addDocRefs(null, this);
        }
    }

    /**
     * Parses the expressions of the elements after import.
     */
    @Override
    public void parseExprTreesAfterImportSubclass(ExecutionStatusInternal results, int userData) {
        if (getRootElem() != null) {
            try {
                ElemNode.startModificationIgnore();
                getRootElem().parseExprTreesAfterImport(results, null,
                        406);
            } finally {
                ElemNode.endModificationIgnore();
            }
        }

    }

    /**
     * The superclass runs first, then the test hook, then the root element's own beforeSave.
     */
    @Override
    public void beforeSave() {
        super.beforeSave();

        // For testing
        if (_testThrowSaveBug) {
            // The flag is cleared before the throw, so only the next save fails.
            _testThrowSaveBug = false;
            throw new NullPointerException("test bug"); //$NON-NLS-1$
        }

        if (getRootElem() != null) {
            getRootElem().beforeSave();
        }
    }

    /**
     * The dependencies manager is told of this struct's resource only when running inside OSGi.
     */
    @Override
    protected void afterSave() {
        super.afterSave();

        if (RuntimeFactory.inOsgi()) {
            // Tell the dependencies manager
            DependenciesManager.getInstance().onStructModified(getResource());
        }
    }

    /**
     * Indicate an open is being performed.
     */
    @Override
    public void doOpen() {

        ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

        setCurrentResults(results);
        validate(0, results, 0);

        super.doOpen();

        if (results.getOverallSeverity() > 0) {
            results.setTitle(Messages.StructNodeImpl_StructValResults);
            // Show the results if there were any warnings or errors
            getRuntime().assertHasGui(results.toString());

            ((RuntimeEditor) getEditor()).showResultsView(results);
        }
        setCurrentResults(null);
    }

    /**
     * Shared by created and recreated, so both stamp the current environment time.
     */
    protected void createdRecreatedCommon() {
        _creationTimestamp = Environment.getTimestamp();
    }

    /**
     * @see com.valtano.base.BaseNodeImpl#created(com.valtano.base.TreeActionCommon)
     */
    @Override
    public void created(TreeActionCommon cAction) {
        super.created(cAction);
        createdRecreatedCommon();
    }

    @Override
    public void recreated() {
        super.recreated();
        createdRecreatedCommon();
    }

    /**
     * Every modification is counted unless bit 4 is set in options.
     */
    @Override
    protected void modifiedSubclass(int options) {

        if ((options &
                4) == 0) {
            getTransformCounters()._structModification++;
        }
    }

    /**
     * When bit 1 is set and the target is a map element tree or the element tree, the action
     * becomes 2; otherwise it is returned unchanged. For example, 3 on the element tree gives 2,
     * and 3 on any other tree stays 3.
     */
    public int getPreferredTransferAction(IBaseTree tree, int transferAction, 
            BaseNode targetNode) {
        if ((transferAction & 1) != 0) {
            if (MapElemNode.isMapElemTree(tree) || tree.getType() == RuntimeEditor.TREE_TYPE_ELEM) {
                return 2;
            }
        }
        return transferAction;
    }

    /**
     * Checks that only a root struct elem is pasted into the structs tree, and
     * no root struct elem anywhere else.
     */
    @Override
    protected void doPasteSubclass(
            final IBaseTree tree,
            final BaseNodeImpl sourceNode,
            final int transferAction,
            final int position,
            final String newName,
            final TreeActionComposite outerCAction)
            throws PasteException {
        if (_log.isDebugEnabled()) {
            _log.debug("doPasteSubclass: " + tree + " node: " + sourceNode); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // The viewer does its own validation, but here it is done
        // for undo and redo and other cases that do not go through the viewer
        if (tree != null && tree.getType() == RuntimeEditor.TREE_TYPE_ELEM) {
            // Must be a struct
            if (sourceNode.getTypeNumber() != NodeTypeNumbers.ELEM) {
                throw new PasteException(
                        Messages.StructNodeImpl_OnlyStructElems);
            }

            // And there can't already be a root
            if (getRootElem() != null) {
                throw new PasteException(
                        Messages.StructNodeImpl_CannotPasteToTree);
            }
        } else {
            // Check the other way
            if (sourceNode.getTypeNumber() == NodeTypeNumbers.ELEM) {
                throw new PasteException(
                        Messages.StructNodeImpl_StructElemCannotBePaste);
            }
        }

        try {
            getRuntime().showWaitCursorWhile(new Runnable() {
                @Override
                public void run() {
                    StructNodeImpl.super.doPasteSubclass(tree, sourceNode,
                            transferAction, position, newName, outerCAction);
                }
            }, 2);

        } finally {
            /*
             * Refresh the GUI once, after the GUI updates are no longer
             * suppressed
             */
            AppEditor editor = getEditor();
            if (editor != null) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // The root is read when the action runs, after the paste has had a chance
                        // to set it.
                        getRootElem().fireRefresh();
                    }
                };

                editor.addAfterSuppressGuiUpdateAction(r);
            }
        }
    }

    /**
     * For a paste into the element tree, the source node becomes the root and option 2 is added
     * before the superclass runs the action. A paste refused by checkAllowsPaste returns without
     * reaching the superclass, and all other actions go straight to it.
     */
    @Override
    public void doAction(TreeAction action) {

        int actionEnum = action.getAction();
        switch (actionEnum) {
        case TreeAction.PASTE:
            if (!checkAllowsPaste(action)) {
                return;
            }

            if (action.getTree() != null
                    && action.getTree().getType() == RuntimeEditor.TREE_TYPE_ELEM) {
                if (getRootElem() != null) {
                    // A root already present at this point means the paste checks were bypassed;
                    // Util.impossible is called with it, and the root is then replaced.
                    Util.impossible("Found unexpected root elem"
                            + getRootElem());
                }
                setRootElem((ElemNode) action.getSourceNode());

                action.addOption(2);
            }
            break;
        }
        super.doAction(action);
    }

    /**
     * The superclass undoes first; for an element-tree paste the root is then cleared and the
     * editor's current main node is opened again, which assumes an editor exists.
     */
    @Override
    public void undoAction(TreeAction action) {
        super.undoAction(action);
        int actionEnum = action.getAction();
        switch (actionEnum) {
        case TreeAction.PASTE:
            if (action.getTree() != null
                    && action.getTree().getType() == RuntimeEditor.TREE_TYPE_ELEM) {
                /*
                 * Remove the root and re-open the current main node
                 */
                setRootElem(null);
                getEditor().getCurrentMainNode().uiOpen();
            }
            break;
        }
    }

    /**
     * Clones this structure. Copies the rootElem and the row elem
     */
    @Override
    public Object cloneNode(int reason) {
        StructNodeImpl structNew = (StructNodeImpl) super.cloneNode(reason);
        if (_rootElem != null) {
            structNew._rootElem = (ElemNode) _rootElem.cloneTree(reason);
        }

        if (_rowElem != null) {
            structNew._rowElem = (ElemNode) structNew._rootElem.findChildByPath(_rowElem.getIdentifyingPath());
        }
        
        return structNew;
    }

    /**
     * The root is fixed up against this struct at level 0. The default rep is replaced by this
     * struct's rep of the same type, or null if it has none. The superclass is then called with
     * this rather than newReposNode.
     */
    @Override
    public void postCloneFixup(BaseNode newReposNode, int level) {
        if (_rootElem != null) {
            _rootElem.postCloneFixup(this, 0);
        }

        if (_defaultRep != null) {
            _defaultRep = getRepByType(_defaultRep.getBaseTypeNode());
        }

        super.postCloneFixup(this, level);
    }

    /**
     * A missing rep header is reported and ends the check, so the doc ref header is checked only
     * when the rep header exists.
     */
    public void checkAfterImport(IFile file) throws IOException {
        // Make sure the main headers exist, if they do not exist,
        // we try to fix it up
        if (getHeader(NodeTypeNumbers.REP_HEADER) == null) {
            getRuntime().handleMessedUpFile(
                    file,
                    "Missing Rep header"); //$NON-NLS-1$
            return;
        }

        if (getHeader(NodeTypeNumbers.DOCREF_HEADER) == null) {
            getRuntime().handleMessedUpFile(
                    file,
                    "Missing DocRef header"); //$NON-NLS-1$
        }
    }

    /**
     * Builds a folder under "Sample Data" in the project from the struct's project-root-relative
     * path after removeExtensionStatic, minus its first segment: a path x/y/Orders gives Sample
     * Data/y/Orders.
     */
    @Override
    public IFolder getDefaultDocFolder(DocRefNode docRef) {
        return ResourceHelper.getProjectFolder(
                getProjectNode(),
                new Path("Sample Data")
                        .append(BaseTypeNode.removeExtensionStatic(ResourceHelper.getProjectRootRelativePath(
                                getProjectNode(),
                                getResource().getProjectRelativePath(),
                                getRuntime()))
                                .removeFirstSegments(
                                1)),
                getRuntime());
    }

    /**
     * No struct runtime is provided by this class; both accessors return null.
     */
    @Override
    public String getStructRuntimeName() {
        return null;
    }

    @Override
    public StructWithMapRuntime getStructRuntime() {
        return null;
    }

    /**
     * Picks the record element: a live row element first; otherwise the root's only child when its
     * max occurrence is -1; otherwise the root. For example, one child with max -1 gives that
     * child, while one child with max 5, or two children, give the root.
     */
    @Override
    public ElemNode getRecord() {
        if (getRowElem() != null) {
            return getRowElem();
        }

        // If there is only one child of the root elem and it repeats without
        // limit, the user wanted to process those records rather than the root elem
        if (getRootElem().getReadOnlyChildCount() == 1) {
            ElemNode child = (ElemNode) getRootElem().getReadOnlyChildAt(0);
            if (child.getOccurMaxTimes() == -1) {
                return child;
            }
        }

        // The root elem is the record
        return getRootElem();
    }

    /**
     * Write order is version, root, default rep, namespaces, timestamp, visibility flag, row
     * element and doc folder, then the superclass. The row element goes through getRowElem, so a
     * deleted one is exported as null, and the doc folder is written only when set.
     */
    @Override
    public void doExport(ImportExportContext context) throws IOException {
        int version = CURRENT_VERSION;

        context.exportVersion(NodeTypeNumbers.STRUCT, version);

        context.exportObject(_rootElem, "rootElem"); //$NON-NLS-1$
        context.exportObject(_defaultRep, "defaultRep"); //$NON-NLS-1$

        _nsHolderDelegate.doExport(context, "namespaceList"); //$NON-NLS-1$

        context.exportPropLong(_creationTimestamp, "creationTimestamp"); //$NON-NLS-1$
        context.exportPropBoolean(_showOnlyVisibleElems, "showOnlyVisibleElems"); //$NON-NLS-1$
        
        context.exportObject(getRowElem(), "rowElem"); //$NON-NLS-1$

        if (_docFolder != null) {
            // Stored as a portable full workspace path, which doImportProperties turns back into a
            // folder from the workspace root.
            String docFolderStr = _docFolder.getFullPath().toPortableString();
            context.exportPropString(docFolderStr, "docFolder"); //$NON-NLS-1$
        }

        super.doExport(context);
    }

    /**
     * The version must be read first because doImportObjects depends on it; the visibility flag is
     * always read and the doc folder only when a string is present.
     */
    @Override
    public void doImportProperties(ImportExportContext context) throws IOException {

        _version = context.importVersion(NodeTypeNumbers.STRUCT, CURRENT_VERSION);

        if (_version >= 8) {
            _creationTimestamp = context.importPropLong("creationTimestamp"); //$NON-NLS-1$
        }

        _showOnlyVisibleElems = context.importPropBoolean("showOnlyVisibleElems");
        
        String docFolderStr = context.importPropString("docFolder"); //$NON-NLS-1$
        if (docFolderStr != null) {
            _docFolder = ResourcesPlugin.getWorkspace().getRoot().getFolder(
                    new Path(docFolderStr));
        }
        super.doImportProperties(context);
    }

    /**
     * For a version 9 file: the default rep is read, the old docRef is read and dropped, then
     * namespaces and the row element are read, and a new doc ref header is added. After the
     * superclass, the "Documents" child and the first doc ref of type 3 are removed.
     */
    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {

        _rootElem = (ElemNode) context.importObject("rootElem"); //$NON-NLS-1$

        if (_version >= 2) {
            _defaultRep = (RepNode) context.importObject("defaultRep"); //$NON-NLS-1$
        }

        if (_version < 11) {
            // Value thrown away
            context.importObject("docRef"); //$NON-NLS-1$
        }

        if (_version >= 6) {
            _nsHolderDelegate.doImport(context, "namespaceList"); //$NON-NLS-1$
        }

        if (_version >= 9) {
            _rowElem = (ElemNode) context.importObject("rowElem"); //$NON-NLS-1$
        }

        // Create a doc ref header if there isn't one already
        if (_version < 10) {
            // The header is created and added before the superclass imports the children, so the
            // later doc ref steps can find a header.
            BaseNode docRefHeader = context.getRuntime().getType(
                    NodeTypeNumbers.DOCREF_HEADER).createBaseNode();
            add(docRefHeader);
        }

        super.doImportObjects(context);

        // Remove the old headers that are no longer used
        if (_version < 7) {
            BaseNode oldStructHeader = findChildByName("Inherits From"); //$NON-NLS-1$
            if (oldStructHeader != null) {
                oldStructHeader.removeFromParent();
            }
        }

        /*
         * After 11 no longer need the "virtual" documents node
         */
        if (_version <= 11) {
            BaseNode oldStructHeader = findChildByName("Documents"); //$NON-NLS-1$
            if (oldStructHeader != null) {
                oldStructHeader.removeFromParent();
            }

            /*
             * Remove the first document of type 3 from the doc ref header
             */
            BaseNode docHeader = getHeader(NodeTypeNumbers.DOCREF_HEADER);
            if (docHeader != null) {
                int len = docHeader.getChildCount();
                // Only the first doc ref of type 3 is removed; the break also stops the loop right
                // after the removal shifts the children.
                for (int i = 0; i < len; i++) {
                    DocRefNode docRef = (DocRefNode) docHeader.getChildAt(i);

                    if (docRef.getDocType() == 3) {
                        docRef.removeFromParent();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Namespace checks and expression parsing after import report into one status, which is copied
     * into the import context's status before the superclass finishes.
     */
    @Override
    public void doImportEnd(ImportExportContext context)
            throws IOException {

        ExecutionStatusInternal results = new ExecutionStatusImpl(getRuntime());
        validateNamespaces(results);

        parseExprTreesAfterImport(results, null, 0);
        results.extractToMultiStatus(context.getState().getStatus());

        super.doImportEnd(context);
    }

    /**
     * Counters come from the runtime of this node's type, cast to TransformCounters.
     */
    public TransformCounters getTransformCounters() {

        return (TransformCounters) getBaseTypeNode().getRuntime().getCounters();

    }

    /**
     * Returns the names and locations of input sample files for this struct.
     * The keys of the map are the identifying paths of the elements; the map
     * values are the files from which they came.
     */
    @Override
    public Map<String, IFile> getInputSampleFiles() {
        List<DocRefNode> docRefs = getDocRefs(DocRefNode.INPUT);
        if (docRefs == null) {
            return null;
        }

        Map<String, IFile> res = new LinkedHashMap<String, IFile>();

        IFile docFile = getDefaultDoc();
        putInputSampleFile(res, getRootElem(), docFile);

        for (DocRefNode docRef : docRefs) {
            putInputSampleFile(res, docRef.getElemNode(), docRef.getDocFile());
        }

        // If there were no input documents for this struct,
        // use the default sample data file.
        if (res.isEmpty()) {
            IFile defaultDoc = DocHelper.getDefaultDoc(this);
            if (defaultDoc != null) {
                putInputSampleFile(res, getRootElem(), defaultDoc);
            }
        }

        return res;
    }

    /**
     * Null and deleted elements are skipped. An existing file is stored under the element's
     * identifying path; without one, a non-root element gets a null entry and the root gets none,
     * so the root only appears with a real file.
     */
    private void putInputSampleFile(
            Map<String, IFile> inputSampleFiles,
            RuntimeElemNode elemNode,
            IFile file) {

        if (elemNode != null && !elemNode.isDeleted()) {
            if (file != null && file.exists()) {
                inputSampleFiles.put(
                        elemNode.getIdentifyingPath(), file);
            } else if (!elemNode.isRoot()) {
                inputSampleFiles.put(
                        elemNode.getIdentifyingPath(), null);
            }
        }
    }

    /**
     * Accepts DocHelper's default doc only when its file name equals this node's name; otherwise
     * it returns null.
     */
    private IFile getDefaultDoc() {
        IFile docFile = DocHelper.getDefaultDoc(this);
        if (docFile != null && docFile.getName().equals(getName())) {
            return docFile;
        }
        return null;
    }
}
