/*
 * Models the XML-specific representation of a structure, keeping most settings in an
 * XmlRepRuntimeImpl and passing getters and setters straight through to it. The node tracks
 * namespace container nodes held by that runtime and reports them as referenced nodes, so file
 * moves and edits of those containers reach it through the referencedNode callbacks. Any change to
 * the container set, or to the unnamed-element namespace, marks the struct node's namespace holder
 * delegate invalid so it is recomputed on next use. Export and import are versioned, and the
 * auto-fix flag is written before the superclass properties.
 */
package com.valtano.transform.rep.xml;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XML represenation info.
 * 
 */
public class XmlRepNode
    extends RepNode
{
    /**
     * Declared for this class but not used by any of the methods below.
     */
    private static final Logger _log = LoggerFactory.getLogger(XmlRepNode.class);

    public static final String NAMESPACECONTAINER = "namespaceContainer";
    public static final String NAMESPACECONTAINERS = "namespaceContainers";
    public static final String UNNAMEDELEMSNAMESPACE = "unnamedElemsNamespace";
    public static final String AUTOFIXNAMESPACEMISMATCH = "autoFixNamespaceMismatch";
    public static final String GENERATEXSINAMESPACE = "generateXsiNamespace";
    public static final String OMITXMLDECLARATION = "omitXMLDeclaration";
    public static final String EMITEMPTYOPTIONALELEMS = "emitEmptyOptionalElems";

    public static final int UNNAMED_USE_NONE = 0;
    public static final int UNNAMED_USE_DEFAULT = 1;

    public static final String UNNAMED_USE_DEFAULTN = Messages.XmlRepNode_DefaultNamespace;
    public static final String UNNAMED_USE_NONEN = Messages.XmlRepNode_NoNamespace;

    /**
     * Holds label and value pairs in turn: the default-namespace label maps to UNNAMED_USE_DEFAULT
     * (1) and the no-namespace label maps to UNNAMED_USE_NONE (0).
     */
    public static final Object[] UNNAMED_ELEMS_NAMESPACE_VALUES = { UNNAMED_USE_DEFAULTN,
                                                                    UNNAMED_USE_DEFAULT,
                                                                    UNNAMED_USE_NONEN,
                                                                    UNNAMED_USE_NONE };

    /**
     * Whether we want to automatically fix "namespace mismatches" using XML
     * namespaces.
     */
    protected boolean _autoFixNamespaceMismatch;
    /**
     * Kept on the node only; unlike most settings it is neither stored in the runtime nor written
     * by doExport.
     */
    protected boolean _xsdImport;

    protected XmlRepRuntimeImpl _xmlRuntime;

    public static final int CURRENT_VERSION = 6;

    /**
     * Version read by the last doImportProperties call; it stays 0 on a node that was never
     * imported.
     */
    private int _version;

    public XmlRepNode(BaseTypeNode type)
    {
        super(type);
        // Both runtime fields point to the same object, so inherited code that uses _runtime sees
        // what the XML setters below store through _xmlRuntime.
        _runtime = _xmlRuntime = new XmlRepRuntimeImpl(type.findType(NodeTypeNumbers.REP_RUNTIME_XML));
        _runtime.setName(getName());
        // Calls invalidateNsHolderDelegate, whose null check on the struct node is what keeps this
        // safe during construction.
        setUnnamedElemsNamespace(UNNAMED_USE_NONE);
        // Auto-fix is turned on only when the type's runtime reports this capability; otherwise
        // the boolean field keeps its default of false.
        if (type.getRuntime().hasCapability(26, 2097152))
        {
            setAutoFixNamespaceMismatch(true);
        }
        // Initial setting
        setPadOutput(false);
    }

    @Override
    public void getReferencedNodes(Set<BaseMainNode> nodeSet)
    {
        super.getReferencedNodes(nodeSet);

        // A null container list means no containers, so only the superclass references are added.
        if (_runtime.getNamespaceContainers() == null)
            return;

        for (NamespaceContainerNode nsc : _runtime.getNamespaceContainers())
        {
            nodeSet.add(nsc);
        }
    }

    @Override
    public boolean referencedNodeMoved(IFile oldFile, IFile newFile)
    {
        // The superclass result is ignored, and this method returns false on every path.
        super.referencedNodeMoved(oldFile, newFile);

        if (_runtime.getNamespaceContainers() == null)
        {
            return false;
        }

        // Change the reference in the reps to the new file
        boolean found = false;
        // Only the first container whose file matches is replaced, because the loop stops at the
        // first match.
        for (NamespaceContainerNode nsc : _runtime.getNamespaceContainers())
        {
            if (nsc.getResource().equals(oldFile))
            {
                _xmlRuntime.removeNamespaceContainer(nsc);
                found = true;
                break;
            }
        }

        if (found)
        {
            // A null newFile means the container file is gone, so it is removed and nothing is
            // added back.
            if (newFile != null)
            {
                // The node found for the new file is cast without a check, so it must be a
                // NamespaceContainerNode.
                _xmlRuntime.addNamespaceContainer((NamespaceContainerNode)getRuntime().findMainNode(newFile));
            }
        }

        return false;
    }

    @Override
    public void referencedNodeModified(IFile file)
    {
        super.referencedNodeModified(file);

        if (_runtime.getNamespaceContainers() == null)
        {
            return;
        }

        // Note: these are the modified files!
        for (NamespaceContainerNode nsc : _runtime.getNamespaceContainers())
        {
            if (nsc.getResource().equals(file))
            {
                invalidateNsHolderDelegate();
                break;
            }
        }
    }

    // The NS holder delegate does not currently know that something in
    // the file changed - this causes it to recompute it
    protected void invalidateNsHolderDelegate()
    {
        StructNode structNode = getStructNode();
        if (structNode != null)
        {
            // This is a bit of a hack so we notice that it is invalid,
            // it will be recalculated as needed
            structNode.getNsHolderDelegate(null).makeInvalid();
        }
    }

    /**
     * The order matters: the runtime list is updated first, then the cached namespace data is
     * dropped, and only then are dependents told that the struct node's referenced files changed.
     */
    public void addNamespaceContainer(NamespaceContainerNode namespaceContainer)
    {
        _xmlRuntime.addNamespaceContainer(namespaceContainer);
        invalidateNsHolderDelegate();
        if (getDependencyManager() != null)
            getDependencyManager().referencedFilesChanged(getStructNode());
    }

    public void removeNamespaceContainer(NamespaceContainerNode namespaceContainer)
    {
        _xmlRuntime.removeNamespaceContainer(namespaceContainer);
        invalidateNsHolderDelegate();
        if (getDependencyManager() != null)
            getDependencyManager().referencedFilesChanged(getStructNode());
    }

    public int getUnnamedElemsNamespace()
    {
        return _xmlRuntime.getUnnamedElemsNamespace();
    }

    public void setUnnamedElemsNamespace(int unnamedElemsNamespace)
    {
        _xmlRuntime.setUnnamedElemsNamespace(unnamedElemsNamespace);
        invalidateNsHolderDelegate();
    }

    public boolean isGenerateXsiNamespace()
    {
        return _xmlRuntime.isGenerateXsiNamespace();
    }

    public void setGenerateXsiNamespace(boolean gen)
    {
        _xmlRuntime.setGenerateXsiNamespace(gen);
    }

    public boolean isAutoFixNamespaceMismatch()
    {
        return _autoFixNamespaceMismatch;
    }

    public boolean isOmitXMLDeclaration()
    {
        return _xmlRuntime.isOmitXMLDeclaration();
    }

    public void setOmitXMLDeclaration(boolean omitXMLDeclaration)
    {
        _xmlRuntime.setOmitXMLDeclaration(omitXMLDeclaration);
    }

    public void setAutoFixNamespaceMismatch(boolean autoFixNamespaceMismatch)
    {
        // Stored on the node, not the runtime, and exported directly by doExport.
        _autoFixNamespaceMismatch = autoFixNamespaceMismatch;
    }

    public void setXsdImport(boolean xsd)
    {
        _xsdImport = xsd;
    }

    public boolean isXsdImport()
    {
        return _xsdImport;
    }

    public boolean isEmitEmptyOptionalElems()
    {
        return _xmlRuntime.isEmitEmptyOptionalElems();
    }

    public void setEmitEmptyOptionalElems(boolean emitEmptyOptionalElems)
    {
        _xmlRuntime.setEmitEmptyOptionalElems(emitEmptyOptionalElems);
    }

    @Override
    public void doExport(ImportExportContext context)
        throws IOException
    {
        int version = CURRENT_VERSION;
        // Always writes CURRENT_VERSION, so readers of older files must still handle lower
        // versions, as doImportProperties does.
        context.exportVersion(NodeTypeNumbers.REP_XML, version);
        context.exportPropBoolean(isAutoFixNamespaceMismatch(), AUTOFIXNAMESPACEMISMATCH);
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        _version = context.importVersion(NodeTypeNumbers.REP_XML, CURRENT_VERSION);
        // Files below version 3 hold neither property, so the constructor defaults stay: no
        // namespace for unnamed elements, and auto-fix set only by the capability check.
        if (_version >= 3)
        {
            setUnnamedElemsNamespace(context.importPropInt(UNNAMEDELEMSNAMESPACE));
            setAutoFixNamespaceMismatch(context.importPropBoolean(AUTOFIXNAMESPACEMISMATCH));
        }
        super.doImportProperties(context);
    }
}
