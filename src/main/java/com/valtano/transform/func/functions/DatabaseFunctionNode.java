/*
 * Defines a function node that carries the name of a database function, set through a single
 * function property, and is marked with RequiresSqlCodeGen. The constructor sets the node's name,
 * help id and return type. needsAttention returns a nonzero code until a function name is set.
 * setupPropDescriptors exposes the function property alongside the inherited ones.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.codegen.RequiresSqlCodeGen;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Executes the named function in the configured database. Whatever parameters it
 * has should be declared.
 */

public class DatabaseFunctionNode extends FuncNodeImpl implements RequiresSqlCodeGen
{
    private static final Logger _log = LoggerFactory.getLogger(DatabaseFunctionNode.class);

    /**
     * Property name matched to getFunction and setFunction by the descriptor in
     * setupPropDescriptors.
     */
    public static final String FUNCTION = "function";
    public static final String HELP_CONTEXT = "func_databasefunction";

    /**
     * The database function to execute
     */
    protected String           _function;

    public DatabaseFunctionNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setName("DatabaseFunction");
        setHelpId(HELP_CONTEXT);
        setReturnType(2);
    }

    @Override
    public boolean isAskPropertiesOnAdd()
    {
        return true;
    }

    /**
     * Returns the function name.
     */
    public String getFunction()
    {
        return _function;
    }

    /**
     * @param function
     *            The function to set.
     */
    public void setFunction(String function)
    {
        _function = function;
    }

    /**
     * @see com.valtano.transform.func.FuncNode#needsAttention()
     */
    @Override
    public int needsAttention()
    {
        // Only a null function name is reported; any non-null value gives 0.
        if (getFunction() == null)
        {
            return 3012;
        }
        return 0;
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[] { PropertySupport.createPropertyDescriptor(this.getClass(),
            FUNCTION, new Object[] { "displayName", Messages.DatabaseFunctionNode_Function }), };
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

}
