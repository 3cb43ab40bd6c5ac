/*
 * Validation code-generation step for the xqpull package. Three of the four overridden hooks have
 * empty bodies, so the occurs-count, validate-expression and EDI syntax steps of
 * CodeGenValidateNodeImpl do not run for this class; the data-type hook still delegates to the
 * superclass.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenValidateNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpExprValidateNode extends CodeGenValidateNodeImpl
{
  private static final Logger _log = LoggerFactory.getLogger(XqpExprValidateNode.class);

  public XqpExprValidateNode(BaseTypeNode type)
  {
    super(type);
  }

  @Override
  protected void computeNodeStructValidateOccurs(CodeGenContext context,
                                                 int times,
                                                 boolean minTimes,
                                                 GenerateCallContext gcc)
  {
    /* TBD */
  }

  @Override
  protected void computeNodeValidateExpr(CodeGenContext context,
                                         ExprNode validateExpr,
                                         GenerateCallContext gcc)
  {
    /* TBD */
  }

  @Override
  protected void computeNodeEdiSyntax(CodeGenContext context, GenerateCallContext gcc)
  {
    /* TBD */
  }

  @Override
  protected GenerateCallContext computeNodeStructValidateDataType(CodeGenContext context,
                                                                  GenerateCallContext gcc)
  {
    // The superclass result is checked only for null; on both paths the incoming gcc, not the
    // superclass's returned context, is what this method hands back.
    if (super.computeNodeStructValidateDataType(context, gcc) == null)
      return gcc;

    /* TBD */

    return gcc;
  }

}
