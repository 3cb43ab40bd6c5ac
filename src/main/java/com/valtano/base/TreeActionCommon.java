package com.valtano.base;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An undoable edit of the node tree: a single {@link TreeAction} or a {@link TreeActionComposite}
 * of edits. Execute and redo do the action, undo reverses it.
 */
public abstract class TreeActionCommon extends AbstractOperation
{
    protected AppEditor _editor;

    protected int _options;

    protected TreeActionComposite _enclosingAction;

    /** True once done, false again after undo */
    protected boolean _done;

    public TreeActionCommon(String label, AppEditor editor)
    {
        super(label);
        _editor = editor;
    }

    public void addOption(int option)
    {
        _options |= option;
    }

    public TreeActionComposite getEnclosingAction()
    {
        return _enclosingAction;
    }

    public boolean isDone()
    {
        return _done;
    }

    /** Does the action; show asks for the new node to be shown in the editor. */
    public abstract void doAction(boolean show) throws PasteException;

    public void doAction() throws PasteException
    {
        doAction(true);
    }

    /** Reverses what doAction did; nothing when it is not done. */
    public abstract void undoAction();

    @Override
    public IStatus execute(IProgressMonitor pm, IAdaptable info) throws ExecutionException
    {
        return redo(pm, info);
    }

    @Override
    public IStatus redo(IProgressMonitor pm, IAdaptable info) throws ExecutionException
    {
        try
        {
            doAction(false);
        }
        catch (PasteException ex)
        {
            throw new ExecutionException(ex.getMessage(), ex);
        }
        return Status.OK_STATUS;
    }

    @Override
    public IStatus undo(IProgressMonitor pm, IAdaptable info) throws ExecutionException
    {
        try
        {
            undoAction();
        }
        catch (RuntimeException ex)
        {
            throw new ExecutionException(String.valueOf(ex.getMessage()), ex);
        }
        return Status.OK_STATUS;
    }
}
