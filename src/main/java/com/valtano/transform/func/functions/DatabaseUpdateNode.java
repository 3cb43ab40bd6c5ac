/*
 * Names this output node DatabaseUpdate, on DatabaseOutputNode, and clears the requirement that an
 * argument be supplied, which DatabaseInsertNode does not.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;

public class DatabaseUpdateNode extends DatabaseOutputNode
{

    public DatabaseUpdateNode()
    {
        this(null);
    }

    /**
     * Constructor for DatabaseUpdateNode.
     * 
     */
    public DatabaseUpdateNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setName("DatabaseUpdate");
        setRequiresArg(false);
    }
}
