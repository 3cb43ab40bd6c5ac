package com.valtano.transform;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.namespacecontainer.NamespaceNode;

import java.io.IOException;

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
    /** New and loaded entries count as used (only the placeholder is set unused), so validation resolves them */
    private boolean _used = true;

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

    /** The URI and prefix are kept; the container namespace is found again from them on validation */
    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportPropString(_namespaceUri, "namespaceUri");
        context.exportPropString(_namespacePrefix, "namespacePrefix");
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        _namespaceUri = context.importPropString("namespaceUri");
        _namespacePrefix = context.importPropString("namespacePrefix");
        super.doImportProperties(context);
    }
}
