package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;

/**
 * The "LoopReference" function: loops over the loop that produces the referenced map element.
 */
public class IterRefNode extends IterRefCopyNode
{
    public IterRefNode()
    {
        this(null);
    }

    public IterRefNode(BaseTypeNode type)
    {
        super(type);
    }
}
