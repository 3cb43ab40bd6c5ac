package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads from the input - always binds documents / represents to the same
 * name as was in the map file. It is an error to call this where the
 * representation does not have an input.
 * 
 * 
 */
public class IoReadMapInputNode extends IoReadNode {
    private static final Logger _log = LoggerFactory.getLogger(IoReadMapInputNode.class);

    public IoReadMapInputNode() {
        this(null);
    }

    public IoReadMapInputNode(BaseTypeNode parent) {
        super(parent);

        setName("ReadMapInput");
        setHelpId("func_ioreadmapinput");

        setReturnType(42);
    }
    
    /**
     * Uses the holder's main effective rep instead of its plain effective rep. All other setup
     * steps are the same as the base read.
     */
    @Override
    protected RepRuntime getEffectiveRep(RuntimeElemNode exprNodeHolder) {
        return exprNodeHolder.getMainEffectiveRep();
    }

}
