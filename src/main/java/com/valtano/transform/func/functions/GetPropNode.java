/*
 * Defines a no-argument function that returns the value of a named execution property. The name is
 * set as the property bean property. execute asks RuntimeSupport.getExecProperty for it, and the
 * static getPropertyValue reads the same name directly from an execution context's property map.
 * Unlike GetContextVariableNode, it adds no prefix to the name.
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

public class GetPropNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(GetPropNode.class);

    public static final String PROPERTY = "property";

    /**
     * Configured property name, null until set.
     */
    protected String _property;

    public GetPropNode()
    {
        this(null);
    }

    public GetPropNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(2);
        setName("GetMapProperty");
        setHelpId("func_getprop");
        _variableArgs = false;
    }

    public String getProperty()
    {
        return _property;
    }

    public void setProperty(String property)
    {
        _property = property;
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {
        // Looks up the name exactly as stored, with no prefix.
        return RuntimeSupport.getExecProperty(_property);
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {

        PropertyDescriptor[] pds = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(this.getClass(), PROPERTY,
                        new Object[]
                        {

                                "shortDescription", Messages.GetPropNode_PropToGet,
                                "displayName", Messages.GetPropNode_Prop
                        })
        };
        return PropertySupport.combinePds(pds,
                super.setupPropDescriptors());
    }

    /**
     * Reads the configured property from the given context.
     */
    public String getPropertyValue(MapExecutionContextInternal ec)
    {
        return getPropertyValue(ec, getProperty());
    }

    /**
     * Returns null when the context has no property map or the key is absent. A stored value is
     * cast to String.
     */
    public static String getPropertyValue(MapExecutionContextInternal ec,
            String property)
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
        // Shows the property name once it is set, otherwise the inherited display text.
        if (_property != null) {
            return getName() + " Property: " + _property;
        }
        return super.exprTreeDisplayString(parentExpr);
    }

}
