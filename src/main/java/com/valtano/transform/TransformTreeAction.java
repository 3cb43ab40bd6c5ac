/*
 * Tree action for the transform editor that records which entry of an expressions array it refers
 * to and whether its parent expression ignores inherited additions. It also turns the transform
 * action codes from TransformTreeActions into their constant names. Construction is passed
 * straight to TreeAction, and the two fields are set afterwards through their setters.
 */
package com.valtano.transform;

import com.valtano.base.AppEditor;
import com.valtano.base.IBaseTree;
import com.valtano.base.TreeAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provide hierachical information about the action
 */
public class TransformTreeAction extends TreeAction implements
        TransformTreeActions
{

    private static final Logger _log =
            LoggerFactory.getLogger(TransformTreeAction.class);

    // Index into the expressions array
    protected int _exprIndex = -1;

    // Parent expression was marked to ignore inherited additions
    protected boolean _parentIgnoreInheritedAdditions;

    public TransformTreeAction(String label, int action, IBaseTree tree, AppEditor editor)
    {
        super(label, action, tree, editor);
    }

    public void setExprIndex(int index)
    {
        _exprIndex = index;
    }

    public int getExprIndex()
    {
        return _exprIndex;
    }

    public void setParentIgnoreInheritedAdditions(boolean add)
    {
        _parentIgnoreInheritedAdditions = add;
    }

    public boolean isParentIgnoreInheritedAdditions()
    {
        return _parentIgnoreInheritedAdditions;
    }

    /**
     * Only needs to be redefined if there are new types of actions
     * that need to be added
     */
    @Override
    public String actionTypeName()
    {
        // _action comes from TreeAction; for example, 1035 returns "UNROLL_LOOP", while any code
        // not listed in this switch falls through to the superclass name.
        switch (_action)
        {
        case DROP_ELEM:
            return "DROP_ELEM";
        case DROP_ELEM_ON_EXPR:
            return "DROP_ELEM_ON_EXPR";
        case DROP_MAP:
            return "DROP_MAP";
        case REVERT_MAP_ELEM:
            return "REVERT_MAP_ELEM";
        case DROP_FUNC:
            return "DROP_FUNC";
        case DROP_STRUCT:
            return "DROP_STRUCT";
        case DROP_STRUCT_TO_IO:
            return "DROP_STRUCT_TO_IO";
        case EXPAND_RECURSIVE:
            return "EXPAND_RECURSIVE";
        case REMOVE_RECURSIVE:
            return "REMOVE_RECURSIVE";
        case UNROLL_LOOP:
            return "UNROLL_LOOP";
        case UNROLL_LOOP_QUAL:
            return "UNROLL_LOOP_QUAL";
        }

        return super.actionTypeName();
    }

}
