/*
 * Defines the abstract loop-reference function, whose one added argument points at a map element
 * from which its results are resolved. For an input element, that element is the answer. For an
 * output element, lookups move to the iteration expression that produces it and delegate to that
 * iteration's function. Ancestry and enclosing-context questions go to the iteration found through
 * findEnclosingExpr, giving null or false when that is this expression itself. Of the standard
 * arguments, only Contexts is enabled.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.DesignException;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The "Loop Reference" function.
 */
public abstract class IterRefCopyNode
    extends IterNodeImpl
{
    private final static Logger _log =
        LoggerFactory.getLogger(IterRefCopyNode.class);

    protected int _argMapElem;

    public IterRefCopyNode()
    {
        this(null);
    }

    public IterRefCopyNode(BaseTypeNode data)
    {
        super(data);

        setName("LoopReference");
        setHelpId("func_iterref");
        setReturnType(IterNode.ITER_RETURN_TYPE);
    }

    public boolean isIgnoreWhenLookingForInputs()
    {
        return true;
    }

    public String getShortName()
    {
        return "iterRef";
    }

    protected boolean isContextsParam()
    {
        return true;
    }

    /**
     * With no input map element argument, Map Element is created first at position 0, which
     * matches the fixed index 0 that getElemRef reads. Contexts then follows at position 1.
     */
    protected int addSubclassArgs(int argNum)
    {
        FuncArgNode.createArg(this,
                              "Map Element",
                              268435456);

        FuncArgNode funcArg = (FuncArgNode)getChildAt(0);
        _argMapElem = argNum++;
        funcArg.setAllowedMapElems(ExprNode.ELEM_ANY);

        return argNum;
    }

    /**
     * Overrides the parent version, which requires an input map element argument. The reference is
     * the first argument of the Map Element argument.
     */
    public ExprMapElemRefNode getElemRef(ExprNode exprNode,
                                         ExprNode userFuncExpr)
    {
        ExprNode childNode =
            (ExprNode)exprNode.getArgValue(0, userFuncExpr);

        return ((ExprMapElemRefNode)childNode.getArgValue(0, userFuncExpr));
    }

    public MapElemNode getCompatMapElem(ExprNode exprNode)
    {
        return getMapElem(exprNode, null);
    }

    /**
     * For an output element, the iteration expression stored on it is resolved by that iteration's
     * own function. If that function is another loop reference, this may recurse through it.
     */
    public MapElemNode getMapElem(ExprNode exprNode, ExprNode userFuncExpr)
    {
        ExprMapElemRefNode childNode = getElemRef(exprNode, userFuncExpr);
        if (childNode == null) {
            return null;
        }

        MapElemNode refMapElem = childNode.getMapElem();

        if (refMapElem.isInput()) {
            return refMapElem;
        }

        // Output
        ExprNode outputIterExpr = refMapElem.getExpr(ElemNode.ITER_EXPR);
        if (outputIterExpr != null) {
            // If it's the same as us we can't follow it anymore
            if (outputIterExpr == exprNode) {
                return refMapElem;
            }

            IterNode iterFunc = (IterNode)outputIterExpr.getFunc();
            return iterFunc.getMapElem(outputIterExpr, userFuncExpr);
        }

        // An output element with no iteration expression gives null.
        return null;
    }

    public void getAllMapElems(List mapElems, ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Not supported for loop references
        Util.implementmeDie();
    }

    /**
     * Hands the question to the iteration that encloses the referenced element. Design errors from
     * that lookup are recorded in context.getResults().
     */
    public ExprMapElemRefNode getEnclosingContextIter(ExprNode thisExprNode,
                                                      ExprNode userFuncExpr,
                                                      CodeGenContext context)
    {
        ExprNode iterExpr =
            getReferencedIterExpr(thisExprNode, null, context.getResults());
        if (iterExpr == thisExprNode) {
            // Refers to itself
            return null;
        }

        if (iterExpr != null) {
            return ((IterNode)iterExpr.getFunc())
                .getEnclosingContextIter(iterExpr, userFuncExpr, context);
        }

        return null;
    }

    public boolean isCompatAncestorOf(MapElemNode mapElemNode, ExprNode exprNode)
    {
        // A reference back to this expression gives false instead of delegating to itself.
        ExprNode iterExpr = getReferencedIterExpr(exprNode, null, null);
        if (iterExpr == exprNode) {
            return false;
        }

        if (iterExpr != null) {
            return ((IterNode)iterExpr.getFunc())
                .isCompatAncestorOf(mapElemNode, iterExpr);
        }

        return false;
    }

    public boolean isCompatAncestorOf(ExprNode otherIterNode, ExprNode thisExprNode)
    {
        // Like the map-element overload, this delegates to the referenced iteration and stops on a
        // self-reference.
        ExprNode iterExpr = getReferencedIterExpr(thisExprNode, null, null);
        if (iterExpr == thisExprNode) {
            return false;
        }

        if (iterExpr != null) {
            return ((IterNode)iterExpr.getFunc())
                .isCompatAncestorOf(otherIterNode, iterExpr);
        }

        return false;
    }

    private ExprNode getReferencedIterExpr(ExprNode exprNode,
                                           ExprNode userFuncExpr,
                                           ExecutionStatusInternal es)
    {
        // Finds the iteration expression enclosing the referenced map element. If
        // findEnclosingExpr throws DesignException, the error is added to es as a status item and
        // null is returned; without es, Util.impossible is reached.
        ExprMapElemRefNode childNode = getElemRef(exprNode, userFuncExpr);
        if (childNode == null) {
            return null;
        }

        MapElemNode childMapElem = childNode.getMapElem();
        try {
            return childMapElem.findEnclosingExpr(ElemNode.ITER_EXPR);
        } catch (DesignException ex) {
            if (es != null) {
                // Record this in the results
                StatusItemInternal re =
                    es.addItem(4, 9);
                re.setException(ex);
            } else {
                Util.impossible("Missing results and error in IterRefNode.getEnclosingIterExpr");
            }
        }

        return null;
    }

    public ExprNode getReferencedIterExpr(ExprNode exprNode,
                                          ExecutionStatusInternal es)
    {
        // Reads the argument without a user function expression.
        return getReferencedIterExpr(exprNode, null, es);
    }
}
