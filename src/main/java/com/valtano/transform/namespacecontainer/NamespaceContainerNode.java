package com.valtano.transform.namespacecontainer;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;

import java.util.Map;

/**
 * A namespace container: a main node (file in "Namespace Containers") holding prefix/URI pairs
 * under an invisible namespace root (type 221); each pair is a {@link NamespaceNode} (type 222).
 */
public interface NamespaceContainerNode extends BaseMainNode
{
    BaseNode getNamespaceRoot();

    /** Adds a namespace; an empty or null prefix makes it the default namespace */
    void addNamespace(String prefix, String namespaceUri);

    NamespaceNode findNamespaceByPrefix(String prefix);

    NamespaceNode findNamespaceByUri(String namespaceUri);

    String getDefaultNamespaceUri();

    /** The prefixed namespaces by prefix, in order */
    Map<String, NamespaceNode> getMap();

    /**
     * Merges this container's namespaces into map (by URI; the first container to define a
     * prefix or URI wins) and returns the merge context to pass to the next container. results, if not
     * null, gets a warning for each prefix that is bound to another URI already.
     */
    Object addToMap(Object mergeContext, Map<String, NamespaceNode> map, Object results);

    void uiSave();
}
