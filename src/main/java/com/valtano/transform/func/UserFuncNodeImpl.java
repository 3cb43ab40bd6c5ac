package com.valtano.transform.func;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A function defined by the user in a file of the Functions folder. Its body is the value
 * expression; every empty argument of a function used in the body becomes an argument of the user
 * function (a FuncArgNode child pointing at that ExprFuncArgNode), in body order. Calls are
 * generated and executed by evaluating the body with the calling expression as the user function
 * expression, through which the body's arguments resolve.
 */
public class UserFuncNodeImpl extends FuncNodeImpl implements UserFuncNode
{
    private static final Logger _log = LoggerFactory.getLogger(UserFuncNodeImpl.class);

    static
    {
        ExprHolderNodeImpl.setExprText(UserFuncNodeImpl.class, 0, new String[] { "value" }); //$NON-NLS-1$
        ExprHolderNodeImpl.setExprText(UserFuncNodeImpl.class, 1, new String[] { Messages.UserFuncNodeImpl_Value });
        ExprHolderNodeImpl.setExprText(UserFuncNodeImpl.class, 2, new String[] { Messages.UserFuncNodeImpl_ValueDesc });
    }

    /** The function expressions below the root of the body, in the order they were registered */
    protected final List<ExprNode> _funcExprs = new ArrayList<>();

    protected int _parsingState;

    public UserFuncNodeImpl()
    {
        this(null);
    }

    public UserFuncNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public ExprNode getVarArgExpr()
    {
        for (ExprNode expr : _funcExprs)
        {
            if (expr.getFunc() != null && expr.getFunc().isVariableArgs())
                return expr;
        }
        return null;
    }

    /** A function may be used in the body unless it is this function or uses it (recursion) */
    @Override
    public boolean okToAdd(FuncNode funcNode)
    {
        if (funcNode == this)
            return false;
        if (funcNode instanceof UserFuncNodeImpl)
        {
            for (ExprNode expr : ((UserFuncNodeImpl)funcNode)._funcExprs)
            {
                if (expr.getFunc() != null && !okToAdd(expr.getFunc()))
                    return false;
            }
        }
        return true;
    }

    @Override
    public void addFuncExpr(ExprNode exprNode)
    {
        if (!_funcExprs.contains(exprNode))
            _funcExprs.add(exprNode);
        setupFuncArgs();
    }

    @Override
    public void removeFuncExpr(ExprNode exprNode)
    {
        _funcExprs.remove(exprNode);
        setupFuncArgs();
    }

    /**
     * Rebuilds the arguments from the empty argument slots of the body; an argument that already
     * exists for a slot is kept (with its name), the others are created from the slot's definition.
     */
    @Override
    public void setupFuncArgs()
    {
        List<ExprFuncArgNode> slots = new ArrayList<>();
        collectEmptyArgs(getExpr(VALUE_EXPR), slots);
        List<BaseNode> old = new ArrayList<>();
        for (Object child : getChildren())
        {
            if (child instanceof FuncArgNode)
                old.add((BaseNode)child);
        }
        boolean prevIgnore = startIgnoreSetDirty();
        try
        {
            for (BaseNode arg : old)
                remove(arg);
            for (ExprFuncArgNode slot : slots)
            {
                FuncArgNode arg = null;
                for (BaseNode o : old)
                {
                    if (((FuncArgNode)o).getExprFuncArg() == slot)
                        arg = (FuncArgNode)o;
                }
                if (arg == null)
                {
                    FuncArgNode def = slot.getFuncArg();
                    arg = (FuncArgNode)findType(NodeTypeNumbers.FUNC_ARG).createNode();
                    arg.setName(def == null ? slot.getName() : def.getName());
                    if (def != null)
                    {
                        arg.setArgType(def.getArgType());
                        arg.setVariableArgs(def.isVariableArgs());
                        arg.setOptional(def.isOptional());
                        arg.setAllowedMapElems(def.getAllowedMapElems());
                    }
                    arg.setExprFuncArg(slot);
                }
                add(arg);
            }
        }
        finally
        {
            endIgnoreSetDirty(prevIgnore);
        }
        ExprNode varArgExpr = getVarArgExpr();
        _variableArgs = varArgExpr != null;
        if (varArgExpr != null)
            _varArgType = varArgExpr.getFunc().getVarArgType();
        if (_log.isDebugEnabled())
            _log.debug("setupFuncArgs: " + this + " args: " + slots.size()); //$NON-NLS-1$
        modified(0);
    }

    private static void collectEmptyArgs(BaseNode expr, List<ExprFuncArgNode> slots)
    {
        if (expr == null)
            return;
        if (expr instanceof ExprFuncArgNode && expr.getChildCount() == 0)
            slots.add((ExprFuncArgNode)expr);
        for (int i = 0; i < expr.getChildCount(); i++)
            collectEmptyArgs(expr.getChildAt(i), slots);
    }

    @Override
    public void removeFuncArg(ExprFuncArgNode exprFuncArg)
    {
        for (Object child : getChildren())
        {
            if (child instanceof FuncArgNode && ((FuncArgNode)child).getExprFuncArg() == exprFuncArg)
            {
                remove((BaseNode)child);
                modified(0);
            }
        }
    }

    /** The calling expression is the user function expression through which the body finds its arguments */
    @Override
    public Object execute(int resultType, ExprNode firstChild, ExprNode exprNode, ExecuteContext context)
    {
        ExprNode body = getExpr(VALUE_EXPR);
        return body == null ? null : body.execute(resultType, exprNode, context);
    }

    @Override
    public void allowsPaste(IBaseTree targetTree, BaseNodeImpl pasteSource, int transferAction)
        throws PasteException
    {
        if (!(pasteSource instanceof FuncNode) && !(pasteSource instanceof ExprNode))
            throw new PasteException(Messages.UserFuncNodeImpl_OnlyFuncsCanBePastedToUserFunc);
        if (pasteSource instanceof FuncNode && !okToAdd((FuncNode)pasteSource))
            throw new PasteException(Messages.UserFuncNodeImpl_NotOKToAdd);
        super.allowsPaste(targetTree, pasteSource, transferAction);
    }

    // ---------------------------------------------------------------- main node

    @Override
    public int getParsingState()
    {
        return _parsingState;
    }

    @Override
    public void setParsingState(int state)
    {
        _parsingState = state;
    }

    @Override
    public boolean isInParsingState(int state)
    {
        return (_parsingState & state) != 0;
    }

    @Override
    public void addToParsingState(int state)
    {
        _parsingState |= state;
    }

    @Override
    public void removeFromParsingState(int state)
    {
        _parsingState &= ~state;
    }

    /** Parses the body once (parsing state 4), then registers its functions and arguments */
    @Override
    public void parseExprTreesAfterImport(ExecutionStatusInternal status, IProgressMonitor pm, int userData)
    {
        if (isInParsingState(4))
            return;
        addToParsingState(8);
        boolean prevIgnore = startIgnoreSetDirty();
        try
        {
            super.parseExprTreesAfterImport(status, pm, userData);
            if (getExpr(VALUE_EXPR) != null)
                getExpr(VALUE_EXPR).fixupExprTree(null);
        }
        finally
        {
            removeFromParsingState(8);
            addToParsingState(4);
            endIgnoreSetDirty(prevIgnore);
        }
    }

    /** A user function has no documents */
    @Override
    public void validateDocRefs(RuntimeElemNode elemNode, boolean validateForInput)
    {
    }

    @Override
    public boolean isNeedsRootIoExpr(RuntimeElemNode elemNode)
    {
        return false;
    }

    @Override
    public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean newValue)
    {
    }
}
