/*
 * A string function node that lowercases its input when evaluated and writes itself into
 * expressions as a lowerCase call over its children.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.util.StringUtils;

public class LowerCaseNode extends AbstractStringFuncNode {

  public LowerCaseNode() {
    // Delegates with a null parent, so the node starts unattached.
    this(null);
  }

  public LowerCaseNode(BaseTypeNode parent) {
    super(parent);
    setReturnType(2);
    setName("LowerCase"); //$NON-NLS-1$
    setHelpId("func_lower_case"); //$NON-NLS-1$
  }

  @Override
  protected String execute(String value) {
    return StringUtils.lowerCase(value);
  }

  @Override
  public void populateExpression(StringBuffer mainStringBuffer, int nodeIndex, ExprNode holder,
                                 StringBuffer[] childStringBuffers) {
    // Expression text uses lowerCase, not the display name LowerCase set in the constructor.
    populateExpressionWithFunctionNameAndChildren("lowerCase", mainStringBuffer, childStringBuffers); //$NON-NLS-1$
  }
}
