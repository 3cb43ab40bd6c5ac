/*
 * Imports XML Schema sources into the workspace model as structures with XML representations. The
 * import runs in order: the input is resolved to parser Sources, XsdParser builds a model folder
 * and namespace table, and a ModelImporterVisitor walks that folder, calling back createRepNode
 * and setupAttribute on this class. Struct uids gathered by the visitor are then registered with
 * the Importer base so inheritance can be hooked up and the import finished. Progress is split
 * across parse, visit, finish and save steps from one shared amounts map, and the inner monitor
 * turns parser task counts into worked units.
 */
package com.valtano.transform.rep.xml;

import com.valtano.base.ResourceHelper;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ModelImporterApi;
import com.valtano.transform.importing.ModelImporterVisitor;
import com.valtano.transform.importing.ModelRepProcessor;
import com.valtano.transform.namespacecontainer.NamespaceNode;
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
import org.talend.transform.parser.xsd.XsdFolderHandlerType;
import org.talend.transform.parser.xsd.XsdNamespaces;
import org.talend.transform.parser.xsd.XsdParser;
import org.talend.transform.parser.xsd.XsdParserParameters;
import org.talend.transform.parser.xsd.XsdParserResult;
import org.xml.sax.InputSource;

public class XsdImporter extends Importer implements ModelRepProcessor
{
    private static final String                SAVE_STEP      = "SAVE";
    private static final String                FINISH_STEP    = "FINISH";
    private static final String                VISIT_STEP     = "VISIT";
    private static final String                PARSE_STEP     = "PARSE";

    /**
     * Created in doImportSubclass, before the visit, and used by createRepNode to make REP_XML
     * nodes.
     */
    private ModelImporterApi                   _importApi;
    /**
     * Stays null until the visit ends, so the native lookups below return null while the visit
     * runs.
     */
    private Map <Long, StructNode>             _structsByUid;
    /**
     * Filled by createRepNode during the visit and read by structToQName when building xsi:type
     * values.
     */
    private Map <StructNode, QName>            _struct2RootName;
    private XsdNamespaces                      _namespaces;

    private XsdFolderHandlerType               _folderHandlerType;
    private boolean                            _optimized      = true;
    /**
     * A raw list; setIgnoreTypes refills this same instance instead of replacing it.
     */
    private List <String>                      _ignoreTypes    = new ArrayList();

    //
    // Share of the progress work given to each step.
    //

    private Map <String, Integer> _workedAmounts    = new HashMap<String, Integer>();

    public void doImportSubclass(IProgressMonitor pm) throws Exception
    {
        // Must come first: the parse monitor built in parseXSD reads the PARSE_STEP amount from
        // this map.
        initWorkedAmounts();

        List <Source> sources = getSources(_inputSource);

        String baseUri = getBaseUri(_inputSource);

        // With no system id, the input source's class name stands in as the origin text given to
        // the parser.
        String sourcesOrigin = _inputSource.getSystemId() == null ? _inputSource.getClass().getSimpleName()
                                                                  : _inputSource.getSystemId();

        IContainer rootContainer = getContainerResource();

        ModelFolder targetFolder = parseXSD(sources, sourcesOrigin, baseUri, rootContainer.getName(), pm);

        _importApi = new ModelImporterApi(getEditorApi(), _createdNodeDirAction);
        // Created before the visit because the visitor calls createRepNode, which writes into this
        // map.
        _struct2RootName = new HashMap<StructNode, QName>();
        ModelImporterVisitor dmVisitor = visitDataModel(_importApi, targetFolder, rootContainer);
        _structsByUid = dmVisitor.getStructsByUid();
        // Runs after _structsByUid is set, since the Importer base may look structs up through
        // getStructFromNative.
        createInheritanceLinks(dmVisitor);

        if ( _editorApi.getEditor() != null ) {
            _editorApi.getEditor().showNode(rootContainer, 0);
        }

    }



    private List <Source> getSources(InputSource inputSource) throws Exception
    {
        List <Source> sources = new ArrayList <Source>();

        // A resource URL is expanded into every file under that resource. Otherwise a file-backed
        // input becomes one Source holding its path, and any other input becomes a StreamSource.
        if ( ResourceHelper.isResourceUrl(inputSource.getSystemId()) ) {
            IResource res = ResourceHelper.resourceUrlToResource(inputSource.getSystemId());
            addSourcesFromResources(sources, res);
        } else {
            File file = XmlUtils.fileFromInputSource(inputSource);
            if ( file != null ) {
                sources.add(toSource(file.getAbsolutePath()));
            } else {
                sources.add(XmlUtils.streamSourceFromInputSource(inputSource));
            }
        }

        return sources;
    }



    private void addSourcesFromResources(List <Source> sources, IResource res) throws Exception
    {
        // Containers are walked depth-first in members() order; a resource that is neither
        // container nor file adds nothing.
        if ( res instanceof IContainer ) {
            IResource[] children = ((IContainer) res).members();
            for (int i = 0; i < children.length; i++) {
                addSourcesFromResources(sources, children[i]);
            }
            return;
        }

        if ( res instanceof IFile ) {
            StreamSource s = new StreamSource();
            s.setSystemId(res.getLocationURI().toString());
            // Each file's contents stream is opened here and travels inside the Source to the
            // parser.
            s.setInputStream(((IFile) res).getContents());
            sources.add(s);
        }
    }



    /**
     * For a file-backed input the base URI is the directory itself, or the file's parent, e.g.
     * /schemas/order.xsd gives /schemas. Resource URLs and non-file inputs give null.
     */
    private String getBaseUri(InputSource inputSource) throws Exception
    {
        if ( ResourceHelper.isResourceUrl(inputSource.getSystemId()) ) {
            return null;
        }

        File file = XmlUtils.fileFromInputSource(inputSource);
        if ( file == null ) {
            return null;
        }

        if ( file.isDirectory() ) {
            return file.getAbsolutePath();
        }

        return file.getParent();
    }



    private Source toSource(String systemId)
    {
        // Only the system id is carried; setSystemId is ignored, so the path set here cannot
        // change.
        return new Source() {

            public void setSystemId(String systemId)
            {
                /* nothing to do */
            }

            public String getSystemId()
            {
                return systemId;
            }
        };
    }



    private ModelFolder parseXSD(List <Source> sources, String sourcesOrigin, String baseUri,
            String targetFolderName, IProgressMonitor pm) 
    {
        // The parse monitor is given 30000000 units, its share of the total set in
        // initWorkedAmounts.
        XsdParserResult parserRes = parse(sources, sourcesOrigin, baseUri, targetFolderName,
                new XsdParserProgressMonitor(pm, _workedAmounts.get(PARSE_STEP)));

        _namespaces = parserRes.getNamespaces();

        makeNamespaceContainer();
        // Each parsed namespace is registered under its unique prefix, matching the
        // prefix-then-URI order of the xs and xsi calls below.
        _namespaces.getNs2UniquePrefix().forEach((k, v) -> {
            getNsContainerNode().addNamespace(v, k);
        });
        getNsContainerNode().addNamespace("xs", "http://www.w3.org/2001/XMLSchema");
        getNsContainerNode().addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

        // Each parser warning becomes a separate status item carrying its text; warnings do not
        // stop the import.
        parserRes.getWarnings().forEach(w -> {
            StatusItemImpl re = getExecutionStatusInternal().addItem(2, 714);
            re.setText(w);
        });
        return parserRes.getTargetFolder();
    }



    public XsdParserResult parse(List <Source> sources, String sourcesOrigin, String baseUri,
            String targetFolderName, XsdParserProgressMonitor pm)
    {
        // Parameters come from the overridable getParserParameters, so a subclass can change them
        // without changing this call.
        return XsdParser.parse(getParserParameters(sources, sourcesOrigin, baseUri, targetFolderName), pm);
    }



    protected XsdParserParameters getParserParameters(List <Source> sources, String sourcesOrigin, String baseUri,
            String targetFolderName)
    {
        // Folder handler type, optimized flag and ignore list are read from this importer's
        // current settings when the parse starts.
        return new XsdParserParameters()
                                          .setSourcesOrigin(sourcesOrigin)
                                          .setSources(sources)
                                          .setBaseUri(baseUri)
                                          .setFolderHandlerType(getFolderHandlerType())
                                          .setOptimized(isOptimized())
                                          .setIgnoreTypes(getIgnoreTypes())
                                          .setTargetFolderName(targetFolderName);
    }

    // Traversal of the model to populate edit model.

    private ModelImporterVisitor visitDataModel(ModelImporterApi importApi, ModelFolder dmFolder,
            IContainer rootContainer)
    {
        ModelImporterVisitor visitor = new ModelImporterVisitor(importApi, rootContainer, this);
        visitor.visit(dmFolder);

        // The visit step's whole 20000000-unit share is reported in one call after the walk ends.
        _pm.worked(_workedAmounts.get(VISIT_STEP));
        return visitor;
    }



    private boolean getElemFormDefault(QName rootElemName)
    {
        // A namespace with no entry in the table counts as unqualified, giving false.
        Boolean elemFormDefault = (Boolean) _namespaces.getNs2ElementFormDefaultQualified().get(
                rootElemName.getNamespaceURI());

        return elemFormDefault == null ? false : elemFormDefault.booleanValue();
    }



    private void createInheritanceLinks(ModelImporterVisitor visitor)
    {
        // Every struct uid the visitor produced is registered as a processed native before any
        // element is queued.
        visitor.getStructsByUid().keySet().forEach(s -> {
            addProcessedNative(s);
        });

        visitor.getElemsByStructUid().keySet().forEach(k -> {
            addElemsToHookup(visitor, k);
        });

        // finishImport runs only when at least one struct was registered, but the finish step's
        // units are reported either way.
        if ( getProcessedNatives().size() > 0 ) {
            finishImport();
        }
        _pm.worked(_workedAmounts.get(FINISH_STEP));
    }



    private void addElemsToHookup(ModelImporterVisitor visitor, long structUid)
    {
        // Every element the visitor recorded for this struct uid gets its own hookup entry.
        visitor.getElemsByStructUid().get(structUid).forEach(e -> addElemToHookUp(structUid, (ElemNode) e));
    }



    private void addElemToHookUp(long structUid, ElemNode elemNode)
    {
        HookupHolder hh = new HookupHolder(structUid);
        hh._elemNode = elemNode;
        hh._visible = elemNode.isVisible();
        // Hooked-up elements inherit all properties except occurrence, name and description, and
        // keep their own visibility taken above.
        hh._copyFromRule = ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_DESC;
        addElemToHookUp(hh);
    }

    //
    // The following section is required by Importer
    //

    public StructNode getStructFromNative(Object nativeObj)
    {
        // Keys are Long uids, so callers must pass a uid object as the native.
        return _structsByUid == null ? null : _structsByUid.get(nativeObj);
    }



    protected String getNativeName(Object nativeObj)
    {
        return _structsByUid == null ? null : _structsByUid.get(nativeObj).getName();
    }



    protected Collection getNativeStructs()
    {
        return _structsByUid == null ? null : _structsByUid.values();
    }

    //
    // These methods come from the requirements of Importer as well.
    //

    public void setShowXSDValidationWarnings(boolean selection)
    {
    }



    /**
     * No native supertype is reported; inheritance is handled through the hookup entries queued in
     * createInheritanceLinks.
     */
    protected Object getSuperFromNative(Object nativeObj)
    {
        return null;
    }



    public void setDirPath(String path)
    {
        setupStructDirPath(path);
    }



    public void setDirNode(IContainer dirNode)
    {
        super.setDirNode(dirNode);
    }



    protected boolean allowUseChildrenOf()
    {
        return false;
    }



    private void initWorkedAmounts()
    {
        // The four shares add up to 100000000 units: 30, 20, 10 and 40 percent for parse, visit,
        // finish and save.
        _workedAmounts.put(PARSE_STEP, 30000000);
        _workedAmounts.put(VISIT_STEP, 20000000);
        _workedAmounts.put(FINISH_STEP, 10000000);
        _workedAmounts.put(SAVE_STEP, 40000000);
    }



    @Override
    protected int getWorkedPerFile()
    {
        // With no structs there is nothing to save, and returning 0 keeps the division below from
        // dividing by zero.
        if ( _structsByUid == null || _structsByUid.size() == 0 ) {
            return 0;
        }

        // The save share is split evenly across structs, e.g. 4 structs get 40000000 / 4 =
        // 10000000 units each.
        return _workedAmounts.get(SAVE_STEP) / _structsByUid.size();
    }

    /**
     * Forwards parser task and item names to the Eclipse monitor as subtask text and turns parser
     * step counts into units out of its fixed budget.
     */
    public class XsdParserProgressMonitor implements ParserProgressMonitor
    {

        private final IProgressMonitor _pm;
        private final int              _totalWorkUnits;

        private int                    _taskSteps;
        private int                    _subTaskSteps;
        private int                    _subTaskItems;
        private int                    _totalWorked;

        public XsdParserProgressMonitor(IProgressMonitor pm, int totalWorkUnits)
        {
            _pm = pm;
            _totalWorkUnits = totalWorkUnits;
        }

        public boolean isCancelled()
        {
            return _pm.isCanceled();
        }



        public void setCanceled(boolean canceled)
        {
            _pm.setCanceled(canceled);
        }



        public void beginItem(String itemName)
        {
            _pm.subTask(itemName);
        }



        public void beginTask(String taskName, int taskSteps)
        {
            _pm.subTask(taskName);
            _taskSteps = taskSteps;
        }



        public void beginSubTask(String subTaskName, int subTaskSteps, int subTaskItems)
        {
            _pm.subTask(subTaskName);
            _subTaskSteps = subTaskSteps;
            _subTaskItems = subTaskItems;
        }



        public void doneItem()
        {
            // Integer division truncates each factor: with 30000000 units, taskSteps 3,
            // subTaskSteps 2 and subTaskItems 1, one item reports 10000000 * 2 = 20000000. With
            // subTaskSteps 3 and subTaskItems 2, the second factor is 1.
            int worked = (_totalWorkUnits / _taskSteps) * (_subTaskSteps / _subTaskItems);
            _pm.worked(worked);
            _totalWorked += worked;
        }



        public void done()
        {
            // Reports whatever is left of the budget, so the parse step's total matches
            // _totalWorkUnits despite truncation in doneItem.
            _pm.worked(_totalWorkUnits - _totalWorked);
        }
    }

    @Override
    public RepNode createRepNode(StructNode structNode, QName rootName, String rowPath)
    {
        // The root name is stored so that setupAttribute can later write this struct's prefixed
        // name into an xsi:type value.
        _struct2RootName.put(structNode, rootName);
        XmlRepNode rep = (XmlRepNode) structNode.addRep(_importApi.newNode(NodeTypeNumbers.REP_XML), null);
        rep.addNamespaceContainer(getNsContainerNode());

        // When the root's namespace has qualified elementFormDefault, elements without their own
        // namespace are set to use the default one.
        if ( getElemFormDefault(rootName) ) {
            rep.setUnnamedElemsNamespace(XmlRepNode.UNNAMED_USE_DEFAULT);
        }

        return rep;
    }

    @Override
    public boolean setupAttribute(ElemNode elemNode, ElemNode attrNode, ModelAttribute dmAttr)
    {
        // Only xsi:type attributes are set up here; returning false leaves every other attribute
        // to the caller's own handling.
        if ( dmAttr.getName().equals(XmlUtils.XML_SCHEMA_XSI_TYPE_QNAME) ) {
            setupXsiAttribute(elemNode, attrNode);
            return true;
        }
        return false;
    }



    private void setupXsiAttribute(ElemNode elemNode, ElemNode attrNode)
    {
        attrNode.setDataType(4);
        try {
            // send qname
            attrNode.setExprText(ElemNode.VALUE_EXPR, "Constant([dataType=\"4\", value=\""
                    + structToQName(elemNode.getStructNode()) + "\"])");
        } catch (ExprParseException e) {
            // The parse exception is rethrown unchecked because setupAttribute declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }



    protected String structToQName(StructNode structNode)
    {
        QName rootName = _struct2RootName.get(structNode);
        if ( rootName == null ) {
            // Only structs that went through createRepNode have a root, so others cannot be turned
            // into a qualified name.
            throw new IllegalArgumentException("Structure " + structNode.getName() + " does not have a root");
        }

        String prefix = null;

        String uri = rootName.getNamespaceURI();
        if ( uri != null ) {
            NamespaceNode nsNode = getNsContainerNode().findNamespaceByUri(uri);

            if ( nsNode != null && !nsNode.isDefault() ) { // default namespace doesn't have prefix
                prefix = nsNode.getPrefix();
            }
        }

        // The struct's own name is used as the local part, not the root QName's local part.
        if ( prefix != null ) {
            return prefix + ":" + structNode.getName();
        } else {
            return structNode.getName();
        }
    }

    public XsdFolderHandlerType getFolderHandlerType()
    {
        return _folderHandlerType;
    }

    public void setFolderHandlerType(XsdFolderHandlerType folderHandlerType)
    {
        _folderHandlerType = folderHandlerType;
    }

    public void setOptimized(boolean optimized)
    {
        _optimized = optimized;
    }

    public boolean isOptimized()
    {
        return _optimized;
    }

    public List <String> getIgnoreTypes()
    {
        return _ignoreTypes;
    }

    public void setIgnoreTypes(List <String> ignoreTypes)
    {
        // The given list is copied into the existing list, so later changes to the caller's list
        // have no effect here.
        _ignoreTypes.clear();
        _ignoreTypes.addAll(ignoreTypes);
    }


}
