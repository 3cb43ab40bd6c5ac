/*
 * Builds a slash-separated path of Avro names for an element node. It recurses up to the root and
 * appends one step per level on the way back down.
 */
package com.valtano.transform.runtime;

import com.valtano.transform.rep.avro.AvroStructUtils;

import org.talend.transform.avro.AvroUtils;

/**
 * AVRO specific utilities
 */

public class AvroLocUtils
{

    /**
     * Get the AVRO name for the location in the tree of the elem node
     */
    public static String getAvroLoc(RuntimeElemNode elemNode)
    {
        // Recursion ends at a root node, so every non-root node must have a parent, and the root's
        // step always comes first in the path.
        if (elemNode.isRoot())
            return "/" + getAvroStep(elemNode);
        else
            return getAvroLoc(getParent(elemNode)) + "/" + getAvroStep(elemNode);
    }

    public static String getAvroStep(RuntimeElemNode elemNode)
    {
        if (elemNode.isRoot())
            return AvroStructUtils.getTypeName(elemNode);

        // Special handling for alternative - doesn't have a step
        if (elemNode.isAlternative())
        {
            // position in the alternative parent is the next step
            return Integer.toString(elemNode.getPositionInParent());
        }

        int collisionCounter = getCollisionCounter(elemNode);

        String fieldName = AvroUtils.toAvroName(elemNode.getLocalName());
        // The counter is incremented before it is appended: siblings named item, item and item get
        // the steps item, item_2 and item_3.
        return collisionCounter == 0 ? fieldName : fieldName + "_" + ++collisionCounter;
    }

    public static int getCollisionCounter(RuntimeElemNode elemNode)
    {
        int collisionCounter = 0;
        RuntimeElemNode parentNode = getParent(elemNode);
        if (parentNode != null)
        {
            for (int i = 0; i < elemNode.getPositionInParent(); i++)
            {
                // Only siblings before this node are counted, and their raw local names are
                // compared before any Avro conversion.
                if (getChildAt(parentNode, i).getLocalName().equals(elemNode.getLocalName()))
                {
                    collisionCounter++;
                }
            }
        }
        return collisionCounter;
    }

    public static RuntimeElemNode getParent(RuntimeElemNode tdmNode)
    {
        return (RuntimeElemNode) tdmNode.getParentBaseNode();
    }

    public static RuntimeElemNode getChildAt(RuntimeElemNode tdmNode, int index)
    {
        return (RuntimeElemNode) tdmNode.getChildAt(index);
    }

}
