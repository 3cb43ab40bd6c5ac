/*
 * Base for DatabaseInsertNode and DatabaseUpdateNode: a write node bound to the Database
 * representation, with a table property and variable arguments turned off. It implements
 * DatabaseTableNode, but getIFileForTable returns null for every path, so no table file handle is
 * supplied. It reports itself as deprecated and deleted.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;

import java.beans.PropertyDescriptor;

import org.eclipse.core.resources.IFile;

public class DatabaseOutputNode extends IoWriteNode implements DatabaseTableNode
{

    public static final String TABLE        = "table";

    private String             _table;

    /**
     * Constructor for DatabaseOutputNode.
     */
    public DatabaseOutputNode()
    {
        // Delegates with null node info; the no-argument constructors of the insert and update
        // subclasses do the same.
        this(null);
    }

    public DatabaseOutputNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setVariableArgs(false);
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
        PropertyDescriptor[] pd = new PropertyDescriptor[] { PropertySupport.createPropertyDescriptor(this.getClass(),
            TABLE, new Object[] { "displayName", Messages.DatabaseInsertNode_Table }), };

        return PropertySupport.combinePds(pd, super.setupPropDescriptors());
    }

    /**
     * @return Returns the table.
     */
    public String getTable()
    {
        return _table;
    }

    /**
     * @param table
     *            The table to set.
     */
    public void setTable(String table)
    {
        _table = table;
    }

    @Override
    public IFile getIFileForTable(String tablePath)
    {
        // Returns null whatever tablePath is given.
        return null;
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
