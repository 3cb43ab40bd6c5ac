package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.CompareTreesContext;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.MapRefNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.StructNode;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Compares a derived tree with the original it comes from (a map's elements with their structure,
 * a structure with the one it inherits from, a child map with its parent map, a user function
 * call with the function) and lets the nodes bring the derived tree in step. The walk calls these
 * hooks (defaults in ExprHolderNodeImpl; other nodes get the defaults of this class):
 * <ul>
 * <li>orig.checkDepth, orig.checkOrigBeforeOpen (the original whose children are compared, or
 * null not to open) and orig.subTreeFinished around the children of a pair;</li>
 * <li>derived.derivedBeforeCompare (the original parent to match in), orig.isIdEqualToDerived
 * (matching), derived.derivedSetOrigNode (true to go on into the children);</li>
 * <li>derived.derivedMissingOrig for a derived node without original (true if it removed
 * itself), orig.origMissingDerived (true to make one) and orig.origMakeDerived for an original
 * without derived node.</li>
 * </ul>
 * _userData selects what the nodes do; its low two bits are the side (1 input, 2 output).
 */
public class TransformCompareTreesContext extends CompareTreesContext
{
    public MapNode _mapNode;

    public StructNode _structNode;

    /** The structure inherited from (structure inheritance) */
    public StructNode _ancestorStruct;

    public MapRefNode _mapRefNode;

    public ExecutionStatusInternal _results;

    /** Depth below the root compared; -1 for the whole tree, 0 for the root only */
    public int _maxDepth = -1;

    public int _mapStructValOptions;

    public int _uiValidateOptions;

    public int _condValOptions;

    public int _insertNewOptions;

    public int _totalPathCols;

    public boolean _skipRoot;

    /** Set by a derived node to be compared with the same original as the next derived node too */
    public boolean _stayOnSameOrig;

    /** Compare all children of the derived nodes, not only the read-only ones */
    public boolean _derivedUseAll;

    public boolean _autoFixNamespaceMismatch;

    public ArrayList<ExprHolderNodeImpl.ExprFixupInfo> _exprFixupInfoList;

    /** Extract to parent: element of the child map to its new element in the parent map */
    public Map<Object, Object> _extractMapMap;

    public ExprHolderNodeImpl.FixupContext _fixupContext;

    public StandardMapNodeImpl.FixupContext _mapInheritFixupContext;

    /** The originals of the pairs being compared, innermost first */
    protected Deque<BaseNode> _origStack = new ArrayDeque<BaseNode>();

    /** Compares the derived tree below derivedRoot with the original tree below origRoot */
    public void compareSubTree(BaseNode origRoot, BaseNode derivedRoot)
    {
        _origStack.clear();
        initOrigStack();
        comparePair(origRoot, derivedRoot, false, 0, 0);
    }

    /** Sets up _origStack with the originals above the compared root; nothing by default */
    public void initOrigStack()
    {
    }

    /** True if the original is being compared already above (a recursive structure) */
    protected boolean reenteredOrig(BaseNode origNode, BaseNode derivedRoot)
    {
        return _origStack.contains(origNode);
    }

    protected void comparePair(BaseNode orig, BaseNode derived, boolean newNode, int index, int depth)
    {
        ExprHolderNodeImpl origHolder = holder(orig);
        boolean allAdded = true;
        if (derived.derivedSetOrigNode(orig, newNode, index, this)
            && (origHolder != null ? origHolder.checkDepth(this, depth, _maxDepth) : _maxDepth < 0 || depth < _maxDepth)
            && !reenteredOrig(orig, derived))
        {
            BaseNode openOrig = origHolder != null ? origHolder.checkOrigBeforeOpen(this, derived) : orig;
            if (openOrig != null)
            {
                _origStack.push(orig);
                try
                {
                    allAdded = compareChildren(openOrig, derived, depth + 1);
                }
                finally
                {
                    _origStack.pop();
                }
            }
        }
        if (origHolder != null)
            origHolder.subTreeFinished(this, derived, depth, allAdded, newNode);
    }

    /** Matches the children in order; returns true if every original got a derived node */
    protected boolean compareChildren(BaseNode origParent, BaseNode derivedParent, int depth)
    {
        List<BaseNode> origs = children(origParent, _origUseReadOnly);
        List<BaseNode> derivedList = children(derivedParent, !_derivedUseAll);

        // Derived nodes that want to be matched in another original parent are done first
        List<BaseNode> derivedHere = new ArrayList<BaseNode>();
        for (BaseNode derived : derivedList)
        {
            ExprHolderNodeImpl holder = holder(derived);
            BaseNode useParent = holder != null ? holder.derivedBeforeCompare(this, origParent) : origParent;
            if (useParent == origParent)
            {
                derivedHere.add(derived);
                continue;
            }
            List<BaseNode> others = useParent == null ? List.of() : children(useParent, _origUseReadOnly);
            int found = findMatch(others, derived);
            if (found >= 0)
                comparePair(others.get(found), derived, false, found, depth);
            else
                derivedMissing(derived);
        }

        boolean allAdded = true;
        int next = 0;
        boolean retried = false;
        for (int oi = 0; oi < origs.size(); oi++)
        {
            BaseNode orig = origs.get(oi);
            int found = -1;
            for (int di = next; di < derivedHere.size() && found < 0; di++)
            {
                if (isIdEqual(orig, derivedHere.get(di)))
                    found = di;
            }
            if (found >= 0)
            {
                for (int di = next; di < found; di++)
                    derivedMissing(derivedHere.get(di));
                _stayOnSameOrig = false;
                comparePair(orig, derivedHere.get(found), false, oi, depth);
                next = found + 1;
                retried = _stayOnSameOrig;
                if (_stayOnSameOrig)
                {
                    _stayOnSameOrig = false;
                    oi--;
                }
                continue;
            }
            if (retried)
            {
                retried = false;
                continue;
            }
            ExprHolderNodeImpl origHolder = holder(orig);
            BaseNode made = origHolder != null && origHolder.origMissingDerived(derivedParent, this)
                ? origHolder.origMakeDerived(derivedParent, this) : null;
            if (made == null)
            {
                allAdded = false;
                continue;
            }
            int position = next < derivedHere.size() ? derivedParent.getIndex(derivedHere.get(next)) : -1;
            ((BaseNodeImpl)derivedParent).insert(made, position);
            comparePair(orig, made, true, oi, depth);
        }
        for (int di = next; di < derivedHere.size(); di++)
            derivedMissing(derivedHere.get(di));
        return allAdded;
    }

    private void derivedMissing(BaseNode derived)
    {
        ExprHolderNodeImpl holder = holder(derived);
        if (holder != null)
            holder.derivedMissingOrig(this);
    }

    private int findMatch(List<BaseNode> origs, BaseNode derived)
    {
        for (int i = 0; i < origs.size(); i++)
        {
            if (isIdEqual(origs.get(i), derived))
                return i;
        }
        return -1;
    }

    private boolean isIdEqual(BaseNode orig, BaseNode derived)
    {
        ExprHolderNodeImpl holder = holder(orig);
        return holder != null ? holder.isIdEqualToDerived(derived, this)
            : Objects.equals(orig.getName(), derived.getName());
    }

    /** A copy of the children, so nodes may be added or removed during the walk */
    private static List<BaseNode> children(BaseNode node, boolean readOnly)
    {
        int len = readOnly ? node.getReadOnlyChildCount() : node.getChildCount();
        List<BaseNode> list = new ArrayList<BaseNode>(len);
        for (int i = 0; i < len; i++)
            list.add(readOnly ? node.getReadOnlyChildAt(i) : node.getChildAt(i));
        return list;
    }

    private static ExprHolderNodeImpl holder(BaseNode node)
    {
        return node instanceof ExprHolderNodeImpl ? (ExprHolderNodeImpl)node : null;
    }
}
