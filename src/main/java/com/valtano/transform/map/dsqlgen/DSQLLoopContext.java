package com.valtano.transform.map.dsqlgen;

import com.valtano.transform.map.MapElemNode;

import org.talend.maplang.mql.parser.model.NestedIterationNode;

/**
 * One loop of the map: the input element iterated (null for a loop without one, such as a fixed
 * count), the output element it makes, and the FROM or UNNEST generated for it with its GROUP BY
 * state.
 */
public class DSQLLoopContext {

    private final MapElemNode _inMapElem;

    private final MapElemNode _outMapElem;

    private final boolean _nested;

    /** $name, unique in the query. */
    private final String _loopVarName;

    private NestedIterationNode _fromOrUnnest;

    /** Name of each group's rows, or null when the loop doesn't group. */
    private String _groupAs;

    /** Path of the grouping key relative to the loop's input element. */
    private String _groupBy;

    public DSQLLoopContext(final MapElemNode inMapElem, final MapElemNode outMapElem, final boolean nested,
            final String loopVarName) {
        _inMapElem = inMapElem;
        _outMapElem = outMapElem;
        _nested = nested;
        _loopVarName = loopVarName;
    }

    public MapElemNode getInMapElem() {
        return _inMapElem;
    }

    public MapElemNode getOutMapElem() {
        return _outMapElem;
    }

    /** True for a loop nested in another loop of the same output element. */
    public boolean isNested() {
        return _nested;
    }

    public String getLoopVarName() {
        return _loopVarName;
    }

    /** The name, without '$', of the variable holding the position (from 0) of the current item. */
    public String getLoopIndexVarName() {
        return _loopVarName.substring(1) + "_index"; //$NON-NLS-1$
    }

    public NestedIterationNode getFromOrUnnest() {
        return _fromOrUnnest;
    }

    public void setFromOrUnnest(final NestedIterationNode fromOrUnnest) {
        _fromOrUnnest = fromOrUnnest;
    }

    /** Makes the FROM or UNNEST of this loop declare its index variable. */
    public void setFromOrUnnestIndex() {
        _fromOrUnnest.setIndex(getLoopIndexVarName());
    }

    public String getGroupAs() {
        return _groupAs;
    }

    public void setGroupAs(final String groupAs) {
        _groupAs = groupAs;
    }

    public String getGroupBy() {
        return _groupBy;
    }

    public void setGroupBy(final String groupBy) {
        _groupBy = groupBy;
    }

    /**
     * True when other is this loop or runs inside it: its output element lies below this one's, or
     * for the same output element, its input element lies below this one's.
     */
    public boolean isAncestorOf(final DSQLLoopContext other) {
        if (other == this || _outMapElem.isAncestorOf(other._outMapElem)) {
            return true;
        }
        return _outMapElem == other._outMapElem && other._inMapElem != null && isAncestorOf(other._inMapElem);
    }

    /** True when inMapElem is this loop's input element or lies below it. */
    public boolean isAncestorOf(final MapElemNode inMapElem) {
        return _inMapElem != null && (_inMapElem == inMapElem || _inMapElem.isAncestorOf(inMapElem));
    }

    @Override
    public String toString() {
        return _loopVarName + " " + _inMapElem + "->" + _outMapElem; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
