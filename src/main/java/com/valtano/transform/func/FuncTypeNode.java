package com.valtano.transform.func;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.DesignException;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;

import org.eclipse.osgi.util.NLS;

/**
 * Type node for functions. It builds and runs the tree actions that paste or drop a function onto
 * an expression.
 */
public class FuncTypeNode extends BaseTypeNode
{

    public FuncTypeNode(AppRuntime runtime, int baseCode, String name)
    {
        super(runtime, baseCode, name);
    }

    /**
     * Targets the enclosing holder at the given expression index. The expected type for the
     * compatibility check comes from that holder's data type at the same index.
     */
    public void doPasteFuncOnEnclosing(ExprHolderNode enclosingNode,
            IBaseTree targetTree, FuncNode funcNode,
            TreeActionComposite parentTreeAction, final int index)
            throws DesignException
    {
        // The action name is built only when GUI updates are on. Otherwise it stays empty.
        String cactionName = ""; //$NON-NLS-1$
        if (!getRuntime().isSuppressGuiUpdate())
        {
            cactionName = NLS.bind(Messages.FuncTypeNode_DropPasteFuncOn,
                funcNode, enclosingNode);
        }

        TransformTreeAction cAction = new TransformTreeAction(cactionName,
                TransformTreeActions.DROP_FUNC, targetTree,
                getEditor());

        // This will set up the "enclosing param" that we drop the function onto
        cAction.setExprIndex(index);
        cAction.setTargetNode(enclosingNode);
        cAction.setTransferAction(2);

        // With no parent, dropFuncActions makes its own composite and runs it.
        if (parentTreeAction != null)
        {
            parentTreeAction.add(cAction);
        }

        // Add the function node to the expression
        dropFuncActions(funcNode, enclosingNode.getExprDataType(index),
            targetTree, cAction, parentTreeAction);
    }

    /**
     * Bypass type checks onto output side of map or when pasting iteration
     * expression.
     */
    private boolean bypassTypeCheck(BaseNode dropTarget, FuncNode funcNode)
    {
        // A map element without a struct element skips the type check, as does an expression that
        // reports it is pasting an iteration expression.
        if ((dropTarget instanceof MapElemNode)
                && (!((MapElemNode) dropTarget).isStructElemExists()))
        {
            return true;
        }
        if ((dropTarget instanceof ExprNode)
                && ((ExprNode) dropTarget).pastingIterExpr(funcNode))
        {
            return true;
        }
        return false;
    }

    /**
     * This is called when a function is pasted onto an expression handle in
     * map...
     */
    public void dropFuncActions(FuncNode funcNode, int expectedType,
            IBaseTree targetTree, TreeAction action,
            TreeActionComposite parentTreeAction) throws DesignException
    {
        BaseNode dropTarget = action.getTargetNode();
        // The check comes before any action is run, so an incompatible type changes nothing.
        if (!bypassTypeCheck(dropTarget, funcNode))
        {
            // This will throw an exception if the types are not compatible;
            // does not look at iter type here.
            Types.checkCompatible(funcNode, funcNode.getReturnType(),
                expectedType);
        }

        boolean executeCAction = false;

        // Only a composite created here is executed here, and only it is given the action here. A
        // composite supplied by the caller holds the action already and is left for the caller to
        // run.
        if (parentTreeAction == null)
        {
            executeCAction = true;
            parentTreeAction = new TreeActionComposite(
                    NLS.bind(Messages.FuncTypeNode_PasteDrop, funcNode),
                    getEditor());
        }

        action.setSourceNode(funcNode);
        action.doAction(false);

        // Go ahead and execute the composite
        if (executeCAction)
        {
            parentTreeAction.add(action);
            parentTreeAction.doAction();
        }

        // The new node may be null or outside a tree, and is expanded only if both are present.
        BaseNode newNode = action.getNewNode();
        if (newNode != null && newNode.getTree() != null)
        {
            newNode.getTree().expandNodeAndChildren(newNode);
        }

        // This is for a funcNode that wants to prompt the user immediately
        // when it is dropped
        if (funcNode.isAskPropertiesOnAdd())
        {
            RuntimeEditor editor = (RuntimeEditor) getRuntime().getEditor();
            // The property prompt is shown asynchronously, and is skipped when there is no editor
            // or GUI updates are suppressed.
            if (editor != null && !editor.isSuppressGuiUpdate())
            {
                editor.asyncShowProperties(newNode);
            }
        }
    }
}
