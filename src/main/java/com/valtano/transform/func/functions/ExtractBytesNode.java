/*
 * Declares the ExtractBytes function with an input argument plus offset and length arguments, a
 * help id and a return type. Variable arguments are turned off, so exactly these three arguments
 * are taken.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts a range of bytes (offset and length) from the input.
 *
 */

public class ExtractBytesNode extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(ExtractBytesNode.class);

    public ExtractBytesNode()
    {
        this(null);
    }

    public ExtractBytesNode(BaseTypeNode nodeInfo)
    {
        super(nodeInfo);
        setName("ExtractBytes");
        setHelpId("func_extractbytes");

        setReturnType(3);

        // Arguments take positions in creation order, so Input, Offset and Length are 0, 1 and 2.
        FuncArgNode.createArg(this, "Input", 3, false, false);
        FuncArgNode.createArg(this, "Offset", 13, false, false);
        FuncArgNode.createArg(this, "Length", 13, false, false);

        _variableArgs = false;
    }

}
