package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenValueNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.xqpull.Merge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Value node for the xqpull generator. It renders the value expression and splices the result into
 * the stream of the enclosing visible map element.
 */
public class XqpExprValueNode extends CodeGenValueNodeImpl
{

  private static final Logger _log = LoggerFactory.getLogger(XqpExprValueNode.class);

  public XqpExprValueNode(BaseTypeNode type)
  {
    super(type);
  }

  /**
   * The text goes to the current buffer, and the returned context then points at the parent's
   * output stream.
   */
  @Override
  protected GenerateCallContext computeNodeValueExpr(CodeGenContext context,
                                                     ExprNode valueExpr,
                                                     GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    // generateText uses the element's data type to render the value.
    int dataType = _mapElemNode.getDataType();
    XqpGenerateCallContext xgcc = (XqpGenerateCallContext)gcc;
    XqpRuntimeContext rcc = (XqpRuntimeContext)context;

    // We generate text to the current sb
    xgcc = (XqpGenerateCallContext)context.getCodeGenExpr().generateText(sb,
        valueExpr,
        dataType,
        null,
        context,
        xgcc);

    // Insert the value input stream into the parent output stream
    // Find the parent map node

    // The parent map node may not be the first one up the tree, if
    // we are in a cond or an each, the first one will be down deeper
    XqpMapElemNode pm = null;
    // The walk passes over map elements that are not visible, such as those inside a cond or an
    // each. It stops at the first visible one. If none is visible, pm holds the topmost map
    // element met. At least one XqpMapElemNode ancestor is required, because pm is dereferenced
    // below.
    for (BaseNode parentNode = getParentBaseNode(); parentNode != null; parentNode = parentNode.getParentBaseNode())
    {
      if (parentNode instanceof XqpMapElemNode)
      {
        pm = (XqpMapElemNode)parentNode;
        if (pm.getMapElemNode().isVisible())
          break;
      }
    }

    // The value node we generated went into the internal output stream
    // of this node
    Merge mergeOp = new Merge(pm._outputStream, xgcc._outputStream, xgcc._code);

    // Connect the new output stream to the parent's input stream
    xgcc = new XqpGenerateCallContext(rcc, xgcc, mergeOp, pm._outputStream);

    // Callers continue with a context that carries the merge op and targets pm's stream.
    return xgcc;
  }

}
