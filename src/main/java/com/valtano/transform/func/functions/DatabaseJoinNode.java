/*
 * Defines a database read node whose arguments replace the inherited set with a parent-elements
 * argument and a child-elements argument. It carries a join type and a where string as editable
 * properties. It reports itself as both deprecated and deleted.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.func.FuncArgNode;

import java.beans.PropertyDescriptor;

public class DatabaseJoinNode extends IoReadNode
{

    public static final String JOINTYPE = "joinType";

    private int                _joinType;

    private String             _whereString;

    /**
     * Joins together two or more tables.
     */
    public DatabaseJoinNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setName("DatabaseJoin");
        setReturnType(42);
    }

    /**
     * Only clears _useOffsetArgs; the inherited argsSetup is not called.
     */
    @Override
    protected void argsSetup()
    {
        // Use completely different set of args for this function
        _useOffsetArgs = false;
    }

    @Override
    protected int addSubclassArgs(int argNum)
    {
        FuncArgNode.createArg(this, "Parent Elements (Columns)", 268435456, true, false);
        FuncArgNode.createArg(this, "Child Elements (Columns)", 268435456, true, false);

        // Returns the next free argument number, advanced past the two arguments just created; for
        // example, 0 in gives 2 out.
        return argNum + 2;
    }

    /**
     * @see com.valtano.transform.func.FuncNodeImpl#getRepName()
     */
    @Override
    public String getRepName()
    {
        // Binds the node to the Database representation, the same name returned by
        // DatabaseSelectNode and DatabaseOutputNode.
        return "Database";
    }

    @Override
    protected PropertyDescriptor[] setupPropDescriptors()
    {
        // The whereString descriptor uses a literal property name, which must match getWhereString
        // and setWhereString.
        PropertyDescriptor[] pd = new PropertyDescriptor[] {
            PropertySupport.createPropertyDescriptor(this.getClass(), "whereString",
                new Object[] { "displayName", Messages.DatabaseJoinNode_WhereString }),
            PropertySupport.createPropertyDescriptor(this.getClass(), JOINTYPE,
                new Object[] { "displayName", Messages.DatabaseJoinNode_JoinType }), };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    /**
     * @return Returns the joinType.
     */
    public int getJoinType()
    {
        return _joinType;
    }

    /**
     * @param joinType
     *            The joinType to set.
     */
    public void setJoinType(int joinType)
    {
        _joinType = joinType;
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
