/*
 * Implements "FlatToHierarchyLoop", a loop whose input map element argument accepts any element
 * kind. It adds a level number argument limited to leaf elements. The overrides turn on the input
 * map element, sort key, filter and context parameters, and report an inner recursive call, a flat
 * call and a level variable. Only another loop of the same type can be a compatible ancestor.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.map.MapElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterFlatToHierarchyNode extends IterNodeImpl
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IterFlatToHierarchyNode.class);

    // Index of the level number argument
    protected int               _argLevelNumber;

    public IterFlatToHierarchyNode()
    {
        this(null);
    }

    public IterFlatToHierarchyNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
        setName("FlatToHierarchyLoop");
        setHelpId("func_iterflattohier");
        
        // Relies on the superclass constructor having already created the input map element
        // argument at index `_argInputMapElem`.
        FuncArgNode funcArg = (FuncArgNode)getChildAt(_argInputMapElem);
        funcArg.setAllowedMapElems(ExprNode.ELEM_ANY);
    }

    /**
     * Overrides
     */

    public String getShortName()
    {
        return "ftoh";
    }

    public int getArgLevelNumber()
    {
        return _argLevelNumber;
    }

    public void setArgLevelNumber(int inArgLevelNumber)
    {
        _argLevelNumber = inArgLevelNumber;
    }

    /**
     * Records the incoming index as the level number argument and returns the next free index; for
     * example, 4 sets `_argLevelNumber` to 4 and returns 5. This assumes `createArg` adds the
     * child at that index, since `getChildAt` fetches it back.
     */
    protected int addSubclassArgs(int inArgNum)
    {
        FuncArgNode.createArg(this, "Level Number", 100);
        _argLevelNumber = inArgNum++;

        FuncArgNode funcArg = (FuncArgNode)getChildAt(_argLevelNumber);
        funcArg.setAllowedMapElems(ExprNode.ELEM_LEAF);
        return inArgNum;
    }

    protected boolean isInputMapElemParam()
    {
        return true;
    }

    protected boolean isSortKeysParam()
    {
        return true;
    }

    protected boolean isFilterParam()
    {
        return true;
    }

    protected boolean isContextsParam()
    {
        return true;
    }

    public int getRecursiveType()
    {
        return RECURSIVE_CALL_INNER;
    }

    public boolean isRequiresDirectLoopVariable()
    {
        return false;
    }

    public boolean isRequiresLevelVariable()
    {
        return true;
    }

    public boolean isFlatCall()
    {
        return true;
    }

    /**
     * Unlike the fixed loop, this uses the other expression's compatible map element; the other
     * must be the same loop type, and a null element makes it incompatible.
     */
    public boolean isCompatAncestorOf(ExprNode inOtherExprNode,
                                      ExprNode inThisExprNode)
    {
        if (!(inOtherExprNode.getFunc() instanceof IterFlatToHierarchyNode))
        {
            return false;
        }
        MapElemNode otherChildMapElem = getCompatMapElem(inOtherExprNode);
        if (otherChildMapElem == null)
        {
            return false;
        }

        if (!isCompatAncestorOf(otherChildMapElem, inThisExprNode))
        {
            return false;
        }

        return true;
    }

}
