package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.transform.Compatibility;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.map.MapElemNode;

import java.util.List;
import java.util.Map;

/**
 * This interface has methods common to all iterations (loops).
 */
public
interface IterNode
    extends BaseNode
{
    /**
     * Return type for iteration.
     */
    public static final int ITER_RETURN_TYPE = 0x10000000;

    /**
     * Argument names; IterNodeImpl creates each argument under these names, but only for the
     * parameters a subclass enables.
     */
    public static final String ARG_INPUT_MAP_ELEM = "Input Map Element";

    public static final String ARG_FILTERS = "Filter";

    public static final String ARG_SORT_KEYS = "Sort Keys";

    public static final String ARG_CONTEXTS = "Contexts";

    /**
     * Return a short name describing the function - this
     * is used to prepend to the generated functions so they are more readable
     */
    public String getShortName();

    /**
     * True when this iteration should act as the input scope; IterNodeImpl sets it to true in its
     * constructor and lets it be changed with setUseAsInputScope.
     */
    public boolean isUseAsInputScope();

    /**
     * When true, indicates that the "direct" node, as opposed to one of its
     * contexts is required to be implemented, this is necessary to decide how
     * location paths that reference the for-each loop should result when
     * applied to the bas XPath of the for-each loop (either "." or "..".
     */
    public boolean isRequiresDirectLoopVariable();

    /**
     * When true, indicates that the level is required to be implemented, this
     * is necessary to decide how location paths that reference the for-each
     * loop should result when applied to the bas XPath of the for-each loop
     * (the listed number of "../../..." in front of the base ".".
     */
    public boolean isRequiresLevelVariable();

    /**
     * Return true if the call is flat - meaning it does not nest.
     */
    public boolean isFlatCall();

    /**
     * Gets the type of iteration - see RECURSIVE_* code types below.
     */
    public int getRecursiveType();

    /**
     * An iteration that does not recurse; this is the value IterNodeImpl returns by default.
     */
    public static final int RECURSIVE_NONE = 0;

    /** A recursive call to get the next child */
    public static final int RECURSIVE_CALL = 1;

    /*
     * An inline recursive call to get the next child, that is implemented as a
     * for-each loop
     */
    public static final int RECURSIVE_CALL_INNER = 2;

    /**
     * Return the input map element arg expression in the containing expression
     */
    public ExprNode getInputMapElemArg(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * Return the filter argument expression in the containing expression
     */
    public ExprNode getFilterArg(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * Return the contexts argument expression in the containing expression
     */
    public ExprNode getContextsArg(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * Return the sort keys argument expression in the containing expression
     */
    public ExprNode getSortKeysArg(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * During code generation, certain situations require the result of an
     * for-each loop to be saved rather than looping directly.
     */
    public boolean saveItersForReference(Map refMap, ExprNode exprNode);

    /**
     * Given the class specified, find and return the matching ExprNode in the
     * contexts.
     */
    public ExprNode findIterContextExpr(ExprNode exprNode, ExprNode userFuncExpr, Class iterContextClass);

    /**
     * Return the map element this iteration is compatible with, reached by following nested
     * iteration contexts, or null when no element reference is found.
     */
    public MapElemNode getCompatMapElem(ExprNode exprNode);

    /**
     * Find the ExprHolderNode corresponding to the repeated element (i.e.
     * variable) that this for-each "operates on".
     */
    public ExprHolderNode getCompatExprHolder(ExprNode exprNode);

    /**
     * Return whether the specified MapElemNode is compatible with this
     * IterNode.
     */
    public boolean isCompatMapElem(ExprNode exprnode, MapElemNode mapElemNode);

    /**
     * True when exprHolderNode is referenced by this iteration or by any iteration along its chain
     * of nested contexts.
     */
    public boolean isCompatExprHolder(ExprNode exprnode, ExprHolderNode exprHolderNode);

    /**
     * Return the map element referenced directly by this iteration, or null.
     */
    public MapElemNode getMapElem(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * Append to mapElems the map element of this iteration and then those of its nested
     * iterations, from outer to inner.
     */
    public void getAllMapElems(List mapElems, ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * Return the loop referenced by an enclosing context of this iteration, or null when it has no
     * such context.
     */
    public ExprMapElemRefNode getEnclosingContextIter(ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context);

    /**
     * Returns true if the compatible map elem for this iter is an ancestor of
     * the specified map elem.
     */
    public boolean isCompatAncestorOf(MapElemNode mapElemNode, ExprNode exprNode);

    /**
     * Returns whether the compat ancestor of this map elem is an ancestor of
     * the specified map elem.
     */
    public boolean isCompatAncestorOf(ExprNode otherExprNode, ExprNode thisExprNode);

    /**
     * Returns true if the compatible map elem for this iter is a descendent of
     * the specified map elem.
     */
    public boolean isCompatDescendentOf(MapElemNode mapElemNode, ExprNode exprNode);

    /**
     * Return what compatibility this iteration expression has - see comments in
     * the interface.
     */
    public Compatibility getHowIterates(ExprNode exprNode);

    /**
     * Return the reference to the element this iteration loops over, taken from its arguments.
     */
    public ExprRefCommonNode getElemRef(ExprNode exprNode, ExprNode userFuncExpr);

    /**
     * Get the innermost nested iteration for a (possibly) nested iteration
     * context.
     */
    public ExprNode getInnerNestedIterExpr(ExprNode exprNode);

    /**
     * For codegen only; records whether the outer "if" for this loop has been emitted.
     */
    public boolean isOuterIfEmitted();

    public void setOuterIfEmitted(boolean outerIfEmitted);
}
