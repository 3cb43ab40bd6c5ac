/*
 * Common base for the context functions, adding only the `UseIterCodeGen` marker to
 * `FuncNodeImpl`; all behaviour and setup come from the superclass and the subclasses.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterContextNode extends FuncNodeImpl implements UseIterCodeGen
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IterContextNode.class);

    public IterContextNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
    }

}
