package com.valtano.transform.func.functions;

import org.eclipse.core.resources.IFile;

/**
 * This is a special interface which is used to make sure that the tables which
 * are referenced in functions (such as DatabaseInsert) are added to the map
 * reference list.
 * 
 * For example:
 * 
 * <pre>
 *      Table myTable = new Table();
 *      func.setTable()
 *      func.setInstanceObject(myTable)
 * </pre>
 * 
 * If func gets deleted, for example, the table reference in that case does not
 * get automatically deleted. So to avoid that we have the FunctionNode tell us
 * about where the references are.
 */
public interface DatabaseTableNode
{
    /**
     * Get a handle to the database table
     */
    public IFile getIFileForTable(String tablePath);
}
