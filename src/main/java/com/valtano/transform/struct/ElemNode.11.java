package com.valtano.transform.struct;
import com.valtano.base.BaseNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.Types;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.TransformCounters;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.util.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//-----------------------------------------------------------------------
/**
 * ElemNode.java - Represents a single element in a struct tree. This is common
 * to all types: root, branch, and leaf. See the supertype for explanations of
 * the occurrence attributes.
 */

@SuppressWarnings("all")
public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
    {
    private static final Logger _log = LoggerFactory.getLogger(ElemNode.class);

    /*
     * /--------------------------------------------------------------------/ /
     * /          INSTANCE VARIABLES
     * /--------------------------------------------------------------------/
     */

    /**
     * The StructNode for this struct tree.
     */
    protected StructNode _structNode;
    protected ElemNode _savedOrigCopy;

    protected ElemNode _savedOrigCopyAtInheritsFrom;

    protected ElemNode _savedDerivedCopy;

    protected int _inheritsFromIncarnation;

    protected long _inheritsFromTimestamp;

    protected int _differentFromInheritedCount;

    /**
     * Indexed 0 to 5 by export and import, so it needs at least six entries in a fixed order.
     */
    public static final String[] TEXT_PROP_NAMES;

    protected String _templateAnchor;

    private static final ThreadLocal<ThreadContext> _threadContext;

    /**
     * Set by doImportProperties and read later by doImportObjects. The gates in both methods
     * depend on properties being imported first.
     */
    private int _version;

    /** Return the text which indicates the current iteration */
    public String getIterText()
        {
        // Returns null when at most one occurrence is allowed. For example, min 1 and max -1 give
        // " (1:*)", and min 0 and max 5 give " (0:5)".
        if (_occurMaxTimes == 0 || _occurMaxTimes == 1)
            {
            return null;
            }
        StringBuffer sb = new StringBuffer();
        sb.append(" (");
        sb.append(Integer.toString(_occurMinTimes));
        sb.append(":");
        // -1 means unbounded
        if (_occurMaxTimes == -1)
            {
            sb.append("*");
            }
        else
            {
            sb.append(Integer.toString(_occurMaxTimes));
            }
        sb.append(")");

        return sb.toString();
        }

    public Iterator getDiagramChildren()
        {
        List children = new ArrayList();
        processDiagramChildren(children, false);
        return children.iterator();
        }

    public Iterator getDiagramAttributes()
        {
        List children = new ArrayList();
        processDiagramChildren(children, true);
        return children.iterator();
        }

    /**
     * Type 5 children are skipped entirely. An invisible child is flattened: its own children are
     * spliced in where it stands. With attributes true only type 1 is kept; with attributes false
     * everything except type 1 is kept.
     */
    protected void processDiagramChildren(List children, boolean attributes)
        {
        // Simply return the group children in place
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
            {
            ElemNode child = (ElemNode) getReadOnlyChildAt(i);
            if (child.getElemType() == 5)
                continue;
            if (!child.isVisible())
                {
                child.processDiagramChildren(children, attributes);
                }
            else
                {
                if ((attributes && child.getElemType() == 1)
                        || (!attributes && child.getElemType() != 1))
                    children.add(child);
                }
            }
        }

    /**
     * Sets the namespace of this elem from the namespace uri of another elem.
     * 
     * @param otherElem
     *            Elem to copy the namespace uri from
     */
    public void copyNamespaceUriFrom(ElemNode otherElem)
        {
        String nsUri = otherElem.getNamespaceUri();

        // A null URI, or an xml rep with no namespace containers, returns silently with nothing
        // changed. A URI that cannot be found in the containers throws DesignException 114.
        if (nsUri == null)
            return;

        XmlRepRuntimeImpl xmlRep = getStructNode().getXmlRepRuntime(this);

        // If there are no namespace containers associated with this xml rep,
        // we're out of luck
        if (xmlRep == null || xmlRep.getNamespaceContainers() == null
                || xmlRep.getNamespaceContainers().size() == 0)
            return;

        NamespaceNode nsNode = getStructNode().getNsHolderDelegate(this)
                .findNamespaceByUri(nsUri, xmlRep);
        if (nsNode == null)
            {
            String error = NLS.bind(Messages.ElemNode_NamespaceUriNotFoundInNamespaceContainer,
                    new Object[] { nsUri,
                            getStructNode().getNsHolderDelegate(this).getNamespaceContainerNodes(xmlRep),
                            otherElem.getStructNode() });
            throw new DesignException(114, error);
            }

        setNamespaceIndex(getStructNode().addElemNamespace(nsNode, this));
        }

    /**
     * @see com.valtano.base.BaseNode#cloneNoChildren
     */
    @Override
    public Object cloneNoChildren(int reason)
        {
        ElemNode elemNode = (ElemNode) super.cloneNoChildren(reason);

        // The counter goes up for every clone, whatever the reason.
        getTransformCounters()._elemCreation++;

        // Reason 1 resets the icon type to -1 so it is recomputed, and clears the clone's saved
        // copies so they are re-established.
        if (reason == 1)
            {
            // We want this to be recomputed properly from the context
            setIconType(-1);

            // We want the saved copies to be re-established
            elemNode.clearoutSavedCopies();
            }

        return elemNode;
        }

    /**
     * Fixup the inheritance and project bindings after a clone.
     */
    @Override
    public void postCloneFixup(BaseNode structNode, int level)
        {
        // The struct node is bound before anything else, because reparsing an expression requires
        // a non-null _structNode.
        _structNode = (StructNode) structNode;

        // The toplevel processes all the children
        if (level == 0)
            {
            postCloneInheritanceFixup(false);
            conditionalValidateAfterModified(0);
            }

        // Do the runtime project binding
        fixupProjectNode();

        postCloneFixupExpr(this);

        super.postCloneFixup(structNode, level);
        }

    /**
     * The top level call is on a struct node, so it doesn't need correcting
     * 
     * @param parentInherits
     *            True if our parent inherits
     * 
     */
    private void postCloneInheritanceFixup(boolean parentInherits)
        {
        if (_log.isDebugEnabled())
            {
            _log.debug("postCloneInheritanceFix: " + this + " parentInherits: " + parentInherits);
            }

        // Invalidate the icon type, this will cause it to be recreated
        // from the context when it is neeeded
        setIconType(-1);

        // A node with inheritsFrom marks all of its descendants as inheriting. The node itself
        // counts as inheriting only when its copy rule is nonzero.
        boolean thisInherits = parentInherits;
        if (hasInheritsFrom())
            {
            parentInherits = true;

            if (getInheritsFromCopyRule() != 0)
                {
                thisInherits = true;
                }
            }

        // A node that does not inherit drops every inherited and saved-original pointer. A saved
        // derived copy, if any, is left as it is.
        if (!thisInherits)
            {
            // Remove inheritence pointers if we don't hook up anything
            _log.debug("postCloneInheritanceFix: clearing inheritance pointers");
            setInheritedElem(null);
            setInheritedElemAtInheritsFrom(null);
            setSavedOrigCopy(null);
            setSavedOrigCopyAtInheritsFrom(null);
            }
        else
            {
            ElemNode clonedElem;
            // The saved copies are replaced by their own clones, so the clone and the source never
            // share them.
            if (_savedOrigCopy != null)
                {
                clonedElem = (ElemNode) _savedOrigCopy.cloneNode(1);
                setSavedOrigCopy(clonedElem);
                }

            if (_savedOrigCopyAtInheritsFrom != null)
                {
                clonedElem = (ElemNode) _savedOrigCopyAtInheritsFrom.cloneNode(1);
                setSavedOrigCopyAtInheritsFrom(clonedElem);
                }

            if (_savedDerivedCopy != null)
                {
                clonedElem = (ElemNode) _savedDerivedCopy.cloneNode(1);
                setSavedDerivedCopy(clonedElem);
                }
            }

        // This recurses over all children, not only visible ones, and passes along the flag as it
        // was updated above.
        int len = getAllChildCount();
        for (int i = 0; i < len; i++)
            {
            ElemNode child = (ElemNode) getAllChildAt(i);

            child.postCloneInheritanceFixup(parentInherits);
            }
        }

    /**
     * If the inherited struct doesn't belong to this project, find the
     * corresponding struct in this project and inherit from that.
     */
    protected void fixupProjectNode()
        {
        if (getInheritsFromFile() != null)
            {
            StructNode inheritsFrom = getInheritsFrom();

            // The inheritance is rebound only when the lookup returns a different struct node. The
            // saved derived copy is fixed up recursively.
            StructNode newInheritsFrom = (StructNode) fixReferenceForThisProject(inheritsFrom);
            if (inheritsFrom != newInheritsFrom)
                {
                setInheritsFromWithStatus(newInheritsFrom);
                }
            }

        // Fix up the saved derived copy as well
        if (_savedDerivedCopy != null)
            _savedDerivedCopy.fixupProjectNode();
        }

    /**
     * Do exporting of kids for a struct group.
     * 
     * @param os
     *            Output stream
     * @param pathPrefix
     *            Initial part of corrected path for fixup
     */
    public void doExportKidsToCsv(Writer os, String pathPrefix) throws IOException
        {
        int len = getChildCount();
        if (len != 0)
            {
            for (int i = 0; i < len; i++)
                {
                getChildAt(i).exportToCsv(os, pathPrefix, true);
                }
            }
        else
            {
            // When there are no children, an inheriting group container exports the inherited
            // root's children under the same prefix.
            if (isGroupContainer() && hasInheritsFrom())
                {
                // If this is a group container and has children that
                // were inherited but not displayed, display them as an
                // aid for the user
                ElemNode rootElem = getInheritsFrom().getRootElem();
                if (rootElem != null)
                    rootElem.doExportKidsToCsv(os, pathPrefix);
                }
            }

        }

    /**
     * Returns a <code>String</code> representation of the XML structure from
     * this element, with indents.
     * 
     * @param exportChildren
     *            False to export only this node and not its children
     * @return XML document
     */
    @Override
    public String exportToPrintableXmlString(boolean exportChildren) throws IOException
        {
        // The allow and ignore scopes are paired in finally blocks, so the state is restored even
        // if export or path building throws.
        startCondValidateAllow();
        try
            {
            return super.exportToPrintableXmlString(exportChildren);
            }
        finally
            {
            endCondValidateAllow();
            }
        }

    public static IPath getPackageBase(IPath packagePath, IFile file)
        {
        // The first segment and the file name are dropped, and then that many trailing segments
        // are removed from packagePath. For example, "src/a/b/X.xml" leaves "a/b", so "p/q/a/b"
        // gives "p/q".
        IPath thisPath = file.getProjectRelativePath().removeFirstSegments(1).removeLastSegments(1);
        IPath packageBase = packagePath.removeLastSegments(thisPath.segmentCount());

        return packageBase;
        }

    private String getQualifiedNameIgnoreCase()
        {
        BaseNode parentNode = getParentBaseNode();
        if (parentNode == null)
            return getName();

        // Find out if we are a "dup" or we have a dup
        // If there is a sibling with the same name - count ourself if we are
        // one of them
        int childLen = parentNode.getChildCount();
        // Counts earlier siblings whose names match case-insensitively, plus this node itself.
        // Only earlier siblings count, so the first of several duplicates keeps its plain name.
        // For siblings "a", "A", "a", the third becomes "a[3]".
        int index = 0;
        for (int j = 0; j < childLen; j++)
            {
            BaseNode childNode = parentNode.getChildAt(j);
            if (this == childNode)
                {
                index++;
                break;
                }

            if (getName().equalsIgnoreCase(childNode.getName()))
                {
                index++;
                }
            }

        return index > 1 ? getName() + "[" + index + "]" : getName();
        }

    /** Return a value object from a property -- called in response to importProp */
    @Override
    protected Object propValueFromString(String propName, Class type, String value)
        {
        if (propName.equals("useChildrenOf"))
            {
            // The value is treated as an elem path and resolved through the struct node, so
            // _structNode must already be set.
            return getStructNode().findElem(value);
            }
        else
            {
            return super.propValueFromString(propName, type, value);
            }
        }

    /**
     * Return true if we can reparse the expr - which means getStructNode works
     * properly
     */
    @Override
    protected boolean isExprReparseAllowed()
        {
        if (_structNode != null)
            return true;

        return false;
        }

    @Override
    public boolean isRemoveExprAllowed()
        {
        // Not allowed for elements of type 5
        if (getElemType() != 5)
            return true;

        return false;
        }

    /*---------------------------------------------------------------------------*/
    /* */
    /*------------------- IMPORT / EXPORT ---------------------------------------*/
    /* */
    /*---------------------------------------------------------------------------*/

    protected ElemNode _recursiveInheritElem;

    @Override
    public void doExport(ImportExportContext context) throws IOException
        {
        // This must stay equal to the current version passed to importVersion(167, 21). Raising it
        // without adding an import gate misreads older files.
        int version = 21;
        boolean print = context.isPrintable();

        context.exportVersion(167, version);
        // "conflict" is always written as false.
        context.exportPropBoolean(false, "conflict");
        context.exportPropBoolean(isIgnoreInheritedAdditions(), "ignoreInheritedAdditions");
        context.exportPropBoolean(isDifferentFromInheritedFlag(0), "differentFromInherited");
        context.exportPropBoolean(isDifferentFromInheritedFlag(128),
                "differentFromInheritedAtInheritsFrom");
        context.exportPropInt(_differentFromInheritedCount, "differentFromInheritedCount");
        context.exportPropInt(_inheritsFromIncarnation, "inheritsFromIncarnation");

        // Children are written when printing, when nothing is inherited from a file, or when the
        // elem differs from its source and has been initialized. Otherwise they are skipped and
        // later rebuilt from the inherited struct.
        if (print || _inheritsFromFile == null || (isDifferentFromInherited() && !isNeedInheritInit()))
            {
            setChildrenExported(true);
            }
        else
            {
            if (_log.isDebugEnabled())
                {
                _log.debug("doExport: " + this + " - skipping export of children");
                }

            // Skip exporting children since this came from an inheritsFrom
            // and have not been initialized
            setChildrenExported(false);
            }

        if (_recursiveInheritElem != null)
            {
            // The recursive inherit elem is saved as a path relative to this struct, so it must
            // belong to the same struct.
            if (_recursiveInheritElem.getStructNode() != getStructNode())
                Util.impossible("RecursiveInheritElem not in this struct");

            context.exportPropString(_recursiveInheritElem.getIdentifyingPath(), "recursiveInheritElem");
            }

        context.exportObject(_structNode, "structNode");

        context.exportObject(_savedOrigCopy, "savedOrigCopy");

        // Indexes 0 to 5 must line up with TEXT_PROP_NAMES and with the import loop. Null texts
        // are not written.
        for (int i = 0; i <= 5; i++)
            {
            if (getText(i) != null)
                context.exportString(getText(i), TEXT_PROP_NAMES[i]);
            }

        context.exportString(_templateAnchor, "templateAnchor");
        context.exportObject(_savedDerivedCopy, "savedDerivedCopy");

        context.exportPropLong(_inheritsFromTimestamp, "inheritsFromTimestamp");
        context.exportPropBoolean(isNeedInheritInit(), "needInheritInit");

        context.exportPropBoolean(isInheritsInThisStruct(), "inheritsInThisStruct");
        context.exportObject(_savedOrigCopyAtInheritsFrom, "savedOrigCopyAtInheritsFrom");

        super.doExport(context);
        }

    /**
     * @see com.valtano.base.BaseNode#doImportProperties(ImportExportContext)
     */
    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
        {
        // Object references are only used in doImportObjects, since
        // doImportProperties is called for every object before
        // doImportObjects we don't get stuck with unbound objects
        _version = context.importVersion(167, 21);

        super.doImportProperties(context);

        if (_version >= 6)
            {
            setDifferentFromInheritedFlag(context.importPropBoolean("differentFromInherited"), 0);
            setDifferentFromInheritedFlag(context.importPropBoolean("differentFromInheritedAtInheritsFrom"),
                    128);
            _differentFromInheritedCount = context.importPropInt("differentFromInheritedCount");
            _inheritsFromIncarnation = context.importPropInt("inheritsFromIncarnation");
            setIgnoreInheritedAdditions(context.importPropBoolean("ignoreInheritedAdditions"));
            }

        if (_version >= 11)
            {
            _inheritsFromTimestamp = context.importPropLong("inheritsFromTimestamp");
            setNeedInheritInit(context.importPropBoolean("needInheritInit"));
            }
        else
            {
            // This prop doesn't exist anymore in version 11

            // If children weren't exported, they need to be
            // initialized from the inherited elements
            if (context.importPropBoolean("noChildrenExported"))
                {
                setNeedInheritInit(true);
                }
            }

        if (_version >= 12)
            {
            setInheritsInThisStruct(context.importPropBoolean("inheritsInThisStruct"));
            }
        else
            {
            // In this old version, anything that inherits, inherits
            // from elems in it's own struct
            setInheritsInThisStruct(true);

            // If the inheritance is already displaying differences when we
            // import, we want an initialization to occur in order to clean it up
            if (isDifferentFromInheritedFlag())
                {
                setMaybeDifferentFromInherited(true);
                }

            setDifferentFromInheritedFlag(false, 0);
            _differentFromInheritedCount = 0;
            }

        if (_version >= 18)
            {
            // The struct node is not bound while properties import, so the path cannot be resolved
            // yet. It is parked in temp storage and resolved in doImportObjects.
            String path = context.importPropString("recursiveInheritElem");
            if (path != null)
                {
                // The struct node import has been deferred, the links will
                // not work yet.
                Map tempStorage = context.createTempStorageMap(this);
                tempStorage.put("recursiveInheritElem", path);
                }
            }

        if (_version < 13)
            {
            // Files older than version 13 could use group type 5, which now loads as 0.
            if (_groupType == 5)
                _groupType = 0;
            }

        if (_version < 14)
            {
            // Convert the old data type to the new type and format
            long oldType = context.importPropLong("dataType");
            // Files older than version 14 stored a single long. Two of its values expand into a
            // type and format pair; every other value goes through Types.getTypeFromOldType.
            if (oldType == 131072L)
                {
                setDataType(31);
                setDataFormat(301);
                }
            else if (oldType == 262144L)
                {
                setDataType(32);
                setDataFormat(401);
                }
            else
                {
                setDataType(Types.getTypeFromOldType(oldType));
                }
            }
        else
            {
            _dataType = context.importPropInt("dataType");
            }

        if (_version < 15)
            {
            // Files older than version 15 used rule 1 and rule 2; these map to 31 and 16. Any
            // other value passes through unchanged.
            switch (_inheritsFromCopyRule)
                {
            case 1:
                _inheritsFromCopyRule = 31;
                break;
            case 2:
                _inheritsFromCopyRule = 16;
                break;
                }
            }

        if (_version < 16)
            {
            // Files older than version 16 gain bit 4 whenever bit 0x10 is set. Because this runs
            // after the version-15 remap, an old rule 2 becomes 16 and then 20, while an old rule
            // 1 becomes 31, which already has bit 4.
            if ((_inheritsFromCopyRule & 0x10) != 0)
                _inheritsFromCopyRule |= 4;
            }

        if (_version < 17)
            {
            // Files older than version 17 could hold both a group type and a data type. The group
            // type wins and the data type is cleared.
            if (_dataType != 0 && _groupType != 0)
                _dataType = 0;
            }
        }

    /**
     * @see com.valtano.base.BaseNode#doImportObjects(ImportExportContext)
     */
    @Override
    public void doImportObjects(ImportExportContext context) throws IOException
        {
        boolean runtimeOnly = context.getRuntime().isRuntimeOnly();

        if (_version >= 6)
            {
            _structNode = (StructNode) context.importObject("structNode");
            _savedOrigCopy = (ElemNode) context.importObject("savedOrigCopy");

            for (int i = 0; i <= 5; i++)
                {
                String text = context.importString(TEXT_PROP_NAMES[i]);
                // The text is always read, even when runtime-only, but it is stored only outside
                // runtime-only mode.
                if (!runtimeOnly)
                    setText(i, text);
                }

            _templateAnchor = context.importString("templateAnchor");

            // Old runtime elem node versions import the elem objects here
            if (getRuntimeElemNodeVersion() == 0)
                {
                doImportElemObjects(context);
                }
            }

        if (_version >= 10)
            {
            _savedDerivedCopy = (ElemNode) context.importObject("savedDerivedCopy");
            }

        if (_version >= 12)
            {
            _savedOrigCopyAtInheritsFrom = (ElemNode) context.importObject("savedOrigCopyAtInheritsFrom");
            }

        // Through version 17 the default value was stored as a string object. A null string leaves
        // the default untouched.
        if (_version <= 17)
            {
            // Older versions stored the default value as a string
            String defaultValue = context.importString("defaultValue");

            if (defaultValue != null)
                {
                setDefaultValue(defaultValue);
                }
            }

        if (_version >= 18)
            {
            Map tempStorage = context.getTempStorageMap(this);
            if (tempStorage != null)
                {
                String path = (String) tempStorage.get("recursiveInheritElem");
                if ((path != null && _structNode != null))
                    {
                    _recursiveInheritElem = _structNode.findElem(path, false);
                    if (_recursiveInheritElem != null && _recursiveInheritElem.getStructNode() != getStructNode())
                        Util.impossible("RecursiveInheritElem not in this struct");
                    }

                // The temp map is destroyed whenever it exists, even if the path stayed
                // unresolved. A resolved elem outside this struct is treated as impossible.
                context.destroyTempStorageMap(this);
                }
            }

        super.doImportObjects(context);

        // This runs after super.doImportObjects, so files older than version 18 always end with
        // lastSIValidated invalidated.
        if (_version < 18)
            {
            // Any lastSIValidated from a previous implementation should be invalidated
            invalidateLastSIValidated();
            }
        }

    /**
     * Return a display string for an element which shows the ancestor struct
     * tree plus its own identifying path
     */
    public String listDisplayString()
        {
        // Without a struct node the path is prefixed with "<no struct>".
        if (getStructNode() == null)
            {
            return "<no struct> " + getIdentifyingPath();
            }
        return getStructNode().listDisplayString() + " " + getIdentifyingPath();
        }

    /** Return the treeDisplayString for the Tree (UI) */
    @Override
    public String treeDisplayString()
        {
        return treeDisplayString(null);
        }

    /** Return the treeDisplayString for the Tree (UI) with the given iteration text */
    public String treeDisplayString(String iterText)
        {
        // An unnamed elem shows as an empty string. A root gets iteration text only when the
        // caller passes it in. For example, "item", " (0:*)" and "x" give "item (0:*)  x", with
        // two spaces before the description.
        if (getName() == null)
            return "";

        if (!isRoot() && iterText == null)
            {
            iterText = getIterText();
            }

        String name = getQualifiedName(2, getName(), 0);

        String desc = getDescription();
        if (iterText == null)
            {
            if (desc != null)
                return name + "  " + desc;
            return name;
            }

        if (desc != null)
            {
            return name + iterText + "  " + desc;
            }

        return name + iterText;
        }

    @Override
    public String toString()
        {
        try
            {
            startCondValidateIgnore();
            return getIdentifyingPath();
            }
        finally
            {
            endCondValidateIgnore();
            }
        }

    /**
     * Return true if a copy utility is needed; this is always the case for
     * copy rule 24.
     */
    @Override
    public boolean isCopyUtilityNeeded()
        {
        if (getInheritsFromCopyRule() == 24)
            {
            return true;
            }

        return super.isCopyUtilityNeeded();
        }

    /**
     * Get the object to hold counters and other info for transform
     * 
     * @return Current instance of TransformCounters
     */
    public TransformCounters getTransformCounters()
        {
        return (TransformCounters) getRuntime().getCounters();
        }

    public void setDisableExprValidation(boolean b)
        {
        // The flag lives in a static ThreadLocal, so setting it through any elem affects every
        // elem used on the same thread.
        _threadContext.get().setDisableExprValidation(b);
        }

    @Override
    public boolean isDisableExprValidation()
        {
        return _threadContext.get().isDisableExprValidation();
        }
    }
