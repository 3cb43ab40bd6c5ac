package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenValidateNode;
import com.valtano.transform.codegen.CodeGenValidateNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.Messages;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.CondValidateReportNode;
import com.valtano.transform.func.functions.ValidateGroupNode;
import com.valtano.transform.func.functions.ValidateReportNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.ValidationElemImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Emits XQuery validation code into the context's current buffer for one map element. This covers
 * occurrence counts, validate expressions, EDI syntax rules, datatype casts and value lists.
 */
public class XQueryCodeGenValidateNodeImpl extends CodeGenValidateNodeImpl
  implements
    CodeGenValidateNode
{
  private static final Logger _log = LoggerFactory.getLogger(XQueryCodeGenValidateNodeImpl.class);

  public XQueryCodeGenValidateNodeImpl(BaseTypeNode type)
  {
    super(type);
  }

  /**
   * The emitted text has the form "(: min times :) if ( <count> < N) then <report> else ()". For
   * example, with minTimes and times = 3, the report fires when the element occurred 0, 1 or 2
   * times. The max form uses ">" instead.
   */
  @Override
  protected void computeNodeStructValidateOccurs(CodeGenContext context,
                                                 int times,
                                                 boolean minTimes,
                                                 GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    sb.append("\n(: ");
    if (minTimes)
      sb.append("min");
    else
      sb.append("max");
    sb.append(" times :) if ( ");

    // This is the same count variable reference that XQueryCodeGenCountNodeImpl produces for this
    // element, so the two must stay in step.
    XQueryCodeGenCountNodeImpl.insertCountVar(sb, _mapElemNode);

    // Count the number of iterations - we must occur more than/less than N
    // times
    if (minTimes)
      sb.append(" < ");
    else
      sb.append(" > ");
    sb.append(times);
    sb.append(")\n  then ");

    ValidationElemImpl ve = new ValidationElemImpl(minTimes
      ? 502
      : 503, 0, 4, _mapElemNode);
    // The description is built at codegen time, with the word "min" or "max" and the times value
    // bound into the message.
    ve.addDescriptionCodegenTime(context.getCodeGen().getResults().getRuntime(),
                                 0,
                                 Messages.XQueryCodeGenValidateNodeImpl_Reason,
                                 Messages.bind(Messages.XQueryCodeGenValidateNodeImpl_ExpectedOccurMaxMin,
                                               minTimes
                                                 ? Messages.XQueryCodeGenValidateNodeImpl_min
                                                 : Messages.XQueryCodeGenValidateNodeImpl_max,
                                               Integer.valueOf(times)));
    ve.emitValidationReport(sb, context, gcc);

    // XQuery requires an else branch on every if, so the empty sequence is used.
    sb.append(" else ()");
  }

  /**
   * Three cases are handled. Grouped and conditional validations are emitted as they are. A plain
   * boolean expression is wrapped in an if that reports when it is false. An expression that
   * already contains a report call somewhere is emitted bare.
   */
  @Override
  protected void computeNodeValidateExpr(CodeGenContext context,
                                         ExprNode validateExpr,
                                         GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    // For "If", "Switch", "And", "Or" the cond'ed validations should be a part
    // of the statement - otherwise we wind up reporting each condition if one
    // is true
    if ((validateExpr.getFunc() instanceof CondValidateReportNode)
        || (validateExpr.getFunc() instanceof ValidateGroupNode))
    {
      context.getCodeGenExpr().generateText(sb, validateExpr, 1, null, context, gcc);
    }
    // Others can be in an if() then report() else()
    // if ( ( xxx > yyy ) ) then ... else ()
    // The requirement is the inside of the if can be just a simple expression
    // or statement and figured out the boolean results (used by Javascript
    // eval for example)
    else if (hasValidateFunction(validateExpr, context) == false)
    {
      // The doubled parentheses keep any operators in the generated expression grouped under
      // fn:not.
      sb.append("\n(: validateExpr :) ");

      // Report when the expression is false
      sb.append("if ( fn:not ((");

      // The value to be validated
      context.getCodeGenExpr().generateText(sb,
                                            validateExpr,
                                            1,
                                            null,
                                            context,
                                            gcc);
      sb.append(")) )\n ");

      sb.append("then ");

      // The expression's enclosing node must be a MapElemNode, or this cast fails.
      ValidationElemImpl ve = new ValidationElemImpl(305,
                                                     0,
                                                     4,
                                                     (MapElemNode)validateExpr.getEnclosingNode());

      ve.emitValidationReport(sb, context, gcc);

      sb.append("\n(: validateExpr :) else ()");
    }
    else
    {
      // A report call already sits inside this tree, so adding a wrapping if would be redundant.
      context.getCodeGenExpr().generateText(sb,
                                            validateExpr,
                                            1,
                                            null,
                                            context,
                                            gcc);
      sb.append("\n");
    }
  }

  @Override
  protected void computeNodeEdiSyntax(CodeGenContext context, GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    // The rule text goes into an XQuery comment, so the generated code shows which EDI rule each
    // test comes from.
    sb.append("\n(: edi syntax ");
    sb.append(_syntaxRules);
    sb.append(" :)\n  if ( ");

    // We need this test to return NULL rather than blow
    // up. If you use - in an expression the blowup occur, which
    // makes it impossible to determine what's wrong with your data.
    // We need constructs that return NULLs fairly regularly when used with
    // other expressions
    context.getCodeGenExpr().generateText(sb,
                                          _exprNode,
                                          2,
                                          null,
                                          context,
                                          gcc);

    // Testing for NULL with XQuery is very difficult.
    sb.append(" = 'xxx' )");
    // Both branches are left empty.
    XQueryCodeGenContext.emitEmptyThenAndElse(sb);
  }

  @Override
  protected GenerateCallContext computeNodeStructValidateDataType(CodeGenContext context,
                                                                  GenerateCallContext gcc)
  {
    // When the base class returns null, no datatype code is emitted.
    if (super.computeNodeStructValidateDataType(context, gcc) == null)
      return gcc;

    StringBuffer sb = context.getCurrentSb();

    int type = _mapElemNode.getDataType();

    if (type == 0)
    {
      // The empty sequence keeps this spot a valid expression, even though no check is made.
      sb.append("()");
      return gcc;
    }

    sb.append("\n(: datatype :) ");

    // We'll need a temp variable here
    String castVar = "$castVar";

    // Each check is a separate let ... return expression, so the fixed name $castVar is scoped to
    // it and can repeat across checks.
    sb.append(" let ");
    sb.append(castVar);
    sb.append(" := (");
    context.getCodeGenExpr().getTextForMapElem(_mapElemNode,
                                               sb,
                                               2,
                                               null,
                                               context,
                                               gcc,
                                               2);
    if (type == 3)
    {
      // For this type only the let is emitted. It returns () and no cast check follows.
      sb.append(") return ()");
      return gcc;
    }

    // Validate that we can cast it to the correct type
    sb.append(")\n  return if (");
    // Output so far: "let $castVar := (<value>) return if (<cast check>) then () else ( ".
    Types.emitCastCheck(sb, castVar, 2, type);
    sb.append(" ) then ()\n  else ( ");

    ValidationElemImpl ve = new ValidationElemImpl(_mapElemNode);
    // The code and severity are set on the fields here, after construction.
    ve._code = 504;
    ve._severity = 4;

    ve.emitCastFailure(sb, context, gcc);

    // The type number and the element text follow as arguments of the cast failure report, and
    // emitCastFailureFinish then closes that call.
    sb.append(type);
    sb.append(",");
    // We were getting bizarre bugs trying to call the variable
    // reference, according to the spec "Predicates cannot be used
    // in variable names"

    // This winds up with more quotes around it, but avoids some other problems
    context.getCodeGenExpr().getTextForMapElem(_mapElemNode,
                                               sb,
                                               2,
                                               null,
                                               context,
                                               gcc,
                                               0);

    ve.emitCastFailureFinish(sb, type);

    sb.append(" )");

    return gcc;
  }

  /**
   * Emits "validateValue(<value>, <report list>, <index>)". The index comes from the base class.
   * Always returns 0.
   */
  @Override
  protected int computeNodeStructValidateValues(CodeGenContext context, GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    int valueMapInd = super.computeNodeStructValidateValues(context, gcc);

    sb.append("\n(: values :) ");
    RuntimeSupport.emitRuntimeSupportCall(sb, "validateValue");
    sb.append("\n  (");

    ValidationElemImpl ve = new ValidationElemImpl(_mapElemNode);

    context.getCodeGenExpr().getTextForMapElem(_mapElemNode,
                                               sb,
                                               2,
                                               null,
                                               context,
                                               gcc,
                                               0);

    sb.append(",");

    ve.emitReportList(sb, context, gcc);

    sb.append(", ");
    sb.append(valueMapInd);
    sb.append(")");

    return 0;
  }

  /**
   * Depth-first search that is true as soon as any node in the expression tree has a
   * ValidateReportNode function. A node with no arguments yields false unless it is one itself.
   * Recursion depth equals the nesting depth of the expression.
   */
  private boolean hasValidateFunction(ExprNode exprNode, CodeGenContext context)
  {
    // If this is a validation function, then we don't need to surround
    // the whole extract in a "if"
    if (exprNode.getFunc() instanceof ValidateReportNode)
      return true;

    int argCount = exprNode.getArgCount(null);
    for (int i = 0; i < argCount; i++)
    {
      ExprNode childNode = (ExprNode)exprNode.getArgValue(i, null);
      boolean childHasVal = hasValidateFunction(childNode, context);
      if (childHasVal)
        return true;
    }

    return false;
  }

}
