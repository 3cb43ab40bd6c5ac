package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenGenExprCastEmission;
import com.valtano.transform.codegen.CodeGenValueNode;
import com.valtano.transform.codegen.CodeGenValueNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.rep.RepRuntime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the XQuery that computes a map element's output value. It handles the null marker and
 * wraps the value in runtime formatting calls.
 */
public class XQueryCodeGenValueNodeImpl
  extends CodeGenValueNodeImpl
  implements CodeGenValueNode
{
  private static final Logger _log =
    LoggerFactory.getLogger(XQueryCodeGenValueNodeImpl.class);

  protected static final String _castVar = "$valueCastVar";

  public XQueryCodeGenValueNodeImpl(BaseTypeNode type)
  {
    super(type);
  }

  /**
   * Appends one "0" per unit of minimum size. For example, a minimum size of 4 gives "0000", and a
   * size of 0 or less gives nothing.
   */
  protected void emitPadding(StringBuffer sb, RuntimeElemNode elemNode)
  {
    String padValue = "";
    int len = elemNode.getMinSize();
    for (int i = 0; i < len; i++)
      padValue += "0";

    sb.append(padValue);
  }

  // Emit the default value for the appropriate type

  public static void emitDefaultForType(StringBuffer sb, int dataType)
  {
    boolean requiresQuotes = Types.requiresQuotes(dataType);
    if (requiresQuotes)
      sb.append("'");

    sb.append(Types.getDefaultValue(dataType));

    if (requiresQuotes)
      sb.append("'");
  }

  @Override
  protected GenerateCallContext computeNodeValueExpr(CodeGenContext context,
                                                     ExprNode valueExpr,
                                                     GenerateCallContext gcc)
  {
    StringBuffer sb = context.getCurrentSb();

    if (_log.isDebugEnabled())
      _log.debug("computeNodeValueExpr: " + valueExpr);

    sb.append("\n(: value ");
    sb.append(_mapElemNode.toString());
    sb.append(" :)");

    int dataType = _mapElemNode.getDataType();

    sb.append("\n");

    // Type 0 is emitted without the text{} wrapper.
    boolean needTextWrapper = (_mapElemNode.getDataType() != 0);

    XQueryGenerateCallContext xgcc = (XQueryGenerateCallContext)gcc;
    xgcc = new XQueryGenerateCallContext();

    XQueryCodeGenMapElemNodeImpl mapElemGen =  (XQueryCodeGenMapElemNodeImpl)getParentBaseNode();

    // The unconverted value is needed two times below, so put it in a
    // temporary variable to avoid multiple evaluation
    sb.append("let $unconvertedValue := ");
    // With no expression, or one needing attention, a nullable element binds the null marker and
    // any other binds the empty sequence.
    if (valueExpr != null
        && valueExpr.needsAttention() == 0)
    {
      xgcc._useMissingElemCheck = mapElemGen.emitMissingCheckLeaf();

      gcc = context.getCodeGenExpr().generateText(sb, valueExpr, dataType,
                                                  null, context, xgcc);
    }
    else
    {
      if (_mapElemNode.isNullable())
        sb.append("'_osdt987Null'");
      else
        sb.append("()");
    }

    sb.append(" return if (");

    // Are we a nil node?
    // take the first item in case it is a sequence
    sb.append(" $unconvertedValue[1] cast as xs:string? = '");
    // Must equal the marker bound above for missing nullable values, or nil detection never
    // matches.
    sb.append("_osdt987Null");
    sb.append("') then ");
    // Generate the nil value
    if (_mapElemNode.isNullable())
    {
      // When optional - there is always a value
      if (mapElemGen.isOptionalLeaf())
        sb.append("$unconvertedValue");
      else
      {
        // The xsi prefix is hard coded here
        sb.append("attribute ");
        sb.append("xsi:nil { 'true' } ");
      }
    }
    else
      sb.append("()");

    sb.append(" else ");

    // We have to enclose in a text block because each of the pieces of
    // the cast will end up having their own line return
    // which will then cause a syntax error in the parsing
    if (needTextWrapper)
      sb.append(" text { ");

    //
    // Handle output representations
    //

    RepRuntime repNode = _mapElemNode.getRuntimeMainRep();

    // Padding applies only when a main representation exists and asks for it.
    boolean padOutput = false;
    if (repNode != null && repNode.isPadOutput()) {
        padOutput = true;
    }

    // Set when the value must be cast before it is passed to the
    // fixup wrapper call
    boolean forceCast = false;

    boolean saveValueEmitted = false;

    // Must be before the fixup output
    // If we are referenced by a function, save the value
    if (context.getCodeGen().getReferencedAsOutput().contains(_mapElemNode))
    {
      saveValueEmitted = true;
      RuntimeSupport.emitRuntimeSupportCall(sb, "saveOutputValue");
      sb.append("\n  ('");
      sb.append(_mapElemNode.toString());
      sb.append("',");
    }

    // Each branch that sets this leaves a runtime call open, ending with a trailing comma. The
    // value and " cast as xs:string?)" below close it.
    boolean wrapperEmitted = false;
    // Output formatting only applies when there is a value expression
    if (valueExpr != null)
    {
      // Only the first matching branch applies. A data type that matches none of them gets no
      // wrapper.
      if (_mapElemNode.getDataType() == 2)
      {
        if (padOutput
            && _mapElemNode.getMinSize() > 0)
        {
          RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputString");
          sb.append("\n  (");
          sb.append(_mapElemNode.getOccurMinTimes());
          sb.append(",");
          sb.append(_mapElemNode.getMinSize());
          sb.append(",");
          wrapperEmitted = true;
        }
      }
      else if (Types.isCategory(100,
                                _mapElemNode.getDataType()))

      {
        if (padOutput
            && _mapElemNode.getMinSize() > 0)
        {
          RuntimeSupport.emitRuntimeSupportCall(sb, "formatNumber");
          sb.append("\n  (");
          sb.append(_mapElemNode.getOccurMinTimes());
          // Emit String padding
          sb.append(",'");
          emitPadding(sb, _mapElemNode);
          sb.append("',");
          wrapperEmitted = true;
        }
      }
      else if (RuntimeSupport.isNeedsDateConvert(repNode, _mapElemNode.getDataType()))
      {
          RuntimeSupport.emitRuntimeSupportCall(sb, "convertDataDate");
          // Arguments: false(), data type, data format, min size, max size and the quoted
          // identifying path. The value follows.
          sb.append("\n  (false(),");
          sb.append(_mapElemNode.getDataType());
          sb.append(",");
          sb.append(_mapElemNode.getDataFormat());
          sb.append(",");
          sb.append(_mapElemNode.getMinSize());
          sb.append(",");
          sb.append(_mapElemNode.getMaxSize());
          sb.append(",'");
          sb.append(_mapElemNode.getIdentifyingPath());
          sb.append("',");
          wrapperEmitted = true;
      }
      else if (_mapElemNode.getDataType() == 22)
      {
        // Without a representation, the decimal fixup runs with both flags false.
        if (repNode == null || repNode.isFixupOutputDecimal()) {
          boolean decimalPositionZeroIsZeroScale = repNode == null ? false : repNode.isEnforceZeroScaleOnOutput();
          boolean decimalSignIsImplied = repNode == null ? false : repNode.isDecimalSignIsImpliedOnOutput();
          fixupOutputDecimal(sb, padOutput, decimalPositionZeroIsZeroScale, decimalSignIsImplied);
          wrapperEmitted = true;
          forceCast = true;
        }
      }

      else if (Types.isCategory(102,
                                 _mapElemNode.getDataType()))
       {
         // Floats are cast before being passed to the fixup call
         RuntimeSupport.emitRuntimeSupportCall(sb, "fixupOutputFloat");
         sb.append("\n  (");
         sb.append(_mapElemNode.getOccurMinTimes());
         sb.append(",'");
         if (padOutput
             && _mapElemNode.getMinSize() > 0) {
             emitPadding(sb, _mapElemNode);
         }
         sb.append("',");
         wrapperEmitted = true;
         forceCast = true;
       }
    }

    // Only the decimal and float fixups set this. They get a typed cast before the string cast.
    if (forceCast)
      ((CodeGenGenExprCastEmission)context.getCodeGenExpr()).
        emitCastStart(valueExpr, dataType, null, context, xgcc);

    sb.append("$unconvertedValue");

    if (forceCast)
      ((CodeGenGenExprCastEmission)context.getCodeGenExpr()).
        emitCastEnd(valueExpr, dataType, null, context, xgcc);
    // Always put this on if this has a wrapper on it
    if (wrapperEmitted)
      sb.append(" cast as xs:string?)(:fc:)");

    // Closes saveOutputValue as ('element', value cast as xs:string?, loop variable).
    if (saveValueEmitted)
    {
      sb.append(" cast as xs:string?,");
      sb.append(context.getCurrentLoopVariable());
      sb.append(")\n");
    }

    if (needTextWrapper)
      sb.append(" } ");

    return gcc;
  }

  /**
   * Appends the call name and "(minTimes,'padding',positions,signFlag," and leaves the value to
   * the caller. For example, min times 1, padded min size 3 and 2 positions give
   * "(1,'000',2,fn:false(),".
   */
  private void fixupOutputDecimal(StringBuffer sb, boolean padOutput,
                                  boolean decimalPositionZeroIsZeroScale,
                                  boolean decimalSignIsImplied)
  {
    RuntimeSupport.emitRuntimeSupportCall(sb,
                                          "fixupOutputDecimal");
    sb.append("\n  (");
    sb.append(_mapElemNode.getOccurMinTimes());
    sb.append(",'");
    if (padOutput
        && _mapElemNode.getMinSize() > 0)
    {

      emitPadding(sb, _mapElemNode);
    }
    sb.append("',");

    // There may or may not be a decimal position
    if (_mapElemNode.getDecimalPositions() == 0)
    {
      // Neither of these are "allowed", however we must have some
      // way to know that there really as a no decimal present and
      // this is different from 1 decimal.

      sb.append(decimalPositionZeroIsZeroScale ? 0 : -1);
    }
    else
      sb.append(_mapElemNode.getDecimalPositions());

    sb.append(",");
    sb.append(decimalSignIsImplied ? "fn:true()" : "fn:false()");
    sb.append(",");
  }

}
