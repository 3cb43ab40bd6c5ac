/*
 * Defines the value-mapping function node, which takes a source map element and a list of value
 * mappings and returns a string-typed result. When an element is pasted onto its expression, every
 * mapping in the Values argument checks that element as an input value. It hides the handle
 * property and keeps the inherited tree display.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapValuesNode extends FuncNodeImpl
{

  private static final Logger _log = LoggerFactory
      .getLogger(MapValuesNode.class);

  public static final int ARG_MAPELEM = 0;
  public static final int ARG_VALUES = 1;
  public static final String HELP_CONTEXT = "func_mapvalues";

  public MapValuesNode(BaseTypeNode rep)
  {
    super(rep);
    setName("MapValues");
    setHelpId(HELP_CONTEXT);
    setReturnType(2);
    FuncArgNode.createArg(this, "Source Map Element", 2, false, false);
    FuncArgNode.createArg(this, "Values", 45, true, false);
    // With variable args off, the node keeps exactly these two arguments: source element and
    // values.
    _variableArgs = false;
  }

  public boolean showHandleProperty()
  {
    // Returning false hides the handle property for this function.
    return false;
  }

  public void allowsExprPaste(IBaseTree tree, ExprNode thisExpr,
      BaseNodeImpl pasteCandidate, int transferAction) throws PasteException
  {
    // Only element candidates are checked; any other paste returns without checks.
    if (!(pasteCandidate instanceof ElemNode))
      return;

    // Each entry of the Values argument must be an expression whose function is a
    // ValueMappingNode. Its input-values argument is checked against the pasted element, and this
    // method adds no check of its own.
    ExprNode valuesArg = (ExprNode)thisExpr.getArgValue(ARG_VALUES, null);
    int len = valuesArg.getArgCount(null);
    for (int i = 0; i < len; i++)
    {
      // For each one, check the input value
      ExprNode mapValues = (ExprNode)valuesArg.getArgValue(i, null);
      ExprNode mapInputValues = (ExprNode)mapValues.getArgValue(ValueMappingNode.ARG_INPUTVALUES, null);
      ((ValueMappingNode)mapValues.getFunc()).checkInputValue(mapInputValues,
        (ElemNode)pasteCandidate);
    }
  }

  @Override
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    // Delegates unchanged to the inherited display.
    return super.exprTreeDisplayString(exprNode);
  }
}
