package com.valtano.transform.map;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.IterContextNestedNode;
import com.valtano.transform.func.functions.IterFilterSingleIndexNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map-side element node that wraps a struct ElemNode definition and builds its value expressions,
 * expression slot 6, when a copy is generated from a source ElemNode or MapElemNode.
 */
public class MapElemNode extends RuntimeElemNodeImpl
implements Compatibility, NamespaceHolderElem, IsInput, HasChildrenToShow
{
    private static final Logger _log
        = LoggerFactory.getLogger(MapElemNode.class);

    protected ElemNode          _elemNode;

    /**
     * Make a copy, and set a value during the process.
     */
    protected void processNonContainer(TreeActionComposite compAction,
        ExprHolderNode sourceRuntimeElem, int transferAction, int depth)
    {
        // An existing value expression is never overwritten by a generated copy.
        if (getExpr(6) != null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Ignored, there is already a value expr: " + this);
            }

            // Ignore if there is already an expression
            return;
        }

        RuntimeEngineInternal fEng = (RuntimeEngineInternal)getRuntime();

        try
        {
            // Without an element definition, no data type is available for the compatibility
            // check.
            if (_elemNode == null)
            {
                // We don't know about our type
                return;
            }

            // Convert sourceRuntimeElem to a "regular" node
            MapElemNode sourceNode = null;
            ElemNode sourceElem;
            if (sourceRuntimeElem instanceof ElemNode)
            {
                sourceElem = (ElemNode)sourceRuntimeElem;
            }
            else
            {
                sourceNode = (MapElemNode)sourceRuntimeElem;
                sourceElem = sourceNode.getElemNode();
            }

            int elemDataType = _elemNode.getDataType();

            if (!Types.isCompatible(sourceElem.getDataType(), elemDataType))
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("Ignored, type incompatability: source: "
                        + Types.typeToString(sourceElem.getDataType())
                        + " target type: " + Types.typeToString(elemDataType));
                }

                // We can only handle the same type
                return;
            }

            // We check the iteration compatibilities so that potentially
            // an "AgConcat" type of iteration can be used.
            int compatStatus = 0;

            // compatStatus stays 0 for a plain ElemNode source. An AgConcat is then never
            // generated, so sourceNode is non-null wherever the AgConcat branch uses it.
            if (sourceNode != null)
            {
                compatStatus = checkIterCompat(sourceNode, 3);
            }

            // Status bit 0x40 means nothing can be generated. Bit 8 requests AgConcat
            // accumulation.
            if ((compatStatus & 0x40) > 0)
            {
                // Nothing can be generated for this status
                return;
            }

            boolean generateAgConcat = (compatStatus & 8) > 0;

            // Add an aggregate concat to allow for accumulation
            // of the results.
            if (generateAgConcat)
            {

                // construct the expression
                int valueExprTreeIndex = 6;

                RuntimeEditor e = (RuntimeEditor)getEditor();
                IBaseTree valueExprTree = e.getExprTree(valueExprTreeIndex);

                ExprNode agConcatElemExprNode = addAgConcat(sourceNode, this,
                    valueExprTree, compAction);

                // Add filters?
                getExpr(6);
                Compatibility thisHowIterates = howIterates();

                Compatibility sourceNodeHowIterates;
                if (sourceNode instanceof MapElemNode)
                {
                    sourceNodeHowIterates = sourceNode.howIterates();
                }
                else
                {
                    sourceNodeHowIterates = sourceNode;
                }

                // Filters are added only when this node iterates through an expression and the
                // source iterates through a map element.
                if (thisHowIterates instanceof ExprNode
                    && sourceNodeHowIterates instanceof MapElemNode)
                {
                    ExprNode thisLoopExpr = (ExprNode)thisHowIterates;
                    MapElemNode sourceLoopElemNode
                        = (MapElemNode)sourceNodeHowIterates;
                    ExprHolderNode deepestCompatibleNodeForAgConcat
                        = getDeepestCompatibleNodeForAgConcat(thisLoopExpr,
                            sourceLoopElemNode);

                    List<ExprNode> loopIndexFilterNodes = new ArrayList<ExprNode>();
                    List<ExprNode> singleIndexFilterNodes = new ArrayList<ExprNode>();
                    // this method fills out the two lists
                    populateAvailableFilterNodes(
                        thisLoopExpr,
                        agConcatElemExprNode,
                        deepestCompatibleNodeForAgConcat,
                        loopIndexFilterNodes,
                        singleIndexFilterNodes);

                    // now add the loop index filters
                    if (!loopIndexFilterNodes.isEmpty())
                    {
                        addLoopIndexFilters(
                            loopIndexFilterNodes,
                            sourceNode,
                            this,
                            valueExprTree,
                            compAction,
                            thisLoopExpr);
                    }
                    // A single-index filter is attempted only when exactly one candidate exists.
                    // Zero candidates or several candidates add nothing.
                    if (singleIndexFilterNodes.size() == 1)
                    {
                        // add the single index filter node in the expression
                        addSingleIndexFilterIfNeeded(
                            singleIndexFilterNodes.get(0),
                            sourceNode,
                            this,
                            valueExprTree,
                            compAction,
                            loopIndexFilterNodes.size());
                    }
                }
                // The AgConcat path fully replaces the plain reference paste below.
                return;
            }

            boolean useFirstArg = false;
            boolean showProperties = false;

            FuncNode copyFunc = null;
            // Element type 6 takes Special/AnyConcat. Group type 0 on both sides can take
            // General/MapValues. Otherwise the source reference is pasted directly.
            if (_elemNode.getElemType() == 6)
            {
                copyFunc = fEng.findFunc("Special/AnyConcat");
            }
            else if (_elemNode.getGroupType() == 0
                && sourceElem.getGroupType() == 0)
            {
                // If both first children have element type 5, use
                // MapValues() on the first argument
                ElemNode thisFirstElem = null;
                ElemNode sourceFirstElem = null;

                if (_elemNode.getReadOnlyChildCount() > 0)
                {
                    thisFirstElem = (ElemNode)_elemNode.getReadOnlyChildAt(0);
                }

                if (sourceElem.getReadOnlyChildCount() > 0)
                {
                    sourceFirstElem = (ElemNode)sourceElem
                        .getReadOnlyChildAt(0);
                }

                if (thisFirstElem != null
                    && thisFirstElem.getElemType() == 5
                    && sourceFirstElem != null
                    && sourceFirstElem.getElemType() == 5)
                {
                    copyFunc = fEng.findFunc("General/MapValues");
                    useFirstArg = true;
                    // If we're exactly at the top, show the props
                    if (depth == 0)
                    {
                        showProperties = true;
                    }
                }
            }

            if (copyFunc != null)
            {
                // Make sure the return type matches
                if (!Types.isCompatible(copyFunc.getReturnType(),
                    elemDataType))
                {
                    return;
                }

                // Treated like a paste of the function on the enclosing node
                FuncTypeNode funcType = (FuncTypeNode)findType(210);
                funcType.doPasteFuncOnEnclosing(this, null, copyFunc, compAction,
                                                6);
            }

            RuntimeEditor e = (RuntimeEditor)getEditor();

            IBaseTree tree = null;
            if (e != null)
            {
                tree = e.getExprTree(6);
            }

            ExprNode valueExpr = getExpr(6);

            ExprNode expr;

            // With MapValues, the source reference goes into its first argument rather than
            // replacing the function expression.
            if (useFirstArg)
            {
                expr = (ExprNode)valueExpr.getReadOnlyChildAt(0);
            }
            else
            {
                expr = valueExpr;
            }

            // Replace an existing expression, or create a new expression.
            if (expr == null)
            {
                // Status bits 0x10 or 0x20 add the 0x200 transfer flag
                int localTransferAction = 0;
                // Bits 0x10 and 0x20 have the same effect: the fresh reference paste gets transfer
                // flag 0x200.
                if ((compatStatus & 0x10) > 0
                    || (compatStatus & 0x20) > 0)
                {
                    localTransferAction
                        |= 0x200;
                }

                pasteAsElemRef((RuntimeElemNode)sourceRuntimeElem,
                    tree,
                    6,
                    -1,
                    localTransferAction,
                    null,
                    compAction);
            }
            else
            {
                expr.pasteAsElemRef(sourceRuntimeElem, tree, -1, null,
                    compAction);
            }

            if (showProperties)
            {
                getEditor().asyncShowProperties(valueExpr);
            }
        }
        catch (PasteException ex)
        {
            // Add some context and rethrow
            throw makePasteExceptionContext(sourceRuntimeElem, ex);
        }
    }

    /**
     * Pastes AgConcat around value expression 6, then pastes the source reference into it. The
     * returned node is where the caller starts the filter walk.
     */
    protected ExprNode addAgConcat(MapElemNode sourceNode, MapElemNode targetNode, 
        IBaseTree valueExprTree, TreeActionComposite compAction)
    {
        RuntimeEngineInternal fEng = (RuntimeEngineInternal)getRuntime();
        String agConcatFunc = "Aggregate/AgConcat";
        FuncNode agConcatFuncNode = fEng.findFunc(agConcatFunc);

        FuncTypeNode funcType = (FuncTypeNode)findType(210);
        funcType.doPasteFuncOnEnclosing(this, valueExprTree, agConcatFuncNode,
            compAction, 6);

        ExprNode valueExprNode
            = getExpr(6);
        return valueExprNode.pasteAsElemRef(sourceNode, valueExprTree, -1, null,
            compAction);
    }

    protected void addSingleIndexFilterIfNeeded(ExprNode filterExprNode,
            MapElemNode sourceNode,
            MapElemNode targetNode,
            IBaseTree valueExprTree,
            TreeActionComposite compAction,
            int nbrOfLoopIndexFilters)
    {
        // we will only do this if a previous sibling uses an AgConcat
        // of the same source with a SingleIndex filter

        RuntimeEngineInternal fEng = (RuntimeEngineInternal)getRuntime();
        int nextSingleIndex = getNextFilterSingleIndexIfPossible(targetNode, sourceNode, nbrOfLoopIndexFilters);
        // Only a positive hint adds the filter. With no qualifying previous sibling, nothing is
        // added to the AgConcat.
        if (nextSingleIndex > 0)
        {
            String filterSingleIndexFunc = "Loop/Filters/SingleIndex";
            FuncNode filterSingleIndexFuncNode = fEng.findFunc(filterSingleIndexFunc);
            ExprNode singleIndexNode = addFuncNode(filterSingleIndexFuncNode, filterExprNode, valueExprTree, compAction);
            IterFilterSingleIndexNode singleIndexFunc = (IterFilterSingleIndexNode) singleIndexNode.getFunc();
            singleIndexFunc.setIndex(nextSingleIndex);
        }
    }

    /**
     * Adds a SingleIndex filter holding a LoopIndex on each of the given filter
     * expression nodes.
     * @param filterExprNodes the filter expression nodes
     * @param thisLoopExpr
     *            the loop expression whose enclosing node is pasted into the
     *            LoopIndex
     */
    protected void addLoopIndexFilters(List<ExprNode> filterExprNodes,
        MapElemNode sourceNode,
        MapElemNode targetNode,
        IBaseTree valueExprTree,
        TreeActionComposite compAction,
        ExprNode thisLoopExpr)
    {
        RuntimeEngineInternal fEng = (RuntimeEngineInternal)getRuntime();
        // Order matters: SingleIndex is pasted on the filter first, LoopIndex wraps its index
        // argument, and then this loop's enclosing node fills the LoopIndex argument. Each step
        // locates its target inside the node added by the previous step.
        for (ExprNode filterExprNode : filterExprNodes)
        {
            // we paste a single index filter on the filter existing in the agConcat expression
            IterFilterSingleIndexNode filterSingleIndexFuncNode = (IterFilterSingleIndexNode) fEng.findFunc("Loop/Filters/SingleIndex");
            ExprNode singleIndexNode = addFuncNode(filterSingleIndexFuncNode, filterExprNode, valueExprTree, compAction);

            // put a LoopIndex around the index expression
            ExprNode indexNode = (ExprNode)singleIndexNode.getChildAt(0);
            FuncNode filterLoopIndexFuncNode = fEng.findFunc("Special/LoopIndex");
            ExprNode loopIndexNode = addFuncNode(filterLoopIndexFuncNode, indexNode, valueExprTree, compAction);

            // Now, paste the enclosing node of the loop into the LoopIndex argument
            ExprHolderNode loopExprHolder = thisLoopExpr.getEnclosingNode();

            ExprNode loopingOutputElemExprNode = (ExprNode)loopIndexNode.getChildAt(0);

            loopingOutputElemExprNode.doPaste(valueExprTree, loopExprHolder, 2,
                    -1, null, compAction);

            // find the element referenced by the iteration of the filter
            ExprNode iterExpr = (ExprNode) filterExprNode.getParentBaseNode();
            IterNode iterNode = (IterNode) iterExpr.getFunc();

            ExprRefCommonNode mapElemRef = iterNode.getElemRef(iterExpr, null);
            // LoopingElem is left unset when the filter's iteration has no element reference.
            if (mapElemRef != null)
            {
                ExprHolderNode mapElemNode = mapElemRef.getReferencedNode();
                // from this elem we fill the LoopingElem attr of the loopIndexNode
                IterIndexNode loopIndexFunc = (IterIndexNode)loopIndexNode.getFunc();
                loopIndexFunc.setLoopingElem(mapElemNode.getPathToRoot());
            }
        }
    }

    /**
     * Fills out a list of available filter candidates by walking up the agConcat path until the stop point is
     * is reached.
     *
     * @param thisLoopExpr the current iterator context
     * @param agConcatExprNode the node returned when the agConcat was added
     * @param deepestCompatibleNodeForAgConcat the stop map elem node (can be null if no compat node found)
     * @param loopIndexFilterNodes receives the filter args to get loop index filters
     * @param singleIndexFilterNodes receives the filter args that may get a single index filter
     */
    protected void populateAvailableFilterNodes(ExprNode thisLoopExpr,
        ExprNode agConcatExprNode,
        ExprHolderNode deepestCompatibleNodeForAgConcat,
        List<ExprNode> loopIndexFilterNodes, List<ExprNode> singleIndexFilterNodes)
    {
        boolean compat = false;
        ExprNode agConcatIterExpr = agConcatExprNode.getIterExpr();
        IterNode agConcatIterNode = null;

        // we start by walking up the AgConcat expr
        // until the compatible map elem above
        if (deepestCompatibleNodeForAgConcat != null)
        {
            compat = true; 
            // Phase one walks up the nested iteration contexts of the AgConcat while each
            // referenced element is an ancestor of the deepest compatible node. Those levels,
            // except the root, get LoopIndex filters.
            while (compat && agConcatIterExpr != null)
            {
                agConcatIterNode = (IterNode) agConcatIterExpr.getFunc();

                ExprRefCommonNode mapElemRef = agConcatIterNode.getElemRef(
                    agConcatIterExpr, null);
                if (mapElemRef != null)
                {
                    ExprHolderNode mapElemNode = mapElemRef.getReferencedNode();
                    compat = mapElemNode.isAncestorOf(deepestCompatibleNodeForAgConcat);
                    if (compat && !mapElemNode.isRoot())
                    {
                        loopIndexFilterNodes.add(agConcatIterNode.getFilterArg(agConcatIterExpr, null));
                    }
                }
                // When a level is incompatible, the walk stops without moving up, so phase two
                // begins at that same level. It becomes the first single-index candidate.
                if (compat)
                { // walk up the AgConcat if still compatible
                    agConcatIterExpr = agConcatIterNode.findIterContextExpr(
                        agConcatIterExpr, null, IterContextNestedNode.class);

                    if (agConcatIterExpr != null)
                    {
                        agConcatIterExpr = (ExprNode)agConcatIterExpr
                            .getArgValue(0, null);
                    }
                }
            }
        }

        // There is nothing left to classify if phase one consumed the whole chain while still
        // compatible, or if the chain was empty. The same holds when
        // deepestCompatibleNodeForAgConcat is null and the AgConcat has no iteration expression.
        if (compat
            || agConcatIterExpr == null)
        {
            return;
        }

        // find the new root for testing ancestors only if needed
        ExprHolderNode thisRootLoopMapElem = null;
        if (deepestCompatibleNodeForAgConcat == null)
        {
            IterNode thisRootIterNode = (IterNode) thisLoopExpr.getFunc();
            ExprRefCommonNode mapElemRef = thisRootIterNode.getElemRef(
                thisLoopExpr, null);
            if (mapElemRef != null)
            {
                thisRootLoopMapElem = mapElemRef.getReferencedNode();
            }
        }

        while (agConcatIterExpr != null)
        {
            agConcatIterNode = (IterNode) agConcatIterExpr.getFunc();

            // With a compatible stop node, every remaining level is a candidate. Without one, only
            // levels whose element is not an ancestor of this loop's root element are candidates.
            boolean populateFilter = deepestCompatibleNodeForAgConcat != null;

            if (!populateFilter)
            { // check the referenced map elem against the root loop elem
                ExprRefCommonNode agConcatMapElemRef = agConcatIterNode.getElemRef(agConcatIterExpr, null);
                if (agConcatMapElemRef != null)
                {
                    ExprHolderNode agConcatMapElem = agConcatMapElemRef.getReferencedNode();
                    populateFilter = !agConcatMapElem.isAncestorOf(thisRootLoopMapElem);
                }
            }

            // OK to add
            if (populateFilter)
            {
                singleIndexFilterNodes.add(agConcatIterNode.getFilterArg(agConcatIterExpr, null));
            }

            // walk up the AgConcat
            agConcatIterExpr = agConcatIterNode.findIterContextExpr(
                agConcatIterExpr, null, IterContextNestedNode.class);

            if (agConcatIterExpr != null)
            {
                agConcatIterExpr = (ExprNode)agConcatIterExpr
                    .getArgValue(0, null);
            }
        }
    }

    protected int getNextFilterSingleIndexIfPossible(MapElemNode targetNode,
            MapElemNode sourceNode, int nbrOfLoopIndexFilters)
    {
        // the reference is made to the beginning of the AgConcat expression
        String agConcatRefExprText = "AgConcat(" + sourceNode.toString();
        BaseNode parent = targetNode.getParentBaseNode();
        int index = parent.getIndex(targetNode);
        // 0 means this is the first child and -1 means it is not found under its parent. In both
        // cases there is no previous sibling to take a hint from.
        if (index <= 0)
        { // we are on the first
            return -1; // no hint can be given
        }
        // Siblings are scanned from the nearest back to the first. The nearest leaf sibling that
        // has a usable index decides the result.
        for (int i = index - 1; i >= 0; i--)
        {
            parent.getChildAt(i);
            MapElemNode childElem = getLeafMapElemNode(parent, i);
            if (childElem != null)
            {
                ExprNode valueExprNode = childElem.getExpr(6);
                if (valueExprNode != null)
                {
                    String exprText = valueExprNode.getExportText();
                    if (exprText.startsWith(agConcatRefExprText))
                    {
                        // from here we can get the index used by the previous filterSingleIndex
                        int indexOfFilterSingle =
                                getIndexOfLastFilterSingle(exprText, nbrOfLoopIndexFilters);
                        if (indexOfFilterSingle > 0) // else found but no index given
                        {
                            String filterSingleIndexExpr = exprText.substring(indexOfFilterSingle);
                            int singleIndex = extractSingleIndex(filterSingleIndexExpr);
                            if (singleIndex >= 0)
                            {
                                // Example: a previous sibling filtered with index "2" makes this
                                // one use 3. A previous index of 0 yields 1, which the caller
                                // still accepts because it tests for > 0.
                                return singleIndex + 1; // we return the next one
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the position of the first SingleIndex, after the last LoopIndex
     * when loop index filters are expected.
     * @param exprText the expression
     * @param nbrOfLoopIndexFilters the # of loopIndex constructs to expect
     * @return the index or -1 if nothing found
     */
    private int getIndexOfLastFilterSingle(String exprText, int nbrOfLoopIndexFilters)
    {
        int index = 0;
        if (nbrOfLoopIndexFilters > 0)
        { // skip past the last LoopIndex
            int lastFoundIndex = index;
            // Skip past every "LoopIndex" occurrence. When indexOf finally returns -1,
            // lastFoundIndex points just after the last one, so the SingleIndex search starts
            // there. If no LoopIndex is present, lastFoundIndex stays 0.
            while (index >= 0)
            {
                index = exprText.indexOf("LoopIndex", lastFoundIndex);
                if (index >= 0)
                {
                    lastFoundIndex = index + "LoopIndex".length();
                }
            }
            index = lastFoundIndex;
        }
        // Returns -1 when no SingleIndex follows. The caller only passes text starting with
        // "AgConcat(", so a result of 0 cannot occur, and the caller treats anything <= 0 as not
        // found.
        return exprText.indexOf("SingleIndex", index);
    }

    /**
     * Extract index value from the filterExprText (attr index = "0")
     * @param filterExpr the filter expr
     * @return the extracted index or -1 if nothing found or parse error
     */
    private int extractSingleIndex(String filterExpr)
    {
        // now we search for the index of the filter
        String singleIndexAttrText = "[index=";
        int indexOfAttr = filterExpr.indexOf(singleIndexAttrText);
        // A match at position 0 counts as not found. The text passed in starts with "SingleIndex",
        // so the attribute never sits at position 0 here.
        if (indexOfAttr > 0)
        {
            // Example: from SingleIndex[index="3"] the remainder is "3"], the quotes are stripped,
            // and 3 is returned. An unquoted value falls through to -1.
            String indexExpr = filterExpr.substring(indexOfAttr + singleIndexAttrText.length());
            // this should be a quoted string
            if (indexExpr.startsWith("\""))
            {
                indexExpr = indexExpr.substring(1);
                int endIndex = indexExpr.indexOf("\"");
                indexExpr = indexExpr.substring(0, endIndex);
                try
                {
                    return Integer.parseInt(indexExpr);
                }
                catch (NumberFormatException e)
                {
                    return -1;
                }
            }
        }
        // no index found (normal)
        return -1;
    }

    /**
     * Only direct children are considered. A non-MapElemNode child or a container child yields
     * null, so the scan in the caller skips it.
     */
    private MapElemNode getLeafMapElemNode(BaseNode parent, int index)
    {
        BaseNode childNode = parent.getChildAt(index);
        if (childNode instanceof MapElemNode)
        { // no need to go deeper for accumulation
            MapElemNode childElem = (MapElemNode) childNode;
            if (isLeafNode(childElem))
            {
                return childElem;
            }
        }
        return null;
    }

    /**
     * A leaf has group type 0 and a non-zero data type.
     */
    private boolean isLeafNode(MapElemNode node)
    {
        int groupType = node.getGroupType();
        int dataType = node.getDataType();
        if (0 == groupType && dataType != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Wraps the drop in its own composite under compAction, so it is undone as one unit. Returns
     * the first node named like funcNode, found depth-first from targetNode, or null.
     */
    protected ExprNode addFuncNode(FuncNode funcNode, ExprNode targetNode,
            IBaseTree exprTree, TreeActionComposite compAction)
    {
        String label = NLS.bind(Messages.MapElemNode_DropOnExprTree,
            new Object[] { funcNode.getName() });
        TreeActionComposite cAction = new TreeActionComposite(label,
            getEditor());
        compAction.add(cAction);

        TransformTreeAction action = new TransformTreeAction(label,
            1030, exprTree, getEditor());
        cAction.add(action);
        action.setTargetNode(targetNode);
        action.setInsertLocation(-1);
        action.setTransferAction(2);

        FuncTypeNode funcType = (FuncTypeNode)findType(210);
        funcType.dropFuncActions(funcNode, targetNode.getExpectedType(),
            exprTree, action, cAction);

        action.doAction(false);

        return getFuncExprNode(funcNode, targetNode);
    }

    /**
     * Pre-order search: targetNode itself is checked first, then children left to right. Only the
     * name is compared, so the first function with that name wins.
     */
    protected ExprNode getFuncExprNode(FuncNode funcNode, ExprNode exprNode)
    {
        if (exprNode.getFunc() != null
            && exprNode.getFunc().getName().equals(funcNode.getName()))
        {
            return exprNode;
        }

        for (int i = 0; i < exprNode.getChildCount(); i++)
        {
            BaseNode childNode = exprNode.getChildAt(i);
            if (childNode instanceof ExprNode)
            {
                ExprNode funcExprNode = getFuncExprNode(funcNode,
                    (ExprNode)childNode);
                if (funcExprNode != null)
                {
                    return funcExprNode;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first ExprFuncArgNode child named "Filter", or null if there is none.
     */
    protected ExprNode getFilterExprNode(IterNode iterNode)
    {
        for (int i = 0; i < iterNode.getChildCount(); i++)
        {
            BaseNode childNode = iterNode.getChildAt(i);
            if (childNode instanceof ExprFuncArgNode
                && "Filter".equals(childNode.getName()))
            {
                return (ExprNode)childNode;
            }
        }
        return null;
    }

    /**
     * Generate a copy from <code>sourceExprHolder</code> to this one.
     * <code>sourceExprHolder</code> may be an <code>ElemNode</code> or a
     * <code>MapElemNode</code>.
     */
    @Override
    protected boolean processCopyFromSubtreeSubclass(
        TreeActionComposite compAction, ExprHolderNode sourceExprHolder,
        int transferAction, int depth, Object context) throws DesignException
    {
        // Transfer flag 0x40 hands the whole copy to the superclass.
        if ((transferAction & 0x40) != 0)
        {
            return super.processCopyFromSubtreeSubclass(compAction,
                                                        sourceExprHolder, transferAction, depth, context);
        }

        // Flag 0x80 only moves expression references. Returning true without recursing keeps the
        // moved map element nodes from being processed again.
        if ((transferAction & 0x80) != 0)
        {
            processMoveExprRefs(compAction, sourceExprHolder, transferAction,
                depth);
            // don't do children, because it moves the map elem nodes
            // themselves
            return true;
        }

        // Captured the source stuff
        MapElemNode sourceNode = null;
        ElemNode sourceElem = null;
        if (sourceExprHolder instanceof ElemNode)
        {
            sourceElem = (ElemNode)sourceExprHolder;
        }
        else
        {
            sourceNode = (MapElemNode)sourceExprHolder;
            sourceElem = sourceNode.getElemNode();
        }

        boolean processSubclass = true;
        // Only when both element definitions are known
        if (_elemNode != null && sourceElem != null)
        {
            // Check for "special" nullability handling, where the
            // nullable has been moved down to the elements from wrappers
            // We are trying to provide a map for the case (in both
            // directions) where we have
            // n1 maxOccurs = -1
            //    s1 IsNullable = true
            // and
            // n1 maxOccurs = -1
            //   n1-one maxOccurs = -1

            if (sourceElem.isNullable() && isNullable())
            {
                // Example of the name rule: this node "items" with one repeating child "Item"
                // qualifies. The length check guarantees thisName has at least one character, so
                // substring(0, 1) cannot fail.
                if (getChildCount() == 1 && sourceElem.getOccurMaxTimes() == -1)
                {
                    // Child must be a repeating element whose name is this
                    // name capitalized, without its last character
                    MapElemNode childMapElem = (MapElemNode)getChildAt(0);
                    String thisName = getLocalName();
                    if (childMapElem.getOccurMaxTimes() == -1
                        && thisName.length() == childMapElem.getLocalName().length() + 1)
                    {
                        String childName = StringUtils.upperCase(thisName
                            .substring(0, 1))
                            + thisName.substring(1, thisName.length() - 1);
                        if (childMapElem.getLocalName().equals(childName))
                        {
                            // Set expression 4 to IsNull() of the source
                            try
                            {
                                // Expression 4 carries the nullability of the wrapper, taken as
                                // IsNull() of the source.
                                setExprText(4,
                                            "IsNull(" + sourceNode.toString()  //$NON-NLS-1$
                                                    + ")"); //$NON-NLS-1$
                            }
                            catch (ExprParseException e)
                            {
                                Util.impossible(e);
                            }
                          
                            // Go to the child instead of doing this node
                            childMapElem.processCopyFromSubtree(compAction,
                                sourceNode, transferAction, depth, context);
                            // Returning false skips the superclass for this node, because the
                            // child has already been processed against the same source.
                            return false;
                        }
                    }
                }

                // Mirror case: the source is the wrapper, so this node copies from the source's
                // only child.
                if (sourceNode.getChildCount() == 1 && getOccurMaxTimes() == -1)
                {
                    MapElemNode sourceChildMapElem = (MapElemNode)sourceNode
                        .getChildAt(0);
                    String sourceName = sourceNode.getLocalName();
                    if (sourceChildMapElem.getOccurMaxTimes() == -1
                        && sourceName.length() == sourceChildMapElem.getLocalName().length() + 1)
                    {
                        String sourceChildName = StringUtils
                            .upperCase(sourceName.substring(0, 1))
                            + sourceName.substring(1, sourceName.length() - 1);
                        if (sourceChildMapElem.getLocalName()
                            .equals(sourceChildName))
                        {
                            // Set expression 4 to IsNull() of the source
                            try
                            {
                                setExprText(4,
                                            "IsNull(" + sourceNode.toString()  //$NON-NLS-1$
                                                    + ")"); //$NON-NLS-1$
                            }
                            catch (ExprParseException e)
                            {
                                Util.impossible(e);
                            }
                            
                            // Copy from the source's only child instead
                            processCopyFromSubtree(compAction, sourceChildMapElem,
                                transferAction, depth, context);
                            return false;
                        }
                    }
                }

            }

            // A value expression is generated only when neither side is a group container. The
            // superclass still runs afterwards in every case.
            if (!_elemNode.isGroupContainer()
                && !sourceElem.isGroupContainer())
            {
                // It's not a container, set the expression of this node
                processNonContainer(compAction, sourceExprHolder,
                    transferAction, depth);
            }
        }
        
        boolean result = false;

        if (processSubclass)
        {
            result = super.processCopyFromSubtreeSubclass(compAction,
                                                          sourceExprHolder, transferAction, depth, context);
        }
        return result;
    }

    @Override
    protected boolean mayProcessCopy()
    {
        // A copy is made only when the struct element still exists.
        return isStructElemExists();
    }
    
    @Override
    protected void beforeProcessCopyFrom()
    {
        // Paired with endCondValidateAllow() in afterProcessCopyFrom(), so the copy runs between
        // the two calls.
        startCondValidateAllow();
    }

    @Override
    protected void afterProcessCopyFrom()
    {
        endCondValidateAllow();
    }

    @Override
    public BaseTypeNode getElemRefType()
    {
        return findType(231);
    }
}
