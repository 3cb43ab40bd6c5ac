package com.valtano.base;

/**
 * A path of nodes, from the top one down.
 */
public class TreePath
{
    protected BaseNode[] _path;

    /** The nodes from index start up to (not including) end of the array */
    public TreePath(BaseNode[] nodes, int start, int end)
    {
        int from = Math.min(start, end);
        _path = java.util.Arrays.copyOfRange(nodes, from, Math.max(start, end));
    }

    public BaseNode[] getPath()
    {
        return _path;
    }

    public int getPathCount()
    {
        return _path.length;
    }

    public BaseNode getPathComponent(int index)
    {
        return _path[index];
    }

}
