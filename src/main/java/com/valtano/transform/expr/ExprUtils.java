/*
 * Static helpers that read and navigate expression trees for a mapping model, where the kind of
 * each ExprNode is given by the class of its function and its arguments are ExprFuncArgNode
 * children at fixed positions. For an IterSeqNode loop, argument 0 holds the looped-over map
 * element reference, argument 1 the filter and argument 3 a nested context that wraps the next
 * loop. The index-chain helpers walk that chain through getFilterExpr, getSingleLoopIndex and
 * getNestedLoopExpr. A second group inspects unrolled or split output map elements, which are
 * siblings that share a local name under one parent. All members are static and share no mutable
 * state.
 */
package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.TreePath;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.IterContextNestedNode;
import com.valtano.transform.func.functions.IterFilterSingleIndexNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterRefCopyNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.func.functions.MapValuesNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ExprUtils {

    /**
     * Groups the presence, IO and util expression type keys of ElemNode into one public array,
     * which any caller can read or overwrite.
     */
    public static final int[] EXPORTED_EXPRESSIONS = new int[] { ElemNode.ISPRESENT_EXPR,
            ElemNode.IO_EXPR,
            ElemNode.UTIL_EXPR };

    /**
     * Returns null unless the expression is an IterSeqNode loop whose first argument starts with a
     * map element reference; argument 0 is cast to ExprFuncArgNode without a check.
     */
    public static MapElemNode getLoopingMapElem(ExprNode loopExpr) {
        if (loopExpr.getFunc() instanceof IterSeqNode) {
            ExprFuncArgNode funcArg = (ExprFuncArgNode) loopExpr.getChildAt(0);
            if (funcArg.getChildAt(0) instanceof ExprMapElemRefNode) {
                ExprMapElemRefNode refNode = (ExprMapElemRefNode) funcArg.getChildAt(0);
                return refNode.getMapElem();
            }
        }
        return null;
    }

    /**
     * The enclosing node is cast without a check, so an expression not held by a MapElemNode
     * throws ClassCastException.
     */
    public static MapElemNode getEnclosingMapElem(ExprNode expr) {
        return (MapElemNode) expr.getEnclosingNode();
    }

    /**
     * The function type is not checked here, so callers must pass an IterSeqNode loop, as
     * getSingleIndexes and isTranslatableToIndexedPath do; the result may be null, which
     * getSingleLoopIndex accepts.
     */
    public static ExprNode getFilterExpr(ExprNode loopExpr) {
        ExprFuncArgNode funcArg = (ExprFuncArgNode) loopExpr.getChildAt(1);
        return (ExprNode) funcArg.getChildAt(0);
    }

    public static ExprNode getAgLoopExpr(ExprNode agExpr) {
        // The looping expression is found either below a map element reference
        // or directly below the child expression
        ExprNode childExpr = (ExprNode) agExpr.getChildAt(0);
        // Both branches expect an iteration argument node at child 0, one level deeper when the
        // aggregate points at a map element reference.
        ExprIterFuncArgNode funcArg = null;
        if (childExpr instanceof ExprMapElemRefNode) {
            // getAgRef repeats the instanceof test just made, so refNode is non-null here.
            ExprMapElemRefNode refNode = getAgRef(agExpr);
            funcArg = (ExprIterFuncArgNode) refNode.getChildAt(0);
        } else {
            funcArg = (ExprIterFuncArgNode) childExpr.getChildAt(0);
        }
        // An IterSeqNode loop is returned as is, a reference copy is resolved to the loop it
        // points at, and any other function gives null.
        ExprNode loopExpr = (ExprNode) funcArg.getChildAt(0);
        if (loopExpr.getFunc() instanceof IterSeqNode) {
            return loopExpr;
        }
        if (loopExpr.getFunc() instanceof IterRefCopyNode) {
            return getReferencedLoopExpr(loopExpr);
        }

        return null;
    }

    public static ExprMapElemRefNode getAgRef(ExprNode agExpr) {
        // Checks the child count first so an aggregate with no children returns null instead of
        // failing on getChildAt.
        if (agExpr.getChildCount() != 0 && agExpr.getChildAt(0) instanceof ExprMapElemRefNode) {
            return (ExprMapElemRefNode) agExpr.getChildAt(0);
        }
        return null;
    }

    /**
     * Given a loop looping over a single index "chain", return a map of the elements with
     * their respective index. The map starts with the outermost element.
     */
    public static Map<RuntimeElemNode, Integer> getSingleIndexes(ExprNode loopExpr) {
        // LinkedHashMap keeps insertion order, which gives the outermost-first ordering; for a
        // loop over A with filter index 2 nesting a loop over B with index 0 the result is {A=2,
        // B=0}, and a loop without a single-index filter maps to -1.
        Map<RuntimeElemNode, Integer> m = new LinkedHashMap<>();
        while (loopExpr != null && loopExpr.getFunc() instanceof IterSeqNode) {
            MapElemNode loopElem = getLoopingMapElem(loopExpr);
            ExprNode filterNode = getFilterExpr(loopExpr);
            m.put(loopElem, getSingleLoopIndex(filterNode));
            loopExpr = getNestedLoopExpr(loopExpr);
        }
        return m;
    }

    /**
     * A null loop gives true because the walk runs zero times; otherwise every loop in the nested
     * chain must be an IterSeqNode whose filter selects one index.
     */
    public static boolean isTranslatableToIndexedPath(ExprNode loopExpr) {
        while (loopExpr != null) {
            if (!(loopExpr.getFunc() instanceof IterSeqNode)) {
                return false;
            }
            ExprNode filterNode = getFilterExpr(loopExpr);
            if (getSingleLoopIndex(filterNode) == -1) {
                return false;
            }
            loopExpr = getNestedLoopExpr(loopExpr);
        }
        return true;
    }

    /**
     * -1 is the sentinel for a missing filter or a filter that is not a single-index selection.
     */
    public static int getSingleLoopIndex(ExprNode filterExpr) {
        if (filterExpr != null && filterExpr.getFunc() instanceof IterFilterSingleIndexNode) {
            IterFilterSingleIndexNode indexNode = (IterFilterSingleIndexNode) filterExpr.getFunc();
            return indexNode.getIndex();
        }
        return -1;
    }

    public static ExprNode getNestedLoopExpr(ExprNode loopExpr) {
        if (loopExpr.getFunc() instanceof IterSeqNode) {
            // The nested context is the fourth argument; an empty argument or a context of another
            // function ends the chain with null.
            ExprFuncArgNode funcArg = (ExprFuncArgNode) loopExpr.getChildAt(3);
            if (funcArg.getChildCount() > 0) {
                ExprNode nestedContext = (ExprNode) funcArg.getChildAt(0);
                if (nestedContext.getFunc() instanceof IterContextNestedNode) {
                    return (ExprNode) nestedContext.getChildAt(0);
                }
            }
        }
        return null;
    }

    public static ExprNode getReferencedLoopExpr(ExprNode loopRefCopy) {
        IterRefCopyNode func = (IterRefCopyNode) loopRefCopy.getFunc();
        return func.getReferencedIterExpr(loopRefCopy, null);
    }

    /**
     * Yields null for any loop whose function is not an IterSeqNode.
     */
    public static String getDistinctChildElem(ExprNode loopExpr) {
        return loopExpr.getFunc() instanceof IterSeqNode ? ((IterSeqNode) loopExpr.getFunc()).getDistinctChildElem()
                : null;
    }

    /**
     * True only when the distinct option is DISTINCT_OPTION_DIRECT_CHILD.
     */
    public static boolean isDistinctDirectChild(ExprNode loopExpr) {
        if (loopExpr.getFunc() instanceof IterSeqNode
                && ((IterSeqNode) loopExpr.getFunc()).getDistinctOption().intValue() == IterSeqNode.DISTINCT_OPTION_DIRECT_CHILD) {
            return true;
        }
        return false;
    }

    /**
     * A distinct child name set with any other distinct option still yields null here.
     */
    public static String getDistinctDirectChildElem(ExprNode loopExpr) {
        String distinctChild = getDistinctChildElem(loopExpr);
        return isDistinctDirectChild(loopExpr) ? distinctChild : null;
    }

    public static boolean isNestedLoop(ExprNode loopExpr) {
        // A loop is nested when it sits directly under an IterContextNestedNode expression, the
        // slot that getNestedLoopExpr reads from.
        if (loopExpr.getParentBaseNode() instanceof ExprNode
                && ((ExprNode) loopExpr.getParentBaseNode()).getFunc() instanceof IterContextNestedNode) {
            return true;
        }
        return false;
    }

    public static ExprNode getIndexExpr(ExprNode loopExpr) {
        // Reads the same slot as getLoopingMapElem, argument 0, but returns the expression itself
        // without checking its function.
        ExprFuncArgNode funcArg = (ExprFuncArgNode) loopExpr.getChildAt(0);
        return (ExprNode) funcArg.getChildAt(0);
    }

    /**
     * Resolves the looping element in one of two ways: with no looping element name, the single
     * argument must be a reference to a holder whose ITER_EXPR loop gives the element through
     * getLoopingMapElem; with a name, it is prefixed and looked up in the map node of the
     * enclosing map element.
     */
    public static MapElemNode getLoopIndexLoopingMapElem(ExprNode loopExpr) {
        IterIndexNode func = (IterIndexNode) loopExpr.getFunc();
        ExprFuncArgNode funcArg = (ExprFuncArgNode) loopExpr.getChildAt(0);

        String loopingElem = func.getLoopingElem();
        if (loopingElem == null) {
            // Unwrap the reference expression to the looping function
            if (funcArg.getChildCount() == 1 && funcArg.getAllChildAt(0) instanceof ExprRefCommonNode) {
                ExprRefCommonNode refNode = (ExprRefCommonNode) funcArg.getAllChildAt(0);
                ExprHolderNode outLoopingElem = refNode.getReferencedNode();
                ExprNode refLoopExpr = outLoopingElem.getExpr(ElemNode.ITER_EXPR);
                // A holder without a loop expression falls through to the exception below.
                if (refLoopExpr != null) {
                    return getLoopingMapElem(refLoopExpr);
                }
            }
            // Reached when there is no name and either the argument is not a single reference or
            // the referenced holder has no loop expression.
            throw new IllegalArgumentException(
                    "A loop index expression in missing the looping element in " + loopExpr.getEnclosingNode());
        }

        // Find the looping element by name
        String prefixedPath = String.valueOf(func.getIndexType() == IterIndexNode.INDEX_INPUT ? ExprParser.INREF : ExprParser.OUTREF)
                + loopingElem;
        MapNode mapNode = getEnclosingMapElem(loopExpr).getMapNode();
        return mapNode.findMapElem(prefixedPath);
    }

    /**
     * Structure-side counterpart of getLoopIndexLoopingMapElem: a reference is returned as its
     * referenced node cast to ElemNode without looking at its loop, and a name is prefixed with
     * ELEMREF and looked up in the StructNode of the enclosing ElemNode.
     */
    public static ElemNode getLoopIndexLoopingStructElem(ExprNode loopExpr) {
        IterIndexNode func = (IterIndexNode) loopExpr.getFunc();
        ExprFuncArgNode funcArg = (ExprFuncArgNode) loopExpr.getChildAt(0);

        String loopingElem = func.getLoopingElem();
        if (loopingElem == null) {
            // Unwrap the reference expression to the looping function
            if (funcArg.getChildCount() == 1 && funcArg.getAllChildAt(0) instanceof ExprRefCommonNode) {
                ExprRefCommonNode refNode = (ExprRefCommonNode) funcArg.getAllChildAt(0);
                return (ElemNode) refNode.getReferencedNode();
            }
            throw new IllegalArgumentException(
                    "A loop index expression in missing the looping element in " + loopExpr.getEnclosingNode());

        }

        // Find the looping element by name
        String prefixedPath = String.valueOf(ExprParser.ELEMREF) + loopingElem;
        StructNode structNode = ((ElemNode) loopExpr.getEnclosingNode()).getStructNode();
        return structNode.findElem(prefixedPath);
    }

    public static MapElemNode getLoopIndexOutputMapElem(ExprNode loopExpr) {
        // The cast throws ClassCastException unless the expression is a loop index, and argument 0
        // must start with a map element reference.
        IterIndexNode func = (IterIndexNode) loopExpr.getFunc();
        ExprFuncArgNode funcArg = (ExprFuncArgNode) loopExpr.getChildAt(0);

        ExprMapElemRefNode refNode = (ExprMapElemRefNode) funcArg.getChildAt(0);
        return refNode.getMapElem();
    }

    /**
     * is the output MapElem is an generated unroll loop
     *
     * @param outMapElem
     * @return true if is an generated unroll loop
     */
    public static boolean isUnrollOrSplitLoop(MapElemNode outMapElem) {
        // True only for an iterable element whose immediately preceding sibling has the same local
        // name and is itself marked unrolled or split; for siblings item(marked), item, the second
        // one returns true, while the first child of a parent or a parentless element returns
        // false.
        if (outMapElem.getParentBaseNode() == null || !outMapElem.canIter()) {
            return false;
        }
        int i = outMapElem.getPositionInParent();
        if (i == 0) {
            return false;
        }
        MapElemNode previousSibling = (MapElemNode) outMapElem.getParentBaseNode().getChildAt(i - 1);
        if (!previousSibling.getLocalName().equals(outMapElem.getLocalName())) {
            return false;
        }
        return previousSibling.isUnrolledOrSplit();
    }

    /**
     * is the output MapElem is an unroll candidate
     *
     * @param outMapElem
     * @return true if is an unroll candidate
     */
    public static boolean isUnrollOrSplit(MapElemNode outMapElem) {
        // Covers both the marked copies themselves and an iterable element that directly follows a
        // marked copy of the same name.
        if (outMapElem.isUnrolledOrSplit() || ExprUtils.isUnrollOrSplitLoop(outMapElem)) {
            return true;
        }
        return false;
    }

    /**
     * is the given parameters are the same Unroll set
     *
     * @param outMapElem1
     * @param outMapElem2
     * @return true if outMapElem1 and outMapElem2 are the same Unroll set
     */
    public static boolean isSameUnrollOrSplitSet(MapElemNode outMapElem1, MapElemNode outMapElem2) {
        // Both elements must belong to an unroll or split set, share a parent by equals and share
        // a local name; a null argument or a missing parent gives false.
        if (outMapElem1 == null || outMapElem2 == null) {
            return false;
        }
        if (isUnrollOrSplit(outMapElem1) && isUnrollOrSplit(outMapElem2)) {
            if (outMapElem1.getParentBaseNode() == null || outMapElem2.getParentBaseNode() == null) {
                return false;
            }
            if (!outMapElem1.getParentBaseNode().equals(outMapElem2.getParentBaseNode())) {
                return false;
            }
            if (!outMapElem1.getLocalName().equals(outMapElem2.getLocalName())) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static boolean isSameUnrollOrSplitSuperSet(MapElemNode unrollElem, MapElemNode outMapElem) {
        // The parent is cast without a null check, so unrollElem must have a parent; the check is
        // made against the first component of the path between outMapElem and that parent.
        MapElemNode parent = (MapElemNode) unrollElem.getParentBaseNode();
        if (parent.isAncestorOf(outMapElem)) {
            TreePath tPath = outMapElem.getTreePathToAncestor(parent);
            return isSameUnrollOrSplitSet(unrollElem, (MapElemNode) tPath.getPathComponent(0));
        }
        return false;
    }

    public static boolean isOnlyOneMappedInUnrollGroup(MapElemNode outMapElem) {
        // Applies only to unrolled elements, not split ones; the group returned excludes
        // outMapElem, so an unrolled mapped element with no group siblings also yields true.
        if (!outMapElem.isUnrolled()) {
            return false;
        }
        if (!isMapped(outMapElem)) {
            return false;
        }
        List<MapElemNode> siblings = getUnrollOrSplitGroup(outMapElem);
        return siblings.stream().allMatch(s -> !isMapped(s));
    }

    public static boolean isMapped(MapElemNode outMapElem) {
        // Recurses depth-first: an element is mapped when it or any descendant has a value
        // expression, and each child is cast to MapElemNode.
        if (outMapElem.getExpr(ElemNode.VALUE_EXPR) != null) {
            return true;
        }
        if (outMapElem.getChildCount() > 0) {
            for (int i = 0; i < outMapElem.getChildCount(); i++) {
                MapElemNode child = (MapElemNode) outMapElem.getChildAt(i);
                if (isMapped(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * get the unrolled/splitted outMapElem siblings group
     *
     * @param outMapElem
     * @return the siblings belonging to the same unrolled/splitted group
     */
    public static List<MapElemNode> getUnrollOrSplitGroup(MapElemNode outMapElem) {
        // The result excludes outMapElem itself and is in document order; with children a,
        // x1(marked), x2(marked), x3 and outMapElem = x2, the backward scan adds x1 and stops at
        // a, the forward scan adds x3, giving [x1, x3].
        List<MapElemNode> res = new ArrayList<>();
        MapElemNode parent = (MapElemNode) outMapElem.getParentBaseNode();
        // An unmarked element or one without a parent has no group and gets an empty list.
        if (parent == null || !outMapElem.isUnrolledOrSplit()) {
            return res;
        }
        int pos = parent.getIndex(outMapElem);
        // search preceding the unroll sibling
        for (int i = pos - 1; i > -1; i--) {
            MapElemNode sibling = (MapElemNode) parent.getChildAt(i);
            if (sibling.getLocalName().equals(outMapElem.getLocalName()) && sibling.isUnrolledOrSplit()) {
                res.add(sibling);
            } else {
                break;
            }
        }
        // The backward scan collected siblings nearest-first, so reversing restores document order
        // before following siblings are appended.
        Collections.reverse(res);
        // search following the unroll sibling
        for (int i = pos + 1; i < parent.getChildCount(); i++) {
            MapElemNode sibling = (MapElemNode) parent.getChildAt(i);
            if (sibling.getLocalName().equals(outMapElem.getLocalName())) {
                res.add(sibling);
            } else {
                break;
            }
        }
        return res;
    }

    public static List<MapElemNode> toMapElemNodeList(TreePath tPath) {
        List<MapElemNode> res = new ArrayList<>();
        for (int i = 0; i < tPath.getPathCount(); i++) {
            // Each path component is cast in order, so a path holding any non-MapElemNode
            // component throws ClassCastException.
            res.add((MapElemNode) tPath.getPathComponent(i));
        }
        return res;
    }

    /**
     * get the emitIf expression
     *
     * @param outMapElem
     * @return
     */
    public static ExprNode getEmitExpr(MapElemNode outMapElem) {
        return outMapElem.getExpr(ElemNode.EMIT_EXPR);
    }

    /**
     * Returns the expression returned by the fixedLoopCount iteration statement
     */
    public static ExprNode getFixedLoopCountExpr(ExprNode fixedLoopExpr) {
        // Gives the first child of the single argument, or null when the loop does not have
        // exactly one child.
        if (fixedLoopExpr.getChildCount() == 1) {
            ExprFuncArgNode funcArg = (ExprFuncArgNode) fixedLoopExpr.getChildAt(0);
            return (ExprNode) funcArg.getChildAt(0);
        }
        return null;
    }

    public static List<ExprNode> getSortKeyExprNodes(ExprNode loopExpr) {
        // Empty for non-IterSeqNode loops or loops without sort keys; null key values are skipped,
        // so the list may be shorter than the argument count.
        List<ExprNode> sortKeyExprNodes = new LinkedList<>();
        if (!(loopExpr.getFunc() instanceof IterSeqNode)) {
            return sortKeyExprNodes;
        }
        IterSeqNode iterSeqNode = (IterSeqNode) loopExpr.getFunc();
        ExprNode sortKeys = iterSeqNode.getSortKeysArg(loopExpr, null);
        if (sortKeys == null) {
            return sortKeyExprNodes;
        }
        int sortKeysArgs = sortKeys.getArgCount(null);

        for (int i = 0; i < sortKeysArgs; i++) {
            ExprNode sortKey = (ExprNode) sortKeys.getArgValue(i, null);
            if (sortKey != null) {
                sortKeyExprNodes.add(sortKey);
            }
        }
        return sortKeyExprNodes;
    }

    public static ExprMapElemRefNode getMapValuesMapElemRefNode(ExprNode exprNode) {
        if (exprNode.getFunc() instanceof MapValuesNode) {
            ExprNode mapValuesNode = exprNode;
            BaseNode firstArg = mapValuesNode.getChildAt(0);
            // The first argument must hold exactly one child, which is cast to ExprMapElemRefNode
            // without a check.
            if (firstArg instanceof ExprFuncArgNode && ((ExprFuncArgNode) firstArg).getChildren().length == 1) {
                return (ExprMapElemRefNode) firstArg.getChildAt(0);
            }
        }
        return null;
    }

    /**
     * Returns the expression node of the given object
     *
     * @param tdmNode
     *            the node on which to get the expression
     * @param exprType
     *            the type of the expression (MapNode.EXPR_*)
     * @return the expression node, or null if not present
     */
    public static ExprNode getExprNode(RuntimeElemNode tdmNode, int exprType) {
        // An ElemNode returns its own expression; an input map element or one without an ElemNode
        // returns its own, while an output map element returns its own expression only when its
        // ElemNode also has one of that type, else null; any other node type fails the MapElemNode
        // cast.
        if (tdmNode instanceof ElemNode) {
            return tdmNode.getExpr(exprType);
        } else {
            MapElemNode mapElemNode = (MapElemNode) tdmNode;
            ElemNode elemNode = mapElemNode.getElemNode();
            if (mapElemNode.isInput() || elemNode == null) {
                return mapElemNode.getExpr(exprType);
            } else {
                ExprNode elemNodeExpr = elemNode.getExpr(exprType);
                if (elemNodeExpr != null) {
                    return mapElemNode.getExpr(exprType);
                }
                return null;
            }
        }
    }

    /**
     * Returns true if the given object has an expression of the given type
     *
     * @param tdmNode
     *            any TDM node
     * @param exprType
     *            expression type (one of EXPR_* constants)
     * @return
     */
    public static boolean hasExpression(RuntimeElemNode tdmNode, int exprType) {
        // Looks only at the node itself, without the ElemNode check that getExprNode applies to
        // output map elements.
        if (tdmNode.getExpr(exprType) != null) {
            return true;
        }

        return false;
    }

    /**
     * return true if any of the given functions are used in a expression tree
     *
     * @param exprNode
     * @param funcClasses
     * @return true if any of the given functions are used in a expression tree
     */
    public static boolean hasFunction(ExprNode exprNode, Class<? extends FuncNode>... funcClasses) {
        // Checks only the function of exprNode itself through isAssignableFrom, so subclasses of
        // any listed class match, and an empty class list gives false.
        FuncNode funcNode = exprNode.getFunc();
        for (Class<? extends FuncNode> funcClass : funcClasses) {
            if (funcClass.isAssignableFrom(funcNode.getClass())) {
                return true;
            }
        }
        return false;
    }

    /**
     * get the argument expression for a given argument name
     *
     * @param exprNode
     * @param argumentName
     * @return the argument expression for a given argument name
     */
    public static ExprNode getArgExprNode(ExprNode exprNode, String argumentName) {
        // Scans the read-only children in order and returns the first ExprNode whose name matches,
        // or null when none matches.
        for (int i = 0; i < exprNode.getReadOnlyChildCount(); i++) {
            BaseNode argNode = exprNode.getReadOnlyChildAt(i);
            if (argNode instanceof ExprNode && argNode.getName().equals(argumentName)) {
                return (ExprNode) argNode;
            }
        }
        return null;
    }

    /**
     * Finds the first parent that is an iterating function.
     * Will return the parent's expression that contains the function.
     *
     * @param loopExpr
     * @return the expression, or null if none is found
     */
    public static ExprNode findParentIteratingNode(ExprNode loopExpr) {
        // The search starts at the parent of the enclosing map element, not the element itself,
        // and takes the first ancestor that can repeat (unbounded -1 or more than one occurrence)
        // and carries an IterSeqNode loop; the first step casts getParentBaseNode while later
        // steps use getParentMapElem.
        MapElemNode outputMapElemNode = getEnclosingMapElem(loopExpr);
        MapElemNode parentMapElem = (MapElemNode) outputMapElemNode.getParentBaseNode();
        while (parentMapElem != null) {
            if (parentMapElem.getOccurMaxTimes() == -1
                    || parentMapElem.getOccurMaxTimes() > 1) {
                ExprNode parentLoopExpr = parentMapElem.getExpr(ElemNode.ITER_EXPR);
                if (parentLoopExpr != null && parentLoopExpr.getFunc() instanceof IterSeqNode) {
                    return parentLoopExpr;
                }
            }
            parentMapElem = parentMapElem.getParentMapElem();
        }
        return null;
    }
}
