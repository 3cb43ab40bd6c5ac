package com.valtano.transform.importing;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.Environment;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.doc.DocHelper;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.BOMSkipperInputStream;
import com.valtano.util.FileUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.SneakyThrows;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.utils.ReaderUtils;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Superclass for all the importers.
 */

public abstract class Importer
  {
    final static private Logger _log = LoggerFactory.getLogger(Importer.class);

    // For the GUI
    protected ImporterType _type;

    public IProgressMonitor _pm;

    // null on input
    protected IStatus _executionStatus;

    protected InputSource _inputSource;

    protected boolean _importFailed;

    // The path to the node which is created as a result of this import
    // (e.g. the struct node)
    protected TreePath _createdNodePath;

    protected TreeActionComposite _createdNodeDirAction;

    // If the node is a struct node, or library node
    protected BaseMainNode _importReposNode;

    // All importers have an output folder
    // for the nodes (but not necessarily the same as the
    // struct for the native project selections)
    protected IContainer _containerResource;

    // Used when importing a collection of sources, we know the namespace
    // already, since it has
    // been defined previously.
    protected String _nsContainer;
    protected NamespaceContainerNode _nsContainerNode;

    // The inner node created by this import if it is a struct type node.
    // null otherwise
    protected TreeAction _repAction;
    protected RepNode _repNode;

    protected XMLReader _xmlReader;

    // The StructReader used to actually read the XSD, if applicable.
    // Holding this allows access to the current element being read, which
    // is needed for error reporting.

    protected StructReader _structReader;

    // The actual name being used for the import, if any.
    protected String _importName;

    // The name of the node, which can be changed before the node is ACTUALLY
    // created.
    // Used in the wizard
    protected String _nodeNameCommitted;

    public Importer()
      {
      }

    // Wizard setup for GUI Mode
    public interface ImporterSetup
      {
      public void setupImporter(Importer imp);
      }

    /**
     * The test hooks are static and shared by every importer, so they are reset between tests.
     */
    public static void resetTest()
      {
      _testImportFailedAnswer = TEST_IMPORT_FAILED_ANSWER_NONE;
      _testEncoding = null;
      _testDoFakeError = false;
      }

    public void setEditorApi(EditorApi editorApi)
      {
      _editorApi = editorApi;
      }

    public EditorApi getEditorApi()
      {
      return _editorApi;
      }

    public void setWizard(ImportWizardRuntime wiz)
      {
      _wizard = wiz;
      }

    public ImporterType getType()
      {
      return _type;
      }

    public void setType(ImporterType type)
      {
      _type = type;
      }

    public void setInputSource(InputSource inputSource)
      {
      _inputSource = inputSource;
      }

    public InputSource getInputSource()
      {
      return _inputSource;
      }

    /**
     * Return the status object.
     */
    public IStatus getIStatus()
      {
      return _executionStatus;
      }

    /**
     * Return the status object, cast to the interface.
     */
    public ExecutionStatus getExecutionStatus()
      {
      return (ExecutionStatus)_executionStatus;
      }

    /**
     * Return the status object, cast to the internal subtype.
     */
    public ExecutionStatusInternal getExecutionStatusInternal()
      {
      return (ExecutionStatusInternal)_executionStatus;
      }

    public void setExecutionStatus(ExecutionStatusInternal results)
      {
      _executionStatus = results;
      }

    public IContainer getContainerResource()
      {
      return _containerResource;
      }

    // Default do nothing method, used in Wizard
    public void wizardSetupDone()
      {
      }

    // Only used by subclasses that implement it
    public void setDirPath(String dirPath)
      {
      // Fails unless the subclass overrides it.
      Util.impossible("Must be implemented by the Importer subclass if this is used");
      }

    protected void setupStructDirPath(String dirPath)
      {
      // A null dirPath uses the Structures root itself.
      IFolder rootDir = getEditorApi().getRoot(null, "Structures");
      if (dirPath != null)
        setDirNode(rootDir.getFolder(dirPath));
      else
        setDirNode(rootDir);
      }

    /**
     * May be null to indicate we don't know what the dir for the result is
     * (native project imports that have no path)
     */
    public void setDirNode(IContainer dirNode)
      {
      // May be null; getImportingProject then falls back to the repository node.
      _containerResource = dirNode;
      }

    public String getNsContainer()
      {
      return _nsContainer;
      }

    public NamespaceContainerNode getNsContainerNode()
      {
      return _nsContainerNode;
      }

    /**
     * Use the specified namespace container instead of making one automatically.
     */
    public void setNsContainer(String nsContainer)
      {
      // When set, makeNamespaceContainer keeps it instead of deriving one from the path.
      _nsContainer = nsContainer;
      }

    public RepNode getRepNode()
      {
      return _repNode;
      }

    public void setRepNode(RepNode repNode)
      {
      _repNode = repNode;
      }

    public BaseMainNode getImportReposNode()
      {
      return _importReposNode;
      }

    public void setImportReposNode(BaseMainNode importReposNode)
      {
      _importReposNode = importReposNode;
      }

    /**
     * Whether to import all classes and just STRUCT PARENT classes.
     */
    public static final int SUBCLASS_IMPORT_NONE = 0;
    /**
     * Any value above NONE means a subclass import; only CHILD limits the super walk to the direct
     * parent.
     */
    public static final int SUBCLASS_IMPORT_CHILD = 1;
    public static final int SUBCLASS_IMPORT_ALL = 2;
    public static final int SUBCLASS_IMPORT_FLAT = 3;

    protected int _subclassImportType;

    public void setSubclassImportType(int type)
      {
      _subclassImportType = type;
      }

    public int getSubclassImportType()
      {
      return _subclassImportType;
      }

    public void init()
      {
      // Replaces any earlier status with a fresh one.
      _executionStatus = new ExecutionStatusImpl(getEditorApi().getRuntime());
      }

    /**
     * Find a project to use for the import based on the current selection
     */
    public IProject figureOutProject(Object selObject)
      {
      IProject proj = null;

      // A number of ways we can get the project, but don't know if there
      // is one
      if (selObject instanceof IProject)
        {
        proj = (IProject)selObject;
        }
      else if (selObject instanceof IResource)
        {
        proj = ((IResource)selObject).getProject();
        }

      // Read-only projects are passed over; if no writable project exists, the read-only one (or
      // null) is returned.
      if ((proj == null) || ResourceHelper.isReadOnly(proj))
        {
        // Attempt to use the first writable project we find
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
            .getProjects();
        for (int ii = 0; ii < projects.length; ii++)
          {
          if (!ResourceHelper.isReadOnly(projects[ii]))
            {
            proj = projects[ii];
            break;
            }
          }
        }
      return proj;
      }

    /**
     * Whether the wizard may go on to the next page.
     */
    public boolean approveNextPage()
      {
      return true;
      }

    public boolean sourceCommitted(InputSource source)
      {
      // Recording the state lets undo step back from here.
      _inputSource = source;
      _state = STATE_SOURCE;
      return true;
      }

    /**
     * Give the importer feedback of the committed node path The importer can
     * make changes (e.g. generate a namespace) This may not be a valid pathname
     * in the all cases (e.g. creating a node from a native library element)
     * 
     * @return true if it can handle this
     */
    public boolean nodePathCommitted(IPath selectedPath, String nodeName)
      {
      if (_log.isDebugEnabled())
        _log.debug("nodePathCommitted: " + selectedPath + " newNode: "
            + nodeName);

      _nodeNameCommitted = nodeName;

      // Create one or more directories if needed
      IContainer parent = null;
      EditorApi api = getEditorApi();

      BaseTypeNode structType = getEditorApi().getRuntime().getType(NodeTypeNumbers.STRUCT);

      _createdNodeDirAction = new TreeActionComposite(Messages.Importer_ImportCreation, getEditorApi().getEditor());

      // Creates any missing folders of selectedPath under the workspace root; parent is the
      // deepest.
      parent = api.createFolder(api.getRuntime().getWorkspaceRoot(), selectedPath, _createdNodeDirAction);

      // This creates a folder with the same name as the node
      if (_type.isSelectedNodeIsDir())
        {
        // With no node name, no extra folder is made.
        if (nodeName != null)
          parent = api.createFolder(parent, new Path(nodeName), _createdNodeDirAction);
        }

      if (_type.isCreateStruct())
        {
        try
          {
          TreeActionCommon createdNodeAction = structType.createMainNodeAction(parent.getFullPath(), null, nodeName, "Create Structure");
          // A null action leaves the state unchanged, while folders created above stay in
          // _createdNodeDirAction.
          if (createdNodeAction == null)
            return false;

          // Added before it runs so undoing the composite also removes the struct.
          _createdNodeDirAction.add(createdNodeAction);

          createdNodeAction.doAction(false);

          _importReposNode = (BaseMainNode)((TreeAction)createdNodeAction).getNewNode();
          // An import name set earlier is kept; otherwise the struct's name is used.
          if (_importName == null)
            _importName = _importReposNode.getName();

          // The rep node is made right after the struct so the wizard has it for the later pages.
          createRepNode((StructNode)_importReposNode);
          }
        catch (PasteException ex)
          {
          // Should not happen
          _importFailed = true;
          // Setting _importFailed makes doImport return without importing.
          return false;
          }
        }
      // The container and state are set only when everything above succeeded.
      _containerResource = parent;
      _state = STATE_NODE_SELECT;
      return true;
      }

    public void propertiesCommitted()
      {
      _state = STATE_PROPERTIES;
      }

    public void allCommitted()
      {
      // Show the new struct
      RuntimeEditor editor = getEditorApi().getEditor();
      // Without an editor nothing is shown.
      if (editor != null)
        {
        // The imported node is shown in preference to its folder.
        if (_importReposNode != null)
          editor.showNode(_importReposNode, 1);
        else if (_containerResource != null)
          editor.showNode(_containerResource, 5);
        }
      }

    /**
     * Called when the importer is being cancelled. Do NOT call undo here. The
     * driving (Wizard) code will undo the whole sequence, if needed (e.g.
     * wizard). If this is not called from the wizard, the ImportWizard will
     * automatically undo the sequence.
     */
    public void cancelled()
      {
      }

    /**
     * Return a suggestion for the node name which the will contain the import.
     */
    public String getSuggestedNodeName()
      {
      String suggestedName = null;

      if (_inputSource != null)
        {
        // Use the base of the input source if there is one
        suggestedName = XmlUtils.getInputSourceBaseName(_inputSource);
        suggestedName = FileUtils.removeExtension(suggestedName);
        }

      return suggestedName;
      }

    // For UI and DProject import, this is the importing wizard object
    protected ImportWizardRuntime _wizard;

    // Used for, among other things, logging problems
    protected EditorApi _editorApi;

    // Which step of the imporing process was completed
    protected static final int STATE_START = 0;
    protected static final int STATE_SOURCE = 1;
    protected static final int STATE_NODE_SELECT = 2;
    protected static final int STATE_PROPERTIES = 3;

    // True, if have started import of one or more files
    // once this happens we can't revert back to the beginning
    // without an undo sequence
    protected boolean _startedImport;

    protected int _state;

    public void undo()
      {
      try
        {
        // Each call steps back one state: STATE_NODE_SELECT goes to STATE_PROPERTIES,
        // STATE_PROPERTIES to STATE_SOURCE, and STATE_SOURCE to STATE_START.
        switch (_state)
          {
          case STATE_NODE_SELECT:
            if (_repAction != null)
              {
              // The rep node lives under the struct created by the composite action, so it is
              // undone first.
              _repAction.undo(null, null);
              _repAction = null;
              }

            if (_createdNodeDirAction != null)
              _createdNodeDirAction.undo(null, null);
            _createdNodeDirAction = null;

            _state = STATE_PROPERTIES;
            break;

          case STATE_PROPERTIES:
            if (_repAction != null)
              {
              _repAction.undo(null, null);
              _repAction = null;

              // Have to recreate the rep node, since if there is
              // a node type specific helper, it must be recreated
              if (_importReposNode != null)
                createRepNode((StructNode)_importReposNode);
              }
            _state = STATE_SOURCE;
            break;

          case STATE_SOURCE:
            _inputSource = null;
            _state = STATE_START;
            break;

          default:
            break;
          }

        // This is the undo for when import is attempted and
        // we want things back the way they were
        if (_startedImport)
          {
          if (_createdNodeDirAction != null)
            {
            _createdNodeDirAction.undo(null, null);
            }
          _createdNodeDirAction = null;

          if (_importReposNode != null)
            {
            // Struct importers keep the struct node and just clear its root element; others delete
            // the node.
            if (_type.isCreateStruct())
              ((StructNode)_importReposNode).setRootElem(null);
            else
              _importReposNode.nodeDelete();
            _importReposNode = null;
            }
          _startedImport = false;
          }
        }
      catch (ExecutionException ex)
        {
        Util.impossible("What do we do now ma?", ex);
        }
      }

    protected RepNode createRepNode(StructNode structNode)
      {
      BaseNode repHeaderNode = structNode.getHeader(NodeTypeNumbers.REP_HEADER);
      // The action is kept in _repAction so undo can revert it.
      _repAction = _type.getRepType().createNodeAction(repHeaderNode, null, "Create Rep Node");
      _repAction.doAction(false);
      _repNode = (RepNode)_repAction.getNewNode();

      // Runs before the encodings are set, so the test and BOM encodings below replace anything
      // the subclass sets.
      initializeRepNode();

      if (_testEncoding != null)
        _repNode.setEncoding(_testEncoding);

      // A BOM encoding wins over the test encoding.
      String encoding = encodingFromBOMInputSource(_inputSource);
      if (encoding != null)
        _repNode.setEncoding(encoding);

      // _wizard must be set before this runs.
      _wizard.setRepNode(_repNode);
      return _repNode;
      }

    /**
     * Subclasses may initialize their specialized rep node here.
     */
    protected void initializeRepNode()
      {
      }

    /**
     * Return the project which is the target of the import. If the _structNode
     * has not yet been created by the import, this will return null
     */
    protected IProject getImportingProject()
      {
      if (_containerResource != null)
        return _containerResource.getProject();

      // This is the struct node if this creates one
      if (_importReposNode != null)
        return _importReposNode.getResource().getProject();

      Util.impossible("Cannot determine import project");
      return null;
      }

    protected void makeNamespaceContainer()
      {
      // The namespace container to put all the structure map nodes in
      // The default is based on the container path
      if (_nsContainer == null)
        {

        // With a container path of segments a and b, each separator becomes '_', giving a_b.
        IPath path = ResourceHelper.getObjectTypeRelativePath(_containerResource, getEditorApi().getRuntime());

        if (path.segmentCount() > 0)
          {
          _nsContainer = path.toPortableString();
          _nsContainer = _nsContainer.replace(PathUtils.SEPARATOR_CHAR, '_');
          }
        else
          {
          // Use the suggested node name,
          // chop off the extension
          _nsContainer = getSuggestedNodeName();
          // Only the first dot counts, e.g. "orders.v2" gives "orders"; a name that starts with a
          // dot is kept whole.
          int dotInd = (_nsContainer == null) ? -1 : _nsContainer.indexOf('.');
          if (dotInd > 0)
            _nsContainer = _nsContainer.substring(0, dotInd);
          }
        }

      // Sanity check, can't have no namespace container anymore
      if (_nsContainer == null || _nsContainer.length() == 0)
        Util.impossible("Namespace container can't be determined from path: "
            + _containerResource);

      // Make the namespace container
      _nsContainerNode = getEditorApi().findOrCreateNamespaceContainer(_containerResource.getProject(), _nsContainer);
      }

    // A post processor which is run on an element after the inheritance
    // from a struct has been set up.
    public interface Fixup
      {
      void fixup(ElemNode inhElem, ElemNode superElem);
      }

    /**
     * Equality and hashing go through _nativeObj, which must be non-null.
     */
    public static class HookupHolder implements Cloneable
      {
      public ElemNode _elemNode;

      public Object _nativeObj;

      public int _copyFromRule;

      public boolean _visible;
      public boolean _canBeSubclassChoice;

      // If this is a subclassing situation - generated descendants of this
      // should not look for choices for themselves.
      public boolean _forSubclassing;

      // An optional post processor for this element
      public Fixup _fixup;

      // The depth of recursive expansion done for this element
      public int _cloneDepth;

      /**
       * Visible by default; every other field starts at zero, false or null.
       */
      public HookupHolder(Object nativeObj)
        {
        _nativeObj = nativeObj;
        _visible = true;
        }

      @Override
      public String toString()
        {
        return _nativeObj.toString() + " copy: " + _copyFromRule + " visible: " + _visible + " canBeSubclassChoice: " + _canBeSubclassChoice;
        }

      @Override
      public boolean equals(Object other)
        {
        return (other instanceof HookupHolder) && _nativeObj.equals(((HookupHolder)other)._nativeObj);
        }

      @Override
      public int hashCode()
        {
        return _nativeObj.hashCode();
        }

      @Override
      public Object clone()
        {
        try
          {
          // Object.clone is shallow, so the copy shares the element, the native object and the
          // fixup.
          return super.clone();
          }
        catch (CloneNotSupportedException e)
          {
          Util.impossible(e);
          return null;
          }
        }
      }

    /**
     * Insertion order is kept so hookups run in the order they were registered.
     */
    private final Map<ElemNode, HookupHolder> _elemsToHookUp;
    /**
     * Inherited holders go here and are hooked up after the main inheritance in finishImport.
     */
    private final Map<ElemNode, HookupHolder> _elemsToHookUpNested;

    /**
     * These get marked validated and their original copy saved at the end of finishImport.
     */
    private final Set<ElemNode> _elemsToMarkValidated;

    // Map of natives to the elements that were created for that native
    private final Map<Object, List<ElemNode>> _nativeToElems;

    // List of nativeObjects that have been processed
    private final Set<Object> _processedNatives;
    {
      // Keeps processing order for finishImport; a native added twice is stored once.
      _processedNatives = new LinkedHashSet<Object>();
    }

    {
      _elemsToHookUp = new LinkedHashMap<ElemNode, HookupHolder>();
      _elemsToHookUpNested = new LinkedHashMap<ElemNode, HookupHolder>();
      _nativeToElems = new LinkedHashMap<Object, List<ElemNode>>();
      _elemsToMarkValidated = new LinkedHashSet<ElemNode>();
      // Instance initializers run before any constructor body, so these maps exist before any
      // method runs.
      _structInheritFixups = new HashMap<StructNode, Fixup>();
      }

    public Map<ElemNode, HookupHolder> getElemsToHookUp()
      {
      return _elemsToHookUp;
      }

    public HookupHolder findElemToHookUp(ElemNode elemNode)
      {
      return _elemsToHookUp.get(elemNode);
      }

    public void addElemToHookUp(HookupHolder hh)
      {
      // Keyed by element, so a second holder for the same element replaces the first.
      _elemsToHookUp.put(hh._elemNode, hh);
      }

    /**
     * Records the element to be hooked up to the struct of the native object.
     * Returns the holder for the hookup.
     */
    public HookupHolder addElemToHookUp(ElemNode elemNode, Object nativeObj)
      {
      return addElemToHookUp(elemNode, nativeObj, null, !INHERITED);
      }

    /**
     * Names for boolean arguments; callers pass !INHERITED and !SUBCLASS.
     */
    public static boolean INHERITED = true;
    public static final boolean SUBCLASS = true;

    /**
     * Records the element to be hooked up to the struct of the native object.
     * Returns the holder for the hookup.
     */
    public HookupHolder addElemToHookUp(ElemNode elemNode, Object nativeObj, Object enclosingNativeObject, boolean inherited)
      {
      return addElemToHookUp(elemNode, nativeObj, enclosingNativeObject, inherited, null);
      }

    /**
     * A passed-in holder is reused, and its _elemNode is overwritten.
     */
    public HookupHolder addElemToHookUp(ElemNode elemNode, Object nativeObj, Object enclosingNativeObject, boolean inherited,
        HookupHolder hh)
      {
      if (hh == null)
        hh = new HookupHolder(nativeObj);
      hh._elemNode = elemNode;

      if (!inherited)
        {
        // The enclosing native class of this nested class, if any.
        // We record the mapping so that in the subclass case, we can map
        // from the subclass to the base class
        if (enclosingNativeObject != null)
          {
          // The enclosing mapping is recorded only for non-inherited hookups; the same element may
          // be listed twice.
          java.util.List<ElemNode> list = _nativeToElems.get(enclosingNativeObject);
          if (list == null)
            {
            list = new ArrayList<ElemNode>();
            _nativeToElems.put(enclosingNativeObject, list);
            }
          list.add(elemNode);
          }

        addElemToHookUp(hh);
        }
      else
        {
        // This is a list of *nested* elements that are hooked up
        // after the other inheritance is hooked up.
        _elemsToHookUpNested.put(elemNode, hh);
        }
      return hh;
      }

    public void addProcessedNative(Object nativeObj)
      {
      _processedNatives.add(nativeObj);
      }

    /**
     * Make this runnable, so that subclasses of ImportLanguageRoot can use it.
     */
    public void run(IProgressMonitor pm)
      {
      doImport(pm);
      }

    protected boolean _finished;

    /**
     * Blocks the calling thread until the import is marked as finished.
     */
    public void waitForImport()
      {
      synchronized (this)
        {
        // The loop checks _finished again after each wakeup, so only a notify on this object after
        // _finished is set ends the wait.
        while (!_finished)
          {
          try
            {
            this.wait();
            }
          catch (InterruptedException e)
            {
            }
          }
        }
      }

    protected int getWorkedPerFile()
      {
      return 1;
      }

    public void doImport()
      {
      doImport(new NullProgressMonitor());
      }

    protected int getMonitorTotalWork()
      {
      // beginTask gets this total unless a subclass overrides it.
      return Importer.PROGRESS_WORKED_TOTAL;
      }

    public static final int PROGRESS_WORKED_TOTAL = 100000000;

    protected void doImport(IProgressMonitor pm)
      {
      // An import whose node creation failed is never run.
      if (_importFailed)
        return;

      // finishImport polls _pm for cancellation, so it must be set before that runs.
      if (pm == null)
        pm = new NullProgressMonitor();
      _pm = pm;

      // Code that finds classes through the thread's context class loader then sees this
      // importer's classes; the outer finally restores the original loader.
      ClassLoader origLoader = Thread.currentThread().getContextClassLoader();
      Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());

      try
        {
        // A status set by init or setExecutionStatus is kept.
        if (_executionStatus == null)
          _executionStatus = new ExecutionStatusImpl(_editorApi.getRuntime());

        // Made here when no wizard ran nodePathCommitted.
        if (_createdNodeDirAction == null)
          _createdNodeDirAction = new TreeActionComposite("Import creation", _editorApi.getRuntime().getEditor());

        _createdNodeDirAction.addOption(256);

        // From here on, undo also removes the created nodes.
        _startedImport = true;

        RuntimeEditor editor = getEditorApi().getEditor();

        // Every mode started in this block is ended in the finally below, whether the import
        // succeeds, fails or is cancelled.
        try
          {
          // Defers all saves (good performance)
          getEditorApi().getRuntime().startDeferredSaveMode(10);

          // We don't want the content creation or reloading a file
          // to show up in the "modified" list.
          ElemNode.startModificationIgnore();

          //
          // TO IMPROVE PERFORMANCE
          //
          if (editor != null)
            editor.suppressGuiUpdateBegin(2);

          // The rep node's encoding is put on the source before parsing.
          if (_repNode != null && _inputSource != null)
            {
            // Set the encoding to the input source, since we are about to parse
            // the file
            _inputSource.setEncoding(_repNode.getEncoding());
            }

          pm.beginTask("", getMonitorTotalWork());

          // Fake error (test code)
          if (_testDoFakeError)
            {
            ((ExecutionStatusImpl)_executionStatus).addItem(IStatus.ERROR, 20);
            }

          // Tell the listener an import is starting
          if (BaseTypeNode.getMainNodeListener() != null)
            BaseTypeNode.getMainNodeListener().beforeImport();

          // Call overridden method by subclasses
          try
            {
            // Subclass failures become error items instead of propagating, so the cancel and
            // status checks below still run.
            doImportSubclass(pm);
            }
          catch (Exception ex)
            {
            ((ExecutionStatusImpl)_executionStatus).addItem(IStatus.ERROR, 20, ex);
            }

          // A cancel reverts what was done so far.
          if (pm.isCanceled())
            undo();

          // Only a clean ExecutionStatus counts as success; any error item skips recording the
          // import file, the date and the first save.
          if (_executionStatus instanceof ExecutionStatus && _executionStatus.isOK())
            {
            if (_repNode != null)
              {
              if (_inputSource != null)
                {
                String importFile;
                // The base name keeps batch test output the same on every machine.
                if (Environment.isBatchTestMode() )
                  {
                  importFile = XmlUtils.getInputSourceBaseName(_inputSource);
                  }
                else
                  {
                  importFile = _inputSource.getSystemId();
                  }
                _repNode.setImportFile(importFile);

                _inputSource.setEncoding(_repNode.getEncoding());
                }

              // The date would make test output non-deterministic
              if (!Environment.isBatchTestMode() )
                _repNode.setImportDate(new Date().toString());
              }

            if (_type.isSubclassCreatesNode() && _importReposNode != null)
              {
              // Creating a library node is done by the subclass
              // Record that we created the node
              _createdNodePath = _importReposNode.getTreePathToRoot();

              // It says DONE so this will never executed as an action,
              // but it gives us somewhere to put a single dir action
              TreeAction action = TreeAction.createDoneAction("Created "
                  + _importReposNode, 2);
              action.setNewNode(_importReposNode);
              action.setTargetNode(_importReposNode.getBaseTypeNode());

              _createdNodeDirAction.add(action);
              }

            // Save for first time.
            if ( _type.isCreateStruct() && _importReposNode != null )
              _importReposNode.doSave(0);

            if (_inputSource != null)
              _log.debug("imported from: " + _inputSource.getSystemId());

            if (_executionStatus == null || (!(_executionStatus instanceof ExecutionStatus)))
              _executionStatus = Status.OK_STATUS;
            }
          }
        catch (Exception ex)
          {
          // In batch test mode, report the exception directly
          if (Environment.isBatchTestMode())
            {
            Util.impossible("Exception in import", ex);
            }
          // This replaces the whole status, so items gathered before the exception are not kept.
          _executionStatus = new Status(IStatus.ERROR,
              getEditorApi().getRuntime().getPluginId(), 0, Messages.Importer_ExceptionInImport, ex);

          if (editor != null)
            editor.getLog().log(_executionStatus);
          }
        finally
          {
          ElemNode.endModificationIgnore();
          if (editor != null)
            editor.suppressGuiUpdateEnd(2);

          getEditorApi().getRuntime().endDeferredSaveMode(pm, getWorkedPerFile());

          pm.done();
          }
        }
      finally
        {
        // Resume the normal loader
        Thread.currentThread().setContextClassLoader(origLoader);
        }
      }

    /**
     * Anything thrown here is recorded by doImport as an error item.
     */
    public abstract void doImportSubclass(IProgressMonitor pm)
      throws Exception;

    /**
     * Method to be overridden to alter the reader creation process.
     */
    @SneakyThrows
    protected void doImportParse(InputSource is)
      throws DesignException
      {
      // Reset so parsing starts from the beginning of the source.
      XmlUtils.resetInputSource(is);
      try (Reader r = getReader(is))
        {
        // A SAX parser reads from the character stream when one is set, so the reader's decoding
        // is used rather than the declared encoding.
        is.setCharacterStream(r);

        // So that we automatically resolve known entities
        ResourceHelper.setupEntityResolver(_xmlReader);

        // _xmlReader must be set by the subclass before this is called.
        _xmlReader.parse(is);
        }
      catch (Exception ex)
        {
        int errorCode = 15;
        // A SAXParseException with "encoding" in its message (after the first character) gets 24;
        // every other failure gets 15.
        if ((ex instanceof SAXParseException)
            && (ex.getMessage().indexOf("encoding") > 0))
          errorCode = 24;

        StatusItemInternal si = (StatusItemInternal)(((ExecutionStatusImpl)_executionStatus).addItem(
          IStatus.ERROR, errorCode, ex));

        // The node being read is attached so the error points at the element that failed.
        if (_structReader != null)
          {
          si.addNode(_structReader.getCurrentNode());
          }
        }
      }

    /**
     * Return the reader for the input source. If an explicit character stream is
     * defined then that is used, otherwise the encoding is determined.
     */
    public BufferedReader getReader(InputSource is)
      throws CoreException, IOException
      {
      // An explicit character stream wins; otherwise the source is resolved and its bytes decoded
      // with its current encoding.
      if (is.getCharacterStream() == null)
        {
        ResourceHelper.resolveURL(is);

        return ReaderUtils.getBufferedReader(is.getByteStream(), is.getEncoding());
        }
      else
        {
        return new BufferedReader(is.getCharacterStream());
        }
      }

    // Map of structs to the fixup to run when an element inherits from them
    private final Map<StructNode, Fixup> _structInheritFixups;

    private void addStructParentToChildElem(Map<StructNode, List> structParentToChildElems, StructNode parentStruct, ElemNode childElem)
      {
      java.util.List elemList = structParentToChildElems.get(parentStruct);
      if (elemList == null)
        {
        elemList = new java.util.ArrayList();
        structParentToChildElems.put(parentStruct, elemList);
        }
      elemList.add(childElem);
      }

    public void finishImport()
      {
      // Any Throwable below becomes an error item, and the keep-or-discard handling after the try
      // still runs.
      try
        {
        // This is a set of sets that maps the base classes to their subclass
        // children
        Map<StructNode, Set> structSubclassMap = new HashMap<StructNode, Set>();

        // This is a handy map of structs to element names
        // (that get used when we need to refer to a particular struct)
        Map<StructNode, String> structToElemNameMap = new HashMap<StructNode, String>();

        // This is a map of structs to the element nodes that are the have that
        // type as their parent
        // This is either from inheritance or just an element
        // "of a type which is non-inheriting"
        Map<StructNode, List> structParentToChildElems = new HashMap<StructNode, List>();

        // We set up the relationships before we set up the actual inheritance,
        // because if we are creating new types, we must create
        // the struct nodes, so when we set up inheritance, any super types are
        // already created.
        int ii = 0;
        int pimSize = _processedNatives.size();
        for (Object cls : _processedNatives)
          {
          // A cancel returns at once, skipping the failure handling at the end.
          if (_pm.isCanceled())
            return;

          reportProgress(NLS.bind(Messages.Importer_InheritanceProgress,
              (new String[]
              {
                  Integer.toString(++ii), Integer.toString(pimSize),
                  cls.toString()
              })));

          // Get the class
          StructNode clsStruct = getStructFromNative(cls);

          // Build the table of struct-nodeNames
          structToElemNameMap.put(clsStruct, getNativeName(cls));

          // A native without a super gives a null superClassStruct, so no inheritance is set and
          // the walk below never starts.
          Object superClass = getSuperFromNative(cls);
          StructNode superClassStruct = getStructFromNative(superClass);
          if (superClassStruct != null)
            {
            ElemNode rootElem = clsStruct.getRootElem();

            if (hookupSuperclassInheritance())
              {
              ExecutionStatusInternal status = (ExecutionStatusInternal)rootElem.setInheritsFrom(superClassStruct, ElemNode.SET_INHERIT_VAL_EXPLICIT);

              // Any item at all, not just errors, counts as a problem here.
              if (status.getOverallSeverity() > 0)
                Util.impossible("Problem setting up inheritance: " + status);

              _elemsToMarkValidated.add(rootElem);
              }
            // Add the mapping of a super-type to a give member that is a child
            addStructParentToChildElem(structParentToChildElems, superClassStruct, rootElem);
            }

          // Mark it as new
          clsStruct.modified(0);

          if (buildSuperSubclassMap())
            {
            // Set up the subclass info that tracks super classes
            // and their subclass children.

            // Walk up the subclass hierarchy
            while (superClassStruct != null)
              {
              Set subclassSet = structSubclassMap.get(superClassStruct);
              if (subclassSet == null)
                {
                subclassSet = new LinkedHashSet();
                structSubclassMap.put(superClassStruct, subclassSet);

                if (canBeSubclass(superClass))
                  subclassSet.add(superClassStruct);
                }

              subclassSet.add(clsStruct);

              // Only the direct child level is processed in this mode
              if (getSubclassImportType() == SUBCLASS_IMPORT_CHILD)
                break;

              superClass = getSuperFromNative(superClass);
              superClassStruct = getStructFromNative(superClass);
              }
            }
          }

        // Record the parent structs of all the elements we are hooking up
        Set<ElemNode> elems = _elemsToHookUp.keySet();

        for (ElemNode elemNode : _elemsToHookUp.keySet())
          {
          HookupHolder hh = _elemsToHookUp.get(elemNode);
          Object cls = hh._nativeObj;

          // No super class or something in the manager
          StructNode structNode = getStructFromNative(cls);
          if (structNode != null)
            {
            if (_log.isDebugEnabled())
              _log.debug("doImportSubclass - setting inheritance: " + elemNode + " -> "
                  + structNode);

            addStructParentToChildElem(structParentToChildElems, structNode, elemNode);
            }
          }

        // This is the roots of the elements we will actually
        // validate - this prevents a lot of overhead
        Set<ElemNode> elemsToValidate = new LinkedHashSet<ElemNode>();

        // Choices are added only for subclass import types above SUBCLASS_IMPORT_NONE.
        if (getSubclassImportType() > SUBCLASS_IMPORT_NONE)
          {
          // Add "choices" with subclass substitutions
          addSubclassChoices(
            structParentToChildElems,
            _elemsToHookUp.keySet(),
            _elemsToHookUp,
            structSubclassMap,
            structToElemNameMap,
            elemsToValidate);

          addSubclassChoices(
            structParentToChildElems,
            _elemsToHookUpNested.keySet(),
            _elemsToHookUpNested,
            structSubclassMap,
            structToElemNameMap,
            elemsToValidate);
          }

        hookupAdditionalElems(
          structParentToChildElems,
          structSubclassMap,
          structToElemNameMap,
          elemsToValidate);

        // Now we are all set up, set up the inheritance
        hookUpInheritance(structSubclassMap, elemsToValidate);

        // Validate just the roots of all new stuff
        ElemNode.validateForImport(elemsToValidate, _pm);

        ExecutionStatusInternal results = new ExecutionStatusImpl(getEditorApi().getRuntime());
        List<StructNode> structList = new ArrayList<StructNode>();
        structList.addAll(getNativeStructs());
        // Sorting by StructNode's natural order makes validation run in a stable order; StructNode
        // must be Comparable.
        Collections.sort(structList);

        for (StructNode struct : structList)
          {
          struct.validate(0, results, 0);
          }
        // Report any problems - this should not happen, validation should catch
        // the problems beforehand
        if (results.getOverallSeverity() > 0)
          {
          Util.impossible("Problem with post import struct validation: " + results);
          }

        // Fix up the nested cases
        boolean choices = getSubclassImportType() > SUBCLASS_IMPORT_NONE;
        elems = _elemsToHookUpNested.keySet();
        for (ElemNode elemNode : elems)
          {
          if (_pm.isCanceled())
            return;
          HookupHolder hh = _elemsToHookUpNested.get(elemNode);

          StructNode structNode = getHookupStructFromNative(hh);

          // Don't replace the choice and it's subclasses with this struct
          if (structNode != null && (!choices || structSubclassMap.get(structNode) == null)
              && structNode != elemNode.getStructNode())
            {
            elemNode.setupNestedInheritsFrom(structNode);
            elemNode.validateForImport();
            }
          }

        // Save the original for postimport validation
        // and mark elems as validated.
        try
          {
          // Conditional validation is off while marking, and restored in the finally.
          ElemNode.startCondValidateIgnore();

          for (ElemNode elem : _elemsToMarkValidated)
            {
            if (_pm.isCanceled())
              return;

            elem.markAsSIValidated();
            elem.saveOrigCopyIncludingChildren();
            }
          }
        finally
          {
          ElemNode.endCondValidateIgnore();
          }
        }
      catch (Throwable ex)
        {
        getExecutionStatusInternal().addItem(IStatus.ERROR,
            20, ex);
        }

      // ERROR or worse means the imported structs are either kept or discarded.
      ExecutionStatus es = (ExecutionStatus)_executionStatus;
      if (es.getOverallSeverity() >= IStatus.ERROR)
        {
        RuntimeEditor editor = getEditorApi().getEditor();
        boolean deleteImported = false;

        if (editor != null)
          {
          editor.showResultsDialog(NLS.bind(
            Messages.Importer_ImportErrorsWarnings, toString()),
              (ExecutionStatusInternal)es);
          // A test answer replaces the question to the user.
          switch (_testImportFailedAnswer)
            {
            case TEST_IMPORT_FAILED_ANSWER_SAVE:
              deleteImported = false;
              break;

            case TEST_IMPORT_FAILED_ANSWER_DISCARD:
              deleteImported = true;
              break;

            case TEST_IMPORT_FAILED_ANSWER_NONE:
              if (es.getOverallSeverity() >= IStatus.ERROR)
                {
                boolean keepImported = editor.showQuestion(
                  Messages.Importer_KeepImportedTitle,
                  Messages.Importer_KeepImportedQuestion);
                deleteImported = !keepImported;
                }
              break;

            default:
              break;
            }
          }
        else
          {
          // In batch mode, discard
          deleteImported = true;
          }

        if (deleteImported)
          {
          // Discarding drops each struct from the pending saves and from the runtime's main nodes.
          for (Object cls : _processedNatives)
            {
            StructNode clsStruct = getStructFromNative(cls);
            if (_log.isDebugEnabled())
              _log.debug("deleting " + clsStruct + " because of failed import");

            // Need to delete all the processed natives
            getEditorApi().getRuntime().removeDeferredSaveNode(clsStruct);
            getEditorApi().getRuntime().forgetMainNode(clsStruct);
            }
          }
        }
      }

    /**
     * Should we hookup a superclass inheritance for the root element in addition
     * to the class.
     */
    protected boolean hookupSuperclassInheritance()
      {
      return false;
      }

    /**
     * Set up the inheritance relationships for all the elements we are replacing.
     * 
     * @return the elements that were considered for hookup
     */
    protected Set<ElemNode> hookUpInheritance(Map<StructNode, Set> subclassMap, Set<ElemNode> elemsToValidate)
      {
      Set<ElemNode> elems = _elemsToHookUp.keySet();

      // Collect the struct each approved element will inherit from
      Map<ElemNode, StructNode> elemsToHookUpStruct = new HashMap<ElemNode, StructNode>();

      // The first pass only collects each approved element's target struct; the finished map is
      // passed to every setInheritsFrom call in the second pass.
      for (ElemNode elemNode : elems)
        {
        HookupHolder hh = _elemsToHookUp.get(elemNode);

        StructNode structNode = getHookupStructFromNative(hh);

        // No super class is OK, doesn't get hooked up
        if (structNode == null)
          continue;

        if (!approveElemToHookUp(elemNode, hh, subclassMap, structNode))
          continue;

        // avoid easy mistakes
        if (structNode == elemNode.getStructNode())
          continue;

        elemsToHookUpStruct.put(elemNode, structNode);
        }

      // We don't validate until the end
      ElemNode.startValidateGroup(0);

      try
        {
        for (ElemNode elemNode : _elemsToHookUp.keySet())
          {
          HookupHolder hh = _elemsToHookUp.get(elemNode);

          StructNode structNode = getHookupStructFromNative(hh);

          // No super class is OK, doesn't get hooked up
          if (structNode == null)
            continue;

          if (_log.isDebugEnabled())
            _log.debug("doImportSubclass - setting inheritance: " + elemNode + " -> "
                + structNode);

          if (!approveElemToHookUp(elemNode, hh, subclassMap, structNode))
            continue;

          hookUpElem(elemNode, structNode, elemsToHookUpStruct, hh, !SUBCLASS);

          elemsToValidate.add(elemNode);
          }
        // Returns the live key set of _elemsToHookUp.
        return elems;
        }
      finally
        {
        ElemNode.endValidateGroup();
        }
      }

    protected boolean allowUseChildrenOf()
      {
      return true;
      }

    public void hookUpElem(ElemNode elemNode, StructNode structNode, Map<ElemNode, StructNode> elemsToHookUpStruct, HookupHolder hh, boolean forSubclass)
      {
      // Inherit from the struct unless the element belongs to that same
      // struct, in which case it just uses the children of the struct root
      boolean useChildrenOf = ((hh != null) && hh._forSubclassing)
          || (structNode != elemNode.getStructNode()) || !allowUseChildrenOf();

      // Taken only when the element is in that same struct, the holder is not for subclassing and
      // allowUseChildrenOf() is true.
      if (!useChildrenOf)
        {
        ElemNode root = elemNode.getStructNode().getRootElem();

        elemNode.setUseChildrenOf(root);
        elemNode.setElemGroupDataType(root);
        }
      else
        {

        ElemNode root = structNode.getRootElem();

        // The holder's copy rule wins; without a holder, subclass hookups use 28, and otherwise no
        // copy rule is set.
        int copyRule = 0;
        if (hh != null)
          {
          elemNode.setVisible(hh._visible);
          copyRule = hh._copyFromRule;
          }
        else if (forSubclass)
          {
          copyRule = ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_AND_NAME;
          }

        if (copyRule != 0)
          elemNode.setInheritsFromCopyRule(copyRule);

        Fixup r = getStructInheritFixup(structNode);
        int valOptions = ElemNode.SET_INHERIT_VAL_NORMAL;
        if ((hh != null) && (hh._fixup != null))
          valOptions = ElemNode.SET_INHERIT_VAL_EXPLICIT;

        ExecutionStatus es = elemNode.setInheritsFrom(structNode, elemsToHookUpStruct, valOptions, true);

        // The holder's own fixup runs before the struct's registered fixup, and the status is
        // checked only after both.
        if ((hh != null) && (hh._fixup != null))
          {
          hh._fixup.fixup(elemNode, structNode.getRootElem());
          }
        if (r != null)
          r.fixup(elemNode, structNode.getRootElem());

        _elemsToMarkValidated.add(elemNode);

        if (es.getOverallSeverity() > 0)
          {
          Util.impossible("Unexpected bad status during import: " + es);
          }

        postHookup(elemNode, root);

        if (_log.isDebugEnabled())
          _log.debug("doImportSubclass - setting inheritance: done " + elemNode + " -> " + structNode);
        }
      }

    /**
     * Collects the elements to validate for the struct, recursing through the
     * structs of its child elements.
     */
    public void calcElemsToValidate(Map<StructNode, List> structParentToChildElems, Set<ElemNode> elemsToValidate, StructNode structNode)
      {
      calcElemsToValidate(structParentToChildElems, elemsToValidate, new HashSet(), structNode);
      }

    protected void calcElemsToValidate(Map<StructNode, List> structParentToChildElems, Set<ElemNode> elemsToValidate, Set<StructNode> seenStructs, StructNode structNode)
      {
      // The seen set stops the recursion when structs refer to each other, e.g. A's children in B
      // and B's in A.
      seenStructs.add(structNode);

      java.util.List elems = structParentToChildElems.get(structNode);
      if (elems == null)
        return;

      // All elements are added even when their own struct has been seen.
      elemsToValidate.addAll(elems);

      Iterator<ElemNode> it = elems.iterator();
      while (it.hasNext())
        {
        ElemNode elem = it.next();

        StructNode elemStruct = elem.getStructNode();

        if (seenStructs.contains(elemStruct))
          continue;

        calcElemsToValidate(structParentToChildElems, elemsToValidate, seenStructs, elemStruct);
        }
      }

    /**
     * The importer can process post inheritance, before we validate.
     */
    protected void postHookup(ElemNode newElem, ElemNode superElem)
      {
      }

    /** Ok to use this as an Object or interface container */
    protected boolean canBeSubclass(Object native_)
      {
      return true;
      }

    protected String getNativeName(Object native_)
      {
      // The default puts null names into the struct-name map.
      return null;
      }

    public StructNode getHookupStructFromNative(HookupHolder hh)
      {
      return getStructFromNative(hh._nativeObj);
      }

    protected Collection getNativeStructs()
      {
      // These fail unless a subclass overrides them.
      Util.impossible("Subclass me");
      return null;
      }

    public StructNode getStructFromNative(Object native_)
      {
      Util.impossible("Subclass me");
      return null;
      }

    public Object getNativeFromStruct(StructNode structNode)
      {
      Util.impossible("Subclass me");
      return null;
      }

    protected Object getSuperFromNative(Object native_)
      {
      Util.impossible("Subclass me");
      return null;
      }

    protected void hookupAdditionalElems(Map<StructNode, List> structParentToChildElems, Map<StructNode, Set> subclassMap, Map<StructNode, String> structToElemNameMap, Set<ElemNode> elemsToValidate)
      {
      }

    /**
     * Registers a fixup to run when an element inherits from the struct.
     * 
     * @param struct
     * @param r
     */
    protected void addStructInheritFixup(StructNode struct, Fixup r)
      {
      // One fixup per struct; a later one replaces the earlier.
      _structInheritFixups.put(struct, r);
      }

    /**
     * Returns the fixup for a give struct (if any).
     * 
     * @param struct
     */
    protected Fixup getStructInheritFixup(StructNode struct)
      {
      return _structInheritFixups.get(struct);
      }

    protected void reportProgress(String msg)
      {
      }

    protected boolean buildSuperSubclassMap()
      {
      if (getSubclassImportType() > SUBCLASS_IMPORT_NONE)
        return true;

      return false;
      }

    /**
     * In choice mode, an element whose target struct has subclasses is skipped unless its holder
     * is for subclassing, since it is handled by addSubclassChoices instead.
     */
    protected boolean approveElemToHookUp(ElemNode elemNode, HookupHolder hh, Map<StructNode, Set> subclassMap, StructNode structNode)
      {
      boolean choices = getSubclassImportType() > SUBCLASS_IMPORT_NONE;

      // Don't process the choice generating elements if we are replacing some
      // other element if this is a subclassing step
      if (choices && subclassMap.get(structNode) != null
          && !hh._forSubclassing)
        return false;

      return true;
      }

    /** Process 'as-if' a callbackable */
    public boolean addSubclassChoice(ElemNode elemNode, 
      Importer.HookupHolder hh, 
      Map<StructNode, List> structParentToChildElems, 
      Map<StructNode, Set> subclassMap, 
      Map<StructNode, String> structToElemNameMap, 
      List<HookupHolder> additionalHookupHolders)
      {
      // Must be overridden when the subclass import type is above SUBCLASS_IMPORT_NONE, since
      // addSubclassChoices calls it.
      Util.impossible("Must subclass me if implementing choice cases");
      return false;
      }

    /**
     * Repeats until a pass yields no new holders; each new holder goes into _elemsToHookUp,
     * whichever map was passed in, and only elements with a holder in elemToClassMap are processed
     * on the next pass.
     */
    protected void addSubclassChoices(Map<StructNode, List> structParentToChildElems,         
      Set<ElemNode> elemNodes,         
      Map<ElemNode, HookupHolder> elemToClassMap, 
      Map<StructNode, Set> subclassMap, 
      Map<StructNode, String> structToElemNameMap, 
      Set<ElemNode> elemsToValidate)
      {
      if (_log.isDebugEnabled())
        _log.debug("addSubclassChoices: " +elemNodes+" subclassMap: "+subclassMap);

      Set<ElemNode> elemNodesToProcess = elemNodes;

      try
        {
        // Avoid the over-eager validation happening below
        ElemNode.startCondValidateIgnore();

        // Repeat while new hookups are produced by the choices
        while (true)
        {
        List<HookupHolder> additionalHookupHolders = new ArrayList<HookupHolder>();

        for (ElemNode elemNode : elemNodesToProcess)
          {
          HookupHolder hh = elemToClassMap.get(elemNode);

          if (hh != null)
            {
            if (addSubclassChoice(
              elemNode,
              hh,
              structParentToChildElems,
              subclassMap,
              structToElemNameMap,
              additionalHookupHolders))
            {
              calcElemsToValidate(structParentToChildElems, elemsToValidate, elemNode.getStructNode());

            elemsToValidate.add(elemNode);
            }
          }
        }

        if (additionalHookupHolders.size() <= 0)
          break;

        elemNodesToProcess = new HashSet<ElemNode>();
        for (HookupHolder hh : additionalHookupHolders)
          {
          addElemToHookUp(hh);
          elemNodesToProcess.add(hh._elemNode);
          }
        }
        }
      finally
        {
        ElemNode.endCondValidateIgnore();
        }
      }

    /**
     * This generates a sample document which will be linked with the
     * representation, unless the import source is that document already.
     * 
     * @throws URISyntaxException
     * @throws CoreException
     * @throws IOException
     * @throws SAXException
     */
    protected void setupSampleDocument() throws SAXException, IOException,
        CoreException, URISyntaxException
      {
      // Without a repository node there is nothing to link the document to.
      if (_importReposNode == null)
        return;

      String docName = getSuggestedNodeName();
      XmlUtils.resetInputSource(_inputSource);

      IFile docFile = DocHelper.getDocFile(_importReposNode, null, docName);

      IFile srcFile = ResourceHelper.fileFromInputSource(_inputSource);

      // Nothing is copied when the source already is the sample document, or when both are null.
      if (Objects.equals(docFile, srcFile))
        return;

      try (InputStream is = ResourceHelper.inputStreamFromInputSource(_inputSource))
        {
        if (docFile != null && docFile.exists())
          {
          try
            {
            // The old sample document is removed first so createDoc starts from nothing.
            docFile.delete(true, false, null);
            }
          catch (CoreException ex)
            {
            Util.impossible("Exception deleting: " + docFile
                + " as previous sample document", ex);
            }
          }
        DocHelper.createDoc(_importReposNode, null, is, docName);
        }
      }

    /**
     * Queues an add notification for the node, run after GUI updates resume.
     */
    public void addDeferredGuiUpdate(final BaseNode node)
      {
      // Without an editor, nothing is queued.
      if (_editorApi.getEditor() != null)
        {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
              {
              // The parent is looked up when the action runs, so a node detached by then fires
              // nothing.
              BaseNode parent = node.getParentBaseNode();
              if (parent != null)
                node.fireAdd(parent.getIndex(node));
              }
            };
        _editorApi.getEditor().addAfterSuppressGuiUpdateAction(r);
        }
      }

    public Set<Object> getProcessedNatives()
      {
      return _processedNatives;
      }

    @Override
    public String toString()
      {
      // _type must be set.
      return _type.toString();
      }

    public BufferedReader bufferedReaderFromBOMInputSource(InputSource input)
      {
      try
        {
        // Detect the BOM encoding.
        String encoding = detectEncoding(input);
        // A BOM encoding replaces any encoding already on the source.
        if (encoding != null)
          input.setEncoding(encoding);
        ResourceHelper.resolveURL(input);
        return getReader(input);
        }
      catch (Exception e)
        {
        // Record the problem instead of throwing
        StatusItemInternal si = getExecutionStatusInternal().addItem(
          IStatus.ERROR,
          4001);

        si.setText(Messages.Importer_NoReader);
        si.setException(e);

        // Returns null on failure, with an error item recorded instead of an exception.
        return null;
        }
      }

    private String detectEncoding(InputSource input) throws IOException,
        CoreException
      {
      // With no system id or no byte stream, the existing encoding is returned unchanged.
      if (input.getSystemId() == null)
        return input.getEncoding(); // NONE
      XmlUtils.resetInputSource(input);

      ResourceHelper.resolveURL(input);

      if (input.getByteStream() == null)
        return input.getEncoding(); // NONE

      try (BOMSkipperInputStream isb = new BOMSkipperInputStream(input.getByteStream()))
        {
        // The consumed stream is cleared so it is not reused; the caller resolves the source again
        // before reading.
        input.setByteStream(null);
        return isb.getDetectedEncoding();
        }
      }

    /**
     * This returns the exact encoding specified in the byte stream of the input
     * source, if there is a BOM marker.
     * 
     * @param input
     * @return the explicit encoding of the input source, null if none
     */
    public String encodingFromBOMInputSource(InputSource input)
      {
      try
        {
        // Leaves the consumed byte stream on the input source; doImportParse resets the source
        // before parsing.
        XmlUtils.resetInputSource(input);
        ResourceHelper.resolveURL(input);
        InputStream is = input.getByteStream();
        if (is == null)
          return null;
        try (BOMSkipperInputStream isb = new BOMSkipperInputStream(is))
          {
          return isb.getDetectedEncoding();
          }
        }
      catch (Exception e)
        {
        // Don't throw, just record it
        StatusItemInternal si = getExecutionStatusInternal().addItem(
          IStatus.ERROR,
          4001);

        si.setText(Messages.Importer_NoReader);
        si.setException(e);

        // Returns null both when there is no BOM and on failure; the failure is recorded as an
        // error item.
        return null;
        }
      }

    public ImportWizardRuntime getWizard()
      {
      return _wizard;
      }

    // Allows the encoding to be overridden by tests
    public static String _testEncoding;

    public static boolean _testDoFakeError;

    // Answer used by tests when the import fails
    public static final int TEST_IMPORT_FAILED_ANSWER_NONE = 0;
    public static final int TEST_IMPORT_FAILED_ANSWER_SAVE = 1;
    public static final int TEST_IMPORT_FAILED_ANSWER_DISCARD = 2;
    /**
     * Consulted only when an import fails with an editor present.
     */
    public static int _testImportFailedAnswer = TEST_IMPORT_FAILED_ANSWER_NONE;
  }
