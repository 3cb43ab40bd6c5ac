/*
 * Defines a function node holding a variable name as its one editable property. needsAttention
 * returns 3018 while the name is null. exprTreeDisplayString uses the expression node's attention
 * check to choose between a prompt and the function name followed by the bracketed variable name.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableNode extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(VariableNode.class);

    public final static String VARIABLENAME = "variableName"; //$NON-NLS-1$
    protected String _variableName;

    public VariableNode()
    {
        this(null);
    }

    public VariableNode(BaseTypeNode parent)
    {
        super(parent);

        // This node takes no variable argument list, and its return type is set here.
        setReturnType(2);
        _variableArgs = false;
    }

    public String getVariableName()
    {
        return _variableName;
    }

    public void setVariableName(String variableName)
    {
        _variableName = variableName;
    }

    @Override
    public int needsAttention()
    {
        if (getVariableName() == null)
        {
            return 3018;
        }
        return 0;
    }

    @Override
    public String exprTreeDisplayString(ExprNode exprNode)
    {
        // Checks the expression node, not this node, so when that reports no problem the name
        // checks below still run.
        if (exprNode.needsAttention() > 0)
        {
            return NLS.bind(Messages.VariableNode_0,
                getName());
        }

        if (getVariableName() != null)
        {
            // For example, if getName() returns "Var" and the variable name is "total", the result
            // is "Var [total]".
            return getName() + " [" + getVariableName() + "]"; //$NON-NLS-1$//$NON-NLS-2$
        }
        // Reached only when the variable name is null but the expression node reported no
        // attention code.
        return getName();
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        // The short description is the message text with one leading space added.
        PropertyDescriptor[] pd = new PropertyDescriptor[]
            {
                PropertySupport.createPropertyDescriptor(this.getClass(), VARIABLENAME, new Object[] {
                    "shortDescription", " " + Messages.GetVariableNode_0, //$NON-NLS-1$//$NON-NLS-2$
                    "displayName", Messages.GetVariableNode_1}) //$NON-NLS-1$
            };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }
}
