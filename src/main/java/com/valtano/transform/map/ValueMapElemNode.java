package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node used for value mapping; it has no main node and is not a real thing in
 * the tree
 */
public class ValueMapElemNode extends BaseNodeImpl
{

    private static final Logger _log = LoggerFactory.getLogger(ValueMapElemNode.class);

    // True if this has been used
    protected boolean _used;

    // True if this is an input value
    protected boolean _input;

    protected ElemNode _elemNode;

    // The partner that is a left hand side of the list
    // when this is an input parameter
    protected ValueMapElemNode _inputSidePartner;

    public ValueMapElemNode(BaseTypeNode type) {
        super(type);
    }

    /**
     * Always null; callers must not expect a main node here.
     */
    @Override
    public BaseMainNode getMainNode()
    {
        return null;
    }

    public boolean isUsed()
    {
        return _used;
    }

    public void setUsed(boolean used)
    {
        _used = used;
    }

    public boolean isInput()
    {
        return _input;
    }

    public void setInput(boolean input)
    {
        _input = input;
    }

    public ElemNode getElemNode()
    {
        return _elemNode;
    }

    public void setElemNode(ElemNode elemNode)
    {
        _elemNode = elemNode;
    }

    public ValueMapElemNode getInputSidePartner()
    {
        return _inputSidePartner;
    }

    public void setInputSidePartner(ValueMapElemNode inputSidePartner)
    {
        _inputSidePartner = inputSidePartner;
    }

    @Override
    public void uiDrop(IBaseTree tree, BaseNode sourceNode,
            int transferAction, int position, boolean newRoot)
            throws PasteException
    {

        // Ignore the requested transfer action and always use action 2
        super.uiDrop(tree, sourceNode, 2, position,
                newRoot);
    }

    @Override
    public void allowsPaste(IBaseTree tree,
            BaseNodeImpl pasteCandidate, int transferAction)
            throws PasteException
    {

        // Base checks run first, so their exceptions win over the value-map checks below.
        super.allowsPaste(tree, pasteCandidate, transferAction);

        // Can't paste on input values
        if (isInput()) {
            throw new PasteException(
                    Messages.ValueMapElemNode_CannotPasteOnInputValue);
        }
        // Can't paste from input values
        if (pasteCandidate.getParentBaseNode() instanceof ValueMapElemNode) {
            throw new PasteException(
                    Messages.ValueMapElemNode_CannotPasteFromInputValue);
        }
    }

    @Override
    protected void doPasteSubclass(IBaseTree tree,
            BaseNodeImpl sourceNode, int transferAction,
            int position, String newName, TreeActionComposite action)
    {
        super.doPasteSubclass(tree, sourceNode, transferAction, position, newName, action);

        // Mark that this has been used - note that sourceNode
        // is the input side
        ((ValueMapElemNode) sourceNode).setUsed(true);

        // The first found child that has the
        // same name gets paired

        int len = getChildCount();
        // Only the first child with a matching name is paired; the break leaves later same-named
        // children unpaired.
        for (int ii = 0; ii < len; ii++) {

            ValueMapElemNode childNode = (ValueMapElemNode) getChildAt(ii);
            if (childNode.getName().equals(sourceNode.getName()))
            {

                // This is the one that is paired
                childNode.setUsed(true);

                // This is now paired and moves to the left
                childNode.setInput(true);
                childNode.setInputSidePartner((ValueMapElemNode) sourceNode);
                
                childNode.treeCellModified();
                
                break;
            }
        }

        // Both nodes are redrawn so their used state shows in the tree.
        treeCellModified();
        sourceNode.treeCellModified();

    }

    @Override
    public void afterDelete(BaseNode parent, TreeActionCommon custom)
    {
        // Clearing the partner's used flag lets that input value be pasted again.
        if (getInputSidePartner() != null) {
            getInputSidePartner().setUsed(false);
            // Force a redraw when the input is no longer used
            getInputSidePartner().treeCellModified();
        }

        parent.treeCellModified();
        IBaseTree tree = parent.getTree();
        // The whole viewer is refreshed after the parent redraw so the deleted node disappears.
        tree.refreshViewer();

    }

}
