/*
 * Imports an EDIFACT source as workspace structures by resolving the source to a filesystem path,
 * parsing it into a model folder, and walking that folder with a model-importer visitor that
 * creates struct nodes. The created structs, keyed by uid in a shared map, back the native-lookup
 * overrides, and when any exist their elements are registered for hookup and linked by
 * finishImport; otherwise an error status is recorded. Progress is split over four weighted
 * phases, and initWorkedAmounts must fill those weights before parsing reads them. The inner
 * monitor turns the parser's task, subtask and item callbacks into Eclipse progress units.
 */
package com.valtano.transform.rep.edi;

import com.valtano.base.ResourceHelper;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ModelImporterApi;
import com.valtano.transform.importing.ModelImporterVisitor;
import com.valtano.transform.importing.ModelRepProcessor;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.parser.ParserProgressMonitor;
import org.talend.transform.parser.edifact.EdifactParser;
import org.talend.transform.parser.model.ModelAttribute;
import org.talend.transform.parser.model.ModelFolder;

/**
 * Import Edifact files
 */
public class EdifactImporter extends Importer implements ModelRepProcessor {
    // Steps for each phase and their relative work weighting
    // We assume there is no finer breakdown than this
    private static final String PARSE_STEP = "PARSE";
    private static final String VISIT_STEP = "VISIT";
    private static final String FINISH_STEP = "FINISH";
    private static final String SAVE_STEP = "SAVE";

    /**
     * Created afresh in createStructures for each import run.
     */
    private ModelImporterApi _importApi;

    /*
     * Input native structs keyed by uid
     */
    private Map<Long, StructNode> _structsByUid;

    /*
     * Map of steps (described above) to relative work amounts
     */
    private Map<String, Integer> _workedAmounts = new HashMap<>();

    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception {
        // Must come first: the phases below unbox weights from this map into int, and a missing
        // key would throw NullPointerException.
        initWorkedAmounts();
        Path zip = Paths.get(sourceToUri());
        if (zip == null || pm.isCanceled()) {
            return;
        }

        IContainer dirNode = getContainerResource();
        // When the target is a project, structures go into its "Structures" folder rather than the
        // project root.
        if (dirNode instanceof IProject) {
            dirNode = ((IProject) dirNode).getFolder("Structures");
        }
        // parseEdifact records a status item and returns null on failure, so structures are built
        // only from a successful, uncancelled parse.
        ModelFolder res = parseEdifact(zip, getStructName(), pm);
        if (res != null && !pm.isCanceled()) {
            createStructures(dirNode, res, pm);
            // The target folder is revealed only when an editor is open.
            if (_editorApi.getEditor() != null) {
                _editorApi.getEditor().showNode(dirNode, 0);
            }
        }
    }

    private URI sourceToUri() throws Exception {
        String source = _inputSource.getSystemId();
        // Workspace resource URLs map to the file's filesystem location; any other system id, or a
        // resource that is not a file, is parsed directly as a URI and may throw
        // URISyntaxException.
        if (ResourceHelper.isResourceUrl(source)) {
            IResource res = ResourceHelper.resourceUrlToResource(source);
            if (res instanceof IFile) {
                return ((IFile) res).getLocationURI();
            }
        }
        return new URI(source);
    }

    private ModelFolder parseEdifact(Path zip, String targetFolderName, IProgressMonitor pm) {
        try {
            new EdifactParser();
            // The parser's monitor is budgeted with the parse weight, 30000000 units.
            return EdifactParser.parse(zip, targetFolderName, new EdifactParserProgressMonitor(pm, _workedAmounts.get(PARSE_STEP)));
        } catch (Exception e) {
            // Parse errors are not rethrown: the exception is attached to a new status item and
            // null is returned.
            StatusItemInternal si = getExecutionStatusInternal().addItem(4, 20);
            si.setException(e);
        }
        return null;
    }

    private void createStructures(IContainer dirNode, ModelFolder dmFolder, IProgressMonitor pm) throws Exception {
        _importApi = new ModelImporterApi(getEditorApi(), _createdNodeDirAction);

        // Create the nodes from the Data Model
        ModelImporterVisitor visitor = new ModelImporterVisitor(_importApi, dirNode, this);
        visitor.visit(dmFolder);
        // Stored for getStructFromNative, getNativeName, getNativeStructs and getWorkedPerFile,
        // which return null or 0 until this is set.
        _structsByUid = visitor.getStructsByUid();
        pm.worked(_workedAmounts.get(VISIT_STEP));

        // With no structs created, only an error message naming the source is recorded and no
        // hookup runs; the finish weight is reported in both cases.
        if (_structsByUid.size() == 0) {
            String message = NLS.bind(Messages.EdifactImporter_NothingParsed, _inputSource.getSystemId());
            StatusItemInternal si = getExecutionStatusInternal().addItem(4, 20);
            si.setText(message);
        } else {
            createInheritanceLinks(visitor);
        }
        pm.worked(_workedAmounts.get(FINISH_STEP));
    }

    @Override
    public RepNode createRepNode(StructNode structNode, QName rootName, String rowPath) {
        // An existing EDI rep is reused, otherwise one is added; either way its type is set to
        // EDIFACT and the row path is overwritten on every call.
        EdiRepNode repNode = (EdiRepNode)structNode.getRepByType(NodeTypeNumbers.REP_EDI);
        if (repNode == null) {
            repNode = (EdiRepNode)structNode.addRep(NodeTypeNumbers.REP_EDI, null);
        }
        repNode.setEdiType(EdiRepNode.EDI_EDIFACT);
        repNode.setRowElemPath(rowPath);
        return repNode;
    }

    @Override
    public boolean setupAttribute(ElemNode elemNode, ElemNode attrNode, ModelAttribute dmAttr) {
        return false;
    }
    @Override
    protected Object getSuperFromNative(Object nativeObj) {
        return null;
    }

    private String getStructName() {
        // A committed node name takes precedence over the suggested one.
        if (_nodeNameCommitted == null) {
            return getSuggestedNodeName();
        } else {
            return _nodeNameCommitted;
        }
    }

    private void createInheritanceLinks(ModelImporterVisitor visitor) {
        // Create a hookup holder for struct to struct hookup information for
        // each
        // struct, as well as an entry in the hookup map, needed so these struct
        // nodes get notified when their inheritance gets processed
        visitor.getStructsByUid().keySet().forEach(s -> addProcessedNative(s));

        // We put hookup information in for all the elements in the struct,
        // which will just hook them all up to themselves.
        visitor.getElemsByStructUid().keySet().forEach(k -> addElemsToHookup(visitor, k));

        // Hook them all up
        if (getProcessedNatives().size() > 0) {
            // finishImport runs only when at least one struct uid was registered above.
            finishImport();
        }
    }

    private void addElemsToHookup(ModelImporterVisitor visitor, long structUid) {
        visitor.getElemsByStructUid().get(structUid).forEach(e -> addElemToHookUp(structUid, e));
    }

    private void addElemToHookUp(long structUid, ElemNode elemNode) {
        // Each element gets its own holder under its struct's uid, carrying its visibility and a
        // copy rule that leaves occurs, name, description and sequence id out of the copy.
        HookupHolder hh = new HookupHolder(structUid);
        hh._elemNode = elemNode;
        hh._visible = elemNode.isVisible();
        hh._copyFromRule = ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_DESC_SEQUENCEID;
        addElemToHookUp(hh);
    }

    @Override
    public StructNode getStructFromNative(Object nativeObj) {
        return _structsByUid == null ? null : _structsByUid.get(nativeObj);
    }

    @Override
    protected String getNativeName(Object nativeObj) {
        // The uid must be a key of the map, since getName is called on the lookup result.
        return _structsByUid == null ? null : _structsByUid.get(nativeObj).getName();
    }

    @Override
    protected Collection getNativeStructs() {
        return _structsByUid == null ? null : _structsByUid.values();
    }

    @Override
    public void setDirPath(String path) {
        setupStructDirPath(path);
    }

    private void initWorkedAmounts() {
        // The weights sum to 100000000: parse 30%, visit 20%, finish 10% and save 40%.
        _workedAmounts.put(PARSE_STEP, 30000000);
        _workedAmounts.put(VISIT_STEP, 20000000);
        _workedAmounts.put(FINISH_STEP, 10000000);
        _workedAmounts.put(SAVE_STEP, 40000000);
    }

    /**
     * Get the worked amount to report to the progress monitor for each imported
     * object (file or folder)
     */
    @Override
    protected int getWorkedPerFile() {
        if (_structsByUid == null || _structsByUid.size() == 0)
            return 0;

        // Integer division spreads the save weight over the structs, e.g. 40000000 / 3 gives
        // 13333333 per file, leaving 1 unit unreported.
        return _workedAmounts.get(SAVE_STEP) / _structsByUid.size();
    }

    public class EdifactParserProgressMonitor implements ParserProgressMonitor {
        private final IProgressMonitor _pm;
        private final int _totalWorkUnits;
        /**
         * Set by beginTask and beginSubTask and read by doneItem; _totalWorked accumulates what
         * has been reported so done can send the remainder.
         */
        private int _taskSteps;
        private int _subTaskSteps;
        private int _subTaskItems;
        private int _totalWorked;

        public EdifactParserProgressMonitor(IProgressMonitor pm, int totalWorkUnits) {
            _pm = pm;
            _totalWorkUnits = totalWorkUnits;
        }

        @Override
        public boolean isCancelled() {
            return _pm.isCanceled();
        }

        @Override
        public void setCanceled(boolean canceled) {
            _pm.setCanceled(canceled);
        }

        @Override
        public void beginItem(String itemName) {
            _pm.subTask(itemName);
        }

        @Override
        public void beginTask(String taskName, int taskSteps) {
            _pm.subTask(taskName);
            // Must be nonzero before doneItem is called, as it is a divisor there.
            _taskSteps = taskSteps;
        }

        @Override
        public void beginSubTask(String subTaskName, int subTaskSteps, int subTaskItems) {
            _pm.subTask(subTaskName);
            _subTaskSteps = subTaskSteps;
            _subTaskItems = subTaskItems;
        }

        @Override
        public void doneItem() {
            // Both quotients truncate separately: with 30000000 units, 10 task steps, 6 subtask
            // steps and 3 items, each item reports 3000000 * 2 = 6000000; 2 steps over 3 items
            // would report 0, and zero items divides by zero.
            int worked = (_totalWorkUnits / _taskSteps) * (_subTaskSteps/_subTaskItems);
            _pm.worked(worked);
            _totalWorked += worked;
        }

        @Override
        public void done() {
            // Reports whatever the items left unreported, so the total sent to the monitor matches
            // the budget given at construction.
            _pm.worked(_totalWorkUnits - _totalWorked);
        }
    }

}
