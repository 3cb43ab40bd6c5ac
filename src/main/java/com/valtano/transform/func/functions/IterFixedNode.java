/*
 * Implements "FixedLoop", a loop driven by a count instead of an input map element. `getElemRef`
 * and `getMapElem` return null, so compatibility and iteration questions are passed up to the
 * nearest enclosing loop. Another fixed loop counts as compatible only when it sits inside this
 * one's map element. `handleExprArgVersionChange` remaps argument indexes stored by older holder
 * versions.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.Compatibility;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.struct.ElemNode;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterFixedNode extends IterNodeImpl
{
    @SuppressWarnings("unused")
    static private final Logger _log  = LoggerFactory.getLogger(IterFixedNode.class);

    public static final String  COUNT = "count";

    /**
     * Loop count, set to 1 by both constructors.
     */
    protected int               _count;

    public static final int     ARG_COUNT = 0;

    public IterFixedNode()
    {
        this(null);
        _count = 1;
    }

    public IterFixedNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
        setName("FixedLoop");
        
        setHelpId("func_iterfixed");

        FuncArgNode.createArg(this, "Number of Times", 12, false, true);

        _count = 1;
    }

    public int getCount()
    {
        return _count;
    }

    public void setCount(int inCount)
    {
        _count = inCount;
    }

    /**
     * A fixed loop has no element reference.
     */
    public ExprMapElemRefNode getElemRef(ExprNode inExprNode,
                                         ExprNode inUserFuncExpr)
    {
        return null;
    }

    /**
     * Overrides
     */

    public MapElemNode getCompatMapElem(ExprNode inExprNode)
    {
        // Climbs from the enclosing map element: each step finds the first ancestor with an
        // iterator expression, returns null if there is none, and otherwise checks that iterator.
        // A loop that has its own map element answers through its `getCompatMapElem`. A root
        // element with a loop lacking a map element, for example a nested fixed loop, ends the
        // search with null.
        MapElemNode anc = (MapElemNode)inExprNode.getEnclosingNode();
        while (anc != null)
        {
            // Just go to the first loop
            anc = anc.findFirstAncestor(ElemNode.ITER_EXPR, 1);
            if (anc == null)
            {
                break;
            }
            ExprNode iterExpr = anc.getExpr(ElemNode.ITER_EXPR);
            // Skip empty ones, there can be a fixed loop inside another
            // fixed loop
            if (iterExpr != null)
            {
                IterNode iterFunc = (IterNode)iterExpr.getFunc();
                // The two-argument `getMapElem` with a null user function; fixed loops return null
                // here and so are passed over.
                if (iterFunc.getMapElem(iterExpr, null) != null)
                {
                    return iterFunc.getCompatMapElem(iterExpr);
                }
                // We have reached the top we can go no further
                if (anc.isRoot())
                {
                    return null;
                }                
            }
            // Moves up a level so the next step searches above this element; an element with no
            // iterator expression also reaches this step.
            anc = (MapElemNode)anc.getParentBaseNode();
        }
        return null;
    }

    /**
     * No map element of its own.
     */
    public MapElemNode getMapElem(ExprNode inExprNode)
    {
        return null;
    }

    /**
     * True when the map element holding this expression is an ancestor of the given child element.
     */
    public boolean isCompatAncestorOf(MapElemNode inChildMapElemNode,
                                      ExprNode inExprNode)
    {
        return ((MapElemNode)inExprNode.getEnclosingNode()).isAncestorOf(inChildMapElemNode); 
    }

    /**
     * Only another fixed loop qualifies. It is compatible when the element holding inThisExprNode is
     * an ancestor of the element holding inOtherExprNode.
     */
    public boolean isCompatAncestorOf(ExprNode inOtherExprNode,
                                      ExprNode inThisExprNode)
    {
        if (!(inOtherExprNode.getFunc() instanceof IterFixedNode))
        {
            return false;
        }
        // Fixed loops are compared by where their expressions sit, not through `getCompatMapElem`.
        MapElemNode otherMapElem = (MapElemNode)inOtherExprNode.getEnclosingNode();
        if (!isCompatAncestorOf(otherMapElem, inThisExprNode))
        {
            return false;
        }

        return true;
    }

    /**
     * Unlike `getCompatMapElem`, this checks only the first iterator-bearing ancestor and
     * delegates to it; it returns null when there is no parent or ancestor, or when that
     * ancestor's expression is empty.
     */
    public Compatibility getHowIterates(ExprNode inExprNode)
    {
        // Start from the parent so this node's own map element is skipped
        MapElemNode anc = (MapElemNode)inExprNode.getEnclosingNode();
        anc = (MapElemNode)anc.getParentBaseNode();
        if (anc == null)
        {
            return null;
        }

        // Just go to the first iterator
        anc = anc.findFirstAncestor(ElemNode.ITER_EXPR, 1);
        if (anc == null)
        {
            return null;
        }
        ExprNode iterExpr = anc.getExpr(ElemNode.ITER_EXPR);
        // Skip empty ones, there can be a fixed loop inside another
        // fixed loop
        if (iterExpr != null)
        {
            IterNode iterFunc = (IterNode)iterExpr.getFunc();
            return iterFunc.getHowIterates(iterExpr);
        }
        return null;

    }

    /**
     * Versions up to 3 and from 11 on keep the index. For versions 4 to 10, a present child at
     * index 0 stays at 0, indexes 1 and 2 (or an absent child at 0) return -1, and 3 or more map
     * to 0. For example, version 7 with index 2 gives -1, and index 5 gives 0.
     */
    public int handleExprArgVersionChange(int inExprHolderVersion,
                                            int inChildInd,
                                            BaseNode inExprArgNode)
    {
        if (inExprHolderVersion <= 3)
        {
            return inChildInd;
        }
        
        if (inExprHolderVersion < 11)
        {
            if (inExprArgNode != null && inChildInd == 0)
            {
                return 0;
            }
            if (inChildInd < 3)
            {
                return -1;
            }
            return 0;
        }
        
        return inChildInd;
    }

    public PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(getClass(),
                                                         COUNT,
                                                         new Object[] {"shortDescription",
                                                                       Messages.IterFixedNode_NumberOfTimes,
                                                                       "displayName", Messages.IterFixedNode_Count}),
        };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    /**
     * Appends the message with `_count` bound after the inherited label and a space.
     */
    public String exprTreeDisplayString(ExprNode inExprNode)
    {
        return super.exprTreeDisplayString(inExprNode) + " "
                + NLS.bind(Messages.IterFixedNode_DefaultTimes, _count);
    }

}
