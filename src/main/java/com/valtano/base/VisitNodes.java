package com.valtano.base;

import java.util.ArrayList;
import java.util.List;

/**
 * Visits a node and its descendants, parents before children. visit returns false to skip the
 * node's children.
 */
public abstract class VisitNodes
{
    protected BaseNode _root;

    /** Walk the read-only children (those an inheriting node shows) instead of the own ones */
    protected boolean _readOnly;

    /** The visit may change the children, so each list of children is copied first */
    protected boolean _changePossible;

    public VisitNodes(BaseNode root, boolean readOnly)
    {
        _root = root;
        _readOnly = readOnly;
    }

    public void setChangePossible(boolean changePossible)
    {
        _changePossible = changePossible;
    }

    public abstract boolean visit(BaseNode node);

    public void start()
    {
        visitTree(_root);
    }

    protected void visitTree(BaseNode node)
    {
        if (!visit(node))
            return;
        int len = _readOnly ? node.getReadOnlyChildCount() : node.getChildCount();
        List<BaseNode> children = new ArrayList<BaseNode>(len);
        for (int i = 0; i < len; i++)
        {
            BaseNode child = _readOnly ? node.getReadOnlyChildAt(i) : node.getChildAt(i);
            if (_changePossible)
                children.add(child);
            else
                visitTree(child);
        }
        for (BaseNode child : children)
            visitTree(child);
    }
}
