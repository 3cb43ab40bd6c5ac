/*
 * Defines an UpperCase string function node that upper-cases its input value through
 * StringUtils.upperCase at run time. When an expression is generated, it writes an upperCase call
 * that takes its child buffers as the arguments.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.util.StringUtils;

/**
 * Converts a string to upper case.
 */
public class UpperCaseNode extends AbstractStringFuncNode
{
   public UpperCaseNode()
   {
      this(null);
   }

   public UpperCaseNode(BaseTypeNode parent)
   {
      super(parent);
      setReturnType(2);
      setName("UpperCase");
      setHelpId("func_upper_case");
   }

   protected String execute(String value)
   {
      return (StringUtils.upperCase(value));
   }

   public void populateExpression(StringBuffer mainStringBuffer, int nodeIndex, ExprNode holder, StringBuffer[] childStringBuffers)
   {
      populateExpressionWithFunctionNameAndChildren("upperCase", mainStringBuffer, childStringBuffers);
   }

}
