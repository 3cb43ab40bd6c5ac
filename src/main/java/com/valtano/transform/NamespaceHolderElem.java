package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;

import java.util.Map;

/**
 * Element whose namespace is kept as an index into its holder's NamespaceHolderDelegate list.
 */
public interface NamespaceHolderElem extends BaseNode
{
    /**
     * Pass as ignoreDefault to get null instead of the configured default URI for an unnamed
     * default.
     */
    public static boolean IGNORE_DEFAULT = true;

    /**
     * This gets qualified name, and strips any extra qualification of the name BUT the
     * namespace specification needs to go with it
     * 
     * @param nsNodeMap
     * @return
     */
    public String getName(Map<String, NamespaceNode> nsNodeMap);

    /**
     * Get the name in the element, without any qualification or namespace info
     * 
     * @return
     */
    public String getLocalName();

    /**
     * Gets the namespace uri of the element, optionally ignoring the default namespace.
     * 
     * @param ignoreDefault
     */
    public String getNamespaceUri(boolean ignoreDefault);

    public String getNamespaceUri();

    public String getNamespaceUriForRuntime();

    public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRep);

    /**
     * 0 means no namespace. Other values must come from addElemNamespace on the same holder's
     * delegate.
     */
    public void setNamespaceIndex(int namespaceIndex);

    /**
     * @return the namespace index for the element (relative to the current document).
     *         0 = no namespace, > 0 = specific namespace
     */
    public int getNamespaceIndex();

    /**
     * Marks an element as actually used by the model.
     */
    public void markUsed();

}
