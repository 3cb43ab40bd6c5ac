package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.xqpull.XqpCodeGenStackManager;

/**
 * Turns each pushed context element into a local XQuery function, as the xqpull stack manager
 * does, and moves the finished declaration into the main buffer, which is the query prolog ahead
 * of the body that calls the root function.
 */
public class XQueryCodeGenStackManager extends XqpCodeGenStackManager
{
    public XQueryCodeGenStackManager(BaseTypeNode type)
    {
        super(type);
        _nodeType = "XQueryStackManager";
    }

    @Override
    public void pop(CodeGenContext context, CodeGenContextElem contextElem)
    {
        super.pop(context, contextElem);
        context.getMainSb().append(contextElem._sb);
    }
}
