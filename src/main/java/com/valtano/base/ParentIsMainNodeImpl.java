package com.valtano.base;

/**
 * A folder node directly under a main node (the representations or document bindings of a
 * struct, for example) or under a node that knows its main node (a test case's value folders).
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
        BaseNode parent = getParentBaseNode();
        return parent == null ? null : parent.getMainNode();
    }
}
