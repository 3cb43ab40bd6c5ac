/*
 * Node of the loop tree built by SegmentLookup, holding its child segments and loops in schema
 * order plus the names of its trigger segments. Its helpers walk parent links to compare
 * positions, and setOccurs restarts counting for the whole subtree.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.transform.runtime.RuntimeElemNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Loop extends SegmentOrLoop
{
    private final List<SegmentOrLoop> _children = new ArrayList<SegmentOrLoop>();
    private final List<String> _triggers = new ArrayList<>();

    public Loop(RuntimeElemNode elemNode)
    {
        this(null, elemNode, 0, 0L);
    }

    public Loop(Loop parent, RuntimeElemNode elemNode, int sequence, long order)
    {
        super(elemNode.getName(), parent, elemNode, sequence, order);
    }

    /**
     * Equality is by order, so the match is the nearest shared ancestor, counting this and
     * otherLoop themselves; on return path1 and path2 hold the loops below it on each side, pushed
     * bottom-up, and null means no shared loop.
     */
    public Loop findCommonAncestor(Loop otherLoop, Stack<Loop> path1, Stack<Loop> path2)
    {
        Loop ll = this;
        path1.clear();
        while (ll != null)
        {
            Loop pp = otherLoop;
            path2.clear();
            while(pp != null)
            {                
                if(ll.equals(pp))
                    return ll;

                path2.push(pp);
                pp = pp.getParent();
            }
            path1.push(ll);
            ll = ll.getParent();
        }

        return null;
    }

    public void findCommonRepeatingAncestor(Stack<Loop> path1, Stack<Loop> path2)
    {

        Stack<Loop> path = new Stack<>();

        // Pushes this loop, then each parent, onto both stacks, stopping before the first parent
        // that can iterate or after the root.
        Loop ll = this;
        do
        {

            path1.push(ll);
            path2.push(ll);
        } while ((ll = ll.getParent()) != null && !ll.canIter());


    }

    @Override
    public OrderPath getEndOrderPath()
    {
        OrderPath orderPath = super.getEndOrderPath();
        if (_children.size() > 0)
        {
            // Child sequences are indexes below size, so size + 1 sorts after any child's path;
            // e.g. a loop at /0/2 with three children ends at /0/2/4.
            orderPath.add(_children.size() + 1, 0);

        }
        return orderPath;
    }

    public List<SegmentOrLoop> getChildren()
    {
        return _children;
    }

    public SegmentOrLoop getChildAt(int i)
    {
        return _children.get(i);
    }

    public void addTrigger(String segmentName)
    {
        _triggers.add(segmentName);
    }

    public boolean isTrigger(String segmentName)
    {
        return _triggers.contains(segmentName);
    }

    public List<String> getTriggers()
    {
        return _triggers;
    }

    @Override
    public void setOccurs(int occurs)
    {
        super.setOccurs(occurs);

        // A child Loop overrides setOccurs too, so this clears counts through the whole subtree.
        for (SegmentOrLoop child : _children)
        {
            child.setOccurs(0);
        }
    }

    public boolean isAncestorOf(Loop loop)
    {
        Loop ll = loop;
        while (ll != null)
        {            
            if(this.equals(ll)) 
                return true;
            
            ll = ll.getParent();
        }
        return false;
    }
}
