/*
 * Names this output node DatabaseInsert, on top of DatabaseOutputNode, and turns off variable
 * arguments.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;

public class DatabaseInsertNode extends DatabaseOutputNode
{

    public DatabaseInsertNode()
    {
        this(null);
    }

    /**
     * Constructor for DatabaseInsertNode.
     */
    public DatabaseInsertNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setName("DatabaseInsert");
        setVariableArgs(false);
    }
}
