/*
 * Extends IfThenNode with a third argument, Else. The inherited execute then finds three arguments
 * and, when the condition is false, evaluates Else instead of returning null.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IfThenElseNode extends IfThenNode
{

    @SuppressWarnings("unused")
    private static final Logger _log = LoggerFactory.getLogger(IfThenElseNode.class);

    public IfThenElseNode()
    {
        this(null);
    }

    public IfThenElseNode(BaseTypeNode parent)
    {
        super(parent);
        setName("IfThenElse");
        setHelpId("func_ifthenelse");
        FuncArgNode.createArg(this, "Else",
                104);
    }

}
