/*
 * Describes a node type: it builds nodes of its class, stores main nodes as ".xml" files in the
 * type's project folder, and carries the type's settings. Nodes come from createBaseNode, which
 * gets the class from getNodeClass (the factory if set, else the fixed class). createNode(Class)
 * then builds the node by reflection, sets its initial name, adds one child per auto-add type and
 * calls the finishCreateNode hook. Main nodes are made either directly or through a TreeAction
 * whose target is this type, which doAction and undoAction below then handle. Each constructor
 * registers the type, so the runtime's NodeTypeManager must exist before any type is built.
 */
package com.valtano.base;

import com.valtano.base.editor.EditorIdProvider;
import com.valtano.util.Util;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A node type: its number, name, the class of its nodes and what may be done with them. A type is
 * itself a node (the target of the actions that create main nodes and folders). Creating a type
 * registers it with the runtime's {@link NodeTypeManager}.
 */
public class BaseTypeNode extends BaseNodeImpl
{
    /** The extension of the files that hold main nodes */
    public static final String EXTENSION = ".xml"; //$NON-NLS-1$

    /** Told when an import of main nodes starts */
    public interface MainNodeListener
    {
        void beforeImport();
    }

    /**
     * Static, so it is shared by every type rather than held per instance; getMainNodeListener
     * returns null until it is assigned.
     */
    protected static MainNodeListener _mainNodeListener;

    protected AppRuntime _runtime;
    protected int _typeNumber;
    protected String _shortName;
    protected Class _nodeClass;
    protected Class _nodeInterface;
    /**
     * When set, it overrides _nodeClass in getNodeClass and is the only thing that uses the
     * factoryType argument.
     */
    protected NodeTypeFactory _factory;
    /**
     * Given to a new node only when the node has no name after construction and initNodeState.
     */
    protected String _initialNodeName;
    protected String _nodeNameForDisplay;
    /**
     * Names the project folder, found through ResourceHelper.getProjectFolder, that holds this
     * type's main node files.
     */
    protected String _repositoryType;
    protected String _iconName;
    protected int _iconNumber;
    protected int _newIconNumber;
    protected int _capCategory;
    protected String _editorId;
    protected EditorIdProvider _editorIdProvider;
    protected String _newWizardCommandId;
    protected Object _guiHandler;

    protected List<BaseTypeNode> _allowedSubordinateTypes = new ArrayList<BaseTypeNode>();
    /**
     * For each type listed here, createNode adds one new child of that type to every node it
     * builds, in list order.
     */
    protected List<BaseTypeNode> _autoAddTypes = new ArrayList<BaseTypeNode>();
    protected List<BaseTypeNode> _createSubordinateTypes = new ArrayList<BaseTypeNode>();
    protected List<BaseTypeNode> _dragTypes = new ArrayList<BaseTypeNode>();

    protected boolean _allowCopy;
    protected boolean _allowCut;
    protected boolean _allowDelete;
    protected boolean _allowPaste;
    protected boolean _allowOpen;
    protected boolean _allowProperties;
    protected boolean _allowReports;
    protected boolean _allowValidate;
    protected boolean _allowExportCsv;
    protected boolean _allowExportCsvDiff;
    protected boolean _allowExportXml;
    protected boolean _allowObjectCompression;
    protected boolean _askPropertiesOnAdd;
    protected boolean _autoSetMainNode;
    protected boolean _childrenMustBeUnique;
    protected boolean _childrenOrdered;
    protected boolean _exportClassName;
    protected boolean _hasMainNode;
    protected boolean _invisible;
    protected boolean _isFolder;
    protected boolean _loadNodeOnSelection;
    protected boolean _mainNode;
    protected boolean _openOnExpand;
    protected boolean _retainDeletedNodes;
    protected boolean _saveOnPropModification;
    protected boolean _searchObject;
    protected boolean _storedInRepository;
    /**
     * The only flag that starts out true; every other flag starts false until its setter is
     * called.
     */
    protected boolean _typeNameInProperties = true;

    public BaseTypeNode(AppRuntime runtime, int typeNumber, String name)
    {
        // Passes a null short name; getShortName returns null until setShortName is called.
        this(runtime, typeNumber, name, null);
    }

    public BaseTypeNode(AppRuntime runtime, int typeNumber, String name, String shortName)
    {
        _runtime = runtime;
        _typeNumber = typeNumber;
        _name = name;
        _shortName = shortName;
        // The type is registered before any subclass constructor body runs, so the manager holds
        // it while subclass settings are still unset.
        runtime.getNodeTypeManager().addType(this);
    }

    /** The generic type (number 1), made by the manager while the runtime is being set up */
    BaseTypeNode(NodeTypeManager manager, AppRuntime runtime)
    {
        _runtime = runtime;
        _typeNumber = 1;
        _name = "Generic"; //$NON-NLS-1$
        manager.addType(this);
    }

    // ------------------------------------------------------------- file names

    public static boolean hasExtension(String name)
    {
        // The check ignores case, so "Orders.XML" counts, while a null name gives false.
        return name != null && name.toLowerCase().endsWith(EXTENSION);
    }

    public static String addExtension(String name)
    {
        // For example, "Orders" becomes "Orders.xml", and "Orders.XML" is returned unchanged.
        return hasExtension(name) ? name : name + EXTENSION;
    }

    public static String removeExtensionStatic(String name)
    {
        // Cuts the last four characters whatever their case, so "Orders.XML" gives "Orders".
        return hasExtension(name) ? name.substring(0, name.length() - EXTENSION.length()) : name;
    }

    /** The path with the extension of its last segment removed */
    public static IPath removeExtensionStatic(IPath path)
    {
        // removeFileExtension would drop any extension, so it is only called once the last segment
        // is known to end in ".xml". An empty path has a null last segment and comes back
        // unchanged.
        return hasExtension(path.lastSegment()) ? path.removeFileExtension() : path;
    }

    /** True for a file name that may hold a main node */
    public static boolean possibleReposObject(String name)
    {
        // Dot files are left out, so ".orders.xml" gives false while "orders.xml" gives true.
        return hasExtension(name) && !name.startsWith("."); //$NON-NLS-1$
    }

    public static MainNodeListener getMainNodeListener()
    {
        return _mainNodeListener;
    }

    // ------------------------------------------------------------- identity

    @Override
    public AppRuntime getRuntime()
    {
        return _runtime;
    }

    @Override
    public int getTypeNumber()
    {
        return _typeNumber;
    }

    @Override
    public boolean isReposNode()
    {
        return false;
    }

    public String getShortName()
    {
        return _shortName;
    }

    public void setShortName(String shortName)
    {
        _shortName = shortName;
    }

    @Override
    public void setDescription(String description)
    {
        _description = description;
    }

    @Override
    public String toString()
    {
        // For example, "Type 5 (Order)".
        return "Type " + _typeNumber + " (" + _name + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    // ------------------------------------------------------------- node classes

    public Class getNodeClass()
    {
        return getNodeClass(0);
    }

    /** The class of the nodes; a factory picks it from the interface and the generation type. */
    public Class getNodeClass(int factoryType)
    {
        // Without a factory, factoryType is ignored and every generation type gets the same class.
        if (_factory != null)
            return _factory.getNodeClass(this, factoryType);
        return _nodeClass;
    }

    public void setNodeClass(Class nodeClass)
    {
        _nodeClass = nodeClass;
    }

    public Class getNodeInterface()
    {
        return _nodeInterface;
    }

    public void setNodeInterface(Class nodeInterface)
    {
        _nodeInterface = nodeInterface;
    }

    public void setFactory(NodeTypeFactory factory)
    {
        _factory = factory;
    }

    // ------------------------------------------------------------- creating nodes

    /** A new node of the given class, made with this type */
    public BaseNode createNode(Class cls)
    {
        try
        {
            BaseNodeImpl node = null;
            // Only public constructors are searched. If several take one argument that this type
            // can be passed to, the last one found wins.
            for (Constructor c : cls.getConstructors())
            {
                if (c.getParameterCount() == 1 && c.getParameterTypes()[0].isInstance(this))
                    node = (BaseNodeImpl)c.newInstance(this);
            }
            // Fallback for a class with no such constructor. It needs a public no-argument
            // constructor; if that is missing, NoSuchMethodException is caught below.
            if (node == null)
            {
                node = (BaseNodeImpl)cls.getConstructor().newInstance();
                node.setBaseTypeNode(this);
            }
            // State is set up before the name check, so a name set during initialisation keeps the
            // initial name out.
            node.initNodeState();
            if (_initialNodeName != null && node.getName() == null)
                node._name = _initialNodeName;
            // Each child comes from the other type's own createBaseNode, which repeats these
            // steps. An auto-add chain that leads back to this type would recurse without end.
            for (BaseTypeNode autoAdd : _autoAddTypes)
                node.add(autoAdd.createBaseNode());
            finishCreateNode(node);
            return node;
        }
        catch (ReflectiveOperationException ex)
        {
            // If Util.impossible returns, the caller gets null.
            Util.impossible("Cannot create a node of " + this + " class: " + cls, ex); //$NON-NLS-1$ //$NON-NLS-2$
            return null;
        }
    }

    /** Called on each new node once its automatic children are in */
    public void finishCreateNode(BaseNode node)
    {
    }

    public BaseNode createBaseNode()
    {
        return createBaseNode(0);
    }

    /** A new node; factoryType selects the class when the type has a factory (0: its default). */
    public BaseNode createBaseNode(int factoryType)
    {
        Class cls = getNodeClass(factoryType);
        // A null class still goes on to createNode.
        if (cls == null)
            Util.impossible("No node class for " + this); //$NON-NLS-1$
        return createNode(cls);
    }

    public BaseNode createNode()
    {
        return createBaseNode();
    }

    public BaseNode createNode(int factoryType)
    {
        return createBaseNode(factoryType);
    }

    /** A new node with the name, appended to the parent's children (a null parent: a new root) */
    public BaseNode createNode(BaseNode parent, String name)
    {
        BaseNodeImpl node = (BaseNodeImpl)createBaseNode();
        // The name is written straight into the field. A null name keeps whatever name creation
        // gave, such as the initial name.
        if (name != null)
            node._name = name;
        // Without a parent, the node is neither inserted nor told it was created.
        if (parent != null)
        {
            node.nodeInsert(parent, null, -1);
            node.created(null);
        }
        return node;
    }

    /** A new node appended to the parent through an action, added to the composite if given */
    public BaseNode createNode(BaseNode parent, IBaseTree tree, TreeActionComposite cAction)
    {
        // The action has already run when it is added to the composite, so the returned node is
        // already in the tree.
        TreeAction action = createChildNode(tree, parent, null, 0);
        if (cAction != null)
            cAction.add(action);
        return action.getNewNode();
    }

    /** The (not yet done) action that appends a new node of this type to the parent */
    public TreeAction createNodeAction(BaseNode parent, IBaseTree tree, String label)
    {
        // A CREATE_NODE action targeted at the parent. An insert location of -1 is the appending
        // position that createChildNode relies on.
        TreeAction action = _runtime.createTreeAction(label, TreeAction.CREATE_NODE, tree);
        action.setTargetNode(parent);
        action.setNewNodeType(this);
        action.setInsertLocation(-1);
        return action;
    }

    /** Appends a new node with the name (null: the initial name) to the parent; the action is done. */
    public TreeAction createChildNode(IBaseTree tree, BaseNode parent, String name, int options)
    {
        // Uses the name of the CREATE_NODE action type as its label. doAction(false) runs it at
        // once.
        TreeAction action = createNodeAction(parent, tree, TreeAction.typeName(TreeAction.CREATE_NODE));
        action.setNewName(name);
        action.doAction(false);
        return action;
    }

    /** The file of a main node at the path, relative to this type's folder in the project (null: the current one) */
    public IFile getMainNodeFile(IProject project, IPath path)
    {
        // A null project means the runtime's current project.
        if (project == null)
            project = _runtime.getCurrentProject();
        IFolder folder = ResourceHelper.getProjectFolder(project, _repositoryType, _runtime);
        // The path stays relative to the type folder and gains the extension. For example,
        // "orders/A" gives the file "orders/A.xml" in that folder.
        return folder.getFile(new Path(addExtension(path.toString())));
    }

    public BaseMainNode createMainNode(IProject project, Path path)
    {
        return createMainNode(project, path, true);
    }

    /**
     * A new main node stored at the path, relative to this type's folder in the project; it is
     * saved at once, and shown when asked and an editor is there.
     */
    public BaseMainNode createMainNode(IProject project, Path path, boolean show)
    {
        // Passing a null class makes the node come from createBaseNode, so the factory or the
        // fixed node class decides.
        return createMainNode(project, getMainNodeFile(project, path), null, show);
    }

    public BaseMainNode createMainNode(IProject project, Path path, Class cls,
       TreeActionComposite cAction)
    {
        IFile file = getMainNodeFile(project, path);
        // The action gets a project-relative path and uses the file name as its label.
        TreeAction action = createMainNodeAction(project, file.getProjectRelativePath(), cls,
           file.getName(), null);
        // The composite receives the action before it runs.
        if (cAction != null)
            cAction.add(action);
        action.doAction(false);
        return (BaseMainNode)action.getNewNode();
    }

    protected BaseMainNode createMainNode(IProject project, IFile file, Class cls, boolean show)
    {
        // A null class falls back to the type's own class choice.
        BaseNodeImpl node = (BaseNodeImpl)(cls == null ? createBaseNode() : createNode(cls));
        // The node's name is the file name with its extension, for example "A.xml".
        node._name = file.getName();
        try
        {
            // A failure here is passed to Util.impossible. If that returns, the node is still
            // returned without being set up.
            _runtime.setupMainNode(file, (BaseMainNode)node, 0);
        }
        catch (CoreException ex)
        {
            Util.impossible("Cannot create " + file, ex); //$NON-NLS-1$
        }
        if (show && getEditor() != null)
            getEditor().showNode(node, 0);
        return (BaseMainNode)node;
    }

    /**
     * The (not yet done) action that creates a main node stored at the project relative path
     * (the extension is added when missing).
     */
    public TreeAction createMainNodeAction(IProject project, IPath path, Class cls, String label,
       IBaseTree tree)
    {
        // With no label given, the label is "Create".
        TreeAction action = _runtime.createTreeAction(label == null ? "Create" : label, //$NON-NLS-1$
           TreeAction.CREATE_MAIN_NODE, tree);
        // Targeting this type is what lets the CREATE_MAIN_NODE case of doAction below build the
        // node.
        action.setTargetNode(this);
        action.setNewNodeType(this);
        action.setNodeClass(cls);
        // Splits the path into its folder and its last segment. For example, "Orders/A" gives the
        // folder "Orders" and the name "A.xml".
        action.setFolder(project.getFolder(path.removeLastSegments(1)));
        action.setNewName(addExtension(path.lastSegment()));
        return action;
    }

    /** The same, for a workspace full path */
    public TreeActionCommon createMainNodeAction(IPath fullPath, Class cls, String name,
       String label) throws PasteException
    {
        // For example, the full path "/Proj/Orders" with the name "A" gives the project "Proj" and
        // the relative path "Orders/A".
        IPath path = fullPath.append(name);
        IProject project = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot()
           .getProject(path.segment(0));
        return createMainNodeAction(project, path.removeFirstSegments(1), cls, label, null);
    }

    /** Creates and removes main nodes and folders for the actions targeted at this type. */
    @Override
    public void doAction(TreeAction action)
    {
        try
        {
            switch (action.getAction())
            {
            case TreeAction.CREATE_MAIN_NODE:
            {
                IFile file = action.getFolder().getFile(action.getNewName());
                BaseMainNode node = (BaseMainNode)action.getNewNode();
                // On the first run the action has no node yet, so one is built and stored in it.
                // On a redo the stored node is set up again at the file and told it was recreated,
                // so the same node object survives undo and redo.
                if (node == null)
                {
                    node = createMainNode(file.getProject(), file, action.getNodeClass(), false);
                    action.setNewNode(node);
                    ((BaseNodeImpl)node).created(action);
                }
                else
                {
                    _runtime.setupMainNode(file, node, 0);
                    ((BaseNodeImpl)node).recreated();
                }
                break;
            }
            case TreeAction.CREATE_FOLDER:
                // Creating the folder goes through ResourceHelper with this type.
                ResourceHelper.createFolder(action.getFolder(), this);
                break;
            default:
                super.doAction(action);
            }
        }
        catch (CoreException ex)
        {
            // doAction declares no checked exceptions, so resource failures leave as an unchecked
            // PasteException.
            throw new PasteException(ex);
        }
    }

    @Override
    public void undoAction(TreeAction action)
    {
        try
        {
            switch (action.getAction())
            {
            case TreeAction.CREATE_MAIN_NODE:
            {
                BaseMainNode node = (BaseMainNode)action.getNewNode();
                IFile file = node.getResource();
                // The runtime forgets the node before its file is deleted. A missing or absent
                // file only skips the deletion.
                _runtime.forgetMainNode(node);
                if (file != null && file.exists())
                    file.delete(true, null);
                break;
            }
            case TreeAction.CREATE_FOLDER:
                // The folder is only removed while it is still empty, so undo leaves alone a
                // folder that has gained members since.
                if (action.getFolder().exists() && action.getFolder().members().length == 0)
                    action.getFolder().delete(true, null);
                break;
            default:
                super.undoAction(action);
            }
        }
        catch (CoreException ex)
        {
            throw new PasteException(ex);
        }
    }

    /** Sets the persistent properties a resource of this type needs: its order, 0 if unset. */
    public void setupPersistentProps(IResource resource, boolean isFolder)
    {
        ProjectProperties props = _runtime.getProjectProperties();
        try
        {
            // Only a missing order is written, so an order set earlier is kept. Without project
            // properties, nothing is done.
            if (props != null && props.getPersistentProperty(resource, BaseResourceProperties.ORDER) == null)
                props.setPersistentPropertyNoSave(resource, BaseResourceProperties.ORDER, "0"); //$NON-NLS-1$
        }
        catch (CoreException ex)
        {
            Util.impossible(ex);
        }
    }

    // ------------------------------------------------------------- related types

    public void addAllowedSubordinateType(BaseTypeNode type)
    {
        // None of these lists checks for duplicates, so adding a type twice lists it twice.
        _allowedSubordinateTypes.add(type);
    }

    public void addAutoAddType(BaseTypeNode type)
    {
        _autoAddTypes.add(type);
    }

    public void addCreateSubordinateType(BaseTypeNode type)
    {
        _createSubordinateTypes.add(type);
    }

    public List<BaseTypeNode> getCreateSubordinateTypes()
    {
        // Returns the list itself, so changes made by callers change this type.
        return _createSubordinateTypes;
    }

    public void addDragType(BaseTypeNode type)
    {
        _dragTypes.add(type);
    }

    // ------------------------------------------------------------- settings

    public int getCapCategory()
    {
        return _capCategory;
    }

    public void setCapCategory(int capCategory)
    {
        _capCategory = capCategory;
    }

    public Object getGuiHandler()
    {
        return _guiHandler;
    }

    public String getInitialNodeName()
    {
        return _initialNodeName;
    }

    public void setInitialNodeName(String name)
    {
        _initialNodeName = name;
    }

    public void setNodeNameForDisplay(String name)
    {
        _nodeNameForDisplay = name;
    }

    public String getRepositoryType()
    {
        return _repositoryType;
    }

    public void setRepositoryType(String repositoryType)
    {
        _repositoryType = repositoryType;
    }

    public void setIconName(String iconName)
    {
        _iconName = iconName;
    }

    public void setIconNumber(int iconNumber)
    {
        _iconNumber = iconNumber;
    }

    public void setNewIconNumber(int iconNumber)
    {
        _newIconNumber = iconNumber;
    }

    public void setEditorId(String editorId)
    {
        _editorId = editorId;
    }

    public void setEditorIdProvider(EditorIdProvider provider)
    {
        _editorIdProvider = provider;
    }

    public void setNewWizardCommandId(String id)
    {
        _newWizardCommandId = id;
    }

    public boolean isAllowCut()
    {
        return _allowCut;
    }

    @Override
    public boolean isAskPropertiesOnAdd()
    {
        return _askPropertiesOnAdd;
    }

    public boolean isChildrenMustBeUnique()
    {
        return _childrenMustBeUnique;
    }

    public boolean isExportClassName()
    {
        return _exportClassName;
    }

    public boolean isRetainDeletedNodes()
    {
        return _retainDeletedNodes;
    }

    public boolean isSaveOnPropModification()
    {
        return _saveOnPropModification;
    }

    public void setAllowCopy(boolean b)
    {
        _allowCopy = b;
    }

    public void setAllowCut(boolean b)
    {
        _allowCut = b;
    }

    public void setAllowDelete(boolean b)
    {
        _allowDelete = b;
    }

    public void setAllowPaste(boolean b)
    {
        _allowPaste = b;
    }

    public void setAllowOpen(boolean b)
    {
        _allowOpen = b;
    }

    public void setAllowProperties(boolean b)
    {
        _allowProperties = b;
    }

    public void setAllowReports(boolean b)
    {
        _allowReports = b;
    }

    public void setAllowValidate(boolean b)
    {
        _allowValidate = b;
    }

    public void setAllowExportCsv(boolean b)
    {
        _allowExportCsv = b;
    }

    public void setAllowExportCsvDiff(boolean b)
    {
        _allowExportCsvDiff = b;
    }

    public void setAllowExportXml(boolean b)
    {
        _allowExportXml = b;
    }

    public void setAllowObjectCompression(boolean b)
    {
        _allowObjectCompression = b;
    }

    public void setAskPropertiesOnAdd(boolean b)
    {
        _askPropertiesOnAdd = b;
    }

    public void setAutoSetMainNode(boolean b)
    {
        _autoSetMainNode = b;
    }

    public void setChildrenMustBeUnique(boolean b)
    {
        _childrenMustBeUnique = b;
    }

    public void setChildrenOrdered(boolean b)
    {
        _childrenOrdered = b;
    }

    public void setExportClassName(boolean b)
    {
        _exportClassName = b;
    }

    public void setHasMainNode(boolean b)
    {
        _hasMainNode = b;
    }

    public void setInvisible(boolean b)
    {
        _invisible = b;
    }

    public void setIsFolder(boolean b)
    {
        _isFolder = b;
    }

    public void setLoadNodeOnSelection(boolean b)
    {
        _loadNodeOnSelection = b;
    }

    public void setMainNode(boolean b)
    {
        _mainNode = b;
    }

    public void setOpenOnExpand(boolean b)
    {
        _openOnExpand = b;
    }

    public void setRetainDeletedNodes(boolean b)
    {
        _retainDeletedNodes = b;
    }

    public void setSaveOnPropModification(boolean b)
    {
        _saveOnPropModification = b;
    }

    public void setSearchObject(boolean b)
    {
        _searchObject = b;
    }

    public void setStoredInRepository(boolean b)
    {
        _storedInRepository = b;
    }

    public void setTypeNameInProperties(boolean b)
    {
        _typeNameInProperties = b;
    }
}
