package com.valtano.transform.expr;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.PropertySupport;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.base.UserPropertyDescriptor;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.Types;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.UserFuncNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.map.LowMapElemHolder;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapElemRef;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExprNode extends BaseNodeImpl implements Compatibility
{
    private static final Logger _log = LoggerFactory
            .getLogger(ExprNode.class);

    public static final String HANDLE = "handle";

    // This is the holder node that contains this node
    protected ExprHolderNode _enclosingNode;

    // These two are only valid for root nodes
    // The tree that is contained within the enclosing node
    // (-1 signifies not in a tree)
    protected int _enclosingNodeTree;

    // This is the function if there is one, if null, then
    // this is just a container for other exprs
    protected FuncNode _func;

    // Indicates if this expression can iterate on the entire set of
    // items, if this is false, we need to be very careful that the user
    // does not inadvertently do something that may provide an
    // unreasonable result
    public static final int ELEM_ITER = 1;

    // Indicates that this expression can only operate at the leaf level
    public static final int ELEM_LEAF = 2;

    // Indicates that any leaf or group item is allowed
    public static final int ELEM_ANY = 3;

    protected int _allowedElems;

    // Identifies an expression so it can be referenced by
    // another expression
    protected String _handle;

    // Indicates that this node was added automatically and should not be
    // shown by visual editors
    protected boolean _autoAdded;

    protected static PropertyDescriptor[] _propDesc;

    private static final Class _class = ExprNode.class;

    public static final int EXPORT_USE_PARENT_MAP = 1;

    public static final int EXPORT_SUPPRESS_PLACEHOLDERS = 2;

    static
    {
        _propDesc = new PropertyDescriptor[] {
              PropertySupport.createPropertyDescriptor(_class, HANDLE,
                    new Object[] { "displayName", Messages.ExprNode_Handle }),
              PropertySupport.createPropertyDescriptor(_class, "autoAdded",
                    new Object[] { "displayName", Messages.ExprNode_AutoAdded,
                          "hidden", Boolean.TRUE })};
    }

    public ExprNode()
    {
        this(null);
    }

    public ExprNode(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public void initNodeState()
    {
        super.initNodeState();
        // -1 marks a node outside any tree, which stops updateEnclosingExpr from writing it back.
        _enclosingNodeTree = -1;
    }

    /**
     * Indicates that this node can be the parent of the to node, used for
     * making autolinks.
     */
    public boolean isCompatAncestorOf(Compatibility to, int itemType)
    {
        // Only item type 0 is handled, and only for iterator expressions. Any value other than an
        // ExprNode or MapElemNode is cast to ExprNode.
        if (itemType == 0)
        {
            // We only use this for iter exprs
            if (!(getFunc() instanceof IterNode))
            {
                Util.impossible("May only be used on iter expr");
            }

            IterNode iterNode = (IterNode)getFunc();
            if (to instanceof MapElemNode)
            {
                return iterNode.isCompatAncestorOf((MapElemNode)to, this);
            }
            else
            {
                return iterNode.isCompatAncestorOf((ExprNode)to, this);
            }
        }
        Util.impossible("add choice compat check");
        return false;
    }

    public String toCompatString()
    {
        if (getFunc() instanceof IterNode)
        {
            IterNode iterFunc = (IterNode)getFunc();
            ExprHolderNode exprHolder = iterFunc.getCompatMapElem(this);
            if (exprHolder != null)
            {
                // The result takes the form holderText (iterName). Without a compatible holder it
                // falls back to the export text.
                return (exprHolder.toString() + " (" + iterFunc.getName() + ")");
            }
        }

        return getExportText();
    }

    /**
     * Returns the return type of the expression (what it will return), this is
     * one of the types in Types.
     */
    public int getReturnType()
    {
        if (getFunc() != null)
        {
            return getFunc().getReturnType(this, null);
        }
        return 0;
    }

    /**
     * Returns the expected type of the expression arguments. This is meaningful
     * only when the parent expression has a variable number of args
     */
    public int getExpectedType()
    {
        if (getFunc() != null && getFunc().isVariableArgs())
        {
            return getFunc().getVarArgType();
        }
        return 0;
    }

    /**
     * Tells how this node aggregates/groups
     */
    public int getIterType()
    {
        if (getFunc() != null)
        {
            return getFunc().getIterType();
        }

        return FuncNode.ITER_NONE;
    }

    /**
     * Indicates if there is an iterating expression as an argument
     */
    protected boolean hasIterExprArg()
    {
        if (getChildCount() == 0)
        {
            return false;
        }

        // Only child 0 is inspected, because an iterator argument is always inserted first.
        ExprNode childIterExpr = (ExprNode)getChildAt(0);

        if (childIterExpr instanceof ExprIterFuncArgNode)
        {
            return true;
        }

        return false;
    }

    public ExprNode getIterExpr()
    {
        if (getChildCount() == 0)
        {
            return null;
        }

        ExprNode childIterExpr = (ExprNode)getChildAt(0);

        if (childIterExpr instanceof ExprIterFuncArgNode)
        {
            // This returns the expression wrapped inside the iterator argument, not the wrapper
            // itself.
            return (ExprNode)childIterExpr.getChildAt(0);
        }

        return null;
    }

    public boolean pastingIterExpr(BaseNode pasteNode)
    {
        if (pasteNode instanceof ExprIterFuncArgNode)
        {
            return true;
        }
        return false;
    }

    // *************************************************************************
    // Property getters/setters
    // *************************************************************************
    public String getHandle()
    {
        return _handle;
    }

    public void setHandle(String handle)
    {
        _handle = handle;
    }

    /**
     * Indicates if this expression has side effects (e.g. result not only
     * dependent on inputs). Some code may choose to pay attention to this when
     * optimizing an expression.
     */
    public boolean isHasSideEffects()
    {
        // Check the func node, then all the
        // arguments recursively
        if (_func != null && _func.isHasSideEffects())
        {
            return true;
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprNode expr = (ExprNode)getChildAt(i);
            if (expr.isHasSideEffects())
            {
                return true;
            }
        }

        return false;
    }

    public String getHelpId()
    {
        if (_func != null)
        {
            return _func.getHelpId();
        }
        return null;
    }

    /** Indicates this node was added auomatically - e.g. AgIterFuncArg */
    public void setAutoAdded(boolean added)
    {
        _autoAdded = added;
    }

    public boolean isAutoAdded()
    {
        return _autoAdded;
    }

    /**
     * Finds an expression by its handle
     */
    public ExprNode findHandle(String handle)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("findHandle: " + this + " look: " + handle
                  + " this Handle: " + getHandle());
        }
        // handle must not be null. Search is pre-order, so with duplicate handles the first match
        // found from this node wins.
        if (handle.equals(getHandle()))
        {
            return this;
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprNode expr = ((ExprNode)getChildAt(i)).findHandle(handle);
            if (expr != null)
            {
                return expr;
            }
        }

        return null;
    }

    /**
     * Indicates if this node is inside an aggregating function and has an
     * aggregating expression as an immediate arg. If this is the case, then we
     * need to be sure to reference the defining element beneath the specified
     * aggregation point since we will get individual values not arrays.
     */
    private boolean needAdjustForIter()
    {
        // A root expression's parent is its holder, not an expression.
        ExprNode parentExpr = getParentBaseNode() instanceof ExprNode ? (ExprNode)getParentBaseNode() : null;
        if (parentExpr != null && parentExpr.getFunc() != null
              && parentExpr.getFunc().getIterType() == FuncNode.ITER_AGGREGATE
              && hasIterExprArg())
        {
            return true;
        }

        return false;
    }

    /**
     * Return the "real" number of args (which excludes the iter expr arg if
     * present)
     */
    private int getArgCountInternal()
    {
        int childCount = getChildCount();
        if (needAdjustForIter())
        {
            // The iter argument is excluded only when the parent's function has iter type 1 and
            // child 0 is an ExprIterFuncArgNode. For example, 3 children with an iter arg give 2
            // real args.
            return childCount - 1;
        }
        return childCount;
    }

    /**
     * The method which gets the number of args for this node which counts ALL
     * the args through all the parent expressions back to the top level func.
     */
    public int getArgCount(ExprNode userFuncExpr)
    {
        int argCount = 0;
        int exprVarArgCount = 0;

        // If we have a user func here directly (follow into it)
        // Don't count the varArg call...
        if (getFunc() instanceof UserFuncNode)
        {
            argCount = getArgCountInternal();
        }
        else if (userFuncExpr == null)
        {
            // Normal expression
            argCount = getArgCountInternal();
        }
        else
        {
            // This is a function, but has userFunc above it, because
            // the arg def is in the enclosing userfunction
            // Follow up to the enclosing expr
            argCount = userFuncExpr.getArgCount(userFuncExpr);

            // userFuncExpr must carry a UserFuncNode, or this cast throws ClassCastException.
            ExprNode varArgFuncExpr = ((UserFuncNode)userFuncExpr.getFunc())
                  .getVarArgExpr();
            if (varArgFuncExpr != null)
            {
                // Don't call getArgCount() because then we will
                // get counted on both sides
                exprVarArgCount = varArgFuncExpr.getArgCountInternal();
                argCount += exprVarArgCount;
            }
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("getArgCount: " + this + " encFuncExpr: "
                  + userFuncExpr + " count: " + argCount
                  + " exprVarArgCount: " + exprVarArgCount);
        }
        return argCount;
    }

    private Object getArgValueInternal(int arg)
    {
        if (needAdjustForIter())
        {
            // The iter argument is always in the first place
            arg++;
        }

        return getChildAt(arg);
    }

    /**
     * This method gets the values based on a requesting arg expression (not the
     * one for this expression, but a parent up the tree) - that is what the
     * arguments relate to, so need to translate them down to the lowest level
     * expression so they get evaluated with respect to the inputs to this
     * expression. This also needs to handle any variable args.
     */
    public Object getArgValue(int arg, ExprNode userFuncExpr)
    {
        Object ret;

        // If we have a user func here directly (follow into it)
        // Don't count the varArg call...
        if (getFunc() instanceof UserFuncNode)
        {
            // Can use direct index when the arg is directly on
            // a user func
            ret = getArgValueInternal(arg);
        }
        else if (userFuncExpr == null)
        {
            // Use direct index, because this expression is not
            // inside a user function
            ret = getArgValueInternal(arg);
        }
        else
        {
            // This is a function, but has userFunc above it, because
            // the arg def is in the enclosing userFunction
            if (getFunc().isVariableArgs())
            {
                // This handles the case when we have a non user func
                // that takes variable args STILL not sure how we
                // know where to get the varargs here, when called
                // from the user function perspective.

                ExprNode varArgFuncExpr = ((UserFuncNode)userFuncExpr
                      .getFunc()).getVarArgExpr();
                int exprArgCount = varArgFuncExpr.getArgCountInternal();
                // Indexes past this expression's own args belong to the enclosing user function's
                // call. For example, with exprArgCount 2, arg 3 becomes user-function arg 1.
                if (arg >= exprArgCount)
                {
                    // Follow up to the enclosing expr
                    // This is the "variable" part of the args
                    // The default value should come from the user func
                    ret = userFuncExpr.getArgValue(arg - exprArgCount, null);
                }
                else
                {
                    // Take from this expr - not sure
                    // this is ever ...
                    ret = getArgValueInternal(arg);
                }
            }
            else
            {
                // Non variable args, this expr relates
                // to the enclosing expr, so find it's arg index
                ret = userFuncExpr.getUserFuncArgValue(arg,
                      (ExprNode)getArgValueInternal(arg));
            }
        }

        return ret;
    }

    /**
     * This method is called by the enclosing FunExpr xpr that has the arg
     * definitions
     */
    public Object getUserFuncArgValue(int arg, ExprNode requestingArgExpr)
    {
        Object ret;

        if (getFunc() instanceof UserFuncNode)
        {
            // The module level function with the arg definitions, so we can
            // look at the expr node and translate the arg up
            UserFuncNode userFuncNode = (UserFuncNode)getFunc();

            if (userFuncNode.isVariableArgs())
            {
                // The arg does not directly relate to this, but
                // is for the "low level" function
                ret = getArgValueInternal(arg);
            }
            else
            {
                // This is an arg that does relate to the enclosing func

                int len = getArgCountInternal();
                int funcIndex;
                // This is a linear search by reference identity on getExprFuncArg(). Each argument
                // child must be an ExprFuncArgNode, or the cast fails.
                for (funcIndex = 0; funcIndex < len; funcIndex++)
                {
                    ExprFuncArgNode exprArg = (ExprFuncArgNode)getArgValueInternal(funcIndex);
                    if (exprArg.getFuncArg().getExprFuncArg() == requestingArgExpr)
                    {
                        break;
                    }
                }

                // Should never happen
                if (funcIndex >= len)
                {
                    String error = "getArgValue: " + this + " expr "
                          + requestingArgExpr + " not found for arg#: " + arg;
                    _log.error(error);
                    throw new RuntimeException(error);
                }

                if (_log.isDebugEnabled())
                {
                    _log.debug("getArgValue: " + this + " reqExpr/arg "
                          + requestingArgExpr + "/" + arg + " u/f arg index: "
                          + funcIndex);
                }

                // Now go into the expression that is the definition for this arg
                ret = getArgValueInternal(funcIndex);
            }
        }
        else
        {
            Util.impossible("Incorrect call to getArgValue");
            ret = null;
        }

        return ret;
    }

    /**
     * Called to get all the map elements that are ultimately referenced by this
     * function. This will be used to determine the inputs from which a
     * calculation is derived - used primarily for hiding unused inputs. This
     * goes recursively to all expressions
     */
    public void getInputMapElems(LinkedHashSet<MapElemRef> list)
    {
        // No need to continue down the tree if this one does not
        // look at it's input.
        if (getFunc() != null && getFunc().isIgnoreWhenLookingForInputs())
        {
            return;
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprNode child = (ExprNode)getChildAt(i);
            child.getInputMapElems(list);
        }
    }

    /**
     * This is used when creating a map element from an existing map element -
     * either an existing map element is being dragged/dropped/copied or a
     * formula is placed on it.
     * <p>
     * This method is called on the lowest as possible arg for the from map
     * element, then decision is made on where to place the new map element
     * based in convergence from the bottom of the expression. e.g.
     * <p>
     * in1.in2.in3= from1 + from2
     * <p>
     * order.customer.orderItems.cost = orderItems.quantity + orderItems.unitCost
     * <p>
     * The second part of this expresion navigates the tree to get the
     * information down the orderItem level, then creates the result there, all
     * of the ancestor nodes are left alone.
     */
    protected LowMapElemHolder getLowElem(int itemType)
    {
        LowMapElemHolder lowHolder = new LowMapElemHolder();
        findLowElem(lowHolder, itemType);

        if (_log.isDebugEnabled())
        {
            _log.debug("getLowElem: " + this + " lowestElem: " + lowHolder);
        }

        return lowHolder;
    }

    public void findLowElem(LowMapElemHolder lowHolder, int itemType)
    {
        // No need to continue down the tree if this one is aggregating
        if (getIterType() != FuncNode.ITER_NONE)
        {
            return;
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprNode exprNode = (ExprNode)getChildAt(i);

            // Recurse to the end of each branch first
            exprNode.findLowElem(lowHolder, itemType);
        }
    }

    /**
     * Cycle through the expression replacing references of srcMapElem with
     * targetMapElem
     */
    public void replaceExprRefs(ExprHolderNode sourceExprHolder,
          ExprHolderNode targetExprHolder, TreeActionComposite cAction)
    {
        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprNode exprNode = (ExprNode)getChildAt(i);
            exprNode.replaceExprRefs(sourceExprHolder, targetExprHolder,
                  cAction);
        }
    }

    public boolean allowIterExpr()
    {
        boolean result = false;
        ExprNode parentNode = (ExprNode)getParentBaseNode();
        if (parentNode != null && parentNode.getIterType() == FuncNode.ITER_AGGREGATE)
        {
            result = true;
        }
        if (_log.isDebugEnabled())
        {
            _log.debug("allowIterExpr: " + this + " " + result);
        }
        return result;
    }

    public FuncNode getFunc()
    {
        return _func;
    }

    public void setFunc(FuncNode argFunc)
    {
        _func = argFunc;
        if (_func != null)
        {
            setName(_func.getUserName());
        }
    }

    /**
     * Get the main node - needed since the expression nodes don't actually
     * reside within a tree but hang off of the enclosing node
     */
    public BaseMainNode getMainNode()
    {
        if (isDeleted())
        {
            // XXX trap the impossible
            return null;
        }

        // Until an enclosing node is set, the main node is found through the parent. A deleted
        // node has none and returns null.
        BaseNode encNode = getEnclosingNode();
        if (encNode == null)
        {
            // Not yet built
            encNode = getParentBaseNode();
        }

        if (encNode == null)
        {
            Util.impossible("Can't figure out MainNode");
        }

        return encNode.getMainNode();
    }

    public ExprHolderNode getEnclosingNode()
    {
        return _enclosingNode;
    }

    public void setEnclosingNode(ExprHolderNode argEnclosingNode)
    {
        _enclosingNode = argEnclosingNode;
    }

    public int getEnclosingNodeTree()
    {
        return _enclosingNodeTree;
    }

    public void setEnclosingNodeTree(int argEnclosingNodeTree)
    {
        _enclosingNodeTree = argEnclosingNodeTree;
    }

    public void setEnclosing(ExprHolderNode node, int treeType)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("setEnclosing: " + this + " holder: " + node + " tree: "
                  + treeType);
        }
        // The holder and tree index are pushed to the whole subtree, since every node keeps its
        // own copy.
        setEnclosingNode(node);
        setEnclosingNodeTree(treeType);

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ExprNode)getChildAt(i)).setEnclosing(node, treeType);
        }
    }

    public int getAllowedMapElems()
    {
        return _allowedElems;
    }

    public void setAllowedMapElems(int allowedElems)
    {
        _allowedElems = allowedElems;
    }

    public void setFromFunc(FuncNode funcNode)
    {
        // For user functions, this is the actual node (low-level), for
        // others, it is just a representative instance that people
        // can see their properties as they design.
        if (funcNode instanceof UserFuncNode)
        {
            // A user function is shared by reference. Any other function is cloned and its
            // repository delegate cleared on the clone, so this expression holds its own instance.
            setFunc(funcNode);
        }
        else
        {
            setFunc((FuncNode)funcNode.cloneNode(1));
            getFunc().setReposDelegate(null);
        }

        // The allowed map-element mode always comes from the source function, even when a clone is
        // stored.
        setAllowedMapElems(funcNode.getAllowedMapElems());
    }

    /**
     * Perform fixups on the expression to better conform with this version's
     * code requirements
     */
    public void fixupExprTree(ExprHolderNodeImpl.FixupContext context)
    {
        // Running created on every node repeats the holder inheritance and user-function
        // registration for the whole tree.
        created(null);

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ExprNode)getChildAt(i)).fixupExprTree(context);
        }
    }

    /**
     * Code to traverse the tree and mark expressions as being saved for this
     * project.
     */
    public void saveExprs()
    {
        FuncNode funcNode = getFunc();
        if (funcNode != null && funcNode instanceof UserFuncNode)
        {
            funcNode.doSave(0);
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ExprNode childNode = (ExprNode)getChildAt(i);
            childNode.saveExprs();
        }
    }

    public void validateTree(ExecutionStatusInternal results, int userData)
    {
        // A false result skips the children. The base validate always returns true.
        if (!validate(results, userData))
        {
            return;
        }

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ExprNode)getChildAt(i)).validateTree(results, userData);
        }
    }

    /**
     * Validate that an expression's arguments are OK - right not this just
     * validates user function expressions to make sure they match
     */
    public boolean validate(ExecutionStatusInternal results, int userData)
    {
        if (getFunc() != null && getFunc() instanceof UserFuncNode
              && getChildCount() > 0)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Validating user func: " + getFunc().getName());
            }

            TransformCompareTreesContext context = new TransformCompareTreesContext();
            context.compareSubTree(getFunc(), this);
        }
        return true;
    }

    /**
     * Checks if the current expression is OK or needs attention
     */
    public int needsAttention()
    {
        int error = 0;
        if (getFunc() != null)
        {
            error = getFunc().needsAttention();
            if (error > 0)
            {
                return error;
            }

            // Check for required args that are missing
            if (getFunc().isRequiresArg() && getFunc().isVariableArgs()
                  && getArgCountInternal() == 0)
            {
                return 4;
            }
        }

        return 0;
    }

    /**
     * This method is called on the most outer expression first, since that node
     * tends to have more information on why the expression needs attention.
     */
    public void checkNeedsAttention(ExecutionStatusInternal results)
    {
        // Call the subclass if necessary
        checkNeedsAttentionSubclass(results);

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ExprNode)getChildAt(i)).checkNeedsAttention(results);
        }
    }

    public void checkNeedsAttentionSubclass(ExecutionStatusInternal results)
    {
        int error = needsAttention();
        if (error > 0)
        {
            StatusItemImpl re = results.addItem(4, error);

            re.addNode(this);
            re.addNode(101, getEnclosingNode());
        }
    }

    protected void updateEnclosingExpr(ExprNode expr)
    {
        // Only a root expression placed in a tree (index >= 0) writes into its holder. Passing
        // null clears the holder's slot.
        if (isRoot() && _enclosingNodeTree >= 0)
        {
            _enclosingNode.setExpr(_enclosingNodeTree, expr);
        }
    }

    /**
     * Indicates if this expression was parsed just after an import - this is a
     * performance enhancement because we don't do a lot of automatic expr
     * updates done when the main node is in "imported" state
     */
    protected boolean isParsedAfterImport()
    {
        TransformMainNode tm = (TransformMainNode)getEnclosingNode()
              .getMainNode();
        if (tm.isInParsingState(4))
        {
            return true;
        }
        return false;
    }

    /** A node put under an expression belongs to the holder and tree of that expression. */
    @Override
    public void nodeInsert(BaseNode parent, IBaseTree tree, int position, int options)
    {
        if (getEnclosingNode() == null && parent instanceof ExprNode
              && ((ExprNode)parent).getEnclosingNode() != null)
        {
            setEnclosing(((ExprNode)parent).getEnclosingNode(), ((ExprNode)parent).getEnclosingNodeTree());
        }
        super.nodeInsert(parent, tree, position, options);
    }

    /** A node not yet hung off a holder or a parent (still being built) has no main node to mark. */
    @Override
    public void modified(int options)
    {
        if (getEnclosingNode() == null && getParentBaseNode() == null)
        {
            modifiedSubclass(options);
            return;
        }
        super.modified(options);
    }

    @Override
    protected void modifiedSubclass(int options)
    {
        super.modifiedSubclass(options);

        // Invalidate the expr text of the enclosing node
        ExprHolderNode encNode = getEnclosingNode();
        // Changing an expression invalidates the holder's cached text for that tree before the
        // change is announced.
        if (encNode != null)
        {
            encNode.invalidateExprText(getEnclosingNodeTree(), false);
            encNode.exprModified(getEnclosingNodeTree());
        }
        treeCellModified();
    }

    @Override
    public void postCloneFixup(BaseNode newReposNode, int level)
    {
        ExprHolderNode encNode = getEnclosingNode();
        if (encNode != null)
        {
            encNode.exprModified(getEnclosingNodeTree());
        }
    }

    protected void createRecreate()
    {
        // Help not having to explicitly call the recreate/create methods for
        // all subnodes if desired
        if (getEnclosingNode() == null && !isRoot())
        {
            ExprNode parentNode = (ExprNode)getParentBaseNode();
            setEnclosing(parentNode.getEnclosingNode(), parentNode
                  .getEnclosingNodeTree());
            modified(0);
        }

        // Register this function expression with the enclosing user function
        if (getEnclosingNode() instanceof UserFuncNode && getFunc() != null
              && !isRoot())
        {
            ((UserFuncNode)getEnclosingNode()).addFuncExpr(this);
        }
    }

    @Override
    public void created(TreeActionCommon cAction)
    {
        super.created(cAction);

        // createRecreate runs first so that an IO function sees an enclosing node. That node must
        // be an ExprHolderNodeImpl.
        createRecreate();
        // Handle add of any IO
        if (getFunc() instanceof IoNode)
        {
            ((ExprHolderNodeImpl)getEnclosingNode())
                  .handleAddedIoExpr((IoNode)getFunc());
        }
    }

    public void recreateTree()
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("recreateTree: " + this);
        }

        recreated();

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            ((ExprNode)getChildAt(i)).recreateTree();
        }
    }

    @Override
    public void recreated()
    {
        super.recreated();

        createRecreate();

    }

    @Override
    public void beforeDelete(TreeActionCommon action)
    {
        // Do this bewfore anything else gets delete and bodies are updated
        if (getEnclosingNode() instanceof UserFuncNode && getFunc() != null
              && !isRoot())
        {
            ((UserFuncNode)getEnclosingNode()).removeFuncExpr(this);
        }

        if (getEnclosingNode() != null)
        {
            updateEnclosingExpr(null);
        }
        super.beforeDelete(action);
    }

    @Override
    public void afterDelete(BaseNode parent, TreeActionCommon action)
    {
        if (parent instanceof ExprFuncArgNode)
        {
            parent.treeCellModified();
        }
        super.afterDelete(parent, action);
    }

    public ExprNode pasteAsElemRef(ExprHolderNode sourceElem, IBaseTree tree,
          int position, String invalidText, TreeActionComposite cAction)
            throws DesignException
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("pasteElemToElem: " + this);
        }

        String actionName = "";
        if (!getRuntime().isSuppressGuiUpdate())
        {
            // The label is built only when GUI updates are on. It stays empty otherwise.
            actionName = NLS.bind(Messages.ExprHolderNodeImpl_1, this);
        }

        if (sourceElem != null && sourceElem instanceof MapElemNode)
        {
            MapElemNode node = (MapElemNode)sourceElem;
        }

        // Create the ElemNode reference

        ExprRefCommonNode exprElemRef = getEnclosingNode()
              .createElemRef(sourceElem, invalidText);

        // Now do the actual paste
        TransformTreeAction action = new TransformTreeAction(actionName,
              TreeAction.PASTE, tree, getEditor());

        // A position of -1 leaves the action's default insert location.
        if (position != -1)
        {
            action.setInsertLocation(position);
        }

        action.setSourceNode(exprElemRef);
        action.setTargetNode(this);
        action.setTransferAction(1);
        cAction.add(action);

        // OK, instantiate it
        action.doAction();
        exprElemRef.created(cAction);

        // Map-element holders get further handling only after the reference is actually inserted.
        if (getEnclosingNode() instanceof MapElemNode)
        {
            ((MapElemNode)getEnclosingNode()).handlePasteElem(tree, this,
                  exprElemRef, getEnclosingNodeTree(), cAction);
        }

        return exprElemRef;
    }

    /**
     * Determines if the specific MapElem node can be pasted directly on this
     * expression singleton
     */
    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
          int transferAction)
    {
        // The argument-count check comes first, then the ban on map elements inside user
        // functions, then the base class rules.
        allowsPasteFromFunc(tree, getArgCountInternal(),
              pastingIterExpr(pasteCandidate), getFunc(), getParentBaseNode(),
              pasteCandidate, transferAction);

        if (getEnclosingNode() instanceof UserFuncNode
              && (pasteCandidate instanceof MapElemNode || pasteCandidate instanceof ExprMapElemRefNode))
        {
            PasteException pe = new PasteException(Messages.ExprNode_NoMapElemsInUserFuncs);
            // This paste is dropped without an error shown to the user.
            pe.setSilentlyOmitPaste(true);
            throw pe;
        }

        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    public static void allowsPasteFromFunc(IBaseTree tree, int argCount,
          boolean pastingIterExpr, FuncNode funcNode, BaseNode parentNode,
          BaseNodeImpl pasteCandidate, int transferAction)
    {
        // A fixed-argument function rejects a paste once its argument count reaches the original
        // function's child count. For example, a two-argument function that already has 2 args
        // refuses a third. Pasting the iter expression is exempt, because getArgCountInternal does
        // not count it.
        if (funcNode != null && !funcNode.isVariableArgs()
              && funcNode.getOrigFuncNode().getChildCount() <= argCount
              && !pastingIterExpr)
        {
            throw new PasteException(Messages.ExprNode_FixedArgFunc);
        }

        // A candidate of type number 200 is treated as a MapElemNode. While the main node is in
        // parsing state 4, a map element without a struct element is refused.
        if (pasteCandidate.getTypeNumber() == NodeTypeNumbers.MAP_ELEM)
        {
            MapElemNode mapElemNode = (MapElemNode)pasteCandidate;
            TransformMainNode tm = (TransformMainNode)mapElemNode.getMainNode();
            if (tm.isInParsingState(4)
                  && !mapElemNode.isStructElemExists())
            {
                throw new PasteException(Messages.ExprNode_CantRefAnInvalidMapElem);
            }
        }
    }

    public ExprNode addAgIterFuncArgExpr(IBaseTree tree,
          TreeActionComposite cAction)
    {
        // Add an iterator function argument as the first argument
        ExprFuncArgNode exprIterArg = (ExprFuncArgNode)findType(NodeTypeNumbers.EXPR_ITER_FUNC_ARG).createNode();

        // Now do the actual paste
        TreeAction action = new TransformTreeAction("Ag Iter Func Arg",
              TreeAction.PASTE, tree, getEditor());

        action.setSourceNode(exprIterArg);
        action.setTargetNode(this);
        action.setInsertLocation(0);
        action.setTransferAction(1);

        cAction.add(action);

        // OK, instantiate it
        action.doAction();

        return exprIterArg;
    }

    /**
     * Rejects dropping a map element as a parent of this expression in the
     * mapping tree
     */
    @Override
    public BaseNode doPasteParent(IBaseTree tree, BaseNode sourceNode,
          int transferAction, TreeActionComposite cAction)
          throws PasteException
    {
        // XXX is this enough for MapElem dragged onto MapElem?
        if (tree != null && tree.getType() == RuntimeEditor.TREE_TYPE_EXPR
              && sourceNode.getTypeNumber() == NodeTypeNumbers.MAP_ELEM)
        {
            throw new PasteException(Messages.ExprNode_DropPasteParentMapElem, true);
        }

        return super.doPasteParent(tree, sourceNode, transferAction, cAction);
    }

    @Override
    protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode, int transferAction,
          int position, String newName, TreeActionComposite outerCAction)
    {
        if (sourceNode.getTypeNumber() == NodeTypeNumbers.MAP_ELEM)
        {
            MapElemNode inputMapElem = (MapElemNode)sourceNode;

            // Check that the src elem can be used for this expr
            int allowElem = getAllowedMapElems();
            // The allowed-element mode is 0 unless setFromFunc has copied one from a function, and
            // 0 falls to the default branch. So a map element pasted onto an expression that never
            // got a function is always rejected.
            switch (allowElem)
            {
            case ELEM_ITER:
                if (!inputMapElem.canIter())
                {
                    throw new PasteException("Paste MapElem failed, requires iterating MapElem");
                }
                break;

            case ELEM_LEAF:
                if (inputMapElem.getGroupType() != ElemNode.GROUP_NONE)
                {
                    throw new PasteException("Paste MapElem failed, requires leaf MapElem");
                }
                break;

            case ELEM_ANY:
                break;

            default:
                throw new PasteException("Paste MapElem failed, MapElem not allowed here");
            }

            String label = "";
            if (!getRuntime().isSuppressGuiUpdate())
            {
                label = NLS.bind(Messages.ExprNode_DropPasteMapElemOn, inputMapElem, this);
            }
            TreeActionComposite cAction = new TreeActionComposite(label,
                  getEditor());

            // Nesting in the outer composite lets the whole drop undo as one step.
            if (outerCAction != null)
            {
                outerCAction.add(cAction);
            }

            // Here we need check for circular links since creating
            // a link from an existing (e.g. in/out) element
            // back into it's own expressions
            if (getEnclosingNode() instanceof MapElemNode
                  && getEnclosingNodeTree() == ElemNode.VALUE_EXPR)
            {
                MapElemNode encMapElem = (MapElemNode)getEnclosingNode();
                encMapElem.checkForOutputLoop(inputMapElem, inputMapElem
                      .getExpr(ElemNode.VALUE_EXPR), this);

                // The iteration-compatibility check is skipped inside any aggregating ancestor,
                // and is done only when the parent's function requests it.
                if (!isAncestorAggregate() && needCheckIterCompatibility())
                {
                    encMapElem.checkIterCompat(inputMapElem);
                }
            }

            // Check the type compatibility of the input element
            Types.checkCompatible(inputMapElem, inputMapElem.getDataType()
                  | IterNode.ITER_RETURN_TYPE, getExpectedType());

            pasteAsElemRef(inputMapElem, tree, position, null, cAction);

            cAction.doAction();

        }
        else if (sourceNode.getTypeNumber() == NodeTypeNumbers.ELEM)
        {
            ElemNode elemNode = (ElemNode)sourceNode;
            Types.checkCompatible(elemNode, elemNode.getDataType()
                  | IterNode.ITER_RETURN_TYPE, getExpectedType());

            String label = "";
            if (!getRuntime().isSuppressGuiUpdate())
            {
                label = NLS.bind(Messages.ExprNode_DropPasteElemOn, elemNode, this);
            }

            TreeAction action = getRuntime().createTreeAction(label,
                  TransformTreeActions.DROP_ELEM_ON_EXPR, tree);

            if (outerCAction != null)
            {
                outerCAction.add(action);
            }

            action.setSourceNode(elemNode);
            action.setInsertLocation(position);
            action.setTargetNode(this);

            action.doAction();
        }
        else if (sourceNode instanceof FuncNode)
        {
            FuncNode funcNode = (FuncNode)sourceNode;

            if (getEnclosingNode() instanceof UserFuncNode &&
                  !((UserFuncNode)getEnclosingNode()).okToAdd(funcNode))
            {
                throw new PasteException(Messages.ExprNode_CannotBeAddedToUserFunc);
            }

            String label = "";
            if (!getRuntime().isSuppressGuiUpdate())
            {
                label = NLS.bind(Messages.ExprNode_DropPasteFuncOn, sourceNode, this);
            }
            TreeActionComposite cAction = new TreeActionComposite(label,
                  getEditor());

            if (outerCAction != null)
            {
                outerCAction.add(cAction);
            }

            TransformTreeAction action = new TransformTreeAction(label,
                  TransformTreeActions.DROP_FUNC, tree, getEditor());
            cAction.add(action);
            action.setTargetNode(this);
            action.setInsertLocation(position);
            action.setTransferAction(2);

            ((FuncTypeNode)findType(NodeTypeNumbers.FUNC))
                  .dropFuncActions(funcNode, getExpectedType(), tree, action,
                        cAction);

            // Perform the drop without checking
            action.doAction(false);

            // We add an __agIterFuncArg if the thing we are dropping onto
            // is an aggregate function
            if (tree != null && getFunc() != null && getFunc().getIterType() == FuncNode.ITER_AGGREGATE)
            {
                ((ExprNode)action.getNewNode()).addAgIterFuncArgExpr(
                      tree, cAction);
            }

            cAction.doAction();

        }
        else if (sourceNode instanceof ExprNode)
        {
            ExprNode exprNode = (ExprNode)sourceNode;

            if (getEnclosingNode() instanceof UserFuncNode)
            {
                // Only check the function
                FuncNode funcNode = exprNode.getFunc();
                if (!((UserFuncNode)getEnclosingNode()).okToAdd(funcNode))
                {
                    throw new PasteException(Messages.ExprNode_CannotBeAddedToUserFunc);
                }
            }

            // Check that the return type works OK
            if (!pastingIterExpr(sourceNode))
            {
                Types.checkCompatible(exprNode, exprNode.getReturnType(),
                      getExpectedType());
            }

            // Otherwise handle it as a normal copy paste
            super.doPasteSubclass(tree, sourceNode, transferAction,
                  position, newName, outerCAction);
        }
        else
        {
            throw new PasteException(Messages.ExprNode_NodeTypeNotSupported);
        }
    }

    /**
     * Called when a child node is inserted
     */
    protected void childNodeInserted(BaseNode childNode)
    {
        treeCellModified();
    }

    protected void childNodeDeleted(BaseNode childNode)
    {
        treeCellModified();
    }

    /**
     * Handles drop actions from an external source
     */
    public static ExprNode processDropFuncAction(
          TreeAction action,
          ExprHolderNode exprHolder)
    {
        FuncNode funcNode = (FuncNode)action.getSourceNode();

        if (funcNode == null)
        {
            return null;
        }

        TransformTreeAction tAction = (TransformTreeAction)action;
        int nodeType = NodeTypeNumbers.EXPR;
        boolean isRedo = false;

        // If we are set up for redo, use this function, as we
        // may need to refer to this function while it is being redone.
        ExprNode expr = (ExprNode)action.getNewNode();
        // On redo the previously created node is reused, so later references to it stay valid. Its
        // argument children already exist and are not recreated.
        if (expr == null)
        {
            expr = (ExprNode)funcNode.findType(nodeType).createNode();
        }
        else
        {
            isRedo = true;
        }

        expr.setFromFunc(funcNode);
        expr.setUserPropDescs(funcNode.getExprUserProps());

        action.setNewNode(expr);

        // An exprIndex of -1 inserts the new expression as child 0 of the target. Otherwise it
        // becomes the root expression of the holder at that index, and is registered with it
        // through updateEnclosingExpr.
        if (tAction.getExprIndex() == -1)
        {
            expr.nodeInsert(action, (BaseNode)action.getTargetNode(), 0);
        }
        else
        {
            // From an expression dropped onto a blank expression
            expr.setEnclosingNode(exprHolder);
            expr.setEnclosingNodeTree(tAction.getExprIndex());
            expr.created(null);
            expr.updateEnclosingExpr(expr);
        }

        if (!isRedo)
        {
            // Now, create a argument for each input.
            int len = funcNode.getChildCount();
            // One ExprFuncArgNode is created per FuncArgNode, inserted at the same index, so
            // argument positions mirror the function definition.
            for (int i = 0; i < len; i++)
            {
                ExprFuncArgNode exprFuncArg = (ExprFuncArgNode)funcNode
                      .findType(NodeTypeNumbers.EXPR_FUNC_ARG).createNode(
                            ExprFuncArgNode.class);
                FuncArgNode funcArg = (FuncArgNode)funcNode.getChildAt(i);

                exprFuncArg.setFromFuncArg(funcArg);
                exprFuncArg.nodeInsert(expr, expr.getTree(), i);
            }
        }

        if (action.getTree() != null)
        {
            action.getTree().userSelectNode(expr);
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("Drop on " + action.getSourceNode() + " function "
                  + funcNode);
        }

        return expr;
    }

    @Override
    public void doAction(TreeAction action)
    {
        int actionEnum = action.getAction();
        switch (actionEnum)
        {
        case TreeAction.PASTE:
            super.doAction(action);
            break;

        case TransformTreeActions.DROP_ELEM_ON_EXPR:
        {
           ElemNode sourceElem = (ElemNode)action.getSourceNode();
           ExprNode newExpr;

           // If the node being referenced is a value,
           // make a copy of it instead of making it a reference
           if (sourceElem.getElemType() == ElemNode.ELEM_VALUE)
           {
              TransformTreeAction tAction = ExprHolderNodeImpl
                    .setupActionForValueCopy(
                          (TransformTreeAction)action, sourceElem);
              newExpr = (ExprNode)tAction.getNewNode();
           }
           else
           {
              newExpr = (ExprElemRefNode)action.getNewNode();
              if (newExpr == null)
              {
                 // Not a value
                 newExpr = (ExprElemRefNode)findType(NodeTypeNumbers.EXPR_ELEM_REF)
                       .createNode();
              }
              action.setNewNode(newExpr);
              ((ExprElemRefNode)newExpr).setReferencedNode(sourceElem);
           }
           // The new node always goes in at position 0 of this expression, regardless of any
           // insert location set on the action.
           newExpr.nodeInsert(action, this, 0);

           break;
        }

        case TransformTreeActions.DROP_FUNC:
             processDropFuncAction(action, null);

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
        case TreeAction.DELETE:
             super.undoAction(action);

        // After the base undo, a root expression puts itself back into its holder's slot.
        updateEnclosingExpr(this);

        if (getParentBaseNode() instanceof ExprFuncArgNode)
        {
           // Since the only real usage of the parent is the parent
           // attribute of the child, we just inform the
           // parent that its cell has been modified
           getParentBaseNode().treeCellModified();
        }
        break;

        case TransformTreeActions.DROP_ELEM_ON_EXPR:
        case TransformTreeActions.DROP_FUNC:
             // Undoing a drop deletes the node the drop created, which the action kept as its new
             // node.
             action.getNewNode().nodeDelete();

             if (_log.isDebugEnabled())
             {
                _log.debug("Reset drop from input/function " + this
                      + " for newnode: " + action.getNewNode());
             }

        break;

        default:
             super.undoAction(action);

        }
    }

    public boolean isAncestorAggregate()
    {
        // See whether or not any of our parents are aggregate

        ExprNode parentNode = this;
        while (parentNode != null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("isAncestorAggregate: looking at: "
                      + parentNode);
            }

            if (parentNode.getIterType() != FuncNode.ITER_NONE)
            {
                return true;
            }
            parentNode = (ExprNode)parentNode
                  .getParentBaseNode();
        }

        return false;
    }

    /**
     * Returns the default map elem for a map elem being added to the target
     */
    public MapElemNode getDefaultMapElem(int exprIndex)
          throws DesignException
    {
        // Walk all the expressions looking for the lowest
        // item that was an input, this is the item we will base
        // the output on.
        LowMapElemHolder defMapElems = getLowElem(exprIndex);
        MapElemNode defMapElem = null;

        // An output element is preferred. Otherwise the result is an ancestor of the input
        // element, and it is null when neither was found.
        if (defMapElems._outMapElemNode != null)
        {
            defMapElem = defMapElems._outMapElemNode;
        }
        else if (defMapElems._inMapElemNode != null)
        {
            defMapElem = defMapElems._inMapElemNode.findFirstAncestor(
                  exprIndex, 2);
        }

        if (_log.isDebugEnabled())
        {
            _log.debug("getDefaultMapElem: " + this
                  + " set up default for: " + defMapElems + " which is: "
                  + defMapElem);
        }

        return defMapElem;
    }

    /**
     * Execute the expression
     *
     * @param resultType
     *        value from Types specifying what type of result this is
     * @param userFuncExpr
     *        the expression node for the user function that is the direct
     *        parent of this node, null when none
     * @param context
     *        the execution context
     * @return the result of the function
     */
    public Object execute(int resultType, ExprNode userFuncExpr,
          ExecuteContext context)
    {
        // _func must be set. Container expressions without a function cannot be executed.
        return _func.execute(resultType, this, userFuncExpr, context);
    }

    /**
     * Execute the expression
     *
     * @param userFuncExpr
     *        the expression node for the user function that is the direct
     *        parent of this node, null when none
     * @param context
     *        the execution context
     * @return the boolean value of the result
     */
    public boolean executeBoolean(ExprNode userFuncExpr,
          ExecuteContext context)
    {
        return _func.executeBoolean(this, userFuncExpr, context);
    }

    /**
     * Returns the list of properties for this expression node.
     */
    public PropertyDescriptor[] getPropertyDescriptors()
    {
        if (_func == null)
        {
            return _propDesc;
        }

        PropertyDescriptor[] funcPds = _func.getExprPropertyDescriptors();
        if (funcPds == null)
        {
            return _propDesc;
        }

        // The function's first, so that an unnamed value, as in Constant(["v"]), is the function's
        return PropertySupport.combinePds(funcPds, _propDesc);
    }

    protected Object getPropTarget(PropertyDescriptor desc)
    {
        if (_func == null)
        {
            return this;
        }

        PropertyDescriptor[] funcPds = _func.getExprPropertyDescriptors();
        if (funcPds == null)
        {
            return this;
        }

        for (int i = 0; i < funcPds.length; i++)
        {
            // Descriptors are matched by reference, so only the exact instances returned by
            // getExprPropertyDescriptors route to the function.
            if (funcPds[i] == desc)
            {
                return _func;
            }
        }

        return this;
    }

    @Override
    public Object cloneNode(int reason)
    {
        ExprNode exprNew = (ExprNode)super.cloneNode(reason);
        if (getFunc() != null)
        {
            exprNew.setFromFunc(getFunc());
        }

        // A clone is detached from every holder (tree -1) until it is placed again.
        exprNew.setEnclosing(null, -1);
        return exprNew;
    }

    /**
     * Returns the text of this expression without formatting. This could be
     * used during runtime to display the text of an expression.
     */
    public String getExportText()
    {
        StringBuffer sb = new StringBuffer();

        exportAsText(sb, 0);
        return sb.toString();
    }

    public void exportAsText(StringBuffer sb, int options)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("exportAsText: " + this);
        }

        exportAsTextSubclass(sb, options);

        int len = getChildCount();
        for (int i = 0; i < len; i++)
        {
            // Arguments are comma-separated after the function header, as NAME(A,B).
            if (i > 0)
            {
                sb.append(",");
            }
            ExprNode exprNode = (ExprNode)getChildAt(i);
            exprNode.exportAsText(sb, options);
        }

        exportAsTextTrailer(sb, options);
    }

    protected void exportAsTextSubclass(StringBuffer sb, int options)
    {
        sb.append(getFunc().getExportName());
        sb.append("(");
        if (exportAsTextProperties(sb, options))
        {
            sb.append(",");
        }
    }

    protected boolean exportAsTextProperties(StringBuffer sb, int options)
    {
        boolean openEmitted = false;
        boolean paramEmitted = false;

        PropertyDescriptor[] funcDescs = getPropertyDescriptors();
        UserPropertyDescriptor[] userDescs = getUserPropDescs();

        int numProps = 0;

        if (userDescs != null)
        {
            numProps += userDescs.length;
        }

        if (funcDescs != null && funcDescs.length > 0)
        {
            numProps += funcDescs.length;

            for (int i = 0; i < funcDescs.length; i++)
            {
                String name = funcDescs[i].getName();
                Boolean trans = (Boolean)funcDescs[i]
                      .getValue("transient");
                // Descriptors marked "transient" are never exported.
                if (trans == null || !trans)
                {
                    Object value = null;
                    Method getter = funcDescs[i].getReadMethod();
                    Class[] paramTypes = getter.getParameterTypes();
                    Object[] args = new Object[paramTypes.length];

                    // The getter is invoked on the function when the descriptor came from it,
                    // otherwise on this node.
                    Object target = getPropTarget(funcDescs[i]);

                    try
                    {
                        value = getter.invoke(target, args);
                    }
                    catch (Exception ex)
                    {
                        RuntimeException pe = new RuntimeException(
                              "Unexpected error setting property value: "
                                    + name + " on " + this);
                        pe.initCause(ex);
                        throw pe;
                    }
                    // Null and default values are left out, so an expression with only default
                    // properties exports with no bracket at all, as NAME(A,B).
                    if (value != null && !Util.isDefault(value))
                    {
                        // A comma is written only after a value was already emitted, so skipped
                        // transient or default properties leave no empty slots.
                        if (i > 0 && paramEmitted)
                        {
                            sb.append(",");
                        }

                        // getPropertyDescriptors always includes the two base descriptors (handle,
                        // autoAdded), so numProps is at least 2 unless a subclass overrides it.
                        // Names are then written, as in NAME([handle="h1"],A,B).
                        if (numProps > 1)
                        {
                            if (!openEmitted)
                            {
                                sb.append("[");
                            }
                            openEmitted = true;
                            sb.append(name);
                            sb.append("=");
                        }
                        if (!openEmitted)
                        {
                            sb.append("[");
                        }
                        openEmitted = true;

                        sb.append("\"");
                        sb.append(Util.escapeQuotes(Util.valueToString(value)));
                        sb.append("\"");

                        paramEmitted = true;
                    }
                }
            }
        }

        // User properties are always written, one name="value" pair each, whether or not their
        // values are default. They follow the function properties inside the same bracket.
        if (userDescs != null && userDescs.length > 0)
        {
            if (!openEmitted)
            {
                sb.append("[");
            }
            else
            {
                if (paramEmitted)
                {
                    sb.append(",");
                }
            }

            openEmitted = true;
            for (int i = 0; i < userDescs.length; i++)
            {
                String name = userDescs[i].getName();
                if (i > 0)
                {
                    sb.append(",");
                }
                sb.append(name);
                sb.append("=\"");
                sb.append(Util.escapeQuotes(Util.valueToString(getUserProp(name))));
                sb.append("\"");
            }
        }

        if (openEmitted)
        {
            sb.append("]");
        }

        // A true result makes exportAsTextSubclass write a comma, separating the bracketed
        // properties from the first argument.
        return openEmitted;
    }

    protected void exportAsTextTrailer(StringBuffer sb, int options)
    {
        sb.append(")");
    }

    public String listDisplayString()
    {
        return getEnclosingNode().getMainNode().getIdentifyingPath() + " "
              + getEnclosingNode().getIdentifyingPath() + " "
              + getIdentifyingPath();
    }

    /**
     * Implements the display request for the node.
     */
    @Override
    public void treeCellModified()
    {
        super.treeCellModified();

        // When we change the display for an expression, we need to
        // make the user function arg expression nodes update
        // themselves also
        Object[] children = getChildren();

        // Null entries in the children array are skipped.
        for (Object childObj : children)
        {
            BaseNode child = (BaseNode)childObj;
            if (child != null)
            {
                child.treeCellModified();
            }
        }
    }

    /**
     * Implements the display request for the node.
     */
    @Override
    public String treeDisplayString()
    {
        // getFunc() must be non-null here; the handle, when present, is appended in parentheses.
        String retString = getFunc().exprTreeDisplayString(this);
        if (getHandle() != null)
        {
            retString += " (" + getHandle() + ")";
        }
        return retString;
    }

    public void beforeUndoRedoAction(TreeAction action)
    {
        // Show the enclosing node when we undo/redo in an expr
        AppEditor appEditor = getEditor();
        if (appEditor != null && _enclosingNode instanceof MapElemNode)
        {
            // The finally block keeps start and end of the validation-ignore window paired even if
            // showNode throws.
            MapElemNode.startCondValidateIgnore();
            try
            {
                appEditor.showNode(getEnclosingNode(), 1);
            }
            finally
            {
                MapElemNode.endCondValidateIgnore();
            }
        }
    }

    /**
     * Tries to get the avro location from this ExprNode in the parent tree.
     */
    protected String getAvroLocation(ExprNode exprNode,
          AvroLocationProvider avroLocProvider)
    {
        // Only references to runtime elements yield a location. All other expressions return null.
        if (exprNode instanceof ExprRefCommonNode)
        {
            ExprHolderNode referencedNode = ((ExprRefCommonNode)exprNode).getReferencedNode();

            if (referencedNode instanceof RuntimeElemNode)
            {
                return avroLocProvider
                      .getAvroLocation((RuntimeElemNode)referencedNode);
            }
        }
        return null;
    }

    /**
     * Indicates if we need to check the iteration compatibility. Consider the
     * expression: client.selected and ( order.customer.cust_id = c.cust_id ) We
     * need to make sure that it is OK to do the and iteration
     */
    public boolean needCheckIterCompatibility()
    {
        // Go up to the parent expr and see if its function
        // requires the iteration compatibility check (e.g the AND)
        ExprNode parentNode = (ExprNode)getParentBaseNode();
        if (parentNode != null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("needCheckIterCompatibility(): looking at: "
                      + parentNode);
            }

            if (parentNode.getFunc() != null)
            {
                // The parent's function decides whether the check is needed. A root node or a
                // parent without a function never needs it.
                return parentNode.getFunc().isNeedCheckIterCompat();
            }
        }
        return false;
    }
}
