/*
 * Imports JSON Schema sources as structure nodes under the target container, reporting progress in
 * weighted stages. doImportSubclass collects Sources (walking workspace resources recursively, or
 * taking a local file path or the raw stream), then parses them while skipping $ref patterns taken
 * from preferences. It visits the resulting model folder to create nodes, then registers each
 * struct and its elements for inheritance hookup before finishImport. The visitor calls back into
 * createRepNode and setupAttribute. _structsByUid, filled after visiting, feeds the native-struct
 * lookups and the per-file save share. The four step shares in _workedAmounts add up to
 * 100,000,000 units.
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
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.talend.transform.json.schema.JsonSchemaContentProvider;
import org.talend.transform.json.schema.JsonSchemaRefResolver;
import org.talend.transform.parser.ParserProgressMonitor;
import org.talend.transform.parser.json.schema.JsonSchemaParser;
import org.talend.transform.parser.json.schema.JsonSchemaParserParameters;
import org.talend.transform.parser.json.schema.JsonSchemaParserResult;
import org.talend.transform.parser.model.ModelAttribute;
import org.talend.transform.parser.model.ModelFolder;
import org.xml.sax.InputSource;

public class JsonSchemaImporter
    extends Importer
    implements ModelRepProcessor
{

  /**
   * These four step names are the keys of _workedAmounts.
   */
  private static final String SAVE_STEP = "SAVE";

  private static final String FINISH_STEP = "FINISH";

  private static final String VISIT_STEP = "VISIT";

  private static final String PARSE_STEP = "PARSE";

  /**
   * Preference key whose value is a newline-separated list of regular expressions.
   */
  public static final String REP_JSON_SCHEMA_BLACKLISTED_REFS = "com.valtano.transform.rep.jsonSchemaBlacklistedRefs";

  /**
   * Used when the preference is unset or empty; each line becomes one regex.
   */
  public static final String DEFAULT_REP_JSON_SCHEMA_BLACKLISTED_REFS = "http://hl7.org/fhir/json-schema/(.*?)#/definitions/Element\n" +
      "http://hl7.org/fhir/json-schema/(.*?)#/definitions/Extension\n" +
      "http://hl7.org/fhir/json-schema/(.*?)#/definitions/ResourceList";

  private ModelImporterApi _importApi;

  private Map<Long, StructNode> _structsByUid;

  /**
   * Filled by initWorkedAmounts at the start of each import; the later gets unbox to int, so those
   * keys must be present first.
   */
  private Map<String, Integer> _workedAmounts = new HashMap<>();

  private JsonSchemaContentProvider _contentProvider;

  /**
   * Kept as strings and compiled anew on every parse call.
   */
  private List<String> _blacklistedRefs;

  @Override
  public void init() {
    super.init();
    // The preference value replaces any list set earlier through setBlacklistedRefs.
    setBlacklistedRefs(getPreferenceBlacklistedRefs());
  }

  private List<String> getPreferenceBlacklistedRefs() {
    IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("com.valtano.transform");
    String blacklist = prefs.get(REP_JSON_SCHEMA_BLACKLISTED_REFS, "");

    if (blacklist.isEmpty()) {
      blacklist = DEFAULT_REP_JSON_SCHEMA_BLACKLISTED_REFS;
    }

    // split drops trailing empty strings, so "a\nb\n" gives two entries; the list is fixed-size.
    return Arrays.asList(blacklist.split("\n"));
  }

  private List<Pattern> toBlacklistPatterns(List<String> ls) {
    List<Pattern> lp = new ArrayList<>();
    for (String s : ls) {
      try {
        // Trimming removes stray carriage returns and spaces around each line.
        Pattern p = Pattern.compile(s.trim());
        lp.add(p);
      }
      catch (Exception e) {
        // A pattern that fails to compile is reported as a status item and skipped, and the other
        // patterns are still used.
        StatusItemImpl re = getExecutionStatusInternal().addItem(2, 1800);
        re.setException(e);
      }
    }
    return lp;
  }

  @Override
  public void doImportSubclass(IProgressMonitor pm) throws Exception {
    initWorkedAmounts();

    List<Source> sources = getSources(_inputSource);
    // Without a system id, the origin shown to the parser is the InputSource class's simple name.
    String sourcesOrigin = _inputSource.getSystemId() == null ?
        _inputSource.getClass().getSimpleName() :
        _inputSource.getSystemId();
    IContainer rootContainer = getContainerResource();

    ModelFolder targetFolder = parseJsonSchema(sources, sourcesOrigin,
                                               rootContainer.getName(), pm);
    // A null folder ends the import before any nodes are created; parser warnings have already
    // been reported.
    if (targetFolder == null) {
      return;
    }

    _importApi = new ModelImporterApi(getEditorApi(), _createdNodeDirAction);

    ModelImporterVisitor dmVisitor = visitDataModel(_importApi, targetFolder,
                                                    rootContainer);

    _structsByUid = dmVisitor.getStructsByUid();
    // This must follow the assignment above, because the native lookups and getWorkedPerFile read
    // _structsByUid.
    createInheritanceLinks(dmVisitor);

    // Open editor on rootContainer
    if (_editorApi.getEditor() != null) {
      _editorApi.getEditor().showNode(rootContainer, 0);
    }
  }

  private List<Source> getSources(InputSource inputSource) throws Exception {
    List<Source> sources = new ArrayList<>();
    // A workspace resource URL is expanded into its files; otherwise a local file becomes a
    // path-only Source, and anything else becomes a stream.
    if (ResourceHelper.isResourceUrl(inputSource.getSystemId())) {
      IResource res = ResourceHelper.resourceUrlToResource(inputSource.getSystemId());
      addSourcesFromResources(sources, res);
    }
    else {
      File file = XmlUtils.fileFromInputSource(inputSource);
      if (file != null) {
        sources.add(toSource(file.getAbsolutePath()));
      }
      else {
        sources.add(XmlUtils.streamSourceFromInputSource(inputSource));
      }
    }

    return sources;
  }

  private void addSourcesFromResources(List<Source> sources,
                                       IResource res) throws Exception
  {
    if (res instanceof IContainer) {
      // Folders are walked recursively, so every file below the resource becomes its own source.
      IResource[] children = ((IContainer) res).members();
      for (int i = 0; i < children.length; i++) {
        addSourcesFromResources(sources, children[i]);
      }
    }
    else if (res instanceof IFile) {
      StreamSource s = new StreamSource();
      s.setSystemId(res.getLocationURI().toString());
      // The file's contents stream is opened here and handed to the parser.
      s.setInputStream(((IFile) res).getContents());
      sources.add(s);
    }
  }

  private Source toSource(String systemId) {
    // This Source carries only the path; setSystemId does nothing.
    return new Source() {

      @Override
      public void setSystemId(String systemId) {
      }

      @Override
      public String getSystemId() {
        return systemId;
      }
    };
  }

  private ModelFolder parseJsonSchema(List<Source> sources,
                                      String sourcesOrigin,
                                      String targetFolderName,
                                      IProgressMonitor pm)
  {
    // The parser's monitor is given only the PARSE share as its total.
    JsonSchemaParserResult parserRes = parse(sources,
                                             sourcesOrigin,
                                             targetFolderName,
                                             new JsParserProgressMonitor(pm,
                                                                         _workedAmounts.get(PARSE_STEP)));

    // Each parser warning becomes its own status item, with the same codes used for bad blacklist
    // patterns.
    parserRes.getWarnings().forEach(w -> {
      StatusItemImpl re = getExecutionStatusInternal().addItem(2, 1800);
      re.setText(w);
    });

    return parserRes.getTargetFolder();
  }

  public JsonSchemaParserResult parse(List<Source> sources,
                                      String sourcesOrigin,
                                      String targetFolderName,
                                      JsParserProgressMonitor pm)
  {
    JsonSchemaParserParameters parms = new JsonSchemaParserParameters().
        setSourcesOrigin(sourcesOrigin).
        setSources(sources).
        setTargetFolderName(targetFolderName).
        setBlacklistedRefs(toBlacklistPatterns(_blacklistedRefs));
    // The resolver fetches referenced schemas through whatever content provider was set on this
    // importer.
    JsonSchemaRefResolver resolver = new JsonSchemaRefResolver(_contentProvider);
    return new JsonSchemaParser(resolver).parse(parms, pm);
  }

  private ModelImporterVisitor visitDataModel(ModelImporterApi importApi,
                                              ModelFolder dmFolder,
                                              IContainer rootContainer)
  {
    ModelImporterVisitor visitor = new ModelImporterVisitor(importApi,
                                                            rootContainer,
                                                            this);
    visitor.visit(dmFolder);

    // Progress goes to the importer's _pm field, not the monitor passed to doImportSubclass.
    _pm.worked(_workedAmounts.get(VISIT_STEP));

    return visitor;
  }

  private void createInheritanceLinks(ModelImporterVisitor visitor) {
    // Every visited struct UID is registered, so finishImport runs only when at least one struct
    // was created.
    visitor.getStructsByUid().keySet().forEach(s -> addProcessedNative(s));
    visitor.getElemsByStructUid().keySet().forEach(k -> addElemsToHookup(visitor,
                                                                         k));

    if (getProcessedNatives().size() > 0) {
      finishImport();
    }

    _pm.worked(_workedAmounts.get(FINISH_STEP));
  }

  private void addElemsToHookup(ModelImporterVisitor visitor, long structUid) {
    visitor.getElemsByStructUid().get(structUid).
        forEach(e -> addElemToHookUp(structUid, e));
  }

  private void addElemToHookUp(long structUid, ElemNode elemNode) {
    // Each element is queued with the UID of the struct it belongs to, keeping its visibility.
    HookupHolder hh = new HookupHolder(structUid);
    hh._elemNode = elemNode;
    hh._visible = elemNode.isVisible();
    hh._copyFromRule = ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_DESC;

    addElemToHookUp(hh);
  }

  @Override
  public StructNode getStructFromNative(Object nativeObj) {
    // These native lookups return null until doImportSubclass has filled _structsByUid.
    return _structsByUid == null ? null : _structsByUid.get(nativeObj);
  }

  @Override
  protected String getNativeName(Object nativeObj) {
    return _structsByUid == null ? null : _structsByUid.get(nativeObj).getName();
  }

  @Override
  protected Collection getNativeStructs() {
    return _structsByUid == null ? null : _structsByUid.values();
  }

  /**
   * Always null, so no struct gets a supertype from this importer.
   */
  @Override
  protected Object getSuperFromNative(Object nativeObj) {
    // No super class hierarchy using just json schema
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

  private void initWorkedAmounts() {
    // Example: the total is 30,000,000 + 20,000,000 + 10,000,000 + 40,000,000 = 100,000,000 units.
    _workedAmounts.put(PARSE_STEP, 30000000); // 30%
    _workedAmounts.put(VISIT_STEP, 20000000); // 20%
    _workedAmounts.put(FINISH_STEP, 10000000); // 10%
    _workedAmounts.put(SAVE_STEP, 40000000); // 40%
  }

  @Override
  protected int getWorkedPerFile() {
    if (_structsByUid == null || _structsByUid.size() == 0) {
      return 0;
    }
    // Example: 40,000,000 over 3 structs gives 13,333,333 each; integer division drops the
    // remainder.
    return _workedAmounts.get(SAVE_STEP) / _structsByUid.size();
  }

  /**
   * Turns the parser's task, subtask and item counts into worked units out of a fixed total on the
   * Eclipse monitor.
   */
  public class JsParserProgressMonitor
      implements ParserProgressMonitor
  {

    private final IProgressMonitor _pm;

    private final int _totalWorkUnits;

    private int _taskSteps;

    private int _subTaskSteps;

    private int _subTaskItems;

    private int _totalWorked;

    public JsParserProgressMonitor(IProgressMonitor pm, int totalWorkUnits) {
      _pm = pm;
      _totalWorkUnits = totalWorkUnits;
    }

    public boolean isCancelled() {
      return _pm.isCanceled();
    }

    public void setCanceled(boolean canceled) {
      _pm.setCanceled(canceled);
    }

    public void beginItem(String itemName) {
      _pm.subTask(itemName);
    }

    public void beginTask(String taskName, int taskSteps) {
      _pm.subTask(taskName);
      _taskSteps = taskSteps;
    }

    public void beginSubTask(String subTaskName, int subTaskSteps,
                             int subTaskItems)
    {
      _pm.subTask(subTaskName);
      _subTaskSteps = subTaskSteps;
      _subTaskItems = subTaskItems;
    }

    public void doneItem() {
      // Needs beginTask and beginSubTask with nonzero counts first. Example: total 30,000,000, 3
      // task steps, 10 subtask steps, 4 items gives 10,000,000 * 2 = 20,000,000; both divisions
      // truncate.
      int worked = _totalWorkUnits / _taskSteps * (_subTaskSteps / _subTaskItems);
      _pm.worked(worked);
      _totalWorked += worked;
    }

    public void done() {
      // Reports whatever is left of the total, so this stage ends at exactly _totalWorkUnits when
      // earlier reports did not go past it.
      _pm.worked(_totalWorkUnits - _totalWorked);
    }

  }

  @Override
  public RepNode createRepNode(StructNode structNode, QName rootName,
                               String rowPath)
  {
    // The visitor calls this during visitDataModel, so _importApi is already set by then.
    JsonRepNode repNode = (JsonRepNode) structNode.addRep(_importApi.newNode(NodeTypeNumbers.REP_JSON),
                                                          null);
    repNode.setRowElemPath(rowPath);
    repNode.setEncoding("UTF-8");
    return repNode;
  }

  @Override
  public boolean setupAttribute(ElemNode elemNode, ElemNode attrNode,
                                ModelAttribute dmAttr)
  {
    // Returns false for every attribute and configures nothing.
    return false;
  }

  public JsonSchemaContentProvider getContentProvider() {
    return _contentProvider;
  }

  public void setContentProvider(JsonSchemaContentProvider contentProvider) {
    _contentProvider = contentProvider;
  }

  public void setBlacklistedRefs(List<String> blacklistedRefs) {
    _blacklistedRefs = blacklistedRefs;
  }

  public List<String> getBlacklistedRefs() {
    return _blacklistedRefs;
  }
}
