package com.valtano.transform.expr;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.functions.IterNode;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used for an iter argument that can be used for a loop condition (which is why its attached to an expression and not a
 * function)
 */
public class ExprIterFuncArgNode
    extends ExprFuncArgNode
{
    private static final Logger _log = LoggerFactory.getLogger(ExprIterFuncArgNode.class);

    public ExprIterFuncArgNode(BaseTypeNode aType)
    {
        super(aType);
    }

    /**
     * This is an original argument -- can't remove it.
     */
    @Override
    public boolean isIterArg()
    {
        return false;
    }

    @Override
    public String getName()
    {
        return Messages.ExprIterFuncArgNode_LoopExpr;
    }

    @Override
    public int getReturnType()
    {
        return IterNode.ITER_RETURN_TYPE;
    }

    @Override
    public int getExpectedType()
    {
        return IterNode.ITER_RETURN_TYPE;
    }

    @Override
    public FuncArgNode getFuncArg()
    {
        return null;
    }

    /**
     * The link to the iteration argument cannot be replaced, and getFuncArg always returns null.
     */
    @Override
    public void setFuncArg(FuncArgNode argFuncArg)
    {
        // Do nothing
    }

    @Override
    public void setFromFuncArg(FuncArgNode funcArg)
    {
        // Do nothing - this is automatically linked to the iter argument, we are not permitted
        // to change that linkage.
    }

    /**
     * This is pasting an iteration expression.
     */
    @Override
    public boolean pastingIterExpr(BaseNode pasteNode)
    {
        return true;
    }

    @Override
    public void allowsPaste(IBaseTree tree, BaseNodeImpl pasteCandidate, int transferAction)
        throws PasteException
    {
        // Only one argument may be pasted here. A second paste is refused before any superclass
        // checks run.
        if (getArgCount(null) > 0) {
            throw new PasteException(Messages.ExprIterFuncArgNode_AnArgAlreadyExists);
        }

        super.allowsPaste(tree, pasteCandidate, transferAction);
    }

    @Override
    public int needsAttention()
    {
        // An empty slot reports 5 so it is flagged until something is dropped. treeDisplayString
        // uses the same test to show the drop prompt.
        if (getChildCount() == 0) {
            return 5;
        }
        return 0;
    }

    @Override
    protected void exportAsTextSubclass(StringBuffer sb, int options)
    {
        int len = getChildCount();
        // With no child, the placeholder exports as the braced name, for example {name}.
        if (len == 0) {
            sb.append("{"); // ok //$NON-NLS-1$
            sb.append(getName());
            sb.append("}"); // ok //$NON-NLS-1$
            return;
        }
    }

    @Override
    public String treeDisplayString()
    {
        if (needsAttention() > 0) {
            return NLS.bind(Messages.ExprIterFuncArgNode_DropPasteHere, getName());
        }

        return getName();
    }
}
