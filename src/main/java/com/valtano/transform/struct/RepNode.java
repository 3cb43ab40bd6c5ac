/*
 * Models one rep that sits two levels below a StructNode and hands most of its settings to a
 * RepRuntimeImpl, keeping only import metadata, the dictionary root and two flags itself.
 * Lifecycle hooks keep the owning struct in step: creation makes this rep the struct's default
 * when it has none, deletion clears that default, and deletion or any change marks the struct
 * modified. Validation is skipped while the struct's incarnation equals the one recorded by the
 * last validate call. Export writes a versioned block of runtime and local properties. When a
 * dependency update was requested, export also revalidates, marks and saves each map whose file
 * references this rep's file, and then the superclass export runs.
 */
package com.valtano.transform.struct;

import com.valtano.base.AppEditor;
import com.valtano.base.AppRuntime;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.DependencyManager;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObject;
import com.valtano.base.NodeLocationCache;
import com.valtano.base.NodeReferenceInfo;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeImpl;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rep Node, the base class for Rep
 */
public class RepNode extends BaseNodeImpl {
    private static final Logger _log = LoggerFactory.getLogger(RepNode.class);
    public static final String REP_NAMESPACE_PREFIX = "urn:valtano:rep:"; //$NON-NLS-1$

    /**
     * Keys under which doExport writes, and doImportProperties reads, this node's own properties;
     * of these, IMPORTVERSION, IMPORTDATE, IMPORTFILE, DICTROOT, IGNOREEXCLUDED and
     * FIXINVALIDCHARACTERS are the ones used in this class.
     */
    public static final String IMPORTFILE = "importFile"; //$NON-NLS-1$
    public static final String IMPORTVERSION = "importVersion"; //$NON-NLS-1$
    public static final String IMPORTDATE = "importDate"; //$NON-NLS-1$
    public static final String FIXINVALIDCHARACTERS = "fixInvalidCharacters"; //$NON-NLS-1$
    public static final String PADOUTPUT = "padOutput"; //$NON-NLS-1$
    public static final String TRIMINPUT = "trimInput"; //$NON-NLS-1$
    public static final String OUTPUTOMITMAPENTRYKEYVALUE = "outputOmitMapEntryKeyValue"; //$NON-NLS-1$
    public static final String INPUTOMITMAPENTRYKEYVALUE = "inputOmitMapEntryKeyValue"; //$NON-NLS-1$
    public static final String IMPORTERVERSION = "importerVersion"; //$NON-NLS-1$

    public static final String DICTROOT = "dictRoot"; //$NON-NLS-1$
    public static final String ENCODING = "encoding"; //$NON-NLS-1$
    public static final String IGNOREEXCLUDED = "ignoreExcluded"; //$NON-NLS-1$
    public static final String ROWELEM = "rowElem"; //$NON-NLS-1$
    public static final String ROWELEMPATH = "rowElemPath"; //$NON-NLS-1$
    public static final String ENFORCE_ZERO_SCALE_ON_OUTPUT = "enforceZeroScaleOnOutput";
    public static final String DECIMAL_SIGN_IS_IMPLIED_ON_OUTPUT = "decimalSignIsImpliedOnOutput";

    // Persistent
    protected String _importFile;
    protected String _importVersion;
    protected String _importDate;
    /**
     * Both flags start as true in the constructor and are replaced by the values read in
     * doImportProperties.
     */
    protected boolean _ignoreExcluded;
    protected boolean _fixInvalidCharacters;

    /**
     * Persisted under DICTROOT and otherwise only passed through its getter and setter.
     */
    protected String _dictRoot;

    // This is where the common run-time properties go
    protected RepRuntimeImpl _runtime;

    /**
     * Only the element object is held here; the runtime holds its path string, which setRowElem
     * keeps in step with this field.
     */
    protected RuntimeElemNode _rowElem;

    // The incarnation number that was last validated
    protected int _lastValidatedIncarnation;

    /**
     * Request flag read during export; handleDependencyUpdates clears it after refreshing the
     * referencing maps, but leaves it set when the reference lookup failed, so a later export
     * tries again.
     */
    private boolean _updateDependencies;

    // Set when the last dependency lookup failed and its map list may be partial
    private boolean _referenceLookupFailed;

    // Indicates if this is an input Rep to a MapNode
    public static final boolean INPUT = true;

    /**
     * Written by doExport as the REP block version and passed to importVersion when the block is
     * read back.
     */
    private static final int CURRENT_VERSION = 10;

    /**
     * With a null type, no name is copied from the type.
     */
    public RepNode() {
        this(null);
    }

    public RepNode(BaseTypeNode type) {
        super(type);
        // A new rep takes its initial name from its type node when one is given.
        if (getBaseTypeNode() != null) {
            _name = getBaseTypeNode().getName();
        }
        _ignoreExcluded = true;
        _fixInvalidCharacters = true;

        // Force at least one validation
        _lastValidatedIncarnation = -1;
        // No dependency update is requested until setUpdateDependencies(true) is called.
        _updateDependencies = false;
    }

    /**
     * Returns the same object that the delegating getters below use, so changes made through it
     * show in those getters.
     */
    public RepRuntime getRepRuntime() {
        return _runtime;
    }

    /**
     * Adds nothing to nodeSet, so a rep reports no referenced main nodes unless a subclass
     * overrides this.
     */
    public void getReferencedNodes(Set<BaseMainNode> nodeSet) {
    }

    public boolean isSupportsDocuments() {
        return _runtime.isSupportsDocuments();
    }

    public boolean isSupportsHighlighting() {
        return true;
    }

    public boolean isUseXmlRepDuringTestRun(boolean input) {
        return _runtime.isUseXmlDuringTestRun(input);
    }

    public boolean isUseBinaryStream() {
        return _runtime.isUseBinaryStream();
    }

    public String getNamespaceUri() {
        return _runtime.getNamespaceUri();
    }

    public List<NamespaceContainerNode> getNamespaceContainers() {
        return _runtime.getNamespaceContainers();
    }

    public String getEncoding() {
        return _runtime.getEncoding();
    }

    /**
     * Passes the runtime's encoding, which may be null or empty, to Util, which picks the
     * fallback.
     */
    public String getEncodingOrDefault() {
        return Util.getEncodingOrDefault(getEncoding());
    }

    public void setEncoding(String encoding) {
        _runtime.setEncoding(encoding);
    }

    /**
     * The struct is the grandparent, the parent of this rep's parent; null is returned when there
     * is no parent or the parent is marked deleted, and the cast throws ClassCastException if the
     * grandparent is not a StructNode.
     */
    public StructNode getStructNode() {
        if (getParentBaseNode() == null || getParentBaseNode().isDeleted()) {
            return null;
        }
        return (StructNode) getParentBaseNode().getParentBaseNode();
    }

    /**
     * Obtain a document filter input stream from a document ref. This
     * implementation returns the given stream unchanged.
     *
     * @param docRef the document ref to use to get the stream
     * @param is the input stream to filter
     * @param encoding the encoding used to open the input stream
     *
     * @return An InputStream specific to the implementation type
     * @throws IOException
     * @throws CoreException
     */
    public InputStream getDocFilterInputStream(DocRefNode docRef, InputStream is, String encoding)
            throws IOException, CoreException {
        // The base implementation applies no filtering, and docRef and encoding are ignored; an
        // overriding class can wrap the stream.
        return is;
    }

    /**
     * Returns the input unchanged and adds nothing to offsetList, so locators need no adjustment;
     * fixLocatorForDisplay matches this by returning its entry as is.
     */
    public String makeDisplayString(String input, List offsetList) {
        return input;
    }

    public NodeLocationCache.LocatorEntry fixLocatorForDisplay(NodeLocationCache.LocatorEntry locatorEnt,
            List offsetList) {
        return locatorEnt;
    }

    @Override
    public BaseMainNode getMainNode() {
        // Because the main node is the struct, getDirectReferencingMapNodes looks up dependencies
        // by the struct's file.
        return getStructNode();
    }

    /** {@inheritDoc} */
    @Override
    public void doProperties(IBaseTree tree, PropertyResultListener prl, TreeActionComposite cAction) {
        // After the superclass applies the properties, the struct's document in the editor is
        // refreshed, but only if an editor is attached.
        super.doProperties(tree, prl, cAction);
        if (getEditor() != null) {
            getEditor().refreshMainNodeDoc(getStructNode());
        }
    }

    /**
     * Method called when this node is created
     *
     * @param cAction
     */
    @Override
    public void created(TreeActionCommon cAction) {
        // Only the first rep created under a struct becomes its default, and later reps leave it
        // as is; this needs an attached parent, since getStructNode is not checked for null here.
        if (getStructNode().getDefaultRep() == null) {
            if (_log.isDebugEnabled()) {
                _log.debug("created: setting default rep to: " + this);
            }
            getStructNode().setDefaultRep(this);
        }
        // The default rep is set before the superclass handling runs.
        super.created(cAction);
    }

    /**
     * Method called just before the node is deleted.
     */
    @Override
    public void beforeDelete(TreeActionCommon action) {
        // Only clears the default when it is this rep, so deleting a non-default rep keeps the
        // current default.
        if (getStructNode() != null && getStructNode().getDefaultRep() == this) {
            if (_log.isDebugEnabled()) {
                _log.debug("beforeDelete: removing defaultRep: " + this);
            }
            getStructNode().setDefaultRep(null);
        }
        if (getStructNode() != null) {
            // Marks the struct changed, so its incarnation can move on and its reps are validated
            // again.
            getStructNode().modified(0);
        }
        super.beforeDelete(action);
    }

    /** {@inheritDoc} */
    @Override
    protected void modifiedSubclass(int options) {
        // Any change to this rep also marks its struct modified when the rep is still attached.
        super.modifiedSubclass(options);
        if (getStructNode() != null) {
            getStructNode().modified(0);
        }
    }

    /*
     * ======================================================================
     * Validation
     * ======================================================================
     */

    public boolean isValidationRequired() {
        // The constructor sets -1, so the first call returns true unless the struct's incarnation
        // is -1; this needs an attached struct, since getStructNode is not checked for null.
        if (_lastValidatedIncarnation == getStructNode().getIncarnation()) {
            if (_log.isDebugEnabled()) {
                _log.debug("Rep validation - skipping, already validated");
            }
            return false;
        }
        return true;
    }

    /**
     * Only records the struct's incarnation, so isValidationRequired returns false until the
     * struct changes; results and validateFor are not used here.
     */
    public void validate(ExecutionStatusInternal results, int validateFor) {
        if (getStructNode() != null) {
            _lastValidatedIncarnation = getStructNode().getIncarnation();
        }
    }

    /*
     * ======================================================================
     * GETTERS AND SETTERS
     * ======================================================================
     */

    public String getImportVersion() {
        return _importVersion;
    }

    public void setImportVersion(String argImportVersion) {
        _importVersion = argImportVersion;
    }

    public String getImportDate() {
        return _importDate;
    }

    public void setImportDate(String argImportDate) {
        _importDate = argImportDate;
    }

    public String getImportFile() {
        return _importFile;
    }

    public void setImportFile(String argImportFile) {
        _importFile = argImportFile;
    }

    public boolean isIgnoreExcluded() {
        return _ignoreExcluded;
    }

    public void setIgnoreExcluded(boolean ignoreExcluded) {
        _ignoreExcluded = ignoreExcluded;
    }

    public boolean isFixInvalidCharacters() {
        return _fixInvalidCharacters;
    }

    public void setFixInvalidCharacters(boolean fixInvalidCharacters) {
        _fixInvalidCharacters = fixInvalidCharacters;
    }

    /**
     * This accessor and the runtime-backed ones below read and write _runtime directly, so they
     * require it to be set.
     */
    public boolean isPadOutput() {
        return _runtime.isPadOutput();
    }

    public void setPadOutput(boolean padOutput) {
        _runtime.setPadOutput(padOutput);
    }

    public boolean isTrimInput() {
        return _runtime.isTrimInput();
    }

    public void setTrimInput(boolean trimInput) {
        _runtime.setTrimInput(trimInput);
    }

    public boolean isEnforceZeroScaleOnOutput() {
        return _runtime.isEnforceZeroScaleOnOutput();
    }

    public void setEnforceZeroScaleOnOutput(boolean b) {
        _runtime.setEnforceZeroScaleOnOutput(b);

    }

    public boolean isDecimalSignIsImpliedOnOutput() {
        return _runtime.isDecimalSignIsImpliedOnOutput();
    }

    public void setDecimalSignIsImpliedOnOutput(boolean b) {
        _runtime.setDecimalSignIsImpliedOnOutput(b);
    }

    public boolean isOutputOmitMapEntryKeyValue() {
        return _runtime.isOutputOmitMapEntryKeyValue();
    }

    public void setOutputOmitMapEntryKeyValue(boolean omit) {
        _runtime.setOutputOmitMapEntryKeyValue(omit);
    }

    public boolean isInputOmitMapEntryKeyValue() {
        return _runtime.isInputOmitMapEntryKeyValue();
    }

    public void setInputOmitMapEntryKeyValue(boolean omit) {
        _runtime.setInputOmitMapEntryKeyValue(omit);
    }

    public String getDictRoot() {
        return _dictRoot;
    }

    public void setDictRoot(String argDictRoot) {
        _dictRoot = argDictRoot;
    }

    public RuntimeElemNode getRowElem() {
        return _rowElem;
    }

    public void setRowElem(RuntimeElemNode rowElem) {
        // The path goes to the runtime before the field is set; a null element clears the stored
        // path.
        setRowElemPath(rowElem == null ? null : rowElem.getPathToRoot());
        _rowElem = rowElem;
    }

    public String getRowElemPath() {
        return _runtime.getRowElemPath();
    }

    public void setRowElemPath(String rowElemPath) {
        _runtime.setRowElemPath(rowElemPath);
    }

    /**
     * Calculates and returns the row elements. Returns list of RuntimeElemNodes
     *
     * @param elemNode elemNode element to search, either the root element if
     * calculating for the entire struct, or the element used as a base when the
     * row elem is a relative path
     *
     * @return the row elements
     */
    public List<RuntimeElemNode> calcRows(RuntimeElemNode elemNode) {

        // The row calculation is done entirely by the runtime, with elemNode as either the root or
        // the base for a relative row path.
        return _runtime.calcRows(elemNode);
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // doImportProperties reads in the same order: version, runtime properties, four strings,
        // then two booleans, before the superclass.
        int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.REP, version);
        ((ImportExportObject) _runtime).doExport(context);
        context.exportPropString(_importVersion, IMPORTVERSION);
        context.exportPropString(_importDate, IMPORTDATE);
        context.exportPropString(_importFile, IMPORTFILE);
        context.exportPropString(_dictRoot, DICTROOT);
        context.exportPropBoolean(_ignoreExcluded, IGNOREEXCLUDED);
        context.exportPropBoolean(_fixInvalidCharacters, FIXINVALIDCHARACTERS);

        // Update the dependencies if required
        handleDependencyUpdates(context);
        // Runs after any dependency update, so maps are saved before the superclass export.
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException {
        // Checks the stored version against CURRENT_VERSION; how a mismatch is handled is left to
        // the context.
        context.importVersion(NodeTypeNumbers.REP, CURRENT_VERSION);
        ((ImportExportObject) _runtime).doImportProperties(context);
        _importVersion = context.importPropString(IMPORTVERSION);
        _importDate = context.importPropString(IMPORTDATE);
        _importFile = context.importPropString(IMPORTFILE);
        _dictRoot = context.importPropString(DICTROOT);
        // These imported values replace the constructor defaults of true.
        _ignoreExcluded = context.importPropBoolean(IGNOREEXCLUDED);
        _fixInvalidCharacters = context.importPropBoolean(FIXINVALIDCHARACTERS);
        super.doImportProperties(context);
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {
        ((ImportExportObject) _runtime).doImportObjects(context);
        // Runtime objects are read before the superclass objects, the same ordering used for
        // properties.
        super.doImportObjects(context);
    }

    public boolean isUpdateDependencies() {
        return _updateDependencies;
    }

    public void setUpdateDependencies(boolean updateDependencies) {
        _updateDependencies = updateDependencies;
    }

    /**
     * When a dependency update was requested, re-validates, marks modified and
     * saves every map that directly references this rep's resource, then
     * clears the request.
     */
    private void handleDependencyUpdates(ImportExportContext context) {
        // Without a request, export does no dependency work at all.
        if (!isUpdateDependencies()) {
            return;
        }
        // Reset first, so that the flag reflects only the lookup made by this call.
        _referenceLookupFailed = false;
        List<MapNode> mapNodes = getDirectReferencingMapNodes(context.getRuntime());
        // A failed lookup may return a partial list, so no map is touched and the request stays
        // set.
        if (_referenceLookupFailed) {
            return;
        }
        for (MapNode mapNode : mapNodes) {
            // Each map is validated, marked modified with option 0 and then saved.
            mapNode.uiValidate(0);
            mapNode.modified(0);
            mapNode.uiSave();
        }
        // Cleared only after every collected map has been processed.
        setUpdateDependencies(false);
    }

    /**
     * Returns an empty list when runtime is null or the main node has no file; otherwise it needs
     * an editor from the runtime and an attached struct.
     */
    public List<MapNode> getDirectReferencingMapNodes(AppRuntime runtime) {
        List<MapNode> mapNodes = new ArrayList<>();

        if (runtime == null) {
            return mapNodes;
        }

        AppEditor editor = runtime.getEditor();

        IFile resource = this.getMainNode().getResource();
        if (resource != null) {
            IFile[] files = { resource };
            DependencyManager dependencyManager = editor.getDependencyManager();
            try {
                // Of the references the manager returns, only those whose referenced file is this
                // resource and whose referencing file is a different file are kept, so
                // self-references are skipped.
                Set<NodeReferenceInfo> refNodes = dependencyManager.findAllReferencingNodeReferenceInfos(files);
                for (NodeReferenceInfo refNode : refNodes) {
                    IFile referencedFile = refNode._referencedFile;
                    if (!referencedFile.equals(resource)) {
                        continue;
                    }

                    IFile referencingFile = refNode._referencingFile;
                    if (referencingFile.equals(resource)) {
                        continue;
                    }

                    // Keeps the main node found for the referencing file only when it is a
                    // MapNode; any other kind of node, or null, is dropped.
                    BaseMainNode referencingNode = runtime.findMainNode(referencingFile, null, 6);
                    if (referencingNode instanceof MapNode) {
                        mapNodes.add((MapNode) referencingNode);
                    }
                }
            } catch (CoreException e) {
                // The flag tells handleDependencyUpdates that the returned list, which holds only
                // the maps found so far, must not be used.
                _referenceLookupFailed = true;
                e.printStackTrace();
                return mapNodes;
            }
        }

        return mapNodes;
    }
}
