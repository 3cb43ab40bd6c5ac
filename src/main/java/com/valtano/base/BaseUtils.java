package com.valtano.base;

import java.util.List;

/**
 * Helpers on node trees.
 */
public class BaseUtils
{
    /**
     * The deepest node that is a proper ancestor of every node of the list, so that each node
     * has a non empty path from it; null if the list is empty or the nodes share no ancestor.
     */
    public static BaseNode findCommonRoot(List<BaseNode> nodes)
    {
        if (nodes.isEmpty())
            return null;
        for (BaseNode root = nodes.get(0).getParentBaseNode(); root != null;
             root = root.getParentBaseNode())
        {
            boolean all = true;
            for (BaseNode node : nodes)
            {
                if (!isProperAncestor(root, node))
                {
                    all = false;
                    break;
                }
            }
            if (all)
                return root;
        }
        return null;
    }

    protected static boolean isProperAncestor(BaseNode ancestor, BaseNode node)
    {
        for (BaseNode n = node.getParentBaseNode(); n != null; n = n.getParentBaseNode())
        {
            if (n == ancestor)
                return true;
        }
        return false;
    }
}
