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

    /** The code for a loop reference filters and sorts the saved items, so it has both arguments */
    protected boolean isFilterParam()
    {
        return true;
    }

    protected boolean isSortKeysParam()
    {
        return true;
    }
}
