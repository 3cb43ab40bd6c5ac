package com.valtano.base;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of edits done and undone as one. Edits may be done before they are added; doing the
 * composite does the ones not done yet. Undo reverses the done edits, last first, so a composite
 * whose doing failed halfway can be undone.
 */
public class TreeActionComposite extends TreeActionCommon
{
    protected List<TreeActionCommon> _edits = new ArrayList<TreeActionCommon>();

    public TreeActionComposite(String label, AppEditor editor)
    {
        super(label, editor);
    }

    public void add(TreeActionCommon action) throws PasteException
    {
        action._enclosingAction = this;
        _edits.add(action);
    }

    public List getEdits()
    {
        return _edits;
    }

    @Override
    public void doAction(boolean show) throws PasteException
    {
        for (int i = 0; i < _edits.size(); i++)
        {
            TreeActionCommon edit = _edits.get(i);
            if (!edit.isDone() || edit instanceof TreeActionComposite)
                edit.doAction(false);
        }
        _done = true;
    }

    @Override
    public void undoAction()
    {
        for (int i = _edits.size() - 1; i >= 0; i--)
            _edits.get(i).undoAction();
        _done = false;
    }

    @Override
    public String toString()
    {
        return getLabel() + _edits;
    }
}
