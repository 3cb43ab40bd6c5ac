package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.map.LowMapElemHolder;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemRef;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import java.util.LinkedHashSet;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * A reference to a map elem, a ref, etc.
 *
 */
public class ExprMapElemRefNode extends ExprRefCommonNode {

    private static final Logger _log = LoggerFactory.getLogger(ExprMapElemRefNode.class);

    /**
     * This is used to indicate which code gen method should be used
     */
    protected int _codeGenUseType;

    public ExprMapElemRefNode() {
        this(null);
    }

    public ExprMapElemRefNode(BaseTypeNode type) {
        super(type);
    }

    /**
     * Returns null once fixup or validation has cleared the reference; throws ClassCastException
     * if the referenced node is not a MapElemNode.
     */
    public MapElemNode getMapElem() {
        return (MapElemNode)_referencedNode;
    }

    public int getCodeGenUseType() {
        return _codeGenUseType;
    }

    public void setCodeGenUseType(int codeGenUseType) {
        _codeGenUseType = codeGenUseType;
    }

    /**
     * An input elem, or no reference at all, has no side effects. Otherwise this takes on the side
     * effects of the referenced elem's expression 6. The exception is when this expression sits
     * inside that same elem, which would make the elem ask about itself.
     */
    public boolean isHasSideEffects() {
        MapElemNode mapElem = getMapElem();
        if (mapElem == null || mapElem.isInput()) {
            return false;
        }

        ExprNode outputExprNode = mapElem.getExpr(ElemNode.VALUE_EXPR);
        if ((outputExprNode == null) || (getEnclosingNode() == mapElem)) {
            return false;
        }

        return outputExprNode.isHasSideEffects();
    }

    /**
     * The LinkedHashSet collapses duplicate refs and keeps the order they were found in. An output
     * elem contributes the inputs of its expression 6 and of its ancestors. An input elem
     * contributes one input/enclosing pair.
     */
    public void getInputMapElems(LinkedHashSet<MapElemRef> list) {
        MapElemNode mapElem = (MapElemNode)getReferencedNode();
        if (mapElem != null) {
            if (_log.isDebugEnabled()) {
                _log.debug("getInputMapElems " + this);
            }

            // If the expression is an output map elem, add
            // the expressions of that map elem
            if (!mapElem.isInput()) {
                ExprNode expr = mapElem.getExpr(ElemNode.VALUE_EXPR);
                if (expr != null) {
                    // Avoid cycles
                    if (getEnclosingNode() == expr.getEnclosingNode()) {
                        return;
                    }
                    expr.getInputMapElems(list);
                    // Climbs the referenced elem's parents, stopping at the root or at this
                    // expression's own enclosing node.
                    for (MapElemNode parent = (MapElemNode)mapElem.getParentBaseNode();
                         parent != null && getEnclosingNode() != parent;
                         parent = (MapElemNode)parent.getParentBaseNode()) {
                        parent.getInputMapElemsWithExprs(list,
                                                         -1);
                    }
                }
            } else {
                MapElemRef ref = new MapElemRef();
                ref._inputElem = mapElem;
                // Requires the enclosing node to be a MapElemNode here.
                ref._outputElem = (MapElemNode)getEnclosingNode();
                list.add(ref);
            }
        }

        // The cycle return above skips this call, so children are not visited in that case.
        super.getInputMapElems(list);
    }

    /**
     * Search for the lowest common ancestor assignment to the mapElem. It
     * contains special cases for including choice / optionals, and returning
     * the out map elem as well as the in map elem.
     */
    public void findLowElem(LowMapElemHolder lowHolder, int itemType) {
        // Only the input branch sets lowCompat and lowInMapElem together. The choice/optional
        // branch leaves lowCompat null, and only the plain-assign branch sets outMapElem.
        Compatibility lowCompat = null;
        MapElemNode lowInMapElem = null;
        // Only one - the out elem
        MapElemNode outMapElem = null;

        if (_log.isDebugEnabled()) {
            _log.debug("findLowElem: " + this);
        }

        try {
            MapElemNode mapElem = getMapElem();
            // Optimize - we don't have any valid reference, we
            // can't find anything.
            if (mapElem == null) {
                return;
            }

            if (mapElem.isInput()) {
                // Have to find the first ancestor which is
                // the same type, we could have a dataentity input
                // and a data element output, in which case we
                // have to go further up the tree until we find
                // a good input.
                lowCompat = mapElem.findFirstAncestor(itemType,
                                                      1);
                // Expects findFirstAncestor to return a MapElemNode or null here.
                lowInMapElem = (MapElemNode)lowCompat;
            } else if (itemType != 0) {
                // We might have a choice/optional in the output
                // map. This expression would then be a child somewhere
                // in that output map entry.
                if (mapElem != getEnclosingNode()) {
                    _log.debug("findLowElem: choice/optional");
                    LowMapElemHolder defMapElems = null;
                    if (mapElem.getExpr(ElemNode.VALUE_EXPR) != null) {
                        defMapElems = mapElem.getExpr(ElemNode.VALUE_EXPR)
                                .getLowElem(itemType);
                    }
                    if (defMapElems != null) {
                        lowInMapElem = defMapElems._inMapElemNode;
                    }
                }
            } else {
                // We're treating this like any old assign,
                // we will find the first definition of the
                // this and follow it from there.
                lowCompat = mapElem.findEnclosingExpr(itemType);
                if (lowCompat == null) {
                    return;
                }
                outMapElem = mapElem;
            }
        } catch (DesignException de) {
            // Just stop
            getRuntime().showError(de);
            // On a DesignException the holder is left exactly as it was.
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("findLowElem: lowCompat: " + lowCompat + " lowInMapElem: " +
                    lowInMapElem);
        }

        // Choose the lowest common ancestor. If lowHolder._lowCompat
        // is null then nothing has been chosen yet.
        if ((lowHolder._lowCompat == null) ||
                lowHolder._lowCompat.isCompatAncestorOf(lowCompat, itemType)) {
            _log.debug("findLowElem: found new low");
            lowHolder._lowCompat = lowCompat;
            lowHolder._inMapElemNode = lowInMapElem;
            lowHolder._outMapElemNode = outMapElem;
        }
    }

    /**
     * Only StandardMapNodeImpl contexts are handled. Those and the early returns below skip the
     * super call, so children are not fixed up.
     */
    public void fixupExprTree(ExprHolderNodeImpl.FixupContext context) {
        if (!(context instanceof StandardMapNodeImpl.FixupContext)) {
            return;
        }

        StandardMapNodeImpl.FixupContext smCntx = (StandardMapNodeImpl.FixupContext)context;

        if (_log.isDebugEnabled()) {
            _log.debug("fixupElemRefs: " + this + " looking for: " +
                    getReferencedNode());
        }

        if (_invalidText != null) {
            // Map elem is not valid
            _log.debug("fixupElemRefs: invalid map elem, doing nothing");
            return;
        }

        // If the expression is in the same map, we don't have
        // to do anything
        if (getMapElem().getMapNode() == smCntx._childMap) {
            if (_log.isDebugEnabled()) {
                _log.debug("fixupElemRefs: found elem in this map, doing nothing");
            }
            return;
        }

        // If the map elem is found, then use that, otherwise
        // the inherited elem.
        ExprHolderNode childExprHolder = (ExprHolderNode)smCntx._parentToChildLookup
                .getInheritedChild(getMapElem());

        // With no inherited counterpart the ref becomes invalid. _invalidText is read from the
        // referenced node before that node is cleared.
        if (childExprHolder == null) {
            StatusItemImpl re = smCntx._results.addItem(4,
                    102);
            // The side is taken from the low two bits of userData.
            re.setSide(smCntx._userData & 3);
            re.addNode(101,
                    getEnclosingNode());
            re.addNode(104,
                    getReferencedNode());
            _invalidText = getReferencedNode()
                    .toString();
            setReferencedNode(null);
        } else {
            if (_log.isDebugEnabled()) {
                _log.debug("fixupElemRefs: " + this + " fixing from: " +
                        getReferencedNode() + " to: " + childExprHolder);
            }
            // The new map elem may be an optional or a choice,
            // if so, the element ref will just refer to it, it
            // will NOT ref the child elem.
            setReferencedNode(childExprHolder);
        }

        super.fixupExprTree(context);
    }

    /**
     * Is this expr in an output map elem referencing an input map elem?
     */
    public boolean isOutputRef() {
        // true = output
        return (getMapElem() != null
                && getEnclosingNode() instanceof MapElemNode
                && !((MapElemNode)getEnclosingNode()).isInput() && getMapElem()
                .isInput());
    }

    /**
     * First tries to re-resolve a previously invalid ref by its saved text in the main map. If
     * that succeeds, the ref can still be marked invalid again below when its struct elem is gone.
     */
    public boolean validate(ExecutionStatusInternal results, int userData) {
        // Try to fix this reference
        if (_invalidText != null) {
            MapNode mapNode = (MapNode)getEnclosingNode().getMainNode();
            MapElemNode mapElemNode = mapNode.findMapElem(_invalidText);
            if (mapElemNode != null) {
                // Set this to null so we don't put ourselves more than
                // once in the list
                _invalidText = null;
                setReferencedNode(mapElemNode);
            }
        }

        // A ref is invalid when its text could not be resolved or its struct elem no longer
        // exists. It is registered with the main map so a later validate can re-resolve it.
        if ((_invalidText != null)
                || (getMapElem() != null && !getMapElem().isStructElemExists())) {

            // Keeps the referenced elem's text, since the reference itself is cleared below.
            if (_invalidText == null) {
                _invalidText = getReferencedNode()
                        .toString();
            }

            // It may come and go, so save it here for future reference
            MapNode mapNode = (MapNode)getEnclosingNode().getMainNode();
            mapNode.addInvalidMapElemRef(this);

            // Do this after saving ourselves and before we null it
            StatusItemImpl re = results.addItem(2,
                    109);
            re.setSide(userData & 3);
            re.setText(NLS.bind(Messages.ExprMapElemRefNode_referencedMapelem, _invalidText));
            re.addNode(getEnclosingNode());

            setReferencedNode(null);
        }

        // Only update the output ref when the autoprops flag is set
        if (((userData & 0x100000) != 0)
                && isOutputRef()) {
            MapElemNode mapElemNode = (MapElemNode)getEnclosingNode();

            MapElemNode refMapElem = getMapElem();
            refMapElem.updateOutputRef(mapElemNode, true, getEnclosingNodeTree());
        }
        return super.validate(results, userData);
    }

    /**
     * Registers this reference with the referenced map elem when it is used
     * from an output map elem.
     */
    public void created(TreeActionCommon cAction) {
        super.created(cAction);
        if (isOutputRef()) {
            getMapElem().updateOutputRef((MapElemNode)getEnclosingNode(),
                                         true, getEnclosingNodeTree());
        }

    }

    /**
     * The enclosing node must be a MapElemNode. The reference is re-bound by its string form
     * within that elem's map. If no match is found, the ref becomes invalid and is registered for
     * a later validate. Refs that are already invalid keep their text untouched.
     */
    public void recreated() {
        super.recreated();
        ExprNode lookExpr = this;
        for (;;) {
            BaseNode encNode = lookExpr.getEnclosingNode();
            if (_log.isDebugEnabled()) {
                _log.debug("recreated: looking at enclosing:  " + encNode +
                        Util.id(encNode));
            }

            if (encNode instanceof MapElemNode) {
                MapNode map = ((MapElemNode)encNode).getMapNode();
                String mapElemString = null;
                if (getMapElem() != null) {
                    mapElemString = getMapElem().toString();
                }

                if ((_invalidText == null) && (mapElemString != null)) {
                    MapElemNode refElem = map.findMapElem(mapElemString);
                    if (refElem != null) {
                        if (_log.isDebugEnabled()) {
                            _log.debug("recreated: updating map elem to: " +
                                    mapElemString + " in map: " + map);
                        }
                        setReferencedNode(refElem);
                    } else {
                        if (_log.isDebugEnabled()) {
                            _log.debug("recreated: map elem: " +
                                    mapElemString + " in map: " + map +
                                    " not found - marking invalid");
                        }

                        // Fix this later, we aren't being cut and pasted
                        _invalidText = mapElemString;
                        ((MapNode)getEnclosingNode().getMainNode()).addInvalidMapElemRef(this);
                    }
                }

                // Mark it as involved with output
                if (isOutputRef()) {
                    getMapElem().updateOutputRef((MapElemNode)getEnclosingNode(),
                        true, getEnclosingNodeTree());
                }
                return;
            }

            Util.impossible("Invalid enclosing node: " + encNode);
        }

    }

    /**
     * Unregisters unconditionally, so the map's invalid list never keeps a deleted ref.
     */
    public void beforeDelete(TreeActionCommon action) {
        ((MapNode)getEnclosingNode().getMainNode()).removeInvalidMapElemRef(this);
        super.beforeDelete(action);
    }

    /**
     * Undoes the output-ref registration made in created, recreated and validate by passing false.
     */
    public void afterDelete(BaseNode parent, TreeActionCommon action) {
        if (isOutputRef()) {
            getMapElem().updateOutputRef((MapElemNode)getEnclosingNode(),
                                         false, getEnclosingNodeTree());
        }
        super.afterDelete(parent, action);
    }

    /**
     * True only while name, reference and invalid text are all still unset.
     */
    protected boolean beingCreated() {
        // If ref info has not been set yet then this is
        // being created
        return getName() == null && getReferencedNode() == null &&
        getInvalidText() == null;
    }

    public void allowsPaste(IBaseTree tree,
                            BaseNodeImpl pasteCandidate,
                            int transferAction) throws PasteException {
        // Only iteration expressions may be pasted here; the generic paste checks run only after
        // this.
        if (!pastingIterExpr(pasteCandidate)) {
            throw new PasteException(Messages.ExprMapElemRefNode_OnlyIterFuncHere);
        }

        super.allowsPaste(tree, pasteCandidate, transferAction);

    }

    /**
     * Returns the text from the second "/" on, that slash included: "a/b/c/d" gives "/c/d". Fewer
     * than two slashes gives "".
     */
    private String getStringToCompare(String str) {
        int ind = str.indexOf("/");
        if (ind == -1) {
            return "";
        }

        ind = str.indexOf("/", ind + 1);
        if (ind == -1) {
            return "";
        }

        return str.substring(ind);
    }

    /**
     * Compares the invalid reference text with the given path, ignoring
     * everything before the second "/" of each.
     */
    public boolean invalidMatches(String matchPath) {
        if (_invalidText == null) {
            return false;
        }

        // Chop off the leading sections
        return (getStringToCompare(_invalidText).equals(getStringToCompare(matchPath)));
    }

    /**
     * Replaces this ref when it points at sourceExprHolder, or when its invalid text matches that
     * holder's path.
     */
    public void replaceExprRefs(ExprHolderNode sourceExprHolder,
                                ExprHolderNode targetExprHolder,
                                TreeActionComposite cAction) {
        if ((getReferencedNode() == sourceExprHolder) ||
                invalidMatches(sourceExprHolder.toString())) {
            // Position, tree, handle and ref type are read before uiDelete, so they describe this
            // node as it stood before removal.
            ExprMapElemRefNode newExpr;
            // Delete this one, then paste a reference to the target in
            // its place, keeping the ref handle and ref type.
            ExprNode parentExpr = (ExprNode)getParentBaseNode();
            ExprHolderNode enclosingNode = getEnclosingNode();
            int exprIndex = getEnclosingNodeTree();
            IBaseTree tree = getTree();

            String refHandle = getRefHandle();
            int refType = getRefType();

            uiDelete(cAction);

            // Paste in the new one
            if (parentExpr == null) {
                // A top-level expression is re-pasted into the enclosing holder at the same
                // expression index. This requires targetExprHolder to be a RuntimeElemNode.
                newExpr = (ExprMapElemRefNode)enclosingNode.pasteAsElemRef((RuntimeElemNode)targetExprHolder,
                                                              tree,
                                                              exprIndex,
                                                              -1,
                                                              2,
                                                              null,
                                                              cAction);
            } else {
                newExpr = (ExprMapElemRefNode)parentExpr.pasteAsElemRef(targetExprHolder,
                                                          tree,
                                                          -1,
                                                          null,
                                                          cAction);
            }

            if (refHandle != null) {
                newExpr.setRefHandle(refHandle);
            }
            newExpr.setRefType(refType);
        }

        // Runs even after this node has been deleted and replaced above.
        super.replaceExprRefs(sourceExprHolder, targetExprHolder, cAction);
    }

    /**
     * A null reference falls back to the saved invalid text. Having neither a reference nor
     * invalid text is treated as an impossible state.
     */
    protected void exportElemText(StringBuffer sb, int options) {
        // Normally, we just use our own identifying path
        // but if the option is set, the parent map elem is
        // used instead when there is one.
        if (getReferencedNode() != null) {
            MapElemNode mapElem = (MapElemNode)getReferencedNode();
            if ((options & 1) != 0) {
                MapElemNode parentMapElem = mapElem.getParentMapElem();
                if (parentMapElem != null) {
                    mapElem = parentMapElem;
                }
            }

            sb.append(mapElem.getRefPrefix());
            sb.append(mapElem.getIdentifyingPath());
        } else if (_invalidText != null) {
            sb.append(_invalidText);
        } else {
            Util.impossible("Invalid map element ref state for export");
        }
    }
}
