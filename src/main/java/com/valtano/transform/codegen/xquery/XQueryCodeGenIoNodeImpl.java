package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenIoNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IoWriteUrlNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code generation of the io expression of an output map element. It marks the element with the
 * index of its remembered write runtime (and the URL, for a URL write), so that the output
 * content handler switches to that runtime for the element's content.
 */
public class XQueryCodeGenIoNodeImpl extends CodeGenExprNodeImpl implements CodeGenIoNode
{
    private static final Logger _log = LoggerFactory.getLogger(XQueryCodeGenIoNodeImpl.class);

    public XQueryCodeGenIoNodeImpl(BaseTypeNode type)
    {
        super(type);
        _nodeType = "Io";
    }

    /**
     * The attributes need an element to sit on, so an element that is not in the document needs a
     * dummy one.
     */
    @Override
    public boolean needsDummyElem(CodeGenContext context)
    {
        return _exprNode != null && !_mapElemNode.appearsInDocument();
    }

    @Override
    protected GenerateCallContext generateSubclass(CodeGenContext context, GenerateCallContext gcc)
    {
        if (_exprNode == null || _mapElemNode.isInput())
            return gcc;
        StringBuffer sb = context.getCurrentSb();
        boolean dummy = needsDummyElem(context);
        if (dummy)
            sb.append(" element _osdtDummy { ");

        int ioIndex = context.getCodeGen().getMapRuntime().getRememberedNodeIndex(
            MapOrStructRuntimeInternal.RN_IO_WRITE, ElemNode.getVisiblePathWithNamespaces(_mapElemNode));
        if (_log.isDebugEnabled())
            _log.debug("io index " + ioIndex + " for: " + _mapElemNode);
        sb.append(" attribute ").append(MapElemNode.ATTR_EXPR_IO).append(" {").append(ioIndex).append("} ");

        if (_exprNode.getFunc() instanceof IoWriteUrlNode)
        {
            ExprNode urlArg = (ExprNode)_exprNode.getArgValue(IoWriteUrlNode.ARG_URL_INDEX, null);
            if (urlArg != null && urlArg.getArgCount(null) > 0)
            {
                sb.append(", attribute ").append(MapElemNode.ATTR_EXPR_URL).append(" { ");
                gcc = context.getCodeGenExpr().generateText(sb, (ExprNode)urlArg.getArgValue(0, null), 2,
                    null, context, gcc);
                sb.append(" } ");
            }
        }
        if (dummy)
            sb.append(" } ");
        return gcc;
    }
}
