package com.valtano.transform.expr;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;

/**
 * This provides a general way for nodes to refuse to accept an expression paste
 * that is inconsistent with their properties.
 * 
 */

public interface ExprAllowsPaste
{
    /*
     * This method throws a paste exception if the paste candidate is not
     * consistent with the containing node's properties.
     */
    void allowsExprPaste(IBaseTree tree, ExprNode expr, BaseNodeImpl pasteCandidate, int transferAction)
        throws PasteException;
}
