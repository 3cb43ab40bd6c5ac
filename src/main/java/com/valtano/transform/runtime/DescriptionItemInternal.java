package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;

import org.talend.transform.runtime.common.DescriptionItem;

/**
 * Adds the node lookups and setters the runtime uses to fill in or resolve a description item.
 */
public interface DescriptionItemInternal
    extends DescriptionItem
{

    // Returns the path from main or null if none
    public String getNodePath();

    /**
     * May resolve the node from stored paths. Returns null when none is found.
     */
    public BaseNode getNode();

    public BaseTypeNode getNodeType();

    public String toString();

    public void setPriority(int priority);

    public void setMainType(int type);

    public void setNodeType(int type);

    public void setMainPath(String path);

    public void setNodePath(String path);

    /**
     * Return true if the reason refers to a node, false otherwise.
     */
    public boolean isNodeReason();

}
