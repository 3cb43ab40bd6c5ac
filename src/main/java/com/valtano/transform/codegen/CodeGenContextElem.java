package com.valtano.transform.codegen;

import com.valtano.base.BaseNode;
import com.valtano.base.TreePath;
import com.valtano.transform.expr.ExprIterFuncArgNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CodeGenContextElem {
    private static final Logger _log = LoggerFactory
            .getLogger(CodeGenContextElem.class);

    /**
     * This is the context enclosing a particular context. IT could be any
     * conditional (if occurs) or an iter. This is the immediate one.
     */
    public CodeGenContextElem _enclosingContextElem;
    /**
     * This is the for loop variable for the current context.
     */
    public String _loopVariable;
    /** This is the loop variable managed by a group */
    public String _groupLoopVariable;

    /**
     * The variable that manages the output position (set by the genFuncIter
     * class)
     */
    public String _outputLoopIndex;
    /**
     * True if by default this creates an output loop variable (otherwise it is
     * created when necessary)
     */
    public boolean _loopVariableEmitted;
    /**
     * This is the generate call context in effect for this iter, it is unique
     * for taking the output loop index out. TODO this probably isn't needed
     */
    public GenerateCallContext _gcc;
    /**
     * The loop variable to use when directly accessing the input (when no
     * indexing variables are in use)
     */
    public String _directLoopVariable;

    /**
     * This is the variable offset to emit when indexing a particular loop.
     */
    public String _loopVariableIndexOffset;

    /**
     * This is the variable that will replace on in emits (group sources).
     */
    public String _replacementInVariable;

    /**
     * This is the variable containing the current level, if it is relevant
     */
    public String _levelVariable;

    /**
     * This loop/context does not create a _new scope. This is a single value
     * that comes from an ag.
     */
    public boolean _flatCall;

    /**
     * This loop as at the top level and is always streaming.
     */
    public boolean _stream;

    /**
     * This is the name of the function that encapsulates the body of an iter.
     */
    public String _funcName;
    /**
     * This is the name of the inner function that encapsulates the body of an
     * iter.
     */
    public String _innerFuncName;

    /** This is the iter map elem */
    public MapElemNode _outMapElem;
    /**
     * This is the map elem in for loop or the use for properties that are just
     * used in conditions.
     */
    public MapElemNode _inMapElem;

    /**
     * This is the same as _inMapElem unless this is a group element in for loop
     */
    public MapElemNode _ancestor;
    /** This is the input elem for a for-loop */
    public ExprNode _iterExpr;
    /** This is the input expr for a for-loop */
    public ExprNode _iterRef;

    /**
     * If _useAsInputScope is true there is no _outMapElem
     */
    public boolean _useAsInputScope;

    /** True if this context is for a nested iteration */
    public boolean _nested;

    /**
     * True if this loop directly refers to the iter-index function: e.g.
     * getInput($x, iter-index($x, $y));
     */
    public boolean _usesIndexVariable;
    /**
     * This is set after the check is done to see if input is missing.
     */
    public boolean _checkedForMissingIters;

    /**
     * This is true if a qualified elem check (e.g 5 =) in this scope is
     * referring to a non visible variable and it has already been emitted. Note
     * that this is per iter/iter already
     */
    public boolean _nonVisibleEmittedQualifiedElemCheck;

    /** This is the stringbuffer to the emitted for loop text */
    public StringBuffer _sb;

    public StringBuffer _saveSb;

    private boolean _filterEmitting = false;

    /**
     * Precondition: _iterExpr is set. True when the iter expression is itself an argument of an
     * iter function, which marks an aggregate iteration.
     */
    public boolean isAgIter() {
        if (_iterExpr.getParentBaseNode() instanceof ExprIterFuncArgNode) {
            return true;
        }
        return false;
    }

    /**
     * Returns the conditional to nest inside, or null when no enclosing if-occurs should be
     * emitted.
     */
    public CodeGenContextElem getEnclosingConditional() {
        // No enclosing conditionals for iter-fixed()
        if (_iterExpr.getFunc() instanceof IterFixedNode) {
            return null;
        }

        // Aggregates are all handled in one conditional because they occur
        // inside the function invocation

        // We still want the enclosing if occurs for filters that in the ag
        // expression. Otherwise there may have already have been missing iter
        // items in the previous context.
        if (isAgIter() && !_filterEmitting) {
            return null;
        }

        return _enclosingContextElem;
    }

    /**
     * Returns the _loopVariableName + "_i";
     */
    public String getLoopVariableIndex() {
        // For example, a loop variable "x" gives "x_i".
        return _loopVariable + "_i";
    }

    /** Set up the ancestor content element */
    public void setupAncestor(IterNode iterFunc, MapElemNode rootInputMapElem) {
        // Without a direct loop variable, start from the input element and climb only if it is not
        // visible.
        if (!iterFunc.isRequiresDirectLoopVariable()) {
            // This will be the highest possible node

            _ancestor = _inMapElem;

            // If the range element was called on something that isn't visible,
            // we need to go back up from that node to find a visible one that
            // we can iterate in. This is where the group-by, group-start, are
            // created as tokens are created in the data
            if (!_ancestor.isVisible()) {
                // If we are have a group, then we need to get out of the outer
                // group since we are many different segments of the parent
                if (_ancestor.getGroupType() == ElemNode.GROUP_CHOICE) {
                    iterFunc.setOuterIfEmitted(true);
                }

                TreePath treePath = rootInputMapElem
                        .getTreePathToAncestor(_ancestor);
                BaseNode[] path = treePath.getPath();

                // Search for a visible ancestor
                for (int i = 0; i < path.length; i++) {
                    if (((MapElemNode) path[i]).appearsInDocument()) {
                        _ancestor = (MapElemNode) path[i];
                        break;
                    }
                }
            }
        }
        else {
            // With a direct loop variable, the ancestor is always the parent of the root input
            // element.
            _ancestor = (MapElemNode) rootInputMapElem.getParentBaseNode();
        }
    }

    /**
     * If the iterator uses a filter, then if-occurs is stupidly emitted many
     * times, but the conditions are only used if there is a filter, so reset
     * the conditions during filter emission. This is very fragile, the checks
     * should really only look to see if the conditional checks have already
     * been done, not whether in this scope there has been an iter item.
     */
    public void setFilterEmitting(boolean val) {
        _filterEmitting = val;
    }

    @Override
    public String toString() {
        return "CG context elem  out: " + _outMapElem + " in: "
                + _inMapElem + " loop: " + _loopVariable + " inScope?: "
                + _useAsInputScope;
    }
}
