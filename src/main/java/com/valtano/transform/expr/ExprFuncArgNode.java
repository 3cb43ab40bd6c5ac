package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.UserFuncNode;
import com.valtano.transform.runtime.internal.ExecuteContext;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used as an argument inside a function (UserFunc or BuiltInFunc).
 */
public class ExprFuncArgNode extends ExprNode
{
    private static final Logger _log = LoggerFactory.getLogger(ExprFuncArgNode.class);

    /**
     * Null until setFuncArg is called. Methods that call getFuncArg() without a null check need it
     * to be set.
     */
    protected FuncArgNode       _funcArg;

    public ExprFuncArgNode()
    {
        this(null);
    }

    public ExprFuncArgNode(BaseTypeNode typeNode)
    {
        super(typeNode);
    }

    public boolean isIterArg()
    {
        return false;
    }

    /**
     * An expr func arg returns the type of the func arg it refers to
     */
    @Override
    public int getReturnType()
    {
        return getFuncArg().getArgType();
    }

    /**
     * An expr func arg has to match the type of func arg it refers to
     */
    @Override
    public int getExpectedType()
    {
        return getFuncArg().getArgType();
    }

    public FuncArgNode getFuncArg()
    {
        return _funcArg;
    }

    /**
     * argFuncArg must not be null. The node's name is copied from it.
     */
    public void setFuncArg(FuncArgNode argFuncArg)
    {
        _funcArg = argFuncArg;
        setName(argFuncArg.getName());
    }

    /**
     * Set all the attributes of this ExprFuncNodeArg to the proper values in
     * order to have it represent the given FuncArgNode.
     */
    public void setFromFuncArg(FuncArgNode funcArg)
    {
        setFuncArg(funcArg);
        setAllowedMapElems(funcArg.getAllowedMapElems());
    }

    /**
     * An expr func arg can have more than one child only if this is a variable
     * length arg.
     * @throws PasteException
     */
    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate,
                            int transferAction) throws PasteException
    {
        // A non-variable arg holds one child, so any further paste is rejected. getFuncArg() is
        // only reached when a child already exists.
        if ((getArgCount(null) > 0) && (!getFuncArg().isVariableArgs()))
        {
            throw new PasteException(Messages.ExprFuncArgNode_ArgExists);
        }

        // An arg-specific checker can veto the paste by throwing. The general checks in super run
        // afterwards.
        if (_funcArg != null && _funcArg.getAllowPasteChecker() != null)
        {
            _funcArg.getAllowPasteChecker().allowsExprPaste(tree,
                                                            this,
                                                            pasteCandidate,
                                                            transferAction);
        }

        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    /**
     * Convert the pasted arg as needed, in particular user map elem args get
     * passed around in different ways depending on how they are used. Note this
     * is only done here, not for setText processing. This concerns the scenario
     * when an args is pasted in the UI.
     */
    @Override
    protected void doPasteSubclass(IBaseTree tree, BaseNodeImpl sourceNode,
                                   int transferAction, int position,
                                   String newName,
                                   TreeActionComposite outerCAction)
    {
        // The parent must be an ExprNode. Its func may convert the pasted source before insertion,
        // but afterPasteProcess still receives the original source.
        FuncNode funcNode = ((ExprNode)getParentBaseNode()).getFunc();

        BaseNodeImpl newSourceNode = sourceNode;
        if (funcNode != null)
            newSourceNode = (BaseNodeImpl)funcNode.convertPasteSource(sourceNode);

        super.doPasteSubclass(tree,
                              newSourceNode,
                              transferAction,
                              position,
                              newName,
                              outerCAction);
        if (funcNode != null)
        {
            ExprNode child;

            // -1 means the node was pasted at the end
            if (position == -1)
                child = (ExprNode)getChildAt(getChildCount() - 1);
            else
                child = (ExprNode)getChildAt(position);

            funcNode.afterPasteProcess(child, sourceNode);
        }
    }

    @Override
    public void doAction(TreeAction action)
    {
        // Refresh the tree cell after both do and undo so the displayed text follows the children.
        super.doAction(action);
        treeCellModified();
    }

    @Override
    public void undoAction(TreeAction action)
    {
        super.undoAction(action);
        treeCellModified();
    }

    @Override
    public int needsAttention()
    {
        // Only a required, fixed arg with no child needs attention. Optional and variable args may
        // stay empty.
        if ((getArgCount(null) == 0) && (!getFuncArg().isVariableArgs())
                && !getFuncArg().isOptional())
        {
            return 5;
        }

        return 0;
    }

    /**
     * Fix ourselves
     */
    @Override
    public boolean derivedSetOrigNode(BaseNode node, boolean isNew, int depth,
                                      CompareTreesContext compareContext)
    {
        // New nodes are not fixed up. The false result tells the caller nothing was changed.
        if (isNew)
            return false;

        if (_log.isDebugEnabled())
            _log.debug("Fixing func arg ptr: " + this + " -> " + node);

        // node must be a FuncArgNode.
        setFuncArg((FuncArgNode)node);
        return true;
    }

    @Override
    public void created(TreeActionCommon cAction)
    {
        super.created(cAction);

        // Let the enclosing user func rebuild its func args
        if (getEnclosingNode() instanceof UserFuncNode)
            ((UserFuncNode)getEnclosingNode()).setupFuncArgs();
    }

    @Override
    public void recreated()
    {
        super.recreated();

        // This is after a redo/undo see above for setupFuncArgs
        if (getEnclosingNode() instanceof UserFuncNode)
        {
            ((UserFuncNode)getEnclosingNode()).setupFuncArgs();
        }
    }

    @Override
    public void afterDelete(BaseNode parent, TreeActionCommon action)
    {
        // Remove ourselves from the enclosing funcnode as well
        if (getEnclosingNode() instanceof UserFuncNode)
            ((UserFuncNode)getEnclosingNode()).removeFuncArg(this);

        super.afterDelete(parent, action);
    }

    /**
     * Execute this expr. This executes its child expr, if there is more than
     * one, throw an exception.
     */
    @Override
    public Object execute(int type, ExprNode callingExprNode,
            ExecuteContext execContext)
    {
        // Only exactly one child can execute. An empty arg, or a variable arg with several values,
        // throws instead.
        if (getChildCount() == 1)
        {
            ExprNode childNode = (ExprNode)getChildAt(0);

            return childNode.execute(type,
                                     callingExprNode,
                                     execContext);
        }
        else
        {
            throw new IllegalArgumentException("Can't execute a variable arg (or empty) func arg");
        }
    }

    /**
     * Use the name of the function arg if there is no children (i.e. no
     * argument specified).
     */
    @Override
    protected void exportAsTextSubclass(StringBuffer sb, int options)
    {
        int len = getChildCount();

        // No children
        if (len == 0)
        {
            // Write a placeholder for the unspecified arg unless the options
            // suppress it
            if ((options & 2) == 0)
            {
                sb.append("{");
                sb.append(getFuncArg().getName());
                sb.append("}");
            }

            return;
        }

        // A user func arg that is a variable type would have been written as
        // foo(a, b, c)
        if ((len > 1) && (getFuncArg().isVariableArgs()))
            sb.append("(");
    }

    /**
     * Calls the Func display override for this node type.
     */
    @Override
    public String treeDisplayString()
    {
        // While the arg needs attention, a drop prompt is shown instead of the name.
        if (needsAttention() > 0)
            return NLS.bind(Messages.ExprFuncArgNode_DropPasteHereArg, getFuncArg().getName());

        StringBuilder b = new StringBuilder();
        b.append(getFuncArg().getName());

        BaseNode parentNode = getParentBaseNode();
        if (parentNode != null)
        {
            String s = ((ExprNode)parentNode).getFunc().exprTreeDisplayExprValueString(this);
            // The func's value text is appended only when it returns a non-null string.
            if (s != null)
            {
                b.append(" : ");
                b.append(s);
            }
        }

        return b.toString();
    }

    @Override
    protected void exportAsTextTrailer(StringBuffer sb, int options)
    {
        if ((getChildCount() > 1) && (getFuncArg().isVariableArgs()))
        {
            sb.append(")");
        }
    }
}
