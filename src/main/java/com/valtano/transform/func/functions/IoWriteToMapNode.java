package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes to the map output - always binds to the document / represents to the
 * same name as was in the map file. It is an error to call this where the
 * representation does not have an output.
 * 
 * 
 */
public class IoWriteToMapNode extends IoWriteNode {
    private static final Logger _log = LoggerFactory.getLogger(IoWriteToMapNode.class);

    public IoWriteToMapNode() {
        this(null);
    }

    /**
     * This keeps the IoWriteNode defaults: no offset args, and the rep comes from getEffectiveRep
     * rather than the main rep.
     */
    public IoWriteToMapNode(BaseTypeNode parent) {
        super(parent);

        setName("WriteToMap");
        setHelpId("func_iowritetomap");
    }

}
