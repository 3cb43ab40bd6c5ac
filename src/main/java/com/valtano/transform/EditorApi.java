package com.valtano.transform;

import com.valtano.base.AppEditor;
import com.valtano.base.AppEditorApi;
import com.valtano.base.AppEditorHelper;
import com.valtano.base.AppRuntime;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseResourceProperties;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.DependencyManager;
import com.valtano.base.DirtyListener;
import com.valtano.base.Environment;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ImporterType;
import com.valtano.transform.importing.ImporterTypesCreator;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.project.ProjectNature;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class EditorApi implements AppEditorApi
{
    private static final Logger _log = LoggerFactory.getLogger(EditorApi.class);

    protected RuntimeEngineInternal _runtime;
    protected DependencyManager     _dependencyManager;

    /**
     * Returns the open editor's API when an editor exists; otherwise a single lazily created
     * static instance without an editor.
     */
    public static EditorApi getEditorApi()
    {
        AppEditor editor = AppEditorHelper.getEditor();
        if (editor != null)
            return (EditorApi)editor.getAppEditorApi();

        // Unlocked fast path; createEditorApi checks again under the class lock so only one
        // instance is ever built.
        if (_editorApi != null)
            return _editorApi;

        return createEditorApi();
    }

    private static synchronized EditorApi createEditorApi()
    {
        if (_editorApi != null)
            return _editorApi;

        // The thread's context class loader is switched only while the runtime is created, and the
        // finally block restores it even if creation throws.
        ClassLoader saveCl = Thread.currentThread().getContextClassLoader();
        // Make sure the local classloader is used while creating the runtime
        Thread.currentThread().setContextClassLoader(EditorApi.class.getClassLoader());
        RuntimeEngine runtime = null;
        try
        {
            runtime = RuntimeFactory.createRuntime();
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(saveCl);
        }
        // No editor exists on this path, so getEditor depends only on what the runtime reports.
        EditorApi api = new EditorApi(runtime, null);
        // Created after the constructor has registered this API with the runtime. Only this static
        // instance gets its own dependency manager; instances built directly leave it null.
        api._dependencyManager = new DependencyManager((AppRuntime)runtime, null);

        // The dependency manager must be set before the workspace is opened
        ((AppRuntime)runtime)
            .getProjectProperties().setDependencyManager(api._dependencyManager);
        ((AppRuntime)runtime).getProjectProperties().openWorkspace((AppRuntime)runtime);
        _editorApi = api;
        return _editorApi;
    }

    /**
     * Registers this API with the runtime, so the runtime must not be null.
     */
    public EditorApi(RuntimeEngine runtime, AppEditor editor)
    {
        _runtime = (RuntimeEngineInternal)runtime;
        _runtime.setEditorApi(this);
        // Keeps any dirty listener already installed; otherwise installs one that ignores dirty
        // changes and reports purpose 0.
        if (_runtime.getDirtyListener() == null)
        {
            _runtime.setDirtyListener(new DirtyListener()
            {
                @Override
                public int getPurpose()
                {
                    return 0;
                }

                @Override
                public void setDirty(BaseNode node, boolean dirty)
                {
                }
            });
        }
    }

    public RuntimeEditor getEditor()
    {
        // Null when no runtime is set, for example after setRuntime(null).
        if (_runtime == null)
            return null;

        return (RuntimeEditor)_runtime.getEditor();
    }

    public RuntimeEngineInternal getRuntime()
    {
        return _runtime;
    }

    public void setRuntime(RuntimeEngineInternal runtime)
    {
        _runtime = runtime;
    }

    public RuntimeEngineInternal getRuntimeInternal()
    {
        return _runtime;
    }



    public DependencyManager getDependencyManager()
    {
        // An open editor's dependency manager takes precedence. Without one this returns the
        // field, which is null unless the instance came from createEditorApi.
        AppEditor editor = AppEditorHelper.getEditor();
        if (editor != null)
            return editor.getDependencyManager();

        return _dependencyManager;
    }

    public void setCurrentProject(IProject project)
    {
        _runtime.setCurrentProject(project);
    }

    public IProject getCurrentProject()
    {
        return _runtime.getCurrentProject();
    }

    public IProject createProject(String path)
    {
        // The handle is returned even when creation fails, so callers may get a project that does
        // not exist or is not open.
        IProject project = _runtime.getWorkspaceRoot().getProject(path);
        try
        {
            project.create(null);
            project.open(null);
            ResourceHelper.addProjectNature(project, ProjectNature.ID);
        }
        catch (CoreException e)
        {
            _runtime.showError(NLS.bind(Messages.EditorApi_ErrorCreatingProject, path), e);
        }

        return project;
    }

    public IFolder createFolder(IContainer cont, String path)
    {
        return createFolder(cont, new Path(path));
    }

    public IFolder createFolder(IContainer cont, IPath path)
    {
        IFolder folder = cont.getFolder(path);
        // An existing folder is returned as is, without checking its type.
        if (folder.exists())
            return folder;

        try
        {
            // The second path segment (index 1) selects the repository type. IPath.segment returns
            // null when the path has fewer than two segments.
            String reposObjectType = path.segment(1);
            // TODO is this right? Why not create a TreeAction and do the create
            // folder and properties in it?
            // TODO This is not very efficient - what about caching all of those
            // nodes in the main creation code?
            ResourceHelper.createFolder(folder,
                _runtime.getNodeTypeManager().getNodeTypeForRepType(reposObjectType));
            return folder;
        }
        catch (CoreException e)
        {
            // The error is reported here and null is returned, so callers must handle a null
            // folder.
            _runtime.showError(NLS.bind(Messages.EditorApi_ErrorCreatingFolder, cont, path));
            return null;
        }
    }

    public IFolder createFolder(IContainer cont, String path, TreeActionComposite cAction)
    {
        return createFolder(cont, new Path(path), cAction);
    }

    public IFolder createFolder(IContainer cont, IPath path, TreeActionComposite cAction)
    {
        IFolder folder = cont.getFolder(path);
        if (folder.exists())
            return folder;
        return createFolder(folder, cAction);
    }

    /**
     * The folder is created at once by createFolderAction. cAction only records the action and may
     * be null, in which case nothing is recorded.
     */
    public IFolder createFolder(IFolder folder, TreeActionComposite cAction)
    {
        if (folder.exists())
            return folder;

        TreeAction action = createFolderAction(folder);
        if (cAction != null)
        {
            cAction.add(action);
        }

        return action.getFolder();
    }

    @Override
    public TreeAction createFolderAction(IFolder dir)
    {
        TreeAction action =
            getRuntime().createTreeAction(Messages.EditorApi_CreateDirectory, TreeAction.CREATE_FOLDER);

        action.setFolder(dir);
        action.setTargetNode(_runtime.getType(1));
        // Runs the action immediately, so the folder exists when this method returns.
        action.doAction(false);
        return action;
    }

    public IFolder findFolderResource(IProject project, BaseTypeNode type, String path)
    {
        // A null project means the current project.
        if (project == null)
            project = getCurrentProject();

        // Does not check or create anything. The result is the repository-type folder with path
        // appended, e.g. type folder T and "a/b" give T/a/b.
        return project.getFolder(new Path(type.getRepositoryType()).append(path));
    }

    public StructNode createStruct(IProject project, String path)
    {
        return createStruct(project, path, (TreeActionComposite)null);
    }

    public StructNode createStruct(IProject project, String path, TreeActionComposite cAction)
    {
        StructNode structNode =
            (StructNode)createMainNode(NodeTypeNumbers.STRUCT, project, path, cAction);
        return structNode;
    }

    public StructNode createOrReuseStruct(IProject project, String path)
    {
        return createOrReuseStruct(project, path, (TreeActionComposite)null);
    }

    public StructNode createOrReuseStruct(IProject project, String path, TreeActionComposite cAction)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("createOrReuseStruct: " + path); //$NON-NLS-1$
        }

        // When the struct exists it is emptied in place rather than recreated. In that case
        // cAction is not used and nothing is recorded.
        StructNode struct = _runtime.findStruct(project, path);
        if (struct != null)
        {
            // We need to disconnect it from everything use by the node tree
            // itself
            struct.setRootElem(null);
            // Removes every child under header 162 of the reused struct.
            BaseNode reps = struct.getHeader(NodeTypeNumbers.REP_HEADER);
            reps.nodeDeleteAllChildren(null);
            // TODO make sure we provide an update operation on references
            // TODO do something here to get rid of any flags for this struct
            // other nodes will need this too?
            struct.setCreationTimestamp(Environment.getTimestamp());
        }
        else
        {
            struct =
                (StructNode)createMainNode(NodeTypeNumbers.STRUCT, project, path, cAction);
        }

        return struct;
    }

    public MapNode createMap(String path)
    {
        // The first path component names the project, with any leading slash dropped.
        String projectName = PathUtils.getFirstComponents(1, path);
        // Remove leading slash if any
        if (projectName.startsWith("/"))
        {
            projectName = projectName.substring(1);
        }

        // Make sure we remove the map folder
        String pathRemainder = PathUtils.getLastComponents(PathUtils.getPathComponentCount(path)
            - 2, path);

        if (pathRemainder.startsWith("/"))
        {
            pathRemainder = pathRemainder.substring(1);
        }

        return createMap(_runtime.getWorkspaceRoot().getProject(projectName), pathRemainder);
    }

    public MapNode createMap(IProject project, String path)
    {
        return createMap(project, path, null);
    }

    public MapNode createMap(IProject project, String path, Class mapClass)
    {
        // A null class means StandardMapNodeImpl.
        if (mapClass == null)
            mapClass = StandardMapNodeImpl.class;

        MapNode mapNode =
            (MapNode)createMainNode(NodeTypeNumbers.MAP, mapClass, project, path, null);
        return mapNode;
    }

    public NamespaceContainerNode createNamespaceContainer(IProject project, String path)
    {
        NamespaceContainerNode ncNode =
            (NamespaceContainerNode)createMainNode(NodeTypeNumbers.NAMESPACE_CONTAINER,
                project, path, null);
        return ncNode;
    }

    public NamespaceContainerNode findOrCreateNamespaceContainer(IProject project, String path)
    {
        // Reuses an existing container at path; a new one is created only when none is found.
        NamespaceContainerNode ncNode =
            (NamespaceContainerNode)findOrCreateMainNode(project, _runtime
                .getType(NodeTypeNumbers.NAMESPACE_CONTAINER), path);
        return ncNode;
    }

    /**
     * Create a built-in function.
     *
     * @param project The project
     * @param pathStr The project-relative directory path
     * @param funcNodeClass The class for the function node
     * @param order The order
     */
    public void createFunc(IProject project, String pathStr, Class funcNodeClass, int order)
    {
        // The node is created by the function type (210) from the given class, then placed by the
        // overload below.
        FuncNode funcNode =
            (FuncNode)_runtime.getType(NodeTypeNumbers.FUNC).createNode(funcNodeClass);
        createFunc(project, pathStr, funcNode, order);
    }

    /**
     * Create a function that has been created.
     *
     * @param project The project
     * @param pathStr The directory for the function
     * @param funcNode The function node
     * @param order the order of the function
     */
    public void createFunc(IProject project, String pathStr, FuncNode funcNode, int order)
    {
        if (project == null)
            project = getCurrentProject();

        // Function files always go under the Functions folder. For example, pathStr "str" and a
        // function named "upper" give upper.xml in Functions/str.
        pathStr = "Functions" + PathUtils.SEPARATOR_CHAR + pathStr;

        IPath path = new Path(pathStr).append(funcNode.getName()).addFileExtension(
            "xml");
        try
        {
            IFile file = ResourceHelper.getProjectFile(project, path, _runtime);
            // The order is passed to the node setup and also stored as a persistent string
            // property on the file, e.g. 5 becomes "5".
            _runtime.setupMainNode(file, funcNode, order);
            _runtime.getProjectProperties().setPersistentProperty(file,
                BaseResourceProperties.ORDER, Integer.valueOf(order).toString());
        }
        catch (CoreException e)
        {
            // A CoreException here is treated as impossible rather than reported to the caller.
            Util.impossible("Error creating function: " + funcNode + " at: " + pathStr, e); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Find or create a main node.
     *
     * @param nodeType The node type
     * @param path The path relative to the project in which to create the node
     */
    public BaseMainNode findOrCreateMainNode(IProject project, BaseTypeNode nodeType, String path)
    {
        // Creates only when the lookup returns null, so an existing node is never replaced.
        BaseMainNode node = _runtime.findMainNode(project, nodeType, path);
        if (node == null)
        {
            node = createMainNode(project, nodeType, path);
        }

        return node;
    }

    /**
     * Create a main node.
     *
     * @param nodeType The node type
     * @param path The path relative to the project in which to create the node
     */
    public BaseMainNode createMainNode(IProject project, BaseTypeNode nodeType, String path)
    {
        return createMainNode(nodeType.getTypeNumber(), project, path, null);
    }

    public BaseMainNode createMainNode(int typeNum, IProject project, String path,
        TreeActionComposite cAction)
    {
        return createMainNode(typeNum, null, project, path, cAction);
    }

    public BaseMainNode createMainNode(int typeNum, Class cls, IProject project, String path,
        TreeActionComposite cAction)
    {
        BaseTypeNode nodeType = _runtime.getType(typeNum);
        // A null project means the current project.
        if (project == null)
        {
            project = getCurrentProject();
        }

        // cls may be null; createMap always passes a class.
        BaseMainNode createdNode = nodeType.createMainNode(project, new Path(path), cls, cAction);

        if (_log.isDebugEnabled())
        {
            _log.debug(NLS.bind(Messages.EditorApi_Created, project) + " - " + path); //$NON-NLS-1$
        }

        // This needs to be marked as dirty, -- mainly to make sure any children
        // that are added
        // are flagged as dirty as well
        createdNode.setDirty(true);

        return createdNode;
    }

    public IFolder getRoot(IProject project, String type)
    {
        if (project == null)
        {
            project = getCurrentProject();
        }
        // A null project means the current project. The folder is not checked for existence.
        return ResourceHelper.getProjectFolder(project, type, _runtime);
    }

    public IFolder getStructRoot(IProject project)
    {
        return getRoot(project, "Structures");
    }

    public IFolder getMapRoot(IProject project)
    {
        return getRoot(project, "Maps");
    }

    public IFolder getMapSetRoot(IProject project)
    {
        return getRoot(project, "Map Sets");
    }

    public IFolder getNamespaceContainerRoot(IProject project)
    {
        return getRoot(project, "Namespace Containers");
    }

    public IFolder getReportRoot(IProject project)
    {
        return getRoot(project, "Reports");
    }

    public IFolder getFuncRoot(IProject project)
    {
        return getRoot(project, "Functions");
    }

    public IFolder getDatabaseRoot(IProject project)
    {
        return getRoot(project, "Databases");
    }

    /**
     * Copy a node in the repository.
     *
     * @param sourceNode The source node
     * @param targetProject The target project
     * @param targetPath The path relative to the repository folder where the target will be created
     *            (e.g. "/Sandbox/Struct"). It should not include the repository type or the file
     *            extension.
     * @exception PasteException
     */
    public void copyReposNode(BaseMainNode sourceNode, IProject targetProject, String targetPath)
        throws PasteException
    {

        try
        {
            String repType = sourceNode.getBaseTypeNode().getRepositoryType();
            // The target file path is the source's repository type followed by targetPath, e.g.
            // type folder T and "Sandbox/Struct" give T/Sandbox/Struct.xml.
            IFile targetFile = targetProject.getFile(new Path(repType).append(BaseTypeNode.addExtension(targetPath)));
            // The parent folders must exist before the copy, otherwise it fails.
            ResourceHelper.createRequiredFolders(targetFile, sourceNode.getBaseTypeNode());

            // Copies the source resource with force set to true.
            ResourceHelper.copy(sourceNode.getResource(), targetFile.getFullPath(), true, null);
        }
        catch (CoreException e)
        {
            // Any resource failure is rethrown as a PasteException.
            throw new PasteException(e);
        }
    }

    /**
     * Import a struct from the specified text. It does not go through the import process.
     *
     * @param projectNode the rnode that the struct should be created under
     * @param structName the name of the struct, must include the path like "/foo/bar"
     * @param structText the text that defines the struct, does not need the XML heading
     * @throws IOException
     * @throws SAXException
     */
    public StructNode importStructFromString(IProject projectNode, String structName,
        String structText) throws SAXException, IOException
    {
        // Create the new struct
        StructNode structNode = createStruct(projectNode, structName);

        // Parse the text into the structNode
        StructReader sreader = new StructReader(structNode, projectNode, _runtime);
        XMLReader xr = XmlUtils.getXmlReader();
        xr.setContentHandler(sreader);

        // structText must not contain its own XML declaration, because one is prepended here.
        structText = XmlUtils.getXMLHeader() + structText;
        InputSource is = new InputSource(new StringReader(structText));
        xr.parse(is);

        return structNode;
    }

    /**
     * Find an importer type. Available importer types are: expStruct - exported struct, expDatabase
     * - exported database
     */
    public ImporterType findImporterType(String typeName)
    {
        return _runtime.getImporterTypeFactory().getImporterType(typeName);
    }

    /**
     * Create an importer, but do not do the import
     */
    public Importer createImporter(ImporterType it, // Overall typoe of import to do
        // (e.g.expstruct)
        String dirPath,
        // The path (repository) of the container of the new node to create
        String filePath,
        // The file name to import from (can be null)
        String importNsContainer,
        // The name of the namespace container, can be null
        Importer.ImporterSetup importerSetup,
        // The importer setup object (can be null)
        ExecutionStatusInternal results
    // Results of import (may be null)
    )
    {
        File testFile = null;
        // With a null filePath no input source is set, so the importer has to get its input some
        // other way before running.
        if (filePath != null)
        {
            testFile = new File(filePath);
        }

        // Settings are applied before the importer is returned, so callers can still change them
        // before runImporter.
        Importer importer = it.createImporter(this, importerSetup);
        importer.setExecutionStatus(results);
        importer.setNsContainer(importNsContainer);
        importer.setDirPath(dirPath);
        if (testFile != null)
            importer.setInputSource(XmlUtils.getInputSource(testFile));

        return importer;
    }

    /**
     * Run an importer. This is separated from create in case you want to change some settings of
     * the importer before the import.
     */
    public IContainer runImporter(Importer importer)
    {
        importer.doImport();
        return importer.getContainerResource();
    }

    /**
     * Import definition using an importer.
     */
    public IContainer importDefinition(ImporterType it, // Overall typoe of import to do (e.g.
                                                        // expstruct)
        String dirPath,
        // The path (repository) of the container of the new node to create or null
        String filePath,
        // The file name to import from (can be null)
        Importer.ImporterSetup importerSetup,
        // The importer setup object (can be null)
        ExecutionStatusInternal results
    // Results of import (may be null)
    )
    {
        // Passes no namespace container.
        Importer importer = createImporter(it, dirPath, filePath, null, importerSetup, results);
        return runImporter(importer);
    }

    public BaseNode importExportedStruct(String dirPath, File exportedStructFile)
    {
        return importExported(dirPath, exportedStructFile, ImporterTypesCreator.EXPORT_STRUCT);
    }

    public BaseNode importExportedDatabase(String dirPath, File exportedStructFile)
    {
        return importExported(dirPath, exportedStructFile, ImporterTypesCreator.EXPORT_DATABASE);
    }

    protected BaseNode importExported(String dirPath, File exportedProjectFile, String importerName)
    {
        ImporterType it = findImporterType(importerName);

        // With null results the outcome is read from the importer's own status below.
        Importer importer =
            createImporter(it, dirPath, exportedProjectFile.getAbsolutePath(), null, null,
                (ExecutionStatusInternal)null);
        importer.doImport();
        // Throws if the import reported a problem, so a node is returned only when the import
        // succeeded.
        ExecutionStatusImpl.throwIfProblem(importer.getIStatus());

        return importer.getImportReposNode();
    }

    public MapElemNode findOutput(MapNode mapNode, String path)
    {
        // The path is resolved from the output root element.
        MapElemNode outMapElem = mapNode.getOutputMapElem();
        return (MapElemNode)outMapElem.findChildByPath(path);
    }

    public MapElemNode findInput(MapNode mapNode, String path)
    {
        // The path is resolved from the input root element.
        MapElemNode inMapElem = mapNode.getInputMapElem();
        return (MapElemNode)inMapElem.findChildByPath(path);
    }

    /**
     * Assigned only in createEditorApi, under the class lock.
     */
    private static volatile EditorApi _editorApi;
}
