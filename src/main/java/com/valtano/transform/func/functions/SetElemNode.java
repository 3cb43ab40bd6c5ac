/*
 * Defines the SetEnclosingElement function node with a fixed argument list made of one Name
 * argument. setArgNames renames existing argument children by position.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetElemNode extends FuncNodeImpl
{
    private static final Logger _log = LoggerFactory.getLogger(SetElemNode.class);

    public static final String ARG_NAME = "Name";

    public SetElemNode()
    {
        this(null);
    }

    public SetElemNode(BaseTypeNode type)
    {
        super(type);
        setReturnType(0);
        setName("SetEnclosingElement");
        setHelpId("func_setelem");
        _variableArgs = false;

        FuncArgNode.createArg(this, ARG_NAME, 2);
    }

    /**
     * Renames children 0 and 1 in that order, so the node must already have at least two children
     * before this is called.
     */
    public void setArgNames(String name1, String name2)
    {
        BaseNode child = getChildAt(0);
        child.setName(name1);

        child = getChildAt(1);
        child.setName(name2);
    }
}
