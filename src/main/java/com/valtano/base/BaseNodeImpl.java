package com.valtano.base;

import com.valtano.util.Util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation of every node: a type, a parent, an ordered list of children, a name, a
 * description and user properties. A node whose type retains deleted nodes keeps a deleted child
 * in its list, marked deleted; such children count among "all" children but not among the
 * children. A main node (one that implements {@link BaseMainNode}) also has a repository file,
 * a dirty flag and an incarnation that grows with each modification of its tree.
 */
public class BaseNodeImpl implements BaseNode, Cloneable
{
    private static final Logger _log = LoggerFactory.getLogger(BaseNodeImpl.class);

    private static final int CURRENT_VERSION = 1;

    protected BaseTypeNode _type;

    protected BaseNode _parent;

    /** All children, including deleted ones kept by the type; null when there are none */
    protected List _children;

    protected String _name;

    protected String _description;

    protected boolean _deleted;

    protected Map<String, String> _userProps;

    protected UserPropertyDescriptor[] _userPropDescs;

    // Main node state

    protected ReposDelegate _reposDelegate;

    protected IProject _projectNode;

    protected boolean _dirty;

    protected boolean _ignoreSetDirty;

    protected boolean _saved;

    protected boolean _importing;

    protected int _incarnation;

    public BaseNodeImpl()
    {
    }

    public BaseNodeImpl(BaseTypeNode type)
    {
        _type = type;
        if (this instanceof BaseMainNode)
            _reposDelegate = new ReposDelegate();
    }

    /** Sets the state of a new node; called when a node is made and before it is imported. */
    public void initNodeState()
    {
    }

    // ---------------------------------------------------------------- type and runtime

    @Override
    public BaseTypeNode getBaseTypeNode()
    {
        return _type;
    }

    public void setBaseTypeNode(BaseTypeNode type)
    {
        _type = type;
    }

    @Override
    public BaseTypeNode getBaseTypeNode(ImportExportContext context)
    {
        return getBaseTypeNode();
    }

    @Override
    public int getTypeNumber()
    {
        return _type == null ? 0 : _type.getTypeNumber();
    }

    @Override
    public AppRuntime getRuntime()
    {
        return _type == null ? null : _type.getRuntime();
    }

    @Override
    public BaseTypeNode findType(int typeNumber)
    {
        return getRuntime().getType(typeNumber);
    }

    public AppEditor getEditor()
    {
        AppRuntime runtime = getRuntime();
        return runtime == null ? null : runtime.getEditor();
    }

    public AppEditorApi getAppEditorApi()
    {
        return getRuntime().getEditorApi();
    }

    public DependencyManager getDependencyManager()
    {
        AppEditor editor = getEditor();
        return editor == null ? null : editor.getDependencyManager();
    }

    /** The tree view showing this node; none without a user interface */
    @Override
    public IBaseTree getTree()
    {
        return null;
    }

    public IDeltaListener getListener()
    {
        return IDeltaListener.NONE;
    }

    // ---------------------------------------------------------------- names

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public void setName(String name)
    {
        if (java.util.Objects.equals(name, _name))
            return;
        if (_parent != null && _type != null && _parent.getBaseTypeNode() != null
           && _parent.getBaseTypeNode().isChildrenMustBeUnique())
        {
            BaseNode other = _parent.findChildByName(name);
            if (other != null && other != this)
                throw new InvalidNameException(org.eclipse.osgi.util.NLS.bind(Messages.BaseNodeImpl_NameUsed, name), 0);
        }
        _name = name;
        modified(0);
    }

    /** The name without a namespace prefix */
    @Override
    public String getLocalName()
    {
        String name = getName();
        return name == null ? null : name.substring(name.indexOf(':') + 1);
    }

    @Override
    public String getUserName()
    {
        return getName();
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public void setDescription(String description)
    {
        _description = description;
        modified(0);
    }

    /** Whether the user is asked for the properties of a node of this type when it is added */
    @Override
    public boolean isAskPropertiesOnAdd()
    {
        return _type != null && _type.isAskPropertiesOnAdd();
    }

    /** The subtree as indented lines, for tracing */
    public String dumpToTree()
    {
        StringBuilder sb = new StringBuilder();
        dumpToTree(sb, 0);
        return sb.toString();
    }

    protected void dumpToTree(StringBuilder sb, int depth)
    {
        sb.append(Util.indent(depth)).append(this).append('\n');
        for (Object child : liveChildren())
        {
            if (child instanceof BaseNodeImpl)
                ((BaseNodeImpl)child).dumpToTree(sb, depth + 1);
        }
    }

    public String getHelpId()
    {
        return null;
    }

    public String treeDisplayString()
    {
        return getName();
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** Nodes sort by their string form; null sorts after any node. */
    @Override
    public int compareTo(Object other)
    {
        return other == null ? -1 : toString().compareTo(other.toString());
    }

    /** Removes the backslash escapes of the given characters, for example "a\,b" to "a,b". */
    public static String unescape(String value, String chars)
    {
        if (value == null || value.indexOf('\\') < 0)
            return value;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length() && chars.indexOf(value.charAt(i + 1)) >= 0)
                c = value.charAt(++i);
            sb.append(c);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- children

    /** The children that are not deleted: the list itself when none is deleted. */
    protected List liveChildren()
    {
        if (_children == null)
            return Collections.EMPTY_LIST;
        for (Object child : _children)
        {
            if (((BaseNode)child).isDeleted())
            {
                List live = new ArrayList(_children.size());
                for (Object c : _children)
                {
                    if (!((BaseNode)c).isDeleted())
                        live.add(c);
                }
                return live;
            }
        }
        return _children;
    }

    @Override
    public Iterator children()
    {
        List live = liveChildren();
        if (live == _children)
            return _children.iterator();
        return Collections.unmodifiableList(live).iterator();
    }

    @Override
    public List<BaseNode> childrenList()
    {
        return new ArrayList<BaseNode>(liveChildren());
    }

    public Object[] getChildren()
    {
        return liveChildren().toArray();
    }

    @Override
    public BaseNode getChildAt(int index)
    {
        // Past the last child there is none: callers test for null
        List live = liveChildren();
        return index < live.size() ? (BaseNode)live.get(index) : null;
    }

    @Override
    public int getChildCount()
    {
        return liveChildren().size();
    }

    public BaseNode getAllChildAt(int index)
    {
        return (BaseNode)_children.get(index);
    }

    @Override
    public int getAllChildCount()
    {
        return _children == null ? 0 : _children.size();
    }

    @Override
    public ImportExportObject getAllChildAtIE(int index)
    {
        return getAllChildAt(index);
    }

    @Override
    public ImportExportObject getChildAtIE(int index)
    {
        return getChildAt(index);
    }

    @Override
    public BaseNode getReadOnlyChildAt(int index)
    {
        return getChildAt(index);
    }

    @Override
    public int getReadOnlyChildCount()
    {
        return getChildCount();
    }

    public List getReadOnlyChildren()
    {
        return childrenList();
    }

    @Override
    public List getVisibleChildren()
    {
        List list = new ArrayList();
        for (Object child : liveChildren())
        {
            if (((BaseNode)child).isVisible())
                list.add(child);
        }
        return list;
    }

    @Override
    public List getReadOnlyVisibleChildren()
    {
        return getVisibleChildren();
    }

    @Override
    public boolean isVisible()
    {
        return true;
    }

    /** This node when visible, else the first visible node among its descendants */
    @Override
    public BaseNode getFirstVisible()
    {
        if (isVisible())
            return this;
        for (Object child : liveChildren())
        {
            BaseNode visible = ((BaseNode)child).getFirstVisible();
            if (visible != null)
                return visible;
        }
        return null;
    }

    @Override
    public int getIndex(BaseNode child)
    {
        return liveChildren().indexOf(child);
    }

    @Override
    public int getPositionInParent()
    {
        return _parent == null ? -1 : _parent.getIndex(this);
    }

    @Override
    public BaseNode getParentBaseNode()
    {
        return _parent;
    }

    public void setParent(BaseNode parent)
    {
        _parent = parent;
    }

    @Override
    public boolean isRoot()
    {
        return _parent == null;
    }

    @Override
    public BaseNode getRoot()
    {
        BaseNode node = this;
        while (node.getParentBaseNode() != null)
            node = node.getParentBaseNode();
        return node;
    }

    /** True when node is this node or below it (the code generator's loop contexts cover their own element) */
    @Override
    public boolean isAncestorOf(BaseNode node)
    {
        for (BaseNode n = node; n != null; n = n.getParentBaseNode())
        {
            if (n == this)
                return true;
        }
        return false;
    }

    @Override
    public boolean isFollowingSibling(BaseNode node)
    {
        return node != null && _parent != null && node.getParentBaseNode() == _parent
            && _parent.getIndex(node) < getPositionInParent();
    }

    /** The nearest node that is this node or an ancestor of it and also other or an ancestor of other; null if none */
    @Override
    public BaseNode getSharedAncestor(BaseNode other)
    {
        for (BaseNode anc = this; anc != null; anc = anc.getParentBaseNode())
        {
            if (anc == other || anc.isAncestorOf(other))
                return anc;
        }
        return null;
    }

    /** Appends the child without marking anything modified (for building and import). */
    public void add(BaseNode child)
    {
        insert(child, -1);
    }

    /** Puts the child at the index among all children, -1 for the end, without marking modified. */
    public void insert(BaseNode child, int index)
    {
        if (_children == null)
            _children = new ArrayList();
        if (index < 0 || index > _children.size())
            _children.add(child);
        else
            _children.add(index, child);
        if (child instanceof BaseNodeImpl)
            ((BaseNodeImpl)child)._parent = this;
    }

    /** Takes the child out of the list of children, without marking modified. */
    public void remove(BaseNode child)
    {
        if (_children != null && _children.remove(child) && child instanceof BaseNodeImpl)
            ((BaseNodeImpl)child)._parent = null;
    }

    public void removeAllChildren()
    {
        if (_children == null)
            return;
        for (Object child : _children)
        {
            if (child instanceof BaseNodeImpl)
                ((BaseNodeImpl)child)._parent = null;
        }
        _children = null;
    }

    @Override
    public void removeFromParent()
    {
        if (_parent instanceof BaseNodeImpl)
            ((BaseNodeImpl)_parent).remove(this);
        _parent = null;
    }

    /** The position among all children of the parent where a live position falls. */
    protected int allIndexOf(int liveIndex)
    {
        List live = liveChildren();
        if (liveIndex < 0 || liveIndex >= live.size())
            return -1;
        return _children.indexOf(live.get(liveIndex));
    }

    @Override
    public void move(int newPosition)
    {
        BaseNodeImpl parent = (BaseNodeImpl)_parent;
        if (parent == null)
            return;
        int index = parent.allIndexOf(newPosition);
        parent._children.remove(this);
        if (index < 0 || index > parent._children.size())
            parent._children.add(this);
        else
            parent._children.add(index, this);
        modified(0);
    }

    @Override
    public BaseNode findChildByName(String name)
    {
        for (Object child : liveChildren())
        {
            if (java.util.Objects.equals(name, ((BaseNode)child).getName()))
                return (BaseNode)child;
        }
        return null;
    }

    @Override
    public BaseNode findChildByType(int typeNumber)
    {
        for (Object child : liveChildren())
        {
            if (((BaseNode)child).getTypeNumber() == typeNumber)
                return (BaseNode)child;
        }
        return null;
    }

    @Override
    public BaseNode findChildByType(BaseTypeNode type)
    {
        return type == null ? null : findChildByType(type.getTypeNumber());
    }

    /**
     * Finds a node by a path of names separated by '/', from the children of this node. A first
     * name that is this node's names this node: always after a leading '/' ("/order/a" on order),
     * else when no child has that name ("Transaction-856/Loop-HL" on Transaction-856). A name may
     * end in "[n]", the n-th child (1 based) of that name.
     */
    @Override
    public BaseNode findChildByPath(String path)
    {
        return findChildByPath(path, false);
    }

    /** The same; readOnly looks through the read-only children (those an inheriting node shows). */
    @Override
    public BaseNode findChildByPath(String path, boolean readOnly)
    {
        if (path == null)
            return null;
        List<String> names = PathUtils.getPathAsList(path);
        int start = 0;
        if (!names.isEmpty() && java.util.Objects.equals(stripIndex(names.get(0)), getName())
            && (path.startsWith("/") || findNamedChild(this, names.get(0), readOnly) == null)) //$NON-NLS-1$
            start = 1;
        BaseNode node = this;
        for (int i = start; i < names.size() && node != null; i++)
            node = findNamedChild(node, names.get(i), readOnly);
        return node;
    }

    @Override
    public BaseNode findChildByNameReadOnly(String name)
    {
        return findNamedChild(this, name, true);
    }

    protected static String stripIndex(String name)
    {
        int bracket = name.endsWith("]") ? name.lastIndexOf('[') : -1; //$NON-NLS-1$
        return bracket > 0 ? name.substring(0, bracket) : name;
    }

    protected static BaseNode findNamedChild(BaseNode node, String name, boolean readOnly)
    {
        String base = stripIndex(name);
        int wanted = 1;
        if (base.length() < name.length())
            wanted = Integer.parseInt(name.substring(base.length() + 1, name.length() - 1));
        int len = readOnly ? node.getReadOnlyChildCount() : node.getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = readOnly ? node.getReadOnlyChildAt(i) : node.getChildAt(i);
            if (base.equals(child.getName()) && --wanted == 0)
                return child;
        }
        return null;
    }

    // ---------------------------------------------------------------- paths

    /** Appends "[n]" when an earlier sibling has the same name; n counts this node (1 based). */
    @Override
    public void appendNodeIndex(StringBuffer path, char openBracket, char closeBracket)
    {
        if (_parent == null)
            return;
        int index = 1;
        int len = _parent.getChildCount();
        for (int i = 0; i < len; i++)
        {
            BaseNode child = _parent.getChildAt(i);
            if (child == this)
                break;
            if (java.util.Objects.equals(child.getName(), getName()))
                index++;
        }
        if (index > 1)
            path.append(openBracket).append(index).append(closeBracket);
    }

    protected void appendPath(StringBuffer sb, BaseNode ancestor, char separator)
    {
        if (this == ancestor)
            return;
        if (_parent != null)
        {
            if (_parent instanceof BaseNodeImpl)
                ((BaseNodeImpl)_parent).appendPath(sb, ancestor, separator);
            else
                sb.append(_parent.getPathToAncestor(ancestor));
        }
        sb.append(separator).append(getName());
        appendNodeIndex(sb, '[', ']');
    }

    @Override
    public String getPathToRoot()
    {
        return getPathToRoot(SEPARATOR);
    }

    @Override
    public String getPathToRoot(char separator)
    {
        StringBuffer sb = new StringBuffer();
        appendPath(sb, null, separator);
        return sb.toString();
    }

    /** The path from below the ancestor (excluded; empty when this is the ancestor) down to this node. */
    @Override
    public String getPathToAncestor(BaseNode ancestor)
    {
        StringBuffer sb = new StringBuffer();
        appendPath(sb, ancestor, SEPARATOR);
        return sb.toString();
    }

    @Override
    public String getIdentifyingPath()
    {
        if (this instanceof BaseMainNode && getResource() != null)
            return getResource().getProjectRelativePath().toString();
        return getPathToRoot();
    }

    /** The workspace path of the main node's file, followed by this node's identifying path. */
    @Override
    public String getFullIdentifyingPath()
    {
        BaseMainNode main = getMainNode();
        IFile file = main == null ? null : main.getResource();
        if (main == this || file == null)
            return file == null ? getIdentifyingPath() : file.getFullPath().toString();
        return file.getFullPath().toString() + getIdentifyingPath();
    }

    /** The XPath of this node from the ancestor (not included), through visible nodes only */
    @Override
    public List getVisibleXpathListToAncestor(BaseNode ancestor, Map nsNodeMap, int options)
    {
        return getVisibleXpathListToAncestor(ancestor, nsNodeMap, options, null);
    }

    @Override
    public List getVisibleXpathListToAncestor(BaseNode ancestor, Map nsNodeMap, int options,
       Object qualifier)
    {
        StringBuilder sb = new StringBuilder();
        for (BaseNode n = this; n != null && n != ancestor; n = n.getParentBaseNode())
        {
            if (!n.isVisible())
                continue;
            // The qualifier lists the elements told apart by their index in it; -1 for the others
            int qualInd = qualifier instanceof List ? ((List)qualifier).indexOf(n) : -1;
            String step = n.getXpathName(nsNodeMap, options, qualInd);
            if (step != null)
                sb.insert(0, SEPARATOR + step);
        }
        return Collections.singletonList(sb.toString());
    }

    /** The step naming this node in an XPath (element types refine it with namespaces and options) */
    @Override
    public String getXpathName(Map nsNodeMap, int options, int qualifyingIndexOffset)
    {
        return getName();
    }

    /** The path through the visible nodes from the root down to this one, each name with its index among same-named siblings */
    @Override
    public String getVisiblePath()
    {
        StringBuffer sb = new StringBuffer();
        TreePath tp = getVisibleTreePathToRoot();
        for (int i = 0; i < tp.getPathCount(); i++)
        {
            BaseNodeImpl n = (BaseNodeImpl)tp.getPathComponent(i);
            sb.append(SEPARATOR).append(n.getName());
            n.appendNodeIndex(sb, '[', ']');
        }
        return sb.toString();
    }

    protected TreePath makeTreePath(BaseNode ancestor, boolean visibleOnly)
    {
        List<BaseNode> nodes = new ArrayList<BaseNode>();
        for (BaseNode n = this; n != null && n != ancestor; n = n.getParentBaseNode())
        {
            if (!visibleOnly || n.isVisible() || n == this)
                nodes.add(0, n);
        }
        return new TreePath(nodes.toArray(new BaseNode[nodes.size()]), 0, nodes.size());
    }

    @Override
    public TreePath getTreePathToRoot()
    {
        return makeTreePath(null, false);
    }

    /** The path from below the ancestor (excluded; empty when this is the ancestor) down to this node */
    public TreePath getTreePathToAncestor(BaseNode ancestor)
    {
        return makeTreePath(ancestor, false);
    }

    @Override
    public TreePath getVisibleTreePathToRoot()
    {
        return makeTreePath(null, true);
    }

    // ---------------------------------------------------------------- main node

    @Override
    public BaseMainNode getMainNode()
    {
        BaseNode root = getRoot();
        return root instanceof BaseMainNode ? (BaseMainNode)root : null;
    }

    @Override
    public ReposDelegate getReposDelegate()
    {
        return _reposDelegate;
    }

    public void setReposDelegate(ReposDelegate delegate)
    {
        _reposDelegate = delegate;
    }

    @Override
    public boolean isReposNode()
    {
        return this instanceof BaseMainNode;
    }

    @Override
    public IFile getResource()
    {
        if (_reposDelegate != null)
            return _reposDelegate.getResource();
        BaseMainNode main = getMainNode();
        return main == null || main == this ? null : main.getResource();
    }

    @Override
    public IProject getProjectNode()
    {
        if (_projectNode != null)
            return _projectNode;
        IFile file = getResource();
        if (file != null)
            return file.getProject();
        BaseMainNode main = getMainNode();
        return main == null || main == this ? null : main.getProjectNode();
    }

    public void setProjectNode(IProject project)
    {
        _projectNode = project;
    }

    /** The main node of the same path in this node's project, for a reference copied from another. */
    public BaseMainNode fixReferenceForThisProject(BaseMainNode node)
    {
        if (node == null || node.getResource() == null || getProjectNode() == null
           || getProjectNode().equals(node.getProjectNode()))
            return node;
        BaseMainNode fixed = getRuntime().findMainNode(
           getProjectNode().getFile(node.getResource().getProjectRelativePath()));
        return fixed == null ? node : fixed;
    }

    // ---------------------------------------------------------------- modification

    public int getIncarnation()
    {
        BaseMainNode main = getMainNode();
        if (main instanceof BaseNodeImpl && main != this)
            return ((BaseNodeImpl)main).getIncarnation();
        return _incarnation;
    }

    /**
     * Records a modification of this node: the main node's incarnation grows and, unless dirty
     * marking is suspended, the main node becomes dirty (and is saved when a deferred save mode
     * ends). Subclasses hook in with modifiedSubclass.
     */
    @Override
    public void modified(int options)
    {
        modifiedSubclass(options);
        BaseMainNode main = getMainNode();
        if (main instanceof BaseNodeImpl)
        {
            BaseNodeImpl mainImpl = (BaseNodeImpl)main;
            mainImpl._incarnation++;
            if (!mainImpl._ignoreSetDirty)
            {
                main.setDirty(true);
                // In deferred save mode the runtime saves every modified main node when the mode ends
                AppRuntime runtime = mainImpl.getRuntime();
                if (runtime != null && runtime.isDeferredSaveMode())
                    runtime.deferSave(main);
            }
        }
    }

    protected void modifiedSubclass(int options)
    {
    }

    /** Marks modified, and saves the main node now when no editor is there to save it later. */
    @Override
    public void modifiedAndConditionalSave()
    {
        modified(0);
        BaseMainNode main = getMainNode();
        if (main != null && getRuntime() != null && !getRuntime().hasGui())
            main.doSave(0);
    }

    public boolean isDirty()
    {
        BaseMainNode main = getMainNode();
        if (main instanceof BaseNodeImpl && main != this)
            return ((BaseNodeImpl)main).isDirty();
        return _dirty;
    }

    public void setDirty(boolean dirty)
    {
        if (_dirty == dirty)
            return;
        _dirty = dirty;
        DirtyListener listener = getRuntime() == null ? null : getRuntime().getDirtyListener();
        if (listener != null)
            listener.setDirty(this, dirty);
    }

    protected BaseNodeImpl dirtyOwner()
    {
        BaseMainNode main = getMainNode();
        return main instanceof BaseNodeImpl ? (BaseNodeImpl)main : this;
    }

    @Override
    public boolean isIgnoreSetDirty()
    {
        return dirtyOwner()._ignoreSetDirty;
    }

    /** Suspends dirty marking; returns the previous setting for endIgnoreSetDirty. */
    @Override
    public boolean startIgnoreSetDirty()
    {
        BaseNodeImpl owner = dirtyOwner();
        boolean prev = owner._ignoreSetDirty;
        owner._ignoreSetDirty = true;
        return prev;
    }

    @Override
    public void endIgnoreSetDirty(boolean prevIgnore)
    {
        dirtyOwner()._ignoreSetDirty = prevIgnore;
    }

    public boolean isSaved()
    {
        return _saved;
    }

    public void setSaved(boolean saved)
    {
        _saved = saved;
    }

    public boolean isImporting()
    {
        return _importing;
    }

    /** The node's look changed: views showing it are refreshed (modified calls this, so it must not mark) */
    @Override
    public void treeCellModified()
    {
        fireRefresh();
    }

    public void fireRefresh()
    {
        AppEditor editor = getEditor();
        if (editor != null && !getRuntime().isSuppressGuiUpdate() && getMainNode() != null)
            editor.refreshMainNode(getMainNode());
    }

    @Override
    public void fireAdd(int index)
    {
        fireRefresh();
    }

    public void referencedNodeModified(IFile modifiedFile)
    {
    }

    /** A referenced file moved; true when this node changed because of it. */
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        return false;
    }

    /** Adds the main nodes this node refers to; with recurse, those of its children as well. */
    public void getReferencedNodes(Set nodes, boolean recurse)
    {
        if (!recurse)
            return;
        for (Object child : liveChildren())
        {
            if (child instanceof BaseNodeImpl)
                ((BaseNodeImpl)child).getReferencedNodes(nodes, recurse);
        }
    }

    // ---------------------------------------------------------------- lifecycle hooks

    /** Called once the node has been made by a tree action. */
    public void created(TreeActionCommon cAction)
    {
    }

    /** Called when a node is put back by undo. */
    public void recreated()
    {
    }

    public void beforeDelete(TreeActionCommon cAction)
    {
    }

    public void afterDelete(BaseNode parent, TreeActionCommon cAction)
    {
    }

    protected void beforeSave()
    {
    }

    protected void afterSave()
    {
    }

    /** The node is being opened in an editor. */
    public void doOpen()
    {
    }

    public void uiOpen()
    {
        doOpen();
        AppEditor editor = getEditor();
        if (editor != null)
            editor.showNode(this, 0);
    }

    public boolean derivedSetOrigNode(BaseNode origNode, boolean recurse, int options,
       CompareTreesContext context)
    {
        return false;
    }

    @Override
    public void uiExpand(IBaseTree tree, int options)
    {
        if (tree != null)
            tree.expandNode(this);
    }

    // ---------------------------------------------------------------- validation

    public void doValidate(int options, BaseExecutionStatus results)
    {
    }

    /** Validates the node and, with a user interface, shows the results. */
    public void uiValidate(int options)
    {
        BaseExecutionStatus results = getRuntime().createExecutionStatus();
        doValidate(options, results);
        AppEditor editor = getEditor();
        if (editor != null && getRuntime().hasGui() && !getRuntime().isSuppressGuiUpdate())
            editor.showResultsView(results);
    }

    /** Validates the node with the options and the extra option bits (2: an explicit validation) */
    public void uiValidate(int options, BaseNode node, int moreOptions)
    {
        ((BaseNodeImpl)node).uiValidate(options | moreOptions);
    }

    // ---------------------------------------------------------------- saving

    /** Saves the main node when it is dirty. */
    public void uiSave()
    {
        BaseMainNode main = getMainNode();
        if (main != null && main.isDirty())
            main.doSave(0);
    }

    /**
     * Writes the main node to its file; in deferred save mode the runtime writes it when the mode
     * ends.
     */
    public void doSave(int options)
    {
        BaseMainNode main = getMainNode();
        if (main != this)
        {
            if (main != null)
                main.doSave(options);
            return;
        }
        // A main node without a repository delegate (a rep's generated namespace container) has no file
        if (_reposDelegate == null)
            return;
        AppRuntime runtime = getRuntime();
        if (!runtime.isAllowModifications())
        {
            _log.warn("Not saved, modifications are not allowed: {}", this); //$NON-NLS-1$
            return;
        }
        if (runtime.deferSave(main))
            return;
        IFile file = getResource();
        if (file == null)
            Util.impossible("No resource for: " + this); //$NON-NLS-1$
        beforeSave();
        try
        {
            new ImportExportXml(runtime, file).exportFile(this, getTypeName());
        }
        catch (IOException | CoreException ex)
        {
            runtime.showError(org.eclipse.osgi.util.NLS.bind(Messages.AppRuntimeImpl_Saving, file.getFullPath()), ex);
            return;
        }
        setDirty(false);
        _saved = true;
        afterSave();
    }

    /** The element name of the top object of a file: the type's short name, or "node". */
    protected String getTypeName()
    {
        String name = _type == null ? null : _type.getShortName();
        return name == null ? "node" : name; //$NON-NLS-1$
    }

    // ---------------------------------------------------------------- persistence

    /** Whether doExport writes the children */
    public boolean isChildrenExported()
    {
        return true;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportVersion(0, CURRENT_VERSION);
        context.exportPropString(_name, "name"); //$NON-NLS-1$
        context.exportString(_description, "description"); //$NON-NLS-1$
        if (_deleted)
            context.exportPropBoolean(_deleted, "deleted"); //$NON-NLS-1$
        if (_userProps != null)
            context.exportMapOfStrings(_userProps, "userProps"); //$NON-NLS-1$
        if (isChildrenExported() && !context.isPrintable())
            context.exportChildren(this, "children"); //$NON-NLS-1$
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        context.importVersion(0, CURRENT_VERSION);
        _name = context.importPropString("name"); //$NON-NLS-1$
        _deleted = context.importPropBoolean("deleted"); //$NON-NLS-1$
        _userProps = context.importMapOfStrings("userProps", null); //$NON-NLS-1$
        if (this instanceof BaseMainNode)
            _importing = true;
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
    {
        _description = context.importString("description"); //$NON-NLS-1$
        List children = context.importList("children"); //$NON-NLS-1$
        if (children != null)
        {
            for (Object child : children)
                add((BaseNode)child);
        }
    }

    @Override
    public void doImportEnd(ImportExportContext context) throws IOException
    {
        _importing = false;
    }

    /** Writes a line (path, two empty columns, description) and, with recurse, the children's. */
    @Override
    public void exportToCsv(java.io.Writer os, String pathPrefix, boolean recurse) throws IOException
    {
        String path = (pathPrefix == null ? "" : pathPrefix) + getIdentifyingPath(); //$NON-NLS-1$
        os.write(Util.escapeForCsv(path) + ",,," + Util.escapeForCsv(getDescription()) + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        if (recurse)
            doExportKidsToCsv(os, pathPrefix);
    }

    public void doExportKidsToCsv(java.io.Writer os, String pathPrefix) throws IOException
    {
        for (Object child : liveChildren())
            ((BaseNode)child).exportToCsv(os, pathPrefix, true);
    }

    /** This node (and its children) as an indented XML document: an element per node, by name. */
    @Override
    public String exportToPrintableXmlString(boolean exportChildren) throws IOException
    {
        java.io.StringWriter sw = new java.io.StringWriter();
        ImportExportContext context = new ImportExportContext(getRuntime());
        context.setWriter(sw);
        try
        {
            writePrintableXml(context._contentHandler, exportChildren);
        }
        catch (org.xml.sax.SAXException ex)
        {
            throw new IOException(ex);
        }
        return sw.append('\n').toString();
    }

    protected void writePrintableXml(org.xml.sax.ContentHandler ch, boolean exportChildren)
       throws org.xml.sax.SAXException
    {
        String name = getName();
        ch.startElement("", name, name, TreeReader.EMPTY_ATTR); //$NON-NLS-1$
        for (int i = 0; exportChildren && i < getReadOnlyChildCount(); i++)
        {
            BaseNode child = getReadOnlyChildAt(i);
            if (child instanceof BaseNodeImpl)
                ((BaseNodeImpl)child).writePrintableXml(ch, true);
        }
        ch.endElement("", name, name); //$NON-NLS-1$
    }

    // ---------------------------------------------------------------- properties

    protected PropertyDescriptor findPropertyDescriptor(String propName)
    {
        try
        {
            BeanInfo info = Introspector.getBeanInfo(getClass());
            for (PropertyDescriptor pd : info.getPropertyDescriptors())
            {
                if (pd.getName().equals(propName))
                    return pd;
            }
        }
        catch (IntrospectionException ex)
        {
            Util.impossible(ex);
        }
        return null;
    }

    /** The value of the bean property, or of the user property when there is no bean property. */
    @Override
    public Object getProperty(String propName)
    {
        PropertyDescriptor pd = findPropertyDescriptor(propName);
        if (pd == null || pd.getReadMethod() == null)
            return getUserProp(propName);
        try
        {
            return pd.getReadMethod().invoke(this);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalArgumentException(propName, ex);
        }
    }

    /** Sets a bean property from its text form; names without a bean property are user properties. */
    @Override
    public void setProperty(String propName, String value)
    {
        PropertyDescriptor pd = findPropertyDescriptor(propName);
        if (pd == null || pd.getWriteMethod() == null)
        {
            setUserProp(propName, value);
            return;
        }
        try
        {
            pd.getWriteMethod().invoke(this, propValueFromString(propName, pd.getPropertyType(), value));
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalArgumentException(propName + "=" + value, ex); //$NON-NLS-1$
        }
    }

    /** Converts the text of a property to the type of its setter. */
    protected Object propValueFromString(String propName, Class type, String value)
    {
        return Util.valueFromString(type, value);
    }

    public Object getUserProp(String name)
    {
        return _userProps == null ? null : _userProps.get(name);
    }

    public void setUserProp(String name, String value)
    {
        if (_userProps == null)
            _userProps = new LinkedHashMap<String, String>();
        if (value == null)
            _userProps.remove(name);
        else
            _userProps.put(name, value);
        modified(0);
    }

    public UserPropertyDescriptor[] getUserPropDescs()
    {
        return _userPropDescs;
    }

    public void setUserPropDescs(UserPropertyDescriptor[] descs)
    {
        _userPropDescs = descs;
    }

    /** The class of the form that edits this node's properties; none here. */
    public Class getFormClass()
    {
        return null;
    }

    /**
     * Shows the properties for editing; without a user interface there is nothing to show. A type
     * that saves on property modification has its main node saved.
     */
    public void doProperties(IBaseTree tree, PropertyResultListener prl, TreeActionComposite cAction)
    {
        if (_type != null && _type.isSaveOnPropModification() && isDirty())
            doSave(0);
    }

    // ---------------------------------------------------------------- cloning

    /** A copy of this node alone: no parent, no children, not dirty, not saved. */
    @Override
    public Object cloneNode(int reason)
    {
        return cloneNoChildren(reason);
    }

    /** The copy made by cloneNode; subclasses extend it to copy or reset their own fields. */
    public Object cloneNoChildren(int reason)
    {
        try
        {
            BaseNodeImpl node = (BaseNodeImpl)super.clone();
            node._parent = null;
            node._children = null;
            node._dirty = false;
            node._saved = false;
            node._ignoreSetDirty = false;
            if (_reposDelegate != null)
                node._reposDelegate = new ReposDelegate();
            if (_userProps != null)
                node._userProps = new LinkedHashMap<String, String>(_userProps);
            return node;
        }
        catch (CloneNotSupportedException ex)
        {
            Util.impossible(ex);
            return null;
        }
    }

    /** A copy of this node and its children that are not deleted. */
    @Override
    public BaseNode cloneTree(int reason)
    {
        BaseNodeImpl node = (BaseNodeImpl)cloneNode(reason);
        for (Object child : liveChildren())
            node.add(((BaseNode)child).cloneTree(reason));
        return node;
    }

    /** Fixes references after a copy; newReposNode is the copied main node. */
    public void postCloneFixup(BaseNode newReposNode, int level)
    {
        for (Object child : liveChildren())
        {
            if (child instanceof BaseNodeImpl)
                ((BaseNodeImpl)child).postCloneFixup(newReposNode, level + 1);
        }
    }

    public void postCloneFixupExpr(BaseNode newNode)
    {
    }

    // ---------------------------------------------------------------- delete and insert

    @Override
    public boolean isDeleted()
    {
        return _deleted;
    }

    @Override
    public void setDeleted(boolean deleted)
    {
        _deleted = deleted;
    }

    /**
     * Takes the node out of its parent (or, when the parent's type retains deleted nodes, marks it
     * deleted in place) and marks the parent modified.
     */
    @Override
    public void nodeDelete()
    {
        BaseNode parent = _parent;
        beforeDelete(null);
        if (parent == null)
        {
            // A main node: its file goes, and the runtime forgets it
            _deleted = true;
            IFile file = getResource();
            if (this instanceof BaseMainNode && file != null)
            {
                getRuntime().forgetMainNode((BaseMainNode)this);
                try
                {
                    if (file.exists())
                        file.delete(true, null);
                }
                catch (CoreException ex)
                {
                    throw new PasteException(ex);
                }
            }
            afterDelete(null, null);
            return;
        }
        parent.modified(0);
        if (_type == null || !_type.isRetainDeletedNodes())
            removeFromParent();
        _deleted = true;
        afterDelete(parent, null);
    }

    /** Deletes through an undoable action, added to the composite when one is given. */
    @Override
    public void nodeDelete(TreeActionComposite outerCAction)
    {
        TreeAction action = newAction(TreeAction.DELETE, null);
        action.setTargetNode(this);
        if (outerCAction != null)
            outerCAction.add(action);
        action.doAction(false);
    }

    @Override
    public void nodeDeleteAllChildren(TreeAction action)
    {
        for (Object child : new ArrayList(liveChildren()))
            ((BaseNode)child).nodeDelete();
    }

    @Override
    public void uiDelete()
    {
        uiDelete(null);
    }

    /** A user's delete, undoable; a main node's file is deleted too. */
    @Override
    public void uiDelete(TreeActionComposite outerCAction)
    {
        nodeDelete(outerCAction);
    }

    @Override
    public void nodeInsert(BaseNode parent, IBaseTree tree, int position)
    {
        nodeInsert(parent, tree, position, 0);
    }

    /** Puts this node under the parent at the position among its children (-1: at the end). */
    @Override
    public void nodeInsert(BaseNode parent, IBaseTree tree, int position, int options)
    {
        BaseNodeImpl p = (BaseNodeImpl)parent;
        _deleted = false;
        if (_parent == p && p._children != null && p._children.contains(this))
            p._children.remove(this);
        p.insert(this, position < 0 ? -1 : p.allIndexOf(position));
        modified(0);
        p.fireAdd(position);
    }

    /** Inserts this node as the action's new node, at the action's insert location. */
    public void nodeInsert(TreeAction action, BaseNode parent, int options)
    {
        action.setNewNode(this);
        nodeInsert(parent, action.getTree(), action.getInsertLocation(), options);
    }

    // ---------------------------------------------------------------- paste

    /** Refuses a paste that cannot be done here; throws PasteException with the reason. */
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
       throws PasteException
    {
        if (pasteCandidate == this || pasteCandidate.isAncestorOf(this))
            throw new PasteException(0, pasteCandidate, Messages.BaseNodeImpl_PasteIntoItself);
    }

    /** True when the paste of the action may go on; a paste to omit silently gives false. */
    public boolean checkAllowsPaste(TreeAction action)
    {
        try
        {
            allowsPaste(action.getTree(), (BaseNodeImpl)action.getSourceNode(), action.getTransferAction());
            return true;
        }
        catch (PasteException ex)
        {
            if (ex.isSilentlyOmitPaste())
                return false;
            throw ex;
        }
    }

    public boolean pastingIterExpr(BaseNode pasteNode)
    {
        return false;
    }

    @Override
    public void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction, int position,
       String newName)
    {
        TreeActionComposite cAction = new TreeActionComposite("Paste", getEditor()); //$NON-NLS-1$
        doPaste(tree, sourceNode, transferAction, position, newName, cAction);
        cAction.doAction();
    }

    /**
     * Pastes the source here: transfer bit 1 copies it, bit 2 moves it (the source is deleted and
     * a copy put here). The edits go into a composite of their own, added to the outer one.
     */
    @Override
    public void doPaste(IBaseTree tree, BaseNode sourceNode, int transferAction, int position,
       String newName, TreeActionComposite outerCAction)
    {
        TreeActionComposite cAction = new TreeActionComposite("Paste " + sourceNode, getEditor()); //$NON-NLS-1$
        if (outerCAction != null)
            outerCAction.add(cAction);
        BaseNode parent = doPasteParent(tree, sourceNode, transferAction, cAction);
        ((BaseNodeImpl)parent).allowsPaste(tree, (BaseNodeImpl)sourceNode, transferAction);
        ((BaseNodeImpl)parent).doPasteSubclass(tree, (BaseNodeImpl)sourceNode, transferAction,
           position, newName, cAction);
    }

    /** The node that takes the paste; this one unless a subclass pastes elsewhere (or refuses). */
    protected BaseNode doPasteParent(IBaseTree tree, BaseNode sourceNode, int transferAction,
       TreeActionComposite cAction) throws PasteException
    {
        return this;
    }

    protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode, int transferAction,
       int position, String newName, TreeActionComposite outerCAction) throws PasteException
    {
        BaseNode node = sourceNode;
        if ((transferAction & 1) != 0 || sourceNode.getParentBaseNode() != null)
            node = sourceNode.cloneTree(transferAction);
        if (newName != null)
            ((BaseNodeImpl)node)._name = newName;
        if ((transferAction & 2) != 0 && sourceNode.getParentBaseNode() != null)
            sourceNode.nodeDelete(outerCAction);

        TreeAction action = newAction(TreeAction.PASTE, tree);
        action.setTargetNode(this);
        action.setSourceNode(node);
        action.setTransferAction(transferAction);
        action.setInsertLocation(position);
        outerCAction.add(action);
        action.doAction(false);
    }

    /**
     * Pastes the source at the position (-1: at the end); the edits go into the composite, or
     * without one are done as one undoable step.
     */
    public void uiPaste(BaseNode sourceNode, int position, int transferAction, TreeActionComposite outerCAction)
    {
        if (outerCAction != null)
            doPaste(null, sourceNode, transferAction, position, null, outerCAction);
        else
            doPaste(null, sourceNode, transferAction, position, null);
    }

    /** Deletes the nodes, each through an undoable action named label and added to the composite. */
    public void createAndRunDelete(IBaseTree tree, String label, List nodes, TreeActionComposite cAction)
    {
        for (Object node : nodes)
        {
            TreeAction action = getRuntime().createTreeAction(label, TreeAction.DELETE, tree);
            action.setTargetNode((BaseNode)node);
            cAction.add(action);
            action.doAction(false);
        }
    }

    /** A drop from the user: a paste done as one undoable step. */
    public void uiDrop(IBaseTree tree, BaseNode sourceNode, int transferAction, int position,
       boolean show) throws PasteException
    {
        TreeActionComposite cAction = new TreeActionComposite("Drop", getEditor()); //$NON-NLS-1$
        doPaste(tree, sourceNode, transferAction, position, null, cAction);
        cAction.doAction();
    }

    protected TreeAction newAction(int actionType, IBaseTree tree)
    {
        AppRuntime runtime = getRuntime();
        if (runtime != null)
            return runtime.createTreeAction(TreeAction.typeName(actionType), actionType, tree);
        return new TreeAction(TreeAction.typeName(actionType), actionType, tree, null);
    }

    // ---------------------------------------------------------------- actions

    /** Carries out the base actions on this node, the action's target. */
    public void doAction(TreeAction action)
    {
        if (_log.isDebugEnabled())
            _log.debug("doAction: " + action); //$NON-NLS-1$
        switch (action.getAction())
        {
        case TreeAction.CREATE_NODE:
        {
            BaseNode newNode = action.getNewNode();
            if (newNode == null)
            {
                newNode = action.getNewNodeType().createBaseNode();
                if (action.getNewName() != null)
                    ((BaseNodeImpl)newNode)._name = action.getNewName();
                action.setNewNode(newNode);
                newNode.nodeInsert(this, action.getTree(), action.getInsertLocation());
                ((BaseNodeImpl)newNode).created(action);
            }
            else
            {
                newNode.nodeInsert(this, action.getTree(), action.getInsertLocation());
                ((BaseNodeImpl)newNode).recreated();
            }
            break;
        }
        case TreeAction.PASTE:
            doActionPaste(action);
            break;
        case TreeAction.DELETE:
            action.setOldParent(_parent, getPositionInParent());
            nodeDelete();
            break;
        default:
            Util.impossible("Unknown action: " + action); //$NON-NLS-1$
        }
    }

    /** Inserts the action's source node here, at its insert location; it becomes the new node. */
    protected void doActionPaste(TreeAction action)
    {
        BaseNode node = action.getSourceNode();
        node.nodeInsert(this, action.getTree(), action.getInsertLocation());
        action.setNewNode(node);
    }

    /** Removes the node a create or paste made, even where deleted nodes are kept. */
    protected void undoActionPaste(TreeAction action)
    {
        BaseNode newNode = action.getNewNode();
        if (newNode != null)
        {
            newNode.nodeDelete();
            if (newNode.getParentBaseNode() == this)
                remove(newNode);
        }
    }

    /** Reverses what doAction did for the action. */
    public void undoAction(TreeAction action)
    {
        if (_log.isDebugEnabled())
            _log.debug("undoAction: " + action); //$NON-NLS-1$
        switch (action.getAction())
        {
        case TreeAction.CREATE_NODE:
        case TreeAction.PASTE:
            undoActionPaste(action);
            break;
        case TreeAction.DELETE:
            if (action.getOldParent() != null)
            {
                nodeInsert(action.getOldParent(), action.getTree(), action.getInsertLocation());
                recreated();
            }
            else
            {
                // A main node: stored again in its file
                _deleted = false;
                if (this instanceof BaseMainNode && getResource() != null)
                {
                    try
                    {
                        getRuntime().setupMainNode(getResource(), (BaseMainNode)this, 0);
                    }
                    catch (CoreException ex)
                    {
                        throw new PasteException(ex);
                    }
                }
            }
            break;
        default:
            Util.impossible("Unknown action: " + action); //$NON-NLS-1$
        }
    }
}
