/*
 * Hoists the value of a repeated or looped output map element into a let variable in the DSQL
 * query being generated, so other expressions can refer to it by name. variableNode finds the loop
 * context the element belongs to and derives a variable name from the element's path. It adds a
 * let node there unless one with that name already exists. It then points the element's assignment
 * in the select block at that variable and records the new expression as the element's DSQL value.
 */
package com.valtano.transform.map.dsqlgen;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprUtils;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.struct.ElemNode;

import java.util.List;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;
import org.talend.maplang.mql.parser.model.AssignContentNode;
import org.talend.maplang.mql.parser.model.AssignNode;
import org.talend.maplang.mql.parser.model.BlockNode;
import org.talend.maplang.mql.parser.model.ExpressionNode;
import org.talend.maplang.mql.parser.model.FromNode;
import org.talend.maplang.mql.parser.model.GroupByNode;
import org.talend.maplang.mql.parser.model.LetNode;
import org.talend.maplang.mql.parser.model.NestedIterationNode;
import org.talend.maplang.mql.parser.model.QueryNode;
import org.talend.maplang.mql.parser.model.SelectNode;

public class DSQLVariableGenerator extends DSQLGeneratorBase {

    public DSQLVariableGenerator(DSQLGeneratorContext genContext) {
        super(genContext);
    }

    /**
     * Returns null without changing the query when no loop context is found. For example, the path
     * "/out/items/price" becomes "out_items_price", and toDSQLVarName receives
     * "output_out_items_price".
     */
    public String variableNode(MapElemNode referencedOutputMapElem, DSQLExpressionGenerator elGen) {
        DSQLLoopContext dsqlLoopContext = getMapElemLoopContext(referencedOutputMapElem);
        if (dsqlLoopContext == null) {
            return null;
        }
        // Only the leading slash is removed, and every remaining slash becomes an underscore, so
        // nested paths give distinct flat names.
        String outputMapElemPath = referencedOutputMapElem.getIdentifyingPath().replaceFirst("/", "").replace("/", "_");
        String dsqlVarName = elGen.toDSQLVarName("output_" + outputMapElemPath);
        // An existing let with this name means the element was already handled, so both the add
        // and the assignment rewrite are skipped.
        if (hasVariableNode(dsqlVarName, dsqlLoopContext)) {
            return dsqlVarName;
        }
        ExprNode valueExpr = referencedOutputMapElem.getExpr(ElemNode.VALUE_EXPR);
        addVariableNode(dsqlVarName, elGen.elNodeFrom(valueExpr), dsqlLoopContext);

        // The select assignment now reads the let variable instead of holding the value expression
        // itself.
        ExpressionNode rightOperandExpr = new ExpressionNode();
        rightOperandExpr.setELNode(new ELNode(ELNodeType.VARIABLE, dsqlVarName));
        replaceAssignmentExpr(referencedOutputMapElem, rightOperandExpr);

        return dsqlVarName;
    }

    /**
     * A primitive that may occur more than once (a max of -1 or above 1) is itself the repeated
     * item, so the search for the iteration expression starts at its parent. Without an iteration
     * expression or a matching loop context, the current loop context is used.
     */
    private DSQLLoopContext getMapElemLoopContext(final MapElemNode outMapElemNode) {
        boolean isPrimitiveLooping = outMapElemNode.isPrimitive()
            && (outMapElemNode.getOccurMaxTimes() == -1 || outMapElemNode.getOccurMaxTimes() > 1);
        ExprNode enclosingLoopExpr = null;
        if (isPrimitiveLooping && outMapElemNode.getParentBaseNode() != null) {
            enclosingLoopExpr = ((MapElemNode) outMapElemNode.getParentBaseNode()).findEnclosingExpr(ElemNode.ITER_EXPR);
        } else {
            enclosingLoopExpr = outMapElemNode.findEnclosingExpr(ElemNode.ITER_EXPR);
        }
        DSQLLoopContext dsqlLoopContext = null;
        if (enclosingLoopExpr != null) {
            MapElemNode loopingMapElem = ExprUtils.getLoopingMapElem(enclosingLoopExpr);
            dsqlLoopContext = getDSQLLoopContext(loopingMapElem, (MapElemNode) enclosingLoopExpr.getEnclosingNode());
        }
        return dsqlLoopContext == null ? currentLoopContext() : dsqlLoopContext;
    }

    /**
     * Searches the same place that addVariableNode writes to: the deepest unnest when ungrouped,
     * or the from node's group-by when grouped. A null let list counts as no match.
     */
    private boolean hasVariableNode(String variableName, DSQLLoopContext loopContext) {
        List<LetNode> variableNodes;
        if (loopContext.getGroupAs() == null) {
            variableNodes = getDeepestFromOrUnnest(loopContext.getFromOrUnnest()).getLetNodes();
        } else {
            FromNode from = (FromNode) loopContext.getFromOrUnnest();
            GroupByNode groupBy = from.getGroupByNode();
            variableNodes = groupBy.getLetNodes();
        }
        return variableNodes == null ? false
            : variableNodes.stream().anyMatch(setNode -> setNode.getVariable().equals(variableName));
    }

    private void addVariableNode(String variableName, ELNode exprElNode, DSQLLoopContext loopContext) {
        LetNode letNode = new LetNode();
        letNode.setVariable(variableName);
        letNode.setELNode(exprElNode);
        if (loopContext.getGroupAs() == null) {
            // prefer to place the variable node to the deepest unnest
            getDeepestFromOrUnnest(loopContext.getFromOrUnnest()).addLetNode(letNode);
        } else {
            FromNode from = (FromNode) loopContext.getFromOrUnnest();
            GroupByNode groupBy = from.getGroupByNode();
            groupBy.addLetNode(letNode);
        }
    }

    /**
     * Recursively follows the unnest chain until it reaches a node without one, which may be the
     * given node itself.
     */
    private NestedIterationNode getDeepestFromOrUnnest(final NestedIterationNode fromOrUnnest) {
        if (fromOrUnnest.hasUnnestNode()) {
            return getDeepestFromOrUnnest(fromOrUnnest.getUnnestNode());
        }
        return fromOrUnnest;
    }

    /**
     * Does nothing when the select has no block. Only the first assignment whose target field
     * matches the element name is replaced. If none matches, no DSQL value is recorded.
     */
    private void replaceAssignmentExpr(final MapElemNode outputMapElem, ExpressionNode exprNode) {
        DSQLQueryContext queryContext = getQueryContextFor(currentQueryContext(), outputMapElem);
        QueryNode query = queryContext.getQuery();
        SelectNode select = curSelectOf(query);
        BlockNode block = getBlockNode(select);
        if (block == null) {
            return;
        }
        List<AssignNode> assignNodes = block.getAssignNodes();
        for (AssignNode assignNode : assignNodes) {
            if (assignNode.getTargetFieldName().equals(outputMapElem.getName())) {
                AssignContentNode assignContentNode = assignNode.getAssignContentNode();
                assignContentNode.setExpressionNode(exprNode);
                putDSQLValue(outputMapElem, new DSQLValueHolder(exprNode));
                break;
            }
        }
    }

}
