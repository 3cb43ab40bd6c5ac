/*
 * Wraps one expression in a fresh COBOL execution context, so a test can set operand values and
 * then evaluate the expression as a boolean.
 */
package com.valtano.transform.testsuite;

import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.rep.cobol.CobolExecuteContext;
import com.valtano.transform.runtime.RuntimeElemNode;

/**
 * Convenience utility to simplify calling a cobol expression from within one of
 * the cobol tests.
 */
public class TestCobolExpr {
  public TestCobolExpr(ExprNode exprNode) {
    _context = new CobolExecuteContext();
    _exprNode = exprNode;
    // The context is prepared from the expression before any operand value is added.
    _context.addElemValues(exprNode);
  }
  
  public void addOperandValue(RuntimeElemNode operand, String value) {
    _context.setExprValueIfNeeded(operand, value);
  }

  public void addOperandValue(RuntimeElemNode operand, int value) {
    _context.setExprValueIfNeeded(operand, Integer.toString(value));
  }

  public boolean evalAsBoolean() {
    // Passes null as the first argument; the operand values come from the context built up here.
    return _exprNode.executeBoolean(null, _context);
  }

  private CobolExecuteContext _context;
  private ExprNode _exprNode;
}
