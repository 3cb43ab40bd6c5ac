package com.valtano.transform.runtime;

import com.valtano.base.AppEditor;
import com.valtano.base.AppEditorHelper;
import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseResourceProperties;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.DependencyManager;
import com.valtano.base.Environment;
import com.valtano.base.IBaseTree;
import com.valtano.base.ProjectProperties;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.NodeTypes;
import com.valtano.transform.ResourceProperties;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCap;
import com.valtano.transform.TransformCapSet;
import com.valtano.transform.TransformPlatform;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.codegen.CodeGenFactoryImpl;
import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.BuiltinFunctions;
import com.valtano.transform.importing.ImporterTypeFactory;
import com.valtano.transform.importing.ImporterTypesCreator;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.project.ProjectNature;
import com.valtano.transform.rep.db.DatabaseMainRuntimeContext;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructRecordSizeCalculator;
import com.valtano.util.FileUtils;
import com.valtano.util.StringUtils;
import com.valtano.util.SystemUtils;
import com.valtano.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TreeSet;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceRegistration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.dependencies.DependenciesManager;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapOrStructRuntime;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.ObjectTypes;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.talend.transform.runtime.api.StructRuntime;

public class RuntimeEngineImpl extends AppRuntimeImpl implements RuntimeEngineInternal, IApplication
{

  private static final Logger _log = LoggerFactory.getLogger(RuntimeEngineImpl.class);
  private static final String ZIP_EXT = ".zip";
  /**
   * Group 1 captures the trailing "_<digits>_<digits>.zip". For "Sales_12_34.zip" it is
   * "_12_34.zip", which leaves the project name "Sales".
   */
  private static final String REGEX_STR = ".*(_[0-9]+_[0-9]+\\.zip)";
  private static final Pattern PATTERN = Pattern.compile(REGEX_STR);

  public final static String HTTP_STATUS_HEADER = "Osdt-Status";

  // Name of builtin project
  protected static final String BUILTIN_PROJECT_NAME = "Builtin";

  // Name of builtin plugin
  protected static final String BUILTIN_PLUGIN_NAME = "com.valtano.data.transform.builtin";

  /**
   * The main class to generate java code for elements
   */
  protected CodeGenFactory _codeGenFactory;

  /**
   * Functions already found by their relative name
   */
  protected Map _relativeFuncMap;

  /**
   * Count of runtime objects, used to make sure they are closed properly This
   * static value is incremented in the constructor decremented by close()
   */
  protected static int _runtimeCount;

  /** Same as _runtimeCount, but cycle is determined by garbage collect */
  protected static int _runtimeGcCount;

  protected ImporterTypeFactory _importerTypeFactory;

  /**
   * The int OR'd set of options
   */
  protected int _options;

  /**
   * The edition of the product in play
   */
  protected int _editon;

  /**
   * The editor that is using this engine for progress monitor
   */
  protected AppEditor _editorForProgress;

  /**
   * When true, the odt-runtime and odt-editor features are using a single
   * shared runtime across common boundaries.
   */
  protected boolean _singleSharedRuntime;

  /** The bundle from which we obtain resources */
  protected Bundle _bundle;

  /** The registered runtime RuntimeService if there is one */
  protected ServiceRegistration _runtimeService;

  /** The map for setting the execution of status */
  protected MapRuntime _executionStatusMap;

  // Transient list of the classpath used to initialize the classloader
  protected List<String> _classPathList;

  /**
   * Helper to share a single instance of Dom4J
   */
  protected Dom4jHelper _dom4jHelper;

  /**
   * Caching controls
   */
  protected class CacheEntry
  {
    Object _value;
    long _timeStamp;

    /**
     * _cachingTimeout is in milliseconds. With a timestamp of 1000 and a timeout of 5000, the
     * entry is valid until just before 6000, and the comparison is strict.
     */
    boolean isValid()
    {
      if (_timeStamp + _cachingTimeout > System.currentTimeMillis())
      {
        return true;
      }
      return false;
    }
  }

  protected boolean _caching;
  protected int _cachingTimeout;

  /**
   * Interval for checking the cache for expired values (10 minutes).
   */
  protected static final int CACHE_FLUSH_INTERVAL = 600000;
  protected long _cacheFlushInterval = CACHE_FLUSH_INTERVAL;

  // Values are CacheEntry
  protected Map<Object, CacheEntry> _cache;

  private Map<MapOrStructRuntime, Map<DatabaseNode, DatabaseMainRuntimeContext>> _databaseMainContextMap =
      new ConcurrentHashMap<>();

  protected Timer _cacheFlushTimer;

  protected Map _prefixNameMap = new HashMap();
  
  protected StringBuffer _projectDevLinkMessages;

  public RuntimeEngineImpl()
  {
    super(new TransformCounters());

    if (_log.isDebugEnabled())
    {      
      _log.debug("new RuntimeEngine created. Stack trace:");
      StringWriter sw = new StringWriter();

      Exception ex = new Exception();
      ex.printStackTrace(new PrintWriter(sw));
      _log.debug(sw.toString());
    }

    // _runtimeGcCount drops only in finalize(). _runtimeCount drops only in the non-shared path of
    // close().
    _runtimeGcCount++;
    _runtimeCount++;
    _projectDevLinkMessages = new StringBuffer();
    
    _dom4jHelper = new Dom4jHelper();
  }

  public RuntimeEngineImpl(AppEditor editor, int options)
  {
    this(editor, options, 0);
  }

  public RuntimeEngineImpl(AppEditor editor, int options, int editon)
  {
    this();

    _editon = editon;
    init(editor, options);
  }

  /** Does nothing besides checking that the runtime is open */
  public void setLogging(String content, String dest)
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }
  }

  public Logger getLogger()
  {
    return _log;
  }

  /**
   * The shared dom4j helper
   */
  @Override
  public Dom4jHelper getDom4jHelper()
  {
    return _dom4jHelper;
  }

  /**
   * Init method when running under blueprint, called by the blueprint init()
   * method
   */
  public void initBlueprint()
  {
    _editon = 10;
    init(null, 0);

    // The runtime is published to RuntimeFactory only after init has completed.
    RuntimeFactory.setRuntime(this);
  }

  /**
   * Init method used for the odt-runtime feature
   */
  public void initRuntimeApi(int options)
  {
    _editon = 10;
    // The flag is set before init so that init registers the OSGi service.
    _singleSharedRuntime = true;
    init(null, options);
  }

  /**
   * The single shared runtime flag is set when the runtime is shared by
   * multiple components in the same VM.
   */
  @Override
  public void setSingleSharedRuntime(boolean singleShared)
  {
    _singleSharedRuntime = singleShared;
  }

  /**
   * The editor here is used for progress monitor, and may be null
   */
  @Override
  protected void init(AppEditor editor, int options)
  {
    // Order matters in init. The superclass and caching come first, then capabilities, then editor
    // wiring, then node types. After that come product plugins, then data plugins (which set
    // _builtinProject through addDataPlugin), then hidden resources, and then builtin functions
    // under the lock.
    super.init(editor, options);

    Location instanceLoc = Platform.getInstanceLocation();
    _reposOpen = instanceLoc.getURL();
    _options = options;

    initCaching();

    _relativeFuncMap = new HashMap();

    _productCapabilities = TransformCapSet.getInstance();
    // An edition of 0 means none was given, so the capabilities work it out. Any other value is
    // applied as given.
    if (_editon == 0)
    {
      _productCapabilities.figureOutEdition(this);
    }
    else
    {
      _productCapabilities.setEdition(_editon);
    }

    if (editor != null)
    {
      setEditor(editor);
      editor.setRuntime(this);

      ((RuntimeEditor)editor).initializePrefs();

      setDirtyListener(editor);

      DependencyManager depMgr = editor.getDependencyManager();
      if (depMgr != null)
      {
        _projectProperties = depMgr.getProjectProperties();
      }
    }

    _log.debug(NLS.bind(Messages.RuntimeEngineImpl_startingRuntime,
        toString()));

    if (System.getProperty("ODT_DEV_WORKSPACE") != null || isInTest())
    {
      options |= 8;
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("init: - editor: " + editor);
      _log.debug("p2 data area: " + System.getProperty("eclipse.p2.data.area"));
      _log.debug("p2 profile: " + System.getProperty("eclipse.p2.profile"));
      _log.debug("instance area: "
          + System.getProperty("osgi.instance.area"));
      _log.debug("configuration area: "
          + System.getProperty("osgi.configuration.area"));
      _log.debug("install area: " + System.getProperty("osgi.install.area"));
    }

    _bundle = Platform.getBundle(TransformPlatform.PLUGIN_ID);

    _codeGenFactory = new CodeGenFactoryImpl();
    new NodeTypes(this);

    // //////////////////////////////
    // PHASE 1 INIT

    // For the builtin and data plugins
    loadProductPlugins();

    loadDataPlugins();

    // Paths to hide are looked up after the data plugins are loaded, and paths not found in the
    // workspace are skipped.
    processHiddenResources();

    if (editor != null)
    {
      editor.createEditorNodeTypes();
    }

    // This runs after the editor has added its own node types, so those are included.
    _nodeTypeManager.afterNodeTypesInit();

    if ((options & RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT) != 0)
    {
      ImporterTypesCreator ith = new ImporterTypesCreator(this);
      ith.createImporterTypes();
    }

    // //////////////////////////////
    // PHASE 2 INIT (post-workspace load)

    try
    {
      lock();

      // Load builtin functions into memory
      if (_builtinProject != null)
      {
        loadBuiltinFuncs(ResourceHelper.getProjectFolder(_builtinProject,
            "Functions", this).members());
      }
    }
    catch (CoreException e)
    {
      // With an editor, the error is shown and the runtime is closed. Without an editor,
      // Util.impossible is called.
      if (_editor != null)
      {
        _editor.showError(Messages.RuntimeEngineImpl_BuiltinClosed, e);
        close();
      }
      else
      {
        // Fatal error - Cannot load Builtin Project
        Util.impossible(e);
      }
    }
    finally
    {
      unlock();
    }

    // The service is registered under the RuntimeEngine interface name, and unregister() removes
    // it again on close or shutdown.
    if (_singleSharedRuntime)
    {
      _runtimeService = _bundle.getBundleContext().registerService(
          RuntimeEngine.class.getName(), this, new Hashtable());
    }
  }

  private static final String[] TEST_CLASSES = new String[]
    { "TestCase", "ClassRunner",  "org.mule.tooling" , "org.codehaus.mojo", "ExecJavaMojo"};

  protected static final boolean DEV_WORKSPACE = true;
  protected static final boolean DEV_INSTALL = false;

  /**
   * The ignore property forces false. A set eclipse.home.location forces true. Otherwise each
   * stack frame's class, and each of its enclosing classes, is loaded and its name is checked for
   * any TEST_CLASSES substring.
   */
  private boolean isInTest()
  {
    if (System.getProperty("com.valtano.transform.ignoreTestLicenseExemption") != null)
    {
      return false;
    }

    if (System.getProperty("eclipse.home.location") != null)
    {
      return true;
    }

    // Look for a known test runner class (or its enclosing classes) on the
    // current call stack
    Throwable t = new Throwable();
    StackTraceElement[] elements = t.getStackTrace();
    for (int i = 0; i < elements.length; i++)
    {
      try
      {
        // Frames whose classes the context class loader cannot load are skipped.
        for (Class cls = Thread.currentThread().getContextClassLoader()
            .loadClass(elements[i].getClassName()); cls != null; cls = cls
            .getEnclosingClass())
        {
          String className = cls.getName();
          for (int j = 0; j < TEST_CLASSES.length; j++)
          {
            if (className.indexOf(TEST_CLASSES[j]) >= 0)
            {
              return true;
            }
          }
        }
      }
      catch (ClassNotFoundException e)
      {
      }
    }
    return false;
  }


  @Override
  public TreeAction createTreeAction(String label, int actionType, IBaseTree tree)
  {
    return new TransformTreeAction(label, actionType, tree, getEditor());
  }

  @Override
  public BaseExecutionStatus createExecutionStatus()
  {
    return new ExecutionStatusImpl(this);
  }

  /**
   * Caching control
   */
  public void setCaching(boolean cache)
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    synchronized (_cache)
    {
      _caching = cache;
    }
  }

  @Override
  public boolean isCaching()
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    synchronized (_cache)
    {
      return _caching;
    }
  }

  /**
   * The number of seconds system is allowed to cache items
   */
  public void setCachingTimeout(int seconds)
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    synchronized (_cache)
    {
      // Seconds are stored as milliseconds, for example 5 -> 5000, and the getter divides back
      // with integer division, so 1500 ms reads as 1.
      _cachingTimeout = seconds * 1000;
    }
  }

  public int getCachingTimeout()
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    synchronized (_cache)
    {
      return _cachingTimeout / 1000;
    }
  }

  /**
   * Public methods for caching. key is a unique key identifying this object,
   * value is the object to store.
   */
  @Override
  public Object getCachedItem(Object key)
  {
    synchronized (_cache)
    {
      // Expired entries are removed lazily when they are next read. Entries whose keys are no
      // longer strongly referenced elsewhere also vanish, because _cache is a WeakHashMap.
      CacheEntry entry = _cache.get(key);
      if (entry == null)
      {
        return null;
      }

      if (entry.isValid())
      {
        return entry._value;
      }

      if (_log.isDebugEnabled())
      {
        _log.debug("Cache - removing timed out item: " + key);
      }

      _cache.remove(key);

      return null;
    }
  }

  @Override
  public void addCachedItem(Object key, Object value)
  {
    synchronized (_cache)
    {
      // Adding an item under an existing key replaces the old entry and restarts its timeout from
      // now.
      CacheEntry entry = new CacheEntry();
      entry._value = value;
      entry._timeStamp = System.currentTimeMillis();
      if (_log.isDebugEnabled())
      {
        _log.debug("Cache - adding item: " + key + " value: " + value);
      }

      _cache.put(key, entry);
    }
  }

  @Override
  public void setCacheFlushInterval(long interval)
  {
    synchronized (_cache)
    {
      _cacheFlushInterval = interval;

      // Cause this to be restarted
      if (_cacheFlushTimer != null)
      {
        _cacheFlushTimer.cancel();
        _cacheFlushTimer.purge();
      }
      startCacheFlushTimer();
    }
  }

  protected void initCaching()
  {
    // Keys are held weakly, so a cached value lives only as long as its key object is referenced
    // elsewhere.
    _cache = new WeakHashMap();
    _caching = true;
    _cachingTimeout = 600 * 1000;

    startCacheFlushTimer();
  }

  protected void shutdownCaching()
  {
    synchronized (_cache)
    {
      // The timer may already be null. Clearing it under the cache lock leaves no reference to a
      // cancelled timer.
      if (_cacheFlushTimer != null)
      {
        _cacheFlushTimer.cancel();
        _cacheFlushTimer.purge();
      }
      _cacheFlushTimer = null;
    }
  }

  // Periodic flushing of the cache is disabled
  protected void startCacheFlushTimer()
  {
  }

  /**
   * The classPathList is a list of string representations of the classpath used
   * to initialize the Runtime.
   */
  @Override
  public void setClasspathList(List<String> classPath)
  {
    _classPathList = classPath;
  }

  /**
   * The classPathList is a list of string representations of the classpath used
   * to initialize the Runtime. It will be null if one was not explicitly set.
   */
  @Override
  public List<String> getClasspathList()
  {
    return _classPathList;
  }

  @Override
  public Map getCache()
  {
    // The returned map is the live cache, and the lock covers only the field read. Callers that
    // iterate or modify it must synchronize on it, as the other cache methods do.
    synchronized (_cache)
    {
      return _cache;
    }
  }

  /**
   * Loads a class from the runtime bundle first, then from the super's
   * class loading.
   */
  @Override
  public Class loadClass(String className)
  throws ClassNotFoundException
  {
    // A class visible to the runtime bundle takes precedence over one from the superclass's
    // loading.
    try
    {
      return _bundle.loadClass(className);
    }
    catch (ClassNotFoundException e)
    {
      return super.loadClass(className);
    }
  }

  /**
   * Add sample data that can be used for testing a map. The path include the
   * project and any directory. /Project is prefixed with
   * System.getProperty("ODT_DEV_WORKSPACE")
   *
   * The data can be a string or a byte[]
   *
   * @param path
   * @param sampleData
   * @throws URISyntaxException
   * @throws IOException
   */
  public void addSampleData(String path, Object sampleData, String encoding)
  throws IOException,
      URISyntaxException
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    // Existing files are never overwritten. Parent directories are created before the type check,
    // so they remain even when the data type is rejected.
    File file = getWorkspace(path, true);
    if (file.exists())
    {
      throw new IllegalArgumentException(NLS.bind(
          Messages.RuntimeEngineImpl_ThereIsSampleData, file));
    }

    file.getParentFile().mkdirs();

    if (sampleData instanceof String)
    {
      FileUtils.putStringToFile(file, (String)sampleData, encoding);
    }
    else
    {
      if (sampleData instanceof byte[])
      {
        FileUtils.putBytesToFile(file, (byte[])sampleData);
      }
      else
      {
        throw new IllegalArgumentException(NLS.bind(
            Messages.RuntimeEngineImpl_UnsupportedSampleData, file));
      }
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("Created sample data file: " + file);
    }
  }

  protected File getWorkspace(String path, boolean dev)
  {
    String property;
    String message;
    String problemMessage;
    if (dev)
    {
      property = "ODT_DEV_WORKSPACE";
      message = Messages.RuntimeEngineImpl_DevWorkspaceNotSpecified;
      problemMessage = Messages.RuntimeEngineImpl_DevWorkspaceProblem;
    }
    else
    {
      property = "ODT_DEV_INSTALL";
      message = Messages.RuntimeEngineImpl_DevInstallationNotSpecified;
      problemMessage = Messages.RuntimeEngineImpl_DevInstallationProblem;
    }

    String workspacePath = System.getProperty(property);
    // If the system property is not set, an IllegalArgumentException is thrown rather than a
    // default being assumed.
    if (workspacePath == null)
    {
      throw new IllegalArgumentException(NLS.bind(message, property));
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("getWorkspace: " + workspacePath + " path: " + path
          + " property: " + property);
    }

    // A "file:" value joins with '/' and is converted through a URI. A plain path joins with the
    // platform separator. At most one trailing separator on the workspace and one leading
    // separator on path are removed, so "/ws/" + "/P/a.txt" gives "/ws/P/a.txt".
    boolean isUrl = workspacePath.toLowerCase().startsWith("file:");
    String sep = isUrl ? "/" : File.separator;
    if (path != null)
    {
      if (workspacePath.endsWith(sep))
      {
        workspacePath = workspacePath
            .substring(0, workspacePath.length() - 1);
      }

      if (path.startsWith(sep))
      {
        path = path.substring(1);
      }

      workspacePath += sep + path;
    }

    File file;
    if (isUrl)
    {
      try
      {
        file = Util.fileFromURIString(workspacePath);
      }
      catch (URISyntaxException e)
      {
        throw new IllegalArgumentException(NLS.bind(problemMessage, property,
            workspacePath), e);
      }
    }
    else
    {
      file = new File(workspacePath);
    }

    return file;
  }
  
  protected String getAdditionalNotFoundInfo()
  {    
    if (_projectDevLinkMessages.length() > 0)
    {
     return "\n"+_projectDevLinkMessages.toString();  
    }
    else
    {
      return "";
    }
  }
  
  /**
   * This adds a project from the workspace that is specified as a system
   * property "ODT_DEV_WORKSPACE", falling back to the installation specified
   * by "ODT_DEV_INSTALL".
   *
   * @param projectName
   * @throws IOException
   */
  public void addProjectDevLink(String projectName)
      throws IOException
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    // The dev workspace is tried first. Any exception from it is kept and rethrown only when there
    // is no ODT_DEV_INSTALL to fall back on.
    IProject project = null;
    Exception workspaceEx = null;
    try
    {
      project = addProjectLink(projectName, true);
      if (project != null)
      {
        String message = "Dev project: " + projectName + " added.  "
            + "DEV_INSTALL: " + System.getProperty("ODT_DEV_INSTALL")
            + " DEV_WORKSPACE: " + System.getProperty("ODT_DEV_WORKSPACE") + "\n";
        // Only a successful workspace link is recorded. These messages are appended to not-found
        // errors by getAdditionalNotFoundInfo.
        _projectDevLinkMessages.append(message);
        return;
      }
    }
    catch (Exception ex)
    {
      workspaceEx = ex;
    }

    if (System.getProperty("ODT_DEV_INSTALL") != null)
    {
      project = addProjectLink(projectName, false);
      if (project == null)
      {
        throw new IllegalArgumentException(
            NLS.bind(
                Messages.RuntimeEngineImpl_CantAccessProject,
                new String[]
                  { projectName,
                    getWorkspace(null, false).toString(),
                    getWorkspace(null, true).toString() }));
      }
    }
    else
    {
      // No dev installation to fall back on, rethrow the workspace failure
      if (workspaceEx == null)
      {
        throw new IllegalArgumentException(NLS.bind(
            Messages.RuntimeEngineImpl_ProjectNotExist,
            new File(getWorkspace(null, true), projectName).toString()));
      }
      if (workspaceEx instanceof IOException)
      {
        throw (IOException)workspaceEx;
      }
      else
      {
        throw (RuntimeException)workspaceEx;
      }
    }
  }

  /**
   * Determines if a managed compound plugin represents a project.
   * @param plugin Bundle found in unpacked eclipse installation
   * @param projectName Name of project being searched for 
   * @return true if it represents the project, false if not
   */
  protected boolean isPluginProject(File plugin, String projectName)
  {
    try
    {
      String pluginName = null;
      // An archive that cannot be read counts as a non-match. A directory without
      // META-INF/MANIFEST.MF is not a plugin. A manifest that exists but cannot be read raises an
      // IllegalArgumentException.
      if (plugin.isFile())
      {
        try
        {
          pluginName = projectNameFromArchive(plugin);
        }
        catch (IOException e)
        {
          return false;
        }
      }
      else
      {
        File manifest = new File(plugin,
            "META-INF" + File.separator + "MANIFEST.MF");
        if (!manifest.exists())
        {
          // Not a jar or an expanded plugin
          return false;
        }

        Properties mf = new Properties();
        // The manifest is read in Properties format.
        try (FileInputStream in = new FileInputStream(manifest))
        {
          mf.load(in);
        }
        pluginName = getProjectNameFromManifestProperties(mf);
      }

      if (StringUtils.equals(pluginName, projectName))
      {
        return true;
      }
      return false;
    }
    catch (IOException ex)
    {
      throw new IllegalArgumentException(
          NLS.bind(
              Messages.RuntimeEngineImpl_CantAccessProject,
              new String[]
                { plugin.getAbsolutePath(),
                  getWorkspace(null, false).toString(),
                  getWorkspace(null, true).toString() }),
          ex);
    }
  }

  /**
   * Search through the installation plugins to find one which has a project with
   * the given name. The search stops as soon as a project is found.
   *
   * @param installFile
   *          the location of the installation
   * @param projectName
   *          the name of the project
   * @return String URI in file form of the path to access the
   *         project or null if the project was not found.
   *
   * @throws IOException
   */
  protected String findInstalledProject(File installFile, String projectName)
      throws IOException
  {
    // Without a "plugins" subdirectory, the given directory itself is scanned. listFiles has no
    // guaranteed order, so when several plugins match, which one wins is unspecified.
    File pluginFile = new File(installFile, "plugins");
    if (!pluginFile.exists())
    {
      // There is no plugins directory, so assume this is the plugins directory
      pluginFile = installFile;
    }

    for (File plugin : pluginFile.listFiles())
    {
      if (isAllowedDataBundle(plugin.getName())
          && (isPluginProject(plugin, projectName)))
      {
        if (plugin.isFile())
        {
          return (makeZipUriFromFile(plugin, projectName));
        }
        else
        {
          // The URL of a directory plugin gets "<projectName>/" when it already ends in '/', and
          // "/<projectName>" otherwise.
          String pluginUrl = plugin.toURI().toURL().toString();
          if (pluginUrl.endsWith("/"))
          {
            return pluginUrl + projectName + "/";
          }
          else
          {
            return pluginUrl + "/" + projectName;
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns project added to the workspace after all screening and processing
   * has been done. If null is returned then the project is not addable.
   *
   * @param projectName
   *          name of project to add link to
   * @return the new project
   * @throws IOException
   */
  protected IProject addProjectLink(String projectName, boolean dev)
      throws IOException
  {
    File projFile = getWorkspace(null, dev);
    if (!projFile.exists())
    {
      throw new IllegalArgumentException(NLS.bind(
          Messages.RuntimeEngineImpl_ProjectNotExist, projFile.toString()));
    }

    try
    {
      String workspaceUrl = "";
      workspaceUrl = projFile.toURI().toURL().toString();
      // A trailing '/' is removed so that the "/" + projectName join below produces exactly one
      // separator.
      workspaceUrl = workspaceUrl.replace(" ", "%20");

      if (workspaceUrl.endsWith("/"))
      {
        workspaceUrl = workspaceUrl.substring(
            0,
            workspaceUrl.length() -
            1);
      }

      String projectUrl;

      if (dev)
      {
        projectUrl = workspaceUrl + "/" + projectName.replace(" ", "%20");
      }
      else
      {
        projectUrl = findInstalledProject(projFile, projectName);
      }

      if (projectUrl == null)
      {
        return null;
      }

      // Only the part after the last separator names the project. For example, "dir/sub/Proj"
      // gives "Proj".
      projectName = extractProjectNameOnLinkedProject(projectName);
      IProject project = addProjectWithLocation(projectName, projectUrl, null,
          2);

      // A project that was added but is not accessible is reported as not addable by returning
      // null.
      if (!project.isAccessible())
      {
        return null;
      }

      _log.debug(NLS.bind(Messages.RuntimeEngineImpl_LoadedProject, projectName,
          projectUrl));

      return project;
    }
    catch (MalformedURLException e)
    {
      Util.impossible(e);
      return null;
    }
  }

  private String extractProjectNameOnLinkedProject(String projectName)
  {
    // A name containing '/' is cut only at its last '/', and that result is returned at once, so a
    // '\\' after the last '/' is kept.
    if (projectName.contains("/")) // for unix
    {
      int i = projectName.indexOf("/");
      int last = -1;
      while (i != -1)
      {
        last = i;
        i = projectName.indexOf("/", i + 1);
      }

      if (last != -1)
      {
        projectName = projectName.substring(last + 1, projectName.length());
        return projectName;
      }

    }

    if (projectName.contains("\\")) // for window
    {
      int i = projectName.indexOf("\\");
      int last = -1;
      while (i != -1)
      {
        last = i;
        i = projectName.indexOf("\\", i + 1);
      }

      if (last != -1)
      {
        projectName = projectName.substring(last + 1, projectName.length());
        return projectName;
      }
    }

    return projectName;
  }

  /**
   * These are plugins needed by the product, most notably, the builtin plugin
   */
  protected void loadProductPlugins()
  {
    List productPlugins = getCapabilities().getProductPlugins();
    int len = productPlugins.size();
    for (int i = 0; i < len; i++)
    {
      String symName = (String)productPlugins.get(i);

      // QuickBooks plugins are only loaded on Windows
      if (SystemUtils.IS_OS_WINDOWS || symName.indexOf("quickbooks") <= 0)
      {
        _log.debug(NLS.bind(Messages.RuntimeEngineImpl_LoadingPlugin,
            symName));
        Bundle bundle = Platform.getBundle(symName);
        if (bundle == null)
        {
          // We expect that all of these will be there
          Util.impossible("Missing product plugin: " + symName);
        }
        try
        {
          bundle.start();
        }
        catch (BundleException e)
        {
          Util.impossible("Starting: " + symName, e);
        }
      }
    }
  }

  /**
   * Stops and uninstalls the given plugins
   */
  protected void uninstallPlugins(List plugins)
  {
    // Bundles that are not installed are skipped. Each present bundle is stopped before it is
    // uninstalled.
    int len = plugins.size();
    for (int i = 0; i < len; i++)
    {
      String symName = (String)plugins.get(i);

      Bundle bundle = Platform.getBundle(symName);
      if (bundle != null)
      {
        try
        {
          bundle.stop();
          bundle.uninstall();
        }
        catch (BundleException e)
        {
          Util.impossible("Starting: " + symName, e);
        }
      }
    }
  }

  /**
   * Called from init(), this loads all the plugins listed as standard data
   * plugins for this product.
   */
  protected void loadDataPlugins()
  {
    // Option bit 4 skips all data plugins, and bit 2 skips only the builtin one.
    if ((_options & RuntimeFactoryInternal.RUNTIME_NO_DATA_PLUGINS) != 0)
    {
      return;
    }

    List dataPlugins = getCapabilities().getToLoadDataPlugins();
    int len = dataPlugins.size();
    for (int i = 0; i < len; i++)
    {
      final String symName = (String)dataPlugins.get(i);
      final boolean builtIn = symName.equals(BUILTIN_PLUGIN_NAME);
      if ((builtIn) && (_options & RuntimeFactoryInternal.RUNTIME_OPTIONS_NO_BUILTIN) != 0)
      {
        // The builtin plugin is not wanted in this runtime
        continue;
      }
      Runnable addData = new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            addDataPlugin(symName, null, builtIn);
          }
          catch (CoreException e)
          {
            // User can't fix anything at this point
            Util.impossible(e);
          }
          catch (IOException e)
          {
            // User can't fix anything at this point
            Util.impossible(e);
          }
        }
      };
      // When an editor with a dependency manager exists, each load runs through
      // ignoreNotifications. Otherwise it runs directly.
      AppEditor editor = AppEditorHelper.getEditor();
      if ((editor != null) && (editor.getDependencyManager() != null))
      {
        editor.getDependencyManager().ignoreNotifications(addData);
      }
      else
      {
        addData.run();
      }
    }
  }

  /**
   * This scans for resources which should be hidden during development.
   */
  protected void processHiddenResources()
  {
    List toHide = ((TransformCap)getCapabilities()).getResourcesToHide();
    int len = toHide.size();
    for (int i = 0; i < len; i++)
    {
      Path path = new Path(toHide.get(i).toString());
      IResource res = getWorkspaceRoot().findMember(path);
      if (res == null)
      {
        continue;
      }
      ResourceAttributes attrs = res.getResourceAttributes();
      attrs.setHidden(true);
      try
      {
        res.setResourceAttributes(attrs);
      }
      catch (CoreException e)
      {
        _log.error("Problem hiding resource: " + path, e);
      }
    }
  }

  // Override here to enhance the construction of the builtin project
  @Override
  public synchronized IProject addDataPlugin(String symName, String projectName, boolean forceReload)
  throws CoreException, IOException
  {
    IProject project = super.addDataPlugin(symName, projectName, forceReload);

    // Check for the builtin project
    if (symName.equals(BUILTIN_PLUGIN_NAME))
    {
      _builtinProject = project;
    }

    return project;
  }

  /**
   * Used to load builtin functions so that common functions can be found by
   * name. This recurses directories.
   */
  protected void loadBuiltinFuncs(IResource[] members)
  throws CoreException
  {
    for (int i = 0; i < members.length; i++)
    {
      if (members[i] instanceof IFile)
      {
        findMainNode((IFile)members[i]);
      }
      else
      {
        if (members[i] instanceof IFolder)
        {
          loadBuiltinFuncs(((IFolder)members[i]).members());
        }
      }
    }
  }

  @Override
  public void assignDefaultPersistentProps(IProject project,
      IProgressMonitor pm)
      throws CoreException
  {
    // The ORDER property is the type's index in ObjectTypes.ALL, so the folder of the third type
    // gets "2". Properties are saved once, after the loop.
    for (int i = 0; i < ObjectTypes.ALL.length; i++)
    {
      BaseTypeNode type = _nodeTypeManager
          .getNodeTypeForRepType(ObjectTypes.ALL[i]);

      IFolder folder = ResourceHelper.getProjectFolder(project,
          ObjectTypes.ALL[i], this);

      if (folder.exists())
      {
        // also set the order
        getProjectProperties().setPersistentPropertyNoSave(folder,
            BaseResourceProperties.ORDER, Integer.valueOf(i).toString());

        // Without a node type, the folder gets only its order and its members are left untouched.
        if (type != null)
        {
          assignDefaultProps(type, folder.members(), pm);
        }
      }
    }

    getProjectProperties().saveProperties(project);
  }

  protected void assignDefaultProps(BaseTypeNode type, IResource[] members,
      IProgressMonitor pm)
      throws CoreException
  {
    for (int i = 0; i < members.length; i++)
    {
      if (members[i] instanceof IFolder)
      {
        // Source control directories are not descended into.
        if (!Util.isSourceControlDir(members[i].getName()))
        {
          assignDefaultProps(type, ((IContainer)members[i]).members(), pm);
        }
      }
      else
      {
        pm.subTask(members[i].getFullPath().toString());
        type.setupPersistentProps(members[i], false);
      }
    }
  }

  public void calculateAndSavePersistentProps(IProject project, IProgressMonitor pm, String taskName)
  {
    try
    {
      if (taskName != null)
      {
        pm.setTaskName(taskName);
      }

      // Initialize
      getProjectProperties().setPersistentPropertyNoSave(project, BaseResourceProperties.VERSION,
          Integer.toString(ProjectProperties.CURRENT_PROPS_FILE_VERSION));
      assignDefaultPersistentProps(project, pm);
      pm.subTask(null);
      pm.setTaskName(Messages.RuntimeEngineImpl_1);
      getProjectProperties().saveProperties(project);

      pm.setTaskName(NLS.bind(Messages.RuntimeEngineImpl_3, project));
      DependenciesManager externalDepMan = DependenciesManager.getInstance();
      externalDepMan.buildProjectDependencies(project, pm);
    }
    catch (Exception e)
    {
      showError(NLS.bind(Messages.RuntimeEngineImpl_2, project), e);
    }
  }

  public QualifiedName[] getSavedPeristentProps()
  {
    return ResourceProperties.ALL;
  }

  /**
   * The standard importer type factory
   */
  @Override
  public ImporterTypeFactory getImporterTypeFactory()
  {
    if (_importerTypeFactory == null)
    {
      _importerTypeFactory = new ImporterTypeFactory();
    }
    return _importerTypeFactory;
  }

  public void setImporterTypeFactory(ImporterTypeFactory importerTypeFactory)
  {
    _importerTypeFactory = importerTypeFactory;
  }

  public boolean isProjectDeletable(IProject project)
  {
    // Only the project named "Builtin" is protected, and the check is by name alone.
    if (project.getName().equals(BUILTIN_PROJECT_NAME))
    {
      return false;
    }
    return true;
  }

  public boolean isProjectSupported(IProject project)
  {
    try
    {
      if (!project.isAccessible())
      {
        return false;
      }
      // Either of the two natures qualifies an accessible project.
      if (!(project.hasNature(ProjectNature.ID)
          || project.hasNature(ProjectNature.TALEND_NATURE_ID)))
      {
        return false;
      }
    }
    catch (CoreException e)
    {
      Util.impossible(e);
      return false;
    }
    return true;
  }

  @Override
  public String getPluginId()
  {
    return TransformPlatform.PLUGIN_ID;
  }

  @Override
  public String getVersion()
  {
    Bundle bundle = Platform.getBundle(getPluginId());
    if (bundle == null)
    {
      // If the bundle is gone, a placeholder is returned instead of a version.
      return "<runtime closed>";
    }
    Dictionary headers = bundle.getHeaders();
    return (String)headers.get("Bundle-Version");
  }

  /**
   * If this runtime is associated with an editor and the execution context does
   * not save objects, objects created while running are discarded afterwards,
   * while those marked beforehand are kept. See RuntimeEngine.runSansEditor
   */
  @Override
  public void runSansEditor(Runnable runnable, MapExecutionContext ec)
  {
    // Objects marked before the run are kept. In deferred save mode, objects created while the
    // runnable runs are discarded in the finally block. This happens only with an editor and an
    // execution context that does not save objects.
    MapExecutionContextInternal ecInt = (MapExecutionContextInternal)ec;

    AppEditor editor = getEditor();

    // Always suppress the potential save if there is no object save requested.

    boolean suppressDeletes = editor != null && !ecInt.isSavesObjects();

    boolean suppressCheckLock = !isDisableLockCheck();

    try
    {
      // The counter is incremented and decremented in matching pairs so that nested or failing
      // runs leave _checkLocks where it started.
      if (suppressCheckLock)
      {
        _checkLocks++;
      }

      if (suppressDeletes)
      {
        startDeferredSaveMode(
            0);
        markDeferredSaveObjects();
      }

      runnable.run();
    }
    finally
    {
      if (suppressDeletes)
      {
        discardAllButMarkedDeferredSaveObjects();
        endDeferredSaveMode(null);
      }

      if (suppressCheckLock)
      {
        _checkLocks--;
      }

      // Whatever the runnable did to the editor, the original editor is restored and the
      // progress-monitor fallback is cleared.
      if (editor != null)
      {
        setEditor(editor);
        _editorForProgress = null;
      }
    }
  }

  /**
   * The progress monitor of the editor, or of the editor that was previously
   * using this engine
   */
  @Override
  public IProgressMonitor getModalProgressMonitor()
  {
    // Precedence is the current editor, then the editor recorded in _editorForProgress, then the
    // default from the superclass.
    if (_editor != null)
    {
      return _editor.getModalProgressMonitor();
    }
    else
    {
      if (_editorForProgress != null)
      {
        return _editorForProgress.getModalProgressMonitor();
      }
    }

    return super.getModalProgressMonitor();
  }

  /** Get the builtin project for this repository */
  @Override
  public IProject getBuiltinProject()
  {
    return (_builtinProject);
  }

  /** Return current repos opened */
  @Override
  public URL getReposOpen()
  {
    return _reposOpen;
  }

  /** Adds the projects listed in the TDM content file on the classpath. */
  public Set<String> addProjectsFromClasspath()
  throws IOException,
      ZipException,
      URISyntaxException
  {
    // Each line of the content file names one classpath project. A project that fails to load is
    // logged and skipped. The set keeps file order and drops duplicates.
    InputStream is = Util.getInputStreamFromClassPath(getClass(),
        "/__tdm/.content");

    if (is == null)
    {
      _log.error("TDM content description file (/__tdm/.content) is missing in classpath");
    }

    String content = Util.getStringFromInputStream(is, null);
    Set<String> projects = new LinkedHashSet<String>();
    StringTokenizer st = new StringTokenizer(content, "\n");
    while (st.hasMoreElements())
    {
      String project = st.nextToken().trim();

      String uriStr = "classpath://__tdm/" + project;
      URI uri = new URI(uriStr);
      try
      {
        String projectName = addProjectUri(uri, true);
        projects.add(projectName);
      }
      catch (Exception e)
      {
        _log.error("Exception while adding project : " + uri, e);
      }
    }
    return projects;
  }

  /**
   * Get the map object for the map with the given path. The project of the
   * path may be one that can be matched to a zipped project with time-stamp
   * saved by TDM
   */
  public MapRuntime getMatchingMapRuntime(String path, Set<String> projects)
  {
    String resolvedPath = resolveMapPathFromTDMFolderContents(path, projects);
    return getMapRuntime(resolvedPath);
  }

  /**
   * Only absolute paths are rewritten. For example, "/Sales/Maps/M1" with projects
   * {"Sales_12_34.zip"} becomes "/Sales_12_34/Maps/M1". A relative path, an exact project match,
   * or no match returns the path unchanged.
   */
  private static String resolveMapPathFromTDMFolderContents(String path,
      Set<String> projects)
  {
    if (!path.startsWith("/"))
    {
      return path;
    }

    IPath mapPath = new Path(path);
    String mapProjectName = mapPath.segment(0);
    String refMapProjectName = extractProjectName(mapProjectName, projects);

    if (refMapProjectName == null || mapProjectName.equals(refMapProjectName))
    {
      return path;
    }

    mapPath = mapPath.removeFirstSegments(1);

    IPath resolvedPath =
        new Path("/" + refMapProjectName + "/")
            .append(mapPath);

    return resolvedPath.toPortableString();
  }

  /**
   * Returns mapProjectName if it is itself in projects. Otherwise it returns the first entry whose
   * name, minus its "_<digits>_<digits>.zip" tail, equals mapProjectName, with only ".zip"
   * removed. The set is walked in iteration order, and null means no match.
   */
  private static String extractProjectName(String mapProjectName,
      Set<String> projects)
  {
    // MapPath is not a zipped project
    // We return mapPath as it is
    String projectZipNameWithoutTS = mapProjectName;
    if (projects.contains(projectZipNameWithoutTS))
    {
      return mapProjectName;
    }

    for (String originalZipProjectName : projects)
    {
      Matcher matcher = PATTERN.matcher(originalZipProjectName);
      if (matcher.matches())
      {
        String timeStampPart = matcher.group(1); // group(0) is whole matching
                                                 // string
        String zipProjectName = originalZipProjectName.substring(0,
            originalZipProjectName.length() - timeStampPart.length());
        if (mapProjectName.equals(zipProjectName))
        {
          return originalZipProjectName.substring(0,
              originalZipProjectName.length() - ZIP_EXT.length());
        }
      }
    }

    return null;
  }

  @Override
  public MapRuntime getMapRuntime(String path)
  {
    return getMapRuntime(path, null);
  }

  protected void throwNotFound(String type, String inProject, String path,
      String what)
  {
    IProject project = null;
    if (inProject != null)
    {
      project = findProject(inProject);
    }

    // The named project is preferred, then the current project, then "<not specified>". This
    // method never returns normally.
    String projectStr;
    if (project != null)
    {
      projectStr = project.toString();
    }
    else
    {
      projectStr = "<not specified>";
      if (getCurrentProject() != null)
      {
        projectStr = getCurrentProject().toString();
      }
    }

    throw new IllegalArgumentException(
        NLS.bind(
            Messages.RuntimeEngineImpl_project_A,
            new Object[]
              { type, path, what, projectStr }));
  }

  /**
   * Get the map object for the map with the given unqualified mapName
   */
  @Override
  public MapRuntime getMapRuntime(String path, RuntimeAdaptor adaptor)
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    BaseMainNode node;

    // A leading '/' means a full path whose first segment is the project. Otherwise the path is
    // taken as relative to "Maps" in the current project, so "Orders/M1" is looked up as
    // "Maps/Orders/M1".
    if (path.startsWith("/"))
    {
      node = findMainNodeFullPath(path);
      return finishFind(node, new Path(path).segment(0), path, adaptor);
    }
    else
    {
      IPath mapName = new Path("Maps").append(path);

      node = findMainNode(null, mapName);
      return finishFind(node, _currentProject != null
          ? _currentProject.getName()
          : null,
          path, adaptor);
    }
  }

  protected MapRuntime finishFind(BaseMainNode node, String project, String path,
      RuntimeAdaptor adaptor)
  {
    // throwNotFound always throws, so the casts below are reached only with a MapNode.
    if (node == null)
    {
      throwNotFound(Messages.RuntimeEngineImpl_Map, project, path,
          Messages.RuntimeEngineImpl_notFound);
    }
    if (!(node instanceof MapNode))
    {
      throwNotFound(Messages.RuntimeEngineImpl_Map, project, path,
          Messages.RuntimeEngineImpl_objectNotMap);
    }

    // Only a StandardMapNode receives the adaptor. Other maps ignore it.
    if (node instanceof StandardMapNode)
    {
      return ((StandardMapNode)node).getMapRuntime(this, adaptor);
    }
    else
    {
      return ((MapNode)node).getMapRuntime(this);
    }
  }

  @Override
  public MapExecutionContext getMapExecutionContext()
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    return new MapExecutionContextImpl(this);
  }

  @Override
  public ExecutionStatus validateStruct(String path)
  {
    StructNode node = findStructFullPath(path);
    // throwNotFound always throws, so validate is reached only with a found structure.
    if (node == null)
    {
      throwNotFound(Messages.RuntimeEngineImpl_Structure, null, path,
          Messages.RuntimeEngineImpl_notFound);
    }

    ExecutionStatusImpl results = new ExecutionStatusImpl(this);
    node.validate(results);

    return results;
  }

  public void startDependencyValidation()
  {
    ElemNode.startValidateGroup(ElemNode.VAL_GROUP_PARENTS_ONLY);
  }

  public void endDependencyValidation()
  {
    ElemNode.endValidateGroup();
  }

  /**
   * Find a subfolder of this project, which can be a nested folder. If no
   * project is given, the current project is used.
   */
  @Override
  public IFolder findDir(IProject project, String dirName)
  {
    // A null project means the current one, and dirName may name a nested folder.
    if (project == null)
    {
      project = getCurrentProject();
    }
    return project.getFolder(dirName);
  }

  /**
   * Get the struct object for the struct with the given project and name
   *
   */
  @Override
  public StructNode findStruct(IProject project, String structName)
  {
    BaseNode node = findMainNode(project, getType(NodeTypeNumbers.STRUCT),
        structName);
    // A node of any other class yields null rather than an exception.
    if (node instanceof StructNode)
    {
      return (StructNode)node;
    }
    return null;
  }

  @Override
  public StructNode findStruct(String structName)
  {
    return findStruct(null, structName);
  }

  @Override
  public StructNode findStructFullPath(String structPath)
  {
    BaseNode node = findMainNodeFullPath(structPath);
    if (node instanceof StructNode)
    {
      return (StructNode)node;
    }
    return null;
  }

  /**
   * Get the map object for the map with the given project and name
   */
  @Override
  public MapNode findMap(IProject project, String mapPath)
  {
    BaseNode node = findMainNode(project, getType(NodeTypeNumbers.MAP), mapPath);
    if (node instanceof MapNode)
    {
      return (MapNode)node;
    }
    return null;
  }

  @Override
  public MapNode findMap(String mapName)
  {
    return findMap(null, mapName);
  }

  @Override
  public MapNode findMapFullPath(String mapPath)
  {
    BaseNode node = findMainNodeFullPath(mapPath);
    if (node instanceof MapNode)
    {
      return (MapNode)node;
    }
    return null;
  }

  /**
   * A map is being deleted - remove anything the runtime engine is currently
   * holding
   */
  @Override
  public void forgetMap(String mapPath)
  {
    BaseMainNode node = findMainNode(mapPath);
    // Forgetting a map that does not exist is not an error.
    if (node == null) // it is ok if the map isn't there
    {
      return;
    }
    forgetMainNode(node);
  }

  @Override
  public FuncNode findFuncUser(IProject project, String path)
  {
    BaseNode node = findMainNode(project, getType(NodeTypeNumbers.FUNC),
        path);
    if (node instanceof FuncNode)
    {
      return (FuncNode)node;
    }
    return null;
  }

  /**
   * Find a function in the builtin project
   */
  @Override
  public FuncNode findFunc(String funcName)
  {
    return findFuncUser(_builtinProject, funcName);
  }

  /**
   * Find a user function in the given project using the relative search
   * path. Will return null if not found
   */
  @Override
  public FuncNode findFuncUserRelative(IProject project, String funcName)
  {
    // The cache key is the function name alone, so once a function is found, later calls return
    // that node whatever project is passed. Misses are not cached and are searched again each
    // time.
    try
    {
      lock();

      // The first level of this gets the function names that have already been
      // found.
      FuncNode node = (FuncNode)_relativeFuncMap.get(funcName);
      if (node != null)
      {
        return node;
      }

      // The search-path entries are tried in order and the first hit wins. Each entry is prefixed
      // directly to funcName.
      String[] searchPath = BuiltinFunctions.getSearchPath();
      for (int i = 0; i < searchPath.length; i++)
      {
        node = findFuncUser(project, searchPath[i] + funcName);
        if (node != null)
        {
          _relativeFuncMap.put(funcName, node);
          return node;
        }
      }
    }
    finally
    {
      unlock();
    }
    return null;

  }

  @Override
  public FuncNode findFuncRelative(String funcName)
  {
    return findFuncUserRelative(_builtinProject, funcName);
  }

  /**
   * Get the namespace container object for the namespace container with the
   * given project and name
   */
  @Override
  public NamespaceContainerNode findNamespaceContainer(IProject project,
      String nscPath)
  {
    BaseNode node = findMainNode(project,
        getType(NodeTypeNumbers.NAMESPACE_CONTAINER), nscPath);
    if (node instanceof NamespaceContainerNode)
    {
      return (NamespaceContainerNode)node;
    }
    return null;
  }

  /*
   * @see RuntimeEngine#findNamespaceContainer(java.lang.String)
   */
  @Override
  public NamespaceContainerNode findNamespaceContainer(String nscPath)
  {
    return findNamespaceContainer(null, nscPath);
  }

  /** Get the database node with the given project and name */
  @Override
  public DatabaseNode findDatabase(IProject project, String dbName)
  {
    BaseNode node = findMainNode(project,
        getType(NodeTypeNumbers.DATABASE), dbName);
    if (node instanceof DatabaseNode)
    {
      return (DatabaseNode)node;
    }
    return null;
  }

  /**
   * Find a database node; current project will be used
   */
  @Override
  public DatabaseNode findDatabase(String dbName)
  {
    return findDatabase(null, dbName);
  }

  // //////////////
  // INTERNALS
  // //////////////

  protected void findMainNodeErrors(MultiStatus status, IFile file)
  {
    ExecutionStatusInternal es = new ExecutionStatusImpl(this);
    es.add(status);
    if (_editor != null)
    {
      es.setTitle(NLS.bind(
          Messages.RuntimeEngineImpl_ErrorsInReading, file.getFullPath()));
      ((RuntimeEditor)_editor).showResultsViewAsync(es);
    }
  }

  /* ******************** NODE FACTORY METHODS *******************************/

  /**
   * The basic code gen factory to use for this type
   */
  @Override
  public CodeGenFactory getCodeGenFactory()
  {
    return (_codeGenFactory);
  }

  /**
   * Get the BaseTypeNode for the given resource
   */
  @Override
  public BaseTypeNode getResourceType(IResource resource)
  {
    if (!resource.isAccessible())
    {
      // An inaccessible name without the extension is retried once with the extension added. The
      // retried name has the extension, so the recursion stops.
      if (!BaseTypeNode.hasExtension(resource.getName()))
      {
        // Retry with the transform extension added to the name
        IContainer parent = resource.getParent();
        resource = parent.findMember(new Path(BaseTypeNode
            .addExtension(resource.getName())));
        if (resource == null)
        {
          return null;
        }
        return getResourceType(resource);
      }
      // Can't do this if it is not accessible
      else
      {
        return null;
      }
    }

    // Files whose names cannot be repository objects are rejected before any project checks.
    if (resource instanceof IFile &&
        !BaseTypeNode.possibleReposObject(resource.getName()))
    {
      return null;
    }

    IProject project = resource.getProject();
    if (project == null)
    {
      return null;
    }

    if (!isProjectSupported(project))
    {
      return null;
    }

    String repType = ResourceHelper.getResourceObjectType(resource, this);
    if (_log.isDebugEnabled())
    {
      _log.debug("getResourceType: " + resource + " repType: " + repType);
    }

    BaseTypeNode type = getNodeTypeManager().getNodeTypeForRepType(repType);
    if (type != null && type.getTypeNumber() == NodeTypeNumbers.FUNC_USER
        && project == _builtinProject)
    {
      // Functions in the builtin project use the function type
      type = getNodeTypeManager().getType(NodeTypeNumbers.FUNC);
    }
    return type;
  }

  @Override
  public void close()
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("Close request for RuntimeEngine");
    }

    if (isClosed())
    {
      return;
    }

    // Database contexts are closed and dropped for every runtime, whether or not the runtime is
    // shared. A failing close on one context does not stop the others from closing.
    _databaseMainContextMap.values().forEach(map -> {
      map.values().forEach(dbc -> {
        try {
          dbc.close();
        } catch (IOException e) {
          // ignore close error
        }
      });
      map.clear();
    });
    _databaseMainContextMap.clear();

    // A shared runtime is used by several components, so only the call that brings
    // RuntimeFactory's count to zero unregisters the service and shuts Eclipse down. This path
    // returns before shutdownCaching and before _runtimeCount is decremented.
    if (_singleSharedRuntime)
    {
      // Only the last user of the shared runtime shuts down Eclipse
      if (RuntimeFactory.closeRuntime() == 0)
      {
        unregister();
        shutdownEclipse();
      }
      return;
    }

    unregister();

    shutdownCaching();

    _runtimeCount--;
    super.close();
  }

  private void unregister()
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("Request to unregister RuntimeService");
    }

    if (_runtimeService != null)
    {
      _runtimeService.unregister();
      _runtimeService = null;
    }
  }

  /**
   * The runtime engine is being shutdown from the odt-runtime feature
   */
  public void shutdownRuntimeApi()
  {
    unregister();
    shutdownEclipse();
  }

  /**
   * Deletes the workspace given by the "valtano.resetWorkspace" system
   * property, if it is set.
   */
  protected void maybeDeleteWorkspace()
  {
    // The property may be a "file:" URL or a plain path. If the URL cannot be converted to a URI,
    // its path part is used instead.
    if (System.getProperty("valtano.resetWorkspace") != null)
    {
      String instanceArea = System.getProperty("valtano.resetWorkspace");

      File wsFile;

      if (instanceArea.startsWith("file:"))
      {
        URL url = null;
        try
        {
          url = new URL(instanceArea);
        }
        catch (MalformedURLException e)
        {
          System.out.println("Bad URL from valtano.resetWorkspace: "
              + instanceArea);
          e.printStackTrace(System.out);
          return;
        }

        try
        {
          wsFile = new File(url.toURI());
        }
        catch (URISyntaxException e)
        {
          wsFile = new File(url.getPath());
        }
      }
      else
      {
        wsFile = new File(instanceArea);
      }

      try
      {
        _log.debug("Attempting to clear workspace at: " + wsFile);

        // Delete on exit (for a JVM that doesn't shutdown)
        wsFile.deleteOnExit();

        if (!FileUtils.deleteFile(wsFile))
        {
          System.out.println("Problem (return false) deleting workspace at: "
              + wsFile);
        }
      }
      catch (Exception e)
      {
        _log.error("Problem clearing workspace at: " + wsFile, e);
      }

      // Make sure it doesn't get cleared again accidentally
      System.getProperties().remove("valtano.resetWorkspace");
    }
  }

  /**
   * super.close() always runs, but plugin removal and Eclipse shutdown happen only when
   * RuntimeFactory reports no remaining uses.
   */
  protected void shutdownEclipse()
  {

    if (_log.isDebugEnabled())
    {
      _log.debug("Shutting down Eclipse");
    }

    super.close();

    // Do not shutdown Eclipse if anything else is still using it

    if (RuntimeFactory.getRuntimeUses() > 0)
    {
      return;
    }

    try
    {
      // Data plugins are removed before product plugins, which is the reverse of the order they
      // are loaded in init. The workspace is saved before Eclipse is shut down.
      uninstallPlugins(getCapabilities().getToLoadDataPlugins());
      uninstallPlugins(getCapabilities().getProductPlugins());

      saveWorkspace();
      RuntimeFactory.shutdownEclipse();
    }
    catch (Exception e)
    {
      _log.error("Problem shutting down workspace", e);
    }

    // The workspace is never deleted in batch test mode.
    if (!Environment.isBatchTestMode())
    {
      maybeDeleteWorkspace();
    }
  }

  /**
   * A shared runtime shuts Eclipse down when it is garbage collected. _runtimeGcCount is
   * incremented in the constructor and decremented here.
   */
  @Override
  protected void finalize()
  {
    _runtimeGcCount--;
    if (_singleSharedRuntime)
    {
      shutdownEclipse();
    }
  }

  public static int getRuntimeCount()
  {
    return (_runtimeCount);
  }

  public void run(Object obj)
  {
  }

  public String getExecutionStatusMap()
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    if (_executionStatusMap != null)
    {
      return _executionStatusMap.getName();
    }
    return null;
  }

  @Override
  public MapRuntime getExecutionStatusMapRuntime()
  {
    return _executionStatusMap;
  }

  /**
   * @see RuntimeEngine#setExecutionStatusMap(java.lang.String)
   */
  public void setExecutionStatusMap(String path)
  {
    if (_closed)
    {
      throw new IllegalStateException(
          com.valtano.base.Messages.AppRuntimeImpl_RuntimeClosed);
    }

    // A non-null path is resolved now and throws if no map is found. null clears the status map.
    if (path != null)
    {
      _executionStatusMap = getMapRuntime(path);
    }
    else
    {
      _executionStatusMap = null;
    }
  }

  /**
   * A convienence method for getting a prefixedName, unique within the given
   * prefix.
   *
   * @param prefix
   *          prefix (which can be empty)
   * @param name
   *          simple name within prefix name
   * @return prefix:name or if prefix is empty, name
   *
   */
  @Override
  public String getPrefixedName(String prefix, String name)
  {
    // Names are kept per prefix, so the same prefix and name always return the same String
    // instance. For example, ("ns", "item") gives "ns:item". An empty prefix returns name
    // unchanged and caches nothing, and prefix must not be null.
    if (prefix.equals(""))
    {
      return name;
    }

    synchronized (_prefixNameMap)
    {
      Map m = (Map)_prefixNameMap.get(prefix);
      if (m == null)
      {
        m = new HashMap();
        _prefixNameMap.put(prefix, m);
      }

      String prefixedName = (String)m.get(name);
      if (prefixedName == null)
      {
        prefixedName = prefix + ":" + name;
        m.put(name, prefixedName);
      }

      return prefixedName;
    }
  }

  @Override
  public String toString()
  {
    // Until the capabilities and root are set up, use the default
    if (_productCapabilities == null || _root == null)
    {
      return super.toString();
    }

    if (_closed)
    {
      return "(CLOSED) " + _productCapabilities.getStartBanner() + " ("
          + Util.id(this) + ")";
    }
    return _productCapabilities.getStartBanner() +
        NLS.bind(Messages.RuntimeEngineImpl_version, getVersion()) +
        ' ' +
        NLS.bind(Messages.RuntimeEngineImpl_at,
            _root.getLocationURI()) + " ("
        + Util.id(this) + ") started: " + _startTimestamp;
  }

  public Object start(IApplicationContext context)
      throws Exception
  {
    return this;
  }

  public void stop()
  {
  }

  /**
   * Set<String>
   *
   * @return all the reps available in the app.
   */
  public Set<String> getAvailableRepNames()
  {
    RepTypeNode repType = (RepTypeNode)getType(NodeTypeNumbers.REP_XML);
    List<BaseTypeNode> values = repType.getAvailableReps();
    Set<String> set = new TreeSet<String>();
    for (BaseTypeNode node : values)
    {
      set.add(node.getName());
    }

    return set;
  }

  public StructRuntime getStructRuntime(String path, String sourceRepName,
      String resultRepName)
  {
    return new StructRuntimeImpl(path, sourceRepName, resultRepName, this);
  }

  public long[] getStructRecordSizes(String path)
  {
    StructNode structNode = getStructure(path);
    StructRecordSizeCalculator calc = new StructRecordSizeCalculator(
        structNode);
    // Index 0 holds the minimum and index 1 the maximum.
    return new long[]
      { calc.getMin(), calc.getMax() };
  }

  public StructNode getStructure(String path)
  {
    BaseMainNode node = getStructNode(path);

    checkStructNode(node, path);

    return (StructNode)node;
  }

  private BaseMainNode getStructNode(String path)
  {
    BaseMainNode node;

    // A leading '/' means a full path. Otherwise the path is taken as relative to "Structures" in
    // the current project.
    if (path.startsWith("/"))
    {
      node = findMainNodeFullPath(path);
    }
    else
    {
      IPath structName = new Path("Structures").append(path);
      node = findMainNode(null, structName);
    }

    return node;
  }

  private void checkStructNode(BaseMainNode node, String path)
  {
    // throwNotFound always throws, so getStructure casts only a StructNode.
    String projectName = getCurrentProject() == null ? null : getCurrentProjectName();

    if (node == null)
    {
      throwNotFound(Messages.RuntimeEngineImpl_Structure, projectName, path,
          Messages.RuntimeEngineImpl_notFound);
    }

    if (!(node instanceof StructNode))
    {
      throwNotFound(Messages.RuntimeEngineImpl_Structure, projectName, path,
          Messages.RuntimeEngineImpl_objectNotStructure);
    }
  }

  @Override
  public RepTypeNode getRepTypeNode(String repName)
  {
    RepTypeNode repType = (RepTypeNode) getType(NodeTypeNumbers.REP_XML);
    // This is a linear scan by exact name, and it returns null when no rep matches.
    for (BaseTypeNode node : repType.getAvailableReps())
    {
      if (node.getName().equals(repName))
      {
        return (RepTypeNode) node;
      }
    }
    return null;
  }

  @Override
  public Map<DatabaseNode, DatabaseMainRuntimeContext> getDatabaseMainContextMap(MapOrStructRuntime mapOrStructRuntime) {
    // Each runtime gets one context map, created atomically on first use. close() closes and
    // clears all of them.
    return _databaseMainContextMap.computeIfAbsent(mapOrStructRuntime, m -> new ConcurrentHashMap<DatabaseNode, DatabaseMainRuntimeContext>());
  }
}
