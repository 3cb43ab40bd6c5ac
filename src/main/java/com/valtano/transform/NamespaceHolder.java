package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;

/**
 * Implemented by nodes that assign namespaces to their elements. An element's namespace is
 * identified by the int index that addElemNamespace returns.
 */
public interface NamespaceHolder extends BaseNode
{

    /**
     * Use this value in cases where the namespace is not used.
     */
    public static final int NS_INDEX_UNUSED = 0;

    /**
     * NS_INDEX_UNUSED, 0, is the index value meant for places where an element uses no namespace.
     */
    public XmlRepRuntimeImpl getXmlRepRuntime(BaseNode node);

    /**
     * Get a delegate for the namespace holder.
     */
    public NamespaceHolderDelegate getNsHolderDelegate(NamespaceHolderElem elem);

    /**
     * Add the element to namespace. Returns the index, which is used to
     * identify the namespace.
     */
    public int addElemNamespace(NamespaceNode namespace,
        NamespaceHolderElem elem);

    /**
     * Get the namespace of the element.
     */
    public NamespaceNode getElemNamespace(NamespaceHolderElem elem);

    /**
     * Get the namespace URI of the element.
     */
    public String getElemNamespaceUri(NamespaceHolderElem elem,
        boolean doDefault);

    /**
     * Return the qName for the element.
     */
    public String getElemQName(String elemName, NamespaceHolderElem elem);

}
