/*
 * Common base for the iterator filter functions, adding only the `UseIterCodeGen` marker to
 * `FuncNodeImpl`.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterFilterNode extends FuncNodeImpl implements UseIterCodeGen
{
    @SuppressWarnings("unused")
    static private final Logger _log = LoggerFactory.getLogger(IterFilterNode.class);

    public IterFilterNode(BaseTypeNode inBaseTypeNode)
    {
        super(inBaseTypeNode);
    }

}
