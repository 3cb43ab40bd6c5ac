package com.valtano.transform.map;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.PasteException;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.expr.ParentToChildInheritance;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import java.util.List;
import java.util.Map;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A map element that is linked to a structure element and inherits its expressions from a parent
 * map element, or from the structure element.
 */
public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility,
    NamespaceHolderElem, IsInput, HasChildrenToShow
{
    private static final Logger _log = LoggerFactory.getLogger(MapElemNode.class);

    /**
     * The map node that this node belongs to.
     */
    protected MapNode _mapNode;

    /**
     * The index of the value set for this element.
     */
    protected int _valueSetIndex;

    /**
     * Reference to the representation element being represented.
     */
    protected RepRuntime _repRuntime;

    /**
     * Flag bits of this element.
     */
    private int _mapElemFlags;

    // Link from this element to its element in the structure
    protected ElemNode _elemNode;

    /**
     * -1 means not computed yet.
     */
    protected int _iconType;

    // Persistent version number; versions 1 to 6 need their recursion
    // information converted
    private int _version;

    /**
     * Converts pre-version 7 recursion information.
     */
    private void fixPreVersion7Recursion()
    {
        ElemNode elemNode = getElemNode();

        if (elemNode == null)
        {
            return;
        }

        if (elemNode.getInheritsFromFile() == null)
        {
            return;
        }

        setRecursiveInheritance(hasRecursiveInheritance(elemNode));

        // The version is set to 7 before isRecursiveInheritance() is called below. That call
        // checks the version and would otherwise re-enter this conversion without end.
        _version = 7;

        if (!isRecursiveExpanded() && isRecursiveInheritance()
            && getChildCount() > 0)
        {
            setRecursiveExpanded(true);
        }

        // Marks the node modified so the converted flags are kept.
        modified(0);
    }

    /**
     * Returns <code>true</code> if the element has been recursively expanded.
     * 
     * @return <code>true</code> if the element has been recursively expanded
     */
    public boolean isRecursiveExpanded()
    {
        boolean is = (_mapElemFlags & 0x40) != 0;

        return is;
    }

    /**
     * Set if the element has been recursively expanded.
     * 
     * @param hes the recursive expanded setting to set.
     */
    public void setRecursiveExpanded(boolean hes)
    {
        if (hes)
        {
            _mapElemFlags |= 0x40;
        }
        else
        {
            _mapElemFlags &= ~0x40;
        }
    }

    /**
     * Returns <code>true</code> if the element has recursive inheritance.
     * Elements of an older version are converted first.
     * 
     * @return <code>true</code> if the element has recursive inheritance
     */
    public boolean isRecursiveInheritance()
    {
        // Versions 1 to 6 are converted lazily on the first query. Version 0 is never converted.
        // If there is no element node or no inherits-from file, the version stays below 7 and the
        // conversion is retried on each call.
        if ((_version > 0) && (_version < 7))
        {
            fixPreVersion7Recursion();
        }

        boolean is = (_mapElemFlags & 0x80) != 0;
        return is;
    }

    /**
     * Sets the recursion flag for the element.
     * 
     * @param t the recursion flag for the element.
     */
    public void setRecursiveInheritance(boolean t)
    {
        if (t)
        {
            _mapElemFlags |= 0x80;
        }
        else
        {
            _mapElemFlags &= ~0x80;
        }
    }

    public boolean isShownInSearch()
    {
        if ((_mapElemFlags & 0x200) != 0)
        {
            return true;
        }
        return false;
    }

    public void setShownInSearch(boolean show)
    {
        if (show)
        {
            _mapElemFlags |= 0x200;
        }
        else
        {
            _mapElemFlags &= ~0x200;
        }
    }

    /**
     * Return the element node that this node should use for recursive
     * expansion. This will return either the useChildrenOf or recursive
     * inheritance elem (if not null), or the elem node. This will return null
     * if there is no element node at all.
     */

    public RuntimeElemNode getRecursiveExpandElemInRecursiveExpanded()
    {
        ElemNode elemNode = getElemNode();

        if (elemNode == null)
        {
            return null;
        }

        if (elemNode.getUseChildrenOf() != null)
        {
            return elemNode.getUseChildrenOf();
        }

        if (elemNode.getRecursiveInheritElem() != null)
        {
            return elemNode.getRecursiveInheritElem();
        }

        return elemNode;
    }

    /**
     * Returns the index of the value set for this element.
     * 
     * @return the value set index
     */
    public int getValueSetIndex()
    {
        return _valueSetIndex;
    }

    /**
     * Sets the index of the value set for this element.
     * 
     * @param valueSetIndex the value set index to set
     */
    public void setValueSetIndex(int valueSetIndex)
    {
        _valueSetIndex = valueSetIndex;
    }

    @Override
    public RepRuntime getRepRuntime()
    {
        return _repRuntime;
    }

    // Get the rep, recursively searching up the tree if we do not
    // have one
    public RepRuntime getInheritedRepRuntime()
    {
        RepRuntime rep = getRepRuntime();

        if (rep == null)
        {
            // We didn't have a rep, get it from the parent,
            // we will look up the tree until the first rep
            MapElemNode parent = (MapElemNode)getParentBaseNode();
            for (; parent != null; parent = (MapElemNode)parent
                .getParentBaseNode())
            {
                if (parent.getRepRuntime() != null)
                {
                    rep = parent.getRepRuntime();
                    break;
                }

                // If we are at the root, get the effective rep
                if (parent.isRoot())
                {
                    rep = parent.getEffectiveRep();
                    break;
                }
            }
        }

        return rep;
    }

    public ElemNode getElemNodeOfChildrenToShow()
    {
        // Returned only for leaf nodes whose element contains values.
        if (getReadOnlyChildCount() == 0)
        {
            ElemNode ret = getElemNode();

            if (ret != null && ret.containsValues())
            {
                return ret;
            }
        }

        return null;
    }

    public int getResultErrorSide()
    {
        if (isInput())
        {
            // Side 1 for inputs, side 2 for outputs.
            return 1;
        }
        return 2;
    }

    /**
     * Returns true if this node has an iteration expression.
     */
    public boolean doesIter()
    {

        if (getExpr(0) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this node has an iteration expression and is not the
     * root.
     */
    public boolean doesIterNonRoot()
    {
        // The root has no parent, so it never counts here.
        if (getExpr(0) != null && getParentBaseNode() != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isExprAllowed(int exprIndex, int purpose)
    {
        // Without a structure element, only expressions that already have an expression or text
        // stay allowed.
        if (!isStructElemExists())
        {
            // Without a structure element only expressions that are
            // already present are allowed
            if (getExpr(exprIndex) == null && getExprText(exprIndex) == null)
            {
                return false;
            }
            return true;
        }

        switch (exprIndex)
        {
        case 0:
            return canIter();

        case 2:
            // When choosing is not possible, this falls through to the purpose check below.
            if (canChoose())
            {
                return true;
            }
            break;

        case 3:
            if (isInput())
            {
                return true;
            }
            return false;

        case 6:
            // A value is refused on inputs and group containers unless it is a default value.
            if (!isDefaultValue() && (isInput() || isGroupContainer()))
            {
                return false;
            }

            return true;

        case 8:
            return false;

        case 4098:
            break;

        case 8194:
            if (canChoose())
            {
                return true;
            }
            return false;

        default:
            return super.isExprAllowed(exprIndex, purpose);
        }

        // Index 4098 is refused when the element can choose.
        if (exprIndex == 4098 && canChoose())
        {
            return false;
        }

        // For purposes other than 2, 3 and 4, the expression is allowed only on optional elements.
        if (purpose != 2 && purpose != 4 && purpose != 3)
        {
            if (isOptional())
            {
                return true;
            }
            return false;
        }

        return super.isExprAllowed(exprIndex, purpose);
    }

    @Override
    public boolean isExprAllowedForUi(int exprIndex)
    {
        boolean ret;
        if (isInput())
        {
            // Inputs are checked with purpose 3, outputs with purpose 1.
            ret = isExprAllowed(exprIndex, 3);
        }
        else
        {
            ret = isExprAllowed(exprIndex, 1);
        }

        return ret;
    }

    @Override
    public int getExprWeight(int exprIndex)
    {
        // The value has a fixed weight of 500. Disallowed expressions and index 8 weigh 0, as do
        // all expressions when there is no element node.
        if (!isExprAllowedForUi(exprIndex))
            return 0;
        if (exprIndex == 6)
            return 500;

        if (exprIndex == 8)
            return 0;

        // Get it from the elem node
        if (_elemNode == null)
            return 0;
        return _elemNode.getExprWeight(exprIndex);
    }

    @Override
    public int getExprDataType(int exprIndex)
    {

        switch (exprIndex)
        {
        case 1:
        case 8:
            return 1;

        default:
            if (exprIndex == 6)
            {
                // Expr type is same as data type
                return getDataType();
            }
            break;
        }

        return super.getExprDataType(exprIndex);
    }

    @Override
    public void setExprInternal(int exprIndex, ExprNode expr)
    {
        // Computed before the super call, which stores expr in _exprs. Comparing afterwards would
        // never see a change, and the used flag would not follow.
        boolean changed = (_exprs[exprIndex] != expr);

        super.setExprInternal(exprIndex, expr);

        // Some fast path updating of the default value
        if (exprIndex == 6 && getElemNode() != null)
        {
            updateElemStateDefaultValue(getElemNode());
        }

        if (changed)
        {
            if (isExprAllowed(exprIndex, 1))
            {
                setUsed(expr != null, exprIndex);
            }
        }
    }

    @Override
    protected String getExprParentText(int exprIndex, ExprHolderNode parent,
        int options)
    {
        // Bit 4 marks a reverse-mapping comparison. The value text is derived from the parent's
        // output reference, and iteration (when allowed), 3 and 4 yield null so they compare as
        // absent.
        if ((options & 4) != 0)
        {
            if (exprIndex == 6)
            {
                return ((MapElemNode)parent).calcReverseTextFromParent();
            }

            if (canIter() && (exprIndex == 0))
            {
                return null;
            }

            if (exprIndex == 3)
            {
                return null;
            }

            if (exprIndex == 4)
            {
                return null;
            }
        }

        return super.getExprParentText(exprIndex, parent, options);
    }

    @Override
    protected String getExprText(int exprIndex, int options)
    {
        if ((options & 4) != 0)
        {
            // Attribute values are ignored when the representation
            // generates the attributes
            if (exprIndex == 6 && getElemType() == 1)
            {
                RepRuntime rep = getEffectiveRep();
                if (rep.isAttributesGenerated())
                {
                    return null;
                }
            }
            if (canIter() && (exprIndex == 0))
            {
                return null;
            }

            if (exprIndex == 3)
            {
                return null;
            }

            if (exprIndex == 4)
            {
                return null;
            }

        }

        return super.getExprText(exprIndex, options);
    }

    // Return true if all expressions are the same as our parent (or if
    // there are none in either side)
    public boolean isExprsSameAsInherited()
    {
        if (getInheritedExprHolder() == null)
        {
            return true;
        }

        MapRefNode ref = ((StandardMapNode)getMapNode()).findMapRef(this);
        if (ref == null)
        {
            // Without a map ref there is nothing to compare against
            return true;
        }

        ExprHolderNode parent = getInheritedExprHolder();
        // Option 5 includes bit 4, which selects reverse-mapping text. Option 2 does not.
        int options = (ref.isReverseMapping() ? 5 : 2);

        int len = getExprCount();
        for (int i = 0; i < len; i++)
        {
            if (!isExprSameAsOther(i, parent, options))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the expressions that inherit from the parent.
     */
    protected void alignExprsWithInherited(StandardMapNodeImpl.FixupContext fc,
        boolean refreshParent, boolean reverseMapping)
    {
        ExprHolderNode parent = getInheritedExprHolder();

        if (parent == null)
        {
            return;
        }

        AppEditor editor = getEditor();
        if (editor != null)
        {
            // Updates stay suppressed for the whole loop. The finally block keeps begin and end
            // paired even when a reverse mapping throws PasteException.
            editor.suppressGuiUpdateBegin(2);
        }

        try
        {
            int len = getExprCount();
            for (int i = 0; i < len; i++)
            {
                // refreshParent overwrites expressions even when the user has modified them.
                if (refreshParent || !isExprModifiedFromInherited(i))
                {
                    if (reverseMapping)
                    {
                        handleReverseMapping(fc, i, (MapElemNode)parent);
                    }
                    else
                    {
                        alignExprWithOther(i, parent, null);
                    }
                }
            }
        } finally
        {
            // Ensure the editor gets turned back on
            if (editor != null)
            {
                editor.suppressGuiUpdateEnd(2);
            }
        }
    }

    protected void handleReverseMapping(StandardMapNodeImpl.FixupContext fc,
        int exprInd, MapElemNode parent)
    {
        // Reverse mapping only sets the value of output elements. A null reverse text leaves the
        // value unchanged.
        if (isInput())
        {
            return;
        }

        // Only allow reverse mapping for values
        if (exprInd != 6)
        {
            return;
        }

        String exprText = parent.calcReverseTextFromParent();
        if (exprText != null)
        {
            try
            {
                setExprText(exprInd, exprText);
            } catch (ExprParseException ex)
            {
                // A parse error is rethrown as a PasteException that includes the offending text.
                throw new PasteException(NLS.bind(
                    Messages.MapElemNode_ReverseMappingProblem, exprText), ex);
            }
        }
    }

    /**
     * Calculates the reverse mapped value text from the single output
     * reference of the value expression.
     */
    protected String calcReverseTextFromParent()
    {
        // Attribute values give no reverse text when the representation generates attributes.
        // getEffectiveRep() must not be null here.
        if (getElemType() == 1)
        {
            RepRuntime rep = getEffectiveRep();
            if (rep.isAttributesGenerated())
            {
                return null;
            }
        }

        List outRefs = getOutputElems(6);

        if (outRefs != null && outRefs.size() == 1)
        {

            MapElemRef ref = (MapElemRef)outRefs.get(0);

            // Simply take the output reference and replace it with the inref
            return ref._outputElem.toString().replace(ExprParser.OUTREF,
                ExprParser.INREF);
        }
        return null;
    }

    protected String calcParentTextFromReverse(MapElemNode parent)
    {
        // Works like calcReverseTextFromParent(), but on the parent's references and without the
        // attribute check.
        List outRefs = parent.getOutputElems(6);

        if (outRefs != null && outRefs.size() == 1)
        {

            MapElemRef ref = (MapElemRef)outRefs.get(0);
            return ref._outputElem.toString().replace(ExprParser.OUTREF,
                ExprParser.INREF);
        }
        return null;
    }

    @Override
    protected void alignExprWithOther(int exprInd, ExprHolderNode other,
        List<ExprHolderNodeImpl.ExprFixupInfo> fixupList)
    {
        // Fast path: a default value only needs the element state updated
        if (other instanceof MapElemNode && exprInd == 6
            && ((MapElemNode)other).isDefaultValue())
        {
            ElemNode elemNode = getElemNode();

            updateElemStateDefaultValue(elemNode);
            return;
        }

        super.alignExprWithOther(exprInd, other, fixupList);
    }

    /**
     * Recursively set struct elem exists for all descendants.
     */

    public void setStructElemExistsOnlyChildren(boolean valid,
        TransformCompareTreesContext context)
    {
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            // This node itself is left unchanged. Each descendant that becomes invalid and has no
            // map node gets the context's map node, and one status item is added per descendant.
            MapElemNode childElem = (MapElemNode)getReadOnlyChildAt(i);
            childElem.setStructElemExists(valid);
            if (!valid && childElem.getMapNode() == null)
            {
                childElem.setMapNode(context._mapNode);
            }

            StatusItemImpl re = context._results.addItem(2, 100);
            re.setSide(context._userData & 3);
            re.addNode(this);
            childElem.setStructElemExistsOnlyChildren(valid, context);
        }
    }

    public void setStructElemExistsWithChildren(boolean valid, MapNode mapNode)
    {

        // Unlike setStructElemExistsOnlyChildren(), this node is included and no status items are
        // added.
        setStructElemExists(valid);
        if (!valid && getMapNode() == null)
        {
            setMapNode(mapNode);
        }

        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            MapElemNode childElem = (MapElemNode)getReadOnlyChildAt(i);
            childElem.setStructElemExistsWithChildren(valid, mapNode);
        }
    }

    /**
     * Returns <code>true</code> if the element is different from its parent.
     * 
     * @return <code>true</code> if the element is different from its parent
     */
    @Override
    public boolean isDifferentFromInherited()
    {
        if ((_mapElemFlags & 8) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the different from inherited flag.
     * 
     * @param t the flag
     */
    @Override
    public void setDifferentFromInherited(boolean t)
    {
        if (t)
        {
            _mapElemFlags |= 8;
        }
        else
        {
            _mapElemFlags &= ~8;
        }
    }

    /**
     * Reverts the Map Element to be inherited from its parent. Problems are
     * shown in the results view.
     */
    public void revertToParent()
    {
        // Reset the override flag
        for (int i = 0; i <= 8; i++)
        {
            setExpr(i, null);
            setExprModifiedFromInherited(i, false);
        }

        StandardMapNodeImpl.FixupContext fc = new StandardMapNodeImpl.FixupContext();
        fc._results = new ExecutionStatusImpl(getRuntime());
        fc._childMap = getMapNode();
        fc._parentToChildLookup = ((StandardMapNode)getMapNode())
            .findMapRef(this);

        setupParentInheritance(getParentMapElem(), fc, true, false);

        // Problems are shown in the results view. Without an editor, this is reported as
        // impossible.
        if (fc._results.getOverallSeverity() != 0)
        {
            if (getEditor() != null)
            {
                fc._results
                    .setTitle(Messages.MapElemNode_RevertToParentResults);
                ((RuntimeEditor)getEditor()).showResultsView(fc._results);
            }
            else
            {
                Util.impossible("Revert to parent results not OK: "
                    + fc._results);
            }
        }

    }

    public void undoRevertToParent(ExprNode[] oldExprs)
    {
        // Undo the override flag
        for (int i = 0; i <= 8; i++)
        {
            if (isExprAllowed(i, 1))
            {
                deleteExprTree(null, i);
                setExpr(i, oldExprs[i]);
                setExprModifiedFromInherited(i, true);
            }
        }

        // Force the icon type to be recalculated
        setIconType(-1);
    }

    private void setIconType(int iconType)
    {
        if (iconType != -1)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("setIconType: " + this + " iconType: " + iconType);
            }
        }

        _iconType = iconType;
    }

    public int getIconType()
    {
        // Use the cached value if there is one
        if (_iconType > -1)
        {
            return _iconType;
        }

        setIconType(0);

        if (!isStructElemExists())
        {
            return _iconType;
        }

        if (!isExprsSameAsInherited())
        {
            setIconType(2);
        }

        return _iconType;
    }

    /**
     * Queues the expression from the structure element for processing,
     * replacing the element reference with the given string.
     */
    protected void handleExprFromStruct(int exprInd, String replaceString,
        boolean locate, String elemExprStr)
    {
        // Expressions the user has changed are never overwritten from the structure.
        if (isExprModifiedFromInherited(exprInd))
        {
            // It has already been modified by the user
            return;
        }

        if (elemExprStr != null
            && elemExprStr.contains(ExprParser.ELEMREF))
        {
            // When the structure text contains the element reference, the text is re-read from the
            // located element, or from _elemNode if none is found. Every element reference in it
            // is then replaced by replaceString.
            ElemNode realElemNode = null;
            if (locate
                && (_elemNode.getStructNode() != getMapNode()
                    .getInputStruct()))
            {
                realElemNode = getElemNodeToUse(null);
            }

            if (realElemNode == null)
            {
                realElemNode = _elemNode;
            }

            elemExprStr = realElemNode.getExprText(exprInd);

            elemExprStr = StringUtils.replace(elemExprStr, ExprParser.ELEMREF,
                replaceString);
        }

        // The expression is queued on the map node rather than set here.
        _mapNode.addExprToProcess(this, exprInd, elemExprStr);
    }

    @Override
    public boolean isIdEqualToDerived(BaseNode otherNode,
        CompareTreesContext context)
    {
        boolean ret = super.isIdEqualToDerived(otherNode, context);

        if (!ret)
        {
            return false;
        }

        if (otherNode instanceof MapElemNode)
        {
            // Derived nodes match only when their unrolled or split state is the same.
            MapElemNode otherMapElem = (MapElemNode)otherNode;
            if (isUnrolledOrSplit() != otherMapElem.isUnrolledOrSplit())
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public RuntimeElemNode getFirstChild(List children, int start, String ns,
        String localName)
    {
        // Representation namespaces are matched by name only
        if (ns != null && ns.startsWith("urn:valtano:rep:"))
        {
            ns = null;
        }

        int len = children.size();
        for (int i = start; i < len; i++)
        {
            RuntimeElemNode curNode = (RuntimeElemNode)children.get(i);

            // Ignore the unrolled elements when matching on the name
            // of the child elements
            if (curNode instanceof MapElemNode)
            {
                MapElemNode mapElem = (MapElemNode)curNode;
                // Unrolled or split copies are skipped, so only the plain element matches.
                if (mapElem.isUnrolledOrSplit())
                {
                    continue;
                }
            }

            String curNs = curNode.getNamespaceUri();
            String curLocal = curNode.getLocalName();
            int curType = curNode.getElemType();

            if (curNs == null)
            {
                // A null namespace is treated as "", so an empty ns matches elements without a
                // namespace.
                curNs = "";
            }

            String match = (ns == null ? curNode.getName() : curNode
                .getLocalName());

            if (match.equals(localName)
                && (ns == null || curNs.equals(ns)))
            {
                return curNode;
            }

            // Elements of this type match any name
            if (curNode.getElemType() == 6)
            {
                return curNode;
            }

        }
        return null;
    }

    public BaseNode checkOrigBeforeOpen(CompareTreesContext context,
        BaseNode derivedNode)
    {

        // Unless one of bits 0x2000, 0x4000, 0x8000 or 0x10000 is set, the node is returned
        // unchanged.
        if (!((context._userData & 0x1e000) != 0))
        {
            return this;
        }

        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

        if ((tcontext._mapStructValOptions & 0x100) != 0)
        {
            // With option 0x100, a subtree in which nothing is used returns null.
            if (!isUsedOrAnyDescendentUsed())
            {
                return null;
            }
        }

        if (isUsedOrAnyDescendentUsed())
        {
            if ((context._userData & 0x2000) != 0)
            {
                ((MapElemNode)derivedNode).doCondValidateToStructElem();
            }
        }

        return this;
    }

    @Override
    public boolean derivedSetOrigNode(BaseNode origNode, boolean creatingNode,
        int indexInOrigParent, CompareTreesContext context)
    {
        // Only the first matching _userData bit is handled, in the order 0x1000, 0x2000, 0x4000,
        // 0x10000, 0x100000, 0x200000, 0x40000.
        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

        if ((tcontext._userData & 0x1000) != 0)
        {
            // A one-shot flag that is cleared on first use, so only the first root seen is
            // skipped.
            if (tcontext._skipRoot)
            {
                // Skip this root node
                tcontext._skipRoot = false;
                return true;
            }

            boolean callModified = false;

            // The tree cell is refreshed only when the node had no element before this call.
            if (_elemNode == null)
            {
                callModified = true;
            }

            ElemNode origElem = (ElemNode)origNode;

            setElemNode(origElem);
            setStructElemExists(true);

            // An iteration expression is dropped once the bound element cannot iterate.
            if (!canIter() && getExpr(0) != null)
            {
                setExpr(0, null);
            }

            String replaceString;
            replaceString = getRefPrefix();

            // Now that we have an element, we can fixup the expressions
            if (isInput())
            {
                for (int inputExprInd = 0; inputExprInd <= 7; inputExprInd++)
                {
                    // The value is handled below
                    if (inputExprInd == 6)
                        continue;

                    // A structure expression is copied to an input only when this node has neither
                    // an expression nor text at that index, and the expression's function matches
                    // the input side.
                    if ((getExpr(inputExprInd) == null && (getExprText(inputExprInd) == null))
                        && (_elemNode.getExpr(inputExprInd) != null)
                        && (_elemNode.getExpr(inputExprInd).getFunc()
                            .matchSide(isInput())))
                    {
                        handleExprFromStruct(inputExprInd, replaceString, true,
                            _elemNode.getExprText(inputExprInd));
                    }
                }
            }

            // Handle value expr for inputs and outputs
            if (isDefaultValue()
                && (!isExprSameAsOtherNoAllowedCheck(6, _elemNode, 1))
                || ((_elemNode.getExpr(6) != null || _elemNode
                        .getExprText(6) != null)
                        && (getExpr(6) == null) && getExprText(6) == null))
            {
                handleExprFromStruct(6, replaceString, true,
                    _elemNode.getExprText(6));
            } else if (isInput()
                && !isDefaultValue()
                && !isExprSameAsOtherNoAllowedCheck(6, _elemNode, 1))
            {
                handleExprFromStruct(6, replaceString, true,
                    _elemNode.getExprText(6));
            }

            copyFromElemNode(origElem, tcontext._results);

            if (callModified)
            {
                treeCellModified();
            }

            // An unrolled or split element sets this flag so the comparison stays on the same
            // original node.
            if (isUnrolledOrSplit())
            {
                tcontext._stayOnSameOrig = true;
            }
            setChildrenToShow(origElem.getReadOnlyChildCount() > 0
                || getReadOnlyChildCount() > 0);

            if (creatingNode)
            {
                // These options apply only to newly created nodes.
                if ((tcontext._uiValidateOptions & 0x40) != 0)
                {
                    setShownInSearch(true);
                }

                if ((tcontext._mapStructValOptions & 0x80) != 0)
                {
                    setUsed(true);
                }
            }

            if ((tcontext._mapStructValOptions & 0x80) == 0)
            {
                // Returning false here leaves the children unprocessed, because they are handled
                // after recursive expansion.
                if (!isRecursiveExpanded() && allowsRecursiveExpand())
                {
                    // Children will be done after recursive expansion
                    return false;
                }
            }
        }

        else if ((tcontext._userData & 0x2000) != 0)
        {
            MapElemNode origMapElem = (MapElemNode)origNode;
            if (_log.isDebugEnabled())
            {
                _log.debug("mapElemNode: add to p/c map: "
                    + tcontext._mapRefNode + " child: " + this + " orig: "
                    + origMapElem);
            }
            // An existing parent is replaced only when this node has no map ref, or when the
            // current map ref is not an ancestor of it.
            if (getParentMapElem() != null)
            {
                MapRefNode ref = ((StandardMapNodeImpl)_mapNode)
                    .findMapRef(this);

                if (ref == null)
                {
                    setParentMapElem(origMapElem);
                }
                // If we are already a child, don't reset this
                else if (!tcontext._mapRefNode.isAncestorOf(ref,
                    tcontext._userData))
                {
                    setParentMapElem(origMapElem);
                }
            } else
            {
                setParentMapElem(origMapElem);
            }

            Map pcMap = tcontext._mapRefNode.getParentChildMap();
            // Keyed by the original. A second derived node for the same original overwrites the
            // earlier entry.
            pcMap.put(origMapElem, this);
        }

        else if ((tcontext._userData & 0x4000) != 0)
        {
            // The lookup is swapped to this node's own map ref only for the call below and put
            // back afterwards, so later nodes in the walk see the original lookup.
            ParentToChildInheritance saveMapRef = tcontext._mapInheritFixupContext._parentToChildLookup;
            if (getParentMapElem() != origNode)
            {
                MapRefNode ref = ((StandardMapNodeImpl)_mapNode)
                    .findMapRef(this);
                if (ref != null)
                {
                    tcontext._mapInheritFixupContext._parentToChildLookup = ref;
                }
            }

            setupParentInheritance(
                getParentMapElem(),
                tcontext._mapInheritFixupContext,
                false,
                (tcontext._userData & 0x8000) != 0);
            tcontext._mapInheritFixupContext._parentToChildLookup = saveMapRef;

        } else if ((tcontext._userData & 0x10000) != 0)
        {
            clearParentMap();
        } else if ((tcontext._userData & 0x100000) != 0)
        {
            // An unrolled or split element is pasted as a new node,
            // otherwise this node is used as it is
            MapElemNode origMapElem = (MapElemNode)origNode;
            if (origMapElem.isUnrolledOrSplit())
            {
                TreeActionComposite cAction = new TreeActionComposite(
                    "nothing", getEditor());

                // The unrolled (16) or split (32) original is pasted at this node's index. The new
                // node is the one from the first edit of the first nested composite, and it is
                // recorded against the original.
                int index = getParentBaseNode().getIndex(this);
                getParentBaseNode().doPaste(null,
                    this,
                    (origMapElem.isUnrolled() ? 16 : 32) | 2,
                    index,
                    null,
                    cAction);

                cAction = (TreeActionComposite)cAction.getEdits().get(0);

                TreeAction firstEdit = (TreeAction)cAction.getEdits().get(0);
                MapElemNode newMapElemNode = (MapElemNode)firstEdit
                    .getNewNode();

                tcontext._extractMapMap.put(origNode, newMapElemNode);

            } else
            {
                tcontext._extractMapMap.put(origNode, this);
            }

        } else if ((tcontext._userData & 0x200000) != 0)
        {
            MapElemNode origMapElem = (MapElemNode)origNode;
            int len = getExprCount();
            for (int i = 0; i < len; i++)
            {
                if (isExprAllowed(i, 1))
                {
                    alignExprWithOther(i, origMapElem, null);

                    // Each aligned expression is then fixed up against the context.
                    if (getExpr(i) != null)
                    {
                        getExpr(i).fixupExprTree(tcontext._fixupContext);
                    }

                }
            }

            return true;
        }

        else if ((tcontext._userData & 0x40000) != 0)
        {
            // Returns false for nodes being created.
            if (creatingNode)
            {
                return false;
            }
        }

        return true;
    }
}
