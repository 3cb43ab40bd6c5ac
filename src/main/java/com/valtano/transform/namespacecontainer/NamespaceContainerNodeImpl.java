/*
 * Keeps a container's namespaces as children of a namespace root node, which is created and added
 * on first access, and answers every lookup by scanning those children in order. addNamespace
 * replaces the URI of a prefix already present, otherwise appends a new namespace node under the
 * root. addToMap merges several containers over successive calls, carrying a MergeContext from one
 * call to the next: the first default namespace and the first binding of each prefix win, while
 * the caller's map is keyed by URI. The static getters read the merged result back out of that
 * context.
 */
package com.valtano.transform.namespacecontainer;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.NodeTypeNumbers;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The namespace container node (220); its namespaces sit under the namespace root (221) */
public class NamespaceContainerNodeImpl extends BaseNodeImpl implements NamespaceContainerNode
{
    /**
     * Used only by addToMap, to log a prefix bound to a different URI by an earlier container.
     */
    private static final Logger _log = LoggerFactory.getLogger(NamespaceContainerNodeImpl.class);

    /** What addToMap passes from one container to the next */
    private static class MergeContext
    {
        /**
         * The first default namespace met across all merged containers; defaults of later
         * containers are ignored.
         */
        NamespaceNode _default;
        /**
         * Prefix to the first namespace bound to it; insertion order gives getNamespacesFromMerge
         * its first-seen order.
         */
        final Map<String, NamespaceNode> _namespaces = new LinkedHashMap<>();
    }

    public NamespaceContainerNodeImpl()
    {
    }

    public NamespaceContainerNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return this;
    }

    @Override
    public BaseNode getNamespaceRoot()
    {
        // Every read or write of namespaces comes through here, so even a lookup on an empty
        // container adds a root child to it.
        BaseNode root = findChildByType(NodeTypeNumbers.NAMESPACE_ROOT);
        if (root == null)
        {
            root = findType(NodeTypeNumbers.NAMESPACE_ROOT).createNode();
            add(root);
        }
        return root;
    }

    private NamespaceNode namespaceAt(BaseNode root, int i)
    {
        // Every child of the root must be a NamespaceNode; any other child makes this cast throw
        // ClassCastException.
        return (NamespaceNode)root.getChildAt(i);
    }

    @Override
    public void addNamespace(String prefix, String namespaceUri)
    {
        // A null prefix is turned into "" so null and empty both address the default namespace; a
        // prefix already present only gets its URI replaced, so no duplicate prefix is added.
        NamespaceNode existing = findNamespaceByPrefix(prefix == null ? "" : prefix);
        if (existing != null)
        {
            existing.setNamespaceUri(namespaceUri);
            return;
        }
        BaseNode root = getNamespaceRoot();
        NamespaceNode ns = (NamespaceNode)findType(NodeTypeNumbers.NAMESPACE).createNode();
        ns.setName(prefix == null ? "" : prefix);
        ns.setNamespaceUri(namespaceUri);
        ((BaseNodeImpl)root).add(ns);
        // Needed only on the append path; the replace path is marked modified by setNamespaceUri
        // itself.
        modified(0);
    }

    @Override
    public NamespaceNode findNamespaceByPrefix(String prefix)
    {
        BaseNode root = getNamespaceRoot();
        String wanted = prefix == null ? "" : prefix;
        for (int i = 0, len = root.getChildCount(); i < len; i++)
        {
            NamespaceNode ns = namespaceAt(root, i);
            // The default is compared as "" even when its name is null, so both
            // findNamespaceByPrefix(null) and findNamespaceByPrefix("") find it.
            if (wanted.equals(ns.isDefault() ? "" : ns.getPrefix()))
                return ns;
        }
        return null;
    }

    @Override
    public NamespaceNode findNamespaceByUri(String namespaceUri)
    {
        BaseNode root = getNamespaceRoot();
        for (int i = 0, len = root.getChildCount(); i < len; i++)
        {
            NamespaceNode ns = namespaceAt(root, i);
            // Objects.equals lets a null URI match a namespace whose URI was never set; the first
            // match in child order is returned.
            if (Objects.equals(ns.getNamespaceUri(), namespaceUri))
                return ns;
        }
        return null;
    }

    @Override
    public String getDefaultNamespaceUri()
    {
        NamespaceNode ns = findNamespaceByPrefix("");
        return ns != null ? ns.getNamespaceUri() : null;
    }

    @Override
    public Map<String, NamespaceNode> getMap()
    {
        Map<String, NamespaceNode> map = new LinkedHashMap<>();
        BaseNode root = getNamespaceRoot();
        for (int i = 0, len = root.getChildCount(); i < len; i++)
        {
            NamespaceNode ns = namespaceAt(root, i);
            // If two children share a prefix, the later one becomes the value but the key keeps
            // its first position.
            if (!ns.isDefault())
                map.put(ns.getPrefix(), ns);
        }
        return map;
    }

    @Override
    public Object addToMap(Object mergeContext, Map<String, NamespaceNode> map, Object results)
    {
        // A null context starts a new merge; the returned object is passed to the next container
        // and finally to the static getters.
        MergeContext mc = mergeContext != null ? (MergeContext)mergeContext : new MergeContext();
        BaseNode root = getNamespaceRoot();
        for (int i = 0, len = root.getChildCount(); i < len; i++)
        {
            NamespaceNode ns = namespaceAt(root, i);
            if (ns.isDefault())
            {
                // Example: merging A (default URI a) then B (default URI b) leaves A's namespace
                // as the default.
                if (mc._default == null)
                    mc._default = ns;
                continue;
            }
            // Example: A binds p to x, then B binds p to y: p stays bound to x and B's binding is
            // logged; B binding p to x again is skipped silently.
            NamespaceNode already = mc._namespaces.get(ns.getPrefix());
            if (already == null)
            {
                mc._namespaces.put(ns.getPrefix(), ns);
                // Keyed by URI with putIfAbsent, so a URI first reached through one prefix keeps
                // that node when another prefix maps to it too.
                map.putIfAbsent(ns.getNamespaceUri(), ns);
            }
            else if (!Objects.equals(already.getNamespaceUri(), ns.getNamespaceUri()))
            {
                _log.warn("Prefix '" + ns.getPrefix() + "' of " + getIdentifyingPath() + " is already bound to "
                          + already.getNamespaceUri());
            }
        }
        return mc;
    }

    /** The default namespace of the merged containers, null if none */
    public static NamespaceNode getDefaultNamespaceFromMerge(Object mergeContext)
    {
        return mergeContext != null ? ((MergeContext)mergeContext)._default : null;
    }

    /** The prefixed namespaces of the merged containers, in the order first seen */
    public static Iterator<NamespaceNode> getNamespacesFromMerge(Object mergeContext)
    {
        // With no context this returns null rather than an empty iterator.
        return mergeContext != null ? ((MergeContext)mergeContext)._namespaces.values().iterator() : null;
    }

    @Override
    public void uiSave()
    {
        doSave(0);
    }
}
