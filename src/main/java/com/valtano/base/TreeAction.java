package com.valtano.base;

import org.eclipse.core.resources.IFolder;

/**
 * One undoable edit of the tree, carried out by its target node (doAction / undoAction of the
 * node). The base actions are numbered below; subclasses add their own numbers.
 */
public class TreeAction extends TreeActionCommon
{
    /** A new node of the new node type is put under the target (a parent) */
    public static final int CREATE_NODE      = 1;

    /** A new main node is made in the folder; the target is its type */
    public static final int CREATE_MAIN_NODE = 2;

    /** The folder is made; the target is a type */
    public static final int CREATE_FOLDER    = 3;

    /** The source node is put under the target at the insert location */
    public static final int PASTE            = 4;

    /** The target is deleted */
    public static final int DELETE           = 5;

    protected int _action;
    protected IBaseTree _tree;
    protected BaseNode _targetNode;
    protected BaseNode _sourceNode;
    protected BaseNode _newNode;
    protected BaseTypeNode _newNodeType;
    protected String _newName;
    protected Class _nodeClass;
    protected IFolder _folder;
    protected int _insertLocation = -1;
    protected int _transferAction;
    protected int _sourceTreeNumber;
    protected Object _oldValue;
    protected BaseNode _oldParent;

    /** A dead action is not done (again); it can still be undone. */
    protected boolean _dead;

    public TreeAction(String label, int action, IBaseTree tree, AppEditor editor)
    {
        super(label, editor);
        _action = action;
        _tree = tree;
    }

    /** An action that counts as done already, so doing it does nothing; undo still reverses it. */
    public static TreeAction createDoneAction(String label, int action)
    {
        TreeAction ta = new TreeAction(label, action, null, null);
        ta._done = true;
        return ta;
    }

    public static String typeName(int action)
    {
        switch (action)
        {
        case CREATE_NODE:
            return "CREATE_NODE"; //$NON-NLS-1$
        case CREATE_MAIN_NODE:
            return "CREATE_MAIN_NODE"; //$NON-NLS-1$
        case CREATE_FOLDER:
            return "CREATE_FOLDER"; //$NON-NLS-1$
        case PASTE:
            return "PASTE"; //$NON-NLS-1$
        case DELETE:
            return "DELETE"; //$NON-NLS-1$
        }
        return Integer.toString(action);
    }

    public String actionTypeName()
    {
        return typeName(_action);
    }

    public void die()
    {
        _dead = true;
    }

    @Override
    public void doAction(boolean show) throws PasteException
    {
        if (_done || _dead)
            return;
        ((BaseNodeImpl)_targetNode).doAction(this);
        _done = true;
        if (show && _editor != null && _newNode != null)
            _editor.showNode(_newNode, 0);
    }

    @Override
    public void undoAction()
    {
        if (!_done)
            return;
        ((BaseNodeImpl)_targetNode).undoAction(this);
        _done = false;
    }

    @Override
    public String toString()
    {
        return actionTypeName() + " " + getLabel() + " target: " + _targetNode //$NON-NLS-1$ //$NON-NLS-2$
            + " source: " + _sourceNode + " new: " + _newNode; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public int getAction()
    {
        return _action;
    }

    public void setAction(int action)
    {
        _action = action;
    }

    public IBaseTree getTree()
    {
        return _tree;
    }

    public BaseNode getTargetNode()
    {
        return _targetNode;
    }

    public void setTargetNode(BaseNode node)
    {
        _targetNode = node;
    }

    public BaseNode getSourceNode()
    {
        return _sourceNode;
    }

    public void setSourceNode(BaseNode node)
    {
        _sourceNode = node;
    }

    public BaseNode getNewNode()
    {
        return _newNode;
    }

    public void setNewNode(BaseNode node)
    {
        _newNode = node;
    }

    public BaseTypeNode getNewNodeType()
    {
        return _newNodeType;
    }

    public void setNewNodeType(BaseTypeNode type)
    {
        _newNodeType = type;
    }

    public String getNewName()
    {
        return _newName;
    }

    public void setNewName(String name)
    {
        _newName = name;
    }

    public Class getNodeClass()
    {
        return _nodeClass;
    }

    public void setNodeClass(Class cls)
    {
        _nodeClass = cls;
    }

    public IFolder getFolder()
    {
        return _folder;
    }

    public void setFolder(IFolder folder)
    {
        _folder = folder;
    }

    public int getInsertLocation()
    {
        return _insertLocation;
    }

    public void setInsertLocation(int location)
    {
        _insertLocation = location;
    }

    public int getTransferAction()
    {
        return _transferAction;
    }

    public void setTransferAction(int transferAction)
    {
        _transferAction = transferAction;
    }

    public void setSourceTreeNumber(int number)
    {
        _sourceTreeNumber = number;
    }

    /** For a paste on an expression holder: the index of the expression the source becomes */
    public int getSourceTreeNumber()
    {
        return _sourceTreeNumber;
    }

    public Object getOldValue()
    {
        return _oldValue;
    }

    public void setOldValue(Object value)
    {
        _oldValue = value;
    }

    public BaseNode getOldParent()
    {
        return _oldParent;
    }

    /** Where a deleted node was: undo puts it back there */
    public void setOldParent(BaseNode parent, int position)
    {
        _oldParent = parent;
        _insertLocation = position;
    }
}
