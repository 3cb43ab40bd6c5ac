/*
 * Element type node. Its constructors pass through to BaseTypeNode, allowsDrop accepts only ELEM
 * and STRUCT node types, and finishCreateNode reports each newly created node to the editor's
 * current selection listener.
 */
package com.valtano.transform.struct;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.NodeSelectListener;
import com.valtano.transform.NodeTypeNumbers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElemTypeNode extends BaseTypeNode
{

    @SuppressWarnings("unused")
    private final static Logger _log = LoggerFactory.getLogger(ElemTypeNode.class);

    public ElemTypeNode(AppRuntime runtime, int typeNumber, String desc)
    {
        super(runtime, typeNumber, desc);
    }

    public ElemTypeNode(AppRuntime runtime, int targetType, String name,
        String shortName)
    {
        super(runtime, targetType, name, shortName);
    }

    // Only node types 167 and 150 may be dropped
    public boolean allowsDrop(IBaseTree tree, int nodeType)
    {
        // Any node type other than ELEM or STRUCT is refused.
        if (nodeType == NodeTypeNumbers.ELEM)
        {
            return true;
        }
        if (nodeType == NodeTypeNumbers.STRUCT)
        {
            return true;
        }
        return false;

    }

    @Override
    public void finishCreateNode(BaseNode node)
    {
        // Finishes the node in the superclass first, so the listener only sees a fully created
        // node.
        super.finishCreateNode(node);
        // With no editor or no current listener, creation finishes without any notification.
        if (getEditor() != null)
        {
            NodeSelectListener emo = getEditor().getCurrentMainObjectNodeSelectListener();
            if (emo != null)
            {
                emo.selectionChanged(node.getTree(), node, true);
            }
        }
    }

}
