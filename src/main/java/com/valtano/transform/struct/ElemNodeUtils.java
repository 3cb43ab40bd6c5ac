/*
 * Helpers that follow an element's inheritance and find an element's representation runtime. An
 * element counts as inherited when it inherits from a structure and still matches that structure's
 * root, or when it uses another element's children. getInherited follows these links recursively
 * to the end. A match is decided by isDifferentFromInherited, which compares enum children and
 * checks for path sensitive expressions. getRepRuntime tries the element's effective rep first and
 * then, for root elements only, the reps listed in the struct's REP_HEADER.
 */
package com.valtano.transform.struct;

import com.valtano.base.BaseNode;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNodeUtils;
import com.valtano.transform.runtime.rep.RepRuntime;

import java.util.ArrayList;
import java.util.List;

public class ElemNodeUtils
{
    
    public static boolean isInherited(ElemNode tdmNode)
    {
        if ((tdmNode.hasInheritsFrom() && isSameAsInherited(tdmNode)) || tdmNode.getUseChildrenOf() != null)
        {
            return true;
        }
        return false;
    }
    
    public static ElemNode getInherited(ElemNode tdmNode)
    {
        if (tdmNode.hasInheritsFrom() && isSameAsInherited(tdmNode))
        {
            // Follows the inheritance to the inherited structure's root and keeps going from
            // there. A use-children-of link is only checked when this branch does not apply.
            return getInherited(tdmNode.getInheritsFrom().getRootElem());
        }
        if (tdmNode.getUseChildrenOf() != null)
        {
            // The use-children-of target is cast to ElemNode before recursing.
            return getInherited((ElemNode)tdmNode.getUseChildrenOf());
        }
        return tdmNode;
    }
    
    public static boolean isSameAsInherited(ElemNode tdmNode)
    {
        return !isDifferentFromInherited(tdmNode);
    }

    public static boolean isDifferentFromInherited(ElemNode tdmNode)
    {
        // An explicit flag on the element decides the result before any comparison.
        if (tdmNode.isDifferentFromInherited())
        {
            return true;
        }

        // With no inheritance, or with a recursive inherit element set, the element counts as the
        // same as its source.
        if (!tdmNode.hasInheritsFrom() || tdmNode.getRecursiveInheritElem() != null)
        {
            return false;
        }
        
        // Compare the children and check for path sensitive expressions
        // in the inherited element
        ElemNode inheritedNode = tdmNode.getInheritsFrom().getRootElem();
        if (haveDifferentChildrenValues(tdmNode, inheritedNode))
            return true;

        return RuntimeElemNodeUtils.hasPathSensitiveExpressions(inheritedNode);
    }

    public static boolean haveDifferentChildrenValues(ElemNode tdmNode, ElemNode tdmOriginalNode)
    {
        // A differing child count is a difference, without looking at any child.
        if (tdmNode.getReadOnlyChildCount() != tdmOriginalNode.getReadOnlyChildCount())
            return true;
        
        // Children are paired by position and only enum status and enum values are compared. A
        // pair in which neither child is an enum never counts as a difference.
        for (int i = 0; i < tdmNode.getReadOnlyChildCount(); i++)
        {
            ElemNode childNode = (ElemNode)tdmNode.getReadOnlyChildAt(i);
            ElemNode originalChildNode = (ElemNode)tdmOriginalNode.getReadOnlyChildAt(i);
            if (childNode.isEnum())
            {
                if (!originalChildNode.isEnum())
                    return true;
                if (RuntimeElemHelper.haveDifferentValues(childNode, originalChildNode))
                    return true;
            }
            else if (originalChildNode.isEnum())
            {
                return true;
            }
        }
        return false;
    }
    
    public static RepRuntime getRepRuntime(ElemNode tdmNode, int repTypeNumber)
    {
        RepRuntime effRep = tdmNode.getEffectiveRep();
        // The effective rep is used when its type number matches. For example, a CSV effective rep
        // asked for REP_MAP is skipped.
        if (effRep != null && repTypeNumber == getRepTypeNumber(effRep))
        {
            return effRep;
        }
        // Only a root element with a struct falls back to the struct's header; the first rep of
        // the requested type, in header order, wins.
        if (tdmNode.isRoot() && tdmNode.getStructNode() != null)
        {
            return getStructRepRuntimes(tdmNode.getStructNode()).stream()
                .filter(r -> getRepTypeNumber(r) == repTypeNumber)
                .findFirst()
                .orElse(null);
        }
        return null;
    }
    
    public static List<RepRuntime> getStructRepRuntimes(StructNode struct)
    {
        List<RepRuntime> repRuntimes = new ArrayList<>();
        BaseNode repHeader = struct.getHeader(NodeTypeNumbers.REP_HEADER);
        for (int i = 0; i < repHeader.getChildCount(); i++)
        {
            // Every child of the REP_HEADER is cast to RepNode, and its runtime is collected in
            // header order.
            RepNode repNode = (RepNode)repHeader.getChildAt(i);
            repRuntimes.add(repNode.getRepRuntime());
        }
        return repRuntimes;
    }
    
    public static int getRepTypeNumber(RepRuntime repRuntime)
    {
        return repRuntime.getRepType().getTypeNumber();
    }


}
