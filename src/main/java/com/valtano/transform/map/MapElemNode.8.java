package com.valtano.transform.map;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A map element on the input or output side of a map, tied to a struct element. It handles test
 * cases, inheritance lookup, unroll, split and revert actions, and versioned export and import.
 */
public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility,
    NamespaceHolderElem, IsInput, HasChildrenToShow
{
    private static final Logger _log = LoggerFactory.getLogger(MapElemNode.class);

    // The map node this element belongs to
    protected MapNode     _mapNode;

    // The root for the test cases of this element; non-null only at an
    // executable element
    protected TestCaseNode _testCaseRoot;

    protected RepRuntime  _repRuntime;

    // The struct element this map element maps to
    protected ElemNode    _elemNode;

    /**
     * Set during import from the inherits-from node or the referenced file.
     */
    protected String      _inheritsFromUserName;

    /**
     * Written and read as "usedCount" from export version 8 onward.
     */
    protected int         _usedCount;

    // Cached result of getIdentifyingPath()
    private String        _identifyingPath;

    /**
     * Version read by doImportProperties and used by doImportObjects.
     */
    private int        	  _version;

    /**
     * False when either side has no struct node. A root element can also match on its own struct
     * file; any element can match through its inherits-from file.
     */
    public boolean isPossibleRefAnchorWith(MapElemNode inheritedRootMapElem) {
        if (getStructNode() == null || inheritedRootMapElem.getStructNode() == null) {
            return false;
        }
        IFile thisStructFile = getStructNode().getResource();
        IFile inheritedStructFile = inheritedRootMapElem.getStructNode().getResource();
        if (isRoot() && checkInherited(thisStructFile, inheritedStructFile)) {
            return true;
        }

        if (checkInherited(getInheritsFromFile(), inheritedStructFile)) {
            return true;
        }

        return false;
    }

    private static class StructPair {
        IFile _inputStruct;

        IFile _outputStruct;

        public StructPair(IFile inputStruct, IFile outputStruct) {
            super();
            _inputStruct = inputStruct;
            _outputStruct = outputStruct;
        }

        @Override
        public String toString() {
            return
            "input: " + _inputStruct + " output: " + _outputStruct;
        }
    }

    protected void getPossibleInheritedStructs(Set<IFile> structs) {
        if (isRoot() ) {
            structs.add(getStructNode().getResource());
        }
        IFile inheritedStructFile = null;
        inheritedStructFile = getInheritsFromFile();

        // Follows the inherits-from chain one struct at a time, through each struct's root
        // element. The walk stops when a root element is missing or has no inherits-from file. The
        // set drops repeats and keeps first-seen order.
        while (inheritedStructFile != null) {
            structs.add(inheritedStructFile);
            RuntimeElemNode rootElem =
                ((StructNode) getRuntime().findMainNode(inheritedStructFile)).getRootElem();
            if (rootElem != null) {
                inheritedStructFile = rootElem.getInheritsFromFile();
            } else {
                inheritedStructFile = null;
            }
        }
    }

    protected void findMapsForStructs(Set<IFile> structs, Set<IFile> maps)
        throws CoreException
    {
        // Walk through the structs and find the maps that reference them
        Iterator<IFile> it = structs.iterator();
        while (it.hasNext()) {
            IFile structFile = it.next();
            List<IFile> files =
                getEditor().getDependencyManager().findReferencingFiles(structFile);

            Iterator<IFile> itFiles = files.iterator();
            while (itFiles.hasNext()) {
                IFile referencingFile = itFiles.next();

                // We only care about map files
                BaseTypeNode type = getRuntime().getResourceType(referencingFile);
                // Only referencing files of type 190 are added; all other types are skipped.
                if (type.getTypeNumber() == 190) {
                    maps.add(referencingFile);
                }
            }
        }
    }

    public Set<IFile> getPossibleInheritedMaps(MapElemNode otherMapElem)
        throws CoreException
    {

        // First collect all struct files that could be used, then all the
        // map files that reference them.

        Set<IFile> possibleMaps = new LinkedHashSet<IFile>();
        Set<IFile> outputMaps = new LinkedHashSet<IFile>();

        Set<IFile> inputStructs = new LinkedHashSet<IFile>();
        Set<IFile> outputStructs = new LinkedHashSet<IFile>();

        getPossibleInheritedStructs(inputStructs);
        otherMapElem.getPossibleInheritedStructs(outputStructs);

        findMapsForStructs(inputStructs, possibleMaps);
        findMapsForStructs(outputStructs, possibleMaps);

        // Keep only the maps whose input and output structures both match
        Iterator<IFile> it = possibleMaps.iterator();
        while (it.hasNext()) {
            MapNode mapNode = (MapNode) getRuntime().findMainNode(it.next());
            IFile mapInputFile = null;
            if (mapNode.getInputStruct() != null) {
                mapInputFile = mapNode.getInputStruct().getResource();
            }
            IFile mapOutputFile = null;
            if (mapNode.getOutputStruct() != null) {
                mapOutputFile = mapNode.getOutputStruct().getResource();
            }
            // A candidate map is kept only if its input struct is in this element's inheritance
            // chain and its output struct is in the other element's chain. Matching on just one
            // side is not enough.
            if (inputStructs.contains(mapInputFile)
                && outputStructs.contains(mapOutputFile))
            {
                outputMaps.add(mapNode.getResource());
            }
        }
        // We need to remove ourselves
        if (outputMaps.contains(getMapNode().getResource())) {
            outputMaps.remove(getMapNode().getResource());
        }

        return outputMaps;
    }

    /**
     * Revert the mapping for this element back to the inherited version.
     * @param tree
     * @param doChildren
     */
    public void uiRevertToParent(IBaseTree tree, boolean doChildren) {
        TreeActionComposite cAction =
            new TreeActionComposite(Messages.MapElemNode_RevertToParent, getEditor());
        createRevertAction(tree, cAction, doChildren);
        cAction.doAction();
    }

    public void createRevertAction(IBaseTree tree,
        TreeActionComposite cAction,
        boolean doChildren)
    {
        // This action must save what was here so undo can restore it.
        TreeAction action = new TransformTreeAction(Messages.MapElemNode_RevertToParent,
            1029,
            tree,
            getEditor());

        ExprNode[] currentExprs = getExprs();
        // We make a copy so it doesn't get modified later
        if (currentExprs != null) {
            // An array clone is shallow: the undo value gets its own array, but the ExprNode
            // objects in it are shared with the live element.
            currentExprs = (ExprNode[]) currentExprs.clone();
        }
        action.setOldValue(currentExprs);

        action.setTargetNode(this);
        cAction.add(action);

        // Each child adds its own revert action after its parent's, using the same composite, so a
        // single undo covers the whole subtree.
        if (doChildren) {
            int len = getReadOnlyChildCount();
            for (int i = 0; i < len; i++) {
                MapElemNode child = (MapElemNode) getReadOnlyChildAt(i);
                child.createRevertAction(tree, cAction, doChildren);
            }
        }
    }

    public boolean allowsRecursiveExpand() {
    	// Expanding is allowed for recursive inheritance or when the children
    	// come from another node
        if (! isRecursiveInheritance() &&
        	_useChildrenOf == null) {
            return false;
        }
        return true;
    }

    public void uiExpandRecursive(IBaseTree tree) {
        TreeAction action = new TransformTreeAction(
            Messages.MapElemNode_ExpandRecursive,
            1033,
            tree,
            getEditor());
        action.setTargetNode(this);
        action.doAction();
    }

    public void uiRemoveRecursiveChildren(IBaseTree tree) {
        // Delete all the children of this node, then add the remove action
    	TreeActionComposite cAction =new TreeActionComposite(Messages.MapElemNode_RemoveRecursiveChildren, getEditor());

        List nodesToDelete = new ArrayList();
        nodesToDelete.addAll(childrenList());
        // The deletes are added to the composite before the remove action, so undoing them
        // restores the children after the remove action is undone.
        createAndRunDelete(tree, Messages.MapElemNode_RemoveRecursiveChildren, nodesToDelete, cAction);

        TreeAction action = new TransformTreeAction(
            Messages.MapElemNode_RemoveRecursiveChildren,
            1034,
            tree,
            getEditor());
        action.setTargetNode(this);
        cAction.add(action);
        cAction.doAction();
    }

    public boolean isUnrollOrSplitPossible() {
        // Only output elements qualify, and only when their maximum occurrence is above one or is
        // -1 (unbounded). For example, a max of 1 gives false, while 3 or -1 gives true.
        if (! isInput() && (getOccurMaxTimes() > 1 || getOccurMaxTimes() == -1)) {
            return true;
        }
        return false;
    }

    /**
     * Perform the unroll on an output node that has a maximum iteration count
     * greater than one or unbounded.
     *
     * @param tree
     */
    public void uiUnrollLoop(IBaseTree tree) {
        _log.debug("uiUnrollLoop");

        BaseNode parent = getParentBaseNode();
        int position = parent.getIndex(this);

        try {
			startCondValidateAllow();
	        // This is done as a paste of this node onto our parent
			parent.doPaste(tree, this, 26,
					position, null);


        }
        finally {
        	// This is in a finally block so every start call is paired with an end call, even when
        	// the paste throws.
        	endCondValidateAllow();
        }
    }

    public void uiSplitLoop(IBaseTree tree) {
        _log.debug("uiSplitLoop");

        BaseNode parent = getParentBaseNode();
        int position = parent.getIndex(this);

        try {
            startCondValidateAllow();
            // This is done as a paste of this node onto our parent
            parent.doPaste(tree, this, 42,
                position, null);
        }
        finally {
            endCondValidateAllow();
        }
    }

    /**
     * Delete all elems that are invalid
     */
    public void uiDeleteInvalidMapElems() {
        TreeActionComposite cAction =
            new TreeActionComposite(Messages.MapElemNode_DeleteInvalid,
                getEditor());
        doDeleteInvalidMapElems(cAction);
        // The composite runs only if something was queued, so a pass that finds nothing invalid
        // adds no undo step.
        if (cAction.getEdits().size() > 0) {
            cAction.doAction();
        }
    }

    protected void doDeleteInvalidMapElems(TreeActionComposite cAction)
    {
        // The walk continues into the children even when this element is queued for deletion.
        if (! isStructElemExists()) {
            uiDelete(cAction);
        }
        // Copy the children first, since the deletes may change the list
        List localList = new ArrayList();
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            MapElemNode child = (MapElemNode) getReadOnlyChildAt(i);
            localList.add(child);
        }

        int len1 = localList.size();
        for (int i = 0; i < len1; i++) {
            MapElemNode child = (MapElemNode) localList.get(i);
            child.doDeleteInvalidMapElems(cAction);
        }
    }

    /**
     * Moves the expression references of this element to the target element.
     */
    public void uiMoveExprRefs(MapElemNode targetNode) {
        if (targetNode == null) {
            return;
        }

        // 128 has neither the 0x10 nor the 0x20 bit set, so the default child selection applies.
        // Position -1 is passed to uiPaste as given.
        targetNode.uiPaste(this, -1, 128, null);
    }

    @Override
    public void doSelectionCut(IBaseTree tree, List selectedNodes)
    {
        // Cut is not allowed for every node type
        if (! getBaseTypeNode().isAllowCut()) {
            // The error is shown and the superclass cut never runs.
            getEditor().showError(new PasteException(com.valtano.base.Messages.BaseNodeImpl_CutNotAllowed),
            false);
            return;
        }

        super.doSelectionCut(tree, selectedNodes);
    }

    @Override
    protected Iterator doPasteGetChildren(int transferAction)
    {
        // Unroll (0x10) or split (0x20)
        if ((transferAction & 0x30) != 0)
        {
            // Unroll and split copy all children, not the default selection.
            return allChildren();
        }
        return super.doPasteGetChildren(transferAction);
    }

    protected void setupTopLevelPasteAction(TreeAction action, int transferAction)
    {
        // The unroll bit is tested first, so a value with both bits set is treated as an unroll.
        // The enclosing action must be a TreeActionComposite, or the cast fails.
        if ((transferAction & 0x10) != 0) {
            TreeActionComposite cAction = (TreeActionComposite)
            action.getEnclosingAction();
            cAction.setLabel(Messages.MapElemNode_UnrollLoop);
            action.setAction(1035);
        } else if ((transferAction & 0x20) != 0) {
            TreeActionComposite cAction = (TreeActionComposite)
            action.getEnclosingAction();
            cAction.setLabel(" " + Messages.MapElemNode_SplitLoops);
            action.setAction(1036);
        }
    }

    public void uiUnrollLoopQual(IBaseTree tree) {
        TreeAction action = new TransformTreeAction(
            Messages.MapElemNode_UnrollLoopWithQual,
            1037,
            tree,
            getEditor());
        action.setTargetNode(this);
        action.doAction();
    }

    @Override
    public boolean isRemoveExprAllowed()
    {
        // Expressions can be removed only on the output side.
        return ! isInput();
    }

    @Override
    protected void doRemoveExpr(TreeActionComposite cAction, int exprIndex)
    {
        // Removing an empty slot does nothing. Slot 6 cannot be removed while isDefaultValue() is
        // true.
        if (getExpr(exprIndex) == null) {
            return;
        }
        if (exprIndex == 6) {
            if (isDefaultValue()) {
                // If the expr is the default value, then we can't delete it
                return;
            }
        }
        super.doRemoveExpr(cAction, exprIndex);
    }

    @Override
    public void setExprModifiedFromInherited(int exprIndex, boolean argModified)
    {
        // setUsed is called only when the flag really changes, so repeated calls with the same
        // value do not call it again.
        if (isExprModifiedFromInherited(exprIndex) != argModified) {
            setUsed(argModified);
        }
        super.setExprModifiedFromInherited(exprIndex, argModified);
    }

    public void setupTreeRootForAdd(IBaseTree tree)
    {
        // Set the root of the tree to be our test case root
        tree.setRootNode(getOrCreateTestCaseRoot());
    }

    public TestCaseNode createTestCase(String name, String description,
        TreeActionComposite cAction)
    {
        // The root must exist before createChildNode, because it is used as the parent of the new
        // test case.
        getOrCreateTestCaseRoot();

        TreeAction action =
            getRuntime().getType(262).createChildNode(null, _testCaseRoot, name, 0);
        if (cAction != null) {
            cAction.add(action);
        }

        TestCaseNode testCase = (TestCaseNode) action.getNewNode();
        // Returns null if the new node is already marked deleted. With no composite, the action is
        // not recorded anywhere here.
        if (testCase.isDeleted()) {
            return null;
        }

        // The default name uses the 1-based position under the root. For example, a test case at
        // index 2 is named with the suffix 3.
        if (name == null && testCase.getName() == null) {
            name =
                Messages.MapElemNode_Test +
                    (testCase.getParentBaseNode().getIndex(testCase) + 1);
        }
        if (name != null) {
            testCase.setName(name);
        }
        if (description != null) {
            testCase.setDescription(description);
        }
        testCase.modified(0);

        return testCase;
    }

    public TestCaseNode getOrCreateTestCaseRoot() {
        // Created lazily, and bound to this element as the one it executes.
        if (_testCaseRoot == null) {
            // Create the root node
            _testCaseRoot = (TestCaseNode)
            findType(263).createNode();
            _testCaseRoot.setExecuteElem(this);
        }
        return _testCaseRoot;
    }

    public TestCaseNode getTestCaseRoot() {
        return _testCaseRoot;
    }

    public MapElemStreamingState getStreamingState() {
        Util.implementmeDie();
        return null;
    }

    public void setStreamingState(MapElemStreamingState streamingState) { }

    public void setCodegenSequence(int arg) { }

    public int getCodegenSequence() {
        Util.implementmeDie();
        return -1;
    }

    @Override
    public void postCloneFixup(BaseNode mapNode, int level)
    {
        // The clone is pointed at the map passed in before the superclass fixup runs.
        _mapNode = (MapNode) mapNode;
        super.postCloneFixup(mapNode, level);
    }

    @Override
    public Object cloneNode(int reason)
    {
        Object result = super.cloneNode(reason);
        ((MapElemNode) result).setIconType(-1);
        allocateUsedState();
        return result;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // Must match the version that doImportProperties expects; readers gate each property on
        // it.
        final int version = 8;
        context.exportVersion(200,
            version);
        context.exportPropBoolean(isInput(), "input");
        context.exportObject(_mapNode, "mapNode");
        context.exportObject(_testCaseRoot, "testCaseRoot");
        context.exportPropBoolean(isUnrolled(), "unrolled");
        context.exportPropBoolean(isSplit(), "split");
        context.exportPropBoolean(isRecursiveExpanded(), "recursiveExpanded");
        context.exportPropBoolean(isDifferentFromInherited(), "differentFromInherited");
        context.exportPropBoolean(isDefaultValue(), "defaultValue");
        context.exportPropBoolean(isRowElem(), "rowElem");
        context.exportPropBoolean(isStructElemExists(), "structElemExists");

        // Retained for backwards compatibility
        context.exportPropBoolean(false, "new");

        context.exportPropInt(getValueSetIndex(), "valueSetIndex");

        context.exportObject(_repRuntime, "repRuntime");

        context.exportPropBoolean(isRecursiveInheritance(), "recursiveInheritance");

        // Used count replaces the older "shown" property
        context.exportPropInt(_usedCount, "usedCount");

        // Children are only exported when some descendant is used
        setChildrenExported(isAnyDescendentUsed());

        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws
        IOException {
        // The version is kept in a field because doImportObjects runs after this method and uses
        // it to decide which objects exist in the stream.
        _version = context.importVersion(200,
            8);
        setInput(context.importPropBoolean("input"));

        super.doImportProperties(context);

        if (hasInheritsFrom()) {
            _inheritsFromUserName = getInheritsFrom().getUserName();
        }
        else {
            IFile file = context.importPropByRefAsFile("inheritsFrom");
            if (file != null) {
                _inheritsFromUserName =
                    BaseTypeNode.removeExtensionStatic(PathUtils.getLastComponent(file.getFullPath().toString()));
            }
        }

        // Before version 3 these four flags are not read and keep their current values.
        if (_version >= 3) {
            setSplit(context.importPropBoolean("split"));
            setUnrolled(context.importPropBoolean("unrolled"));
            setRecursiveExpanded(context.importPropBoolean("recursiveExpanded"));
            setDifferentFromInherited(context.importPropBoolean("differentFromInherited"));
        } else {
            // Older versions have no valid namespace index
            _namespaceIndex = -1;
        }

        if (_version >= 6) {
	        setDefaultValue(context.importPropBoolean("defaultValue"));
	        setRowElem(context.importPropBoolean("rowElem"));
	        setStructElemExists(context.importPropBoolean("structElemExists"));
	        setValueSetIndex(context.importPropInt("valueSetIndex"));
        }

        if (_version >= 7) {
	        setRecursiveInheritance(context.importPropBoolean("recursiveInheritance"));
        }

        // Older versions have the "shown" property instead of the used count
        if (_version >= 8) {
            _usedCount = context.importPropInt("usedCount");
        } else {
	        // Files older than version 5 have neither property, so every element is treated as
	        // used.
	        if (_version < 5) {
	        	setUsed(true);
	        } else {
	            int shown = context.importPropInt("shown");
	            // Only bits 1 and 4 of the old "shown" value count. For example, shown = 4 or 5
	            // marks the element used, and shown = 2 leaves it unused.
	            if ((shown & 5) != 0) {
	                setUsed(true);
	            }
	        }
        }
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {
        // Each object exists only from the version that introduced it: mapNode from 2,
        // testCaseRoot from 4, repRuntime from 6. Older files leave these fields unchanged.
        if (_version >= 2) {
            _mapNode = (MapNode) context.importObject("mapNode");
        }

        if (_version >= 4) {
            _testCaseRoot = (TestCaseNode)
            context.importObject("testCaseRoot");
        }

        if (_version >= 6) {
            _repRuntime = (RepRuntime) context.importObject("repRuntime");
        }

        super.doImportObjects(context);
    }

    public int compareTo(Object other) {
        // A null argument compares as greater, so nulls sort after nodes. Otherwise nodes are
        // ordered by toString, which is the ref prefix followed by the path.
        if (other == null) {
            return -1;
        } else {
            return toString().compareTo(((BaseNode) other).toString());
        }
    }

    @Override
    public String getIdentifyingPath() {

        // The path is relative to the map's path prefix for this side

        MapNode mapNode = getMapNode();
        BaseNode prefix = null;
        if (mapNode != null) {
            prefix = mapNode.getPathPrefix(isInput());
        }

        if (prefix == null) {
            return super.getIdentifyingPath();
        }

        // The cache is used only once a prefix exists. Without a prefix, the path comes from the
        // superclass on every call.
        if (_identifyingPath != null) {
            return _identifyingPath;
        }

        _identifyingPath = getPathToAncestor(prefix);
        return _identifyingPath;
    }

    public String getRefPrefix() {
        if (isInput()) {
            return ExprParser.INREF;
        } else {
            return ExprParser.OUTREF;
        }
    }

    @Override
    public String toString() {
        return getRefPrefix() + getIdentifyingPath();
    }

    /**
     * String which displays the current selection. This lists the map
     * since the list may contain elements from more than one map file.
     */
    public String listDisplayString() {
        if (getMapNode() == null) {
            return "<Unknown map (bug)> " + getIdentifyingPath();
        }
        return getMapNode().getIdentifyingPath() + " " + getIdentifyingPath();
    }

    @Override
    public String treeDisplayString()
    {
        ElemNode elemNode = _elemNode;
        if (elemNode != null) {

            // An element with no name shows as an empty string, even when a struct element is
            // attached.
            if (getName() == null) {
                return "";
            }

            String iterText = null;

            if (isUnrolled()) {
                iterText = " " + Messages.MapElemNode_Unrolled;
            }

            // Show the iteration text of the struct element
            if (! isRoot() && iterText == null) {
                // We didn't already set this
                iterText = elemNode.getIterText();
            }

            if (isSplit()) {
                iterText = iterText + " " + Messages.MapElemNode_Split;
            }

            String name = getQualifiedName(2, getName(), 0);

            String desc = elemNode.getDescription();
            // Unrolled or split elements show their own description when they have one.
            if (isUnrolledOrSplit() && getDescription() != null) {
                // If we've split the element we want to show the new description
                desc = getDescription();
            }

            // Two spaces separate the name and iteration text from the description.
            if (iterText == null) {
                if (desc != null) {
                    return name + "  " + desc;
                }
                return name;
            }
            else {
                if (desc != null) {
                    return name + iterText + "  " + desc;
                }
                return name + iterText;
            }
        }
        else {
            return super.treeDisplayString();
        }
    }

    public String borderDisplayString() {
        if (_elemNode != null) {
            return ".../" + _elemNode.getName();
        }
        else {
            // Without a struct element, this element's own name is shown.
            return ".../" + getName();
        }
    }

    /**
     * True if any expression of this element or of any child calls a JavaNode function. The search
     * stops at the first one found.
     */
    public boolean hasExternalJavaCalls() {

        ExprNode[] exprs = getExprs();
        if (exprs == null) {
            return false;
        }
        for (ExprNode expr : exprs) {
            if (expr != null && hasExternalJavaCalls(expr)) {
                return true;
            }
        }

        // Do all the children
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            if (((MapElemNode) getChildAt(i)).hasExternalJavaCalls()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches the expression tree depth first, starting with the function of this expression
     * itself.
     */
    private boolean hasExternalJavaCalls(ExprNode exprNode) {
        FuncNode func = exprNode.getFunc();
        if (func instanceof JavaNode) {
            return true;
        }

        int len = exprNode.getChildCount();
        for (int i = 0; i < len; i++) {
            if (hasExternalJavaCalls((ExprNode) exprNode.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDelete(BaseNode parent, TreeActionCommon action)
    {
        // A null parent means a root element, which the map node refers to directly.
        if (parent == null) {
            // If we're a root element, we need to deal with the links to us
            // from the root of the map
            MapNode mapNode = getMapNode();

            // Output expressions depend on the input, so they are removed before the input link is
            // cleared.
            if (this.equals(mapNode.getInputMapElem())) {
                // The output expressions depend on the input, so remove them
                if (mapNode.getOutputMapElem() != null) {
                    mapNode.getOutputMapElem().uiRemoveExprsWithChildren();
                }
                mapNode.setInputMapElem(null);
            }

            if (this.equals(mapNode.getOutputMapElem())) {
                mapNode.setOutputMapElem(null);
            }
        }

        super.afterDelete(parent, action);
    }

}
