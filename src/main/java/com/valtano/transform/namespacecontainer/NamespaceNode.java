/*
 * Holds one prefix-to-URI binding: the prefix is the node's name and the URI a field written to
 * and read from the export with a version number. The node finds its container by walking up its
 * parents, and that container is also its main node.
 */
package com.valtano.transform.namespacecontainer;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;

import java.io.IOException;

/**
 * A namespace of a namespace container (type 222), and the container's root (type 221). The
 * node's name is the prefix; an empty name is the default namespace.
 */
public class NamespaceNode extends BaseNodeImpl
{
    /**
     * Passed as both bounds when writing and reading the version.
     */
    private static final int CURRENT_VERSION = 1;

    private String _namespaceUri;

    public NamespaceNode()
    {
    }

    public NamespaceNode(BaseTypeNode type)
    {
        super(type);
    }

    public String getPrefix()
    {
        return getName();
    }

    public boolean isDefault()
    {
        String prefix = getPrefix();
        // Both a null and an empty name mean the default namespace.
        return prefix == null || prefix.length() == 0;
    }

    public String getNamespaceUri()
    {
        return _namespaceUri;
    }

    public void setNamespaceUri(String namespaceUri)
    {
        _namespaceUri = namespaceUri;
        // Marks the node modified so the new URI is saved.
        modified(0);
    }

    /** The container this namespace belongs to, null when not in one */
    public NamespaceContainerNode getNamespaceContainer()
    {
        // Walks past the namespace root, which is not a container, up to the nearest ancestor
        // implementing NamespaceContainerNode.
        for (BaseNode node = getParentBaseNode(); node != null; node = node.getParentBaseNode())
        {
            if (node instanceof NamespaceContainerNode)
                return (NamespaceContainerNode)node;
        }
        return null;
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return getNamespaceContainer();
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        // Version, then URI, then the superclass's data; doImportProperties reads the first two in
        // the same order.
        context.exportVersion(CURRENT_VERSION, CURRENT_VERSION);
        context.exportPropString(_namespaceUri, "namespaceUri");
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        context.importVersion(CURRENT_VERSION, CURRENT_VERSION);
        _namespaceUri = context.importPropString("namespaceUri");
        super.doImportProperties(context);
    }

    @Override
    public String toString()
    {
        // Example: prefix p with URI u prints "p=u"; a default namespace prints only its URI.
        return (isDefault() ? "" : getPrefix() + "=") + _namespaceUri;
    }
}
