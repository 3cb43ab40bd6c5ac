/*
 * Translates function-call nodes of a mapping expression tree into XQuery source text appended to
 * a StringBuffer. generateText tests the function node's class in a fixed order and hands each
 * kind to an emitNode method; anything not matched falls back to the function node's own XQuery
 * generator. Argument sub-expressions are written by calling back into the shared expression
 * generator, aggregate arguments are wrapped in loops by the iteration generator, and database
 * lookups go through a SQL expression generator built in the constructor. Many functions become
 * calls to runtime support functions, and problems in the mapping are recorded as status items in
 * the context's results rather than thrown. The emitters share the GenerateCallContext: ExecuteMap
 * sets _genParameters before each property argument and the Prop emitter reads it, and the compare
 * emitter sets _forceCast before each operand.
 */
package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseNode;
import com.valtano.base.TreePath;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenFactory;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenExprEmit;
import com.valtano.transform.codegen.CodeGenGenFuncIter;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.Messages;
import com.valtano.transform.codegen.RequiresSqlCodeGen;
import com.valtano.transform.codegen.sql.SqlCodeGenDatabaseLookup;
import com.valtano.transform.codegen.sql.SqlCodeGenGenExpr;
import com.valtano.transform.codegen.xpath.XPathGenerateCallContext;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.UserFuncNode;
import com.valtano.transform.func.functions.AbsNode;
import com.valtano.transform.func.functions.AddToDateTimeNode;
import com.valtano.transform.func.functions.AgConcatNode;
import com.valtano.transform.func.functions.AgNumericNode;
import com.valtano.transform.func.functions.AnyConcatNode;
import com.valtano.transform.func.functions.BinaryConversionNode;
import com.valtano.transform.func.functions.BinaryOpNode;
import com.valtano.transform.func.functions.BooleanNode;
import com.valtano.transform.func.functions.BooleanNotNode;
import com.valtano.transform.func.functions.ChoiceNode;
import com.valtano.transform.func.functions.ChoiceValueNode;
import com.valtano.transform.func.functions.CompareNode;
import com.valtano.transform.func.functions.ConcatFirstPresentNode;
import com.valtano.transform.func.functions.ConcatLastPresentNode;
import com.valtano.transform.func.functions.ConcatNode;
import com.valtano.transform.func.functions.CondValidateReportNode;
import com.valtano.transform.func.functions.ConstIfBlankNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.ContainsNode;
import com.valtano.transform.func.functions.CountNode;
import com.valtano.transform.func.functions.DatabaseLookupNode;
import com.valtano.transform.func.functions.ExecuteMapNode;
import com.valtano.transform.func.functions.ExtractBytesNode;
import com.valtano.transform.func.functions.ExtractFromDateTimeNode;
import com.valtano.transform.func.functions.FalseNode;
import com.valtano.transform.func.functions.FormatDateTimeNode;
import com.valtano.transform.func.functions.GetBytesUrlNode;
import com.valtano.transform.func.functions.GetContextVariableNode;
import com.valtano.transform.func.functions.GetCurrentDateTimeNode;
import com.valtano.transform.func.functions.GetElemPropNode;
import com.valtano.transform.func.functions.GetPropNode;
import com.valtano.transform.func.functions.GetSequenceFromLocalFileNode;
import com.valtano.transform.func.functions.GetValueFromExternalMapNode;
import com.valtano.transform.func.functions.GetVariableNode;
import com.valtano.transform.func.functions.HasValueNode;
import com.valtano.transform.func.functions.IfThenNode;
import com.valtano.transform.func.functions.IndexOfNode;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.func.functions.JavaTypeArgFuncNode;
import com.valtano.transform.func.functions.LowerCaseNode;
import com.valtano.transform.func.functions.MapValuesNode;
import com.valtano.transform.func.functions.MatchesNode;
import com.valtano.transform.func.functions.NVPairLookupNode;
import com.valtano.transform.func.functions.ParseDateTimeNode;
import com.valtano.transform.func.functions.PropNode;
import com.valtano.transform.func.functions.PutBytesUrlNode;
import com.valtano.transform.func.functions.PutValueToExternalMapNode;
import com.valtano.transform.func.functions.ReplaceNode;
import com.valtano.transform.func.functions.RightAlignNode;
import com.valtano.transform.func.functions.RoundNode;
import com.valtano.transform.func.functions.SetElemNode;
import com.valtano.transform.func.functions.SetVariableNode;
import com.valtano.transform.func.functions.StringInListNode;
import com.valtano.transform.func.functions.TranslateNode;
import com.valtano.transform.func.functions.TrimNode;
import com.valtano.transform.func.functions.TrueNode;
import com.valtano.transform.func.functions.UpperCaseNode;
import com.valtano.transform.func.functions.ValidateGroupNode;
import com.valtano.transform.func.functions.ValidateReportNode;
import com.valtano.transform.func.functions.ValueMappingNode;
import com.valtano.transform.func.functions.VariableNode;
import com.valtano.transform.func.functions.XPathNode;
import com.valtano.transform.func.functions.masking.DataMaskingNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeMaskingSupport;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.ValidationElemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Objects;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates XQuery code for functions. Does not generate code for iterating
 * functions, those are looked at separately.
 * 
 */
public class XQueryCodeGenGenFunc implements CodeGenGenExpr {

  /**
   * Used only to log the final text of template-based XPath functions, and only when debug logging
   * is enabled.
   */
  private static final Logger _log = LoggerFactory
      .getLogger(XQueryCodeGenGenFunc.class);

  /**
   * Generator for argument sub-expressions; nearly every emitter calls its generateText, so the
   * output nests recursively through it.
   */
  protected CodeGenGenExprEmit _exprGen;

  /**
   * Iteration generator, used to open and close the loop around each aggregate argument and
   * returned by getGenFuncIter.
   */
  protected CodeGenGenFuncIter _iterFuncGen;

  /**
   * SQL expression generator handed to the database lookup emitter; it stays null when the
   * supplied expression generator is itself a SqlCodeGenGenExpr.
   */
  protected SqlCodeGenGenExpr _sqlExprGen;

  /**
   * Stores both generators and, unless the expression generator is already the SQL one, creates
   * the SQL generator from the CODEGEN_GEN_EXPR node type found through exprGen, then gives it a
   * back reference to the XQuery generator. In that case exprGen must be a BaseNode and an
   * XQueryCodeGenGenExpr, or the casts fail.
   */
  public XQueryCodeGenGenFunc(CodeGenGenExprEmit exprGen,
      CodeGenGenFuncIter funcIter) {
    _exprGen = exprGen;
    _iterFuncGen = funcIter;

    // This is a bit of a hack, but not too bad :-)
    // See SqlCodeGenGenFunc.java too
    if (!(exprGen instanceof SqlCodeGenGenExpr)) {
      _sqlExprGen = (SqlCodeGenGenExpr) ((BaseNode) exprGen)
          .findType(NodeTypeNumbers.CODEGEN_GEN_EXPR).createNode(CodeGenFactory.CODEGEN_SQL);
      _sqlExprGen._xqExprGen = (XQueryCodeGenGenExpr) _exprGen;
    }

  }

  /**
   * This object is itself the function generator.
   */
  @Override
  public CodeGenGenExpr getGenFunc() {
    return this;
  }

  /**
   * Iterating functions are delegated to the iteration generator given to the constructor.
   */
  @Override
  public CodeGenGenExpr getGenFuncIter() {
    return _iterFuncGen;
  }

  /**
   * Appends the XQuery for the function call in exprNode and returns the call context the caller
   * continues with. The first instanceof test that matches wins, so a function class must be
   * tested before any class it extends. userFuncExpr is passed to every getArgValue call, and type
   * is forwarded only to the emitters that need it.
   */
  @Override
  public GenerateCallContext generateText(StringBuffer sb, ExprNode exprNode,
      int type, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    FuncNode funcNode = exprNode.getFunc();

    // The following must be in order. Find the function in the function
    // list and use this to generate the code

    if (funcNode instanceof DataMaskingNode) {
      return emitNodeDataMasking(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof ConcatNode) {
      return emitNodeConcat(sb, exprNode, type, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof ConcatFirstPresentNode) {
      return emitNodeConcatFirstPresent(sb, exprNode, userFuncExpr, context,
          gcc);
    }
    if (funcNode instanceof ConcatLastPresentNode) {
      return emitNodeConcatLastPresent(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof MapValuesNode) {
      return emitNodeMapValues(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof MatchesNode) {
      return emitNodeMatches(sb, exprNode, userFuncExpr, context, gcc, funcNode);
    }
    if (funcNode instanceof RightAlignNode) {
      return emitNodeRigthAlign(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    // Aggregate concatenation emits fn:string-join((items), 'delimiter'), where each argument must
    // be an iterating expression whose values are produced inside a loop opened by the iteration
    // generator. With first-present or last-present set, the items are first filtered to non-empty
    // values and reduced to the first or last one, so the join sees at most one item.
    if (funcNode instanceof AgConcatNode) {

      AgConcatNode node = (AgConcatNode) funcNode;
      int childCount = exprNode.getArgCount(userFuncExpr);

      sb.append("fn:string-join(");
      sb.append("(");

      if (node.isFirstPresent() || node.isLastPresent()) {
        // Opens a FLWOR over all argument items; it is closed after the loop by the first-present
        // or last-present branch.
        sb.append("(for $c in (");
      }

      for (int i = 0; i < childCount; i++) {
        ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
        ExprNode childIterExpr = childNode.getIterExpr();
        // An argument without an iteration expression cannot be aggregated, so a status item (2,
        // 206) naming the argument and its enclosing node is recorded and the argument is skipped.
        if (childIterExpr == null) {
          // User error
          StatusItemImpl re = context.getResults().addItem(2, 206);
          re.addNode(childNode);
          re.addNode(101, childNode.getEnclosingNode());
          continue;
        }
        if (i > 0) {
          sb.append(", ");
        }
        // Order matters: open the loop, generate the value inside it, then close it. The iteration
        // generator can switch the context's current buffer, so sb is re-read from the context
        // after each of its calls; appending to the old reference would place text outside the
        // loop.
        GenerateCallContext gccInner = _iterFuncGen.genAgIterText(sb,
            childIterExpr, userFuncExpr, context, gcc);
        sb = context.getCurrentSb();
        _exprGen.generateText(sb, childNode, 2, userFuncExpr,
            context, gcc);
        _iterFuncGen.genAgIterTextFinish(sb, childIterExpr, userFuncExpr,
            context, gccInner);
        sb = context.getCurrentSb();
        sb.append("\n");
      }

      if (node.isFirstPresent()) {
        // Get the value, just close the expression
        sb.append(")\n");
        // Keeps only items whose string form is non-empty and takes the first; items '', 'a', 'b'
        // give 'a'.
        sb.append("where fn:string-length($c cast as xs:string?) > 0 return $c)[1]\n");
      }
      if (node.isLastPresent()) {
        sb.append(")\n");
        // Same filter, but [last()] picks the final non-empty item, giving 'b' for '', 'a', 'b'.
        sb.append("where fn:string-length($c cast as xs:string?) > 0 return $c)[");
        sb.append("last()");
        sb.append(" ]\n");
      }

      // Now add the join string
      sb.append(")");

      // A missing delimiter joins with the empty string; two arguments with delimiter ';' give
      // fn:string-join((A, B), ';'). The delimiter is placed between single quotes unchanged.
      String agConcatDelim = node.getDelimiter();
      String delim = (agConcatDelim != null) ? agConcatDelim : "";
      sb.append(", '");
      sb.append(delim);
      sb.append("')");

      return gcc;
    } else if (funcNode instanceof AgNumericNode) {

      // Aggregate numeric function: getFunctionType supplies the XQuery function name, such as
      // fn:count, which is written directly, and all arguments are passed as one sequence.
      AgNumericNode node = (AgNumericNode) funcNode;
      int childCount = exprNode.getArgCount(userFuncExpr);

      sb.append(node.getFunctionType());
      sb.append("(");

      // With several arguments an extra pair of parentheses makes them a single sequence, F((A,
      // B)); a single argument is passed as F(A).
      if (childCount > 1) {
        sb.append("(");
      }
      for (int i = 0; i < childCount; i++) {
        ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
        ExprNode childIterExpr = childNode.getIterExpr();
        // Same rule as for aggregate concatenation: no iteration expression means status item (2,
        // 206) and the argument is skipped.
        if (childIterExpr == null) {
          // User error
          StatusItemImpl re = context.getResults().addItem(2, 206);
          re.addNode(childNode);
          re.addNode(101, childNode.getEnclosingNode());
          continue;
        }

        if (i > 0) {
          sb.append(", ");
        }
        GenerateCallContext iterContext = _iterFuncGen.genAgIterText(sb,
            childIterExpr, userFuncExpr, context, gcc);
        sb = context.getCurrentSb();
        // fn:count needs the items themselves, so it requests type 104 and gets no cast; every
        // other function requests type 101, parenthesises each item and casts it to the XQuery
        // type that Types.xQueryType gives for that value.
        boolean isCountFunc = node.getFunctionType().equals("fn:count");
        int expectedType = isCountFunc ? 104 : 101;
        if (!isCountFunc) {
          sb.append("(");
        }
        _exprGen.generateText(sb, childNode, expectedType, userFuncExpr,
            context, gcc);
        // A fixed iteration yields a whole sequence, while a cast with ? accepts at most one item,
        // so no cast is added in that case.
        boolean returnsSequence = childIterExpr.getFunc() instanceof IterFixedNode;

        if (!isCountFunc && !returnsSequence) {
          // The trailing ? lets an empty item pass the cast as an empty sequence instead of
          // raising an error.
          sb.append(" cast as xs:" + Types.xQueryType(expectedType) + "? ");
        }
        if (!isCountFunc) {
          sb.append(")");
        }
        _iterFuncGen.genAgIterTextFinish(sb, childIterExpr, userFuncExpr,
            context, iterContext);
        sb = context.getCurrentSb();
      }
      if (childCount > 1) {
        sb.append(")");
      }
      sb.append(")");
      return gcc;
    }

    if (funcNode instanceof AnyConcatNode) {
      return emitNodeAnyConcat(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof BinaryOpNode) {
      return emitNodeBinaryOp(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof BooleanNode) {
      return emitNodeBoolean(sb, exprNode, userFuncExpr, context, gcc, funcNode);
    }
    if (funcNode instanceof BooleanNotNode) {
      return emitNodeBooleanNot(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof HasValueNode) {
      return emitNodeHasValue(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof CompareNode) {
      return emitNodeCompare(sb, exprNode, userFuncExpr, context, gcc,
          (CompareNode) funcNode);
    }
    if (funcNode instanceof ValidateReportNode) {
      return emitNodeValidateReport(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof ConstNode) {
      return emitNodeConst(sb, exprNode, userFuncExpr, context, gcc, funcNode);
    }
    if (funcNode instanceof JavaNode) {
      return emitNodeJava(sb, exprNode, userFuncExpr, context, gcc, funcNode);
    }
    // SetElem produces no expression text here.
    if (funcNode instanceof SetElemNode) {
      return gcc;
    }
    if (funcNode instanceof XPathNode) {
      return emitNodeXPath(sb, exprNode, userFuncExpr, context, gcc, funcNode);
    }
    if (funcNode instanceof TrimNode) {
      return emitNodeTrim(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof UpperCaseNode || funcNode instanceof LowerCaseNode) {
      return emitNodeUpperLowerCase(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof TranslateNode) {
      return emitNodeTranslate(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof ContainsNode) {
      return emitNodeContains(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof ReplaceNode) {
      return emitNodeReplace(sb, exprNode, userFuncExpr, context, gcc, funcNode);
    }
    if (funcNode instanceof IndexOfNode) {
      return emitNodeIndexOf(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof IfThenNode) {
      return emitNodeIfThen(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof ChoiceNode) {
      return emitNodeChoice(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof GetCurrentDateTimeNode) {
      return emitNodeGetCurrentDateTime(sb, gcc);
    }
    if (funcNode instanceof ParseDateTimeNode) {
      return emitNodeParseDateTime(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof FormatDateTimeNode) {
      return emitNodeFormatDateTime(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof ExtractFromDateTimeNode) {
      return emitNodeExtractFromDateTime(sb, exprNode, userFuncExpr, context,
          gcc, funcNode);
    }
    if (funcNode instanceof AddToDateTimeNode) {
      return emitNodeAddToDateTime(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof GetSequenceFromLocalFileNode) {
      return emitNodeGetSequenceFromLocalFile(sb, gcc, funcNode);
    }
    if (funcNode instanceof NVPairLookupNode) {
      return emitNodeNVPairLookup(sb, exprNode, type, userFuncExpr, context,
          gcc);
    }
    if (funcNode instanceof UserFuncNode) {
      return emitNodeUserFunc(sb, exprNode, type, context, gcc, funcNode);
    }
    if (funcNode instanceof GetElemPropNode) {
      return emitNodeGetElemProp(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof GetVariableNode) {
      return emitNodeGetVariable(sb, gcc, funcNode);
    }
    if (funcNode instanceof SetVariableNode) {
      return emitNodeSetVariable(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof GetBytesUrlNode) {
      return emitNodeGetBytesUrl(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof PutBytesUrlNode) {
      return emitNodePutBytesUrl(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof ExtractBytesNode) {
      return emitNodeExtractBytes(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof BinaryConversionNode) {
      return emitNodeBinaryConversion(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof ExecuteMapNode) {
      return emitNodeExecuteMap(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof GetContextVariableNode) {
      return emitNodeGetContextVariable(sb, gcc, funcNode);
    }
    if (funcNode instanceof GetPropNode) {
      return emitNodeGetProp(sb, gcc, funcNode);
    }
    if (funcNode instanceof PropNode) {
      return emitNodeProp(sb, exprNode, userFuncExpr, context, gcc, funcNode);
    }
    if (funcNode instanceof DatabaseLookupNode) {
      return emitNodeDatabaseLookup(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    // DatabaseLookupNode is tested above, so it is emitted even if it also carries
    // RequiresSqlCodeGen; any other function with that marker is only reported, with no text
    // emitted.
    if (funcNode instanceof RequiresSqlCodeGen) {
      return reportRequiresSqlCodeGen(exprNode, context, gcc);
    }
    if (funcNode instanceof AbsNode) {
      return emitNodeAbs(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof TrueNode) {
      return emitNodeTrue(sb, gcc);
    }
    if (funcNode instanceof FalseNode) {
      return emitNodeFalse(sb, gcc);
    }
    if (funcNode instanceof CountNode) {
      return emitNodeCount(sb, exprNode, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof GetValueFromExternalMapNode) {
      return emitNodeGetValueFromExternalMap(sb, exprNode, userFuncExpr,
          context, gcc);
    }
    if (funcNode instanceof PutValueToExternalMapNode) {
      return emitNodePutValueToExternalMap(sb, exprNode, userFuncExpr, context,
          gcc);
    }
    if (funcNode instanceof StringInListNode) {
      return emitNodeStringInList(sb, exprNode, userFuncExpr, context, gcc,
          funcNode);
    }
    if (funcNode instanceof RoundNode) {
      return emitNodeRound(sb, exprNode, userFuncExpr, context, gcc, funcNode);
    }

    // This is way below here since it doesn't provide code gen for all
    // providers

    // This needs to be the last thing, and all of the funcs that provide
    // XQuery need to have it
    if (funcNode.providesXQueryCodeGen()) {
      // Fallback for functions that write their own XQuery; it stays last so the specific emitters
      // above take precedence.
      funcNode.getXQueryText(sb, type, exprNode, userFuncExpr, context);
      return gcc;
    } else {
      // Reaching here means no branch recognised the function; if Util.impossible returns rather
      // than throws, the caller receives null.
      Util.impossible("XQuery code gen on undefined func: " + exprNode);
    }

    // We shouldn't get here
    return null;
  }

  /**
   * Records status item (4, 3011) against the expression and appends nothing, so the surrounding
   * text gets no value for this call.
   */
  private GenerateCallContext reportRequiresSqlCodeGen(ExprNode exprNode,
      CodeGenContext context, GenerateCallContext gcc) {

    StatusItemImpl re = context.getResults().addItem(4, 3011);
    re.addNode(exprNode);
    return gcc;
  }

  /**
   * Delegates to the shared SQL lookup emitter, passing the SQL generator created in the
   * constructor.
   */
  private GenerateCallContext emitNodeDatabaseLookup(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    return SqlCodeGenDatabaseLookup.emitNodeDatabaseLookup(sb, exprNode,
        userFuncExpr, context, gcc, _sqlExprGen, (DatabaseLookupNode) funcNode);
  }

  /**
   * Writes either the name or the value of one ExecuteMap property, chosen by gcc._genParameters,
   * which emitNodeExecuteMap sets before each call. Argument 0 holds the name and argument 1 the
   * value; when the chosen argument has no child expression the configured string is quoted,
   * otherwise the child expression is generated with type 2.
   */
  private GenerateCallContext emitNodeProp(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc,
      FuncNode funcNode) {

    PropNode mapProp = (PropNode) funcNode;

    ExprNode childNode = null;
    String genString = null;
    switch (((XQueryGenerateCallContext) gcc)._genParameters) {
    case XPathGenerateCallContext.GP_NAME:
      // Property name
      childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
      genString = mapProp.getPropName();
      break;
    case XPathGenerateCallContext.GP_VALUE:
      // Property value
      childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
      genString = mapProp.getValue();
      break;
    default:
      Util.impossible("Invalid gen parameter: "
          + ((XQueryGenerateCallContext) gcc)._genParameters);
      break;
    }

    // A property configured with name mode and no name expression yields 'mode'; the configured
    // string is placed between the quotes unchanged.
    if (childNode.getChildCount() == 0) {
      // No child, use the value from the property
      sb.append("'");
      sb.append(genString);
      sb.append("'");
    } else {
      childNode = (ExprNode) childNode.getArgValue(0, userFuncExpr);
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    }
    return gcc;
  }

  /**
   * Reads an execution property at runtime as getExecProperty('name'), with the configured name
   * inserted unchanged.
   */
  private GenerateCallContext emitNodeGetProp(StringBuffer sb,
      GenerateCallContext gcc, FuncNode funcNode) {

    GetPropNode getProp = (GetPropNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, "getExecProperty");
    sb.append("('");
    sb.append(getProp.getProperty());
    sb.append("')");

    return gcc;
  }

  /**
   * Emits executeMap(mapFile, (name1, value1, name2, value2, ...)). The map file comes from an
   * expression when one is given, otherwise from the configured path; the properties are flattened
   * into one sequence of alternating names and values so the runtime receives them in a fixed
   * order.
   */
  private GenerateCallContext emitNodeExecuteMap(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    ExecuteMapNode execMap = (ExecuteMapNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, RuntimeSupport.EXECUTE_MAP);

    sb.append("(");

    // Map File
    //
    // Use the given map file
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

    // The map file argument wraps its expression; its first value is the expression itself, or
    // null when none was given.
    childNode = (ExprNode) childNode.getArgValue(0, userFuncExpr);

    if (childNode != null) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {
      if (execMap.getMapPath() != null) {
        // Previously configured
        sb.append("'");
        sb.append(execMap.getMapPath());
        sb.append("'");
      } else {
        // Neither an expression nor a configured path: status item (4, 3007) is recorded and no
        // map file text is written, while the separator below is still appended.
        StatusItemImpl re = context.getResults().addItem(4, 3007);
        re.addNode(exprNode);
      }
    }

    // Separator between mapfile and properties
    sb.append(", ");

    // Properties
    //
    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);

    // Put the parms in a sequence so that we are sure to get correct
    // results in the function we are calling (can't assume that the
    // function will handle them separately in order).
    sb.append("(");

    // Each property child is generated twice; setting _genParameters first makes emitNodeProp
    // produce the name and then the value, so properties a=1 and b=x produce ('a', '1', 'b', 'x').
    // After the loop the flag is left at GP_VALUE.
    int len = childNode.getArgCount(userFuncExpr);
    for (int i = 0; i < len; i++) {
      ExprNode propChildNode = (ExprNode) childNode.getArgValue(i, userFuncExpr);
      if (i > 0) {
        sb.append(", ");
      }
      ((XQueryGenerateCallContext) gcc)._genParameters = XPathGenerateCallContext.GP_NAME;
      _exprGen.generateText(sb, propChildNode, 2, userFuncExpr,
          context, gcc);
      sb.append(", ");
      ((XQueryGenerateCallContext) gcc)._genParameters = XPathGenerateCallContext.GP_VALUE;
      _exprGen.generateText(sb, propChildNode, 2, userFuncExpr,
          context, gcc);
    }

    // Close properties
    sb.append(")");

    // Close function
    sb.append(")");

    return gcc;

  }

  /**
   * Emits convertDataFromBinary(direction, dataType, dataFormat, (), value). From binary passes
   * true() with the node's data type and format and generates the argument with type 3; to binary
   * passes false(), 3 and 0 and generates the argument with the node's data type.
   */
  private GenerateCallContext emitNodeBinaryConversion(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    BinaryConversionNode binConv = (BinaryConversionNode) funcNode;
    RuntimeSupport.emitRuntimeSupportCall(sb, "convertDataFromBinary");
    sb.append("(");

    if (binConv.isFromBinary()) {
      sb.append("true(),");
      sb.append(binConv.getDataType());
      sb.append(",");
      sb.append(binConv.getDataFormat());
    } else {
      // ToBinary
      sb.append("false(),");
      sb.append(3);
      sb.append(",");
      sb.append(0);
    }
    // Always gives an empty output mapping elem
    sb.append(",(),");

    ExprFuncArgNode childNode = (ExprFuncArgNode) exprNode.getArgValue(0,
        userFuncExpr);

    if (!binConv.isFromBinary()) {
      // For to-binary conversion the argument's declared type on the shared tree is set to the
      // target data type before generation, so the change remains on the node after this call.
      childNode.getFuncArg().setArgType(binConv.getDataType());
    }
    _exprGen.generateText(
        sb,
        childNode,
        binConv.isFromBinary() ?
            3 :
            binConv.getDataType(),
        userFuncExpr, context, gcc);
    sb.append(")");
    return gcc;
  }

  /**
   * Emits fn:subsequence(bytes, (offset) + 1, length), with the data generated as type 3 and
   * offset and length as type 13.
   */
  private GenerateCallContext emitNodeExtractBytes(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    sb.append("fn:subsequence(");
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 3, userFuncExpr,
        context, gcc);
    sb.append(", (");
    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    _exprGen.generateText(sb, childNode, 13, userFuncExpr,
        context, gcc);
    // Turn into a 1 based offset
    sb.append(") + 1, ");
    // XQuery positions start at 1, so a zero-based offset 4 with length 2 selects items 5 and 6.
    childNode = (ExprNode) exprNode.getArgValue(2, userFuncExpr);
    _exprGen.generateText(sb, childNode, 13, userFuncExpr,
        context, gcc);
    sb.append(")");

    return gcc;
  }

  /**
   * Emits putBytesUrl(url, bytes), generating the URL with type 2 and the data with type 3.
   */
  private GenerateCallContext emitNodePutBytesUrl(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    RuntimeSupport.emitRuntimeSupportCall(sb, "putBytesUrl");
    sb.append("(");

    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);

    sb.append(",");

    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    _exprGen.generateText(sb, childNode, 3, userFuncExpr,
        context, gcc);

    sb.append(")");

    return gcc;
  }

  /**
   * Emits getBytesUrl(url) with the URL generated from argument 0.
   */
  private GenerateCallContext emitNodeGetBytesUrl(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    RuntimeSupport.emitRuntimeSupportCall(sb, "getBytesUrl");
    sb.append("(");
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(")");
    return gcc;
  }

  /**
   * Emits setVariable('name', value); the variable name is placed between quotes unchanged and the
   * value is the generated first argument.
   */
  private GenerateCallContext emitNodeSetVariable(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    RuntimeSupport.emitRuntimeSupportCall(sb, "setVariable");
    VariableNode node = (VariableNode) funcNode;
    sb.append("('");
    sb.append(node.getVariableName());
    sb.append("',");

    ExprNode valueNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, valueNode, 2, userFuncExpr,
        context, gcc);
    sb.append(")");

    return gcc;
  }

  /**
   * Emits getVariable('name') for the configured variable name.
   */
  private GenerateCallContext emitNodeGetVariable(StringBuffer sb,
      GenerateCallContext gcc, FuncNode funcNode) {

    RuntimeSupport.emitRuntimeSupportCall(sb, "getVariable");
    GetVariableNode node = (GetVariableNode) funcNode;
    sb.append("('");
    sb.append(node.getVariableName());
    sb.append("')");

    return gcc;
  }

  /**
   * Emits the name or nesting level of a map element. The element defaults to the node enclosing
   * this expression and becomes the referenced element when the argument at index getArgElem holds
   * a reference; input elements are resolved by XPath at runtime, output elements at generation
   * time.
   */
  private GenerateCallContext emitNodeGetElemProp(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    GetElemPropNode node = (GetElemPropNode) funcNode;

    NamespaceHolderElem targetNode = (NamespaceHolderElem) exprNode
        .getEnclosingNode();

    ExprFuncArgNode exprArg = (ExprFuncArgNode) exprNode.getArgValue(
        node.getArgElem(), userFuncExpr);

    if (exprArg != null) {
      // The argument's first child is taken as the element reference; a null child keeps the
      // enclosing node as target.
      ExprMapElemRefNode elemExpr = (ExprMapElemRefNode) exprArg.getChildAt(0);
      if (elemExpr != null) {
        targetNode = (NamespaceHolderElem) elemExpr.getReferencedNode();
      }
    }

    MapElemNode targetMapElem = (MapElemNode) targetNode;

    switch (node.getProperty()) {

    case GetElemPropNode.PROP_NAME:
      // Name
      if (targetMapElem.isInput()) {
        // fn:node-name returns a QName, which fn:string turns into text for comparison with
        // strings.
        sb.append("fn:string(fn:node-name(");
        // Input - extract the information at runtime
        _exprGen.getPathForMapElem(targetMapElem, sb, userFuncExpr, context,
            gcc);
        sb.append("))");
        break;
      } else {
        // Output, the results should be known at compile time
        sb.append("'");
        // Output elements give their local name only, known at generation time.
        sb.append(targetNode.getLocalName());
        sb.append("'");
      }
      break;

    case GetElemPropNode.PROP_LEVEL:
      // Level

      if (!(targetNode instanceof MapElemNode)) {

        Util.impossible("Level can only be used on a map elem; make this a better error");
      }

      if (targetMapElem.isInput()) {
        // Input, the results have to be known at runtime.
        // For this purpose, we just count the number of ancestors
        _exprGen.getPathForMapElem(targetMapElem, sb, userFuncExpr, context,
            gcc);
        // Counts the ancestors of the runtime element plus one, so the document element gives 1
        // and its child gives 2.
        sb.append("/fn:count(ancestor::*) + 1");
      } else {
        // Output, the result can be known at compile time

        TreePath treePath = targetMapElem.getTreePathToRoot();
        // A path of three elements whose middle one is invisible counts 2.
        int len = treePath.getPathCount();
        int count = 0;
        // Only visible elements on the path to the root are counted
        for (int i = 0; i < len; i++) {
          MapElemNode mapElemNode = (MapElemNode) treePath.getPathComponent(i);
          if (mapElemNode.isVisible()) {
            count++;
          }
        }

        // If we are in a recursive element that is iterating over itself,
        // the level must be included (may be more than one nesting if it has
        // a recursive element (ie two tags nested, each of which are
        // recursive)
        int levelCount = 0;
        // Walks outward through the enclosing context elements; one with a level variable
        // contributes that variable at runtime. With count 3 under level variable $lv the output
        // is $lv + 2.
        for (CodeGenContextElem contextElem = context.getCurrentContextElem(); //
            contextElem != null;//
            contextElem = contextElem._enclosingContextElem) {

          if (contextElem._levelVariable != null) {
            levelCount++;
            if (levelCount > 1) {
              Util.impossible("Level not supported with more than one nested resursive element");
            }
            String level = contextElem._levelVariable;
            sb.append(level);
            sb.append(" + ");

            // Account for the level in the current count
            count -= 1;
          }
        }

        sb.append(count);
      }

      break;

    default:
      Util.impossible("Invalid _property: " + node.getProperty());
      break;
    }

    return gcc;
  }

  /**
   * Inlines the user function's body: its value expression is generated with this call expression
   * in the userFuncExpr position, so getArgValue calls inside the body are given this call. A
   * function whose value expression is null emits nothing.
   */
  private GenerateCallContext emitNodeUserFunc(StringBuffer sb,
      ExprNode exprNode, int type, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    UserFuncNode node = (UserFuncNode) funcNode;

    if (node.getExpr(UserFuncNode.VALUE_EXPR) == null) {
      // If this claims to have an expression, but does not, don't bother
      return gcc;
    }

    // Since user functions are obviously used in different places, we
    // we can't rationalize by adding extra parms in the tree
    _exprGen.generateText(sb, node.getExpr(UserFuncNode.VALUE_EXPR), type, exprNode, context, gcc);

    return gcc;
  }

  /**
   * Looks up a value in name/value pairs laid out as alternating sibling elements. Argument 0 is
   * the name to find; arguments 1 and 2 reference the first and last element of the range, located
   * among the children of the start element's parent. The result is a sequence of one if/then/else
   * per pair, so a matching pair contributes its value and the others contribute ().
   */
  private GenerateCallContext emitNodeNVPairLookup(StringBuffer sb,
      ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc) {

    // Name
    ExprNode compareNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

    // Start
    ExprMapElemRefNode startExpr = (ExprMapElemRefNode) ((ExprFuncArgNode) exprNode
        .getArgValue(1, userFuncExpr)).getChildAt(0);

    // End
    ExprMapElemRefNode endExpr = (ExprMapElemRefNode) ((ExprFuncArgNode) exprNode
        .getArgValue(2, userFuncExpr)).getChildAt(0);

    MapElemNode mapElemStart = startExpr.getMapElem();
    MapElemNode mapElemEnd = endExpr.getMapElem();

    MapElemNode parentMapElem = (MapElemNode) startExpr.getMapElem()
        .getParentBaseNode();

    // Without a parent there is no sibling list to scan, so status item (4, 7) is recorded and
    // nothing is emitted.
    if (parentMapElem == null) {
      StatusItemImpl re = context.getResults().addItem(4, 7);
      re.addNode(startExpr);
      re.addNode(101, exprNode.getEnclosingNode());
      return gcc;
    }

    int startInd = parentMapElem.getIndex(mapElemStart);
    int endInd = parentMapElem.getIndex(mapElemEnd);

    // Either element missing from the parent's children, or the end before the start, is reported
    // in the same way.
    if (endInd < startInd || endInd == -1 || startInd == -1) {
      StatusItemImpl re = context.getResults().addItem(4, 7);
      re.addNode(startExpr);
      re.addNode(101, exprNode.getEnclosingNode());
      return gcc;
    }

    sb.append("(");

    // We iterate the elems between the start and end elems, stepping by 2
    // and find the one that matches the given name

    int count = 0;
    // Steps by two from the start index: with start 2 and end 5 the loop visits children 2 and 4
    // as names and returns children 3 and 5 on a match, giving (if (N = c2) then c3 else () , if
    // (N = c4) then c5 else () ).
    for (int i = startInd; i <= endInd; i += 2) {
      if (count++ > 0) {
        sb.append(", ");
      }
      // Check if the name value is equals our NV pair name
      sb.append("if (");
      _exprGen.generateText(sb, compareNode, type, userFuncExpr, context, gcc);
      sb.append(" = ");

      // Regular XML elem
      _exprGen.getTextForMapElem((MapElemNode) parentMapElem.getChildAt(i), sb,
          type, userFuncExpr, context, gcc, 0);

      sb.append(") then ");

      // Regular XML elem with index
      _exprGen.getTextForMapElem(
          (MapElemNode) parentMapElem.getChildAt(i + 1), sb, type, userFuncExpr,
          context, gcc, 0);

      // Else, if no match, don't produce anything
      sb.append(" else () ");
    }
    sb.append(")");

    return gcc;
  }

  /**
   * Emits getFileSequenceNumber('path') with the configured file path placed between quotes
   * unchanged.
   */
  private GenerateCallContext emitNodeGetSequenceFromLocalFile(StringBuffer sb,
      GenerateCallContext gcc, FuncNode funcNode) {

    GetSequenceFromLocalFileNode node = (GetSequenceFromLocalFileNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, "getFileSequenceNumber");
    sb.append("('");
    sb.append(node.getFilePath());
    sb.append("')");

    return gcc;
  }

  /**
   * Emits addToDateTime(what, date, amount, 'enclosing node text'); getWhat is written without
   * quotes, the date is generated with type 12, the amount with type 2, and the enclosing node's
   * toString is quoted as the last argument.
   */
  private GenerateCallContext emitNodeAddToDateTime(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    AddToDateTimeNode addToNode = (AddToDateTimeNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, "addToDateTime");

    sb.append("(");

    // What
    sb.append(addToNode.getWhat());
    sb.append(",");
    // Date to be added to
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 12, userFuncExpr,
        context, gcc);
    sb.append(",");
    // How much to add
    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(",'");
    sb.append(exprNode.getEnclosingNode().toString());
    sb.append("')");

    return gcc;
  }

  /**
   * Emits extractFromDateTime(what, value, 'enclosing node text'), with getWhat written without
   * quotes and the value generated with type 2.
   */
  private GenerateCallContext emitNodeExtractFromDateTime(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    ExtractFromDateTimeNode extractNode = (ExtractFromDateTimeNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, "extractFromDateTime");

    sb.append("(");

    // What
    sb.append(extractNode.getWhat());
    sb.append(",");
    // Data
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(",'");
    sb.append(exprNode.getEnclosingNode().toString());
    sb.append("')");

    return gcc;
  }

  /**
   * Emits parseDateTime('pattern', value, 'enclosing node text'). Apostrophes in the pattern are
   * doubled because that is how an XQuery string literal holds one, so pattern dd'T' is written as
   * 'dd''T'''; a null pattern gives ''.
   */
  private GenerateCallContext emitNodeParseDateTime(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    ParseDateTimeNode parseNode = (ParseDateTimeNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, "parseDateTime");

    sb.append("('");

    // Pattern
    if (parseNode != null && parseNode.getPattern() != null) {
      // We have to make sure any embedded quotes are escaped
      sb.append(parseNode.getPattern().replace("'", "''"));
    }

    sb.append("',");

    // Data
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);

    sb.append(",'");
    sb.append(exprNode.getEnclosingNode().toString());
    sb.append("')");

    return gcc;
  }

  /**
   * Same layout as parseDateTime but calls formatDateTime; the pattern's apostrophes are doubled
   * the same way.
   */
  private GenerateCallContext emitNodeFormatDateTime(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    FormatDateTimeNode parseNode = (FormatDateTimeNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, "formatDateTime");

    sb.append("('");

    // Pattern
    if (parseNode != null && parseNode.getPattern() != null) {
      // We have to make sure any embedded quotes are escaped
      sb.append(parseNode.getPattern().replace("'", "''"));
    }

    sb.append("',");

    // Data
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2,
        userFuncExpr, context, gcc);

    sb.append(",'");
    sb.append(exprNode.getEnclosingNode().toString());
    sb.append("')");

    return gcc;
  }

  /**
   * Emits getCurrentDateTime() with no arguments.
   */
  private GenerateCallContext emitNodeGetCurrentDateTime(StringBuffer sb,
      GenerateCallContext gcc) {

    RuntimeSupport.emitRuntimeSupportCall(sb, "getCurrentDateTime");
    sb.append("()");

    return gcc;
  }

  /**
   * Turns the choice list into a chain of if/then/else. Each argument is a choice value whose
   * arguments 0 and 1 wrap the condition and the value; a default entry is remembered and written
   * as the final else, or written directly when it is the last entry. [c1→v1, default→d, c2→v2]
   * gives if (c1) then v1 else if (c2) then v2 else d.
   */
  private GenerateCallContext emitNodeChoice(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    int childCount = exprNode.getArgCount(userFuncExpr);

    ExprNode defaultExpr = null;

    if (childCount == 0) {
      // User error, but will be caught earlier
      sb.append("()");
      return gcc;
    }
    for (int i = 0; i < childCount; i++) {

      ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);

      ExprNode condition = (ExprNode) ((ExprNode) childNode.getArgValue(0,
          userFuncExpr)).getArgValue(0, userFuncExpr);

      ExprNode valueArg = (ExprNode) ((ExprNode) childNode.getArgValue(1,
          userFuncExpr)).getArgValue(0, userFuncExpr);

      ChoiceValueNode cvNode = (ChoiceValueNode) childNode.getFunc();
      if (cvNode.isDefault()) {
        defaultExpr = valueArg;
        // A default in the last position closes any open chain; a default that is the only entry
        // emits just its value.
        if (childCount == 1 || i == childCount - 1) {
          // This is the only item, or last one, and it's a default, it
          // actually doesn't need to test anything, just return it
          _exprGen.generateText(sb, defaultExpr, 104,
              userFuncExpr, context, gcc);
          // No more to do
          return gcc;
        }
      } else {
        // An entry missing its condition or value writes no test, but when it is the last entry it
        // still supplies the closing value.
        if (condition != null && valueArg != null) {
          sb.append("if (");
          _exprGen.generateText(sb, condition, 1, userFuncExpr,
              context, gcc);
          sb.append(") then ");
          _exprGen.generateText(sb, valueArg, 104,
              userFuncExpr, context, gcc);
          sb.append(" else ");
        }
        if (i == childCount - 1) {
          // Last in the list, use default
          if (defaultExpr != null) {
            _exprGen.generateText(sb, defaultExpr, 104,
                userFuncExpr, context, gcc);
          } else {
            // No default: the chain ends in the empty sequence.
            sb.append("()");
          }
        }
      }

    }

    return gcc;
  }

  /**
   * Emits ( if (c) then a else b ), with the condition generated as type 1; with only two
   * arguments the else branch is the empty sequence.
   */
  private GenerateCallContext emitNodeIfThen(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc) {

    sb.append("( if (");
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 1, userFuncExpr,
        context, gcc);
    sb.append(") then ");
    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    _exprGen.generateText(sb, childNode, 104, userFuncExpr,
        context, gcc);
    sb.append(" else ");
    if (exprNode.getArgCount(userFuncExpr) == 3) {
      childNode = (ExprNode) exprNode.getArgValue(2, userFuncExpr);
      _exprGen.generateText(sb, childNode, 104,
          userFuncExpr, context, gcc);
    } else {
      sb.append("()");
    }
    sb.append(")");

    return gcc;
  }

  /**
   * Emits indexOf(a, b), both arguments generated with type 2.
   */
  private GenerateCallContext emitNodeIndexOf(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    RuntimeSupport.emitRuntimeSupportCall(sb, "indexOf");
    sb.append("(");
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(",");
    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(")");
    return gcc;
  }

  /**
   * Emits trimString with every argument, comma separated, or () when there are none.
   */
  private GenerateCallContext emitNodeTrim(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc) {
    int childCount = exprNode.getArgCount(userFuncExpr);
    if (childCount == 0) {
      sb.append("()");
      return gcc;
    }
    RuntimeSupport.emitRuntimeSupportCall(sb, "trimString");
    sb.append("(");
    for (int i = 0; i < childCount; i++) {
      ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
      if (i > 0) {
        sb.append(",");
      }
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    }
    sb.append(")");
    return gcc;
  }

  /**
   * Emits fn:upper-case or fn:lower-case on the first argument only; with no arguments the result
   * is ().
   */
  private GenerateCallContext emitNodeUpperLowerCase(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    String xQueryFuncName = funcNode instanceof UpperCaseNode ?
        "fn:upper-case" : "fn:lower-case";

    int childCount = exprNode.getArgCount(userFuncExpr);
    if (childCount == 0) {
      sb.append("()");
      return gcc;
    }
    sb.append(xQueryFuncName + "(");
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(")");
    return gcc;
  }

  /**
   * Emits fn:translate(value, from, to). The from and to arguments use their expression when one
   * is present, otherwise the configured characters between quotes, with null written as ''.
   */
  public GenerateCallContext emitNodeTranslate(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    sb.append("fn:translate(");

    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(", ");

    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {
      String charactersToBeReplaced = ((TranslateNode) funcNode)
          .getCharactersToBeReplaced();
      sb.append("'");
      if (charactersToBeReplaced != null) {
        sb.append(charactersToBeReplaced);
      }
      sb.append("'");
    }

    sb.append(", ");

    childNode = (ExprNode) exprNode.getArgValue(2, userFuncExpr);
    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {
      String replacementCharacters = ((TranslateNode) funcNode)
          .getReplacementCharacters();
      sb.append("'");
      if (replacementCharacters != null) {
        sb.append(replacementCharacters);
      }
      sb.append("'");
    }

    sb.append(")");
    return gcc;
  }

  /**
   * Emits fn:replace(value, pattern, replacement). The pattern falls back to the configured one,
   * XML-unescaped and then escaped by XmlUtils; the replacement falls back to the configured
   * string placed between quotes unchanged.
   */
  public GenerateCallContext emitNodeReplace(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    ReplaceNode replaceNode = (ReplaceNode) funcNode;
    boolean onlyFirstOccurence = replaceNode.isFirstOccurrence();

    sb.append("fn:replace(");

    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(", ");

    // For first occurrence only, the pattern is prefixed with the anchored lazy group (^.*?) and
    // the replacement with $1, so only one match is possible and the text before it is put back.
    // Value a-b-c, pattern -, replacement + gives regex (^.*?)- matching a- with $1 = a, result
    // a+b-c.
    if (onlyFirstOccurence) {
      // concat $1 to define replace details
      // "(^.*?)"
      sb.append("concat('(^.*?)', ");
    }

    // regex pattern
    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {
      String pattern = replaceNode.getPattern();
      sb.append("'");
      if (pattern != null) {
        // need to escape xml etc..

        // is it necessary for regex to unescape xml strings?
        // First remove the escaped xml sequences
        String val = Util.unescapeAll(pattern);

        // now, try to add quotes and escapes if necessary.
        sb.append(XmlUtils.escapeString(val));
      }
      sb.append("'");
    }

    if (onlyFirstOccurence) {
      sb.append(")");
    }

    // replacement string
    sb.append(", ");

    if (onlyFirstOccurence) {
      sb.append("concat('$1', ");
    }

    childNode = (ExprNode) exprNode.getArgValue(2, userFuncExpr);
    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {
      String replacementString = replaceNode.getReplacementString();
      sb.append("'");
      if (replacementString != null) {
        sb.append(replacementString);
      }
      sb.append("'");
    }

    if (onlyFirstOccurence) {
      sb.append(")");
    }

    sb.append(")");
    return gcc;
  }

  /**
   * Emits fn:contains(value, search); the search falls back to the configured text between quotes,
   * with null written as ''.
   */
  public GenerateCallContext emitNodeContains(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    sb.append("fn:contains(");

    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(", ");

    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {
      String contained = ((ContainsNode) funcNode).getContained();
      sb.append("'");
      if (contained != null) {
        sb.append(contained);
      }
      sb.append("'");
    }

    sb.append(")");
    return gcc;
  }

  /**
   * Generates XPath-library functions by name: SubstringAfter, SubstringBefore, FormatNumber,
   * Substring, Left and Right get hand-written forms, and every other name is produced by filling
   * placeholders in the function's text template.
   */
  private GenerateCallContext emitNodeXPath(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc,
      FuncNode funcNode) {

    // Handle substring start/len
    boolean isSubStringFunc = "Substring".equals(funcNode.getName());
    boolean isSubStringAfterFunc = "SubstringAfter".equals(funcNode.getName());
    boolean isSubStringBeforeFunc = "SubstringBefore"
        .equals(funcNode.getName());
    boolean isLeftStringFunc = "Left".equals(funcNode.getName());
    boolean isRightStringFunc = "Right".equals(funcNode.getName());
    boolean isFormatNumberFunc = "FormatNumber".equals(funcNode.getName());

    if (isSubStringAfterFunc) {

      return generateSubStringFunctionsText(sb, exprNode, userFuncExpr,
          context, gcc, funcNode, "fn:substring-after(", XPathNode.AFTERVALUE,
          Messages.XQueryCodeGenGenFunc_SubstringAfterValueEmpty);

    } else if (isSubStringBeforeFunc) {

      return generateSubStringFunctionsText(sb, exprNode, userFuncExpr,
          context, gcc, funcNode, "fn:substring-before(", XPathNode.BEFOREVALUE,
          Messages.XQueryCodeGenGenFunc_SubstringBeforeValueEmpty);

    } else if (isFormatNumberFunc) {

      // fn:format-number(value, picture)

      sb.append("fn:format-number(");

      // The number is generated with type 101 and the picture comes from argument 1 or the PATTERN
      // property; a missing picture records status item (4, 7) with its message and returns at
      // once.
      ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
      _exprGen.generateText(sb, childNode, 101, userFuncExpr, context,
          gcc);
      sb.append(", ");

      childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
      if (childNode.getChildCount() > 0) {
        _exprGen.generateText(sb, childNode, 2, userFuncExpr,
            context, gcc);
      } else {
        String pattern = (String) exprNode.getFunc().getProperty(XPathNode.PATTERN);
        sb.append("'");
        if (pattern == null) {
          // pattern must be supplied
          StatusItemImpl re = context.getResults().addItem(4, 7);
          re.setText(Messages.XQueryCodeGenGenFunc_FormatNumberPatternEmpty);
          re.addNode(101, exprNode.getEnclosingNode());
          return gcc;
        } else {
          // need to escape xml etc..

          // First remove the escaped xml sequences
          String val = Util.unescapeAll(pattern);

          // now, try to add quotes and escapes if necessary.
          sb.append(XmlUtils.escapeString(val));
          sb.append("'");
        }
      }

      sb.append(")");
      return gcc;

    } else if (isSubStringFunc || isLeftStringFunc || isRightStringFunc) {

      // argCount is the number of arguments: Left and Right take string and length, so the length
      // is argument 1; Substring also has a start, which moves the length to argument 2.
      int argCount = 2;

      XPathNode node = (XPathNode) funcNode;

      sb.append("fn:substring(");

      // The string arg first
      ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);

      if (isSubStringFunc) {

        // Start value
        argCount = 3;
        sb.append(", ");

        childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
        if (childNode.getChildCount() > 0) {
          // An expression
          _exprGen.generateText(sb, childNode, 12, userFuncExpr, context,
              gcc);

        } else {

          // The START property is written unquoted when no start expression is given; a null
          // property writes nothing.
          Object value = exprNode.getFunc().getProperty(XPathNode.START);
          if (value != null) {
            sb.append(value.toString());
          }

        }
      }
      sb.append(", ");

      // Left maps to fn:substring(s, 1, len). Right maps to the two-argument fn:substring(s,
      // fn:string-length(s) - len + 1), which takes the tail: for s = abcdef and len 2 the start
      // is 6 - 2 + 1 = 5, giving ef.
      if (isLeftStringFunc) {
        // Left starts at 1
        sb.append("1, ");
      } else if (isRightStringFunc) {
        // Right always starts at the end...
        sb.append("fn:string-length(");
        childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, childNode, 2, userFuncExpr,
            context, gcc);
        sb.append(") - ");
      }

      // Length Value
      childNode = (ExprNode) exprNode.getArgValue(argCount - 1, userFuncExpr);
      if (childNode.getChildCount() > 0) {
        // An expression
        _exprGen.generateText(sb, childNode, 12, userFuncExpr,
            context, gcc);

      } else {

        Object value = exprNode.getFunc().getProperty(XPathNode.LENGTH);
        if (value != null) {
          sb.append(value.toString());
        }
      }
      if (isRightStringFunc) {
        sb.append(" + 1");
      }

      sb.append(")");
      return gcc;

    } else {

      // A regular XPath function
      XPathNode node = (XPathNode) funcNode;
      // The template uses %a0, %a1 and so on for single arguments, %v for all arguments joined by
      // commas, and %p followed by a property name for property values.
      String result = node.getFunctionName();

      StringBuffer argsSb = new StringBuffer();

      // Each argument is generated into its own buffer, installed as the current context element's
      // buffer so that code reading the context's buffer uses it too; the saved buffer is put back
      // after the loop.
      StringBuffer saveSb = context.getCurrentSb();

      int childCount = exprNode.getArgCount(userFuncExpr);
      for (int i = 0; i < childCount; i++) {

        // We generate all of the arguments, and just splice them in the
        // description of the function. This maximizes reuse of the description
        // information.
        // Generate the %a value for the sub function in a different buffer
        // so that we can substitute than in the %v that is assigned if
        // the crude attempt at determining if %v is present works.
        StringBuffer singleArgSb = new StringBuffer();
        context.getCurrentContextElem()._sb = singleArgSb;
        ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
        if (i > 0) {
          argsSb.append(",");
        }
        // The requested type is the argument's own return type with bit 28 cleared by the
        // 0xefffffff mask.
        _exprGen.generateText(singleArgSb, childNode,
            childNode.getReturnType() & 0xefffffff, userFuncExpr,
            context, gcc);

        // Appending the current output we generated (without the %v parms)
        argsSb.append(singleArgSb.toString());

        if ("(fn:trace((), 'expr: Concat id: 0x1a428d5'))".equals(singleArgSb
            .toString())) {
          // TODO: need to solve this
          result = singleArgSb.toString();
        } else {
          // Template fn:foo(%a0, %a1) with arguments $x and 'y' becomes fn:foo($x, 'y').
          result = StringUtils.replace(result, "%a" + i, singleArgSb.toString());
        }
      }

      // Set the sb back to what it was before
      context.getCurrentContextElem()._sb = saveSb;

      // The simple replacement of %v may not have worked
      result = StringUtils.replace(result, "%v", argsSb.toString());

      // Substitute the properties
      PropertyDescriptor[] pd = exprNode.getPropertyDescriptors();
      // Only descriptors flagged with XPATH_PARAMETER are substituted, and a null property value
      // leaves its placeholder in place; %pdigits with property digits = 2 becomes 2.
      for (int i = 0; i < pd.length; i++) {
        String propName = pd[i].getName();
        if (pd[i].getValue(XPathNode.XPATH_PARAMETER) != null) {
          Object value = exprNode.getFunc().getProperty(propName);
          if (value != null) {
            result = StringUtils.replace(result, "%p" + propName,
                value.toString());
          }
        }
      }
      sb.append(result);
      if (_log.isDebugEnabled()) {
        _log.debug("result: " + result);
      }
      return gcc;
    }
  }

  /**
   * Emits function(value, search) for fn:substring-after or fn:substring-before; the search comes
   * from argument 1 or from the named property, XML-unescaped and escaped again, and a null
   * property records status item (4, 7) with errorMessage and returns at once.
   */
  private GenerateCallContext generateSubStringFunctionsText(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode, String function,
      String property, String errorMessage) {

    sb.append(function);
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(", ");

    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {

      String substringvalue = (String) exprNode.getFunc().getProperty(property);
      sb.append("'");
      if (substringvalue == null) {
        StatusItemImpl re = context.getResults().addItem(4, 7);
        re.setText(errorMessage);
        re.addNode(101, exprNode.getEnclosingNode());
        return gcc;
      }

      // First remove the escaped xml sequences
      String val = Util.unescapeAll(substringvalue);

      // now, try to add quotes and escapes if necessary.
      sb.append(XmlUtils.escapeString(val));
      sb.append("'");
    }

    sb.append(")");

    return gcc;
  }

  /**
   * Emits a call to a Java extension function as prefix:method(args), using the mangled class name
   * as prefix. The result is wrapped in xs:untypedAtomic unless the call is new with no arguments
   * or no explicit cast is needed, and a method returning java.time.LocalDate is also turned into
   * xs:date when its result is castable.
   */
  private GenerateCallContext emitNodeJava(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc,
      FuncNode funcNode) {

    JavaNode node = (JavaNode) funcNode;

    String methodName = node.getMethodName();
    int childCount = exprNode.getArgCount(userFuncExpr);

    // The cast is needed by default; under an expression parent only when the parent has no
    // function, and when this is an argument of a JavaTypeArgFuncNode that function decides.
    boolean requiresExplicitCast = true;
    BaseNode parentNode = exprNode.getParentBaseNode();

    if (parentNode instanceof ExprNode) {
      ExprNode parentExprNode = (ExprNode) parentNode;

      requiresExplicitCast = parentExprNode.getFunc() == null;

      if (parentNode instanceof ExprFuncArgNode) {

        BaseNode grandParentNode = parentNode.getParentBaseNode();

        if (grandParentNode instanceof ExprNode) {
          ExprNode grandParentExprNode = (ExprNode) grandParentNode;

          if (grandParentExprNode.getFunc() instanceof JavaTypeArgFuncNode) {
            requiresExplicitCast = ((JavaTypeArgFuncNode) grandParentExprNode
                .getFunc()).requiresExplicitCast();
          }
        }
      }
    }

    boolean requiresDateCast = isDateCastRequired(exprNode, userFuncExpr, node);

    if (requiresDateCast) {
      // The whole call is bound to $castVar so its result can be tested and cast without repeating
      // the call text.
      sb.append("( let $castVar:= (");
    }

    // If the call method is 'new' & has no arguments, the attribute type should not be cast.
    if ((!"new".equals(methodName) || childCount != 0) && requiresExplicitCast) {
      // Without the cast the parentheses below are still written, so the call is merely grouped.
      sb.append(" xs:untypedAtomic");
    }

    sb.append("(");
    sb.append(node.getMangledClassName());
    sb.append(":");
    sb.append(node.getMethodName());

    // The parameters are in a sequence
    sb.append("(");

    for (int i = 0; i < childCount; i++) {
      ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);

      if (i > 0) {
        sb.append(",");
      }

      emitParameter(sb, userFuncExpr, context, gcc, childNode);
    }

    // Close the arguments sequence
    sb.append(")");

    // Close the untyped atomic
    sb.append(")");
    if (requiresDateCast) {
      sb.append(")");
      // Results castable to xs:date become dates; anything else is returned unchanged.
      sb.append("  return ( if (xs:untypedAtomic($castVar) castable as xs:date?) ");
      sb.append("then xs:date(xs:untypedAtomic($castVar) ) ");
      sb.append("else $castVar )");
      sb.append(")");

    }

    return gcc;
  }

  /**
   * Loads the class with Class.forName and checks the first public method, in getMethods order,
   * whose name and parameter count match this call; a return type of java.time.LocalDate means the
   * cast is required. An unknown class or no matching method gives false.
   */
  private static boolean isDateCastRequired(ExprNode exprNode,
      ExprNode userFuncExpr, JavaNode node) {
    Class<?> clazz;
    try {
      String className = node.getClassName();
      clazz = Class.forName(className);
      String methodName = node.getMethodName();
      int childCount = exprNode.getArgCount(userFuncExpr);

      for (Method method : clazz.getMethods()) {
        if (method.getName().equals(methodName)
            && childCount == method.getParameterCount()) {
          Class<?> returnTypeClass = method.getReturnType();
          return returnTypeClass.getName().equals("java.time.LocalDate");
        }
      }
    } catch (ClassNotFoundException e) {
      // just return default value below
    }

    return false;
  }

  /**
   * Generates one Java argument with type 104, wrapping references to attribute elements in data()
   * so the attribute's atomized value is passed rather than the attribute node.
   */
  private void emitParameter(StringBuffer sb, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc, ExprNode parmNode) {

    // Need to know if the node is an attribute or not, then do the
    // proper extraction from the element node, this is all too
    // complicated - why do people need to extract attributes,
    // this is just weird
    boolean emitAttributeParm = false;
    if (parmNode instanceof ExprMapElemRefNode) {
      ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode) parmNode;
      MapElemNode mapElem = (MapElemNode) exprMapElemRef.getReferencedNode();

      // Elem type 1 is an attribute
      emitAttributeParm = mapElem.getElemType() == ElemNode.ELEM_ATTRIBUTE;
    }
    if (emitAttributeParm) {
      sb.append("data(");
    }

    // TODO: need to figure out the proper type for the parm
    _exprGen.generateText(sb, parmNode, 104, userFuncExpr,
        context, gcc);

    if (emitAttributeParm) {
      sb.append(")");
    }

  }

  /**
   * Emits the constant; for ConstIfBlankNode it becomes ( if (arg) then arg else constant ), so an
   * argument whose effective boolean value is false, such as an empty string or an empty sequence,
   * is replaced by the constant.
   */
  private GenerateCallContext emitNodeConst(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc,
      FuncNode funcNode) {

    boolean ifBlank = funcNode instanceof ConstIfBlankNode;

    ConstNode node = (ConstNode) funcNode;

    if (ifBlank) {

      sb.append("( if (");
      ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
      _exprGen.generateText(sb, childNode, 104,
          userFuncExpr, context, gcc);
      sb.append(") then ");
      childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
      _exprGen.generateText(sb, childNode, 104,
          userFuncExpr, context, gcc);
      sb.append(" else ");

    }

    emitConstValue(sb, node, exprNode, context);

    if (ifBlank) {
      sb.append(")");
    }

    return gcc;
  }

  /**
   * Emits a validation report. For CondValidateReportNode and ValidateGroupNode it is wrapped as
   * (:cvr:) ( if ( fn:not ((cond)) ) then (report) else () )(:cvr:), so the report appears only
   * when the condition is false; a ValidateGroupNode writes no report of its own, leaving then ().
   */
  private GenerateCallContext emitNodeValidateReport(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    boolean conditional = funcNode instanceof CondValidateReportNode ||
        funcNode instanceof ValidateGroupNode;
    if (conditional) {
      // Place the validation report inside an if test
      ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
      // Don't do anything it this validateReport doesn't do anything!
      // This will only be none for the ValidateGroupNode at the end
      if (childNode.getArgValue(0, userFuncExpr) == null) {
        sb.append("()");
        return gcc;
      }
      // The (:cvr:) markers are XQuery comments and do not change the result.
      sb.append("(:cvr:) ( if ( fn:not ((");
      _exprGen.generateText(sb, childNode, 1, userFuncExpr,
          context, gcc);
      sb.append(")) ) then (");
    }
    // If this was added automatically, don't bother putting in the report
    if (!(funcNode instanceof ValidateGroupNode)) {
      (new ValidationElemImpl(exprNode)).emitValidationReport(sb, context, gcc);
    }

    if (conditional) {
      sb.append(") else () )(:cvr:) ");
    }

    return gcc;
  }

  /**
   * Emits ( left op right ); when either argument wrapper holds no value the text is just ().
   */
  private GenerateCallContext emitNodeCompare(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, CompareNode compareNode) {

    sb.append("(");
    ExprNode childArgNodeOne = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    ExprNode childArgNodeTwo = (ExprNode) exprNode.getArgValue(1, userFuncExpr);

    if (childArgNodeOne.getArgCount(userFuncExpr) == 0
        || childArgNodeTwo.getArgCount(userFuncExpr) == 0) {
      // User error, this is not an error for validation
      sb.append(")");
      return gcc;
    }

    emitCompareValue(sb, compareNode, exprNode, context, userFuncExpr, gcc);
    sb.append(")");
    return gcc;
  }

  /**
   * Only the first value inside argument 0 is generated; input element references get a nil-aware
   * test, anything else is generated as a plain value with type 2.
   */
  private GenerateCallContext emitNodeHasValue(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    // The operation is formed to allow for nil checking, but we are only
    // gonna generate the single arg
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

    childNode = (ExprNode) childNode.getArgValue(0, userFuncExpr);

    // Deal with nil
    ExprMapElemRefNode exprMapElemRef = null;

    if (childNode instanceof ExprMapElemRefNode) {
      exprMapElemRef = (ExprMapElemRefNode) childNode;
      // This only applies with input elements
      if (!exprMapElemRef.getMapElem().isInput()) {
        exprMapElemRef = null;
      }
    }
    if (exprMapElemRef != null) {
      // For an input elem the result is true only when it has a text child and is not nil (xsi:nil
      // true or 1), so an empty element or a nil one gives false. Other operands are emitted as
      // plain values.
      sb.append("(let $hasVal := ");
      // ITER_RETURN_TYPE is requested so $hasVal holds the element itself, which the /text() step
      // and the @xsi:nil predicate need.
      _exprGen.generateText(sb, childNode, IterNode.ITER_RETURN_TYPE, userFuncExpr,
          context, gcc);
      sb.append(" return $hasVal/text()");
      sb.append(" and fn:not($hasVal[@xsi:nil = ('true', '1')])) ");
    } else {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    }

    return gcc;
  }

  /**
   * Emits fn:not(arg) with the argument generated as type 1.
   */
  private GenerateCallContext emitNodeBooleanNot(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    sb.append("fn:not(");
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 1, userFuncExpr,
        context, gcc);
    sb.append(")");
    return gcc;
  }

  /**
   * Joins all arguments with the node's condition keyword in one parenthesised group; condition
   * and with three arguments gives (A and B and C), and no arguments give ().
   */
  private GenerateCallContext emitNodeBoolean(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    sb.append("(");

    int childCount = exprNode.getArgCount(userFuncExpr);
    for (int i = 0; i < childCount; i++) {
      ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
      if (i > 0) {
        sb.append(" ");
        sb.append(((BooleanNode) funcNode).getCondition());
        sb.append(" ");
      }
      _exprGen.generateText(sb, childNode, 1, userFuncExpr,
          context, gcc);
    }

    sb.append(")");
    return gcc;
  }

  /**
   * Emits (A op B), generating both operands with type 22; the operation string is inserted with
   * no spaces added, so any spacing must come from the string itself.
   */
  private GenerateCallContext emitNodeBinaryOp(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {
    // The advantage of this over using functions is readability for the
    // generated code

    sb.append("(");

    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 22, userFuncExpr, context,
        gcc);

    sb.append(((BinaryOpNode) funcNode).getOperation());

    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    _exprGen.generateText(sb, childNode, 22, userFuncExpr, context,
        gcc);

    sb.append(")");
    return gcc;
  }

  /**
   * Builds a plain XQuery sequence of all arguments, each generated with type 0 and placed on its
   * own line; no arguments give an empty sequence.
   */
  private GenerateCallContext emitNodeAnyConcat(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    int childCount = exprNode.getArgCount(userFuncExpr);

    sb.append("\n(\n");
    for (int i = 0; i < childCount; i++) {
      ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
      if (i > 0) {
        sb.append("\n,\n");
      }
      _exprGen.generateText(sb, childNode, 0, userFuncExpr, context,
          gcc);
    }
    sb.append("\n)\n");

    return gcc;
  }

  /**
   * Maps a source value through a list of value mappings as a chain of if/then/else. Each
   * non-default mapping tests the source against its input value expressions with = joined by or,
   * against its configured input value, or for emptiness; a default is written last in the same
   * way as in emitNodeChoice.
   */
  private GenerateCallContext emitNodeMapValues(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    ExprNode sourceMapElemArg = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

    ExprNode valuesArg = (ExprNode) exprNode.getArgValue(1, userFuncExpr);

    int childCount = valuesArg.getArgCount(userFuncExpr);

    boolean generated = false;
    ExprNode defaultExpr = null;

    // No mappings: the source value is emitted unchanged.
    if (childCount == 0) {
      // No value mapping, just copy the value
      // User error
      _exprGen.generateText(sb, sourceMapElemArg, 2,
          userFuncExpr, context, gcc);
      return gcc;
    }

    for (int i = 0; i < childCount; i++) {

      ExprNode childNode = (ExprNode) valuesArg.getArgValue(i, userFuncExpr);

      ValueMappingNode vmNode = (ValueMappingNode) childNode.getFunc();
      if (vmNode.isDefault()) {
        defaultExpr = childNode;
        if (childCount == 1 || i == childCount - 1) {
          // This is the only item, or last one, and it's a default, it
          // actually doesn't need to test anything, just return it
          emitValueMapping(sb, defaultExpr, userFuncExpr, context, gcc);
          // No more to do
          return gcc;
        }
      } else {

        sb.append("if (");

        ExprNode inExprArg = (ExprNode) childNode.getArgValue(1, userFuncExpr);
        int inValuesCount = inExprArg.getArgCount(userFuncExpr);
        generated = true;

        // Input values 'A' and 'B' give if (S = 'A' or S = 'B') then OUT else ...; the source
        // expression is generated again for each comparison.
        if (inValuesCount != 0) {

          for (int inValueInd = 0; inValueInd < inValuesCount; inValueInd++) {
            ExprNode valueNode = (ExprNode) inExprArg.getArgValue(inValueInd,
                userFuncExpr);

            if (inValueInd > 0) {
              sb.append(" or ");
            }
            _exprGen.generateText(sb, sourceMapElemArg, 2,
                userFuncExpr, context, gcc);
            // TODO: How does this work when we have a value of a string and
            // the data is quoted?
            sb.append(" = ");
            _exprGen.generateText(sb, valueNode, 2, userFuncExpr,
                context, gcc);
          }

        } else if (!StringUtils.isEmpty(vmNode.getInputValue())) {

          // No value mapping; just compare to input value
          _exprGen.generateText(sb, sourceMapElemArg, 2,
              userFuncExpr, context, gcc);

          // Without input expressions the configured input value is compared as an escaped string
          // literal.
          sb.append(" = ");
          sb.append("'");
          sb.append(XmlUtils.escapeString(vmNode.getInputValue()));
          sb.append("'");

        } else {
          // Mapping from 'null' (no value)
          sb.append("fn:string-length(");
          _exprGen.generateText(sb, sourceMapElemArg, 2,
              userFuncExpr, context, gcc);
          // An empty input value matches a source whose string length is 0, which covers an empty
          // string and an absent value alike.
          sb.append(")");
          sb.append(" = 0");
        }

        // Then statement
        sb.append(") then ");

        emitValueMapping(sb, childNode, userFuncExpr, context, gcc);

        // Else statement
        sb.append(" else ");

        // At this point we have to put a terminator
        if (i == childCount - 1) {
          if (defaultExpr != null) {
            // Output mapping elem
            emitValueMapping(sb, defaultExpr, userFuncExpr, context, gcc);
          } else {
            // No default, output no value
            sb.append("()");
          }
        }
      }
    }

    if (!generated) {
      sb.append("()");
    }

    return gcc;
  }

  /**
   * Returns the first argument whose string form is non-empty; '', 'x', 'y' gives 'x', and when
   * all are empty the result is the empty sequence.
   */
  private GenerateCallContext emitNodeConcatFirstPresent(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    int childCount = exprNode.getArgCount(userFuncExpr);

    sb.append("(for $c in (");

    for (int i = 0; i < childCount; i++) {
      ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
      if (i > 0) {
        sb.append(",");
      }
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    }
    sb.append(")\n");
    sb.append("where fn:string-length($c cast as xs:string?) > 0 return $c)[1]\n");
    return gcc;
  }

  /**
   * Like first-present, but [last()] picks the final non-empty argument; '', 'x', 'y' gives 'y'.
   */
  private GenerateCallContext emitNodeConcatLastPresent(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    int childCount = exprNode.getArgCount(userFuncExpr);

    sb.append("(for $c in (");

    for (int i = 0; i < childCount; i++) {
      ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
      if (i > 0) {
        sb.append(",");
      }
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    }
    sb.append(")\n");
    sb.append("where fn:string-length($c cast as xs:string?) > 0 return $c)[");
    sb.append("last()");
    sb.append("]\n");
    return gcc;
  }

  /**
   * Emits fn:concat(A, B, ...) without a join string, or fn:string-join((...), 'join') with one,
   * where each argument becomes a let expression that drops empty values; no arguments give ().
   */
  private GenerateCallContext emitNodeConcat(StringBuffer sb,
      ExprNode exprNode, int type, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    ConcatNode concatNode = (ConcatNode) funcNode;

    int childCount = exprNode.getArgCount(userFuncExpr);

    if (childCount == 0) {
      // User error, will be caught later
      sb.append("()");
      return gcc;
    }

    // fn:concat (fn:string-join with a join string) is only used for two or more children. A
    // single child is emitted bare and is not converted to a string here.
    String joinString = concatNode.getJoinString();
    if (childCount > 1) {
      sb.append(joinString == null ? "fn:concat(" : "fn:string-join((");
    }

    if (joinString == null) {
      // Simple concat, one parameter for everything
      for (int i = 0; i < childCount; i++) {
        ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
        if (i > 0) {
          sb.append(",");
        }
        _exprGen.generateText(sb, childNode, 2, userFuncExpr,
            context, gcc);
      }
    } else {
      // We are joining the child elements with the join string
      for (int i = 0; i < childCount; i++) {
        ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);
        if (i > 0) {
          sb.append(",");
        }
        sb.append("let $val := ");
        _exprGen.generateText(sb, childNode, 2, userFuncExpr,
            context, gcc);

        sb.append(" return ");
        // Empty values drop out, and fn:string-join puts the join string only between the values
        // left. With join "-" and values "a", "", "c" the result is "a-c"; with "", "b" it is "b".
        sb.append("( if (fn:string-length($val) = 0) then () else fn:concat('', $val))");
        sb.append(" ");
      }
    }

    if (childCount > 1) {
      // The join string is placed between quotes unchanged.
      sb.append(joinString == null ? ")" : "), '" + joinString + "')");
    }

    return gcc;
  }

  /**
   * Chooses the type both sides of a comparison are generated with. It starts from the left type;
   * if both simple types are in category 101, which the code treats as numeric, it takes whichever
   * has the larger simple type number. Incomparable types record status item (4, 3020) naming each
   * side that is not a date type and still return that type; otherwise Types.hasCastableQName
   * selects type 2 instead.
   */
  private int checkCompareTypes(ExprNode exprNode, ExprNode reqNode,
      ExprNode retNode, ExecutionStatusInternal results) {

    int reqType = reqNode.getReturnType();
    int retType = retNode.getReturnType();

    int defaultType = reqType;
    // See if we can promote to a common numeric type
    if (Types.isCategory(101, Types.simpleType(reqType))
        && Types.isCategory(101, Types.simpleType(retType))) {
      // Use whichever has a bigger number
      defaultType = ((Types.simpleType(retType) > Types.simpleType(reqType))) ?
          retType :
          reqType;
    }

    if (!Types.isComparable(reqType, retType)) {

      StatusItemImpl re = results.addItem(4, 3020);
      re.setText(Messages.XQueryCodeGenGenFunc_ConvertingDate);
      if (!Types.isDateType(reqType)) {
        re.addNode(reqNode);
      }
      if (!Types.isDateType(retType)) {
        re.addNode(retNode);
      }
      re.addNode(101, exprNode.getEnclosingNode());

      return defaultType;
    }

    return (Types.hasCastableQName(reqType, retType)) ?
        2 :
        defaultType;
  }

  /**
   * Writes left, the comparison operator converted by ExprParser, and right, each argument
   * unwrapped to its first child and generated with the common type from checkCompareTypes.
   */
  private void emitCompareValue(StringBuffer sb, CompareNode compareNode,
      ExprNode exprNode, CodeGenContext context, ExprNode userFuncExpr,
      GenerateCallContext gcc) {

    ExprNode childNodeOne = (ExprNode) ((ExprNode) exprNode.getArgValue(0,
        userFuncExpr)).getChildAt(0);
    ExprNode childNodeTwo = (ExprNode) ((ExprNode) exprNode.getArgValue(1,
        userFuncExpr)).getChildAt(0);

    int comparableType = checkCompareTypes(exprNode, childNodeOne,
        childNodeTwo, context.getResults());

    boolean forceCast = false;

    // Two element references force a cast on both sides.
    if ((childNodeOne instanceof ExprMapElemRefNode)
        && (childNodeTwo instanceof ExprMapElemRefNode)) {
      forceCast = true;
    }

    gcc._forceCast = forceCast;
    _exprGen.generateText(sb, childNodeOne, comparableType, userFuncExpr,
        context, gcc);

    sb.append(" " + ExprParser.convertCompareTokenToRef(compareNode.getComparison())
        + " ");

    // Reassigned before the second operand so it is generated with the same setting as the first.
    gcc._forceCast = forceCast;
    _exprGen.generateText(sb, childNodeTwo, comparableType, userFuncExpr,
        context, gcc);

  }

  /**
   * Writes the output of one value mapping: the expression in its argument 0 when present, else
   * the configured output value as an escaped quoted literal, else ().
   */
  private void emitValueMapping(StringBuffer sb, ExprNode vmExpr,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc) {

    ExprNode outExprArg = (ExprNode) vmExpr.getArgValue(0, userFuncExpr);

    ValueMappingNode vmNode = (ValueMappingNode) vmExpr.getFunc();

    ExprNode outExprValue = (ExprNode) outExprArg.getArgValue(0, userFuncExpr);

    if (outExprValue != null) {
      _exprGen.generateText(sb, outExprValue, 2, userFuncExpr,
          context, gcc);

    } else if (!StringUtils.isEmpty(vmNode.getOutputValue())) {

      sb.append("'");
      sb.append(XmlUtils.escapeString(vmNode.getOutputValue()));
      sb.append("'");

    } else {
      // No output value
      sb.append("()");
    }

  }

  /**
   * Writes a constant's XQuery literal by data type. A null constant becomes a fixed quoted marker
   * string. Type 1 must be true or false in any letter case and becomes fn:true() or fn:false(),
   * other text records status item (4, 7) and writes nothing; types 2, 30, 31 and 32 become quoted
   * strings; type 4 goes through RuntimeElemHelper.emitQName with the namespace map; any other
   * type is written unchanged.
   */
  protected void emitConstValue(StringBuffer sb, ConstNode node,
      ExprNode exprNode, CodeGenContext context) {

    if (node.isNull()) {
      sb.append("'");
      // Use a special value here so that we may distinguish between a null
      // value, and having it interpreted as a blank value. For XQuery, this
      // has a different meaning, but we are basically forced to pass it as
      // a string
      sb.append("_osdt987Null");
      sb.append("'");
    } else {
      String value = node.getValue();
      switch (node.getDataType()) {

      case 1:
        // Boolean
        if (value.equalsIgnoreCase("true")) {
          sb.append("fn:true()");
        } else if (value.equalsIgnoreCase("false")) {
          sb.append("fn:false()");
        } else {
          StatusItemImpl re = context.getResults().addItem(4, 7);
          re.setText(NLS.bind(Messages.XQueryCodeGenGenFunc_ExpectedBoolean,
              new String[]{
                  "true", "false", value}));
          re.addNode(exprNode);
          re.addNode(101, exprNode.getEnclosingNode());
        }

        break;

      case 2:
      case 30:
      case 31:
      case 32:
        // A value already wrapped in single quotes is kept, so 'abc' stays 'abc'; a lone ' is
        // shorter than two characters and is quoted like other text.
        if (value.startsWith("'")) {
          if (value.endsWith("'") && value.length() > 1) {
            // It is already quoted
            sb.append(value);
            break;
          }
        }
        // Other text is XML-unescaped and then escaped by XmlUtils before the closing quote.
        sb.append("'");
        if (value != null) {
          // For strings, we may get an escaped xml string.
          // First remove the escaped xml sequences
          String val = Util.unescapeAll(value);

          // now, try to add quotes and escapes if necessary.
          sb.append(XmlUtils.escapeString(val));
        }
        sb.append("'");
        break;

      case 4:
        // QName
        sb.append(RuntimeElemHelper.emitQName(value, exprNode,
            context._codeGen.getNamespaceMap(), context.getResults()));
        break;

      default:
        sb.append(value);
      }
    }
    return;
  }

  /**
   * Emits a call to the masking runtime function named by the node. The argument count comes from
   * the masking node, not from the expression; a missing argument or an empty argument wrapper is
   * passed as "", others are generated with the node's type for that position. The node's
   * additional parameters follow as double-quoted strings inserted unchanged, and a zero count
   * gives ().
   */
  private GenerateCallContext emitNodeDataMasking(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    DataMaskingNode dataMaskingNode = (DataMaskingNode) exprNode.getFunc();
    int childCount = dataMaskingNode.getArgumentCount();

    if (childCount == 0) {
      // User error, will be caught later
      sb.append("()");
      return gcc;
    }

    RuntimeMaskingSupport.emitRuntimeCall(sb,
        dataMaskingNode.getRuntimeFunctionName());
    sb.append("(");

    for (int i = 0; i < childCount; i++) {
      ExprNode childNode = (ExprNode) exprNode.getArgValue(i, userFuncExpr);

      // FIXME:We will have to figure out a way to determine ParameterNullType and
      // do the necessary checks on the parameter for appropriate output.

      if (childNode == null
          || (childNode instanceof ExprFuncArgNode && childNode.getChildCount() == 0)) {
        // Missing argument, pass an empty string
        if (i > 0) {
          sb.append(",");
        }
        sb.append(" \"");
        sb.append("\"");
      } else {
        if (i > 0) {
          sb.append(",");
        }
        int argumentType = dataMaskingNode.getArgumentType(i);
        _exprGen.generateText(sb, childNode, argumentType, userFuncExpr,
            context, gcc);
      }
    }

    String[] additionalFuncParameters = dataMaskingNode
        .getAdditionalFuncParameters();
    for (String additionalParam : additionalFuncParameters) {
      sb.append(", \"");
      sb.append(additionalParam);
      sb.append("\"");
    }

    sb.append(")");

    return gcc;
  }

  /**
   * Functions handled here open nothing that needs closing, so gcc is returned unchanged.
   */
  @Override
  public GenerateCallContext generateTextFinish(StringBuffer sb,
      ExprNode expr, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc) {

    return gcc;
  }

  /**
   * Emits fn:matches(value, regex, flags). The regex comes from argument 1 or the configured one,
   * XML-unescaped and escaped again. Flags are s when first occurrence is set, otherwise m; i when
   * case-insensitive; x when whitespace is ignored. Not first occurrence, case-insensitive and
   * ignoring whitespace gives 'mix'.
   */
  private GenerateCallContext emitNodeMatches(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    MatchesNode matchesNode = (MatchesNode) funcNode;
    boolean firstOccurence = matchesNode.isFirstOccurrence();
    boolean isCaseSensitive = matchesNode.isCaseSensitive();
    boolean isWhiteSpaceIgnored = matchesNode.isIgnoreWhiteSpace();

    sb.append("fn:matches(");

    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(", ");

    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {
      String regex = matchesNode.getRegex();
      sb.append("'");
      if (regex != null) {
        // need to escape xml etc..

        // First remove the escaped xml sequences
        String val = Util.unescapeAll(regex);

        // now, try to add quotes and escapes if necessary.
        sb.append(XmlUtils.escapeString(val));
      }
      sb.append("'");
    }

    sb.append(", ");
    sb.append("'");

    String flags = "";

    // this means dot also match newline (ie, \n)
    if (firstOccurence) {
      flags += "s";
    } else {
      // m makes ^ and $ match at the start and end of each line.
      flags += "m";
    }

    if (!isCaseSensitive) {
      flags += "i";
    }

    if (isWhiteSpaceIgnored) {
      // Spaces in regex are ignored unless escaped, and comments are allowed
      // among them
      flags += "x";
    }
    sb.append(flags);
    sb.append("'");

    sb.append(")");

    return gcc;
  }

  /**
   * Pads a value on the left with spaces up to a maximum length and never truncates. The length is
   * argument 1 when it yields a value, otherwise the node's configured length, else the target
   * element's max size when not negative, else 10. '42' with length 5 gives '   42', and 'abcdef'
   * with length 5 stays 'abcdef'.
   */
  private GenerateCallContext emitNodeRigthAlign(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    RightAlignNode rightAlignNode = (RightAlignNode) funcNode;

    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    // The first argument's enclosing node is taken as the target element whose max size may supply
    // the length.
    MapElemNode targetMapElemNode = (MapElemNode) childNode.getEnclosingNode();

    int filedMaxLength;
    if (rightAlignNode.isInitialized()) {
      // take it from the right align function
      filedMaxLength = rightAlignNode.getMaxLength();
    } else if (!rightAlignNode.isInitialized()
        && targetMapElemNode.getMaxSize() >= 0) {
      filedMaxLength = targetMapElemNode.getMaxSize();
    } else {
      // using defalt
      filedMaxLength = 10;
    }

    sb.append("let $val := ");
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);

    sb.append(" let $maxLength := ( ");

    // allow users to override maxSize with an expresssion
    sb.append("let $argMaxLength := ");
    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);

    // The fallback length is fixed at generation time, while a supplied value is converted with
    // xs:integer at runtime.
    sb.append(" return ( if( fn:empty($argMaxLength)) then " + filedMaxLength
        + " else (xs:integer($argMaxLength)))");
    sb.append(")");

    // pad with spaces on the left up to the max length
    sb.append("let $valLength := fn:string-length($val) ");

    sb.append(" return ( ");
    sb.append("if (( $maxLength - $valLength) <= 0) then $val else "
        + "fn:concat(fn:string-join(for $i in 1 to ($maxLength - $valLength) return \" \"), $val)");
    sb.append(")");

    return gcc;
  }

  /**
   * Emits fn:abs(arg) with the argument generated as type 101.
   */
  private GenerateCallContext emitNodeAbs(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc) {
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    sb.append("fn:abs(");

    _exprGen.generateText(sb, childNode, 101, userFuncExpr, context,
        gcc);
    sb.append(")");

    return gcc;
  }

  private GenerateCallContext emitNodeTrue(StringBuffer sb,
      GenerateCallContext gcc) {

    sb.append("true()");
    return gcc;
  }

  private GenerateCallContext emitNodeFalse(StringBuffer sb,
      GenerateCallContext gcc) {

    sb.append("false()");
    return gcc;
  }

  /**
   * Emits fn:count(arg), generating the argument with ITER_RETURN_TYPE so the items themselves are
   * counted.
   */
  private GenerateCallContext emitNodeCount(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc) {

    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    sb.append("fn:count(");
    _exprGen.generateText(sb, childNode, IterNode.ITER_RETURN_TYPE, userFuncExpr,
        context, gcc);

    sb.append(")");

    return gcc;
  }

  /**
   * Emits getValueFromExternalMap(key) with the key generated from argument 0 as type 2.
   */
  private GenerateCallContext emitNodeGetValueFromExternalMap(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    RuntimeSupport.emitRuntimeSupportCall(sb, "getValueFromExternalMap");

    GetValueFromExternalMapNode func = (GetValueFromExternalMapNode) exprNode
        .getFunc();

    ExprNode childNode1 = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

    sb.append("(");
    _exprGen.generateText(sb, childNode1, 2, userFuncExpr,
        context, gcc);
    sb.append(")");

    return gcc;
  }

  /**
   * Emits putValueToExternalMap(key, value); when the value wrapper holds exactly one child that
   * is an element reference, the value is wrapped in xs:untypedAtomic.
   */
  private GenerateCallContext emitNodePutValueToExternalMap(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc) {

    RuntimeSupport.emitRuntimeSupportCall(sb, "putValueToExternalMap");

    PutValueToExternalMapNode func = (PutValueToExternalMapNode) exprNode
        .getFunc();

    ExprNode keyNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

    ExprNode valueNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);

    sb.append("(");
    _exprGen.generateText(sb, keyNode, 2, userFuncExpr, context,
        gcc);
    sb.append(",");

    boolean requiresCast = false;

    ExprNode childNode = valueNode.getChildCount() == 1 ?
        (ExprNode) valueNode.getChildAt(0) :
        null;

    if (childNode != null && childNode instanceof ExprMapElemRefNode) {
      requiresCast = true;
    }
    sb.append(requiresCast ? "xs:untypedAtomic(" : "");
    _exprGen.generateText(sb, valueNode, 104, userFuncExpr,
        context, gcc);
    sb.append(requiresCast ? ")" : "");

    sb.append(")");

    return gcc;
  }

  /**
   * Emits stringInList(value, list); the list comes from argument 1 or the configured list string,
   * placed between quotes unchanged.
   */
  private GenerateCallContext emitNodeStringInList(StringBuffer sb,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, FuncNode funcNode) {

    StringInListNode stringInListNode = (StringInListNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, "stringInList");
    sb.append("(");
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);
    sb.append(", ");

    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);
    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {
      String list = stringInListNode.getInputList();
      sb.append("'");
      if (list != null) {
        sb.append(list);
      }
      sb.append("'");
    }

    sb.append(")");
    return gcc;
  }

  /**
   * Uses the same getExecProperty runtime call as emitNodeGetProp, with the execution property
   * name inserted unchanged.
   */
  private GenerateCallContext emitNodeGetContextVariable(StringBuffer sb,
      GenerateCallContext gcc, FuncNode funcNode) {

    GetContextVariableNode getContext = (GetContextVariableNode) funcNode;

    RuntimeSupport.emitRuntimeSupportCall(sb, "getExecProperty");
    sb.append("('");
    sb.append(getContext.getExecutionPropertyName());
    sb.append("')");

    return gcc;
  }

  /**
   * Emits round(value, scale, mode); without expressions the scale and the mode name are written
   * as quoted literals, so scale 2 gives '2'.
   */
  private GenerateCallContext emitNodeRound(StringBuffer sb, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc,
      FuncNode funcNode) {

    RoundNode roundNode = (RoundNode) funcNode;
    RuntimeSupport.emitRuntimeSupportCall(sb, "round");
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);

    sb.append("(");
    _exprGen.generateText(sb, childNode, 2, userFuncExpr,
        context, gcc);

    sb.append(", ");
    childNode = (ExprNode) exprNode.getArgValue(1, userFuncExpr);

    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {

      int scale = roundNode.getScale();
      sb.append("'");
      if (Objects.toString(scale) != null) {
        sb.append(scale);
      }
      sb.append("'");
    }

    sb.append(", ");
    childNode = (ExprNode) exprNode.getArgValue(2, userFuncExpr);

    if (childNode.getChildCount() > 0) {
      _exprGen.generateText(sb, childNode, 2, userFuncExpr,
          context, gcc);
    } else {

      String roundMode = roundNode.getRoundModeAsString();
      sb.append("'");
      if (roundMode != null) {
        sb.append(roundMode);
      }
      sb.append("'");
    }

    sb.append(")");

    return gcc;
  }
}
