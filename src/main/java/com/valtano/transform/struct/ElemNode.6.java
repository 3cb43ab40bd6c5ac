package com.valtano.transform.struct;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.IDeltaListener;
import com.valtano.base.PasteException;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.util.Util;
import java.util.Iterator;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The ElemNode represents an item in a TREE.
 *
 */
public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
{
    private final static Logger _log = LoggerFactory.getLogger(ElemNode.class);

    // The struct this element belongs to
    protected StructNode _structNode;

    // The corresponding node in the other (original) tree
    protected ElemNode _savedOrigCopy;
    protected ElemNode _savedOrigCopyAtInheritsFrom;
    protected ElemNode _savedDerivedCopy;

    private int _elemflags;

    protected ElemNode _recursiveInheritElem;

    // Descriptions of the text items, indexed like _textArray
    public static final String[] TEXT_DESCRIPTIONS;

    // Set of text items associated with the element.
    // This may also be null if no text items are defined.
    protected String[] _textArray;

    // Anchor used by template
    protected String _templateAnchor;

    // When we are inheriting from a thing, this points to the
    // element we inherit from.
    // This may be null if there is nothing to inherit from.
    protected ElemNode _inheritedElem;
    protected ElemNode _inheritedElemAtInheritsFrom;

    // Cached icon type, -1 when it must be recomputed
    protected int _iconType;

    protected String _otherCompareJunk;

    protected ElemNode getEnclosingInheritsAtParent(boolean inThisOnly)
    {
        if (isRoot())
        {
            return null;
        }

        // Starting at the parent excludes this element's own inherits from.
        return ((ElemNode)getParentBaseNode()).getEnclosingInherits(inThisOnly);
    }

    protected ElemNode getEnclosingInherits(boolean inThisOnly)
    {
        // Walk up from this element to the nearest one that has an inherits from
        for (ElemNode lookElem = this; lookElem != null; lookElem = (ElemNode)lookElem.getParentBaseNode())
        {
            if (lookElem.hasInheritsFrom() && (!inThisOnly || lookElem.isInheritsInThisStruct()))
            {
                return lookElem;
            }
        }

        return null;
    }

    // This element (not its children) has no inherited element but is
    // inside an enclosing inherits from, so it is new in the child
    public boolean isNewInChild()
    {
        if (getInheritedElem() != null)
        {
            // Inherits from something
            return false;
        }

        // Any enclosing inherits counts here, not only one in this struct.
        if (getEnclosingInheritsAtParent(false) == null)
        {
            // Not in inheritance chain
            return false;
        }

        // Nothing inherited, and in the inheritance chain
        return true;
    }

    public boolean isModifiedInChild()
    {
        return isDifferentFromInheritedFlag();
    }

    public boolean isIgnoreInheritedAdditions()
    {
        if ((_elemflags & 0x4) != 0)
        {
            return true;
        }

        return false;
    }

    public void setIgnoreInheritedAdditions(boolean ignore)
    {
        if (ignore)
        {
            _elemflags |= 0x4;
        }
        else
        {
            _elemflags &= ~0x4;
        }
    }

    public ElemNode getSavedOrigCopy()
    {
        return _savedOrigCopy;
    }

    public void setSavedOrigCopy(ElemNode copy)
    {
        _savedOrigCopy = copy;
    }

    public ElemNode getSavedOrigCopyAtInheritsFrom()
    {
        return _savedOrigCopyAtInheritsFrom;
    }

    public void setSavedOrigCopyAtInheritsFrom(ElemNode savedEnclosingOrigCopy)
    {
        _savedOrigCopyAtInheritsFrom = savedEnclosingOrigCopy;
    }

    public ElemNode getSavedDerivedCopy()
    {
        return _savedDerivedCopy;
    }

    public void setSavedDerivedCopy(ElemNode copy)
    {
        _savedDerivedCopy = copy;
    }

    public String getTextName(int i)
    {
        return TEXT_DESCRIPTIONS[i];
    }

    public String[] getText()
    {
        return _textArray;
    }

    public void setText(String[] textArray)
    {
        _textArray = textArray;
    }

    public String getText(int index)
    {
        // Without a text array every text item reads as null.
        if (_textArray == null)
        {
            return null;
        }
        return _textArray[index];
    }

    public void setText(int index, String value)
    {
        if (_textArray == null)
        {
            if (value == null)
            {
                return;
            }

            // Six slots cover text indices 0 to 5 used by the accessors below. A null value never
            // allocates the array.
            _textArray = new String[6];
        }

        _textArray[index] = value;
    }

    public String getLongDesc()
    {
        return getText(0);
    }

    public void setLongDesc(String value)
    {
        setText(0, value);
    }

    public String getPurpose()
    {
        return getText(1);
    }

    public void setPurpose(String value)
    {
        setText(1, value);
    }

    public String getSemantics()
    {
        return getText(2);
    }

    public void setSemantics(String value)
    {
        setText(2, value);
    }

    public String getComments()
    {
        return getText(3);
    }

    public void setComments(String value)
    {
        setText(3, value);
    }

    // User entered sample values
    public String getExampleValue()
    {
        return getText(5);
    }

    public void setExampleValue(String value)
    {
        setText(5, value);
    }

    public String getUserNotes()
    {
        return getText(4);
    }

    public void setUserNotes(String value)
    {
        setText(4, value);
    }

    public String getTemplateAnchor()
    {
        return _templateAnchor;
    }

    public void setTemplateAnchor(String argTemplateAnchor)
    {
        _templateAnchor = argTemplateAnchor;
    }

    @Override
    public void setGroupType(int argGroupType)
    {
        // Group type and data type exclude each other. An element with neither, and with elem type
        // 0, gets data type 2. For example, setGroupType(0) on a plain element with data type 0
        // leaves it with data type 2.
        super.setGroupType(argGroupType);

        // The rule is that you can only have groupType or dataType, not both.
        // Default the dataType if it hasn't yet been set
        if (_groupType != 0)
        {
            setDataType(0);
        }
        else
        {
            // If data type is none, then set a value
            if (getElemType() == 0 &&
                getDataType() == 0)
            {
                setDataType(2);
            }
        }
    }

    /**
     * This sets the node as a special node that is used as the location for
     * attributes in a grouping.
     */
    public void setupAttributeHeader()
    {
        // isAttributes recognises the header only by all four of these values. Changing any of
        // them makes the header unrecognisable.
        this.setName("Attributes");
        setVisible(false);
        this.setDataType(0);
        this.setGroupType(3);
    }

    /**
     * Returns true if the node is one that is used for attributes.
     */
    public static boolean isAttributes(RuntimeElemNode node)
    {
        if ((node.getName() != null && node.getName().equals("Attributes")) && !node.isVisible() &&
            node.getDataType() == 0 &&
            node.getGroupType() == 3)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if the node is one that is used for values.
     */
    public static boolean isValue(RuntimeElemNode node)
    {
        if (node.getElemType() == 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Adds an attribute under the Attributes child of the struct, creating it if it
     * doesn't exist
     */
    public ElemNode addAttribute(String name, String defaultValue)
    {
        ElemNode attrHeader = (ElemNode)RuntimeElemHelper.getAttributeHeader(this);
        if (attrHeader == null)
        {
            // We need to add the Attribute node first
            attrHeader = (ElemNode)getBaseTypeNode().createBaseNode();
            attrHeader.setupAttributeHeader();
            attrHeader.setStructNode(getStructNode());
            // The header always goes first among the children, and attributes are appended after
            // the existing ones.
            insert(attrHeader, 0);
        }

        ElemNode attrNode = (ElemNode)getBaseTypeNode().createNode();
        attrNode.setName(name);
        attrNode.setElemType(1);
        attrNode.setStructNode(getStructNode());

        if (defaultValue != null)
        {
            attrNode.setDefaultValue(defaultValue);
        }

        attrHeader.insert(attrNode, attrHeader.getChildCount());

        return attrNode;
    }

    @Override
    public void setElemType(int elemType)
    {
        super.setElemType(elemType);

        // _elemType is assigned here, before setDataType and setGroupType below run.
        _elemType = elemType;

        // Elem type 6 ends with data type 0 and group type 0. setGroupType(0) does not default the
        // data type again because the element type is not 0.
        if (_elemType == 6)
        {
            // This elem type has neither a data type nor a group type
            setDataType(0);
            setGroupType(0);
        }
        else if (_elemType == 5)
        {
            // Turn off the group type of the containing element
            ElemNode parent = (ElemNode)getParentBaseNode();
            if (parent != null)
            {
                parent.setGroupType(0);
            }
        }
    }

    public void setElemGroupDataType(ElemNode otherElem)
    {
        setElemType(otherElem.getElemType());
        setGroupType(otherElem.getGroupType());
        setDataType(otherElem.getDataType());
    }

    @Override
    public boolean isRowElem()
    {
        // Identity comparison: only the exact row element instance matches.
        if (getStructNode().getRowElem() == this)
        {
            return true;
        }

        return false;
    }

    public ElemNode getInheritedElem()
    {
        return _inheritedElem;
    }

    public void setInheritedElem(ElemNode elem)
    {
        _inheritedElem = elem;
    }

    public ElemNode getInheritedElemAtInheritsFrom()
    {
        return _inheritedElemAtInheritsFrom;
    }

    public void setInheritedElemAtInheritsFrom(ElemNode elem)
    {
        _inheritedElemAtInheritsFrom = elem;
    }

    private void setIconType(int type)
    {
        _iconType = type;

        if (type != -1 && _log.isDebugEnabled())
        {
            _log.debug("setIconType: " + this + " type: " + _iconType);
        }
    }

    public int getIconType()
    {
        // -1 means the cached value must be recomputed.
        if (_iconType > -1)
        {
            return _iconType;
        }

        // No struct node, nothing to compute
        if (getStructNode() == null)
        {
            return logIconType(1);
        }

        // Start out assuming that the element has not been changed in
        // this child schema
        setIconType(0);

        // New in child takes precedence over modified in child. Result: 0 unchanged, 1 new, 2
        // modified.
        if (isNewInChild())
        {
            setIconType(1);
        }
        else if (isModifiedInChild())
        {
            setIconType(2);
        }

        return logIconType(5);
    }

    private int logIconType(int where)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("getIconType: " + this + " iconType: " + _iconType + " where: " + where);
        }
        return _iconType;
    }

    /**
     * Sets whether this element is excluded.
     */
    public void setExcluded(boolean excluded)
    {
        if (excluded)
        {
            _elemflags |= 0x100;
        }
        else
        {
            _elemflags &= ~0x100;
        }
    }

    public boolean isExcluded()
    {
        if ((_elemflags & 0x100) != 0)
        {
            return true;
        }

        return false;
    }

    public void setOtherCompareJunk(String junk)
    {
        _otherCompareJunk = junk;
    }

    public String getOtherCompareJunk()
    {
        return _otherCompareJunk;
    }

    /**
     * Returns an iterator to look through the children
     */
    @Override
    public Iterator children()
    {
        // Validate before handing out children so that inherited children are expanded first. All
        // the child accessors below follow the same rule.
        conditionalValidate(null, 33);
        return super.children();
    }

    @Override
    public Object[] childrenArray()
    {
        conditionalValidate(null, 33);
        return super.childrenArray();
    }

    @Override
    public Object[] allChildrenArray()
    {
        conditionalValidate(null, 33);
        return super.allChildrenArray();
    }

    /**
     * Returns the iterator to retrieve all the children
     */
    @Override
    public Iterator allChildren()
    {
        conditionalValidate(null, 33);
        return super.allChildren();
    }

    @Override
    public int getChildCount()
    {
        conditionalValidate(null, 33);
        return super.getChildCount();
    }

    /**
     * Reads the count without triggering conditionalValidate.
     */
    protected int getChildCountSuper()
    {
        return super.getChildCount();
    }

    /**
     * Returns true (and sets the read-only flag) if the children can be read
     * directly from the inherited element instead of being expanded here.
     */
    private boolean canUseReadOnly()
    {
        // Clear the read-only bit before any test, so an early false return never leaves a stale
        // bit. getReadOnlyChildAt trusts a set bit and skips this check.
        _elemflags &= ~0x200;
        if (super.getChildCount() != 0)
        {
            // This element has its own children
            return false;
        }

        if (isDifferentFromInherited())
        {
            return false;
        }

        if (!hasInheritsFrom() || getInheritsFrom().getRootElem() == null ||
            _recursiveInheritElem != null)
        {
            // Nothing usable to read from
            return false;
        }

        _elemflags |= 0x200;
        return true;
    }

    @Override
    public int getReadOnlyChildCount()
    {
        if (canUseReadOnly())
        {
            if (_inheritedElem != null)
            {
                return _inheritedElem.getReadOnlyChildCount();
            }

            // getInheritsFrom should never be null here
            return getInheritsFrom().getRootElem().getReadOnlyChildCount();
        }

        if (_inheritsFromFile != null)
        {
            // The miss is counted only for elements that have an inherits-from file.
            getTransformCounters()._elemReadOnlyMiss++;
        }

        // The allow window is closed in finally so that a throwing getChildCount cannot leave it
        // open. Every startCondValidateAllow must be matched by one endCondValidateAllow.
        try
        {
            startCondValidateAllow();
            // This may go over inheritance chain
            return getChildCount();
        }
        finally
        {
            endCondValidateAllow();
        }
    }

    /**
     * Returns the child at the index, reading it from the inherited element
     * when the read-only shortcut can be used.
     */
    @Override
    public BaseNode getReadOnlyChildAt(int index)
    {

        // A set 0x200 bit from an earlier canUseReadOnly call lets this skip the check. The bit is
        // only refreshed when canUseReadOnly runs again, so it reflects the state at that last
        // call.
        if ((_elemflags & 0x200) == 0 && !canUseReadOnly())
        {
            if (_inheritsFromFile != null)
            {
                getTransformCounters()._elemReadOnlyMiss++;
            }

            ElemNode child = (ElemNode)getChildAt(index);

            // Expand the child if it inherits and cannot use the read-only shortcut
            if (child != null && child.hasInheritsFrom() &&
                (child.isNeedInheritInit() || !child.canUseReadOnly()))
            {
                child.conditionalValidate(null, 36);
            }

            return child;
        }

        if (_inheritedElem != null)
        {
            return _inheritedElem.getReadOnlyChildAt(index);
        }

        // getInheritsFrom should never be null here
        return getInheritsFrom().getRootElem().getReadOnlyChildAt(index);
    }

    @Override
    public int getAllChildCount()
    {
        conditionalValidate(null, 33);
        return super.getAllChildCount();
    }

    public void uiExpandSubclass(IBaseTree tree, int options)
    {
        if (getStructNode() == null)
        {
            return;
        }

        // Expansion is skipped when the struct shows only visible elements.
        if (!getStructNode().isShowOnlyVisibleElems())
        {
            ExecutionStatusInternal results = new ExecutionStatusImpl(getRuntime());
            conditionalValidate(results, 5);

            // Show any errors from the expansion if asked to
            if ((options & 1) != 0 &&
                results.getOverallSeverity() > 0)
            {
                results.setTitle(Messages.ElemNode_ErrorExpanding);
                ((RuntimeEditor)getEditor()).showResultsViewAsync(results);
            }
        }
    }

    protected void createdRecreatedCommon()
    {

        // With a struct already set, only the root has work to do, registering itself as the
        // struct's root element.
        if (_structNode != null)
        {
            // We already have one, so the root can now be set
            if (isRoot())
            {
                _structNode.setRootElem(this);
            }
            return;
        }

        ElemNode parentElem = (ElemNode)getParentBaseNode();
        if (parentElem != null)
        {
            _structNode = parentElem.getStructNode();
        }
        else
        {
            // A parentless element without a struct takes the editor's current main node as its
            // struct and becomes its root.
            if (getEditor() != null && getEditor().getCurrentMainNode() != null)
            {
                _structNode = (StructNode)getEditor().getCurrentMainNode();
                _structNode.setRootElem(this);
            }
        }
    }

    // This is called when we are pasted (as opposed to being created or
    // recreated)
    protected void createdPastedCommon()
    {
        // Unlike creation, a pasted element always takes its struct from its new parent or the
        // editor, replacing any struct it already had.
        ElemNode parentElem = (ElemNode)getParentBaseNode();
        if (parentElem != null)
        {
            _structNode = parentElem.getStructNode();
        }
        else
        {
            if (getEditor() != null && getEditor().getCurrentMainNode() != null)
            {
                _structNode = (StructNode)getEditor().getCurrentMainNode();
                _structNode.setRootElem(this);
            }
        }
    }

    @Override
    public void created(TreeActionCommon cAction)
    {
        super.created(cAction);

        createdRecreatedCommon();

        ElemNode parentElem = (ElemNode)getParentBaseNode();
        if (parentElem != null)
        {
            updateParentGroupAndDataType(parentElem, this);
        }
    }

    public void updateParentGroupAndDataType(int transferAction, BaseNode childNode)
    {
        // Transfers with bit 0x40 leave the parent's group type alone.
        if ((transferAction & 0x40) != 0)
        {
            return;
        }

        boolean doit = true;
        // When the given child is not an element, the first non-null child of this element is used
        // instead. With no children nothing changes.
        if (!(childNode instanceof ElemNode))
        {
            // Use the first child of this element instead
            if (getChildren().length > 0)
            {
                for (Object child : getChildren())
                {
                    childNode = (BaseNode)child;
                    if (childNode != null)
                    {
                        break;
                    }
                }
            }
            else
            {
                doit = false;
            }
        }

        if (doit)
        {
            updateParentGroupAndDataType(this, (ElemNode)childNode);
        }
    }

    public static void updateParentGroupAndDataType(ElemNode parentElem, ElemNode child)
    {
        // Don't count the attributes header
        if (parentElem.getGroupType() == 0 &&
            (child.getName() == null ||
             !child.getLocalName().equals("Attributes")) &&
            ((child.getElemType() == 0 &&
              child.getGroupType() == 0) || child.getGroupType() != 0))
        {
            parentElem.setGroupType(1);
        }
    }

    @Override
    public void recreated()
    {
        super.recreated();
        createdRecreatedCommon();
    }

    public void pasted()
    {
        createdPastedCommon();
    }

    @Override
    public void beforeDelete(TreeActionCommon action)
    {
        // The root unregisters itself from its struct before deletion.
        if (isRoot())
        {
            getStructNode().setRootElem(null);
        }

        setDifferentFromInherited(true, 0, true);
        super.beforeDelete(action);
    }

    @Override
    public void beforeSave()
    {
        super.beforeSave();
    }

    @Override
    public void doProperties(IBaseTree tree, PropertyResultListener prl, TreeActionComposite cAction)
    {
        getEditor().showPropertySheetReadOnly(this);
    }

    /**
     * Allow copies/moves of this type of node in specific cases
     */
    public BaseNode getStartMoveCopyNode(BaseNode parent)
    {
        if (parent instanceof MapElemNode)
        {
            // Use the elem node the map elem has for this name
            MapElemNode mapElemNode = (MapElemNode)parent;
            // Dragging from a map element uses the element the map element holds under this name,
            // not this node.
            BaseNode replaceNode = mapElemNode.getElemNodeToUse(getName());
            if (replaceNode == null)
            {
                // This should REALLY never happen
                Util.impossible("Replace node not found for:  " + parent + " on: " + this);
            }

            return replaceNode;
        }

        return this;
    }

    /**
     * Change the move/copy based on the location type where we are dropping it
     */
    public int getPreferredTransferAction(IBaseTree tree, int transferAction, BaseNode targetNode)
    {

        // With transfer bit 1, any tree other than type 2 gets action 2.
        if ((transferAction & 1) != 0 &&
            (tree.getType() != 2))
        {
            return 2;
        }

        return transferAction;
    }

    @Override
    public BaseTypeNode getElemRefType()
    {
        return findType(232);
    }

    /*
     * Refuse paste into a map elem tree
     */
    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
    throws PasteException
    {
        if (MapElemNode.isMapElemTree(tree))
        {
            throw new PasteException(Messages.ElemNode_8);
        }
        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    @Override
    protected void beforeProcessCopyFrom()
    {
        // Opens the same allow window that afterProcessCopyFrom closes. The two must stay paired.
        startCondValidateAllow();
    }

    @Override
    protected void afterProcessCopyFrom()
    {
        endCondValidateAllow();
    }

    /**
     * Paste subclass
     */
    @Override
    protected void doPasteSubclass(final IBaseTree tree, final BaseNodeImpl sourceNode,
                                   final int transferAction, final int position,
                                   final String newName, final TreeActionComposite outerCAction)
    throws PasteException
    {
        if (sourceNode instanceof FuncNode && tree.getType() == 6)
        {
            ((FuncTypeNode)findType(210)).doPasteFuncOnEnclosing(this,
                                                                 tree,
                                                                 (FuncNode)sourceNode,
                                                                 outerCAction,
                                                                 tree.getNumber());
            return;
        }

        if (sourceNode instanceof ExprNode)
        {
            // The expression stuff is handled differently
            super.doPasteSubclass(tree,
                                  sourceNode,
                                  transferAction,
                                  position,
                                  newName,
                                  outerCAction);
            return;
        }

        if (sourceNode instanceof ElemNode)
        {

            ElemNode sourceElem = (ElemNode)sourceNode;

            // A value element pasted with the 0x100 transfer bit becomes an element reference
            // under expression slot 6. This only happens while that slot is empty.
            if (sourceElem.getElemType() == 5 &&
                (transferAction & 0x100) != 0 &&
                getExpr(6) == null)
            {
                pasteAsElemRef(sourceElem,
                               tree,
                               6,
                               -1,
                               transferAction,
                               null,
                               outerCAction);
                return;
            }

            // Capture the parent and listener before the paste, because a move can delete the
            // source node. Afterwards its parent is no longer reachable.
            final BaseNode sourceParent = sourceNode.getParentBaseNode();
            final IDeltaListener listener = sourceNode.getListener();

            try
            {
                getRuntime().showWaitCursorWhile(
                                                 new Runnable()
                                                 {
                                                     @Override
                                                     public void run()
                                                     {
                                                         ElemNode.super
                                                         .doPasteSubclass(tree,
                                                                          sourceNode,
                                                                          transferAction,
                                                                          position,
                                                                          newName,
                                                                          outerCAction);
                                                     }
                                                 },
                                                 2);
            }
            finally
            {
                // These steps run in finally, so the refresh and listener cleanup also happen when
                // the paste throws PasteException.
                fireRefresh();

                // Remove a deleted source node from its listener
                if (sourceNode.isDeleted())
                {
                    listener.remove(sourceParent, sourceNode);
                }

                if (!getRuntime().isSuppressGuiUpdate() && getEditor() != null)
                {
                    // Refresh the editor only when it is showing this element's main node.
                    BaseMainNode editorMainNode =
                        ((RuntimeEditor)getEditor()).getCurrentMainNode();
                    if (editorMainNode == getMainNode())
                    {
                        ((RuntimeEditor)getEditor()).refreshCurrentMainNode();
                    }
                }
            }

            return;
        }

        throw new PasteException(NLS.bind(Messages.ElemNode_NodeColoncannotBePastedHere,
                                          sourceNode));
    }

    @Override
    public void doAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
        case 5:

            // Remember the parent's flag and have the parent ignore inherited
            // additions while a value with an inherited element is involved
            if (getElemType() == 5 &&
                getInheritedElem() != null)
            {
                TransformTreeAction tAction = (TransformTreeAction)action;
                ElemNode elemParent = (ElemNode)getParentBaseNode();
                if (elemParent != null)
                {
                    // Store the parent's current flag in the action before forcing it on.
                    // undoAction restores it from there.
                    tAction.setParentIgnoreInheritedAdditions(elemParent.isIgnoreInheritedAdditions());
                    elemParent.setIgnoreInheritedAdditions(true);
                }
            }
            super.doAction(action);
            break;

        // This action cannot be done forward; undo removes the inheritance instead.
        case 1032:
            action.die();
            break;

        default:
            super.doAction(action);
        }
    }

    @Override
    public void undoAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
        case 5:
            // Restore the parent's previous flag
            if (getElemType() == 5 &&
                getInheritedElem() != null)
            {
                TransformTreeAction tAction = (TransformTreeAction)action;
                ElemNode elemParent = (ElemNode)getParentBaseNode();
                if (elemParent != null)
                {
                    elemParent.setIgnoreInheritedAdditions(tAction.isParentIgnoreInheritedAdditions());
                }
            }
            super.undoAction(action);
            break;
        case 1032:
        {
            // Drop the inheritance and the children
            setInheritsFromWithStatus(null);
            setInheritedElemAtInheritsFrom(null);
            int len = getChildCount();
            for (int i = 0; i < len; i++)
            {
                ((ElemNode)getChildAt(i)).setInheritedElem(null);
            }

            nodeDeleteAllChildren(action);
            modified(0);

            break;
        }
        default:
            super.undoAction(action);
        }
    }

    public void emitBooleanValues()
    {
        ElemNode valueElem;
        valueElem = (ElemNode)getBaseTypeNode().createNode();
        valueElem.setStructNode(getStructNode());
        valueElem.setElemType(5);
        valueElem.setName("true");
        this.insert(valueElem, this.getChildCount());

        valueElem = (ElemNode)getBaseTypeNode().createNode();
        valueElem.setStructNode(getStructNode());
        valueElem.setElemType(5);
        valueElem.setName("false");
        this.insert(valueElem, this.getChildCount());
    }

    /**
     * Resets the cached icon type and validates again after a modification.
     */
    @Override
    protected void modifiedSubclass(int options)
    {
        super.modifiedSubclass(options);

        if (_testLogModified && (options & 4) == 0)
        {
            System.out.println("Elem.modifiedSubclass: " + Util.thisId(this));
        }

        // With option bit 8 the cached icon is kept and no validation or cell refresh happens.
        if ((options & 8) != 0)
        {
            return;
        }

        // Drop the cached icon so the next getIconType recomputes it.
        setIconType(-1);

        // Validate when bit 2 forces it, or when modifications are not ignored and bit 1 is clear.
        if ((options & 2) != 0 ||
            (!isModificationIgnore() && (options & 1) == 0))
        {
            conditionalValidateAfterModified(options);
        }

        treeCellModified();
    }
}
