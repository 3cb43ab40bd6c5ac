/*
 * Common base of tree nodes, holding parent link, position among siblings, depth-first order and a
 * mutable occurrence count. The root-to-self chain is captured at construction so order paths and
 * the slash-separated debug name are built without walking parents again; identity is the order
 * alone.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.transform.runtime.RuntimeElemNode;

import java.util.ArrayList;
import java.util.List;

public class SegmentOrLoop
{
    private final Loop _parent;
    private final int _sequence;
    private final RuntimeElemNode _elemNode;
    private final String _path;
    private final String _name;
    /**
     * Root-to-self chain, copied from the parent's chain, so a parent must be fully built before
     * its children.
     */
    private final List<SegmentOrLoop> _fullPath;

    /**
     * Occurrence count, zero until set and reset to zero when an enclosing loop's count is set.
     */
    private int _occurs;

    private final long _order;
    /**
     * Starts at the node's own order; for loops init raises it to the highest order in the
     * subtree.
     */
    private long _maxChildOrder;

    public SegmentOrLoop(String name, Loop parent, RuntimeElemNode elemNode,
            int sequence, long order)
    {
        _parent = parent;
        _sequence = sequence;
        _elemNode = elemNode;
        _path = elemNode.getIdentifyingPath();
        _name = name;

        _fullPath = new ArrayList<SegmentOrLoop>();
        if (parent != null)
            _fullPath.addAll(parent.getFullPath());
        _fullPath.add(this);

        _maxChildOrder = order;
        _order = order;

    }

    public OrderPath getStartOrderPath()
    {
        OrderPath orderPath = new OrderPath();

        // Reads each ancestor's current occurs, so the path reflects counts at call time; e.g.
        // root 0, loop at sequence 2 with occurs 1, segment at 0 gives /0/2[1]/0.
        for (SegmentOrLoop ancestor : _fullPath)
        {
            orderPath.add(ancestor.getSequence(), ancestor.getOccurs());
        }

        return orderPath;
    }

    public OrderPath getEndOrderPath()
    {
        return getStartOrderPath();
    }

    public String getName()
    {
        return _name;
    }

    public RuntimeElemNode getElemNode()
    {
        return _elemNode;
    }

    public boolean canIter()
    {
        return _elemNode.canIter();
    }

    public Loop getParent()
    {
        return _parent;
    }

    public List<SegmentOrLoop> getFullPath()
    {
        return _fullPath;
    }

    public int getSequence()
    {
        return _sequence;
    }

    public int getOccurs()
    {
        return _occurs;
    }

    public void setOccurs(int occurs)
    {
        _occurs = occurs;
    }

    public long getOrder()
    {
        return _order;
    }

    public long getMaxChildOrder()
    {
        return _maxChildOrder;
    }

    public void setMaxChildOrder(long maxChildOrder)
    {
        _maxChildOrder = maxChildOrder;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Only order is hashed, matching equals.
        result = prime * result + (int)(_order ^ (_order >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SegmentOrLoop other = (SegmentOrLoop)obj;
        // Orders are unique within one lookup tree, so equal order means the same node.
        if (_order != other._order)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        for (SegmentOrLoop p : _fullPath)
        {
            sb.append("/");         
            sb.append(p._name);

            if (p._occurs > 0)
            {
                sb.append("[");
                sb.append(p._occurs);
                sb.append("]");
            }
        }

        return sb.toString();
    }

}
