/*
 * The "LoopCopy" function: it takes all behaviour from `IterRefCopyNode` but returns the iterator
 * type and is marked with `UseIterCodeGen`.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.UseIterCodeGen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterCopyNode extends IterRefCopyNode implements UseIterCodeGen
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IterCopyNode.class);

    public IterCopyNode()
    {
        this(null);
    }

    public IterCopyNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
        setName("LoopCopy");
        setHelpId("func_itercopy");
        setReturnType(IterNode.ITER_RETURN_TYPE);
    }    

    /**
     * Fixed short identifier, separate from the display name "LoopCopy" set in the constructor.
     */
    public String getShortName()
    {
        return "iterCopy";
    }
}
