package com.valtano.transform.map;
import com.valtano.base.Environment;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.functions.IterContextNestedNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import java.util.LinkedHashSet;
import java.util.List;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a mapping from a source element to a destination element. Contains
 * the XPATH all of the necessary options to do the mapping.
 * <p>
 */
public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility, NamespaceHolderElem, IsInput,
        HasChildrenToShow {
    private static final Logger _log = LoggerFactory.getLogger(MapElemNode.class);

    // The flags indicating information needed by the system
    private int _mapElemFlags;

    // The mapNode that owns this MapElemNode
    protected MapNode _mapNode;

    /**
     * These statics replace the dialogs: in batch test mode askChange reads its answers from them
     * instead of asking. _iterCompatChoice keeps the last three-way choice across all nodes; -1
     * means none yet.
     */
    public static String _testAskMessage;
    public static boolean _testAskDoChange;
    public static boolean _testAskGenAgConcat;
    public static int _iterCompatChoice = -1;

    /**
     * When an element that represents an XPATH entity (function, element ref,
     * step, variable, predicate) is pasted, attempt to apply defaults for user
     * iteration, concatenation and aggregation to help them out.
     */
    public void handlePasteElem(IBaseTree tree, ExprNode exprNode, ExprRefCommonNode exprMapRef, int treeType,
            TreeActionComposite cAction) {
        if (treeType == 6) {
            boolean computeDefault = true;
            if (exprNode instanceof ExprFuncArgNode) {
                // Some function args are not considered in the default
                // calculation
                computeDefault = ((ExprFuncArgNode) exprNode).getFuncArg().isConsiderInDefaultCalculation();
            }

            // If the ref actually references something
            if (computeDefault && exprMapRef.getReferencedNode() != null
                    && ((exprNode == null) || !exprNode.isAncestorAggregate())) {
                computeDefaultExprs((MapElemNode) exprMapRef.getReferencedNode(), cAction);
            }
        }

        // When called from pasteAsElemRef the expression node is null, so only the default
        // computation above runs. The aggregate iteration handling needs a real expression with a
        // function.
        if (tree == null || exprNode == null) {
            return;
        }

        if (exprNode.getFunc() == null) {
            return;
        }

        // If it is an agg parent, attempt to compute a default
        if (exprNode.getFunc().getIterType() == 1) {
            // Need a map elem ref value
            ExprNode exprIterArg = exprMapRef.addAgIterFuncArgExpr(tree, cAction);

            MapElemNode defaultMapElem = exprMapRef.getDefaultMapElem(0);
            if (defaultMapElem != null) {
                String defaultIterExpr = MapElemNode.createDefaultRefIterExpr(defaultMapElem);
                if (_log.isDebugEnabled()) {
                    _log.debug("computeExprIter: found ag parent: " + exprNode + " computing default iter: "
                            + defaultIterExpr);
                }
                try {
                    ExprNode newExpr = ExprParser.parseIntoExpr(getMainNode(), exprIterArg, defaultIterExpr, cAction);
                    fixupDefaultIterExpr(newExpr, cAction);
                } catch (ExprParseException ex) {
                    // The parsed text comes from createDefaultRefIterExpr rather than user input,
                    // so a parse failure is treated as impossible.
                    Util.impossible(ex);
                }
            }
        }
    }

    /**
     * Paste as an element reference. This is called when an element
     * representing an entity is pasted.
     * <p>
     *
     * If the source is an elem node of element type 5, it is pasted with a
     * fixed transfer action and no defaults are computed; otherwise defaults
     * are applied for the pasted reference.
     */
    @Override
    public ExprNode pasteAsElemRef(RuntimeElemNode sourceElem, IBaseTree tree, int treeType, int position,
            int transferAction, String invalidText, TreeActionComposite cAction) throws DesignException {
        boolean isFromElemValue = false;
        if (sourceElem instanceof ElemNode) {
            ElemNode sourceElemElem = (ElemNode) sourceElem;
            // Element type 5 forces transfer action 256 and skips all default computation for the
            // pasted reference.
            if (sourceElemElem.getElemType() == 5) {
                isFromElemValue = true;
                transferAction = 256;
            }
        }
        ExprRefCommonNode exprMapRef = (ExprRefCommonNode) super.pasteAsElemRef(sourceElem, tree, treeType, position,
                transferAction, invalidText, cAction);

        if (isFromElemValue) {
            return exprMapRef;
        }

        handlePasteElem(tree, null, exprMapRef, treeType, cAction);
        return exprMapRef;
    }

    /**
     * Set some stuff for paste unroll
     */
    protected void postUnrollPaste() {

        // Note that mapNode is set by the Action (don't have it here).
        resetExprs();

        // Now go recursively allocate and set the used state
        // allocateUsedState resets _mapElemFlags
        int saveMapElemFlags = _mapElemFlags;
        allocateUsedState();
        _mapElemFlags = saveMapElemFlags;
        setUsed(true);
    }

    @Override
    public void doAction(TreeAction action) {
        int actionEnum = action.getAction();
        final MapElemNode mapElemNode = (MapElemNode) action.getTargetNode();
        switch (actionEnum) {
        case 4:
            // If either bit 0x10 or 0x20 of the transfer action is set, the pasted node is
            // prepared like an unroll paste before the paste. Conditional validation is then
            // suppressed for the paste itself.
            if ((action.getTransferAction() & 0x30) != 0) {
                MapElemNode newMapElem = (MapElemNode) action.getSourceNode();
                newMapElem.postUnrollPaste();
                try {
                    // Suppress conditional validation while pasting
                    startCondValidateIgnore();
                    super.doAction(action);
                } finally {
                    endCondValidateIgnore();
                }
            } else {
                super.doAction(action);
            }
            break;
        case 1029:
            mapElemNode.revertToParent();
            // Now refresh the expression in the editor to show the default
            if (getEditor() != null) {
                ((RuntimeEditor) getEditor()).refreshEditorSelectedNode(this);
            }
            break;

        case 1033:
            getRuntime().showWaitCursorWhileProgress(new Runnable() {
                @Override
                public void run() {
                    TransformCompareTreesContext context = new TransformCompareTreesContext();
                    context._userData = 0x1000 | mapElemNode.getResultErrorSide();
                    context._mapNode = mapElemNode.getMapNode();

                    context._mapStructValOptions = 192;

                    // No need to check the root, we already know that's
                    // ok
                    context._skipRoot = true;

                    context._results = new ExecutionStatusImpl(getRuntime());

                    RuntimeElemNode recursiveElemNode = null;
                    ElemNode elemNode = mapElemNode.getElemNodeToUse(null);
                    // Preference order is the element whose children are used, then the
                    // recursively inherited element, then this node's own elem node.
                    recursiveElemNode = (elemNode != null) ? elemNode.getUseChildrenOf() : null;

                    if (recursiveElemNode == null) {
                        recursiveElemNode = elemNode.getRecursiveInheritElem();

                        if (recursiveElemNode == null) {
                            // Use the current elem node
                            recursiveElemNode = mapElemNode.getElemNode();
                        }
                    }

                    if (recursiveElemNode == null) {
                        Util.impossible("Unable to determine elem to " + "use for recursive expansion for: "
                                + this);
                    }

                    context.compareSubTree(recursiveElemNode, mapElemNode);

                    // Set the recursive flag to ensure it does not
                    // get compared again
                    mapElemNode.getTree().expandNode(mapElemNode);
                    mapElemNode.setRecursiveExpanded(true);
                    // Take care of any fixup
                    mapElemNode.setUsed(true);
                }
            }, NLS.bind(Messages.MapElemNode_ExpandingRecursiveElem, this), 2);

            // Refresh so the recursive inheriting items in the tree are
            // fixed up as well
            try {
                startCondValidateIgnore();
                mapElemNode.fireRefresh();
            } finally {
                endCondValidateIgnore();
            }

            break;
        case 1034:
            mapElemNode.setRecursiveExpanded(false);
            break;
        case 1035:
        case 1036:
            try {
                startCondValidateIgnore();
                doActionPaste(action);
            } finally {
                endCondValidateIgnore();
            }

            MapElemNode newMapElem = (MapElemNode) action.getSourceNode();
            // 1035 marks the new node unrolled and clears split. 1036 only sets split and leaves
            // the unrolled state as it was.
            if (actionEnum == 1035) {
                newMapElem.setUnrolled(true);
                newMapElem.setSplit(false);
            } else {
                newMapElem.setSplit(true);
            }

            newMapElem.postUnrollPaste();
            newMapElem.treeCellModified();
            break;
        case 1037:
            Util.impossible("Not implemented - should not be hooked to UI");
        default:
            super.doAction(action);
            break;
        }
    }

    @Override
    public void undoAction(TreeAction action) {
        int actionEnum = action.getAction();
        MapElemNode mapElemNode = (MapElemNode) action.getTargetNode();
        switch (actionEnum) {
        case 1029:
            mapElemNode = (MapElemNode) action.getTargetNode();
            mapElemNode.undoRevertToParent((ExprNode[]) action.getOldValue());
            // Now refresh the expression in the editor to show
            // the default
            if (getEditor() != null) {
                ((RuntimeEditor) getEditor()).refreshEditorSelectedNode(this);
            }
            break;
        case 1033:
            // This removes all of the added action nodes
            mapElemNode.removeAllChildren();
            mapElemNode.setRecursiveExpanded(false);
            break;
        case 1034:
            mapElemNode.setRecursiveExpanded(true);
            break;
        case 1035:
        case 1036:
            undoActionPaste(action);
            break;
        case 1037:
            Util.impossible("Implement me");
            break;
        default:
            super.undoAction(action);
            break;
        }
    }

    /**
     * Copy everything from the elemNode into this map elem node.
     */
    public void setupFromElemNode(MapNode mapNode, RuntimeElemNode elemNode, ExecutionStatusInternal results,
            boolean input, boolean copyFromElem) {
        setMapNode(mapNode);
        // For a source that is not an ElemNode, no elem node is stored, but name and description
        // are still copied.
        if (elemNode instanceof ElemNode) {
            setElemNode((ElemNode) elemNode);
        }
        // A null name means the node is being set up for the first time. Input and name are set
        // once, and later calls keep them. modified is only called when something actually
        // changed.
        if (_name == null) {
            setInput(input);
            setName(elemNode.getNamespaceUri(), elemNode.getLocalName());
            modified(0);
        }

        if (!StringUtils.equals(getDescription(), elemNode.getDescription())) {
            setDescription(elemNode.getDescription());
            modified(0);
        }

        if (copyFromElem) {
            copyFromElemNode(elemNode, results);
        }
    }

    /**
     * Determine how this node iterates leveraging the configured iterator
     * functions on the path to it. Return the node that actually performs the
     * iteration. Note this does not actually need the iter functions to be
     * fully parsed (the function iter type and args).
     */
    protected Compatibility howIterates() throws DesignException {
        MapElemNode ancNode = findFirstAncestor(0, 1);
        if (_log.isDebugEnabled()) {
            _log.debug("howIterates: ancNode: " + ancNode);
        }
        // This item is not an input (field) ...
        // (it is source or output), return the iterator it is in
        if (!isInput()) {
            // For a non-input node, the iteration comes from the enclosing iterator function. Null
            // is returned when that ancestor has no item 0 expression.
            if (ancNode.getExpr(0) != null) {
                ExprNode iterExpr = ancNode.getExpr(0);
                return ((IterNode) iterExpr.getFunc()).getHowIterates(iterExpr);
            }
            if (_log.isDebugEnabled()) {
                _log.debug("howIterates: ret: NULL ");
            }
            return null;
        }
        // This is an input (field), return the struct elem
        return ancNode;
    }

    /**
     * Find the first map elem, starting with this one and walking up its
     * ancestors, that allows an expression of the given type for the given
     * purpose.
     *
     * @throws DesignException
     *             if a map elem without a struct elem is found
     *
     */
    public MapElemNode findFirstAncestor(int itemType, int purpose) throws DesignException {
        if (_log.isDebugEnabled()) {
            _log.debug("findFirstAnc: " + this);
        }
        // Start with this elem - it might be the ancestor
        for (MapElemNode mapElemNode = this; mapElemNode != null; mapElemNode = (MapElemNode) mapElemNode
                .getParentBaseNode()) {

            // The check happens before isExprAllowed. A map elem on the path without a struct elem
            // throws, even if a valid match lies below it. Null means nothing up to the root
            // allows the expression.
            if (!mapElemNode.isStructElemExists()) {
                throw new DesignException(103, mapElemNode,
                        Messages.MapElemNode_InvalidMapElemFound);
            }
            if (mapElemNode.isExprAllowed(itemType, purpose)) {
                if (_log.isDebugEnabled()) {
                    _log.debug("findFirstAnc: found: " + mapElemNode);
                }
                return mapElemNode;
            }
        }
        return null;
    }

    /**
     * Get the input map elems referenced in the expressions of the ancestors
     * of this map element (and of their attributes if includeAncestorAttrs is
     * set), and in the expressions of this element and its descendants.
     *
     * @param list
     * @param exprInd
     * @param includeAncestorAttrs
     */
    public void getInputMapElems(LinkedHashSet<MapElemRef> list, int exprInd, boolean includeAncestorAttrs) {
        // The probe ref holds only this node as input elem. If an equal ref is already in the set,
        // the whole walk is skipped.
        if (list == null) {
            list = new LinkedHashSet<>();
        }
        MapElemRef lookMapElemRef = new MapElemRef();
        lookMapElemRef._inputElem = this;
        if (list.contains(lookMapElemRef)) {
            // Already processed, don't repeat
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("getInputMapElems " + this);
        }

        // Insertion order is ancestors from the nearest parent up to the root, then this node,
        // then its descendants depth first. The LinkedHashSet keeps that order and drops
        // duplicates.
        for (MapElemNode parent = (MapElemNode) getParentBaseNode(); parent != null; parent = (MapElemNode) parent
                .getParentBaseNode()) {
            parent.getInputMapElemsWithExprs(list, exprInd);
            if (includeAncestorAttrs) {
                List attrs = RuntimeElemHelper.getAttributes(parent);
                int len = attrs.size();
                for (int i = 0; i < len; i++) {
                    MapElemNode attr = (MapElemNode) attrs.get(i);
                    attr.getInputMapElemsWithExprs(list, exprInd);
                }
            }
        }

        getInputMapElemsWithChildren(list, exprInd);
    }

    /**
     * Get the list of map element refs that are contained in the expressions
     * directly on this element, but not the children of this element. An
     * exprInd of -1 uses all of the expressions.
     */
    public void getInputMapElemsWithExprs(LinkedHashSet<MapElemRef> list, int exprInd) {
        if (_log.isDebugEnabled()) {
            _log.debug("getInputMapElemsWithExprs " + this);
        }

        ExprNode expr;
        if (exprInd == -1) {
            // An index of -1 scans all nine expression slots, 0 through 8.
            for (int i = 0; i <= 8; ++i) {
                expr = getExpr(i);
                if (expr != null) {
                    expr.getInputMapElems(list);
                }
            }
        } else {
            expr = getExpr(exprInd);
            if (expr != null) {
                expr.getInputMapElems(list);
            }
        }
    }

    /**
     * Get the map element refs in the expressions of this element and,
     * recursively, of all of its children.
     */
    protected void getInputMapElemsWithChildren(LinkedHashSet<MapElemRef> list, int exprInd) {
        if (_log.isDebugEnabled()) {
            _log.debug("getInputMapElemsWithChildren " + this);
        }

        getInputMapElemsWithExprs(list, exprInd);

        // The input elements have references from their children as
        // well
        MapElemNode child;
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            child = (MapElemNode) getReadOnlyChildAt(i);
            child.getInputMapElemsWithChildren(list, exprInd);
        }
    }

    /**
     * Find the expression that encloses the referenced node. This can be used
     * during parsing. Searches for appropriate iterator and aggregator
     * functions, returns null if none are found. Note that if asking for the
     * iteration expression (item type 0) and none is found at the root, a
     * default is created.
     *
     * @throws DesignException
     */
    public ExprNode findEnclosingExpr(int itemType) throws DesignException {

        // The loop variable jumps to the first allowing ancestor. The loop update then moves above
        // it, so an ancestor that allows the item but holds no expression is skipped and the
        // search continues from its parent.
        for (MapElemNode mapElemNode = this; mapElemNode != null; mapElemNode = (MapElemNode) mapElemNode
                .getParentBaseNode()) {
            mapElemNode = mapElemNode.findFirstAncestor(itemType, 1);
            if (mapElemNode != null && mapElemNode.getExpr(itemType) != null) {
                return mapElemNode.getExpr(itemType);
            }

            if (mapElemNode == null) {
                return null;
            }

            if (mapElemNode.isRoot()) {
                // If no expression is found on the root, default the
                // iteration expression
                if (itemType == 0) {
                    _log.debug("findEnclosingExpr - expr not found at root: " + itemType);
                    // This can still return null when the map has no input map elem, because
                    // createRootDefaultIter then does nothing.
                    mapElemNode.createRootDefaultIter();
                    return mapElemNode.getExpr(itemType);
                }
                // Only item type 0 gets a default at the root. Any other type missing there is
                // treated as impossible.
                Util.impossible("Root expr not found: " + itemType);
            }
        }

        return null;
    }

    /**
     * Check the specified compatible object to see if it iterates the same
     * way as an object used in the current path.
     *
     * @param candIterMapElem
     * @throws DesignException
     */
    public int checkIterCompat(MapElemNode candIterMapElem) throws DesignException {
        // Uses change type 1, which only offers the loop change question and never the aggregate
        // concat one.
        return checkIterCompat(candIterMapElem, 1);
    }

    /**
     * See if candIterMapElem is compatible.
     */
    public int checkIterCompat(Compatibility candIterMapElem, int changeType) throws DesignException {
        // This check is only done at top level parsing
        TransformMainNode tm = (TransformMainNode) getMainNode();
        // Outside parsing state 4 no check is made and 0 is returned. Callers must not read 0 as
        // compatible, since compatible paths return 1.
        if (!tm.isInParsingState(4)) {
            return 0;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("checkIterCompat: " + this);
        }

        checkChoiceCompat(candIterMapElem, changeType);

        // Find the objects that iterate in this path, these include
        // iterator functions and elements that inherit
        // iteration
        Compatibility thisHowIterates = howIterates();

        Compatibility candHowIterates;
        if (candIterMapElem instanceof MapElemNode) {
            candHowIterates = ((MapElemNode) candIterMapElem).howIterates();
        } else {
            candHowIterates = candIterMapElem;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("checkIterCompat:  cand: " + candIterMapElem + " thisHowIter: "
                    + (thisHowIterates == null ? "null" : thisHowIterates.toCompatString()) + " candHowIter: "
                    + (candHowIterates == null ? "null" : candHowIterates.toCompatString()));
        }

        // With no iteration of its own, the node walks up to the nearest ancestor that iterates.
        // On the way, an empty root gets a default loop. Only a non-root match is checked further;
        // reaching the root returns 1, with 0x20 added when the root loop was just generated.
        if (thisHowIterates == null) {
            // This node has no iteration, walk up the parents to see if
            // one of them has an iteration to verify candidates against.
            MapElemNode anc = this;
            boolean rootLoopGenerated = false;
            while (true) {
                if (anc.isRoot() && anc.getExpr(0) == null) {
                    anc.createRootDefaultIter();
                    rootLoopGenerated = true;
                }

                ExprNode iterExpr = anc.getExpr(0);
                Compatibility ancHowIterates;
                if (iterExpr != null) {
                    if ((ancHowIterates = ((IterNode) iterExpr.getFunc()).getHowIterates(iterExpr)) != null) {
                        break;
                    }
                }
                if (anc.isRoot()) {
                    break;
                }
                anc = (MapElemNode) anc.getParentBaseNode();
            }
            if (!anc.isRoot()) {
                // Passing candHowIterates rather than the candidate node makes the ancestor
                // compare against the already resolved iteration. Change type 0 means no question
                // is asked there: the ancestor returns 2 where a change would be possible, instead
                // of prompting.
                return anc.checkIterCompat(candHowIterates, 0);
            }
            int result = 1;
            if (rootLoopGenerated) {
                result |= 0x20;
            }
            return result;
        }

        if (candHowIterates == null) {
            _log.debug("checkIterCompat: NULL candHowIterates - returning ok)");
            return 1;
        }
        if (candHowIterates.isCompatAncestorOf(thisHowIterates, 0)) {
            // Configuration is compatible, do nothing
            return 1;
        }

        boolean[] results;
        String message = NLS.bind(Messages.MapElemNode_LoopCompatible, new Object[]{getIdentifyingPath(),
                thisHowIterates.toCompatString(), candHowIterates.toCompatString()});
        // Bit 2 of changeType allows the aggregate concat question and bit 1 allows the loop
        // change question. Change type 0 allows neither, so an incompatible pair returns 2 or
        // falls through without a prompt.
        boolean askUseAgConcat = (changeType & 2) > 0;
        boolean askChangeLoop = (changeType & 1) > 0;

        // If both questions are asked, we don't need to ask the use agg concat
        // question
        boolean asked = false;
        // This is the reverse of the earlier test. The current iteration contains the candidate's,
        // so removing the current loop could make them compatible.
        if (thisHowIterates.isCompatAncestorOf(candHowIterates, 0)) {
            if (_log.isDebugEnabled()) {
                _log.debug("checkIterCompat: could change");
            }
            if (changeType == 0) {
                return 2;
            }

            results = askChange(askChangeLoop, askUseAgConcat, message);
            asked = (askUseAgConcat || askChangeLoop);

            if (results[0]) {
                // Take out this iterator
                MapElemNode thisIterAnc = findFirstAncestor(0, 1);

                if (_log.isDebugEnabled()) {
                    _log.debug("checkIterCompat: CHANGING: removing ITER from: " + thisHowIterates);
                }

                int compatResult = 6;
                if (thisIterAnc.isRoot()) {
                    compatResult |= 0x10;
                }

                // Clearing item 0 removes the iteration from the nearest ancestor that takes one.
                // 6 is returned, with 0x10 added when that ancestor is the root.
                thisIterAnc.setExpr(0, null);
                return compatResult;
            }
            if (results[1]) {
                if (_log.isDebugEnabled()) {
                    _log.debug("checkIterCompat: CHANGING: generate AgConcat on " + this);
                }
                return 10;
            }
        }

        // Reached when the loop could not be changed or the answer was no. If only the loop
        // question was asked, the concat question is not repeated here.
        if (!asked && askUseAgConcat) {
            // The loop can not be changed, but we can still ask the
            // question about agg concat
            asked = true;
            results = askChange(false, true, message);
            if (results[1]) {
                return 10;
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("checkIterCompat: INCOMPATABLE: " + message);
        }

        // If a question was already asked and turned down, 66 is returned without a second dialog.
        // Otherwise a yes/no dialog picks 66 for yes and 2 for no. In batch test mode an
        // incompatible result always ends in DesignException 101.
        if (asked && !Environment.isBatchTestMode()) {
            return 66;
        }
        if (!Environment.isBatchTestMode()) {
            String title = Messages.MapElemNode_UnableToGenerateLoopChange;
            String choiceMessage = message + Messages.MapElemNode_CancelGenerateLoopChange;
            boolean rep = getRuntime().showQuestion(title, choiceMessage);
            return rep ? 66 : 2;
        }

        throw new DesignException(101, null, message);
    }

    /**
     * Ask the user whether to change the loop and/or generate an aggregate
     * concat, depending on which choices are allowed.
     *
     * Places true in the results that is being chosen.
     */
    private boolean[] askChange(boolean askChangeLoop, boolean askUseAgConcat, String message) {
        // Index 0 means change the loop and index 1 means generate an aggregate concat. Both stay
        // false when neither question is allowed or the user declines.
        boolean[] results = new boolean[2];
        if (askChangeLoop && !askUseAgConcat) {
            String askMessage = message + Messages.MapElemNode_LoopChange;

            // The composed message is recorded even when a dialog is shown, so batch tests can
            // inspect the last question.
            _testAskMessage = askMessage;
            if (_log.isDebugEnabled()) {
                _log.debug("checkIterCompat: asking change: " + askMessage);
            }
            if (!Environment.isBatchTestMode()) {
                boolean result = getRuntime().showQuestion(Messages.MapElemNode_ChangeLoopSpec, askMessage);

                if (result) {
                    results[0] = true;
                }
            } else {
                results[0] = _testAskDoChange;
            }
        } else if (askUseAgConcat && !askChangeLoop) {
            String askMessage = message + NLS.bind(Messages.MapElemNode_GenerateAgConcatQuestion,
                    new Object[]{this});

            _testAskMessage = askMessage;
            if (_log.isDebugEnabled()) {
                _log.debug("checkIterCompat: asking change: " + askMessage);
            }
            if (!Environment.isBatchTestMode()) {
                boolean result = getRuntime().showQuestion(Messages.MapElemNode_GenerateAgConcatTitle, askMessage);

                if (result) {
                    results[1] = true;
                }
            } else {
                results[1] = _testAskGenAgConcat;
            }
        } else if (askChangeLoop && askUseAgConcat) {
            String askMessage = message + Messages.MapElemNode_WhatDoYouWantToDo;

            _testAskMessage = askMessage;
            if (_log.isDebugEnabled()) {
                _log.debug("checkIterCompat: asking change: " + askMessage);
            }
            if (!Environment.isBatchTestMode()) {
                int choice = _iterCompatChoice;
                String title = Messages.MapElemNode_Title;

                String[] choices = new String[2];
                choices[0] = Messages.MapElemNode_LoopChangeChoice;
                choices[1] = NLS.bind(Messages.MapElemNode_GenerateAgConcatChoice, new Object[]{this});
                // The choice remembered from the last dialog, shared by all instances, is the
                // initial selection when it is 0 or 1. Otherwise the first choice is preselected.
                // Line 729 stores the new answer for the next dialog.
                int initialChoice = (choice >= 0 && choice <= 1) ? choice : 0;

                choice = getRuntime().showQuestion(title, askMessage, choices, initialChoice);

                _iterCompatChoice = choice;

                if (choice == 0) {
                    results[0] = true;
                } else if (choice == 1) {
                    results[1] = true;
                }

            } else {
                // In batch mode both flags can be true at once. The caller tests the loop change
                // first, so it wins.
                results[0] = _testAskDoChange;
                results[1] = _testAskGenAgConcat;
            }
        }
        return results;
    }

    /**
     * For aggregate concat, computes the deepest ancestor of the candidate
     * loop.
     */
    private ExprHolderNode getDeepestCompatibleNodeForAgConcat(ExprNode thisLoopExpr, MapElemNode candLoopElemNode) {
        ExprHolderNode compatMapElemNode = null;

        ExprNode loopExpr = thisLoopExpr;
        boolean compatible = true;
        // The walk follows nested iterator contexts while each referenced elem is an ancestor of
        // the candidate loop. The result is the last one that matched, or null if the first
        // already fails.
        while (compatible && loopExpr != null) {
            compatible = false;
            IterNode iterNode = (IterNode) loopExpr.getFunc();
            ExprRefCommonNode mapElemRef = iterNode.getElemRef(loopExpr, null);
            if (mapElemRef != null) {
                ExprHolderNode mapElemNode = mapElemRef.getReferencedNode();
                if (mapElemNode.isAncestorOf(candLoopElemNode)) {
                    compatMapElemNode = mapElemNode;
                    compatible = true;
                }
            }
            // The child is also part of an iterator, see if it is
            // compatible
            if (compatible) {
                loopExpr = iterNode.findIterContextExpr(loopExpr, null, IterContextNestedNode.class);
                if (loopExpr != null) {
                    loopExpr = (ExprNode) loopExpr.getArgValue(0, null);
                }
            }
        }
        return compatMapElemNode;
    }

    /**
     * Creates a default loop for the root from the map's input map elem, if
     * there is one.
     */
    public void createRootDefaultIter() {
        // Without an input map elem the root is left without a loop.
        if (getMapNode().getInputMapElem() == null) {
            return;
        }

        generateDefaultExpr(getMapNode().getInputMapElem(), 0, true, null);
    }

}
