package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherits the stream from the parent element if there is one If there is no
 * IoRead, behave like ReadFromPosition with no parameters. If there is an IoRead
 * at the element, use the same doc and read from the current position based on
 * the rep in the current element.
 * TODO Support specifying a different rep or position?
 */
public class IoReadNestedNode extends IoReadNode {
    private static final Logger _log = LoggerFactory.getLogger(IoReadNestedNode.class);

    public IoReadNestedNode(BaseTypeNode parent) {
        super(parent);

        setName("ReadNested");
        setHelpId("func_ioreadnested");

        setReturnType(42);
        _variableArgs = false;
    }

    /**
     * Nested also turns on usesInheritedStructForRep and turns off isDocRefNeeded. setupIoRuntime
     * then marks the runtime nested.
     */
    @Override
    public boolean isNested() {
        return true;
    }
    
    /**
     * No offset or length args, so the read continues from the current position.
     */
    @Override
    protected void argsSetup() {
        // This op does not use the offset and length args
        _useOffsetArgs = false;
    }

}
