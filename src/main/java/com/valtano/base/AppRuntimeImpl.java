package com.valtano.base;

import com.valtano.transform.TransformCapSet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The runtime on the Eclipse workspace (ResourcesPlugin.getWorkspace(), so the platform must be
 * running). Main nodes are loaded from their files on first use and cached by full path, so a
 * file has one node object. In deferred save mode (nestable) the saves of main nodes are
 * collected and done when the outermost mode ends.
 */
public abstract class AppRuntimeImpl implements AppRuntime
{
    private static final Logger _log = LoggerFactory.getLogger(AppRuntimeImpl.class);

    /** Manifest header of a data plugin naming the project it contains */
    public static final String DATA_PROJECT_HEADER = "Data-Project"; //$NON-NLS-1$

    /** addProjectWithLocation option: replace a project of the same name */
    public static final int ADD_PROJECT_FORCE_RELOAD = 1;

    /** shutdownSource option: also interrupt the threads running the work */
    public static final int SHUTDOWN_INTERRUPT = 1;

    protected static final String CLASSPATH_SCHEME = "classpath"; //$NON-NLS-1$

    protected boolean _closed = true;

    protected Date _startTimestamp;

    protected final BaseCounters _counters;

    protected NodeTypeManager _nodeTypeManager;

    protected TransformCapSet _productCapabilities;

    protected ProjectProperties _projectProperties;

    protected IWorkspaceRoot _root;

    protected URL _reposOpen;

    protected IProject _currentProject;

    protected IProject _builtinProject;

    protected AppEditor _editor;

    protected AppEditorApi _editorApi;

    protected DirtyListener _dirtyListener;

    /** Whether nodes may be written to their files */
    protected boolean _allowModifications = true;

    /** Set by setRuntimeOnly; null: runtime only when there is neither an editor nor an editor API */
    protected Boolean _runtimeOnly;

    /** Main nodes by full path of their file */
    protected final Map<IPath, BaseMainNode> _mainNodes = new HashMap<>();

    /** Nesting depth of deferred save mode */
    protected int _deferredSaveCount;

    /** Main nodes whose save is deferred, in the order they were first saved */
    protected final Set<BaseMainNode> _deferredSaveNodes = new LinkedHashSet<>();

    protected Set<BaseMainNode> _markedDeferredSaveNodes;

    protected final ReentrantLock _lock = new ReentrantLock();

    /** More than 0 while lock checks are disabled */
    protected int _checkLocks;

    protected int _threadCountMax = Math.max(2, Runtime.getRuntime().availableProcessors());

    protected ThreadPoolExecutor _executor;

    /** Work started and not yet ended, with its future */
    protected final Map<AppRuntimeRunnable, Future<?>> _runnables = new LinkedHashMap<>();

    protected AppRuntimeImpl(BaseCounters counters)
    {
        _counters = counters;
    }

    /**
     * Opens the runtime on the workspace and creates the node type manager; the subclass then
     * creates its node types. Options belong to the subclass.
     */
    protected void init(AppEditor editor, int options)
    {
        _closed = false;
        _startTimestamp = new Date();
        _root = ResourcesPlugin.getWorkspace().getRoot();
        _nodeTypeManager = new NodeTypeManager(this);
        _projectProperties = ProjectProperties.getInstance() != null ? ProjectProperties.getInstance()
            : new ProjectProperties();
        _executor = new ThreadPoolExecutor(_threadCountMax, _threadCountMax, 60, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), r -> {
                Thread t = new Thread(r, "AppRuntime worker"); //$NON-NLS-1$
                t.setDaemon(true);
                return t;
            });
        _executor.allowCoreThreadTimeOut(true);
        ResourcesPlugin.getWorkspace().addResourceChangeListener(_resourceListener,
            IResourceChangeEvent.POST_CHANGE);
    }

    /** Keeps the cached main nodes in step with their files being moved or deleted */
    protected final IResourceChangeListener _resourceListener = event -> {
        try
        {
            if (event.getDelta() != null)
                event.getDelta().accept(delta -> {
                    if (delta.getKind() == IResourceDelta.REMOVED && delta.getResource() instanceof IFile)
                    {
                        BaseMainNode node;
                        synchronized (_mainNodes)
                        {
                            node = _mainNodes.remove(delta.getFullPath());
                            if (node != null && (delta.getFlags() & IResourceDelta.MOVED_TO) != 0)
                            {
                                node.getReposDelegate().setResource(_root.getFile(delta.getMovedToPath()));
                                _mainNodes.put(delta.getMovedToPath(), node);
                            }
                        }
                    }
                    return true;
                });
        }
        catch (CoreException e)
        {
            _log.error("resourceChanged", e); //$NON-NLS-1$
        }
    };

    protected void checkOpen()
    {
        if (_closed)
            throw new IllegalStateException(Messages.AppRuntimeImpl_RuntimeClosed);
    }

    public boolean isClosed()
    {
        return _closed;
    }

    /** Saves what deferred save mode holds, stops the worker threads and forgets the nodes */
    public void close()
    {
        if (_closed)
            return;
        if (_deferredSaveCount > 0)
        {
            _deferredSaveCount = 1;
            endDeferredSaveMode(null);
        }
        if (_executor != null)
            _executor.shutdownNow();
        ResourcesPlugin.getWorkspace().removeResourceChangeListener(_resourceListener);
        synchronized (_mainNodes)
        {
            _mainNodes.clear();
        }
        _closed = true;
    }

    public abstract String getVersion();

    public abstract boolean isCaching();

    @Override
    public abstract TreeAction createTreeAction(String label, int actionType, IBaseTree tree);

    @Override
    public TreeAction createTreeAction(String label, int actionType)
    {
        return createTreeAction(label, actionType, null);
    }

    /** Sets up the persistent properties of the object type folders of a project */
    public abstract void assignDefaultPersistentProps(IProject project, IProgressMonitor pm)
        throws CoreException;

    // ----------------------------------------------------------------- node types, capabilities

    @Override
    public NodeTypeManager getNodeTypeManager()
    {
        return _nodeTypeManager;
    }

    @Override
    public BaseTypeNode getType(int typeNumber)
    {
        return _nodeTypeManager.getType(typeNumber);
    }

    @Override
    public BaseTypeNode getOldType(String typeName)
    {
        return _nodeTypeManager.getOldType(typeName);
    }

    @Override
    public TransformCapSet getCapabilities()
    {
        return _productCapabilities;
    }

    @Override
    public boolean hasCapability(int category, int function)
    {
        return _productCapabilities.hasCapability(category, function);
    }

    @Override
    public BaseCounters getCounters()
    {
        return _counters;
    }

    /** Loads a class visible to the base package or the thread's context class loader */
    public Class loadClass(String className)
        throws ClassNotFoundException
    {
        try
        {
            return Class.forName(className, true, AppRuntimeImpl.class.getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null)
                throw e;
            return Class.forName(className, true, cl);
        }
    }

    // ------------------------------------------------------------------------ workspace, projects

    @Override
    public IWorkspace getWorkspace()
    {
        return ResourcesPlugin.getWorkspace();
    }

    @Override
    public IWorkspaceRoot getWorkspaceRoot()
    {
        return _root;
    }

    /** The existing project of that name (opened if it was closed), or null */
    @Override
    public IProject findProject(String name)
    {
        checkOpen();
        if (name == null || !Path.ROOT.isValidSegment(name))
            return null;
        IProject project = _root.getProject(name);
        if (!project.exists())
            return null;
        if (!project.isOpen())
        {
            try
            {
                project.open(null);
            }
            catch (CoreException e)
            {
                _log.error("findProject: " + name, e); //$NON-NLS-1$
                return null;
            }
        }
        return project;
    }

    @Override
    public IProject getCurrentProject()
    {
        return _currentProject;
    }

    public String getCurrentProjectName()
    {
        return _currentProject == null ? null : _currentProject.getName();
    }

    @Override
    public void setCurrentProject(IProject project)
    {
        _currentProject = project;
    }

    @Override
    public IProject getBuiltinProject()
    {
        return _builtinProject;
    }

    @Override
    public ProjectProperties getProjectProperties()
    {
        return _projectProperties;
    }

    public void saveWorkspace()
    {
        try
        {
            ResourcesPlugin.getWorkspace().save(true, null);
        }
        catch (CoreException e)
        {
            _log.error("saveWorkspace", e); //$NON-NLS-1$
        }
    }

    /** True if the plugin (symbolic or file name) matches an allowed data plugin pattern */
    public boolean isAllowedDataBundle(String name)
    {
        for (Object o : getCapabilities().getAllowedDataPlugins())
        {
            String pattern = o.toString();
            if (pattern.endsWith(".*") //$NON-NLS-1$
                ? name.startsWith(pattern.substring(0, pattern.length() - 1))
                : name.equals(pattern) || name.startsWith(pattern + "_")) //$NON-NLS-1$
                return true;
        }
        return false;
    }

    /** The project named by a data plugin's manifest (DATA_PROJECT_HEADER), or null */
    public String getProjectNameFromManifestProperties(Properties manifest)
    {
        String name = manifest.getProperty(DATA_PROJECT_HEADER);
        return name == null ? null : name.trim();
    }

    /** The project named by the manifest of a plugin archive, or null */
    public String projectNameFromArchive(File archive)
        throws IOException
    {
        try (ZipFile zip = new ZipFile(archive))
        {
            ZipEntry entry = zip.getEntry("META-INF/MANIFEST.MF"); //$NON-NLS-1$
            if (entry == null)
                return null;
            Properties mf = new Properties();
            try (InputStream is = zip.getInputStream(entry))
            {
                mf.load(is);
            }
            return getProjectNameFromManifestProperties(mf);
        }
    }

    /** The location of the project folder inside a plugin archive, as a jar: URI string */
    public String makeZipUriFromFile(File archive, String projectName)
    {
        return "jar:" + archive.toURI() + "!/" + projectName + "/"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Adds the project that the data plugin contains (a folder named by the project, the project
     * name coming from the plugin's manifest unless given).
     */
    public synchronized IProject addDataPlugin(String symName, String projectName, boolean forceReload)
        throws IOException, CoreException
    {
        checkOpen();
        Bundle bundle = Platform.getBundle(symName);
        if (bundle == null)
            throw new IOException(NLS.bind(Messages.AppRuntimeImpl_BundleNotFound, symName));
        if (!isAllowedDataBundle(symName))
            throw new IOException(NLS.bind(Messages.AppRuntimeImpl_BundleNotAllowed, symName));
        if (projectName == null)
        {
            Properties mf = new Properties();
            for (Enumeration<String> keys = bundle.getHeaders().keys(); keys.hasMoreElements();)
            {
                String key = keys.nextElement();
                mf.setProperty(key, bundle.getHeaders().get(key));
            }
            projectName = getProjectNameFromManifestProperties(mf);
            if (projectName == null)
                throw new IOException(NLS.bind(Messages.AppRuntimeImpl_NoProjectInBundle, symName));
        }
        File bundleFile = FileLocator.getBundleFile(bundle);
        String location = bundleFile.isFile() ? makeZipUriFromFile(bundleFile, projectName)
            : new File(bundleFile, projectName).toURI().toString();
        return addProjectWithLocation(projectName, location, null,
            forceReload ? ADD_PROJECT_FORCE_RELOAD : 0);
    }

    /**
     * Adds a project found on the class path: classpath://host/path names the class path
     * resource /host/path, a project folder or a project zip (name_digits_digits.zip); the
     * project is named by the last segment without ".zip". Returns that last segment (a zip's with
     * ".zip", which getMatchingMapRuntime matches against a map's project name).
     */
    public String addProjectUri(URI uri, boolean forceReload)
        throws IOException, CoreException
    {
        checkOpen();
        if (!CLASSPATH_SCHEME.equals(uri.getScheme()))
            throw new IOException(NLS.bind(Messages.AppRuntimeImpl_ProjectNotFound, uri));
        // The authority, not the host: "__tdm" is no valid host name
        String resPath = (uri.getAuthority() == null ? "" : uri.getAuthority()) + uri.getPath(); //$NON-NLS-1$
        URL url = getClass().getClassLoader().getResource(resPath);
        if (url == null)
            throw new IOException(NLS.bind(Messages.AppRuntimeImpl_ProjectNotFound, uri));
        String name = new Path(resPath).lastSegment(), segment = name;
        String location = url.toString();
        if (name.endsWith(".zip")) //$NON-NLS-1$
        {
            // ProjectExporter puts the project's files under a folder named by the project
            name = name.substring(0, name.length() - 4);
            location = "jar:" + url + "!/" + name + "/"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        addProjectWithLocation(name, location, null, forceReload ? ADD_PROJECT_FORCE_RELOAD : 0);
        return segment;
    }

    /**
     * Adds (or opens) the project. A file: location is used in place; a jar: location (a folder
     * in a zip or jar, "!/" separated) is extracted into the workspace folder of the project.
     * Options: ADD_PROJECT_FORCE_RELOAD replaces a project of the same name.
     */
    public IProject addProjectWithLocation(String projectName, String location, IProgressMonitor pm,
                                           int options)
        throws IOException
    {
        checkOpen();
        try
        {
            return addProject(projectName, location, pm, options);
        }
        catch (CoreException e)
        {
            throw new IOException(NLS.bind(Messages.AppRuntimeImpl_ProjectNotFound, location), e);
        }
    }

    protected IProject addProject(String projectName, String location, IProgressMonitor pm, int options)
        throws IOException, CoreException
    {
        IProject project = _root.getProject(projectName);
        if (project.exists())
        {
            if ((options & ADD_PROJECT_FORCE_RELOAD) == 0)
            {
                if (!project.isOpen())
                    project.open(pm);
                return project;
            }
            forgetProject(project);
            project.delete(IResource.NEVER_DELETE_PROJECT_CONTENT | IResource.FORCE, pm);
        }

        IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(projectName);
        if (location.startsWith("jar:")) //$NON-NLS-1$
        {
            File dir = _root.getLocation().append(projectName).toFile();
            extractZipFolder(location, dir);
        }
        else
        {
            File dir;
            try
            {
                dir = URIUtil.toFile(URIUtil.fromString(location));
            }
            catch (java.net.URISyntaxException e)
            {
                throw new IOException(e);
            }
            if (dir == null || !dir.isDirectory())
                throw new IOException(NLS.bind(Messages.AppRuntimeImpl_ProjectNotFound, location));
            if (!dir.getCanonicalFile().equals(_root.getLocation().append(projectName).toFile().getCanonicalFile()))
                desc.setLocationURI(dir.toURI());
        }
        project.create(desc, pm);
        project.open(pm);
        return project;
    }

    /** Extracts the folder of a jar:...!/folder/ location into the directory */
    protected void extractZipFolder(String location, File dir)
        throws IOException
    {
        int sep = location.indexOf("!/"); //$NON-NLS-1$
        URL zipUrl = new URL(location.substring(4, sep));
        String prefix = location.substring(sep + 2);
        try (ZipInputStream zis = new ZipInputStream(zipUrl.openStream()))
        {
            for (ZipEntry e = zis.getNextEntry(); e != null; e = zis.getNextEntry())
            {
                if (e.isDirectory() || !e.getName().startsWith(prefix))
                    continue;
                File f = new File(dir, e.getName().substring(prefix.length()));
                if (!f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator))
                    continue;
                f.getParentFile().mkdirs();
                Files.copy(zis, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (!dir.isDirectory())
            throw new IOException(NLS.bind(Messages.AppRuntimeImpl_ProjectNotFound, location));
    }

    /** Forgets the main nodes of a project */
    protected void forgetProject(IProject project)
    {
        synchronized (_mainNodes)
        {
            _mainNodes.keySet().removeIf(p -> project.getFullPath().isPrefixOf(p));
        }
    }

    @Override
    public void handleMessedUpFile(IFile file, String problem)
    {
        showError(NLS.bind(Messages.AppRuntimeImpl_MessedUpFile, file.getFullPath(), problem));
    }

    // ---------------------------------------------------------------------------------- main nodes

    @Override
    public BaseMainNode findMainNode(IFile file)
    {
        return findMainNode(file, null, 0);
    }

    @Override
    public BaseMainNode findMainNode(String path)
    {
        if (path.startsWith("/")) //$NON-NLS-1$
            return findMainNodeFullPath(path);
        return findMainNode((IProject)null, new Path(path));
    }

    @Override
    public BaseMainNode findMainNode(IProject project, String path)
    {
        return findMainNode(project, new Path(path));
    }

    /** The path is relative to the project's root folder; the file extension may be left out */
    @Override
    public BaseMainNode findMainNode(IProject project, IPath path)
    {
        if (project == null)
            project = getCurrentProject();
        if (project == null)
            return null;
        IPath root = ResourceHelper.getProjectRootPath(project, _projectProperties);
        IFile file = root.segmentCount() > 0 && root.isPrefixOf(path) ? project.getFile(path)
            : ResourceHelper.getProjectFile(project, path, this);
        return findMainNode(mainNodeFile(file), null, 0);
    }

    @Override
    public BaseMainNode findMainNode(IProject project, BaseTypeNode type, String path)
    {
        if (project == null)
            project = getCurrentProject();
        if (project == null)
            return null;
        IFile file = mainNodeFile(ResourceHelper.getProjectFolder(project, type.getRepositoryType(), this)
            .getFile(new Path(path)));
        return findMainNode(file, type, 0);
    }

    @Override
    public BaseMainNode findMainNodeFullPath(String path)
    {
        return findMainNodeFullPath(new Path(path));
    }

    /** The first segment is the project, the rest is relative to the project's root folder */
    @Override
    public BaseMainNode findMainNodeFullPath(IPath path)
    {
        if (path.segmentCount() < 2)
            return null;
        IProject project = findProject(path.segment(0));
        if (project == null)
            return null;
        return findMainNode(project, path.removeFirstSegments(1));
    }

    /** The file with the main node extension added if the name has none */
    protected IFile mainNodeFile(IFile file)
    {
        if (BaseTypeNode.hasExtension(file.getName()))
            return file;
        return file.getParent().getFile(new Path(BaseTypeNode.addExtension(file.getName())));
    }

    /**
     * The main node of the file: the cached one, or read from the file. Null if the file does not
     * exist or is not of a main node type; a file that can't be read is reported and gives null.
     * Options are passed on to the reading.
     */
    @Override
    public BaseMainNode findMainNode(IFile file, BaseTypeNode type, int options)
    {
        checkOpen();
        if (file == null)
            return null;
        IPath key = file.getFullPath();
        synchronized (_mainNodes)
        {
            BaseMainNode node = _mainNodes.get(key);
            if (node != null)
                return node;
        }
        if (!file.exists())
            return null;
        if (type == null)
            type = getResourceType(file);
        if (type == null)
            return null;
        lock();
        try
        {
            synchronized (_mainNodes)
            {
                BaseMainNode node = _mainNodes.get(key);
                if (node != null)
                    return node;
            }
            BaseMainNode node = ImportExportXml.readMainNode(this, file, type, options);
            if (node != null)
            {
                synchronized (_mainNodes)
                {
                    _mainNodes.put(key, node);
                }
                _counters._mainNodesLoaded++;
            }
            return node;
        }
        catch (IOException | CoreException | RuntimeException e)
        {
            _log.error("findMainNode: " + key, e); //$NON-NLS-1$
            showError(NLS.bind(Messages.AppRuntimeImpl_ErrorReading, key), e);
            return null;
        }
        finally
        {
            unlock();
        }
    }

    /**
     * Makes the node the main node of the file (creating the folders it needs) and saves it;
     * order is stored as its ORDER property.
     */
    @Override
    public void setupMainNode(IFile file, BaseMainNode node, int order)
        throws CoreException
    {
        checkOpen();
        ResourceHelper.createRequiredFolders(file, node.getBaseTypeNode());
        node.getReposDelegate().setResource(file);
        synchronized (_mainNodes)
        {
            _mainNodes.put(file.getFullPath(), node);
        }
        _projectProperties.setPersistentPropertyNoSave(file, BaseResourceProperties.ORDER,
            Integer.toString(order));
        node.setDirty(true);
        node.doSave(0);
    }

    /** Drops the node from the cache (and from deferred saving); it is read again when next found */
    @Override
    public void forgetMainNode(BaseMainNode node)
    {
        synchronized (_mainNodes)
        {
            _mainNodes.values().remove(node);
        }
        removeDeferredSaveNode(node);
    }

    // ------------------------------------------------------------------------------ deferred save

    /** Enters (nested) deferred save mode; the options are not used by the base runtime */
    @Override
    public synchronized void startDeferredSaveMode(int options)
    {
        _deferredSaveCount++;
    }

    @Override
    public void endDeferredSaveMode(IProgressMonitor pm)
    {
        endDeferredSaveMode(pm, 0);
    }

    /**
     * Leaves one level of deferred save mode; leaving the outermost one saves the collected
     * nodes, reporting workPerNode units of work for each to the monitor.
     */
    @Override
    public void endDeferredSaveMode(IProgressMonitor pm, int workPerNode)
    {
        List<BaseMainNode> toSave;
        synchronized (this)
        {
            if (_deferredSaveCount == 0 || --_deferredSaveCount > 0)
                return;
            toSave = new ArrayList<>(_deferredSaveNodes);
            _deferredSaveNodes.clear();
            _markedDeferredSaveNodes = null;
        }
        for (BaseMainNode node : toSave)
        {
            if (pm != null)
                pm.subTask(NLS.bind(Messages.AppRuntimeImpl_Saving, node.getName()));
            node.doSave(0);
            if (pm != null && workPerNode > 0)
                pm.worked(workPerNode);
        }
    }

    @Override
    public synchronized boolean isDeferredSaveMode()
    {
        return _deferredSaveCount > 0;
    }

    /**
     * In deferred save mode, records the node to be saved when the mode ends and returns true;
     * otherwise returns false and the caller saves now.
     */
    @Override
    public synchronized boolean deferSave(BaseMainNode node)
    {
        if (_deferredSaveCount == 0)
            return false;
        _deferredSaveNodes.add(node);
        return true;
    }

    @Override
    public synchronized boolean isDeferredSaveNode(BaseMainNode node)
    {
        return _deferredSaveNodes.contains(node);
    }

    @Override
    public synchronized void removeDeferredSaveNode(BaseMainNode node)
    {
        _deferredSaveNodes.remove(node);
    }

    /** Remembers which nodes are waiting to be saved now */
    public synchronized void markDeferredSaveObjects()
    {
        _markedDeferredSaveNodes = new HashSet<>(_deferredSaveNodes);
    }

    /**
     * Drops the nodes that started waiting for their save after markDeferredSaveObjects; they
     * are forgotten, so their files (if any) are read again when next found.
     */
    public void discardAllButMarkedDeferredSaveObjects()
    {
        List<BaseMainNode> discard = new ArrayList<>();
        synchronized (this)
        {
            for (BaseMainNode node : _deferredSaveNodes)
            {
                if (_markedDeferredSaveNodes == null || !_markedDeferredSaveNodes.contains(node))
                    discard.add(node);
            }
            _deferredSaveNodes.removeAll(discard);
        }
        for (BaseMainNode node : discard)
            forgetMainNode(node);
    }

    // -------------------------------------------------------------------------- locks and threads

    /** Takes the runtime lock (reentrant) */
    @Override
    public void lock()
    {
        _lock.lock();
    }

    @Override
    public void unlock()
    {
        _lock.unlock();
    }

    @Override
    public synchronized void disableLockCheck()
    {
        _checkLocks++;
    }

    @Override
    public synchronized void enableLockCheck()
    {
        _checkLocks--;
    }

    public synchronized boolean isDisableLockCheck()
    {
        return _checkLocks > 0;
    }

    /** True if lock checks are on and this thread does not hold the lock */
    public boolean checkingAndUnlocked()
    {
        return !isDisableLockCheck() && !_lock.isHeldByCurrentThread();
    }

    @Override
    public void setThreadCountMax(int max)
    {
        _threadCountMax = Math.max(1, max);
        if (_executor != null)
        {
            if (_threadCountMax > _executor.getMaximumPoolSize())
            {
                _executor.setMaximumPoolSize(_threadCountMax);
                _executor.setCorePoolSize(_threadCountMax);
            }
            else
            {
                _executor.setCorePoolSize(_threadCountMax);
                _executor.setMaximumPoolSize(_threadCountMax);
            }
        }
    }

    /** Runs the work on the thread pool; at most getThreadCountMax run at once, the rest wait */
    @Override
    public void executeRunnable(AppRuntimeRunnable runnable)
    {
        checkOpen();
        synchronized (_runnables)
        {
            _runnables.put(runnable, _executor.submit(() -> {
                try
                {
                    runnable.run();
                }
                finally
                {
                    synchronized (_runnables)
                    {
                        _runnables.remove(runnable);
                    }
                }
            }));
            _counters._runnablesExecuted++;
        }
    }

    /** Asks all work of the source to stop; SHUTDOWN_INTERRUPT also interrupts its threads */
    @Override
    public void shutdownSource(Object source, int options)
    {
        synchronized (_runnables)
        {
            for (Iterator<Map.Entry<AppRuntimeRunnable, Future<?>>> it = _runnables.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry<AppRuntimeRunnable, Future<?>> e = it.next();
                if (e.getKey().getSource() == source)
                {
                    e.getKey().shutdown();
                    if ((options & SHUTDOWN_INTERRUPT) != 0 && e.getValue().cancel(true))
                        it.remove();
                }
            }
        }
    }

    // -------------------------------------------------------------------------- editor, messages

    @Override
    public AppEditor getEditor()
    {
        return _editor;
    }

    @Override
    public void setEditor(AppEditor editor)
    {
        _editor = editor;
        if (editor != null)
            AppEditorHelper.setEditor(editor);
    }

    @Override
    public AppEditorApi getEditorApi()
    {
        return _editorApi;
    }

    @Override
    public void setEditorApi(AppEditorApi editorApi)
    {
        _editorApi = editorApi;
    }

    @Override
    public DirtyListener getDirtyListener()
    {
        return _dirtyListener;
    }

    public void setDirtyListener(DirtyListener dirtyListener)
    {
        _dirtyListener = dirtyListener;
    }

    /** Makes the editor refresh a main node whose dirty state changes */
    public void setDirtyListener(AppEditor editor)
    {
        setDirtyListener(new DirtyListener()
        {
            @Override
            public int getPurpose()
            {
                return 0;
            }

            @Override
            public void setDirty(BaseNode node, boolean dirty)
            {
                if (!editor.isSuppressGuiUpdate() && node.getMainNode() != null)
                    editor.refreshMainNode(node.getMainNode());
            }
        });
    }

    @Override
    public boolean hasGui()
    {
        return _editor != null;
    }

    @Override
    public void assertHasGui(String message)
    {
        if (!hasGui())
            throw new IllegalStateException(NLS.bind(Messages.AppRuntimeImpl_NoGui, message));
    }

    /** True if neither an editor nor an editor API works with this runtime */
    @Override
    public boolean isRuntimeOnly()
    {
        return _runtimeOnly != null ? _runtimeOnly : _editor == null && _editorApi == null;
    }

    public void setRuntimeOnly(boolean runtimeOnly)
    {
        _runtimeOnly = runtimeOnly;
    }

    @Override
    public boolean isAllowModifications()
    {
        return _allowModifications;
    }

    public void setAllowModifications(boolean allow)
    {
        _allowModifications = allow;
    }

    /** Without an editor there is no GUI to update */
    @Override
    public boolean isSuppressGuiUpdate()
    {
        return _editor == null || _editor.isSuppressGuiUpdate();
    }

    @Override
    public IProgressMonitor getModalProgressMonitor()
    {
        IProgressMonitor pm = _editor == null ? null : _editor.getModalProgressMonitor();
        return pm == null ? new NullProgressMonitor() : pm;
    }

    @Override
    public void showError(String message)
    {
        showError(message, null);
    }

    @Override
    public void showError(Exception ex)
    {
        showError(ex.getMessage(), ex);
    }

    @Override
    public void showError(String message, Exception ex)
    {
        if (_editor != null)
            _editor.showError(message, ex);
        else
            _log.error(message, ex);
    }

    /** Without an editor the answer is no */
    @Override
    public boolean showQuestion(String title, String question)
    {
        if (_editor != null)
            return _editor.showQuestion(title, question);
        _log.info(title + ": " + question + " - no"); //$NON-NLS-1$ //$NON-NLS-2$
        return false;
    }

    /** Without an editor the answer is the initial choice */
    @Override
    public int showQuestion(String title, String question, String[] choices, int initialChoice)
    {
        if (_editor != null)
            return _editor.showQuestion(title, question, choices, initialChoice);
        _log.info(title + ": " + question + " - " + choices[initialChoice]); //$NON-NLS-1$ //$NON-NLS-2$
        return initialChoice;
    }

    @Override
    public void showWaitCursorWhile(Runnable runnable, int options)
    {
        if (_editor != null)
            _editor.showWaitCursorWhile(runnable, options);
        else
            runnable.run();
    }

    @Override
    public void showWaitCursorWhileProgress(Runnable runnable, String taskName)
    {
        showWaitCursorWhileProgress(runnable, taskName, 0);
    }

    @Override
    public void showWaitCursorWhileProgress(Runnable runnable, String taskName, int options)
    {
        if (_editor != null)
            _editor.showWaitCursorWhileProgress(runnable, taskName, options);
        else
            runnable.run();
    }
}
