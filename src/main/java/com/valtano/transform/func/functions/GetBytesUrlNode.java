/*
 * Declares a function named GetBytesFromURL with return type code 3 and a single fixed URL
 * argument. It defines no execute method of its own, so evaluation is whatever FuncNodeImpl
 * provides.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetBytesUrlNode extends FuncNodeImpl
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(GetBytesUrlNode.class);

    public GetBytesUrlNode()
    {
        this(null);
    }

    public GetBytesUrlNode(BaseTypeNode parent)
    {
        super(parent);
        setName("GetBytesFromURL");
        setHelpId("func_getbytesurl");
        setReturnType(3);
        // The URL argument is created with type code 2 and both flags false, and it is the only
        // argument.
        FuncArgNode.createArg(this, "URL", 2, false, false);
        _variableArgs = false;
    }

}
