/*
 * Defines the ReadMessageProperties read function, which takes no representation and no offset or
 * length arguments, so setupIoRuntime skips binding a rep and offset and length come only from the
 * node's own properties.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoReadMessagePropsRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Read message properties.
 * 
 */
public class IoReadMessagePropsNode extends IoReadNode {
    private static final Logger _log = LoggerFactory.getLogger(IoReadMessagePropsNode.class);

    public IoReadMessagePropsNode(BaseTypeNode parent) {
        super(parent);

        setName("ReadMessageProperties");
        setHelpId("func_ioreadmessageprops");

        setReturnType(42);
        _variableArgs = false;
    }

    @Override
    public boolean usesInheritedStructForRep() {
        return true;
    }

    /**
     * No rep is used for this read.
     */
    @Override
    protected RepRuntime getEffectiveRep(RuntimeElemNode exprNodeHolder) {
        // Returning null makes IoNode.setupIoRuntime leave the runtime's rep untouched.
        return null;
    }

    @Override
    public void createIoRuntime() {
        _runtime = new IoReadMessagePropsRuntimeImpl();
    }
    
    /**
     * Called from the IoNode constructor before arguments are made, so both argument positions
     * stay -1.
     */
    @Override
    protected void argsSetup() {
        // This op does not use the offset and length args
        _useOffsetArgs = false;
    }

}
