package com.valtano.transform.map.dsqlgen;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.map.MapElemNode;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.NestedIterationNode;
import org.talend.maplang.mql.parser.model.QueryNode;

/**
 * Maintains loop context and query state information necessary to generate dsql as the map is traversed. Lookups
 * search the current query context and its ancestors.
 * 
 *
 */
public class DSQLGeneratorContext extends DSQLGeneratorNameResolver {

    /**
     * Maintains information about the current query state as the map is traversed from the top down.
     */
    private DSQLQueryContext _curQueryContext;

    /**
     * Stores loop contexts by starting input and ending output elements, keyed by {@link #getLoopID}.
     */
    private final Map<String, DSQLLoopContext> _loopContextMap = new HashMap<String, DSQLLoopContext>();

    /**
     * The root query for each unique output path.
     */
    private final Map<MapElemNode, QueryNode> _queries = new HashMap<MapElemNode, QueryNode>();

    /**
     * The froms for each output path.
     */
    private final Map<MapElemNode, FromNode> _froms = new HashMap<MapElemNode, FromNode>();

    /**
     * The value holders for each output path.
     */
    private final Map<MapElemNode, DSQLValueHolder> _values = new HashMap<MapElemNode, DSQLValueHolder>();

    /**
     * See {@link #newQueryContext(MapElemNode, DSQLQueryContext)}.
     * 
     * @param outMapElem
     * @return
     */
    public DSQLQueryContext newQueryContext(final MapElemNode outMapElem) {
        return newQueryContext(outMapElem, null);
    }

    /**
     * Creates a new query context, with a new query, for the specified output element and parent query context.
     * <p>
     * The new query context does not become the current until it is made so.
     * 
     * @param outMapElem {@link DSQLQueryContext#getOutMapElem}.
     * @param parentQueryContext
     * @return
     */
    public DSQLQueryContext newQueryContext(final MapElemNode outMapElem,
            final DSQLQueryContext parentQueryContext) {
        // The new context is not made current, and its query is registered in the query map under
        // outMapElem.
        return new DSQLQueryContext(newQuery(outMapElem), outMapElem, parentQueryContext);
    }

    /**
     * Creates a new query node for the output map elem and registers the query and output map elem with context for
     * possible later use.
     * 
     * @param outMapElem
     * @return
     */
    public QueryNode newQuery(final MapElemNode outMapElem) {
        final QueryNode query = new QueryNode();
        // A later query for the same output element replaces this entry.
        _queries.put(outMapElem, query);
        return query;
    }

    /**
     * Sets the current query context.
     * 
     * @param curQueryContext The new current query context.
     */
    public void setCurrentQueryContext(final DSQLQueryContext curQueryContext) {
        _curQueryContext = curQueryContext;
    }

    /**
     * Sets the query context for the supplied map elem, whether unrolling, splitting, or simply matching an ancestor.
     * 
     * @param outMapElem
     */
    public void setCurrentQueryContext(final MapElemNode outMapElem) {
        // When there is no current context, a new parentless one is created and made current.
        setCurrentQueryContext(getQueryContextFor(_curQueryContext, outMapElem));
    }

    /**
     * Returns the query context for the supplied OUT map elem. The supplied query context is returned if it covers the
     * map elem; otherwise its parents are searched, ending at the top query context. A new query context is created if
     * none is supplied.
     * 
     * @param queryContext
     * @param outMapElem
     * @return
     */
    public DSQLQueryContext getQueryContextFor(final DSQLQueryContext queryContext,
            final MapElemNode outMapElem) {
        // The context created here has no parent.
        if (queryContext == null) {
            return newQueryContext(outMapElem);
        }
        // A context that is the same as, or a superset of, the unroll or split for this element
        // can be reused.
        if (queryContext.isSameUnrollOrSplitSuperSet(outMapElem)) {
            // If querycontext is same or superset, we can use it.
            return queryContext;
        }

        // See if the loop context indicates that this output map elem
        // is interior to the loop context.
        final DSQLLoopContext loopContext = queryContext.currentLoopContext();
        // The element lies inside the current loop's output, so it belongs to this query.
        if (loopContext != null && loopContext.getOutMapElem().isAncestorOf(outMapElem)) {
            return queryContext;
        }

        // OK - so we cannot use this parent context to get to the outMapElem.
        // See if there is a parent we can use.
        if (queryContext.getParent() != null) {
            // The parents are searched recursively. If none matches, the topmost context is
            // returned, never null.
            return getQueryContextFor(queryContext.getParent(), outMapElem);
        }

        // No ancestor matched, use the top query context.
        return queryContext;
    }

    /**
     * See {@link #_curQueryContext}.
     * 
     * @return
     */
    public DSQLQueryContext currentQueryContext() {
        return _curQueryContext;
    }

    /**
     * Searches the query and loop context hierarchy for the nearest DSQLQueryContext parent for an input map elem.
     * 
     * @param inMapElem
     * @return
     */
    public DSQLQueryContext parentQueryContext(final MapElemNode inMapElem) {
        DSQLQueryContext queryContext = _curQueryContext;
        // The search walks up from the current context and returns the first one with a loop
        // enclosing inMapElem, or null.
        while (queryContext != null) {
            final DSQLLoopContext loopContext = queryContext.parentLoopContext(inMapElem);
            if (loopContext != null) {
                return queryContext;
            }
            queryContext = queryContext.getParent();
        }
        return null;
    }

    /**
     * See {@link #_curQueryContext} and return the absolute top.
     * 
     * @return
     */
    public DSQLQueryContext getTopQueryContext() {
        DSQLQueryContext queryContext = _curQueryContext;
        // Returns null when there is no current context.
        while (queryContext != null && queryContext.getParent() != null) {
            queryContext = queryContext.getParent();
        }
        return queryContext;
    }

    /**
     * See {@link #newLoopContext(ExprNode, MapElemNode, String)}.
     * 
     * @param loopExpr
     * @return
     */
    public DSQLLoopContext newLoopContext(final ExprNode loopExpr) {
        final MapElemNode inMapElem = ExprUtils.getLoopingMapElem(loopExpr);
        final String loopName = genLoopVarName(loopExpr);
        return newLoopContext(loopExpr, inMapElem, loopName);
    }

    /**
     * Creates a new loop context for the ExprNode that supplies the new information.
     * <p>
     * Adds the new DSQLLoopContext to the loop context map.
     * <p>
     * A DSQLQueryContext is not created in this case.
     * <p>
     * Loop context ID = [inMapElem prefixed path->outMapElem prefixed path]
     * 
     * @param loopExpr
     * @param inMapElem
     * @param loopVarName
     * @return
     */
    public DSQLLoopContext newLoopContext(final ExprNode loopExpr, final MapElemNode inMapElem,
            final String loopVarName) {
        final MapElemNode outMapElem = ExprUtils.getEnclosingMapElem(loopExpr);
        // It is registered under getLoopID, so a later loop with the same in/out paths replaces
        // this one.
        final DSQLLoopContext loopContext = new DSQLLoopContext(inMapElem, outMapElem,
                ExprUtils.isNestedLoop(loopExpr), loopVarName);
        // Register new loop context.
        _loopContextMap.put(getLoopID(inMapElem, outMapElem), loopContext);
        return loopContext;
    }

    /**
     * Sets the FROM or unnest of a new loop context and pushes it onto the current query context's loop context stack.
     * Clients are responsible for unsetting it when its corresponding loop is left.
     * 
     * @param newLoopContext
     * @param fromOrUnnest The FromNode or nested iteration node of the new loop.
     */
    public void pushNewLoopContext(final DSQLLoopContext newLoopContext,
            final NestedIterationNode fromOrUnnest) {
        newLoopContext.setFromOrUnnest(fromOrUnnest);
        // This requires a current query context. The pushed context stays until a client removes
        // it.
        _curQueryContext.getLoopContexts().push(newLoopContext);
    }

    /**
     * See {@link #_curQueryContext}.
     * 
     * @return
     */
    public DSQLLoopContext currentLoopContext() {
        // This requires a current query context.
        return _curQueryContext.currentLoopContext();
    }

    /**
     * See {@link #_curQueryContext}.
     * 
     * @return
     */
    public FromNode currentFrom() {
        // It reads the top loop context, not the current one, and casts its FROM or unnest to
        // FromNode.
        return (FromNode) _curQueryContext.topLoopContext().getFromOrUnnest();
    }

    /**
     * Returns the DSQLLoopContext for the specified inMapElem and outMapElem.
     * 
     * @param inMapElem
     * @param outMapElem
     * @return
     */
    public DSQLLoopContext getDSQLLoopContext(final MapElemNode inMapElem,
            final MapElemNode outMapElem) {
        // Returns null when no loop was registered for this pair.
        return _loopContextMap.get(getLoopID(inMapElem, outMapElem));
    }

    /**
     * Finds the parent loop context for the supplied inMapElem in the nearest query context that has one.
     * 
     * @param inMapElem
     * @return
     */
    public DSQLLoopContext parentLoopContext(final MapElemNode inMapElem) {
        // get the parent context and then search.
        final DSQLQueryContext queryContext = parentQueryContext(inMapElem);
        // Returns null when no query context holds a loop enclosing inMapElem.
        return queryContext == null ? null : queryContext.parentLoopContext(inMapElem);
    }

    /**
     * Uses input and output paths to approximate a unique map ID.
     * <p>
     * See {@link #_loopContextMap}.
     * 
     * @param inMapElem
     * @param outMapElem
     * @return
     */
    public String getLoopID(final MapElemNode inMapElem, final MapElemNode outMapElem) {
        // For paths "A" and "B" the ID is "[A->B]". A null input gives "[->B]".
        final String inElemName = inMapElem == null ? "" : getPrefixedPath(inMapElem);
        final String outElemName = getPrefixedPath(outMapElem);
        // Add brackets in case of null passed in as inMapElem
        return "[" + inElemName + "->" + outElemName + "]";
    }

    /**
     * Gets the ref prefix of the element followed by its identifying path.
     * 
     * @param elemNode
     * @return
     */
    public String getPrefixedPath(final MapElemNode elemNode) {
        return elemNode.getRefPrefix() + elemNode.getIdentifyingPath();
    }

    /**
     * These are the live maps, so changes made by callers change the context.
     */
    public Map<MapElemNode, QueryNode> getDSQLQueries() {
        return _queries;
    }

    public void putDSQLFrom(final MapElemNode outMapElem, final FromNode from) {
        _froms.put(outMapElem, from);
    }

    public Map<MapElemNode, FromNode> getDSQLFroms() {
        return _froms;
    }

    /**
     * Register accumulated value for later use.
     * 
     * @param outMapElem
     * @param valueHolder
     */
    public void putDSQLValue(final MapElemNode outMapElem, final DSQLValueHolder valueHolder) {
        _values.put(outMapElem, valueHolder);
    }

    /**
     * Registered accumulated value for post processing.
     * 
     * @return
     */
    public Map<MapElemNode, DSQLValueHolder> getDSQLValues() {
        return _values;
    }
}
