package com.valtano.base;

/**
 * A folder node directly under a main node (the representations or document bindings of a
 * struct, for example).
 */
public class ParentIsMainNodeImpl extends BaseNodeImpl
{
    public ParentIsMainNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return (BaseMainNode)getParentBaseNode();
    }
}
