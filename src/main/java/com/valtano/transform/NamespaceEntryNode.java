package com.valtano.transform;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;

/**
 * One entry of a structure's or map's namespace list (type 161), kept by
 * {@link NamespaceHolderDelegate}: the prefix and URI elements refer to by index, and the
 * container namespace they came from.
 */
public class NamespaceEntryNode extends BaseNodeImpl
{
    private String _namespacePrefix;
    private String _namespaceUri;
    private NamespaceNode _nsNode;
    private boolean _used;

    public NamespaceEntryNode()
    {
    }

    public NamespaceEntryNode(BaseTypeNode type)
    {
        super(type);
    }

    public String getNamespacePrefix()
    {
        return _namespacePrefix;
    }

    public void setNamespacePrefix(String namespacePrefix)
    {
        _namespacePrefix = namespacePrefix;
    }

    public String getNamespaceUri()
    {
        return _namespaceUri;
    }

    public void setNamespaceUri(String namespaceUri)
    {
        _namespaceUri = namespaceUri;
    }

    public NamespaceNode getNsNode()
    {
        return _nsNode;
    }

    public void setNsNode(NamespaceNode nsNode)
    {
        _nsNode = nsNode;
    }

    public boolean isUsed()
    {
        return _used;
    }

    public void setUsed(boolean used)
    {
        _used = used;
    }
}
