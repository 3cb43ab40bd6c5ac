package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.IBaseTree;
import com.valtano.base.InvalidNameException;
import com.valtano.base.PasteException;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.TreePath;
import com.valtano.transform.DesignException;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.map.StandardMapNodeImpl;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.runtime.StatusItemInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the nodes that hold expressions (map and struct elements, functions). The expressions
 * are kept as parsed trees; a text that could not be parsed yet (import, default values) is kept
 * until {@link #parseExprTreesAfterImport} parses it. The names of the expressions are registered
 * per class with {@link #setExprText(Class, int, String[])}.
 */
public abstract class ExprHolderNodeImpl extends BaseNodeImpl implements ExprHolderNode
{
    private static final Logger _log = LoggerFactory.getLogger(ExprHolderNodeImpl.class);

    public static final Iterator EMPTY_ITERATOR = Collections.emptyIterator();

    /** Above the versions whose expressions ExprParser and the functions still convert (up to 12) */
    private static final int CURRENT_VERSION = 13;

    /** Kind 0: stored names, 1: display names, 2: descriptions; per holder class. */
    private static final Map<Class<?>, String[][]> _exprTextsByClass = new HashMap<>();

    /** Set by tests to log each modification of an element */
    public static boolean _testLogModified;

    protected ExprNode[] _exprs;
    protected String[] _unparsedTexts;
    protected int[] _exprCounts;
    protected int _exprModifiedFromInherited;
    private boolean _childrenExported = true;
    /** Read by the import for parsing the saved texts; current for expressions made after */
    private int _exprHolderVersion = CURRENT_VERSION;

    /** A holder and the index of an expression whose tree needs a fixup pass */
    public static class ExprFixupInfo
    {
        public ExprHolderNode _exprHolder;
        public int _exprIndex;

        public ExprFixupInfo(ExprHolderNode exprHolder, int exprIndex)
        {
            _exprHolder = exprHolder;
            _exprIndex = exprIndex;
        }
    }

    /** State passed down the expression trees by {@link ExprNode#fixupExprTree} */
    public static class FixupContext
    {
        public ExecutionStatusImpl _results;
        public int _userData;
    }

    public ExprHolderNodeImpl(BaseTypeNode type)
    {
        super(type);
        int count = getExprNames().length;
        _exprs = new ExprNode[count];
        _unparsedTexts = new String[count];
        _exprCounts = new int[count];
    }

    /**
     * Registers the expression texts of a holder class: kind 0 the stored names, 1 the display
     * names, 2 the descriptions.
     */
    public static void setExprText(Class<?> holderClass, int kind, String[] texts)
    {
        synchronized (_exprTextsByClass)
        {
            _exprTextsByClass.computeIfAbsent(holderClass, c -> new String[3][])[kind] = texts;
        }
    }

    private String[] getExprTextsOfKind(int kind)
    {
        synchronized (_exprTextsByClass)
        {
            for (Class<?> c = getClass(); c != null; c = c.getSuperclass())
            {
                String[][] texts = _exprTextsByClass.get(c);
                if (texts != null && texts[kind] != null)
                    return texts[kind];
            }
        }
        return new String[0];
    }

    @Override
    public String[] getExprNames()
    {
        return getExprTextsOfKind(0);
    }

    @Override
    public String[] getExprDisplayNames()
    {
        return getExprTextsOfKind(1);
    }

    @Override
    public String[] getExprDisplayDescriptions()
    {
        return getExprTextsOfKind(2);
    }

    @Override
    public int getExprIndex(String exprName)
    {
        return Arrays.asList(getExprNames()).indexOf(exprName);
    }

    @Override
    public int getExprDataType(int exprIndex)
    {
        return 0;
    }

    @Override
    public int getExprHolderVersion()
    {
        return _exprHolderVersion;
    }

    @Override
    public int getExprCount()
    {
        return _exprs.length;
    }

    @Override
    public ExprNode getExpr(int exprIndex)
    {
        return _exprs[exprIndex];
    }

    @Override
    public ExprNode[] getExprs()
    {
        return _exprs;
    }

    @Override
    public void setExprs(ExprNode[] exprs)
    {
        for (int i = 0; i < _exprs.length; i++)
            setExpr(i, exprs != null && i < exprs.length ? exprs[i] : null);
    }

    @Override
    public void setExpr(int exprIndex, ExprNode expr)
    {
        setExprInternal(exprIndex, expr);
        exprModified(exprIndex);
    }

    /** Stores the tree without marking the node modified */
    protected void setExprInternal(int exprIndex, ExprNode expr)
    {
        // An expression set or removed counts on this holder and each one above it
        if ((_exprs[exprIndex] == null) != (expr == null))
            countExprWithParents(exprIndex, expr != null ? 1 : -1);
        _exprs[exprIndex] = expr;
        _unparsedTexts[exprIndex] = null;
        if (expr != null)
            expr.setEnclosing(this, exprIndex);
    }

    /** Resets all expressions to empty */
    public void resetExprs()
    {
        for (int i = 0; i < _exprs.length; i++)
            setExprInternal(i, null);
        _exprModifiedFromInherited = 0;
    }

    @Override
    public void exprModified(int exprIndex)
    {
        modified(0);
        treeCellModified();
    }

    @Override
    public void setExprText(int exprIndex, String text) throws ExprParseException
    {
        setExprText(exprIndex, text, false);
    }

    @Override
    public void setExprText(int exprIndex, String text, boolean forceParse) throws ExprParseException
    {
        if (!forceParse && _exprs[exprIndex] != null && Objects.equals(text, getExprText(exprIndex)))
            return;
        setExprTextDirect(exprIndex, text);
    }

    @Override
    public void setExprTextDirect(int exprIndex, String text) throws ExprParseException
    {
        if (text == null || text.trim().length() == 0)
        {
            setExpr(exprIndex, null);
            return;
        }
        // The parse puts a reference in as the whole expression, so the old one goes first;
        // it is put back if the text does not parse
        ExprNode oldExpr = _exprs[exprIndex];
        String oldText = _unparsedTexts[exprIndex];
        setExprInternal(exprIndex, null);
        ExprNode expr;
        try
        {
            expr = ExprParser.parseIntoExprHolder(getMainNode(), this, exprIndex, text,
                                                  (TreeActionComposite)null);
        }
        catch (ExprParseException e)
        {
            setExprInternal(exprIndex, oldExpr);
            _unparsedTexts[exprIndex] = oldText;
            throw e;
        }
        setExpr(exprIndex, expr);
    }

    /** Keeps the text unparsed until {@link #parseExpr} runs (no main node yet, or import) */
    public void setExprTextInternal(int exprIndex, String text)
    {
        // Counted again when the text is parsed
        if (_exprs[exprIndex] != null)
            countExprWithParents(exprIndex, -1);
        _exprs[exprIndex] = null;
        _unparsedTexts[exprIndex] = text;
    }

    @Override
    public String getExprText(int exprIndex)
    {
        ExprNode expr = _exprs[exprIndex];
        if (expr != null)
            return expr.getExportText();
        return _unparsedTexts[exprIndex];
    }

    /** The text used when comparing with another holder; options as in isExprSameAsOther */
    protected String getExprText(int exprIndex, int options)
    {
        return getExprText(exprIndex);
    }

    /** The text of the parent's expression used when comparing with the parent */
    protected String getExprParentText(int exprIndex, ExprHolderNode parent, int options)
    {
        if (parent instanceof ExprHolderNodeImpl)
            return ((ExprHolderNodeImpl)parent).getExprText(exprIndex, options);
        return parent.getExprText(exprIndex);
    }

    public String[] getExprTexts()
    {
        String[] texts = new String[_exprs.length];
        for (int i = 0; i < texts.length; i++)
            texts[i] = getExprText(i);
        return texts;
    }

    /** True if the texts are those of this holder's expressions now */
    public boolean compareExprTexts(String[] texts)
    {
        return Arrays.equals(texts, getExprTexts());
    }

    @Override
    public void invalidateExprText(int exprIndex, boolean forceIntoChildren)
    {
        if (_exprs[exprIndex] != null)
            _exprs[exprIndex].treeCellModified();
        if (forceIntoChildren)
        {
            for (Object child : getChildren())
            {
                if (child instanceof ExprHolderNode)
                    ((ExprHolderNode)child).invalidateExprText(exprIndex, true);
            }
        }
    }

    /** Parses the stored text of an expression; failures go to the results, or are thrown */
    public void parseExpr(int exprIndex, ExecutionStatusInternal results, int resultError)
    {
        String text = _unparsedTexts[exprIndex];
        if (text == null)
            return;
        // An io function added by the parse asks for this expression again: it is not parsed twice
        _unparsedTexts[exprIndex] = null;
        try
        {
            ExprNode expr = results == null
                ? ExprParser.parseIntoExprHolder(getMainNode(), this, exprIndex, text, (TreeActionComposite)null)
                : ExprParser.parseIntoExprHolder(getMainNode(), this, exprIndex, text, results);
            setExprInternal(exprIndex, expr);
        }
        catch (ExprParseException e)
        {
            if (results == null)
                throw new IllegalStateException(e);
            recordExprParseException(text, exprIndex, resultError, e, results);
        }
    }

    /** Adds an error for an expression text that does not parse */
    public void recordExprParseException(String text, int exprIndex, int resultError, ExprParseException e,
                                         ExecutionStatusInternal results)
    {
        _log.debug("Expression '" + text + "' (" + exprIndex + ") of " + this + " does not parse", e);
        StatusItemInternal item = (StatusItemInternal)results.addItem(4, resultError == 0 ? 106 : resultError, e);
        item.addNode(this);
        setExprTextInternal(exprIndex, text);
    }

    /** Parses the texts read by the import, in this node and below */
    public void parseExprTreesAfterImport(ExecutionStatusInternal results, IProgressMonitor pm, int resultError)
    {
        for (int i = 0; i < _exprs.length; i++)
        {
            if (_exprs[i] == null && _unparsedTexts[i] != null)
                parseExpr(i, results, resultError);
        }
        // The saved texts are converted now; expressions made from here on are current
        _exprHolderVersion = CURRENT_VERSION;
        parseExprTreesAfterImportChildren(results, resultError);
    }

    protected void parseExprTreesAfterImportChildren(ExecutionStatusInternal results, int resultError)
    {
        for (Object child : getChildren())
        {
            if (child instanceof ExprHolderNodeImpl)
                ((ExprHolderNodeImpl)child).parseExprTreesAfterImport(results, null, resultError);
        }
    }

    @Override
    public int getExprCount(int exprIndex)
    {
        return _exprCounts[exprIndex];
    }

    @Override
    public void setExprCount(int exprIndex, int newCount)
    {
        _exprCounts[exprIndex] = newCount;
    }

    @Override
    public void incrementExprCount(int exprIndex, int increment)
    {
        _exprCounts[exprIndex] += increment;
    }

    /** The copy holds copies of the expression trees and counts of its own, not those of this holder */
    @Override
    public Object cloneNoChildren(int reason)
    {
        ExprHolderNodeImpl node = (ExprHolderNodeImpl)super.cloneNoChildren(reason);
        node._exprs = new ExprNode[_exprs.length];
        node._unparsedTexts = _unparsedTexts.clone();
        node._exprCounts = _exprCounts.clone();
        for (int i = 0; i < _exprs.length; i++)
        {
            if (_exprs[i] != null)
            {
                node._exprs[i] = (ExprNode)_exprs[i].cloneTree(reason);
                node._exprs[i].setEnclosing(node, i);
            }
        }
        return node;
    }

    /** Adds increment to the count of the expression on this holder and each holder above it */
    private void countExprWithParents(int exprIndex, int increment)
    {
        for (BaseNode p = this; p instanceof ExprHolderNodeImpl; p = p.getParentBaseNode())
            ((ExprHolderNodeImpl)p).incrementExprCount(exprIndex, increment);
    }

    @Override
    public ExprNode findExprWithHandle(String exprHandle)
    {
        for (ExprNode expr : _exprs)
        {
            ExprNode found = expr != null ? expr.findHandle(exprHandle) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    @Override
    public boolean isExprModifiedFromInherited(int exprIndex)
    {
        return (_exprModifiedFromInherited & (1 << exprIndex)) != 0;
    }

    @Override
    public void setExprModifiedFromInherited(int exprIndex, boolean modifiedFromInherited)
    {
        if (modifiedFromInherited)
            _exprModifiedFromInherited |= 1 << exprIndex;
        else
            _exprModifiedFromInherited &= ~(1 << exprIndex);
    }

    @Override
    public boolean isExprSameAsOther(int exprIndex, ExprHolderNode other, int comparisonType)
    {
        if (other instanceof ExprHolderNodeImpl && !((ExprHolderNodeImpl)other).isExprAllowed(exprIndex, ALLOWED_TO_BE_SPECIFIED)
            && !isExprAllowed(exprIndex, ALLOWED_TO_BE_SPECIFIED))
            return true;
        return isExprSameAsOtherNoAllowedCheck(exprIndex, other, comparisonType);
    }

    /**
     * Compares the texts; comparisonType is made of IS_SAME_USE_ONLY_TEXT, IS_SAME_USE_PARENT_MAP
     * (other is the parent) and IS_SAME_USE_REVERSE_MAP (passed on as option 4).
     */
    public boolean isExprSameAsOtherNoAllowedCheck(int exprIndex, ExprHolderNode other, int comparisonType)
    {
        int options = comparisonType & IS_SAME_USE_REVERSE_MAP;
        String mine = getExprText(exprIndex, options);
        String others = (comparisonType & IS_SAME_USE_PARENT_MAP) != 0
            ? getExprParentText(exprIndex, other, options)
            : other instanceof ExprHolderNodeImpl
                ? ((ExprHolderNodeImpl)other).getExprText(exprIndex, options)
                : other.getExprText(exprIndex);
        return Objects.equals(mine, others);
    }

    /**
     * Makes the expression the same as other's; the expression goes on the fixup list so its tree
     * is fixed up once the whole tree is aligned.
     */
    protected void alignExprWithOther(int exprInd, ExprHolderNode other, List<ExprFixupInfo> fixupList)
    {
        String text = other.getExprText(exprInd);
        if (Objects.equals(text, getExprText(exprInd)))
            return;
        try
        {
            setExprTextDirect(exprInd, text);
        }
        catch (ExprParseException e)
        {
            // References that are not there yet get resolved on the later parse
            setExprTextInternal(exprInd, text);
        }
        if (text != null && fixupList != null)
            fixupList.add(new ExprFixupInfo(this, exprInd));
    }

    /** Runs the fixup pass on the expression trees of this holder */
    public void fixupExprTrees(StandardMapNodeImpl.FixupContext context)
    {
        for (ExprNode expr : _exprs)
        {
            if (expr != null)
                expr.fixupExprTree(context);
        }
    }

    @Override
    public boolean hasExprWithChildren(int exprIndex)
    {
        if (_exprs[exprIndex] != null)
            return true;
        for (Object child : getChildren())
        {
            if (child instanceof ExprHolderNode && ((ExprHolderNode)child).hasExprWithChildren(exprIndex))
                return true;
        }
        return false;
    }

    @Override
    public boolean checkIfAny(int exprIndex)
    {
        return hasExprWithChildren(exprIndex);
    }

    @Override
    public void deleteExprTree(TreeActionCommon tda, int exprIndex)
    {
        ExprNode expr = _exprs[exprIndex];
        if (expr != null)
            expr.beforeDelete(tda);
        setExprInternal(exprIndex, null);
        if (expr != null)
            expr.afterDelete(this, tda);
        exprModified(exprIndex);
    }

    /** Removes one expression; subclasses refuse some */
    protected void doRemoveExpr(TreeActionComposite cAction, int exprIndex)
    {
        if (_exprs[exprIndex] != null || _unparsedTexts[exprIndex] != null)
            deleteExprTree(cAction, exprIndex);
    }

    @Override
    public void uiRemoveExprs(int exprIndex)
    {
        doRemoveExpr(null, exprIndex);
    }

    @Override
    public void uiRemoveExprsWithChildren()
    {
        uiRemoveExprsWithChildren((TreeActionComposite)null);
    }

    @Override
    public void uiRemoveExprsWithChildren(List<ExprHolderNode> elems)
    {
        for (ExprHolderNode elem : elems)
            elem.uiRemoveExprsWithChildren();
    }

    @Override
    public void uiRemoveExprsWithChildren(List<ExprHolderNode> elems, int exprIndex)
    {
        for (ExprHolderNode elem : elems)
            elem.uiRemoveExprsWithChildren((TreeActionComposite)null, exprIndex);
    }

    @Override
    public void uiRemoveExprsWithChildren(TreeActionComposite treeAction)
    {
        uiRemoveExprsWithChildren(treeAction, -1);
    }

    /** exprIndex -1 removes all the expressions */
    @Override
    public void uiRemoveExprsWithChildren(TreeActionComposite treeAction, int exprIndex)
    {
        for (int i = 0; i < _exprs.length; i++)
        {
            if (exprIndex == -1 || exprIndex == i)
                doRemoveExpr(treeAction, i);
        }
        for (Object child : getChildren())
        {
            if (child instanceof ExprHolderNode)
                ((ExprHolderNode)child).uiRemoveExprsWithChildren(treeAction, exprIndex);
        }
    }

    @Override
    public void validateExprTrees(ValidateExprTreesContext context)
    {
        doValidateExprTrees(context);
        for (Object child : getChildren())
        {
            if (child instanceof ExprHolderNode)
                ((ExprHolderNode)child).validateExprTrees(context);
        }
    }

    /** Validates this holder's own trees */
    protected void doValidateExprTrees(ValidateExprTreesContext context)
    {
        for (int i = 0; i < _exprs.length; i++)
        {
            if (_exprs[i] != null)
            {
                _exprs[i].validateTree(context._results, context._userData);
                validateExprSubclass(i, context);
                // The root's own i/o expression replaces the default one
                if (i == ElemNode.IO_EXPR && isRoot())
                    setMainNodeNeedsRootIoExpr(false);
            }
        }
    }

    /** Called for each validated expression */
    protected void validateExprSubclass(int exprInd, ValidateExprTreesContext context)
    {
    }

    /** A reference to the node, or without one (null) an invalid reference keeping the text */
    @Override
    public ExprRefCommonNode createElemRef(ExprHolderNode referenced, String invalidText)
    {
        ExprRefCommonNode ref = (ExprRefCommonNode)getElemRefType().createNode();
        if (referenced != null)
            ref.setReferencedNode(referenced);
        else
            ref._invalidText = invalidText;
        return ref;
    }

    /**
     * Puts a reference to the node (or an invalid one with the text) at the start of the
     * expression of the index: as the whole expression when there is none yet.
     */
    @Override
    public ExprNode pasteAsElemRef(RuntimeElemNode pasteRefNode, IBaseTree tree, int exprIndex, int position,
                                   int transferAction, String invalidText, TreeActionComposite action)
        throws DesignException
    {
        ExprNode expr = getExpr(exprIndex);
        if (expr != null)
            return expr.pasteAsElemRef(pasteRefNode, tree, position, invalidText, action);
        ExprRefCommonNode ref = createElemRef(pasteRefNode, invalidText);
        setExpr(exprIndex, ref);
        // As a paste action would: an output's reference marks the input element used
        ref.created(action);
        return ref;
    }

    /** A function dropped on an (empty) expression of this holder becomes that expression */
    @Override
    public void doAction(TreeAction action)
    {
        if (action.getAction() == TransformTreeActions.DROP_FUNC)
            ExprNode.processDropFuncAction(action, this);
        else
            super.doAction(action);
    }

    @Override
    public void undoAction(TreeAction action)
    {
        if (action.getAction() == TransformTreeActions.DROP_FUNC)
            setExpr(((TransformTreeAction)action).getExprIndex(), null);
        else
            super.undoAction(action);
    }

    /** An expression pasted on the holder becomes its expression of the action's source tree number */
    @Override
    protected void doActionPaste(TreeAction action)
    {
        if (!(action.getSourceNode() instanceof ExprNode))
        {
            super.doActionPaste(action);
            return;
        }
        setExpr(action.getSourceTreeNumber(), (ExprNode)action.getSourceNode());
        action.setNewNode(action.getSourceNode());
    }

    @Override
    protected void undoActionPaste(TreeAction action)
    {
        if (action.getNewNode() instanceof ExprNode && getExpr(action.getSourceTreeNumber()) == action.getNewNode())
            setExpr(action.getSourceTreeNumber(), null);
        else
            super.undoActionPaste(action);
    }

    /**
     * Prepares the copy of a value element dropped on an expression: a General/Constant
     * expression holding the value (the element's name) becomes the action's new node. On redo
     * the expression made the first time is kept.
     */
    public static TransformTreeAction setupActionForValueCopy(TransformTreeAction action, ElemNode valueElem)
    {
        if (action.getNewNode() == null)
        {
            FuncNode constFunc = ((RuntimeEngineInternal)valueElem.getRuntime()).findFunc("General/Constant"); //$NON-NLS-1$
            ExprNode expr = (ExprNode)constFunc.findType(NodeTypeNumbers.EXPR).createNode();
            expr.setFromFunc(constFunc);
            expr.setUserPropDescs(constFunc.getExprUserProps());
            ((ConstNode)expr.getFunc()).setValue(valueElem.getName());
            action.setNewNode(expr);
        }
        return action;
    }

    @Override
    public void beforeSave()
    {
        for (ExprNode expr : _exprs)
        {
            if (expr != null)
                expr.saveExprs();
        }
    }

    /** An IO function was added to one of the expressions */
    public void handleAddedIoExpr(IoNode ioNode)
    {
        modified(0);
    }

    /** Wraps a paste failure with the holder it came from */
    public PasteException makePasteExceptionContext(ExprHolderNode source, PasteException ex)
    {
        PasteException pe = new PasteException(source.getIdentifyingPath() + ": " + ex.getMessage());
        pe.initCause(ex);
        return pe;
    }

    /** Default: any paste source may copy into this holder */
    protected boolean mayProcessCopy()
    {
        return true;
    }

    protected void beforeProcessCopyFrom()
    {
    }

    protected void afterProcessCopyFrom()
    {
    }

    /**
     * Copies the expressions of source into this holder and returns true if the children were
     * handled as well.
     */
    protected boolean processCopyFromSubtreeSubclass(TreeActionComposite compAction, ExprHolderNode source,
                                                     int transferAction, int depth, Object context)
        throws DesignException
    {
        for (int i = 0; i < _exprs.length && i < source.getExprCount(); i++)
        {
            if (isExprAllowed(i, ALLOWED_TO_BE_SPECIFIED) && !isExprSameAsOther(i, source, IS_SAME_USE_ONLY_TEXT))
                alignExprWithOther(i, source, null);
        }
        return false;
    }

    /** Copies the expressions of the source subtree into this one */
    public void processCopyFromSubtree(TreeActionComposite compAction, ExprHolderNode source, int transferAction,
                                       int depth, Object context)
    {
        if (!mayProcessCopy())
            return;
        beforeProcessCopyFrom();
        try
        {
            processCopyFromSubtreeSubclass(compAction, source, transferAction, depth, context);
        }
        finally
        {
            afterProcessCopyFrom();
        }
    }

    /** The children a paste visits */
    protected Iterator doPasteGetChildren(int transferAction)
    {
        return children();
    }

    /** Cut of the selected nodes: removes them */
    public void doSelectionCut(IBaseTree tree, List selectedNodes)
    {
        for (Object node : selectedNodes)
            ((BaseNode)node).uiDelete();
    }

    public void setChildrenExported(boolean exported)
    {
        _childrenExported = exported;
    }

    public boolean isChildrenExported()
    {
        return _childrenExported;
    }

    public Object[] childrenArray()
    {
        return getChildren();
    }

    public Iterator childrenNoExpandCheck()
    {
        return children();
    }

    /** All children, including the ones not shown; the same as the children here */
    public Iterator allChildren()
    {
        return children();
    }

    public Object[] allChildrenArray()
    {
        return childrenArray();
    }

    public String getChildNameAt(int index)
    {
        return getChildAt(index).getName();
    }

    /** The index of this node among the siblings of the same name, from 1 */
    public int getNodeNameIndex()
    {
        BaseNode parent = getParentBaseNode();
        if (parent == null)
            return 1;
        int index = 0;
        for (int i = 0, len = parent.getChildCount(); i < len; i++)
        {
            BaseNode sibling = parent.getChildAt(i);
            if (Objects.equals(sibling.getName(), getName()))
                index++;
            if (sibling == this)
                break;
        }
        return index;
    }

    public int getNodeNameIndexUsingComparator()
    {
        return getNodeNameIndex();
    }

    public boolean hasMultipleWithSameName()
    {
        BaseNode parent = getParentBaseNode();
        if (parent == null)
            return false;
        int count = 0;
        for (int i = 0, len = parent.getChildCount(); i < len; i++)
        {
            if (Objects.equals(parent.getChildAt(i).getName(), getName()) && ++count > 1)
                return true;
        }
        return false;
    }

    /** Depth below the root, the root being 0 */
    public int getLevel()
    {
        int level = 0;
        for (BaseNode p = getParentBaseNode(); p instanceof ExprHolderNodeImpl; p = p.getParentBaseNode())
            level++;
        return level;
    }

    /** Number of levels of this subtree, 1 for a leaf */
    public int getMaxDepth()
    {
        int max = 0;
        for (Object child : getChildren())
        {
            if (child instanceof ExprHolderNodeImpl)
                max = Math.max(max, ((ExprHolderNodeImpl)child).getMaxDepth());
        }
        return max + 1;
    }

    /** True if this node or one below has a description */
    public boolean hasDescriptions()
    {
        String desc = getDescription();
        if (desc != null && desc.length() > 0)
            return true;
        for (Object child : getChildren())
        {
            if (child instanceof ExprHolderNodeImpl && ((ExprHolderNodeImpl)child).hasDescriptions())
                return true;
        }
        return false;
    }

    /** The nearest node that is an ancestor of both (or one of them) */
    public TreePath getTreePathToRoot()
    {
        return getTreePathToAncestor(null);
    }

    /** The path from below ancestor (excluded; null: from the root) down to this node */
    public TreePath getTreePathToAncestor(BaseNode ancestor)
    {
        return getTreePathToAncestor(ancestor, null);
    }

    /** As above */
    public TreePath getTreePathToAncestor(BaseNode ancestor, Object unused)
    {
        List<BaseNode> nodes = new ArrayList<>();
        BaseNode node = this;
        for (; node != null && node != ancestor; node = node.getParentBaseNode())
            nodes.add(0, node);
        return new TreePath(nodes.toArray(new BaseNode[0]), 0, nodes.size());
    }

    /**
     * Name with the namespace prefix; options 2 asks for the prefix of this element's namespace
     * (the name is returned as it is when there is none).
     */
    public String getQualifiedName(int options, String name, int flags)
    {
        return getQualifiedName(name, -1);
    }

    /**
     * The name for an XPath step; an element that is qualified (qualifyingIndex, its index among
     * the qualified elements, not negative) gets its position among the same-named siblings.
     */
    public String getQualifiedName(String name, int qualifyingIndex)
    {
        return qualifyingIndex < 0 ? name : name + '[' + getNodeNameIndex() + ']';
    }

    public String getNamespaceUri()
    {
        return null;
    }

    public BaseTypeNode getNodeTypeAfterPaste(IBaseTree targetTree, BaseNode targetNode)
    {
        return getBaseTypeNode();
    }

    // Defaults for holders that do not say otherwise (structure elements, functions): every
    // expression slot is allowed, they are on the input side (map elements answer their own side)
    // and need no extra processing on paste or map to constant.

    public boolean isInput()
    {
        return true;
    }

    public boolean isExprAllowed(int exprIndex, int mustFlag)
    {
        return exprIndex >= 0 && exprIndex < getExprCount();
    }

    public boolean isExprAllowedForUi(int exprIndex)
    {
        return isExprAllowed(exprIndex, 0);
    }

    public boolean isRemoveExprAllowed()
    {
        return true;
    }

    public int getExprWeight(int exprIndex)
    {
        return 0;
    }

    public void uiMapToConst(IBaseTree tree)
    {
    }

    public void uiPasteExprs(IBaseTree tree)
    {
    }

    /** The node type of references to this holder; holders that can be referenced override it */
    public BaseTypeNode getElemRefType()
    {
        return null;
    }

    /** The holder this one inherits its expressions from; none by default */
    public ExprHolderNode getInheritedExprHolder()
    {
        return null;
    }

    /** Check of the depth in a tree comparison; true to go on below this node (maxDepth -1: no limit) */
    public boolean checkDepth(CompareTreesContext context, int currentDepth, int maxDepth)
    {
        return maxDepth < 0 || currentDepth < maxDepth;
    }

    // Hooks of TransformCompareTreesContext; this node is the original, or the derived one for
    // the derived* hooks. The defaults change nothing.

    /** The original whose children are compared with the derived node's, or null not to open */
    public BaseNode checkOrigBeforeOpen(CompareTreesContext context, BaseNode derivedNode)
    {
        return this;
    }

    /** The original parent to find this derived node's original in */
    public BaseNode derivedBeforeCompare(CompareTreesContext context, BaseNode origParent)
    {
        return origParent;
    }

    /** This derived node has no original; true if it removed itself */
    public boolean derivedMissingOrig(CompareTreesContext context)
    {
        return false;
    }

    /** This original has no derived node; true if one is to be made by origMakeDerived */
    public boolean origMissingDerived(BaseNode derivedParent, CompareTreesContext context)
    {
        return false;
    }

    public BaseNode origMakeDerived(BaseNode derivedParent, CompareTreesContext context)
    {
        return null;
    }

    /** The children of this original and its derived node have been compared */
    public void subTreeFinished(CompareTreesContext context, BaseNode derivedNode, int depth, boolean allAdded,
        boolean newNode)
    {
    }

    /** True if this node has the same identity as otherNode in a derived tree */
    public boolean isIdEqualToDerived(BaseNode otherNode, CompareTreesContext context)
    {
        return Objects.equals(getName(), otherNode.getName());
    }

    protected void checkForEmptyName(String newName) throws InvalidNameException
    {
        if (newName == null || newName.trim().length() == 0)
            throw new InvalidNameException(com.valtano.transform.struct.Messages.ElemNode_NameEmpty, 4);
    }

    /** The value of a property given as a string, converted to type */
    protected Object propValueFromString(String propName, Class type, String value)
    {
        if (value == null || type == String.class)
            return value;
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(value.trim());
        if (type == boolean.class || type == Boolean.class)
            return Boolean.valueOf(value.trim());
        if (type == long.class || type == Long.class)
            return Long.valueOf(value.trim());
        return value;
    }

    public boolean isCopyUtilityNeeded()
    {
        return false;
    }

    public boolean isDisableExprValidation()
    {
        return false;
    }

    protected boolean isExprReparseAllowed()
    {
        return true;
    }

    public boolean isDeprecated()
    {
        return false;
    }

    /** Sets whether the main node needs a root IO expression */
    protected void setMainNodeNeedsRootIoExpr(boolean needs)
    {
    }

    @Override
    public void doExport(com.valtano.base.ImportExportContext context) throws java.io.IOException
    {
        context.exportVersion(1, CURRENT_VERSION);
        String[] names = getExprNames();
        for (int i = 0; i < _exprs.length; i++)
        {
            context.exportString(getExprText(i), names[i]);
            context.exportPropBoolean(isExprModifiedFromInherited(i), names[i] + "Modified");
        }
        super.doExport(context);
    }

    @Override
    public void doImportProperties(com.valtano.base.ImportExportContext context) throws java.io.IOException
    {
        _exprHolderVersion = context.importVersion(1, CURRENT_VERSION);
        String[] names = getExprNames();
        for (int i = 0; i < _exprs.length; i++)
            setExprModifiedFromInherited(i, context.importPropBoolean(names[i] + "Modified"));
        super.doImportProperties(context);
    }

    /** The texts are kept and parsed by parseExprTreesAfterImport, once the referenced nodes exist */
    @Override
    public void doImportObjects(com.valtano.base.ImportExportContext context) throws java.io.IOException
    {
        String[] names = getExprNames();
        for (int i = 0; i < _exprs.length; i++)
            setExprTextInternal(i, context.importString(names[i]));
        super.doImportObjects(context);
    }
}
