/*
 * Defines a no-argument function that returns the value of a named context variable. The name is
 * set as the contextVariableName bean property. execute looks up that name through
 * RuntimeSupport.getExecProperty. The getContextVariableValue helpers instead read an execution
 * context's property map under the name with the "context." prefix. Once a name is set, the tree
 * display shows it.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetContextVariableNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(GetContextVariableNode.class);

    public static final String CONTEXTVARIABLENAME = "contextVariableName";

    /**
     * Joined in front of the variable name to form the key in the execution property map; for
     * example, the name "region" gives "context.region".
     */
    public static final String CONTEXTPREFIX = "context.";

    /**
     * Configured variable name. It is null until set, and while it is null the tree display falls
     * back to the inherited text.
     */
    protected String _contextVariableName;

    public GetContextVariableNode()
    {
        this(null);
    }

    public GetContextVariableNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(2);
        setName("GetContextVariable");
        setHelpId("func_getcontextvariable");
        _variableArgs = false;
    }

    public String getContextVariableName()
    {
        return _contextVariableName;
    }

    // Returns the variable name with the context prefix prepended.
    public String getExecutionPropertyName()
    {
        return CONTEXTPREFIX + _contextVariableName;
    }

    public void setContextVariableName(String contextVariableName)
    {
        _contextVariableName = contextVariableName;
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {
        // Passes the bare variable name, without CONTEXTPREFIX, to the runtime property lookup.
        return RuntimeSupport
                .getExecProperty(getContextVariableName());
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {

        PropertyDescriptor[] pds = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(this.getClass(), CONTEXTVARIABLENAME,
                        new Object[]
                        {
                                "shortDescription",
                                Messages.GetContextVariableNode_ContextToGet,
                                "displayName", Messages.GetContextVariableNode_Context
                        })
        };
        return PropertySupport.combinePds(pds,
                super.setupPropDescriptors());
    }

    /**
     * Reads the value stored under the prefixed key from the given context.
     */
    public String getContextVariableValue(MapExecutionContextInternal ec)
    {
        return getContextVariableValue(ec,
                getExecutionPropertyName());
    }

    /**
     * Returns null when the context has no property map or no entry for the key. A stored value
     * that is not a String fails the cast with ClassCastException.
     */
    public static String getContextVariableValue(
            MapExecutionContextInternal ec, String property)
    {
        String value = null;
        @SuppressWarnings("unchecked")
        Map<String, Object> executionProperties = ec.getExecutionProperties();
        if (executionProperties != null) {
            value = (String) executionProperties.get(property);
        }
        return value;
    }

    public String exprTreeDisplayString(ExprNode parentExpr)
    {
        // Shows the configured name once it is set, otherwise the inherited display text.
        if (_contextVariableName != null) {
            return getName() + " Context: " + _contextVariableName;
        }
        return super.exprTreeDisplayString(parentExpr);
    }

}
