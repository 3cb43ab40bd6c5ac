/*
 * Imports OpenAPI (Swagger) definitions into the structure model. doImportSubclass collects the
 * input sources and parses them with the OAS parser. A ModelImporterVisitor then walks the
 * resulting folder, calling back into createRepNode and setupAttribute to build structures under
 * the root container. The base importer finally hooks up inherited elements. _importApi and
 * _structsByUid are filled during the import and read by these callbacks, so they only work after
 * the matching step. Progress uses fixed shares of one budget, and initWorkedAmounts must run
 * before any step reads them.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.ResourceHelper;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ModelImporterApi;
import com.valtano.transform.importing.ModelImporterVisitor;
import com.valtano.transform.importing.ModelRepProcessor;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.XmlUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.transform.parser.ParserProgressMonitor;
import org.talend.transform.parser.model.ModelAttribute;
import org.talend.transform.parser.model.ModelFolder;
import org.talend.transform.parser.oas.OasParserFactory;
import org.talend.transform.parser.oas.OasParserParameters;
import org.talend.transform.parser.oas.OasParserResult;
import org.xml.sax.InputSource;

public class JsonSwaggerImporter extends Importer implements ModelRepProcessor {

  /**
   * Keys into _workedAmounts; their four shares add up to 100,000,000 work units.
   */
  private static final String SAVE_STEP = "SAVE";

  private static final String FINISH_STEP = "FINISH";

  private static final String VISIT_STEP = "VISIT";

  private static final String PARSE_STEP = "PARSE";

  // For convenience of the visitor
  private ModelImporterApi _importApi;

  /**
   * Struct nodes keyed by the uid the visitor assigned; null until visiting finishes, and the
   * native-object overrides below treat these uids as their native objects.
   */
  private Map<Long, StructNode> _structsByUid;

  private Map<String, Integer> _workedAmounts = new HashMap<>();

  @Override
  public void doImportSubclass(IProgressMonitor pm) throws Exception {
    // Must come first, because the parse monitor and later steps unbox these amounts and a missing
    // entry would throw.
    initWorkedAmounts();

    List<Source> sources = getSources(_inputSource);
    // The origin label is the system id, or the input source's class name when it has none.
    String sourcesOrigin = (_inputSource.getSystemId() == null) ? _inputSource.getClass().getSimpleName()
        : _inputSource.getSystemId();
    IContainer rootContainer = getContainerResource();

    ModelFolder targetFolder = parseSwagger(sources, sourcesOrigin, rootContainer.getName(), pm);
    // Without a target folder there is nothing to visit; any parser warnings have already been
    // reported.
    if (targetFolder == null) {
      return;
    }

    // Created before visiting because createRepNode, called back by the visitor, builds nodes
    // through it.
    _importApi = new ModelImporterApi(getEditorApi(), _createdNodeDirAction);

    ModelImporterVisitor dmVisitor = visitDataModel(_importApi, targetFolder, rootContainer);
    // Stored before createInheritanceLinks so the native lookups below can return structures while
    // the import is finished.
    _structsByUid = dmVisitor.getStructsByUid();
    createInheritanceLinks(dmVisitor);

    if (_editorApi.getEditor() != null) {
      // Show at the top
      _editorApi.getEditor().showNode(rootContainer, 0);
    }

  }

  private List<Source> getSources(InputSource inputSource) throws Exception {
    List<Source> sources = new ArrayList<>();
    // A resource URL may name a file or a whole folder; otherwise the input is read as a local
    // file path or, failing that, as a stream.
    if (ResourceHelper.isResourceUrl(inputSource.getSystemId())) {
      IResource res = ResourceHelper.resourceUrlToResource(inputSource.getSystemId());
      addSourcesFromResources(sources, res);
    } else {
      File file = XmlUtils.fileFromInputSource(inputSource);
      if (file != null) {
        sources.add(toSource(file.getAbsolutePath()));
      } else {
        sources.add(XmlUtils.streamSourceFromInputSource(inputSource));
      }
    }
    return sources;
  }

  private void addSourcesFromResources(List<Source> sources, IResource res) throws Exception {
    if (res instanceof IContainer) {
      // Folders are walked depth-first in member order, and every file found becomes one more
      // source.
      IResource[] children = ((IContainer) res).members();

      for (int i = 0; i < children.length; i++) {
        addSourcesFromResources(sources, children[i]);
      }
    } else {
      // Resources that are neither containers nor files add no source.
      if (res instanceof IFile) {
        StreamSource s = new StreamSource();
        s.setSystemId(res.getLocationURI().toString());
        s.setInputStream(((IFile) res).getContents());
        sources.add(s);
      }
    }
  }

  /**
   * Carries only the path; the setter is ignored, so the system id stays fixed.
   */
  private Source toSource(final String systemId) {
    return new Source() {

      public void setSystemId(String newSystemId) {
        // no op
      }

      public String getSystemId() {
        return systemId;
      }
    };
  }

  private ModelFolder parseSwagger(List<Source> sources, String sourcesOrigin, String targetFolderName,
      IProgressMonitor pm) {
    // The monitor is given the PARSE share, 30,000,000 units.
    OasParserResult parserRes = parse(sources, sourcesOrigin, targetFolderName,
        new SwParserProgressMonitor(pm, _workedAmounts.get(PARSE_STEP)));

    parserRes.getWarnings().forEach(w -> {
      // Each parser warning becomes its own status item holding the warning text.
      StatusItemImpl re = getExecutionStatusInternal().addItem(2, 714);
      re.setText(w);

    });

    return parserRes.getTargetFolder();
  }

  public OasParserResult parse(List<Source> sources, String sourcesOrigin, String targetFolderName,
      SwParserProgressMonitor pm) {
    // Builds the parameters fluently and hands them to the parser obtained from the factory.
    OasParserParameters parms = new OasParserParameters().setSourcesOrigin(sourcesOrigin).setSources(sources)
        .setTargetFolderName(targetFolderName);
    return OasParserFactory.get().parse(parms, pm);
  }

  private ModelImporterVisitor visitDataModel(ModelImporterApi importApi, ModelFolder dmFolder,
      IContainer rootContainer) {
    ModelImporterVisitor visitor = new ModelImporterVisitor(importApi, rootContainer, this);

    visitor.visit(dmFolder);

    // The VISIT share is reported in one step after the whole folder has been visited.
    _pm.worked(_workedAmounts.get(VISIT_STEP));

    return visitor;
  }

  private void createInheritanceLinks(ModelImporterVisitor visitor) {
    // For finish
    visitor.getStructsByUid().keySet().forEach(s -> addProcessedNative(s));

    // Now add all the elements for hookup
    visitor.getElemsByStructUid().keySet().forEach(k -> addElemsToHookup(visitor, k));

    // finishImport runs only if at least one struct uid was registered above; the FINISH share is
    // still reported either way.
    if (getProcessedNatives().size() > 0) {
      finishImport();
    }

    _pm.worked(_workedAmounts.get(FINISH_STEP));
  }

  private void addElemsToHookup(ModelImporterVisitor visitor, long structUid) {
    // Every element gathered for this struct uid is queued for hookup.
    visitor.getElemsByStructUid().get(structUid).forEach(e -> addElemToHookUp(structUid, e));
  }

  private void addElemToHookUp(long structUid, ElemNode elemNode) {
    HookupHolder hh = new HookupHolder(structUid);
    hh._elemNode = elemNode;
    hh._visible = elemNode.isVisible();
    // Inherited elements copy everything except occurrence, name and description, so these keep
    // the element's own values.
    hh._copyFromRule = ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_DESC;
    addElemToHookUp(hh);
  }

  @Override
  public StructNode getStructFromNative(Object nativeObj) {
    // nativeObj is a struct uid; this returns null before the import or for an unknown uid.
    return (_structsByUid == null) ? null : _structsByUid.get(nativeObj);
  }

  @Override
  protected String getNativeName(Object nativeObj) {
    return (_structsByUid == null) ? null : _structsByUid.get(nativeObj).getName();
  }

  @Override
  protected Collection getNativeStructs() {
    return (_structsByUid == null) ? null : _structsByUid.values();
  }

  @Override
  protected Object getSuperFromNative(Object nativeObj) {
    // No native supertype is reported; inheritance comes only from the queued element hookups.
    return null;
  }

  @Override
  public void setDirPath(String path) {
    setupStructDirPath(path);
  }

  @Override
  public void setDirNode(IContainer dirNode) {
    super.setDirNode(dirNode);
  }

  @Override
  protected boolean allowUseChildrenOf() {
    return false;
  }

  private void initWorkedAmounts() {
    _workedAmounts.put(PARSE_STEP, 30000000);
    _workedAmounts.put(VISIT_STEP, 20000000);
    _workedAmounts.put(FINISH_STEP, 10000000);
    _workedAmounts.put(SAVE_STEP, 40000000);
  }

  @Override
  protected int getWorkedPerFile() {
    if (_structsByUid == null || _structsByUid.size() == 0) {
      return 0;
    } else {
      // Spreads the SAVE share evenly, e.g. 40,000,000 / 3 structures = 13,333,333 per file, with
      // integer division dropping the remainder.
      return _workedAmounts.get(SAVE_STEP) / _structsByUid.size();
    }
  }

  /**
   * Converts the parser's task, subtask and item callbacks into work on the Eclipse monitor,
   * within a fixed budget of units.
   */
  public class SwParserProgressMonitor implements ParserProgressMonitor {

    private final IProgressMonitor _pm;

    private final int _totalWorkUnits;

    private int _taskSteps;

    private int _subTaskSteps;

    private int _subTaskItems;

    /**
     * Sum of all units reported by doneItem, used by done to report what is left.
     */
    private int _totalWorked;

    public SwParserProgressMonitor(IProgressMonitor pm, int totalWorkUnits) {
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
      // Needs beginTask and beginSubTask with nonzero counts first. E.g. 30,000,000 / 3 task steps
      // = 10,000,000, times 10 / 5 = 2, gives 20,000,000 per item; when subtask steps are fewer
      // than items, the integer quotient is 0.
      int worked = ((_totalWorkUnits / _taskSteps) * (_subTaskSteps / _subTaskItems));

      _pm.worked(worked);
      _totalWorked += worked;
    }

    @Override
    public void done() {
      // Reports the rest of the budget so the total reaches exactly _totalWorkUnits.
      _pm.worked(_totalWorkUnits - _totalWorked);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see com.valtano.transform.importing.ModelRepProcessor#createRepNode(com.valtano.transform.struct.StructNode,
   *      javax.xml.namespace.QName, java.lang.String)
   */
  @Override
  public RepNode createRepNode(StructNode structNode, @SuppressWarnings("unused") QName rootName, String rowPath) {
    // Relies on _importApi being set in doImportSubclass; the row path is stored on the new JSON
    // rep.
    JsonRepNode repNode = (JsonRepNode) structNode.addRep(_importApi.newNode(NodeTypeNumbers.REP_JSON), null);
    repNode.setRowElemPath(rowPath);
    return repNode;
  }

  /**
   * {@inheritDoc}
   *
   * @see com.valtano.transform.importing.ModelRepProcessor#setupAttribute(com.valtano.transform.struct.ElemNode,
   *      com.valtano.transform.struct.ElemNode, org.talend.transform.parser.model.ModelAttribute)
   */
  @Override
  public boolean setupAttribute(@SuppressWarnings("unused") ElemNode elemNode,
      @SuppressWarnings("unused") ElemNode attrNode, @SuppressWarnings("unused") ModelAttribute dmAttr) {
    // JSON does not have attributes conceptually
    return false;
  }

}
