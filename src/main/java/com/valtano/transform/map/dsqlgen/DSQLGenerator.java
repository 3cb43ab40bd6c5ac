package com.valtano.transform.map.dsqlgen;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.dselgen.DSELGeneratorException;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.struct.ElemNode;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ConditionalAssignContentNode;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.NestedIterationNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.SelectNode;

/**
 * Generates the DSQL query of a map. The output tree is walked from its root: an element with a
 * value mapping becomes field = expression, a group becomes a block of its mapped children, and an
 * element looping over an input element becomes a sub-query FROM the input (UNNEST for nested
 * loops) with its filter as WHERE, its distinct child as GROUP BY and its sort keys as ORDER BY. An
 * emit condition makes the content conditional.
 */
public class DSQLGenerator extends DSQLGeneratorBase {

    private static final Logger _log = LoggerFactory.getLogger(DSQLGenerator.class);

    private final DSQLExpressionGenerator _exprGen;

    /** False to leave out, with a warning, the elements whose expressions can't be written in DSQL. */
    private boolean _strict;

    public DSQLGenerator() {
        super(new DSQLGeneratorContext());
        final DSQLAgResolver agResolver = new DSQLAgResolver(getGenContext());
        _exprGen = new DSQLExpressionGenerator(getGenContext(), agResolver,
                new DSQLVariableGenerator(getGenContext()));
        agResolver.setExpressionGenerator(_exprGen);
    }

    /**
     * The DSQL text of the map. With strict, an expression that can't be translated fails the
     * generation (DSQLGeneratorException or DSELGeneratorException naming the element); otherwise
     * its element is left out.
     */
    public String generate(final MapNode map, final boolean strict) {
        _strict = strict;
        // A map's expressions are parsed when it is validated (the results are thrown away)
        map.validate(new ExecutionStatusImpl(map.getRuntime()));
        final MapElemNode out = map.getOutputMapElem();
        setCurrentQueryContext(out);
        final QueryNode query = currentQueryContext().getQuery();
        newSelectFor(query, false).setAssignContentNode(content(out));
        return query.toString();
    }

    private void children(final MapElemNode parent, final BlockNode block) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final MapElemNode child = (MapElemNode) parent.getChildAt(i);
            if (!ExprUtils.isMapped(child)) {
                continue;
            }
            final DSQLQueryContext queryContext = currentQueryContext();
            try {
                block.addAssignNode(assign(child));
            } catch (DSQLGeneratorException e) {
                failed(e);
            } catch (DSELGeneratorException e) {
                // The DSEL generators don't know the element they work for
                final DSQLGeneratorException named = new DSQLGeneratorException("cannotGenerateElement", child, //$NON-NLS-1$
                        e.getMessage());
                named.initCause(e);
                failed(named);
            } finally {
                setCurrentQueryContext(queryContext);
            }
        }
    }

    private void failed(final DSQLGeneratorException e) {
        if (_strict) {
            throw e;
        }
        _log.warn(e.getMessage());
    }

    private AssignNode assign(final MapElemNode out) {
        setCurrentQueryContext(out);
        final AssignNode assign = new AssignNode();
        assign.setTargetFieldName(toFieldName(out));
        final AssignContentNode content = content(out);
        final ExprNode emitExpr = ExprUtils.getEmitExpr(out);
        if (emitExpr == null) {
            assign.setAssignContentNode(content);
        } else {
            final ConditionalAssignContentNode conditional = new ConditionalAssignContentNode();
            conditional.setELNode(_exprGen.elNodeFrom(emitExpr));
            conditional.setExpressionNode(content.getExpressionNode());
            conditional.setBlockNode(content.getBlockNode());
            conditional.setSubQueryNode(content.getSubQueryNode());
            assign.addConditionalAssignContentNode(conditional);
        }
        return assign;
    }

    /**
     * A sub-query for a looping element, else its value expression, else the block of its mapped
     * children.
     */
    private AssignContentNode content(final MapElemNode out) {
        final ExprNode loopExpr = out.getExpr(ElemNode.ITER_EXPR);
        if (loopExpr != null && (ExprUtils.getLoopingMapElem(loopExpr) != null
                || loopExpr.getFunc() instanceof IterFixedNode)) {
            final AssignContentNode content = new AssignContentNode();
            content.setSubQueryNode(loop(out, loopExpr));
            return content;
        }
        final AssignContentNode content = new AssignContentNode();
        final ExprNode valueExpr = out.getExpr(ElemNode.VALUE_EXPR);
        if (valueExpr != null) {
            final ExpressionNode expression = expressionFrom(_exprGen.elNodeFrom(valueExpr));
            putDSQLValue(out, new DSQLValueHolder(expression));
            content.setExpressionNode(expression);
        } else {
            final BlockNode block = new BlockNode();
            children(out, block);
            content.setBlockNode(block);
        }
        return content;
    }

    private QueryNode loop(final MapElemNode out, final ExprNode loopExpr) {
        final DSQLQueryContext parentQueryContext = currentQueryContext();
        final DSQLQueryContext queryContext = newQueryContext(out, parentQueryContext);
        final SelectNode select = newSelectFor(queryContext.getQuery(), out.isMapEntry());
        final FromNode from = fromOf(select);
        putFrom(out, from);

        // The source is resolved in the enclosing loops before this loop opens.
        NestedIterationNode iteration = from;
        final DSQLLoopContext loopContext = newLoopContext(loopExpr);
        iterate(iteration, loopExpr, loopContext, queryContext);
        setCurrentQueryContext(queryContext);
        pushNewLoopContext(loopContext, from);
        // WHERE filters the rows before they are grouped, so its paths are not read through the group.
        filter(from, loopExpr);
        groupBy(from, loopExpr, loopContext);
        for (ExprNode nested = ExprUtils.getNestedLoopExpr(loopExpr); nested != null; nested = ExprUtils
                .getNestedLoopExpr(nested)) {
            final NestedIterationNode unnest = new NestedIterationNode();
            final DSQLLoopContext nestedContext = newLoopContext(nested);
            iterate(unnest, nested, nestedContext, queryContext);
            pushNewLoopContext(nestedContext, unnest);
            iteration.setUnnestNode(unnest);
            iteration = unnest;
            filter(unnest, nested);
        }
        final List<ExprNode> sortKeys = ExprUtils.getSortKeyExprNodes(loopExpr);
        if (!sortKeys.isEmpty()) {
            final List<ELNode> orderBy = new ArrayList<>();
            sortKeys.forEach(k -> orderBy.add(_exprGen.elNodeFrom(k)));
            select.setOrderByNodes(orderBy);
        }
        final ExprNode valueExpr = out.getExpr(ElemNode.VALUE_EXPR);
        if (valueExpr != null) {
            setExpression(select, expressionFrom(_exprGen.elNodeFrom(valueExpr)));
        } else {
            children(out, blockOf(select));
        }
        setCurrentQueryContext(parentQueryContext);
        return queryContext.getQuery();
    }

    /**
     * Sets what the iteration runs over and its alias: the input element's path (its field name,
     * so the paths relative to the loop resolve), or toBy(1, count) for a fixed count.
     */
    private void iterate(final NestedIterationNode iteration, final ExprNode loopExpr,
            final DSQLLoopContext loopContext, final DSQLQueryContext queryContext) {
        final MapElemNode inMapElem = ExprUtils.getLoopingMapElem(loopExpr);
        if (inMapElem != null) {
            iteration.setELNode(elNodeFrom(inputPathFrom(queryContext, inMapElem)));
            iteration.setAlias(toFieldName(inMapElem));
        } else if (loopExpr.getFunc() instanceof IterFixedNode) {
            iteration.setELNode(_exprGen.toByNode(loopExpr, (IterFixedNode) loopExpr.getFunc()));
            iteration.setAlias(loopContext.getLoopVarName().substring(1));
        } else {
            throw new DSQLGeneratorException("unrecognizedExpressionNode", loopExpr, loopExpr.getName()); //$NON-NLS-1$
        }
    }

    private void filter(final NestedIterationNode iteration, final ExprNode loopExpr) {
        if (loopExpr.getFunc() instanceof IterSeqNode) {
            final ExprNode filterExpr = ExprUtils.getFilterExpr(loopExpr);
            if (filterExpr != null) {
                iteration.setWhereNode(_exprGen.elNodeFrom(filterExpr));
            }
        }
    }

    /**
     * GROUP BY the distinct child of the loop's input element, AS a new group name. The key is a
     * path relative to the input element, as the paths inside the loop are.
     */
    private void groupBy(final FromNode from, final ExprNode loopExpr, final DSQLLoopContext loopContext) {
        final String distinctChild = ExprUtils.getDistinctDirectChildElem(loopExpr);
        if (distinctChild == null || loopContext.getInMapElem() == null) {
            return;
        }
        loopContext.setGroupBy(distinctChild);
        loopContext.setGroupAs(getGenContext().genGroupAsName(loopExpr));
        final GroupByNode groupBy = new GroupByNode();
        groupBy.setELNode(elNodeFrom(distinctChild));
        groupBy.setGroupAs(loopContext.getGroupAs());
        from.setGroupByNode(groupBy);
    }
}
