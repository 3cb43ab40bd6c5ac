/*
 * Holds the state a map run needs for one database io node: the shared database runtime context,
 * the node and the table or entity it uses, the row and root elements, join settings and the
 * status to report to. Its fields are public or package-visible and are filled in by other
 * classes, and toString joins them for logging.
 */
package com.valtano.transform.rep.db;

import com.valtano.transform.db.DatabaseNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContextImpl;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime context for a database io node in a map.
 */
public class DatabaseIoRuntimeContext
    extends IoStreamRuntimeExecutionContextImpl
{
    private static final Logger _log =
        LoggerFactory.getLogger(DatabaseIoRuntimeContext.class);

    public DatabaseMainRuntimeContext _mainContext;

    // Corresponds to the database node associated with this io node
    public DatabaseNode _database;

    public String _table;

    public String _entityName;

    IoRuntime _ioRuntime;

    RuntimeElemNode _rootElem;

    public RuntimeElemNode _rowElem;

    String _joinString;

    /**
     * Raw list, so its element type is not fixed by this class.
     */
    List _joinList = new ArrayList();

    public ExecutionStatusInternal _results;

    @Override
    public String toString()
    {
        return "databaseIoRuntimeContext: " + _table + " entity name: " + _entityName
            + " database: " + _mainContext + " rowExprHolder: " + _rowElem
            + " rootExprHolder: " + _rootElem + " join: " + _joinString + " ioRuntime: "
            + _ioRuntime;
    }
}
