package com.valtano.transform.importing;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Describes one kind of importer: its names, which path and node selection dialogs to show, and
 * the Importer class that createImporter instantiates.
 */
public class ImporterType {

    private static final Logger _log = LoggerFactory.getLogger(ImporterType.class);

    protected String _name;
    protected String _shortName;
    protected String _description;

    public static final int DESCRIPTION_TYPE_NONE = 0;
    public static final int DESCRIPTION_TYPE_INFO = 1;
    public static final int DESCRIPTION_TYPE_WARNING = 2;
    public static final int DESCRIPTION_TYPE_ERROR = 3;

    /**
     * Holds one of the DESCRIPTION_TYPE_ constants.
     */
    protected int _descriptionType = DESCRIPTION_TYPE_NONE;

    protected BaseTypeNode _repType;

    // Do we ask for a path?
    public static final int SEL_PATH_NONE = 0;

    // The selected path must be an existing file, or an existing directory
    public static final int SEL_PATH_EXISTING = 1;

    // The selected path must be an existing directory
    public static final int SEL_PATH_DIR_ONLY = 2;

    // The selected path must NOT exist (user must enter a new name)
    // Typically this is in conjunction with _selectedNodeIsDir and
    // not _allowFileDir
    public static final int SEL_PATH_REQUIRE_NEW = 3;

    /**
     * Holds one of the SEL_PATH_ constants; left unset it is 0, which is SEL_PATH_NONE.
     */
    protected int _selectPathType;

    // If _selectPathType is not SEL_PATH_NONE must provide the following
    protected String _selectPathTitle;
    protected String _selectPathMessage;
    protected String _selectPathDescription;
    protected boolean _allowFileDir;

    // If non-null, must be the name of the workspace node associated with the
    // project that is selected in where the files are.
    protected String _workspaceNode;

    // The label to use for the workspace node selection dialog
    protected String _workspaceNodeLabel;

    // Do we ask for a file? This is used for importers that allow
    // for the selection of only a single file (otherwise providing a single
    // project for import).
    protected boolean _askFile;

    // Does the importer notify of errors?
    protected boolean _importerShowsErrors;

    // If the node selected for import actually represents a directory
    protected boolean _selectedNodeIsDir;

    // The importers mapped to this repository type are used
    // if this value is not null
    protected String _importRepositoryType;

    // Set this to true if the "Repository Properties" dialog should be
    // presented
    // to the user automatically when importing into a blank repository
    protected boolean _askRepProperties;

    // Do we create the struct also?
    protected boolean _createStruct;

    // Set by the subclass to indicate that node selection and rep node creation
    // will be handled later
    protected boolean _subclassCreatesNode;

    // If not -1, specifies the tree that the node must be in when selecting
    // the node that this importer will act upon (the 'select node to import'
    // control box). See TreeEditControl.TARG_ for values
    protected int _nodeSelectTreeNum;

    // Sort order of the importer types; a negative order hides the type
    protected int _order;

    // If _nodeSelectTreeNum is not -1, this specifies the target type
    // of the node selected in that tree (see BaseTypeFactory.TYPE_).
    // This is used when selecting the node to be imported when creating
    // a new translator.
    protected BaseTypeNode _nodeSelectType;

    // The importer class instantiated by createImporter()
    protected Class _importerClass;

    /**
     * Stays null until the first addImporterPropsPageClass call, so the getter can return null;
     * pages are kept in the order added.
     */
    protected List<Class> _importerPropsPageClassList;

    // The type of the node that is used for properties
    protected BaseTypeNode _importerPropsNodeType;

    // The title of the properties page
    protected String _importerPropsTitle;

    // Set this if the properties should be presented after node selection
    // this allows the properties to depend on what node is selected
    protected boolean _importPropsAfterNodeSelection;

    // Do we need a progress monitor
    protected boolean _needsProgressMonitor;

    // The path length of the tree path being imported
    // Importers that do not use a tree path can ignore this
    protected int _minimumPathLength = -1;

    protected Class<?> _workSpaceNodeSourcePage;

    public ImporterType(RuntimeEngineInternal runtime,
                        String name,
                        String shortName,
                        BaseTypeNode repTypeNode,
                        int order) {
        // _order must be assigned before registering below, because the factory reads getOrder()
        // once to place this type in its sorted list. Registration runs before any subclass
        // constructor body, so values set there are not seen at that point.
        _name = name;
        _shortName = shortName;
        _repType = repTypeNode;
        _order = order;
        // With a null runtime the type is never registered, and no factory lookup will find it.
        if (runtime != null)
            runtime.getImporterTypeFactory().addImporterType(this);
    }

    public Importer createImporter(EditorApi editorApi) {
        return createImporter(editorApi, null);
    }

    /**
     * _importerClass must be set and have an accessible no-argument constructor. setType is called
     * last, so init() and the setup hook get no type from this method.
     */
    public Importer createImporter(EditorApi editorApi, Importer.ImporterSetup importerSetup) {

        Importer i = null;
        try {
            i = (Importer) _importerClass.newInstance();
            i.setEditorApi(editorApi);
            i.init();
            if (importerSetup != null)
                importerSetup.setupImporter(i);
        } catch (InstantiationException e) {
            Util.impossible(e);
        } catch (IllegalAccessException e) {
            Util.impossible(e);
        }
        i.setType(this);
        return i;
    }

    public boolean isAskRepProperties() {
        return _askRepProperties;
    }

    public void setAskRepProperties(boolean askRepProperties) {
        _askRepProperties = askRepProperties;
    }

    public boolean isSubclassCreatesNode() {
        return _subclassCreatesNode;
    }

    public void setSubclassCreatesNode(boolean subclassCreatesNode) {
        _subclassCreatesNode = subclassCreatesNode;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getShortName() {
        return _shortName;
    }

    public void setShortName(String shortName) {
        _shortName = shortName;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        _description = description;
    }

    public int getDescriptionType() {
        return _descriptionType;
    }

    public void setDescriptionType(int descriptionType) {
        _descriptionType = descriptionType;
    }

    public BaseTypeNode getRepType() {
        return _repType;
    }

    public void setRepType(BaseTypeNode repType) {
        _repType = repType;
    }

    public int getSelectPathType() {
        return _selectPathType;
    }

    public void setSelectPathType(int selectStructType) {
        _selectPathType = selectStructType;
    }

    public String getSelectPathDescription() {
        return _selectPathDescription;
    }

    public void setSelectPathDescription(String selectPathDescription) {
        _selectPathDescription = selectPathDescription;
    }

    public String getSelectPathTitle() {
        return _selectPathTitle;
    }

    public void setSelectPathTitle(String selectPathTitle) {
        _selectPathTitle = selectPathTitle;
    }

    public String getSelectPathMessage() {
        return _selectPathMessage;
    }

    public void setSelectPathMessage(String selectPathMessage) {
        _selectPathMessage = selectPathMessage;
    }

    public boolean isSelectedNodeIsDir() {
        return _selectedNodeIsDir;
    }

    public void setSelectedNodeIsDir(boolean selectedNodeIsDir) {
        _selectedNodeIsDir = selectedNodeIsDir;
    }

    public boolean isAllowFileDir() {
        return _allowFileDir;
    }

    public void setAllowFileDir(boolean allowFileDir) {
        _allowFileDir = allowFileDir;
    }

    public String getWorkspaceNodeLabel() {
        return _workspaceNodeLabel;
    }

    public void setWorkspaceNodeLabel(String workspaceNodeLabel) {
        _workspaceNodeLabel = workspaceNodeLabel;
    }

    public String getWorkspaceNode() {
        return _workspaceNode;
    }

    public void setWorkspaceNode(String workspaceNode) {
        _workspaceNode = workspaceNode;
    }

    public boolean isAskFile() {
        return _askFile;
    }

    public void setAskFile(boolean askFile) {
        _askFile = askFile;
    }

    public boolean isImporterShowsErrors() {
        return _importerShowsErrors;
    }

    public void setImporterShowsErrors(boolean importerShowsErrors) {
        _importerShowsErrors = importerShowsErrors;
    }

    public String getImportRepositoryType() {
        return _importRepositoryType;
    }

    public void setImportRepositoryType(String importRepositoryType) {
        _importRepositoryType = importRepositoryType;
    }

    public boolean isCreateStruct() {
        return _createStruct;
    }

    public void setCreateStruct(boolean createStruct) {
        _createStruct = createStruct;
    }

    public int getOrder() {
        return _order;
    }

    /**
     * The factory sorts only when a type is added, so changing the order afterwards does not move
     * this type in its list. A negative order hides it from getAllVisibleImporterTypes.
     */
    public void setOrder(int order) {
        this._order = order;
    }

    public Class getImporterClass() {
        return _importerClass;
    }

    public void setImporterClass(Class importerClass) {
        _importerClass = importerClass;
    }

    public List<Class> getImporterPropsPageClassList() {
        return _importerPropsPageClassList;
    }

    /**
     * Creates the list on first use.
     */
    public void addImporterPropsPageClass(Class importerPropsPageClass) {
        if (_importerPropsPageClassList == null)
            _importerPropsPageClassList = new ArrayList<Class>();

        _importerPropsPageClassList.add(importerPropsPageClass);
    }

    public BaseTypeNode getImporterPropsNodeType() {
        return _importerPropsNodeType;
    }

    public void setImporterPropsNodeType(BaseTypeNode importerPropsNodeType) {
        _importerPropsNodeType = importerPropsNodeType;
    }

    public String getImporterPropsTitle() {
        return _importerPropsTitle;
    }

    public void setImporterPropsTitle(String importerPropsTitle) {
        _importerPropsTitle = importerPropsTitle;
    }

    public boolean isImportPropsAfterNodeSelection() {
        return _importPropsAfterNodeSelection;
    }

    public void setImportPropsAfterNodeSelection(boolean importPropsAfterNodeSelection) {
        _importPropsAfterNodeSelection = importPropsAfterNodeSelection;
    }

    public boolean isNeedsProgressMonitor() {
        return _needsProgressMonitor;
    }

    public void setNeedsProgressMonitor(boolean needsProgressMonitor) {
        _needsProgressMonitor = needsProgressMonitor;
    }

    public int getNodeSelectTreeNum() {
        return _nodeSelectTreeNum;
    }

    public void setNodeSelectTreeNum(int nodeSelectTreeNum) {
        this._nodeSelectTreeNum = nodeSelectTreeNum;
    }

    public BaseTypeNode getNodeSelectType() {
        return _nodeSelectType;
    }

    public void setNodeSelectType(BaseTypeNode nodeSelectType) {
        this._nodeSelectType = nodeSelectType;
    }

    public int getMinimumPathLength() {
        return _minimumPathLength;
    }

    /**
     * Left at -1 when the importer does not use a tree path.
     */
    public void setMinimumPathLength(int minimumPathLength) {
        _minimumPathLength = minimumPathLength;
    }

    @Override
    public String toString() {
        return _name;
    }

    public void setWorkSpaceNodeSourcePageClass(Class workSpaceNodeSourcePage) {
        _workSpaceNodeSourcePage = workSpaceNodeSourcePage;
    }

    public Class<?> getWorkSpaceNodeSourcePageClass() {
        return _workSpaceNodeSourcePage;
    }
}
