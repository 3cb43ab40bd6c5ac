/*
 * Defines a database read node configured by a query string and a where string. The constructor
 * sets its name and return type and clears the requirement for an argument. Both strings are
 * exposed as properties next to the inherited ones. The node reports the Database representation
 * and marks itself deprecated and deleted.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;

import java.beans.PropertyDescriptor;

public class DatabaseSelectNode extends IoReadNode
{

    /**
     * These names must match the getter and setter pairs, because the descriptors for this class
     * are built from them.
     */
    public static final String QUERYSTRING  = "queryString";
    public static final String WHERESTRING  = "whereString";

    private String             _queryString;
    private String             _whereString;

    public DatabaseSelectNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setName("DatabaseSelect");
        setReturnType(42);
        // Clears the requirement that an argument be supplied.
        setRequiresArg(false);

    }

    /**
     * @see com.valtano.transform.func.FuncNodeImpl#getRepName()
     */
    @Override
    public String getRepName()
    {
        return "Database";
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
            PropertySupport.createPropertyDescriptor(this.getClass(), QUERYSTRING,
                new Object[] { "displayName", Messages.DatabaseSelectNode_QueryString }),
            PropertySupport.createPropertyDescriptor(this.getClass(), WHERESTRING,
                new Object[] { "displayName", Messages.DatabaseSelectNode_WhereString }),

        };
        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    public String getQueryString()
    {
        return _queryString;
    }

    public void setQueryString(String queryString)
    {
        _queryString = queryString;
    }

    public String getWhereString()
    {
        return _whereString;
    }

    public void setWhereString(String whereString)
    {
        _whereString = whereString;
    }

    @Override
    public boolean isDeprecated()
    {
        return true;
    }

    @Override
    public boolean isDeleted()
    {
        return true;
    }
}
