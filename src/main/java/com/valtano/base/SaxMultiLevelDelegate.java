package com.valtano.base;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

import org.xml.sax.SAXException;

/**
 * Emits element events for nodes visited in document order, opening and closing the ancestor
 * elements (nodes of the same type above a node) as needed.
 */
public class SaxMultiLevelDelegate
{
    protected final SaxMultiLevelEvents _events;

    /** The open nodes, innermost first */
    protected final Deque<BaseNode> _open = new ArrayDeque<>();

    public SaxMultiLevelDelegate(SaxMultiLevelEvents events)
    {
        _events = events;
    }

    /** Starts the ancestors of the node that are not open yet (outermost first), then the node */
    public void startAndPush(BaseNode node)
        throws IOException, SAXException
    {
        Deque<BaseNode> toStart = new ArrayDeque<>();
        for (BaseNode n = node; n != null && n.getTypeNumber() == node.getTypeNumber()
             && n != _open.peek(); n = n.getParentBaseNode())
            toStart.push(n);
        for (BaseNode n : toStart)
        {
            _events.doStartElem(n);
            _open.push(n);
        }
    }

    /** Ends the open nodes that do not enclose the next node (the node itself included) */
    public void endAndPop(BaseNode next)
        throws IOException, SAXException
    {
        while (!_open.isEmpty() && !encloses(_open.peek(), next))
            _events.doEndElem(_open.pop());
    }

    protected static boolean encloses(BaseNode ancestor, BaseNode node)
    {
        for (BaseNode n = node.getParentBaseNode(); n != null; n = n.getParentBaseNode())
        {
            if (n == ancestor)
                return true;
        }
        return false;
    }
}
