package com.valtano.transform.map.dsqlgen;

import com.valtano.base.TreePath;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;

import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.NestedIterationNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.SelectNode;
import org.talend.transform.dsql.map.model.DSQLMapModelUtils;

/**
 * Contains utilities for DSQLGenerator's sub classes.
 *
 */
public abstract class DSQLGeneratorBase {

    /** Maintains dsql state during a gen query cycles. */
    private final DSQLGeneratorContext _genContext;

    /**
     * Every delegating method below reads and writes this one context, so generators handed the
     * same context share its queries, froms, values, loop contexts and reserved names.
     */
    public DSQLGeneratorBase(final DSQLGeneratorContext genContext) {
        _genContext = genContext;
    }

    public DSQLGeneratorContext getGenContext() {
        return _genContext;
    }

    /**
     * See {@link DSQLGeneratorContext#newQueryContext(MapElemNode)}.
     * 
     * @param outMapElem
     * @return
     */
    public DSQLQueryContext newQueryContext(final MapElemNode outMapElem) {
        return _genContext.newQueryContext(outMapElem);
    }

    /**
     * see {@link DSQLGeneratorContext#newQueryContext(MapElemNode, DSQLQueryContext)}.
     * 
     * @param outMapElem
     * @param parentQueryContext
     * @return
     */
    public DSQLQueryContext newQueryContext(final MapElemNode outMapElem,
            final DSQLQueryContext parentQueryContext) {
        return _genContext.newQueryContext(outMapElem, parentQueryContext);
    }

    /**
     * See {@link DSQLGeneratorContext#newQuery(MapElemNode)}.
     * 
     * @param outMapElem
     * @return
     */
    public QueryNode newQuery(final MapElemNode outMapElem) {
        return _genContext.newQuery(outMapElem);
    }

    /**
     * See {@link DSQLGeneratorContext#setCurrentQueryContext(DSQLQueryContext)}.
     * 
     * @param curQueryContext
     */
    public void setCurrentQueryContext(final DSQLQueryContext curQueryContext) {
        _genContext.setCurrentQueryContext(curQueryContext);
    }

    /**
     * See {@link DSQLGeneratorContext#currentQueryContext()}.
     * 
     * @return
     */
    public DSQLQueryContext currentQueryContext() {
        return _genContext.currentQueryContext();
    }

    /**
     * See {@link DSQLGeneratorContext#currentLoopContext()}.
     * 
     * @return
     */
    public DSQLLoopContext currentLoopContext() {
        return _genContext.currentLoopContext();
    }

    /**
     * See {@link DSQLGeneratorContext#parentLoopContext(MapElemNode)}.
     * 
     * @param inMapElem
     * @return
     */
    public DSQLLoopContext parentLoopContext(final MapElemNode inMapElem) {
        return _genContext.parentLoopContext(inMapElem);
    }

    /**
     * See {@link DSQLGeneratorContext#setCurrentQueryContext(MapElemNode)}.
     * 
     * @param outMapElem
     */
    public void setCurrentQueryContext(final MapElemNode outMapElem) {
        _genContext.setCurrentQueryContext(outMapElem);
    }

    /**
     * See {@link DSQLGeneratorContext#pushNewLoopContext(DSQLLoopContext, NestedIterationNode)}.
     * 
     * @param newLoopContext
     * @param fromOrUnnest
     */
    public void pushNewLoopContext(final DSQLLoopContext newLoopContext,
            final NestedIterationNode fromOrUnnest) {
        _genContext.pushNewLoopContext(newLoopContext, fromOrUnnest);
    }

    /**
     * See {@link DSQLGeneratorNameResolver#uniqueGroupAsName(String)}.
     * 
     * @param hint
     * @return
     */
    public String uniqueGroupAsName(final String hint) {
        return _genContext.uniqueGroupAsName(hint);
    }

    /**
     * See {@link DSQLGeneratorContext#newLoopContext(ExprNode)}.
     * 
     * @param loopExpr
     * @return
     */
    public DSQLLoopContext newLoopContext(final ExprNode loopExpr) {
        return _genContext.newLoopContext(loopExpr);
    }

    /**
     * See {@link DSQLGeneratorContext#newLoopContext(ExprNode, MapElemNode, String)}.
     * 
     * @param loopExpr
     * @param inMapElem
     * @param loopName
     * @return
     */
    public DSQLLoopContext newLoopContext(final ExprNode loopExpr, final MapElemNode inMapElem,
            final String loopName) {
        return _genContext.newLoopContext(loopExpr, inMapElem, loopName);
    }

    /**
     * See {@link DSQLGeneratorContext#getDSQLLoopContext(MapElemNode, MapElemNode)}.
     * 
     * @param inMapElem
     * @param outMapElem
     * @return
     */
    public DSQLLoopContext getDSQLLoopContext(final MapElemNode inMapElem,
            final MapElemNode outMapElem) {
        return _genContext.getDSQLLoopContext(inMapElem, outMapElem);
    }

    /**
     * See {@link DSQLGeneratorContext#getTopQueryContext()}.
     * 
     * @return
     */
    public DSQLQueryContext getTopQueryContext() {
        return _genContext.getTopQueryContext();
    }

    /**
     * See {@link DSQLGeneratorContext#putDSQLFrom(MapElemNode, FromNode)}.
     * 
     * @param outMapElem
     * @param from
     */
    public void putFrom(final MapElemNode outMapElem, final FromNode from) {
        _genContext.putDSQLFrom(outMapElem, from);
    }

    /**
     * See {@link DSQLGeneratorContext#getDSQLFroms()}.
     * 
     * @return
     */
    public Map<MapElemNode, FromNode> getDSQLFroms() {
        return _genContext.getDSQLFroms();
    }

    /**
     * See {@link DSQLGeneratorContext#putDSQLValue(MapElemNode, DSQLValueHolder)}.
     * 
     * @param outMapElem
     * @param valueHolder
     */
    public void putDSQLValue(final MapElemNode outMapElem, final DSQLValueHolder valueHolder) {
        _genContext.putDSQLValue(outMapElem, valueHolder);
    }

    /**
     * See {@link DSQLGeneratorContext#getDSQLValues()}.
     * 
     * @return
     */
    public Map<MapElemNode, DSQLValueHolder> getDSQLValues() {
        return _genContext.getDSQLValues();
    }

    /**
     * See {@link DSQLGeneratorContext#getDSQLQueries()}.
     * 
     * @return
     */
    public Map<MapElemNode, QueryNode> getDSQLQueries() {
        return _genContext.getDSQLQueries();
    }

    /**
     * See {@link DSQLGeneratorContext#currentFrom()}.
     * 
     * @return
     */
    public FromNode currentFrom() {
        return _genContext.currentFrom();
    }

    /**
     * See {@link DSQLGeneratorContext#getQueryContextFor(DSQLQueryContext, MapElemNode)}.
     * 
     * @param queryContext
     * @param outMapElem
     * @return
     */
    public DSQLQueryContext getQueryContextFor(final DSQLQueryContext queryContext,
            final MapElemNode outMapElem) {
        return _genContext.getQueryContextFor(queryContext, outMapElem);
    }

    /**
     * Creates a new ExpressionNode from the input path of an input MapElemNode in the current query context. No
     * parsing is done.
     * 
     * @param inMapElem
     * @return
     */
    public ExpressionNode expressionFrom(final MapElemNode inMapElem) {
        return expressionFrom(inputPathFrom(inMapElem));
    }

    /**
     * Creates a new ExpressionNode from an input path such as $input.customer.name. No parsing is done.
     * 
     * @param inPath
     * @return
     */
    public ExpressionNode expressionFrom(final String inPath) {
        return expressionFrom(elNodeFrom(inPath));
    }

    /**
     * Creates a new ExpressionNode from an ELNode of any type.
     * 
     * @param elNode
     * @return
     */
    public ExpressionNode expressionFrom(final ELNode elNode) {
        final ExpressionNode expression = new ExpressionNode();
        expression.setELNode(elNode);
        return expression;
    }

    /**
     * Creates a new ExpressionNode from a MapElemNode using a function to resolve the string representation. For input
     * elements the functional parameter receives the parent DSQLLoopContext of inMapElem (may be null) and inMapElem.
     * Allows string resolution to be based on the current context such as a group as name.
     * 
     * @param inMapElem
     * @param pathSupplier
     * @return
     */
    public ExpressionNode pathExpressionFrom(final MapElemNode inMapElem,
            final BiFunction<DSQLLoopContext, MapElemNode, String> pathSupplier) {
        return expressionFrom(elNodeFrom(inMapElem, pathSupplier));
    }

    /**
     * See {@link #pathExpressionFrom(MapElemNode, BiFunction)}.
     * 
     * @param inMapElem
     * @param pathSupplier
     * @return
     */
    public ELNode elNodeFrom(final MapElemNode inMapElem,
            final BiFunction<DSQLLoopContext, MapElemNode, String> pathSupplier) {
        // Only input elements go through the supplier, which receives the parent loop context and
        // may get null. Other elements keep their plain field name.
        if (inMapElem.isInput()) {
            final DSQLLoopContext context = parentLoopContext(inMapElem);
            final String inPath = pathSupplier.apply(context, inMapElem);
            return elNodeFrom(inPath);
        }
        return elNodeFrom(inMapElem);
    }

    /**
     * See {@link #elNodeFrom(MapElemNode)}. References are resolved to their referenced MapElemNode.
     * 
     * @param refNode
     * @return
     */
    public ELNode elNodeFrom(final ExprMapElemRefNode refNode) {
        return elNodeFrom(refNode.getMapElem());
    }

    /**
     * Creates a new ELNode of type HPATH from a MapElemNode, as is. Use
     * {@link #elNodeFrom(MapElemNode, BiFunction)} for input MapElemNodes requiring string resolution to a group
     * as name path, etc at gen time.
     * 
     * @param inMapElem
     * @return
     */
    public ELNode elNodeFrom(final MapElemNode inMapElem) {
        // The path is a single field name, not a full path, with the naming-node and backtick
        // rules of toFieldName applied.
        return elNodeFrom(toFieldName(inMapElem));
    }

    /**
     * Creates a new ELNode of type HPATH from a path string. No parsing is done.
     * 
     * @param inPath
     * @return
     */
    public ELNode elNodeFrom(final String inPath) {
        return new ELNode(ELNodeType.HPATH, inPath);
    }

    /**
     * Gets the external path name from a MapElemNode, quoting it if necessary. Refer to
     * {@link DSQLMapModelUtils#requiresBackticks(String)} for details on quoting.
     * 
     * @param elemNode
     * @return
     */
    public String toFieldName(MapElemNode elemNode) {
        // Alternatives and non-input map entries take their parent's name, so they resolve to the
        // same field as the parent.
        elemNode = namingNode(elemNode);
        // An external name, when present, takes precedence over the element name and its sibling
        // index suffix.
        final String fieldName = elemNode.getExternalName() == null ? toElemName(elemNode)
                : elemNode.getExternalName();

        // Quote it if necessary
        if (DSQLMapModelUtils.requiresBackticks(fieldName)) {
            return "`" + fieldName + "`";
        }
        return fieldName;
    }

    /**
     * Gets the unique name of an element within its sibling list.
     * 
     * @param elemNode
     * @return
     */
    public String toElemName(final MapElemNode elemNode) {
        String dsqlName = elemNode.getName();
        final int i = elemNode.getNodeNameIndex();
        // An index of 1 or less leaves the name plain. Index 2 gives "name_1" and index 3 gives
        // "name_2".
        if (i > 1) {
            dsqlName += "_" + (i - 1);
        }
        return dsqlName;
    }

    private MapElemNode namingNode(MapElemNode elemNode) {
        // The && binds tighter than ||, so this reads as alternative OR (map entry AND not input).
        // Only one level is climbed, and the parent is cast to MapElemNode.
        if (elemNode.isAlternative() || elemNode.isMapEntry() && !elemNode.isInput()) {
            elemNode = (MapElemNode) elemNode.getParentBaseNode();
        }
        return elemNode;
    }

    /**
     * See {@link #inputPathFrom(DSQLQueryContext, MapElemNode)}.
     * 
     * @param inMapElem
     * @return
     */
    public String inputPathFrom(final MapElemNode inMapElem) {
        return inputPathFrom(currentQueryContext(), inMapElem);
    }

    /**
     * Converts an input MapElemNode to an input path or group as name path depending upon its loop context at gen
     * time. Contexts checked in order:
     * 
     * <pre>
     * no parent loop context == default input path to root, 
     * no current loop context == path relative to the parent loop context, 
     * current loop context is an ancestor of the parent loop context == path relative to the parent loop context, 
     * unrolled or split query == path resolved from the parent query context, 
     * otherwise == default input path to root.
     * </pre>
     * 
     * @param queryContext
     * @param inMapElem
     * @return
     */
    public String inputPathFrom(final DSQLQueryContext queryContext, final MapElemNode inMapElem) {
        // Current loop context of the supplied query context
        final DSQLLoopContext curLoopContext = queryContext == null ? null
                : queryContext.currentLoopContext();
        // The checks below run in order, and the first one that matches decides the path.
        final DSQLLoopContext parentLoopContext = parentLoopContext(inMapElem);

        // No enclosing loop, so the path runs all the way to the root.
        if (parentLoopContext == null) {
            // Iterating from context
            return inputPath(null, inMapElem);
        }

        // With no current loop there is nothing closer in scope than the parent loop.
        if (curLoopContext == null) {
            return inputPath(parentLoopContext, inMapElem);
        }

        // The parent loop is nested within the current loop, so names that loop introduced can be
        // used here.
        if (curLoopContext.isAncestorOf(parentLoopContext)) {
            return inputPath(parentLoopContext, inMapElem);
        }

        // queryContext is non-null here because curLoopContext came from it. The recursion climbs
        // parents, and at the top a null context yields the path relative to the parent loop.
        if (queryContext.isUnrollOrSplit()) {
            // Attempt to find sibling query ancestor.
            return inputPathFrom(queryContext.getParent(), inMapElem);
        }

        // The parent loop is out of scope in this query, so the path falls back to the root.
        return inputPath(null, inMapElem);
    }

    /**
     * Gets an input path from the specified loop context. The path is relative to the loop's input element and is
     * prefixed by the loop's group as name, if any.
     * 
     * @param context
     * @param inMapElem
     * @return
     */
    public String inputPath(final DSQLLoopContext context, final MapElemNode inMapElem) {
        // A loop without an input element is treated the same as no loop at all.
        if (context == null || context.getInMapElem() == null) {
            // This applies if this is an input that is used unrolled
            // select expression - there isn't any loop
            return path(inMapElem.getTreePathToRoot());
        }

        final MapElemNode ancestor = context.getInMapElem();
        // The path is relative to the loop's input element, so inMapElem is expected to lie under
        // it.
        final TreePath tPath = inMapElem.getTreePathToAncestor(ancestor);

        final String relativePath = path(tPath);
        return fixupGroupAs(context, inMapElem, ancestor, relativePath);
    }

    private String fixupGroupAs(final DSQLLoopContext context, final MapElemNode inMapElem,
            final MapElemNode ancestor, final String relativePath) {
        // Without a group-as name, the plain relative path is used.
        if (context.getGroupAs() == null) {
            return relativePath;
        }
        // The looping element itself, and its group-by key, are addressed directly rather than
        // through the group.
        if (inMapElem.equals(ancestor)) {
            return relativePath;
        }
        if (relativePath.equals(context.getGroupBy())) {
            return relativePath;
        }
        // For group "g_item" and path "price", an array gives "g_item.price" and a non-array gives
        // "g_item[0].price", taking the first grouped row.
        if (inMapElem.isArray()) {
            return context.getGroupAs() + "." + relativePath;
        }
        return context.getGroupAs() + "[0]." + relativePath;
    }

    /**
     * Gets an input path from the specified loop context. Uses loop indexes rather than current value for loop level.
     * Loop index plus 1 is specified for a level.
     * 
     * @param context
     * @param inMapElem Must be a descendant of context inMapElem
     * @param loopIndexes
     * @return
     */
    public String indexedInputPath(final DSQLLoopContext context, final MapElemNode inMapElem,
            final Map<MapElemNode, Integer> loopIndexes) {
        // Unlike inputPath, this requires a non-null context that has an input element.
        final MapElemNode ancestor = context.getInMapElem();
        final TreePath tPath = inMapElem.getTreePathToAncestor(ancestor);
        return path(tPath, loopIndexes);
    }

    private String path(final TreePath tPath) {
        return path(tPath, null);
    }

    /**
     * Segments are joined with ".". Each segment can take an alternative position, a repeated
     * final name, and a loop index.
     */
    private String path(final TreePath tPath, final Map<MapElemNode, Integer> loopIndexes) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tPath.getPathCount(); i++) {
            final MapElemNode tdmNode = (MapElemNode) tPath.getPathComponent(i);

            final String name = toFieldName(tdmNode);
            // A component with a null name adds neither a segment nor a separator.
            if (name != null) {
                if (sb.length() != 0) {
                    sb.append(".");
                }
                // For constructed alternatives we want the positional syntax
                if (tdmNode.isAlternative()) {
                    // An alternative is addressed by position, e.g. "@2", not by its name.
                    sb.append("@");
                    sb.append(tdmNode.getPositionInParent());
                } else {
                    sb.append(name);
                }

                // Special case for primitive elements that have XML attributes:
                // the last element's name is repeated to address its value.
                if (i == tPath.getPathCount() - 1 && isPrimitiveWithXmlAttributes(tdmNode)) {
                    sb.append(".");
                    sb.append(name);
                }

                // Stored values are index plus one, so a stored 1 emits "[0]". The index follows
                // any repeated name, as in "price.price[0]".
                if (loopIndexes != null && loopIndexes.containsKey(tdmNode)) {
                    // loop index plus 1
                    sb.append("[");
                    sb.append(loopIndexes.get(tdmNode) - 1);
                    sb.append("]");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Determines a primitive having potential XML attributes.
     * 
     * @param tdmNode
     * @return
     */
    public boolean isPrimitiveWithXmlAttributes(final MapElemNode tdmNode) {
        // Only the first child is checked, and it is cast to RuntimeElemNode.
        if (tdmNode.isPrimitive() && tdmNode.getChildCount() > 0
                && ElemNode.isAttributes((RuntimeElemNode) tdmNode.getChildAt(0))) {
            return true;
        }
        return false;
    }

    /**
     * Gets the block of an assign node's assign content or, if it has none, of its last conditional assign content.
     * See {@link AssignNode#getAssignContentNode()} and {@link AssignNode#getConditionalAssignContentNodes()}.
     * 
     * @param assign
     * @return
     */
    public BlockNode getBlockNode(final AssignNode assign) {
        // The plain assign content wins. Otherwise the last conditional content is used, and the
        // result is null when neither exists.
        if (assign.getAssignContentNode() == null) {
            return assign.getConditionalAssignContentNodes().isEmpty() ? null
                    : assign.getConditionalAssignContentNodes()
                            .get(assign.getConditionalAssignContentNodes().size() - 1)
                            .getBlockNode();
        }
        return assign.getAssignContentNode().getBlockNode();
    }

    /**
     * The new select is appended last, so curSelectOf returns it afterwards.
     */
    public SelectNode newSelectFor(final QueryNode query, final boolean mapEntry) {
        final SelectNode select = new SelectNode();
        select.setMapEntry(mapEntry);
        query.addSelectNode(select);
        return select;
    }

    /**
     * The current select is the last one added. The result is null when the list is null or empty.
     */
    public static SelectNode curSelectOf(final QueryNode query) {
        final List<SelectNode> selectNodes = query.getSelectNodes();
        if (selectNodes == null || selectNodes.isEmpty()) {
            return null;
        }
        final int size = selectNodes.size();
        return selectNodes.get(size - 1);
    }

    public ExpressionNode getExpression(final SelectNode select) {
        return select.getAssignContentNode() == null ? null
                : select.getAssignContentNode().getExpressionNode();
    }

    public SelectNode setExpression(final SelectNode select, final ExpressionNode expression) {
        // Each setter replaces the whole assign content, so setting the expression drops any block
        // or subquery.
        final AssignContentNode content = new AssignContentNode();
        content.setExpressionNode(expression);
        select.setAssignContentNode(content);
        return select;
    }

    public static BlockNode getBlockNode(final SelectNode select) {
        return select.getAssignContentNode() == null ? null
                : select.getAssignContentNode().getBlockNode();
    }

    public SelectNode setBlockNode(final SelectNode select, final BlockNode block) {
        final AssignContentNode content = new AssignContentNode();
        content.setBlockNode(block);
        select.setAssignContentNode(content);
        return select;
    }

    /**
     * The block is created lazily. Creating it replaces any expression or subquery the select
     * held.
     */
    public BlockNode blockOf(final SelectNode select) {
        BlockNode block = getBlockNode(select);
        if (block == null) {
            block = new BlockNode();
            setBlockNode(select, block);
        }
        return block;
    }

    public QueryNode getSubQuery(final SelectNode select) {
        return select.getAssignContentNode() == null ? null
                : select.getAssignContentNode().getSubQueryNode();
    }

    public SelectNode setSubQuery(final SelectNode select, final QueryNode query) {
        final AssignContentNode content = new AssignContentNode();
        content.setSubQueryNode(query);
        select.setAssignContentNode(content);
        return select;
    }

    /**
     * Only non-null parts are copied, and the nodes are shared with the source rather than
     * duplicated. Since each setter replaces the assign content, the last of expression, block or
     * subquery copied is the one kept.
     */
    public void copyTo(final SelectNode source, final SelectNode target) {
        if (source.getFromNode() != null) {
            target.setFromNode(source.getFromNode());
        }
        if (getExpression(source) != null) {
            setExpression(target, getExpression(source));
        }
        if (getBlockNode(source) != null) {
            setBlockNode(target, getBlockNode(source));
        }
        if (source.getLimitNode() != null) {
            target.setLimitNode(source.getLimitNode());
        }
        if (source.getOffsetNode() != null) {
            target.setOffsetNode(source.getOffsetNode());
        }
        if (source.getOrderByNodes() != null) {
            target.setOrderByNodes(source.getOrderByNodes());
        }
        if (getSubQuery(source) != null) {
            setSubQuery(target, getSubQuery(source));
        }
    }

    /**
     * The FROM is created on first use, so this never returns null.
     */
    public FromNode fromOf(final SelectNode select) {
        if (select.getFromNode() == null) {
            select.setFromNode(new FromNode());
        }
        return select.getFromNode();
    }

    /**
     * Follows the unnest chain to its innermost node. With no unnest, this is the FROM itself.
     */
    public NestedIterationNode fromOrUnnestOf(final SelectNode select) {
        NestedIterationNode node = fromOf(select);
        while (node.hasUnnestNode()) {
            node = node.getUnnestNode();
        }
        return node;
    }

    public String loopIndexVarName() {
        return loopIndexVarName(currentLoopContext());
    }

    public String loopIndexVarName(final DSQLLoopContext loopContext) {
        // The name is read before setFromOrUnnestIndex, so every call also marks the loop context.
        final String loopIndexVarName = loopContext.getLoopIndexVarName();
        loopContext.setFromOrUnnestIndex();
        return loopIndexVarName;
    }

    public String loopIndexVarName(final ExprNode exprNode, final MapElemNode inMapElem,
            final MapElemNode outMapElem) {
        final DSQLLoopContext loopContext = getDSQLLoopContext(inMapElem, outMapElem);
        // An unregistered in/out pair is an error. The enclosing map element of exprNode is
        // appended to the message arguments.
        if (loopContext == null) {
            throw new DSQLGeneratorException("unknownLoopingElement", exprNode,
                    inMapElem.toString());
        }
        return loopIndexVarName(loopContext);
    }
}
