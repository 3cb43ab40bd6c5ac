package com.valtano.transform.map;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapElemNode extends RuntimeElemNodeImpl
	implements Compatibility, NamespaceHolderElem, IsInput,
	HasChildrenToShow
{

    private static final Logger _log = LoggerFactory.getLogger(MapElemNode.class);

    /**
     * Create a default value. outputElem - the output element that is a
     * candidate to have the default filled in. causingExpr - if the default is
     * being caused by the expression in causingExpr, this will be that
     * expression - used to determine the default if side effects are
     * involved - this may be null
     */
    private String createDefaultExpr(boolean thisVisible, int index, MapElemNode outputElem, ExprNode causingExpr)
    {
	String funcName;

	MapElemNode thisMapElem = this;

	// The visibility passed in belongs to the target (appearsInDocument). When it is not visible,
	// only slot 2 is affected; every other index still gets a default.
	if (!thisVisible && (index == 2)) {
	    // A non-visible set group can only default to the presence of
	    // its first required child
	    if (!isVisible() && (getGroupType() == 1) && (getReadOnlyChildCount() > 0)) {
		// The first child with a minimum occurrence above zero decides the result. If there is
		// none, the method falls through and returns null.
		Iterator cs = thisMapElem.children();
		while (cs.hasNext()) {
		    MapElemNode cc = (MapElemNode) cs.next();
		    if (cc.getOccurMinTimes() > 0) {
			return "IsPresent(" + cc.toString() + ")";
		    }
		}
	    }
	    _log.debug("Skipping default because non-visible");
	    return null;
	}

	if (index == 0) {
	    if (isInput()) {
		funcName = "SimpleLoop";
	    }
	    else {
		// See if we are an ancestor of the outputs expr - this will
		// make an infinite recursive chain of ancestors
		if (thisMapElem.isAncestorOf(outputElem)) {
		    return null;
		}
		// A causing expression with side effects needs a reference
		// instead of a copy
		if ((causingExpr != null) && causingExpr.isHasSideEffects()) {
		    funcName = "LoopReference";
		}
		else {
		    funcName = "LoopCopy";
		}
	    }
	    return funcName + "(" + thisMapElem.toString() + ")";
	}
	if (index == 2) {
	    boolean specialTypeChecking = false;
	    RuntimeElemNode inputParent = (RuntimeElemNode) getParentBaseNode();
	    // In a choice, for each option, we create a default that
	    // does an xsi:type selection. Note the Runtime stuff is being used,
	    // but it applies to the map process
	    if (inputParent.getGroupType() == 2) {
		specialTypeChecking = true;
		// Check all sibs to make sure they are for the xsi:type
		int len = inputParent.getChildCount();
		for (int i = 0; i < len; i++) {
		    RuntimeElemNode child = (RuntimeElemNode) inputParent.getChildAt(i);
		    if (!child.getName().startsWith(getName())) {
			specialTypeChecking = false;
			break;
		    }
		}
	    }

	    if (specialTypeChecking) {
		// Find the the xsi:type value and create the resolve, etc,
		// function for it
		RuntimeElemNode attr = null;
		// Make sure we are expanded
		uiExpand(null, 0);
		// Expand the first child
		if (getChildCount() > 0) {
		    getChildAt(0).uiExpand(null, 0);
		}
		// Without an xsi:type attribute the code falls through to the ordinary presence test
		// below.
		attr = RuntimeElemHelper.getAttribute(this, "xsi:type");
		if (attr != null) {
		    String prefix = null;
		    NamespaceNode nsNode = null;
		    ElemNode inheritedElem = null;
		    if (getElemNode() != null) {
			inheritedElem = (ElemNode) getElemNode().getInheritedExprHolder();
		    } 
		    if (inheritedElem != null) {
			nsNode = inheritedElem.getNamespaceNode();
			if (nsNode == null) {
			    String uri = inheritedElem.getNamespaceUri();
			    if (uri != null) {
				nsNode =
				    inheritedElem.getStructNode().getNsHolderDelegate(inheritedElem).findNamespaceByUri(uri,
					 inheritedElem.getStructNode().getXmlRepRuntime(inheritedElem));
			    }
			}
			if (nsNode != null) {
			    prefix = nsNode.getPrefix();
			}
		    }
		    // For prefix "p" and struct name "T" the constant value is "p:T". With no prefix it is
		    // ":T".
		    String exprText = "Equal(" + // Equal
			    "XPathFunction(" + //  XPathFunction
			    "[functionName=\"fn:resolve-QName(%a0, %a0/..)\"], " +
			    attr.toString() +   // the resolve function
			    "), " + // end XPathFunc
			    "Constant([dataType=\"4\", value=\"" + // the constant
	      (prefix != null ? prefix + ":" : ":") + inheritedElem.getStructNode().getName() +
			    "\"]))"; // end constant
		    return exprText;
		}
	    }

	    // If the output is an ancestor of us, then we can't
	    // create any scalar default because the output isn't
	    // created yet. The only output defaults we can make in
	    // this case are iterators (handled above).
	    if (!outputElem.isInput() && thisMapElem.isAncestorOf(outputElem)) {
		return null;
	    }
	    // A nullable source feeding a non-nullable output tests for a non-null value, not just for
	    // presence.
	    if (thisMapElem.isNullable() && !outputElem.isNullable()) {
		return "Not(IsNull(" + thisMapElem.toString() + "))";
	    }
	    return "IsPresent(" + thisMapElem.toString() + ")";
	}
	if (index == 4) {
	    return "IsNull(" + thisMapElem.toString() + ")";
	}
	// Any other index gets no default.
	return null;
    }

    /**
     * Create a reference to a loop (for fixup)
     */
    public static String createDefaultRefIterExpr(MapElemNode exprMapElem)
    {
	String funcName;
	// An input that already has a slot 0 expression is copied; one without it gets a simple loop.
	if (exprMapElem.isInput()) {
	    if (exprMapElem.getExpr(0) != null) {
		funcName = "LoopCopy";
	    }
	    else {
		funcName = "SimpleLoop";
	    }
	}
	else {
	    // For output, always use Copy
	    funcName = "LoopCopy";
	}
 
	String exprText = funcName + "(" + exprMapElem.toString() + ")";
	return exprText;
    }

    /**
     * Get the expression that caused the change from the first transform
     * action of the compound action, if there is one
     */
    private ExprNode getCausingExpr(TreeActionComposite cAction)
    {
	if (cAction == null) {
	    return null;
	}
	// Only the first TransformTreeAction is looked at. If its new node is not an ExprNode, the
	// result is null even when later edits hold one.
	List edits = cAction.getEdits();
	int len = edits.size();
	for (int i = 0; i < len; i++) {
	    if (edits.get(i) instanceof TransformTreeAction) {
		TransformTreeAction action = (TransformTreeAction) edits.get(i);
		if (action.getNewNode() instanceof ExprNode) {
		    return (ExprNode) action.getNewNode();
		}
		return null;
	    }
	}
	return null;
    }

    /**
     * Generate an appropriate default expression for this mapElem. The source
     * is exprType of the defaultSourceMapElem
     * 
     * @return the default expr
     */
    public ExprNode generateDefaultExpr(MapElemNode defaultSourceMapElem, int exprType, boolean autoAdded,
	    TreeActionComposite cAction)
    {

	// Clears bits 0x1000 and 0x2000 to get the slot index. For example 4098 (0x1002) and 8194
	// (0x2002) both give index 2. The full exprType, bits included, still goes to isExprAllowed.
	int exprIndex = exprType & ~0x3000;

	if (_log.isDebugEnabled()) {
	    _log.debug("generateDefaultExpr: " + this + " exprType: " + exprIndex + " default source: " +
		    defaultSourceMapElem);
	}

	String defaultExpr = null;

	// A default is created when the source allows it, or for
	// iterators when the source is an output
	if (defaultSourceMapElem.isExprAllowed(exprType, 2) ||
		!defaultSourceMapElem.isInput() && (exprIndex == 0)) {

	    if (_log.isDebugEnabled()) {
		_log.debug("generateDefaultExpr: " + this + " generating default expr");
	    }
	    // This target is passed as the output elem, and its own visibility is passed as
	    // thisVisible.
	    defaultExpr =
		    defaultSourceMapElem.createDefaultExpr(appearsInDocument(), exprIndex, this, getCausingExpr(cAction));
	}

	if (defaultExpr == null) {
	    if (_log.isDebugEnabled()) {
		_log.debug("generateDefaultExpr: " + this + " no default expr found or created");
	    }
	    return null;
	}

	return setDefaultExprText(exprIndex, defaultExpr, autoAdded, cAction);
    }

    /**
     * Set the default expression text for this expression of this map elem.
     * If cAction is passed, the edit action is added to it and performed on
     * this map elem. Otherwise the default is set locally with no undo.
     */
    private ExprNode setDefaultExprText(int exprType, String defaultExpr, boolean autoAdded, TreeActionComposite cAction)
    {
	if (_log.isDebugEnabled()) {
	    _log.debug("setupDefaultExprText: " + this + " default expr: " + defaultExpr);
	}

	try {
	    if (cAction != null) {
		// With a cAction, the parsed expression is installed through a recorded type 4 action so
		// it can be undone.
		ExprNode newExpr = ExprParser.parseIntoExprHolder(getMainNode(), this, exprType, defaultExpr, cAction);

		TreeAction action = new TransformTreeAction(defaultExpr, 4, null, getEditor());
		cAction.add(action);
		action.setSourceTreeNumber(exprType);
		action.setSourceNode(newExpr);
		action.setTargetNode(this);
		action.doAction();

		return newExpr;
	    }

	    // Without a cAction the text is set directly with no undo. The autoAdded flag is only
	    // applied on this path.
	    setExprText(exprType, defaultExpr);
	    ExprNode exprNode = getExpr(exprType);
	    if (exprNode != null) {
		exprNode.setAutoAdded(autoAdded);
		exprNode.modified(0);
	    }
	    return exprNode;
	}
	catch (ExprParseException ex) {
	    // A parse failure is routed to Util.impossible. If that returns, the method returns null.
	    Util.impossible("Invalid default expr for: " + this + ": " + defaultExpr, ex);
	}
	return null;

    }

    /**
     * Records which slot of which node received a default, so that restoreInputDefaults can clear
     * exactly those. equals is not overridden, so a Set keeps every note separately by identity.
     */
    protected class ExprNote
    {
	MapElemNode _node;
	int _exprIndex;

	ExprNote(MapElemNode node, int exprIndex)
	{
	    _node = node;
	    _exprIndex = exprIndex;
	}

	@Override
	public String toString()
	{
	    return _node.toString() + " expr: " + _exprIndex;
	}
    }

    /**
     * For inputs, initialize the default expressions. Since this will force
     * loops to be created before outputs exist, expression parenting won't be
     * correct on some places
     */
    public void initializeInputDefaults(Set exprNotes)
    {
	if (_log.isDebugEnabled()) {
	    _log.debug("initializeInputDefaults: " + this);
	}
	// No defaults are created for outputs here
	if (!isInput()) {
	    return;
	}
	if (isStructElemExists()) {
	    // Slots 0 through 7 inclusive are visited, and only empty ones are filled.
	    for (int i = 0; i <= 7; i++) {
		if (getExpr(i) == null) {
		    // The node is its own default source, and no cAction is passed, so there is no undo.
		    // restoreInputDefaults reverses these changes using the notes.
		    ExprNode exprNode = generateDefaultExpr(this, i, true, null);
		    if (exprNode != null) {
			// Note the newly created expressions
			ExprNote exprNote = new ExprNote(this, i);
			exprNotes.add(exprNote);
			// Fix the maps if needed
			if ((exprNode != null) && (i == 0)) {
			    ((MapElemNode) exprNode.getEnclosingNode()).fixupDefaultIterExpr(exprNode, null);
			}
		    }
		}
	    }
	}
    }

    /**
     * Restore input defaults - undo them
     */
    public static void restoreInputDefaults(Set exprNotes)
    {
	Iterator it = exprNotes.iterator();
	while (it.hasNext()) {
	    ExprNote exprNote = (ExprNote) it.next();
	    // The slot is cleared whatever it holds by then.
	    exprNote._node.setExpr(exprNote._exprIndex, null);
	}

    }

    /**
     * Fix up the default iterator expression placement. The inputs that lie
     * between the input of the given iterator expression and the input of the
     * enclosing ancestor iterator get nested contexts added.
     * 
     * When cAction is given, the added actions are recorded in it.
     */
    protected void fixupDefaultIterExpr(ExprNode exprNode, TreeActionComposite cAction)
    {

	if (_log.isDebugEnabled()) {
	    _log.debug("fixupDefaultIterExpr: " + exprNode);
	}

	// Assumes the slot 0 expression's function is an iterator.
	IterNode iterNode = (IterNode) exprNode.getFunc();

	if (!(iterNode instanceof IterSeqNode)) {
	    // If the main is not a seq node, there aren't any iterative contexts
	    // inside and no need to do any fixups
	    return;
	}

	// Step 1 - get the MapElem for the expression that is being moved

	MapElemNode startInputMapElem = iterNode.getCompatMapElem(exprNode);
	MapElemNode targetInputMapElem = null;
	MapElemNode ancMapElem = null;

	// Step 2 - get the MapElem for the input iterator expr that our input
	// expr is going to be brought up to
	MapElemNode parentMapElem = (MapElemNode) getParentBaseNode();
	boolean rootLoopExprRegen = isRootLoopExprRegeneration(this, cAction);

	// A root with no parent, during root loop regeneration, is brought up to the input root.
	if ((parentMapElem == null) && rootLoopExprRegen) {
	    // There are no parents above for the target, so we go
	    // all the way to the input root
	    targetInputMapElem = (MapElemNode) startInputMapElem.getRoot();
	}
	else {
	    if (parentMapElem != null) {
		ancMapElem = parentMapElem.findFirstAncestor(0, 2);
	    }

	    if (ancMapElem == null) {
		return;
	    }

	    ExprNode ancIterExpr = ancMapElem.getExpr(0);
	    if (ancIterExpr == null) {
		return;
	    }

	    IterNode ancIter = (IterNode) ancIterExpr.getFunc();

	    targetInputMapElem = ancIter.getCompatMapElem(ancIterExpr);
	    if (targetInputMapElem == null) {
		return;
	    }
	}

	// Step 3 - start with the starting input and walk backwards until we
	// reach the target input

	// We skip the starting iterator
	MapElemNode lookInputMapElem = (MapElemNode) startInputMapElem.getParentBaseNode();

	if (lookInputMapElem == null) {
	    return;
	}

	// The walk starts at the nearest qualifying ancestor above the starting input, so the starting
	// iterator itself is never wrapped.
	lookInputMapElem = lookInputMapElem.findFirstAncestor(0, 2);

	// Step 4 - visit each and create the correct type of expression
	// reference

	List<MapElemNode> mapElemsToAdd = new ArrayList<MapElemNode>();

	// When the root loop expression is being regenerated, the target check is ignored and every
	// qualifying ancestor up to the top is collected.
	while ((lookInputMapElem != null) && ((targetInputMapElem != lookInputMapElem) || rootLoopExprRegen)) {
	    mapElemsToAdd.add(lookInputMapElem);

	    // Find any ancestors of these which is where the loop expressions
	    // will occur
	    lookInputMapElem = (MapElemNode) lookInputMapElem.getParentBaseNode();

	    if (lookInputMapElem != null) {
		lookInputMapElem = lookInputMapElem.findFirstAncestor(0, 2);
	    }
	}

	if (mapElemsToAdd.size() == 0) {
	    return;
	}

	// Swap the last one for the top one in the argument so that we use
	// it with this expression
	MapElemNode topMapElem = (MapElemNode) mapElemsToAdd.remove(mapElemsToAdd.size() - 1);

	ExprNode exprArg = iterNode.getInputMapElemArg(exprNode, null);

	ExprMapElemRefNode inMapElemExpr = (ExprMapElemRefNode) exprArg.getArgValue(0, null);

	mapElemsToAdd.add(0, (MapElemNode) inMapElemExpr.getReferencedNode());

	// The reference is deleted and pasted back rather than edited in place, so that with a cAction
	// both steps are recorded and can be undone.
	inMapElemExpr.uiDelete(cAction);
	inMapElemExpr.setReferencedNode(topMapElem);

	exprArg.uiPaste(inMapElemExpr, -1, 2, cAction);

	for (int i = mapElemsToAdd.size() - 1; i >= 0; i--) {
	    MapElemNode mapElemToAdd = (MapElemNode) mapElemsToAdd.get(i);

	    String textExpr = mapElemToAdd.createDefaultExpr(mapElemToAdd.isVisible(), 0, this,
		    getCausingExpr(cAction));
	    textExpr = "NestedContext(" + textExpr + ")";

	    if (_log.isDebugEnabled()) {
		_log.debug("fixupDefaultIterExpr: creating nested iter for: " + mapElemToAdd + " expr: " + textExpr);
	    }

	    ExprNode currentExprContextsArg = iterNode.getContextsArg(exprNode, null);
	    ExprNode newExpr = null;
	    try {
		newExpr = ExprParser.parseIntoExpr(getMainNode(), currentExprContextsArg, textExpr, cAction);
	    }
	    catch (ExprParseException e) {
		Util.impossible(e);
	    }

	    TreeAction action = new TransformTreeAction(textExpr, 4, null, getEditor());

	    // Record this for an undo if there is a compound action,
	    // otherwise it is just done
	    if (cAction != null) {
		cAction.add(action);
	    }

	    action.setSourceTreeNumber(0);
	    action.setSourceNode(newExpr);
	    action.setTargetNode(currentExprContextsArg);
	    action.doAction();

	    // Step the expr down one level, into the new nested context,
	    // so the subsequent loop will work
	    exprNode = (ExprNode) newExpr.getArgValue(0, null);
	    iterNode = (IterNode) exprNode.getFunc();

	}
    }

    /**
     * Whether node is a root and one of the edits in cAction requests
     * regeneration of the root loop expression.
     */
    private boolean isRootLoopExprRegeneration(MapElemNode node, TreeActionComposite cAction)
    {

	if (!node.isRoot() || (cAction == null)) {
	    return false;
	}

	List edits = cAction.getEdits();
	Iterator editsIter = edits.iterator();
	while (editsIter.hasNext()) {
	    Object object = editsIter.next();
	    if (object instanceof TreeAction) {
		TreeAction action = (TreeAction) object;
		int transferAction = action.getTransferAction();
		// Any edit with bit 0x200 set in its transfer action triggers regeneration.
		if ((transferAction & 0x200) > 0) {
		    return true;
		}

	    }
	}

	return false;
    }

    /**
     * Compute the default value. exprType - the expression type, plus "options"
     * defaultSourceMapElem - points to the map elem from which the defaults for
     * this map elem should be taken. If this value is null, we've run out of
     * ancestry and no default will be created. iterFixupList - fixups
     * required for the nested context iterator
     */

    protected void computeDefaultExpr(int exprType, MapElemNode defaultSourceMapElem, TreeActionComposite cAction,
	    List iterFixupList)
	    throws DesignException
    {
	// Same masking as in generateDefaultExpr; exprIndex picks the slot, and exprType keeps the
	// option bits for the allowance checks.
	int exprIndex = exprType & ~0x3000;

	if (_log.isDebugEnabled()) {
	    _log.debug("computeDefaultExpr: " + this + " " + getExprNames()[exprIndex] + " default source: " +
		    defaultSourceMapElem + " current expr: " + getExpr(exprIndex));
	}

	boolean usedDefaultSource = false;

	boolean rootLoopExprRegen = isRootLoopExprRegeneration(this, cAction);

	// If an expression already exists and mode 1 allows it, the method returns at once. Otherwise
	// the existing expression counts as having consumed this default source, so the search moves
	// up.
	if ((getExpr(exprIndex) != null) && !rootLoopExprRegen) {
	    if (isExprAllowed(exprType, 1)) {
		// We already have an expression - don't need to compute a default
		if (_log.isDebugEnabled()) {
		    _log.debug("computeDefaultExpr: skipping - already has expr");
		}
		return;
	    }
	    else {
		// The existing expression still counts as having used the
		// default source
		usedDefaultSource = true;
	    }
	}

	if (!checkForStop(exprIndex, defaultSourceMapElem, this)) {
	    return;
	}

	if (isExprAllowed(exprType, 1)) {
	    // Take the expression of an input default source if it has one
	    if (defaultSourceMapElem.isInput() && (defaultSourceMapElem.getExpr(exprIndex) != null)) {
		String exprText = defaultSourceMapElem.getExprText(exprIndex);

		if (_log.isDebugEnabled()) {
		    _log.debug("computeDefaultExpr: " + this + " set from input default source: " + exprText);
		}

		setDefaultExprText(exprIndex, exprText, false, cAction);
		usedDefaultSource = true;
	    }

	    // On root loop regeneration the default is generated again even though an expression is
	    // already set.
	    if ((getExpr(exprIndex) == null) ||
		    // If we are a root and the root loop expression is being
		    // regenerated, we must also re-create it
		    rootLoopExprRegen) {
		usedDefaultSource = true;

		ExprNode exprNode;

		if (((exprNode = generateDefaultExpr(defaultSourceMapElem, exprType, false, cAction)) != null) &&
			(exprIndex == 0)) {
		    // Only slot 0 results are collected, and they are fixed up later by the caller. The
		    // list must therefore be non-null whenever the index is 0.
		    iterFixupList.add(exprNode);
		}
	    }
	}

	// Find the next default source which has an expression
	while (defaultSourceMapElem != null) {
	    if (usedDefaultSource) {

		defaultSourceMapElem = (MapElemNode) defaultSourceMapElem.getParentBaseNode();
		if (defaultSourceMapElem == null) {
		    return;
		}
		defaultSourceMapElem =
			defaultSourceMapElem.findFirstAncestor(exprType, 3);

		if (_log.isDebugEnabled()) {
		    _log.debug("computeDefaultExpr: advanced to default source " + defaultSourceMapElem);
		}
	    }

	    // Finished up the chain, didn't find a default
	    if (defaultSourceMapElem == null) {
		return;
	    }

	    if ((defaultSourceMapElem.getExpr(exprIndex) != null) ||
		    defaultSourceMapElem.isExprAllowed(exprType, 2)) {
		break;
	    }

	    // Used a default source, but didn't find a default value and can't
	    // make one
	    usedDefaultSource = true;

	}

	// Retry if this node is required to have an expression
	if (isExprAllowed(exprType, 4) && (getExpr(exprIndex) == null)) {

	    // A required slot whose source chain is exhausted cannot be filled.
	    if (defaultSourceMapElem == null) {
		Util.impossible("Can't satisfy required default expr");
	    }
	    if (_log.isDebugEnabled()) {
		_log.debug("computeDefaultExpr: retrying target " + this);
	    }
	    // The retry starts from the source found by the walk above, not from the original one.
	    computeDefaultExpr(exprType, defaultSourceMapElem, cAction, iterFixupList);
	}

	// The same source, possibly advanced, is then offered to the nearest qualifying ancestor
	// target.
	if (!isRoot()) {
	    MapElemNode ancMapElem = ((MapElemNode) getParentBaseNode()).findFirstAncestor(exprType, 2);

	    if (ancMapElem != null) {
		if (_log.isDebugEnabled()) {
		    _log.debug("computeDefaultExpr: advanced target " + ancMapElem);
		}
		// Check stop is made with our actual parent

		if (!ancMapElem.checkForStop(exprIndex, defaultSourceMapElem, (MapElemNode) getParentBaseNode())) {
		    return;
		}
		ancMapElem.computeDefaultExpr(exprType, defaultSourceMapElem, cAction, iterFixupList);
	    }
	}
    }

    /**
     * Check whether the default computation must stop because of the
     * iterator expression enclosing startSearchNode.
     * 
     * @return false if no default is to be created
     */
    protected boolean checkForStop(int exprIndex, MapElemNode defaultSourceMapElem, MapElemNode startSearchNode)
    {
	// The nearest iterator expression enclosing the search start decides the stop.
	ExprNode iterExpr = startSearchNode.findEnclosingExpr(0);

	if (iterExpr != null) {
	    IterNode iterFunc = (IterNode) iterExpr.getFunc();
	    MapElemNode inputIter = iterFunc.getCompatMapElem(iterExpr);

	    MapElemNode iterEnclosing = (MapElemNode) iterExpr.getEnclosingNode();

	    // Can't do non-iterator exprs above the same level as an input
	    // iterator that has the input as an ancestor
	    if ((exprIndex != 0) && !iterEnclosing.isRoot() && isAncestorOf(iterEnclosing.getParentBaseNode()) &&
	    	(inputIter != null) && !defaultSourceMapElem.isRoot() &&
	    	inputIter.isAncestorOf(defaultSourceMapElem.getParentBaseNode())) {
	    		if (_log.isDebugEnabled()) {
	    			_log.debug("checkForStop: bailing - don't create expr above " +
	    					inputIter + " at: " +
	    					iterExpr.getEnclosingNode());
	    		}
	    		return false;
	    	}

	    // Can't use the input iterator to create its own default
	    // below where the iterator is used
	    if (exprIndex == 0) {
	    	// An input iterator may not serve as its own default source below the place where it
	    	// is used.
	    	if (inputIter == defaultSourceMapElem) {
	    		if (_log.isDebugEnabled()) {
	    			_log.debug("checkForStop: bailing - found input: " +
	    					defaultSourceMapElem + " used in: " +
	    					inputIter + " at: " +
	    					iterExpr.getEnclosingNode());
	    		}
	    		return false;
	    	}
	    }
	}
	return true;
    }

    public void checkChoiceCompat(Compatibility candIterMapElem, int changeType)
    throws DesignException {
    }

    public void computeDefaultExprs(MapElemNode defaultSource, TreeActionComposite cAction)
    {
	if (_log.isDebugEnabled()) {
	    _log.debug("computeDefaultExprs " + this + " default source: " + defaultSource);
	}

	TransformMainNode tm = (TransformMainNode) getMainNode();
	// No defaults are computed while the main node is in parsing state 8.
	if (tm.isInParsingState(8)) {
	    return;
	}

	List<ExprNode> iterFixupList = new ArrayList<ExprNode>();
	// Iterator defaults are computed first and all their fixups run before any other slot is
	// defaulted.
	computeDefaultExpr(0, defaultSource, cAction, iterFixupList);

	Iterator<ExprNode> it = iterFixupList.iterator();
	while (it.hasNext()) {
	    ExprNode exprNode = it.next();
	    ((MapElemNode) exprNode.getEnclosingNode()).fixupDefaultIterExpr(exprNode, cAction);
	}

	if (findFirstAncestor(4, 1) != null) {
	    // These calls pass a null fixup list. That is only valid because 4, 4098 and 8194 mask to
	    // indices 4, 2 and 2, never 0, so nothing is added to the list.
	    computeDefaultExpr(4, defaultSource, cAction, null);
	}

	if (findFirstAncestor(4098, 1) != null) {
	    computeDefaultExpr(4098, defaultSource, cAction, null);
	}

	if (findFirstAncestor(8194, 1) != null) {
	    computeDefaultExpr(8194, defaultSource, cAction, null);
	}

	if (_log.isDebugEnabled()) {
	    _log.debug("computeDefaultExprs - end " + this + " default source: " + defaultSource);
	}
    }

    /**
     * The string starts with the input or output reference; everything after
     * the first '$' is a path relative to that map elem.
     */
    public static MapElemNode mapElemFromString(MapNode mapNode, String mapElemString)
    {

	MapElemNode mapElemNode = null;

	// Everything after the first '$' is a path. If there is no '$', indexOf gives -1 and the whole
	// string is used as the path.
	if (mapElemString.startsWith(ExprParser.INREF)) {
	    mapElemNode = mapNode.getInputMapElem();
	    mapElemString =
		  mapElemString.substring(mapElemString.indexOf('$') + 1);
	}
	else if (mapElemString.startsWith(ExprParser.OUTREF)) {
	    mapElemNode = mapNode.getOutputMapElem();
	    mapElemString =
		  mapElemString.substring(mapElemString.indexOf('$') + 1);
	}
	else {
	  Util.impossible("Unqualified map elem: " + mapElemString);
	}

	mapElemNode = (MapElemNode) mapElemNode.findChildByPath(mapElemString);
	if (mapElemNode == null) {
	  Util.impossible("Map elem ref '" + mapElemString + "' not found");
	}

	return mapElemNode;
    }
    
    @Override
    public void parseExprTreesAfterImport(ExecutionStatusInternal results, IProgressMonitor pm, int resultError)
    {
	// The element's default value is updated, and the node marked modified, before the expression
	// trees are parsed.
	if (updateElemStateDefaultValue(getElemNode())) {
	    modified(0);
	}
	super.parseExprTreesAfterImport(results, pm, resultError);
    }

    /**
     * Same but process our children
     */
    @Override
    protected void parseExprTreesAfterImportChildren(ExecutionStatusInternal results, int resultError)
    {
	// Only the read-only children are parsed, and no progress monitor is passed to them.
	int len = getReadOnlyChildCount();
	for (int i = 0; i < len; i++) {
	    ((ExprHolderNodeImpl) getReadOnlyChildAt(i)).parseExprTreesAfterImport(results, null, resultError);
	}
    }

    protected boolean checkInherited(IFile thisStructFile, IFile inheritedStructFile)
    {
	// A missing file on either side means no inheritance.
	if ((thisStructFile == null) || (inheritedStructFile == null)) {
	    return false;
	}

	if (thisStructFile.equals(inheritedStructFile)) {
	    return true;
	}

	// Walk the inheritance chain of the inherited struct one layer at a time
	RuntimeElemNode otherElem = ((StructNode) getRuntime().findMainNode(inheritedStructFile)).getRootElem();
	RuntimeElemNode checkElem;
	for (;;) {

	    // At the end of the chain, continue with what this struct inherits from
	    if (otherElem.getInheritsFromFile() == null) {
		checkElem = ((StructNode) getRuntime().findMainNode(thisStructFile)).getRootElem();
		if (checkElem == null) {
		    return false;
		}
		return checkInherited(checkElem.getInheritsFromFile(), inheritedStructFile);
	    }

	    if (thisStructFile.equals(otherElem.getInheritsFromFile())) {
		return true;
	    }

	    RuntimeElemNode otherElemNext = otherElem.getInheritsFrom().getRootElem();
	    if (otherElemNext == null) {
		return false;
	    }
	    otherElem = otherElemNext;
	}

    }

}
