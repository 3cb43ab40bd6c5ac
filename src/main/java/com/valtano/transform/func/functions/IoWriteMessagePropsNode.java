/*
 * Defines the WriteMessageProperties write function as a nested write on a message-properties
 * runtime.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.runtime.func.IoWriteMessagePropsRuntimeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Write message properties.
 * 
 * 
 */
public class IoWriteMessagePropsNode extends IoWriteNode {
    private static final Logger _log = LoggerFactory.getLogger(IoWriteMessagePropsNode.class);

    public IoWriteMessagePropsNode(BaseTypeNode parent) {
        super(parent);

        setName("WriteMessageProperties");
        setHelpId("func_iowritemessageprops");

        setReturnType(42);
        _variableArgs = false;
        // Replaces the runtime that the IoNode constructor made through createIoRuntime.
        _runtime = new IoWriteMessagePropsRuntimeImpl();
    }

    @Override
    public boolean usesInheritedStructForRep() {
        return true;
    }

    @Override
    public boolean isNested() {
        // Being nested makes isDocRefNeeded false and has setupIoRuntime mark the runtime nested.
        return true;
    }

    /**
     * Keeps the offset and length arguments off, as IoWriteNode also does.
     */
    @Override
    protected void argsSetup() {
        // This op does not use the offset and length args
        _useOffsetArgs = false;
    }

}
