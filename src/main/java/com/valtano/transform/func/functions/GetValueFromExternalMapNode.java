/*
 * Defines a function that evaluates its single Key argument to a string and returns the value that
 * RuntimeSupport.getValueFromExternalMap gives for that key. The node keeps the last evaluated key
 * in _key, and execute overwrites it on every call. That one field is therefore shared by all
 * executions of the same node. The key is also exposed as a bean property.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetValueFromExternalMapNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(GetValueFromExternalMapNode.class);

    public static final String KEY = "Key";

    /**
     * Key from the most recent execute call or setKey, and null before either has run.
     */
    protected String _key;

    public GetValueFromExternalMapNode()
    {
        this(null);
    }

    public GetValueFromExternalMapNode(BaseTypeNode parent)
    {
        super(parent);
        setReturnType(104);
        setName("GetValueFromExternalMap");
        setHelpId("func_getvaluefromexternalmapnode");
        _variableArgs = false;
        // The Key argument has type code 2, and execute reads it at index 0.
        FuncArgNode.createArg(this, KEY, 2, false, true);
    }

    public String getKey()
    {
        return _key;
    }

    public void setKey(String key)
    {
        _key = key;
    }

    @Override
    public Object execute(int instruction, ExprNode parentExpr,
            ExprNode mainFuncExpr, ExecuteContext context)
    {
        // Evaluate the key argument as a string and store it in this
        // function node.
        ExprNode key = (ExprNode) parentExpr.getArgValue(0, mainFuncExpr);
        // The argument is evaluated with instruction 2 and cast to String before it is stored and
        // used.
        _key = (String) key.execute(2,
            mainFuncExpr, context);

        return RuntimeSupport.getValueFromExternalMap(_key);
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {

        // Exposes the key as the "key" bean property with fixed English labels, then appends the
        // inherited descriptors.
        PropertyDescriptor[] pds = new PropertyDescriptor[] {
                PropertySupport.createPropertyDescriptor(this.getClass(), "key",
                        new Object[]
                        {

                                "shortDescription", "Argument Key",
                                "displayName", "Key"
                        })
        };
        return PropertySupport.combinePds(pds,
                super.setupPropDescriptors());
    }

}
