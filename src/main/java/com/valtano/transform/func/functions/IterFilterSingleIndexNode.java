/*
 * The "SingleIndex" filter keeps an element index as a bean property and defaults it to 1. The
 * index is exposed in the property sheet and appended to the expression tree label.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterFilterSingleIndexNode extends IterFilterNode
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IterFilterSingleIndexNode.class);

    /**
     * Bean property name matching `getIndex`/`setIndex`, used in `setupPropDescriptors`.
     */
    public static final String INDEX      = "index";

    public static final int    ARG_INDEX  = 0;

    protected int              _index;

    public IterFilterSingleIndexNode()
    {
        this(null);
    }

    public IterFilterSingleIndexNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
        setName("SingleIndex");

        setHelpId("func_iterfiltersingle");
        
        setReturnType(1);

        // Defaults to 1 when the node is created; `setIndex` does not check the range of the
        // value.
        _index = 1;
        FuncArgNode.createArg(this, "Index", 12, false, true);
    }

    public int getIndex()
    {
        return _index;
    }

    public void setIndex(int inIndex)
    {
        _index = inIndex;
    }

    /**
     * The index descriptor comes first, followed by the inherited descriptors.
     */
    public PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(getClass(),
                                                         INDEX,
                                                         new Object[] {"shortDescription",
                                                                       Messages.IterFilterSingleIndexNode_IndexOfElem,
                                                                       "displayName", Messages.IterFilterSingleIndexNode_Index}),
        };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    public String exprTreeDisplayString(ExprNode inExprNode)
    {
        // Builds the inherited label, a space, the message with `_index` bound, and a closing
        // parenthesis; with an index of 3, the 3 is bound into the message text before the ")".
        return super.exprTreeDisplayString(inExprNode) + " " + NLS.bind(Messages.IterFilterSingleIndexNode_0, _index) + ")";
    }

}
