/*
 * Defines the ReadFromMap read function, which keeps every read behaviour of IoReadNode and sets
 * only its name, help id and return type.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IoReadFromMapNode extends IoReadNode {
    private static final Logger _log = LoggerFactory.getLogger(IoReadFromMapNode.class);

    public IoReadFromMapNode() {
        this(null);
    }

    public IoReadFromMapNode(BaseTypeNode parent) {
        super(parent);

        setName("ReadFromMap");
        setHelpId("func_ioreadfrommap");

        setReturnType(42);
    }

}
