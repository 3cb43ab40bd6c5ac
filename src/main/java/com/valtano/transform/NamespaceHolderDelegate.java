package com.valtano.transform;

import com.valtano.base.BaseNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.osgi.util.NLS;

/**
 * Keeps the namespace entries referenced by one holder's elements. Each element stores an index
 * into this list, and index 0 always means "no namespace". Entries must never be removed or
 * reordered, because that would change the namespace every stored index points to.
 */
public class NamespaceHolderDelegate
{
    /**
     * Index 0 holds a placeholder entry, so every loop over real entries starts here.
     */
    public static final int FIRST_NAMESPACE_ENTRY_INDEX = 1;

    /**
     * NamespaceEntryNode list. It stays null until the first namespace is added or imported.
     */
    protected List _namespaceList;

    protected NamespaceHolder _namespaceHolder;

    /**
     * Default namespace URI taken from the first namespace container; it stays null until
     * setupDefaultNamespaceUri finds a container.
     */
    protected String _defaultNamespaceUri;

    /** Whether the namespaces for this node needs to be validated */
    protected boolean _needsInitialValidation;

    public NamespaceHolderDelegate(NamespaceHolder holder)
    {
        _namespaceHolder = holder;
        // Start invalid so the first lookup through checkNeedsValidation revalidates against the
        // rep.
        makeInvalid();
    }

    /**
     * Returns the index for nsNode's URI, appending an entry if none matches. Matching is by URI
     * only, so a second node with the same URI but another prefix reuses the first entry and its
     * prefix. The first call also creates the placeholder, so the first real namespace gets index
     * 1.
     */
    public int addElemNamespace(NamespaceNode nsNode)
    {
        if (_namespaceList == null)
        {
            _namespaceList = new ArrayList();
            NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceHolder
                .getBaseTypeNode().findType(NodeTypeNumbers.STRUCT_NAMESPACE_ENTRY).createNode();
            // Add a dummy entry at index 0
            nsEntry.setNamespaceUri("___osdtDummy___");
            // The placeholder is never marked used; the index-1 loops skip it anyway.
            nsEntry.setUsed(false);
            _namespaceList.add(nsEntry);
        }

        int len = _namespaceList.size();
        for (int i = FIRST_NAMESPACE_ENTRY_INDEX; i < len; i++)
        {
            NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);
            if (StringUtils.equals(nsEntry.getNamespaceUri(), (nsNode.getNamespaceUri())))
            {
                // Already there
                return i;
            }
        }

        NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceHolder
            .getBaseTypeNode().findType(NodeTypeNumbers.STRUCT_NAMESPACE_ENTRY).createNode();
        nsEntry.setNsNode(nsNode);
        nsEntry.setNamespaceUri(nsNode.getNamespaceUri());
        nsEntry.setNamespacePrefix(nsNode.getPrefix());
        _namespaceList.add(nsEntry);

        // The new entry is last, e.g. placeholder plus two entries gives size 3 and index 2.
        return _namespaceList.size() - 1;
    }

    /**
     * Returns null for index 0 or when there is no list. An index past the list end makes
     * ArrayList.get throw.
     */
    public NamespaceNode getElemNamespace(NamespaceHolderElem nsHolderElem)
    {
        int nsIndex = nsHolderElem.getNamespaceIndex();
        if (nsIndex == 0)
        {
            return null;
        }

        if (_namespaceList == null)
        {
            return null;
        }

        NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(nsIndex);

        // Validation runs before reading the node because validateNamespaces may replace it via
        // setNsNode.
        checkNeedsValidation(nsHolderElem);
        return nsEntry.getNsNode();
    }

    /**
     * Get the namespaceUri for the given name. If the element has a specific namespace,
     * return that as long as it is not the default namespace. If it is the default
     * namespace, return the configured default.
     * 
     * @param nsHolderElem
     * @param ignoreDefault - used when generating code
     * @return
     */
    public String getElemNamespaceUri(NamespaceHolderElem nsHolderElem,
        boolean ignoreDefault)
    {
        NamespaceNode nsNode = getElemNamespace(nsHolderElem);
        // For an unnamed default, ignoreDefault gives null instead of the configured default URI.
        if (isUnnamedDefault(nsNode, nsHolderElem))
        {
            if (ignoreDefault)
            {
                return null;
            }
            checkNeedsValidation(nsHolderElem);
            return _defaultNamespaceUri;
        }
        if (nsNode != null)
        {
            return nsNode.getNamespaceUri();
        }

        return null;
    }

    public static String getNamespacePrefix(Map<String, NamespaceNode> nsNodeMap,
        String namespaceUri)
    {
        NamespaceNode nsNode = nsNodeMap.get(namespaceUri);
        if (nsNode != null)
        {
            return nsNode.getPrefix();
        }
        return null;
    }

    /**
     * With index 0 or no map and no explicit URI, the suffix comes back unqualified. Otherwise the
     * URI falls back to the element's own, and a URI without a prefix in the map also yields the
     * bare suffix. Example: prefix "a", suffix "b" gives "a:b".
     */
    public static String makeQName(NamespaceHolderElem nsHolderElem,
        Map<String, NamespaceNode> nsNodeMap, String namespaceUri, String suffix)
    {
        if (nsHolderElem.getNamespaceIndex() == 0 || nsNodeMap == null)
        {
            if (namespaceUri == null)
            {
                return suffix;
            }
        }

        if (namespaceUri == null)
        {
            namespaceUri = nsHolderElem.getNamespaceUri();
        }
        String prefix = null;
        if (nsNodeMap != null)
        {
            prefix = getNamespacePrefix(nsNodeMap, namespaceUri);
        }

        if (prefix == null)
        {
            return suffix;
        }
        return prefix + ":" + suffix;
    }

    private static String makeQName(NamespaceNode nsNode, String localname)
    {
        String prefix = nsNode.getPrefix();
        if (prefix == null)
        {
            return localname;
        }
        else
        {
            return prefix + ":" + localname;
        }
    }

    /**
     * True only when the rep's getUnnamedElemsNamespace() is 1 and the node is absent or is the
     * default namespace.
     */
    protected boolean isUnnamedDefault(NamespaceNode nsNode,
        NamespaceHolderElem refNode)
    {
        XmlRepRuntimeImpl xmlRep = _namespaceHolder.getXmlRepRuntime(refNode);
        // Handle unnamed default
        if (xmlRep != null)
        {
            if (xmlRep.getUnnamedElemsNamespace() == XmlRepNode.UNNAMED_USE_DEFAULT)
            {
                if (nsNode == null || nsNode.isDefault())
                {
                    return true;
                }
            }
        }
        return false;
    }

    public String getElemQName(String localname, NamespaceHolderElem refNode)
    {
        int nsIndex = refNode.getNamespaceIndex();
        if (nsIndex == 0)
        {
            return localname;
        }

        if (_namespaceList == null)
        {
            return localname;
        }

        NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(nsIndex);

        checkNeedsValidation(refNode);
        NamespaceNode nsNode = nsEntry.getNsNode();
        if (nsNode != null)
        {
            if (isUnnamedDefault(nsNode, refNode))
            {
                return localname;
            }
            return makeQName(nsNode, localname);
        }
        // No resolved node, so the raw URI is shown between question marks, e.g. "?urn:x?:name".
        return "?" + nsEntry.getNamespaceUri() + "?" + ":" + localname;
    }

    /**
     * Returns the namespace containers of the rep. If there is no rep or it has no
     * namespace containers, a DesignException is thrown, so the list will have at least
     * one entry.
     * 
     * @return
     */
    public List<NamespaceContainerNode> getNamespaceContainerNodes(
        XmlRepRuntimeImpl xmlRep)
    {
        // Never returns null or an empty list; callers rely on that to iterate without checks.
        if (xmlRep == null)
        {
            throw new DesignException(
                DesignException.QNAME_REQUIRES_XML_REP,
                ElemNode.NSCHECK_NO_REP_MSG + _namespaceHolder);
        }

        if (xmlRep.getNamespaceContainers() == null
            || xmlRep.getNamespaceContainers().size() == 0)
        {
            throw new DesignException(DesignException.QNAME_REQUIRES_NAMESPACE_CONTAINER,
                Messages.NamespaceHolderDelegate_NameWithPrefixNeedsNSC);
        }

        return xmlRep.getNamespaceContainers();
    }

    /**
     * A null prefix resets the element to index 0. Containers are searched in order and the first
     * match wins; an unknown prefix throws.
     */
    public NamespaceNode checkNamespacePrefix(NamespaceHolderElem nsHolderElem,
        String prefix, XmlRepRuntimeImpl xmlRep)
    {
        if (prefix == null)
        {
            nsHolderElem.setNamespaceIndex(0);
            return null;
        }

        NamespaceNode nsNode = null;

        // Throws when the rep is null or has no containers, so any prefixed name needs a
        // container.
        for (NamespaceContainerNode nsCont : getNamespaceContainerNodes(xmlRep))
        {
            nsNode = nsCont.findNamespaceByPrefix(prefix);
            if (nsNode != null)
            {
                break;
            }
        }

        if (nsNode == null)
        {
            String error = NLS
                .bind(
                    Messages.NamespaceHolderDelegate_PrefixNotFoundInNSC,
                    prefix,
                    getNamespaceContainerNodes(xmlRep).toString());
            throw new DesignException(DesignException.QNAME_PREFIX_NOT_FOUND, error);
        }

        nsHolderElem.setNamespaceIndex(addElemNamespace(nsNode));

        return nsNode;
    }

    public NamespaceNode findNamespaceByUri(String namespaceUri,
        XmlRepRuntimeImpl xmlRep)
    {
        for (NamespaceContainerNode nsCont : getNamespaceContainerNodes(xmlRep))
        {
            NamespaceNode nsNode = nsCont.findNamespaceByUri(namespaceUri);
            if (nsNode != null)
            {
                return nsNode;
            }
        }
        return null;
    }

    public NamespaceNode findNamespaceByPrefix(String namespacePrefix,
        XmlRepRuntimeImpl xmlRep)
    {
        for (NamespaceContainerNode nsCont : getNamespaceContainerNodes(xmlRep))
        {
            NamespaceNode nsNode = nsCont.findNamespaceByPrefix(namespacePrefix);
            if (nsNode != null)
            {
                return nsNode;
            }
        }
        return null;
    }

    /**
     * NamespaceUri can be null if there is no namespace
     * 
     * @param nsHolderElem
     * @param namespaceUri
     * @param xmlRep
     * @return null if no name space is specified
     */
    public NamespaceNode checkNamespaceUri(NamespaceHolderElem nsHolderElem,
        String namespaceUri, XmlRepRuntimeImpl xmlRep)
    {
        // Unlike the prefix check, a missing rep or missing containers returns null silently and
        // leaves the element's index unchanged.
        if (namespaceUri == null)
        {
            nsHolderElem.setNamespaceIndex(0);
            return null;
        }

        // If there are no namespace containers, we do not keep track
        // of namespaces at all
        if (xmlRep == null)
        {
            return null;
        }
        if (xmlRep.getNamespaceContainers() == null
            || xmlRep.getNamespaceContainers().size() == 0)
        {
            return null;
        }

        // Throws only when containers exist but none holds the URI.
        NamespaceNode nsNode = findNamespaceByUri(namespaceUri, xmlRep);
        if (nsNode == null)
        {
            String error = NLS
                .bind(
                    Messages.NamespaceHolderDelegate_NamespaceUrlNotFound,
                    new Object[]
                    { namespaceUri, getNamespaceContainerNodes(xmlRep), nsHolderElem });
            throw new DesignException(DesignException.QNAME_URI_NOT_FOUND, error);
        }
        nsHolderElem.setNamespaceIndex(addElemNamespace(nsNode));
        return nsNode;
    }

    /**
     * Verifies that if this name has a prefix, that the prefix can be mapped to a
     * namespace container, and add the namespace entry to the list (if not already
     * there) - Do not use with interactive use, will generated DesignException on failure
     * 
     * @param name - unchecked qualified name of element
     * @return - localname where NS prefix is removed
     */
    public String checkName(NamespaceHolderElem nsHolderElem, String name,
        XmlRepRuntimeImpl xmlRep)
    {
        // checkNamespacePrefix does the checking
        String prefix = XmlUtils.qNameToPrefix(name);
        String localname = XmlUtils.qNameToLocalName(name);

        checkNamespacePrefix(nsHolderElem, prefix, xmlRep);

        return localname;
    }

    /**
     * Verifies that the namespace uri can be found in a namespace container, and add the
     * namespace entry to the list (if not already there) - Do not use with interactive
     * use, will generated DesignException on failure
     * 
     * @param localname - local name of element
     * @param namespaceUri - namespace uri of element, may be null
     * @return - qualified name with the namespace prefix, or the localname if no
     *         namespace was found
     */
    public String checkName(NamespaceHolderElem nsHolderElem, String localname,
        String namespaceUri, XmlRepRuntimeImpl xmlRep)
    {
        // Null here covers both "no URI" and "no containers"; either way the localname comes back
        // unqualified.
        NamespaceNode nsNode = checkNamespaceUri(nsHolderElem, namespaceUri, xmlRep);

        if (nsNode == null)
        {
            return localname;
        }

        return makeQName(nsNode, localname);
    }

    /**
     * True as soon as the list exists, even if it holds only the placeholder or no entry is used.
     */
    public boolean hasNamespaces()
    {
        if (_namespaceList != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Marks the node as needs validation - will be done lazily
     */
    public void makeInvalid()
    {
        _needsInitialValidation = true;
    }

    /**
     * Makes this node invalid only if it references a namespace of the given namespace
     * container.
     * 
     * @param nsContainerFile
     */
    public void makeInvalidForNamespaceContainer(IFile nsContainerFile)
    {
        // Only entries resolved to a node can be matched to the container's resource.
        if (_namespaceList == null)
        {
            // We have no namespaces, so we could not be affected
            return;
        }

        int len = _namespaceList.size();
        for (int i = FIRST_NAMESPACE_ENTRY_INDEX; i < len; i++)
        {
            NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);
            if (nsEntry.getNsNode() != null)
            {
                if (nsEntry.getNsNode().getNamespaceContainer().getResource().equals(
                    nsContainerFile))
                {
                    _needsInitialValidation = true;
                    break;
                }
            }
        }
    }

    /**
     * Checks if it hasn't been validated, and validates it
     */
    protected void checkNeedsValidation(BaseNode refNode)
    {
        // Without a rep the flag stays set, so validation is retried on the next lookup. Null
        // results means problems found here are not reported.
        if (_needsInitialValidation)
        {
            XmlRepRuntimeImpl xmlRepNode = _namespaceHolder.getXmlRepRuntime(refNode);
            if (xmlRepNode != null)
            {
                validateNamespaces(null, xmlRepNode);
            }
        }
    }

    /**
     * Only used entries are revalidated in validateNamespaces, so elements must be marked before
     * validating.
     */
    public void markNamespaceUsed(int namespaceIndex)
    {
        if (namespaceIndex == 0)
        {
            // No namespace specified
            return;
        }
        if (_namespaceList == null)
        {
            return;
        }

        NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(namespaceIndex);

        nsEntry.setUsed(true);
    }

    /**
     * Resets the used flag on all namespace entries
     */
    public void resetAllUsed()
    {
        if (_namespaceList == null)
        {
            return;
        }

        int len = _namespaceList.size();
        for (int i = FIRST_NAMESPACE_ENTRY_INDEX; i < len; i++)
        {
            NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);
            nsEntry.setUsed(false);
        }
    }

    public boolean areAnyUsed()
    {
        if (_namespaceList == null)
        {
            return false;
        }

        int len = _namespaceList.size();
        for (int i = FIRST_NAMESPACE_ENTRY_INDEX; i < len; i++)
        {
            NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);
            if (nsEntry.isUsed())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Just set up defaultNamespaceUri now
     * 
     * @param xmlRep
     */
    public void setupDefaultNamespaceUri(XmlRepRuntimeImpl xmlRep)
    {
        // Only the first container's default counts. With no containers the previous value is
        // kept.
        if (xmlRep.getNamespaceContainers() == null
            || xmlRep.getNamespaceContainers().size() == 0)
        {
            return;
        }
        _defaultNamespaceUri = xmlRep.getNamespaceContainers().get(0)
            .getDefaultNamespaceUri();
    }

    /**
     * Validate the namespaces references as they may have changed or namespaces may have
     * been deleted. The previous uri may have been changed and the new uri actually
     * matches the old prefix - in that case, change the uri reference in the element. So
     * we look up by uri, and if that fails, look up by prefix, and update our uri in the
     * element. If we can't find it at all, add a status item.
     * 
     * @param results
     * @param xmlRep
     */
    public void validateNamespaces(ExecutionStatusInternal results, XmlRepRuntimeImpl xmlRep)
    {
        // If the elements had a namespace on them, the name space list
        // will exist, check it
        if (_namespaceList != null)
        {
            // This return skips clearing _needsInitialValidation, so lazy validation retries
            // later.
            if (xmlRep.getNamespaceContainers() == null
                || xmlRep.getNamespaceContainers().size() == 0)
            {
                if (results != null)
                {
                    results.addItem(4, 409);
                }
                return;
            }

            setupDefaultNamespaceUri(xmlRep);

            int len = _namespaceList.size();
            for (int i = FIRST_NAMESPACE_ENTRY_INDEX; i < len; i++)
            {
                NamespaceEntryNode nsEntry = (NamespaceEntryNode)_namespaceList.get(i);

                // Unused entries keep whatever node they had before.
                if (!nsEntry.isUsed())
                {
                    continue;
                }

                NamespaceNode nsNode = findNamespaceByUri(nsEntry
                    .getNamespaceUri(), xmlRep);
                if (nsNode == null)
                {
                    // Did not find by Uri, try prefix
                    nsNode = findNamespaceByPrefix(nsEntry.getNamespacePrefix(), xmlRep);
                    if (nsNode == null)
                    {
                        if (results != null)
                        {
                            StatusItemInternal re = results
                                .addItem(4, 410);
                            re
                                .setText(NLS
                                    .bind(
                                        Messages.NamespaceHolderDelegate_NamespaceContainerUriPrefix,
                                        new Object[]
                                        { getNamespaceContainerNodes(xmlRep),
                                            nsEntry.getNamespaceUri(),
                                            nsEntry.getNamespacePrefix() }));
                        }
                        // An unresolved entry keeps its previous node and values.
                        continue;
                    }
                }

                nsEntry.setNsNode(nsNode);

                // Make sure things are consistent
                boolean modified = false;
                if (!StringUtils.equals(nsEntry.getNamespaceUri(), nsNode.getNamespaceUri()))
                {
                    nsEntry.setNamespaceUri(nsNode.getNamespaceUri());
                    modified = true;
                }
                if (!StringUtils.equals(nsEntry.getNamespacePrefix(), nsNode.getName()))
                {
                    nsEntry.setNamespacePrefix(nsNode.getName());
                    modified = true;
                }

                // The holder is saved once for each entry that changed.
                if (modified)
                {
                    _namespaceHolder.modifiedAndConditionalSave();
                }
            }
        }
        // This node had no namespaces on it specifically, but the
        // namespace default still needs to be set up.
        else
        {
            // Without entries only the default URI needs setting up, and only once.
            if (_needsInitialValidation)
            {
                setupDefaultNamespaceUri(xmlRep);
            }
        }

        _needsInitialValidation = false;
    }

    /**
     * Exports every entry, including the placeholder at index 0, so an import restores the same
     * indices.
     */
    public void doExport(ImportExportContext context, String objectName)
        throws IOException
    {
        if (_namespaceList != null)
        {
            int len = _namespaceList.size();
            for (int i = 0; i < len; i++)
            {
                context.exportObject(_namespaceList.get(i), objectName);
            }
        }
    }

    public void doImport(ImportExportContext context, String objectName)
        throws IOException
    {
        // Entries come back in export order, which keeps element indices valid. An empty import
        // leaves the list null. The validation flag is left as it was.
        _namespaceList = null;
        BaseNode nsListEntry;
        while ((nsListEntry = (BaseNode)context.importObject(objectName)) != null)
        {
            if (_namespaceList == null)
            {
                _namespaceList = new ArrayList();
            }
            _namespaceList.add(nsListEntry);
        }
    }
}
