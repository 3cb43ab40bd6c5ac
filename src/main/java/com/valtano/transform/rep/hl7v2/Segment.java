/*
 * Leaf of the loop tree for one segment, named by its node name cut at the first underscore when
 * that name ends in an underscore and digits.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.transform.runtime.RuntimeElemNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Segment extends SegmentOrLoop
{
    private static final Pattern PATTERN_UNIQUE_SEGMENT_NAME = Pattern.compile("(.*)_(\\d)+");
    public Segment(Loop parent, RuntimeElemNode elemNode, int sequence, long order)
    {
        super(getSegmentName(elemNode), parent, elemNode, sequence, order);
    }

    public boolean isTrigger()
    {
        // Needs a parent loop; SegmentLookup always builds segments inside one.
        return getParent().isTrigger(getName());
    }

    public static String getSegmentName(RuntimeElemNode elemNode)
    {
        return nodeNameToSegmentName(elemNode.getName());
    }

    public static String nodeNameToSegmentName(String childNodeName)
    {
        Matcher matcher = PATTERN_UNIQUE_SEGMENT_NAME
                .matcher(childNodeName);
        // Cuts at the first underscore, e.g. OBX_2 becomes OBX; names not ending in _digits are
        // kept whole.
        if (matcher.matches())
        {
            // Take off the "_x"
            return childNodeName.substring(0, childNodeName.indexOf('_'));
        }
        return childNodeName;
    }

}
