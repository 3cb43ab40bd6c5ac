/*
 * Builds the shared argument layout and lookup logic for loop functions. The constructor creates
 * up to four standard arguments plus any a subclass adds, and records each one's position in an
 * index field that the get*Arg accessors later pass to getArgValue. Protected is*Param hooks
 * decide which standard arguments exist, and addSubclassArgs inserts subclass arguments right
 * after the input map element. The Contexts argument holds loop-context expressions, and the
 * methods that resolve the looped-over map element follow IterContextNestedNode contexts from an
 * iteration to the one it wraps. getElemRef underlies every map-element lookup and must be
 * overridden by subclasses that have no input map element argument.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.transform.Compatibility;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.expr.ExprAllowsPaste;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.map.MapElemNode;
import com.valtano.util.Util;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A for-each loop, i.e. iteration.
 */
public abstract class IterNodeImpl
    extends FuncNodeImpl
    implements UseIterCodeGen, IterNode
{
    private final static Logger _log = LoggerFactory.getLogger(IterNodeImpl.class);

    /**
     * Arg numbers.
     */
    protected int _argInputMapElem;

    /**
     * Position of the Sort Keys argument. Like the other index fields, it keeps its default of 0
     * when its argument is not created, so its getter would then read argument 0.
     */
    protected int _argSortKeys;

    protected int _argFilters;

    /**
     * Position of the Contexts argument, used by findIterContextExpr, getContextsArg and
     * saveItersForReference.
     */
    protected int _argContexts;

    /**
     * Set to true by the constructor and changed only through setUseAsInputScope.
     */
    protected boolean _useAsInputScope;

    /** For codegen use only - indicates the "outer if" was emiited */
    protected boolean _outerIfEmitted;

    public IterNodeImpl()
    {
        this(null);
    }

    /**
     * Arguments are numbered by argNum in the order they are added, so positions depend on which
     * hooks return true. With all four standard arguments enabled and no subclass arguments, as in
     * IterRecursiveNode, they are 0, 1, 2 and 3. The hooks run from this constructor, before a
     * subclass's field initializers and constructor body, so overrides must not rely on subclass
     * instance state.
     */
    public IterNodeImpl(BaseTypeNode data)
    {
        super(data);

        // Subclass constructors replace this name after this constructor returns.
        setName("Iteration");
        setReturnType(ITER_RETURN_TYPE);
        _useAsInputScope = true;

        int argNum = 0;

        // When present, the input map element is always created first, so its index is 0.
        if (isInputMapElemParam()) {
            FuncArgNode.createArg(this, ARG_INPUT_MAP_ELEM, 268435560);
            _argInputMapElem = argNum++;
            // We are only allowed to select on input elements
            FuncArgNode funcArg = (FuncArgNode)getChildAt(_argInputMapElem);
            // IterRecursiveNode later relaxes this same argument to ExprNode.ELEM_ANY.
            funcArg.setAllowedMapElems(ExprNode.ELEM_ITER);
        }

        // Subclass arguments go here, after the input map element and before filter, sort keys and
        // contexts. The returned value continues the numbering.
        argNum = addSubclassArgs(argNum);

        if (isFilterParam()) {
            FuncArgNode.createArg(this,
                                  ARG_FILTERS,
                                  1,
                                  false,
                                  true);
            _argFilters = argNum++;
        }

        if (isSortKeysParam()) {
            FuncArgNode.createArg(this,
                                  ARG_SORT_KEYS,
                                  268435456,
                                  true,
                                  false);
            _argSortKeys = argNum++;
        }

        if (isContextsParam()) {
            // Runs when something is pasted into Contexts and throws PasteException unless the
            // pasted function is an IterContextNode.
            ExprAllowsPaste allowsPaste = new ExprAllowsPaste() {
                public void allowsExprPaste(IBaseTree tree,
                                            ExprNode target,
                                            BaseNodeImpl subTree,
                                            int action)
                    throws PasteException
                {
                    BaseNode pasteCandFunc = subTree;

                    // For an expression the check looks at its function; any other node is checked
                    // as itself.
                    if (subTree instanceof ExprNode) {
                        pasteCandFunc = ((ExprNode)subTree).getFunc();
                    }

                    if (!(pasteCandFunc instanceof IterContextNode)) {
                        throw new PasteException(Messages.IterNodeImpl_OnlyLoopingContextFuncAllowed);
                    }
                }
            };

            // The created argument is kept here so the paste checker can be attached to it.
            FuncArgNode funcArg = FuncArgNode.createArg(this,
                                                        ARG_CONTEXTS,
                                                        268435456,
                                                        true,
                                                        true);

            funcArg.setAllowPasteChecker(allowsPaste);

            _argContexts = argNum++;
        }
    }

    public String getShortName()
    {
        // Placeholder prefix; subclasses return their own, such as "recurs".
        return "<unknown>";
    }

    /**
     * Receives the next free position and must return the position after its own last argument, as
     * IterRangeNode does for its three.
     */
    protected int addSubclassArgs(int argNum)
    {
        return argNum;
    }

    public void setUseAsInputScope(boolean use)
    {
        _useAsInputScope = use;
    }

    public boolean isUseAsInputScope()
    {
        return _useAsInputScope;
    }

    public int getRecursiveType()
    {
        // Plain iterations are not recursive; IterRecursiveNode returns RECURSIVE_CALL.
        return RECURSIVE_NONE;
    }

    /**
     * @see IterNode#isRequiresDirectLoopVariable()
     * @return true if the "direct" node, as opposed to one of its contexts is
     *         required to be implemented, this is necessary to decide how
     *         location paths that reference the for-each loop should result
     *         when applied to the bas XPath of the for-each loop (either "." or
     *         "..".
     */
    public boolean isRequiresDirectLoopVariable()
    {
        return false;
    }

    public boolean isRequiresLevelVariable()
    {
        return false;
    }

    public boolean isFlatCall()
    {
        return false;
    }

    /**
     * The is*Param hooks are read only during construction. All of them default to false, so this
     * class by itself creates no standard arguments.
     */
    protected boolean isInputMapElemParam()
    {
        return false;
    }

    protected boolean isSortKeysParam()
    {
        return false;
    }

    protected boolean isFilterParam()
    {
        return false;
    }

    /**
     * Subclasses that have a "Contexts" function should override this and
     * return true.
     */
    protected boolean isContextsParam()
    {
        return false;
    }

    /**
     * Returns true only when refMap holds a non-null value for the expression's enclosing node and
     * the Contexts list has no arguments. For example, a mapped enclosing node with two contexts
     * gives false.
     */
    public boolean saveItersForReference(Map refMap, ExprNode exprNode)
    {
        boolean doSave = refMap.get(exprNode.getEnclosingNode()) != null;

        if (!doSave) {
            return false;
        }

        ExprNode contexts = getContextsArg(exprNode, null);

        // Save only when there are no contexts
        if (contexts.getArgCount(null) == 0) {
            return true;
        }

        return false;
    }

    /**
     * Get the equivalent MapElem for this iteration.
     */
    public MapElemNode getCompatMapElem(ExprNode exprNode)
    {
        // The compat holder must be a MapElemNode, or this cast fails.
        return (MapElemNode)getCompatExprHolder(exprNode);
    }

    /**
     * Passes no target to getCompatElemRef, so the holder comes from the innermost iteration
     * reached through nested contexts. Returns null when no element reference is found.
     */
    public ExprHolderNode getCompatExprHolder(ExprNode exprNode)
    {
        ExprRefCommonNode childNode = getCompatElemRef(exprNode, null, null);
        if (childNode == null) {
            return null;
        }

        return childNode.getReferencedNode();
    }

    public boolean isCompatMapElem(ExprNode exprNode, MapElemNode mapElemNode)
    {
        return isCompatExprHolder(exprNode, mapElemNode);
    }

    public boolean isCompatExprHolder(ExprNode exprNode,
                                      ExprHolderNode exprHolderNode)
    {
        // A match anywhere along the nested-context chain counts, starting with this iteration
        // itself.
        if (getCompatElemRef(exprNode, null, exprHolderNode) != null) {
            return true;
        }

        return false;
    }

    /** Get the MapElemNode for this node (all recursive types apply)
      */
    public MapElemNode getMapElem(ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Unlike getCompatMapElem, this looks only at this iteration's own element reference and
        // not at nested ones.
        ExprRefCommonNode childNode = getElemRef(exprNode, userFuncExpr);
        if (childNode == null) {
            return null;
        }

        return (MapElemNode)childNode.getReferencedNode();
    }

    public void getAllMapElems(List mapElems, ExprNode exprNode, ExprNode userFuncExpr)
    {
        // Appends without clearing mapElems: first this iteration's element, then, by recursion,
        // each element reached through IterContextNestedNode contexts, outermost first.
        MapElemNode mapElem = getMapElem(exprNode, userFuncExpr);
        if (mapElem != null) {
            mapElems.add(mapElem);
        }

        ExprNode contextExpr =
            findIterContextExpr(exprNode,
                                userFuncExpr,
                                IterContextNestedNode.class);

        if (contextExpr == null) {
            return;
        }

        // The nested context's first argument is the inner iteration expression, and its function
        // must be an IterNode.
        contextExpr = (ExprNode)contextExpr.getArgValue(0, userFuncExpr);
        IterNode iterNode = (IterNode)contextExpr.getFunc();
        iterNode.getAllMapElems(mapElems, contextExpr, userFuncExpr);
    }

    /**
     * Return the context expression of this iteration whose function is of
     * the given class, or null if there is none.
     */
    public ExprNode findIterContextExpr(ExprNode exprNode, ExprNode userFuncExpr, Class iterContextClass)
    {
        // Contexts are scanned in order and the first match wins. isAssignableFrom also accepts
        // subclasses of the requested class.
        ExprNode outContext =
            (ExprNode)exprNode.getArgValue(_argContexts, userFuncExpr);
        if (outContext == null) {
            return null;
        }

        int len = outContext.getArgCount(userFuncExpr);
        for (int i = 0; i < len; i++) {
            ExprNode contextExpr =
                (ExprNode)outContext.getArgValue(i, userFuncExpr);

            // Contexts with no function are skipped.
            if (contextExpr.getFunc() != null
                && iterContextClass.isAssignableFrom(contextExpr.getFunc().getClass())) {
                return contextExpr;
            }
        }

        return null;
    }

    /**
     * Get the innermost nested iteration for a (possibly) nested iteration
     * context.
     */
    public ExprNode getInnerNestedIterExpr(ExprNode exprNode)
    {
        // Recursion stops at the first iteration with no nested context or an empty one, and
        // returns that iteration. For example, A nesting B nesting C returns C.
        ExprNode innerIterExpr =
            findIterContextExpr(exprNode, null, IterContextNestedNode.class);

        if (innerIterExpr == null) {
            return exprNode;
        }

        if (innerIterExpr.getChildCount() < 1) {
            return exprNode;
        }

        // Find the "next" innermost
        innerIterExpr = (ExprNode)innerIterExpr.getChildAt(0);

        return getInnerNestedIterExpr(innerIterExpr);
    }

    /**
     * Delegates to the first IterContextEnclosingNode context, which supplies the iteration it
     * refers to. Returns null when there is no such context.
     */
    public ExprMapElemRefNode getEnclosingContextIter(ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context)
    {
        ExprNode contextExpr =
            findIterContextExpr(exprNode,
                                userFuncExpr,
                                IterContextEnclosingNode.class);

        if (contextExpr == null) {
            return null;
        }

        IterContextEnclosingNode en =
            (IterContextEnclosingNode)contextExpr.getFunc();

        return en.getContextIter(contextExpr, userFuncExpr);
    }

    /**
     * Returns true if the compatible map elem for this iter is an ancestor of
     * the specified map elem.
     */
    public boolean isCompatAncestorOf(MapElemNode mapElemNode, ExprNode exprNode)
    {
        // Ancestry is tested from the compat element, which comes from the innermost nested
        // iteration. If there is no such element, the result is false.
        MapElemNode childMapElem = getCompatMapElem(exprNode);
        if (childMapElem == null) {
            return false;
        }

        return childMapElem.isAncestorOf(mapElemNode);
    }

    /**
     * Returns whether the compat ancestor of this map elem is an ancestor of
     * the specified map elem.
     */
    public abstract boolean isCompatAncestorOf(ExprNode otherExprNode, ExprNode thisExprNode);

    public boolean isCompatDescendentOf(MapElemNode mapElemNode, ExprNode exprNode)
    {
        MapElemNode thisMapElem = getCompatMapElem(exprNode);
        if (thisMapElem == null) {
            return false;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("isCompatDesc: " + exprNode + " mapElem: "
                + mapElemNode + " thisMapElem: " + thisMapElem);
        }

        // First checks the compat element from the innermost nested iteration. If that fails, it
        // falls back to this iteration's own element, so either level can satisfy the check.
        boolean res = mapElemNode.isAncestorOf(thisMapElem);
        if (res) {
            return res;
        }

        // Try the map elem referenced directly by this iteration
        thisMapElem =
            (MapElemNode)getElemRef(exprNode, null).getReferencedNode();
        return mapElemNode.isAncestorOf(thisMapElem);
    }

    /**
     * With no lookExprHolder, returns the element reference of the last iteration reached through
     * nested contexts. With a holder, returns the first reference along the chain, this iteration
     * first, that points to it, or null if none does.
     */
    protected ExprRefCommonNode getCompatElemRef(ExprNode exprNode,
                                                 ExprNode userFuncExpr,
                                                 ExprHolderNode lookExprHolder)
    {
        ExprRefCommonNode foundMapElemRef = getElemRef(exprNode, userFuncExpr);

        if (lookExprHolder != null
            && foundMapElemRef != null
            && foundMapElemRef.getReferencedNode() == lookExprHolder) {
            return foundMapElemRef;
        }

        // Follow the chain of nested iterations
        ExprNode iterToUse = exprNode;
        // iterToUse trails lookExpr, so it still holds the last iteration found once lookExpr
        // becomes null.
        ExprNode lookExpr = exprNode;

        // Given the lookExpr, find the one with the input argument
        while (true) {
            // The previous step found no nested context, so the walk is over.
            if (lookExpr == null) {
                // We found the iterator to use
                foundMapElemRef = getElemRef(iterToUse, userFuncExpr);
                break;
            }

            // Every iteration in the chain must be an IterNodeImpl, because its own
            // findIterContextExpr and getElemRef are used.
            IterNodeImpl iterFunc = (IterNodeImpl)lookExpr.getFunc();
            lookExpr =
                iterFunc.findIterContextExpr(lookExpr,
                                             userFuncExpr,
                                             IterContextNestedNode.class);

            if (lookExpr != null) {
                // Steps into the inner iteration held as the nested context's first argument.
                lookExpr = iterToUse = (ExprNode)lookExpr.getArgValue(0, userFuncExpr);
            }

            iterFunc = (IterNodeImpl)iterToUse.getFunc();
            foundMapElemRef = iterFunc.getElemRef(iterToUse, userFuncExpr);

            // Without a target, or on a mismatch, the walk continues. After the innermost
            // iteration, one more pass finds no context, re-checks that same iteration, and then
            // stops.
            if (lookExprHolder == null
                || foundMapElemRef == null
                || foundMapElemRef.getReferencedNode() != lookExprHolder) {
                continue;
            }
            return foundMapElemRef;
        }

        // A target that the final reference does not match yields null.
        if (lookExprHolder != null) {
            if (foundMapElemRef == null
                || foundMapElemRef.getReferencedNode() != lookExprHolder) {
                return null;
            }
        }
        return foundMapElemRef;
    }

    public ExprRefCommonNode getElemRef(ExprNode exprNode, ExprNode userFuncExpr)
    {
        // The reference is the first argument of the input map element argument, which sits at
        // position 0.
        if (isInputMapElemParam()) {
            ExprNode childNode =
                (ExprNode)exprNode.getArgValue(_argInputMapElem, userFuncExpr);
            return ((ExprRefCommonNode)childNode.getArgValue(0, userFuncExpr));
        }

        // This must be implemented by the subclasses if there is no
        // InputMapElem function
        Util.impossible("subclass me");

        // Never get here
        return null;
    }

    /**
     * @see Compatibility
     */
    public Compatibility getHowIterates(ExprNode exprNode)
    {
        // For this type of iteration, we always pass the exprNode
        // back for further evaluation. Subclasses can override this
        // if they have more efficient detection.
        return exprNode;
    }

    /**
     * Get the input map element stored as an expression so it can be evaluated
     * on the fly.
     */
    public ExprNode getInputMapElemArg(ExprNode exprNode,
                                       ExprNode userFuncExpr)
    {
        // Unlike getElemRef, this does not unwrap the argument's first child.
        return (ExprNode)exprNode.getArgValue(_argInputMapElem,
                                              userFuncExpr);
    }

    public ExprNode getFilterArg(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return (ExprNode)exprNode.getArgValue(_argFilters, userFuncExpr);
    }

    public ExprNode getContextsArg(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return (ExprNode)exprNode.getArgValue(_argContexts, userFuncExpr);
    }

    public ExprNode getSortKeysArg(ExprNode exprNode, ExprNode userFuncExpr)
    {
        return (ExprNode)exprNode.getArgValue(_argSortKeys, userFuncExpr);
    }

    public MapElemNode getInputMapElem(ExprNode exprNode, ExprNode userFuncExpr)
    {
        // The same direct lookup as getMapElem here. It does not follow output iteration
        // expressions the way IterRefCopyNode.getMapElem does.
        ExprRefCommonNode childNode = getElemRef(exprNode, userFuncExpr);
        if (childNode == null) {
            return null;
        }

        return (MapElemNode)childNode.getReferencedNode();
    }

    /**
     * These positions are meaningful only for arguments that the subclass's hooks enable.
     */
    public int getArgFilters()
    {
        return _argFilters;
    }

    public int getArgInputMapElem()
    {
        return _argInputMapElem;
    }

    public int getArgContexts()
    {
        return _argContexts;
    }

    public int getArgSortKeys()
    {
        return _argSortKeys;
    }

    /**
     * This flag has no effect inside this class; callers set it and read it.
     */
    public boolean isOuterIfEmitted()
    {
        return _outerIfEmitted;
    }

    public void setOuterIfEmitted(boolean outerIfEmitted)
    {
        this._outerIfEmitted = outerIfEmitted;
    }
}
