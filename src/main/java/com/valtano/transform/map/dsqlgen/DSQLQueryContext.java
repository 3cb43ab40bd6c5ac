package com.valtano.transform.map.dsqlgen;

import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.map.MapElemNode;

import java.util.Stack;

import org.talend.maplang.mql.parser.model.QueryNode;

/**
 * A query being generated for an output element, with the loops open in it (outermost first) and
 * the query context it is nested in.
 */
public class DSQLQueryContext {

    private final QueryNode _query;

    private final MapElemNode _outMapElem;

    private final DSQLQueryContext _parent;

    private final Stack<DSQLLoopContext> _loopContexts = new Stack<>();

    public DSQLQueryContext(final QueryNode query, final MapElemNode outMapElem, final DSQLQueryContext parent) {
        _query = query;
        _outMapElem = outMapElem;
        _parent = parent;
    }

    public QueryNode getQuery() {
        return _query;
    }

    public MapElemNode getOutMapElem() {
        return _outMapElem;
    }

    public DSQLQueryContext getParent() {
        return _parent;
    }

    public Stack<DSQLLoopContext> getLoopContexts() {
        return _loopContexts;
    }

    /** The innermost open loop, or null. */
    public DSQLLoopContext currentLoopContext() {
        return _loopContexts.isEmpty() ? null : _loopContexts.peek();
    }

    /** The outermost open loop (the one of the FROM), or null. */
    public DSQLLoopContext topLoopContext() {
        return _loopContexts.isEmpty() ? null : _loopContexts.firstElement();
    }

    /** The innermost open loop whose input element is inMapElem or one of its ancestors, or null. */
    public DSQLLoopContext parentLoopContext(final MapElemNode inMapElem) {
        for (int i = _loopContexts.size() - 1; i >= 0; i--) {
            if (_loopContexts.get(i).isAncestorOf(inMapElem)) {
                return _loopContexts.get(i);
            }
        }
        return null;
    }

    /** True when the output element of this query is unrolled or split. */
    public boolean isUnrollOrSplit() {
        return ExprUtils.isUnrollOrSplit(_outMapElem);
    }

    /**
     * True when this query's output element is outMapElem, or is unrolled or split and outMapElem
     * lies in the same unrolled or split set.
     */
    public boolean isSameUnrollOrSplitSuperSet(final MapElemNode outMapElem) {
        return _outMapElem == outMapElem
                || isUnrollOrSplit() && ExprUtils.isSameUnrollOrSplitSuperSet(_outMapElem, outMapElem);
    }
}
