/*
 * Expression function that reports whether an input value contains a second string. The second
 * string comes from the second argument or, when that is absent or empty, from a configurable
 * contained property. The property is published through a property descriptor and shown in the
 * expression tree label.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

/**
 * Determines if a string contains a substring
 */
public class ContainsNode extends FuncNodeImpl {
    public static final String CONTAINED = "contained";

    public static final String CONTAINED_ARG_NAME = "Contained string"; //$NON-NLS-1$
    
    /**
     * Fallback contained string set through setContained; null or empty means no fallback is
     * applied.
     */
    private String _contained;

    public ContainsNode(BaseTypeNode parent) {
        super(parent);
        setReturnType(1);
        setName("Contains"); //$NON-NLS-1$
        setVarArgType(2);
        setHelpId("func_contains");

        FuncArgNode.createArg(this, "Input Value", 2); //$NON-NLS-1$
        FuncArgNode.createArg(this, CONTAINED_ARG_NAME, 2, false, true);

        _variableArgs = false;
        _requiresArg = false;
    }

    /**
     * Contained (to the GUI)
     */
    public String getContained() {
        return _contained;
    }

    public void setContained(String contained) {
        _contained = contained;
    }

    @Override
    public Object execute(final int type, final ExprNode exprNode, final ExprNode userFuncExpr, final ExecuteContext context) {
        ExprNode containingNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
        String containingString = (String)containingNode.execute(2, userFuncExpr, context);
        
        // The second argument may have no value, so it is evaluated only when present and
        // otherwise left null.
        ExprNode containedNode = (ExprNode)exprNode.getArgValue(1, userFuncExpr);
        String containedString = containedNode == null ? null
                : (String)containedNode.execute(2, userFuncExpr, context);
        
        // Without an argument value, fall back to the configured contained
        // string
        if ((containedString == null || containedString.isEmpty())
                && _contained != null && !_contained.isEmpty())
            containedString = _contained;
        
        // A null input value, or a null contained string with no fallback, yields
        // false. The boolean result is boxed.
        if (containingString == null || containedString == null)
            return Boolean.FALSE;
        // Example: with input "database", an empty argument and property "base", the fallback
        // supplies "base", giving true. With an empty argument and no property, the contained
        // string stays "", and contains returns true for any non-null input.
        return containingString.contains(containedString);
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors() {
        PropertyDescriptor[] pd = {
                PropertySupport.createPropertyDescriptor(this.getClass(), CONTAINED, 
                        new Object[] { "shortDescription", Messages.ContainsNode_ContainedDesc,
                        "displayName", Messages.ContainsNode_Contained }),
        };
        // The CONTAINED descriptor is placed alongside those inherited from the superclass.
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    @Override
    public String exprTreeDisplayString(final ExprNode exprNode) {
        StringBuffer buf = new StringBuffer(getName());
        // The label shows the fallback only when it is set, e.g. "Contains (abc)".
        if (_contained != null && !_contained.isEmpty()) {
            buf.append(" ("); //$NON-NLS-1$
            buf.append(_contained);
            buf.append(")"); //$NON-NLS-1$
        }
        return buf.toString();
    }
}
