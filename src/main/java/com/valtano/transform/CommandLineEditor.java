/*
 * Implements the editor command line, which edits a transform workspace from command options:
 * creating, finding, changing, copying and deleting projects, structs, representations, maps,
 * namespace containers and elements, and also importing, attaching documents and running maps.
 * processCommandLine copies the option values into a fresh CommandLineData held in _data. It then
 * dispatches on the action option. Most actions first call findAndCreate, which turns the names
 * into nodes stored back in _data; the action method then works on _data._node, _data._folder or
 * _data._projectNode. createRuntime reads the _nobuiltin flag set in preRuntimeProcessCommandLine
 * and starts deferred save mode, which dispose ends.
 */
package com.valtano.transform;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.PathUtils;
import com.valtano.transform.doc.DocHelper;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ImporterType;
import com.valtano.transform.importing.ImporterTypesCreator;
import com.valtano.transform.importing.ResourceImporter;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.edi.ApplyHlTemplate;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.Option;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

/**
 * This class provides the command line processor for the common transform workbench utility.
 */
public class CommandLineEditor extends TransformCommandLine implements IApplication
{
  /**
   * Used only by delete, to log each child node as it is removed.
   */
  private static final Logger         _log                  = LoggerFactory.getLogger(CommandLineEditor.class);

  // Operation and command line args
  public static final String          OPT_ACTION            = "action";
  /**
   * Import options are registered in setupOptions but read only in doImport, apart from the
   * connection URL and resource name.
   */
  public static final String          OPT_IMPORTER          = "importtype";
  public static final String          OPT_IMPORT_PATH       = "importpath";
  public static final String          OPT_IMPORT_NSTYPE     = "importnstype";
  public static final String          OPT_IMPORT_NSCONTAINER = "importnscontainer";

  /**
   * Object and file options; processCommandLine copies each into the matching CommandLineData
   * field, leaving null when the option is absent.
   */
  public static final String          OPT_STRUCT            = "struct";
  public static final String          OPT_MAP               = "map";
  public static final String          OPT_NSCONT            = "nscontainer";
  public static final String          OPT_PROJECT           = "project";
  public static final String          OPT_REPORT            = "report";
  public static final String          OPT_TEMPLATE_STRUCT   = "templatestruct";
  public static final String          OPT_TEMPLATE_ANCHOR   = "templateanchor";
  public static final String          OPT_REP               = "rep";
  public static final String          OPT_EXPR              = "expr";
  public static final String          OPT_NODE              = "node";
  public static final String          OPT_TONODE            = "tonode";
  public static final String          OPT_IN_FILE           = "infile";
  public static final String          OPT_OUT_FILE          = "outfile";
  public static final String          OPT_PROP              = "prop";
  public static final String          OPT_CLASSNAME         = "classname";
  public static final String          OPT_NOBUILTIN         = "nobuiltin";
  public static final String          OPT_ALLOW_RESULT      = "allow";
  public static final String          OPT_CONN_URL          = "url";
  public static final String          OPT_IN_RESOURCE       = "resource";

  /**
   * Values of the action option. processCommandLine compares them with equalsIgnoreCase, so
   * "RUNMAP" or "runmap" selects CMD_RUN_MAP too.
   */
  public static final String          CMD_ADD_DOC           = "adddoc";
  public static final String          CMD_BIND_DOC          = "binddoc";
  public static final String          CMD_IMPORT            = "import";
  public static final String          CMD_CREATE            = "create";
  public static final String          CMD_DELETE            = "delete";
  public static final String          CMD_DELETE_CHILDREN   = "deletechildren";
  public static final String          CMD_PROPMOD           = "propmod";
  public static final String          CMD_REMOVE_ALL_DOCS   = "removealldocs";
  public static final String          CMD_EXECUTE           = "execute";
  public static final String          CMD_COPY              = "copy";
  public static final String          CMD_RUN_MAP           = "runMap";

  // Help for action commands, even indexes are the action, odd is the help text
  public static final String[]        ACTION_HELP           =
                                                              {
                                                                  CMD_ADD_DOC,
                                                                  Messages.CommandLineEditor_0,
                                                                  CMD_BIND_DOC,
                                                                  Messages.CommandLineEditor_1,
                                                                  CMD_IMPORT,
                                                                  Messages.CommandLineEditor_2,
                                                                  CMD_CREATE,
                                                                  Messages.CommandLineEditor_3,
                                                                  CMD_DELETE,
                                                                  Messages.CommandLineEditor_4,
                                                                  CMD_DELETE_CHILDREN,
                                                                  Messages.CommandLineEditor_5,
                                                                  CMD_PROPMOD,
                                                                  Messages.CommandLineEditor_6,
                                                                  CMD_REMOVE_ALL_DOCS,
                                                                  Messages.CommandLineEditor_7,
                                                                  CMD_EXECUTE,
                                                                  NLS.bind(Messages.CommandLineEditor_8,
                                                                           Messages.CommandLineEditor_9),
                                                                  CMD_COPY,
                                                                  Messages.CommandLineEditor_10,
                                                                  CMD_RUN_MAP,
                                                                  Messages.CommandLineEditor_11 };

  /**
   * Dispatched by processCommandLine like the actions above, but not listed in ACTION_HELP, so
   * printHelp does not show them.
   */
  public static final String          CMD_WRITE_PROPS       = "writeprops";
  public static final String          CMD_ASSIGN_DEFAULT_PROPS = "assignprops";

  public static final String          CMD_APPLY_STRUCT_TEMPLATE = "applytemplate";

  /**
   * Replaced on every processCommandLine call; every action method reads its inputs and resolved
   * nodes from here.
   */
  CommandLineData                     _data;

  /**
   * Set from the nobuiltin flag before the runtime exists; createRuntime adds the no-builtin
   * runtime option when it is true.
   */
  boolean                             _nobuiltin;

  protected static final boolean      CREATE                = true;
  /**
   * delete receives CHILDREN_ONLY or !CHILDREN_ONLY, so true keeps the node or folder and removes
   * only what it contains.
   */
  protected static final boolean      CHILDREN_ONLY         = true;

  /** Data for an operation of the command line processor */
  protected static class CommandLineData
  {
    /**
     * Raw option values follow; each stays null when its option was not given.
     */
    String      _className;

    String      _structName;
    String      _templateStructName;
    String      _templateAnchorPath;
    String      _reportName;
    String      _projectName;
    String      _mapName;
    String      _nsContainerName;
    /**
     * Resolved in processCommandLine from the rep option by type name; findAndCreate uses it to
     * find or add the representation on the struct.
     */
    BaseTypeNode _repType;
    String      _toNodePath;
    String      _nodeName;
    String      _propName;
    String      _propValue;
    String      _exprType;
    String      _exprValue;
    String      _inputFilePath;
    String      _outputFilePath;

    /**
     * Looked up by name in doImport from _importTypeName.
     */
    ImporterType _importerType;
    String      _importTypeName;
    String      _importPath;
    String      _importNsContainer;
    /**
     * -1 when importnstype is absent; otherwise parsed with Integer.parseInt, so a non-numeric
     * value throws NumberFormatException.
     */
    int         _importNsType;
    /**
     * Highest overall severity runMap accepts without reporting an error; 2 unless the allow
     * option names severity 0, 4 or 64.
     */
    int         _allowExecutionResult;
    String      _connectionUrl;
    String      _resourceName;

    // Resolved nodes
    IProject     _projectNode;
    /**
     * Resolved nodes, filled by findAndCreate or applyStructTemplate; a node stays null when its
     * name was absent, not found and not created, or named an existing folder.
     */
    StructNode  _structNode;
    StructNode  _templateStructNode;
    MapNode     _mapNode;
    NamespaceContainerNode _nsContainerNode;
    RepNode     _repNode;
    BaseTypeNode _folderType;
    /**
     * Set by findOrCreateMainNode when a main-node path names an existing folder; delete then acts
     * on the folder.
     */
    IFolder     _folder;
    /**
     * The node an action works on. Each step of findAndCreate overwrites it, so with both a struct
     * and a map named, the map wins, and an element named by the node option overrides both.
     */
    BaseNode    _node;
    List        _exprValues;

  }

  @Override
  protected String getProductName()
  {
    return Messages.CommandLineEditor_CLEProduct;
  }

  @Override
  protected String getCommandName()
  {
    // Invocation text returned to the base class; the version placeholder is kept literally.
    return "java -jar tdm-api-<version>.jar -editor";
  }

  /**
   * Add the doc to struct node specified on node line.
   */
  protected void addDocToStruct()
  {
    // Resolves the struct by name itself, because processCommandLine does not run findAndCreate
    // for this action, and validates it before the document is copied.
    StructNode structNode = checkStruct(_data._structName);
    structNode.uiValidate(0);

    // The second argument of createDoc is null, so the document is attached to the struct as a
    // whole rather than to an element.
    File file = checkDocFile(_data._inputFilePath);
    // Copy the file to the repository
    DocHelper.createDoc(structNode, null, file);
  }

  /**
   * Bind the document associated with a node in the struct.
   */
  protected void bindDocToElem()
  { 

    // Expects findAndCreate(false) to have run, so _data._node is the element named by the node
    // option or, without that option, the struct itself.
    StructNode structNode = checkStruct(_data._structName);
    structNode.uiValidate(0);

    if (_data._node == null) 
    error(Messages.CommandLineEditor_NodeUnspecifiedOrNotFound);

    File file = checkDocFile(_data._inputFilePath);
    // Only the file's name, not its directory, is used below to find the copied document in the
    // repository.
    String docPath = file.getName();

    // Try to find an existing doc ref that matches
    List docRefs = structNode.getDocRefs(DocRefNode.INPUT);
    DocRefNode docRef = null;
    boolean  found = false;
    // Linear scan of the struct's input document references. The comparison is by identity with
    // the resolved node; the first match ends the loop and is left in docRef.
    int len = docRefs.size();
    for (int i = 0; i < len; i++) {
      docRef = (DocRefNode) docRefs.get(i);
      if (docRef.getElemNode() == _data._node)
      {
        found = true;
        break;
      }
    }
    // With no match, docRef holds the last reference scanned, or null for an empty list, so the
    // binding must not go ahead.
    if (!found) {
      error(NLS.bind(
                Messages.CommandLineEditor_DocumentBindingNotFound,_data._node));
      return;
    }

    // Looks up the repository copy of the document by file name for this struct and reference.
    IFile docNode = DocHelper.getDocFile(structNode, docRef, docPath);
    if (docNode == null)
      error(NLS.bind(Messages.CommandLineEditor_DocumentNotFoundForPath, docPath));

    // Binding stores the workspace full path of the repository file in the reference, then marks
    // the reference modified.
    docRef.setDocFullPath(docNode.getFullPath());
    docRef.modified(0);

  }

  /**
   * Deletes every resource DocHelper lists for the struct, with the force flag set; the struct and
   * its references are not changed here.
   */
  protected void removeAllDocs()
  {

    StructNode structNode = checkStruct(_data._structName);

    IResource[] res = DocHelper.getDocList(structNode);
    for (int i = 0; i < res.length; i++)
    {
      try
      {
        res[i].delete(true, null);
      }
      catch (CoreException e)
      {
        // The exception text is appended after the formatted message so the cause of the failed
        // delete is shown.
        error(NLS.bind(Messages.CommandLineEditor_ErrorDeletingDocument,
                  res[i])
                  + e);
      }
    }

  }

  /**
   * Saves the runtime's project properties into the current project. This action runs without
   * findAndCreate, so the current project is whatever the runtime already holds.
   */
  protected void writeProjectProps() throws IOException, CoreException
  {
    if (_runtime.getCurrentProject() == null)
    error(Messages.CommandLineEditor_ProjectUnspecifiedOrNotFound);

    _runtime.getProjectProperties().saveProperties(_runtime.getCurrentProject());
  }

  /**
   * Assigns default persistent properties to the runtime's current project, with no progress
   * reporting.
   */
  protected void assignDefaultProps() throws IOException, CoreException
  {
    if (_runtime.getCurrentProject() == null)
    error(Messages.CommandLineEditor_ProjectUnspecifiedOrNotFound);

    _runtime.assignDefaultPersistentProps(_runtime.getCurrentProject(), 
                                         new org.eclipse.core.runtime.NullProgressMonitor());
  }
  
  /**
   * Resolves the target struct and the template struct without creating either, then applies the
   * template at the anchor path from the templateanchor option.
   */
  protected void applyStructTemplate() throws IOException, CoreException
  {    
    if (_runtime.getCurrentProject() == null)
      error(Messages.CommandLineEditor_ProjectUnspecifiedOrNotFound);
    // findOrCreateMainNode resolves relative paths in _data._projectNode, so that field must be
    // set before the lookups below.
    _data._projectNode = _runtime.getCurrentProject();
    if (_data._structName != null)
      _data._structNode =(StructNode) 
          findOrCreateMainNode(_data._structName, _runtime.getType(NodeTypeNumbers.STRUCT), false);
    
    if (_data._templateStructName != null)
      _data._templateStructNode =(StructNode) 
          findOrCreateMainNode(_data._templateStructName, _runtime.getType(NodeTypeNumbers.STRUCT), false);
    
    ApplyHlTemplate.applyHlTemplate(_data._templateStructNode, _data._structNode, _data._templateAnchorPath);
  }
  
  /**
   * Runs the named map on the input file. processCommandLine calls findAndCreate(false) first, but
   * the map is run by name through getMapRuntime, not through _data._mapNode.
   */
  protected void runMap()
  {
    RuntimeEngineInternal runtime = (RuntimeEngineInternal) _runtime;

    if (_data._mapName == null) error(Messages.CommandLineEditor_MapNameNotSpecified);
    if (_data._inputFilePath == null)
      error(Messages.CommandLineEditor_FileNotSpecifiedOrNotFOund);

    MapRuntime mapRuntime = null;
    try {
      // An IllegalArgumentException from the lookup is turned into an error with its message.
      mapRuntime = runtime.getMapRuntime(_data._mapName);
    } catch (IllegalArgumentException ex) {
      error(ex.getMessage());
    }
    if (mapRuntime == null)
      error(NLS.bind(Messages.CommandLineEditor_MapNameNotFound, _data._mapName));

    // The execution context collects source, result, execution properties and file elements before
    // run is called.
    MapExecutionContext ec = runtime.getMapExecutionContext();

    ExecutionStatus results = null;

    Source source = null;
    source = new StreamSource(new File(_data._inputFilePath));
    if (source != null) ec.setSource(source);

    // Without an output file no result is set on the context.
    if (_data._outputFilePath != null)
      ec.setResult(new StreamResult(new File(_data._outputFilePath)));

    // _execProps and _fileElems come from the base class and are applied only when present.
    if (_execProps != null)
      ec.setExecutionProperties(_execProps);

    processFileList(ec, _fileElems);

    results = mapRuntime.run(ec);
    // Print results if there is anything more than a success
    if (results.getOverallSeverity() > 1) 
      System.out.println(results);
    // Compares against the allowed level: with the default of 2 an overall severity of 4 is
    // reported as an error, while allow set to the name of severity 4 accepts it.
    if (results.getOverallSeverity() > _data._allowExecutionResult) 
      error(results.toString());
  }

  /** Resolve, and optionally create nodes. */
  protected void findAndCreate(boolean create) throws Exception
  {
    if (_data._projectName != null)
    {
      IProject foundNode = _runtime.findProject(_data._projectName);

      // A missing project is created only in create mode and opened at once so nodes can be added
      // to it.
      if (foundNode == null && create)
      {
        foundNode = _data._projectNode = 
          _editorApi.createProject(_data._projectName);
        foundNode.open(null);
      }
      _data._projectNode = foundNode;
      // The named project, or null when it is missing and not created, becomes the runtime's
      // current project.
      _runtime.setCurrentProject(foundNode);
    }

    // Without a project option, the runtime's current project is used for all relative lookups.
    if (_data._projectNode == null)
      _data._projectNode = _runtime.getCurrentProject();

    if (_data._structName != null)
    {
      _data._structNode = (StructNode) 
      findOrCreateMainNode(_data._structName, 
                           _runtime.getType(NodeTypeNumbers.STRUCT), create);
      _data._node = _data._structNode;
    }

    // A representation is looked up by type on the struct, so the struct option is required with
    // the rep option.
    if (_data._repType != null)
    { 
      if (_data._structNode == null)
        error(Messages.CommandLineEditor_RepButNoStruct);
      _data._repNode = _data._structNode.getRepByType(_data._repType);
      if (_data._repNode == null && create) 
        _data._repNode = _data._structNode.addRep(_data._repType, null);
      _data._node = _data._repNode;
    }

    if (_data._mapName != null)
    {
      _data._mapNode = (MapNode) 
        findOrCreateMainNode(_data._mapName, 
                             _runtime.getType(NodeTypeNumbers.MAP), create);
      // The map is validated only when found or created; a folder path or missing map leaves it
      // null.
      if (_data._mapNode != null)
      _data._mapNode.uiValidate(0);
      _data._node = _data._mapNode;
    }

    if (_data._nsContainerName != null)
    {
      _data._nsContainerNode = (NamespaceContainerNode) 
        findOrCreateMainNode(_data._nsContainerName, 
                             _runtime.getType(NodeTypeNumbers.NAMESPACE_CONTAINER), create);
      _data._node = _data._nsContainerNode;
    }
    
    // The node option is resolved inside the struct if one was given, else the map, else the
    // namespace container; only the struct case can create.
    if (_data._nodeName != null)
    {
      if (_data._structNode != null)
      {
        _data._node = _data._structNode.findElem(_data._nodeName);
        if (_data._node == null && create)
        {
          // Create a node
          BaseTypeNode elemType = _runtime.getType(NodeTypeNumbers.ELEM);
          BaseNode parentNode = null;
          String parentPath = null;
          String nodeName = _data._nodeName;

          // A path of more than one component creates the new element under an existing parent:
          // all components but the last locate the parent below the root element, and the last
          // becomes the new name.
          int pathComps = PathUtils.getPathComponentCount(_data._nodeName);
          if (pathComps > 1)
          {
            // Create the subelement of the existing thing
            parentPath = PathUtils.getFirstComponents(pathComps - 1, _data._nodeName);
            if (_data._structNode.getRootElem() != null)
              parentNode = _data._structNode.getRootElem().findChildByPath(parentPath);
            if (parentNode == null) 
              error(NLS.bind(Messages.CommandLineEditor_ElemNotFound, parentPath, _data._structNode));
          
            nodeName = PathUtils.getLastComponent(_data._nodeName);
          }
          
          // A leading slash on the remaining name is removed before the element is created.
          if (nodeName.startsWith("/")) nodeName = nodeName.substring(1);
          _data._node = elemType.createNode(parentNode, nodeName);
          ((ElemNode) _data._node).setStructNode(_data._structNode);
          // As creating it in the editor does: the parent becomes a group of its elements
          if (parentNode != null)
            ElemNode.updateParentGroupAndDataType((ElemNode) parentNode, (ElemNode) _data._node);
          // A single-component path has no parent, so the new element becomes the struct's root
          // element.
          if (pathComps == 1)
            _data._structNode.setRootElem((ElemNode) _data._node);
        }
        // The struct is marked modified whenever the node option is resolved in it, even if the
        // element already existed.
        _data._structNode.modified(0);
      }
      else if (_data._mapNode != null)
      {
        _data._node = _data._mapNode.findMapElem(_data._nodeName);
        // A map element that is not found is an error; maps never get new elements here.
        if (_data._node == null) error(NLS.bind(Messages.CommandLineEditor_MapElemNotFound,_data._nodeName, _data._mapNode));
      }
      else if (_data._nsContainerNode != null)
      {
        // Finds a namespace by its prefix; unlike the map case, a missing namespace is not
        // reported and leaves _data._node null.
        _data._node = _data._nsContainerNode.findNamespaceByPrefix(_data._nodeName);
      }
      else 
        error(Messages.CommandLineEditor_NoObjectSpecified);
    }
  }

  /**
   * Tries three lookups in order: full path, path in the current project, then existing folder.
   * Only if all fail and create is true does it create the main node in _data._projectNode. A
   * folder match returns null and leaves _data._node unchanged.
   */
  protected BaseMainNode findOrCreateMainNode(String path, BaseTypeNode type, boolean create)
  {
    RuntimeEngineInternal runtime = (RuntimeEngineInternal) _runtime;
    BaseMainNode foundNode = null;
    // First, just try to find it fully qualified
    String stringSep = Character.toString('/');
    // Only a path with a leading slash and more than one character counts as fully qualified, so
    // "/" alone goes straight to the project lookup.
    if (path.startsWith(stringSep) && path.length() > 1) 
      foundNode = runtime.findMainNodeFullPath(path);
    
    if (foundNode == null) {
      // Try it in the main project
      if (_data._projectNode == null)
        error(Messages.CommandLineEditor_ProjectUnspecifiedOrNotFound);
      foundNode = runtime.findMainNode(_data._projectNode, type, path);
    }
    
    
    // If it didn't find it maybe it is a folder
    if (foundNode == null)
    {
      // A folder match is recorded in _data._folder so delete and delete-children can act on it.
      IFolder folder = _editorApi.findFolderResource(_data._projectNode, type, path);
      if (folder.exists()) {
        _data._folder = folder;
        return null;
      }
    }
      
    // Create it if necessary
    if (foundNode == null && create) 
      foundNode = _editorApi.createMainNode(_data._projectNode, type, path);
      
    // Sets _data._node even to null, so a failed lookup clears any node found by an earlier step.
    _data._node = foundNode;
    return foundNode;
  }

  /** Set the property on the current node */
  protected void propmod() throws Exception
  {
    // Only reached when both a property name and value were given. Map struct and rep bindings,
    // element inheritance and XML namespace containers get special handling; any other property is
    // set generically.
    if (_data._node == null) error(Messages.CommandLineEditor_PropmodButNoNode);
    
    boolean propSet = false;
    RuntimeEngineInternal runtime = (RuntimeEngineInternal) _runtime;

    if (_data._node instanceof MapNode)
    {
      MapNode map = (MapNode) _data._node;
      if (_data._propName.equals(MapNode.INPUTSTRUCT))
      {
        StructNode inStruct = runtime.findStruct(_data._projectNode, _data._propValue);
        if (inStruct == null)
          error(NLS.bind(Messages.CommandLineEditor_StructNotFound, _data._propValue));
        // The boolean selects input (true) or output (false) when the struct is added to the map.
        map.addStructToMap(inStruct, true);
        propSet = true;
      }
      else if (_data._propName.equals(MapNode.OUTPUTSTRUCT))
      {
        StructNode outStruct = runtime.findStruct(_data._projectNode, _data._propValue);
        if (outStruct == null)
          error(NLS.bind(Messages.CommandLineEditor_StructNotFound, _data._propValue));
        map.addStructToMap(outStruct, false);
        propSet = true;
      }
      else if (_data._propName.equals(MapNode.INPUTREP))
      {
        // The rep is looked up by name on the struct already bound as input, so inputstruct must
        // have been set on the map before.
        map.setInputRep(map.getInputStruct().getRepByName(_data._propValue));
        propSet = true;
      }
      else if (_data._propName.equals(MapNode.OUTPUTREP))
      {
        map.setOutputRep(map.getOutputStruct().getRepByName(_data._propValue));
        propSet = true;
      }      
    }
    // For an element, inheritsFrom names a struct that the element inherits from, resolved in the
    // current project.
    if (_data._node instanceof ElemNode && _data._propName.equals(RuntimeElemNodeImpl.INHERITS_FROM))
    {
      StructNode struct = runtime.findStruct(_data._projectNode, _data._propValue);
      if (struct == null) error(NLS.bind(Messages.CommandLineEditor_StructNotFound, _data._propValue));
      
      ((ElemNode) _data._node).setInheritsFromWithStatus(struct);
      propSet = true;
    }
    if (_data._node instanceof XmlRepNode && _data._propName.equals(XmlRepNode.NAMESPACECONTAINER))
    {
      NamespaceContainerNode nsc = runtime.findNamespaceContainer(_data._projectNode, _data._propValue);
      if (nsc == null) error(NLS.bind(Messages.CommandLineEditor_NamespaceContainerNotFound, _data._propValue));
      
      ((XmlRepNode) _data._node).addNamespaceContainer(nsc);
      propSet = true;
    }

    
    // A map property other than the four handled above falls through to here as a plain property.
    if (!propSet) {
      _data._node.setProperty(_data._propName, _data._propValue);
      _data._node.modified(0);
    }
  }

  protected void setExpr() throws ExprParseException
  {
    if (_data._node instanceof ExprHolderNode)
    {
      ExprHolderNode exprHolder = (ExprHolderNode) _data._node;

      // getExprIndex gives -1 for an expression type the holder does not support.
      int exprIndex = exprHolder.getExprIndex(_data._exprType);

      if (exprIndex == -1)
        error(NLS.bind(Messages.CommandLineEditor_ExprTypeNotSupported, 
                  _data._exprType) + exprHolder);

      // The expression text is stored at the found index and the holder is marked modified.
      exprHolder.setExprText(exprIndex, _data._exprValue);
      exprHolder.modified(0);
    }
    else
    {
      error(Messages.CommandLineEditor_ExprSpecifiedButNotCantHaveThem);
    }
  }

  /** Delete the resolved node, folder or project, or only the children of the node or folder. */
  protected void delete(boolean childrenOnly) throws CoreException
  {
    // Having nothing to delete is only a warning, not an error. A named struct, map or namespace
    // container that isn't there is nothing to delete, not its project.
    if (_data._node == null && _data._folder == null && (_data._projectName == null
        || _data._structName != null || _data._mapName != null || _data._nsContainerName != null)) {
      // Returns after the warning, so nothing is deleted.
      warning(Messages.CommandLineEditor_DeleteSpecifiedNotNot);
      return;
    }
    
    // The deletions run as one workspace operation using the project as scheduling rule, with
    // AVOID_UPDATE so change notification is deferred until the batch ends.
    IWorkspace workspace = _editorApi.getRuntime().getWorkspace();
    workspace.run(new IWorkspaceRunnable() {
      public void run(IProgressMonitor monitor) throws CoreException
      {
        if (childrenOnly) {
          if (_data._node != null) {
            // Always deletes the first child and checks the count again, which relies on
            // nodeDelete removing the child from its parent; deleting by ascending index would
            // skip children.
            while (_data._node.getChildCount() > 0) {
              if (_log.isInfoEnabled())
                _log.info(NLS.bind(Messages.CommandLineEditor_DeletingChildNode,
                          _data._node.getChildAt(0)));
              _data._node.getChildAt(0).nodeDelete();
            }
            return;
          }
          // Deletes each member of the folder with force but keeps the folder itself.
          if (_data._folder != null) {
            IResource[] members = _data._folder.members();
            for (int i = 0; i < members.length; i++){
              members[i].delete(true, null);
            }

            return;
          }
        }
        else {
          // Precedence is node, then folder, then project; a project is deleted together with its
          // content on disk.
          if (_data._node != null)
            _data._node.nodeDelete();
          else if (_data._folder != null)
            _data._folder.delete(true, null);
          else if (_data._projectNode != null)
            _data._projectNode.delete(IResource.FORCE | IResource.ALWAYS_DELETE_PROJECT_CONTENT, null);
        }
      }
    }, _data._projectNode, IWorkspace.AVOID_UPDATE, new NullProgressMonitor());
  }

  protected void copy()
  {
    // The copy needs a target path from the tonode option.
    if (_data._toNodePath == null) 
      error(Messages.CommandLineEditor_CopySpecifiedButToNodeNot);

    // The resolved node is cast to BaseMainNode, so any other node type throws ClassCastException
    // here.
    _editorApi.copyReposNode((BaseMainNode) _data._node, _data._projectNode, _data._toNodePath);
  }

  /**
   * Perform the import action that has been specified.
   */
  protected void doImport()
  {
    // The importer type name is read here, not in processCommandLine. SAP IDoc imports need a
    // connection URL and resource name; every other importer needs an input file.
    _data._importTypeName = _cl.getOptionValue(OPT_IMPORTER);
    if (_data._importTypeName == null)
      error(NLS.bind(Messages.CommandLineEditor_MustSpecifyImporter, OPT_IMPORTER), true);

    if (_data._importTypeName.equals(ImporterTypesCreator.SAP_IDOCS))
    {
      if (_data._connectionUrl == null) 
        error(NLS.bind(Messages.CommandLineEditor_MustSpecifyConnectionUrl, OPT_CONN_URL), true);

      if (_data._resourceName == null) 
        error(NLS.bind(Messages.CommandLineEditor_MustSpecifyResourceName, OPT_IN_RESOURCE), true);
    }    
    else
    {
      if (_data._inputFilePath == null)
        error(NLS.bind(Messages.CommandLineEditor_MustSpecifyImportPath, OPT_IN_FILE), true);
    }
        
    _data._importPath = _cl.getOptionValue(OPT_IMPORT_PATH);
    if (_data._importPath == null)
      error(NLS.bind(Messages.CommandLineEditor_MustSpecifyStructPath, OPT_IMPORT_PATH), true);

    _data._importNsContainer = _cl.getOptionValue(OPT_IMPORT_NSCONTAINER);
    // An import path of length 1 or less, such as "/", counts as no path and needs a namespace
    // container instead.
    if ((_data._importPath == null || _data._importPath.length() <= 1) && 
                                       _data._importNsContainer == null)
      error(Messages.CommandLineEditor_MustSpecifyImportPathOrNSC, true); 
    
    _data._importNsType = -1;
    String str = _cl.getOptionValue(OPT_IMPORT_NSTYPE);
    if (str != null) _data._importNsType = Integer.parseInt(str);

    RuntimeEngineInternal runtime = (RuntimeEngineInternal) _runtime;
    // The importer type is found by name through the runtime's importer type factory.
    _data._importerType = runtime.getImporterTypeFactory()
        .getImporterType(_data._importTypeName);

    // Collects importer messages; its overall severity decides success below.
    ExecutionStatusImpl results = new ExecutionStatusImpl(_editorApi.getRuntime());
    
    Importer importer = 
      _editorApi.createImporter(_data._importerType, _data._importPath,
                                _data._inputFilePath, _data._importNsContainer, null, results);
    
    // Set the connection information if it is specified
    if (importer instanceof ResourceImporter) {
      ResourceImporter resImporter = (ResourceImporter) importer;
      resImporter.setConnectionUrl(_data._connectionUrl);
      resImporter.setResourceName(_data._resourceName);
    }
    
    // A classpath option is split into a list and set on the runtime before the workspace is
    // opened and the importer runs.
    if (_cl.hasOption(OPT_CLASSPATH))
    {
      String classpath = _cl.getOptionValue(OPT_CLASSPATH);
      List<String> classpathList = ClasspathModel.getClasspathList(classpath);
      ((RuntimeEngineInternal) _runtime).setClasspathList(classpathList);
    }
    _runtime.getProjectProperties().openWorkspace(_runtime);
    
    _editorApi.runImporter(importer);

    // Any nonzero severity is reported without throwing, together with the collected messages.
    if (results.getOverallSeverity() != 0) {
      errorNoThrow(Messages.CommandLineEditor_ImportHadErrors
                   +Util.getLineSep() + results.toString());
      return;
    }
  }

  protected void execute()
  {
    // Resolves the class named by the classname option into an executable and runs it against the
    // runtime.
    ExecutableInRuntime er = checkExecutable(_data._className);
    try {
      er.execute((RuntimeEngineInternal) _runtime);
    } catch (Exception ex) {
      // Exceptions from the executed class are only printed, not reported through error.
      ex.printStackTrace();
    }
  }
  
  @Override
  protected void preRuntimeProcessCommandLine(String[] args) throws Exception
  {
    // Reads the nobuiltin flag before the runtime exists, because createRuntime needs it.
    super.preRuntimeProcessCommandLine(args);
    _nobuiltin = _cl.hasOption(OPT_NOBUILTIN);    
  }

  /**
   * Copies all option values into a new CommandLineData, then dispatches on the action. The
   * create, propmod, delete, deletechildren, copy, binddoc and runMap actions resolve nodes
   * through findAndCreate first.
   */
  @Override
  protected void processCommandLine(String[] args) throws Exception
  {

    // Set up the command line parameters
    _data = new CommandLineData();
    _data._className =  _cl.getOptionValue(OPT_CLASSNAME);
    _data._structName = _cl.getOptionValue(OPT_STRUCT);
    _data._templateStructName = _cl.getOptionValue(OPT_TEMPLATE_STRUCT);
    _data._templateAnchorPath = _cl.getOptionValue(OPT_TEMPLATE_ANCHOR);
    
    _data._reportName = _cl.getOptionValue(OPT_REPORT);
    _data._projectName = _cl.getOptionValue(OPT_PROJECT);
    _data._mapName = _cl.getOptionValue(OPT_MAP);
    _data._nsContainerName = _cl.getOptionValue(OPT_NSCONT);
 
    _data._nodeName = _cl.getOptionValue(OPT_NODE);
    _data._toNodePath = _cl.getOptionValue(OPT_TONODE);
    String repName = _cl.getOptionValue(OPT_REP);
    // A missing rep option passes null here; findAndCreate only uses _repType when it is non-null.
    _data._repType = _runtime.getNodeTypeManager().getTypeByName(repName);

    _data._inputFilePath = _cl.getOptionValue(OPT_IN_FILE);
    _data._outputFilePath = _cl.getOptionValue(OPT_OUT_FILE);
    
    // Default allowed severity; an allow value that matches none of the four severity names leaves
    // it at 2.
    _data._allowExecutionResult = 2;
    if (_cl.hasOption(OPT_ALLOW_RESULT))
    {
      String result = _cl.getOptionValue(OPT_ALLOW_RESULT);
      if (result != null)
      {
        if (result.equalsIgnoreCase(ExecutionStatusImpl.severityToCommandString(0)))
        {
          _data._allowExecutionResult = 0;
        }
        else 
        if (result.equalsIgnoreCase(ExecutionStatusImpl.severityToCommandString(2)))
        {
          _data._allowExecutionResult = 2;
        }
        else 
        if (result.equalsIgnoreCase(ExecutionStatusImpl.severityToCommandString(4)))
        {
          _data._allowExecutionResult = 4;
        }
        else 
        if (result.equalsIgnoreCase(ExecutionStatusImpl.severityToCommandString(64)))
        {
          _data._allowExecutionResult = 64;
        }
      }
    }
    
    // The prop option takes two values split at '=': "name=value" gives props[0]="name" and
    // props[1]="value", while "name" alone leaves the value null, so propmod is skipped.
    if (_cl.hasOption(OPT_PROP)) {
      String[] props = _cl.getOptionValues(OPT_PROP);
      _data._propName = props[0];
      _data._propValue = props.length > 1 ? props[1] : null;
    }
    
    if (_cl.hasOption(OPT_EXPR)) {
      String[] expr = _cl.getOptionValues(OPT_EXPR);
      // An expression is set only when both type and text are given, as in "type=text".
      if (expr.length > 1) {
        _data._exprType = expr[0];
        _data._exprValue = expr[1];
      }
    }
    
    _data._connectionUrl = _cl.getOptionValue(OPT_CONN_URL);
    _data._resourceName = _cl.getOptionValue(OPT_IN_RESOURCE);
    
    String command = _cl.getOptionValue(OPT_ACTION);

    if (command == null)
    {
      error(NLS.bind(Messages.CommandLineEditor_SpecifyAction_A, OPT_ACTION), true); 
      return;
    }

    // Each action is matched case-insensitively; only the first matching branch runs.
    if (command.equalsIgnoreCase(CMD_ADD_DOC))
    {
      addDocToStruct();
    }
    else if (command.equalsIgnoreCase(CMD_BIND_DOC))
    {
      findAndCreate(false);

      bindDocToElem();
    }
    else if (command.equalsIgnoreCase(CMD_IMPORT))
    {
      doImport();
    }
    else if (command.equalsIgnoreCase(CMD_REMOVE_ALL_DOCS))
    {
      removeAllDocs();
    }   
    else if (command.equalsIgnoreCase(CMD_EXECUTE))
    {
      execute();
    }
    else if (command.equalsIgnoreCase(CMD_CREATE))
    {
      findAndCreate(true);
    }
    else if (command.equalsIgnoreCase(CMD_PROPMOD))
    {
      // Resolves nodes without creating, then applies a property and an expression if given.
      findAndCreate(false);
      
      if (_data._propName != null && _data._propValue != null)
        propmod();
      if (_data._exprType != null)
        setExpr();
      // Marks the resolved node modified in any case; this needs findAndCreate to have set
      // _data._node.
      _data._node.modified(0);
    }
    else if (command.equalsIgnoreCase(CMD_DELETE))
    {
      findAndCreate(false);
      delete(!CHILDREN_ONLY);
    }
    else if (command.equalsIgnoreCase(CMD_DELETE_CHILDREN))
    {
      findAndCreate(false);
      delete(CHILDREN_ONLY);
    }
    else if (command.equalsIgnoreCase(CMD_COPY))
    {
      findAndCreate(false);
      copy();
    }
    else if (command.equalsIgnoreCase(CMD_WRITE_PROPS))
    {
      writeProjectProps();
    }
    else if (command.equalsIgnoreCase(CMD_ASSIGN_DEFAULT_PROPS))
    {
      assignDefaultProps();
    }
    else if (command.equalsIgnoreCase(CMD_APPLY_STRUCT_TEMPLATE))
    {
      applyStructTemplate();
    }
    else if (command.equalsIgnoreCase(CMD_RUN_MAP))
    {
      findAndCreate(false);
      runMap();
    }
    else
    {
      error(NLS.bind(Messages.CommandLineEditor_UnknownCommand, command), true); 
    }
  }
  
  /**
   * Registers this tool's options on top of the base class options. Each uses only its long name
   * and takes one argument, except nobuiltin (none) and expr and prop (two values).
   */
  @Override
  protected void setupOptions()
  {
    super.setupOptions();
    
    // Other options get added in the super class
    
    Option option = new Option(OPT_ACTION, null, true, 
                               Messages.CommandLineEditor_actionToExecute);
    option.setArgName("action");
    _options.addOption(option);
    
    option = new Option(OPT_PROJECT, null, true,
                        Messages.CommandLineEditor_projectName);
    option.setArgName("name");
    _options.addOption(option);
    
    option = new Option(OPT_STRUCT, null, true, 
                        Messages.CommandLineEditor_structPathName);
    option.setArgName("path");
    _options.addOption(option);
    
    option = new Option(OPT_TEMPLATE_STRUCT, null, true, 
        Messages.CommandLineEditor_TemplateStructPathName);
    option.setArgName("path");
    _options.addOption(option);
  
    option = new Option(OPT_TEMPLATE_ANCHOR, null, true, 
        Messages.CommandLineEditor_TemplateAnchorPath);
    option.setArgName("path");
    _options.addOption(option);
    
    option = new Option(OPT_MAP, null, true, 
                        Messages.CommandLineEditor_mapPathName);
    option.setArgName("path");
    _options.addOption(option);
    
    option = new Option(OPT_REPORT, null, true,  
                        Messages.CommandLineEditor_reportPathName);
    option.setArgName("path");
    _options.addOption(option);
    
    option = new Option(OPT_IMPORTER, null, true,  
        Messages.CommandLineEditor_typeOfImport);
     option.setArgName("type");
     _options.addOption(option);
    
    option = new Option(OPT_IMPORT_PATH, null, true,  
        Messages.CommandLineEditor_pathForImportedStruct);
     option.setArgName("path");
     _options.addOption(option);
    
    option = new Option(OPT_IMPORT_NSCONTAINER, null, true,
        Messages.CommandLineEditor_namespaceContainerForImport);
     option.setArgName("name");
     _options.addOption(option);
    
    option = new Option(OPT_IMPORT_NSTYPE, null, true,      
        Messages.CommandLineEditor_xmlNamespaceForImport);
     option.setArgName("nsType");
     _options.addOption(option);
    
    option = new Option(OPT_REP, null, true, 
                        Messages.CommandLineEditor_repName);
    option.setArgName("repName");
    _options.addOption(option);

    option = new Option(OPT_NODE, null, true, 
                        Messages.CommandLineEditor_nodePathName);
    option.setArgName("path");
    _options.addOption(option);

    option = new Option(OPT_TONODE, null, true, 
                        Messages.CommandLineEditor_copyTargetNode);
    option.setArgName("path");
    _options.addOption(option);
    
    option = new Option(OPT_IN_FILE, null, true, 
                        Messages.CommandLineEditor_inFileDirectoryPath);
    option.setArgName("filePath");
    _options.addOption(option);
    
    option = new Option(OPT_OUT_FILE, null, true, 
                        Messages.CommandLineEditor_outFileDirectoryPath);
    option.setArgName("filePath");
    _options.addOption(option);
  
    option = new Option(OPT_NSCONT, null, true, 
                        Messages.CommandLineEditor_namespaceContainerPathName);
    option.setArgName("path");
    _options.addOption(option);
    
    option = new Option(OPT_CLASSNAME, null, true, 
                        Messages.CommandLineEditor_classNameToExecute);
    option.setArgName("className");
    _options.addOption(option);
    
    option = new Option(OPT_EXPR, null, true, 
                        Messages.CommandLineEditor_setAnExpression);
    option.setArgName("exprType=exprText");
    // Two values split on '=', so "exprType=exprText" arrives as a two-element array.
    option.setArgs(2);
    option.setValueSeparator('=');
    _options.addOption(option);
    
    option = new Option(OPT_PROP, null, true, 
                        Messages.CommandLineEditor_setAProperty);
    option.setArgName("property=value");
    option.setArgs(2);
    option.setValueSeparator('=');
    _options.addOption(option);
    
    option = new Option(OPT_NOBUILTIN, null, false, Messages.CommandLineEditor_noBuiltin);
    _options.addOption(option);
    
    option = new Option(OPT_ALLOW_RESULT, null, true, Messages.CommandLineEditor_allowExecution);
    option.setArgName("result");
    _options.addOption(option);
    
    option = new Option(OPT_CONN_URL, null, true, Messages.CommandLineEditor_ConnectionUrl);
    option.setArgName("connUrl");
    _options.addOption(option);
    
    option = new Option(OPT_IN_RESOURCE, null, true, Messages.CommandLineEditor_ResourceName);
    option.setArgName("name");
    _options.addOption(option);
    
  }
  
  @Override
  protected void printHelp()
  {
    super.printHelp();
    System.out.println(Messages.CommandLineEditor_12);
    // ACTION_HELP holds action and help text in pairs, so the loop steps by two and needs an even
    // length.
    for (int i = 0; i < ACTION_HELP.length; i += 2)
      System.out.format("   %20s %s\n", ACTION_HELP[i], ACTION_HELP[i+1]);
  }

  @Override
  protected void createRuntime()
  {
    // Import support is always on; the no-builtin option is added only when nobuiltin was given.
    int options = RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT;

    if (_nobuiltin) options += RuntimeFactoryInternal.RUNTIME_OPTIONS_NO_BUILTIN;
    createTransformRuntime(options, 10);
    // The runtime is set to allow edits and work as an editor rather than runtime only, with saves
    // deferred until dispose ends deferred save mode.
    _runtime.setAllowModifications(true);
    _runtime.startDeferredSaveMode(0);
    _runtime.setRuntimeOnly(false);
    // _editorApi wraps the runtime for the create, find, copy and import calls used by the
    // actions.
    _editorApi = new EditorApi((RuntimeEngine) _runtime, null);
  }

  @Override
  public void dispose()
  {
    // _runtime can be null if creation never ran, so deferred save mode is ended only when a
    // runtime exists.
    if (_runtime != null) _runtime.endDeferredSaveMode(new NullProgressMonitor());
    super.dispose();
  }

  //////////////////////////////////////////////////////////////////
  // The application entry point
  //////////////////////////////////////////////////////////////////

  public static void main(java.lang.String[] args)
  {
    // Processing runs only inside a running Eclipse framework; otherwise Util.impossible is
    // called.
    if (EclipseStarter.isRunning())
    {
      CommandLineEditor cle = new CommandLineEditor();
      cle.process(args);
      return;
    }
    Util.impossible("Eclipse must be running");
  }

}
