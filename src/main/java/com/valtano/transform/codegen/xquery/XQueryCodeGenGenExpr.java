package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExprCastEmission;
import com.valtano.transform.codegen.CodeGenGenExprImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.Messages;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprIterFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.ChoiceNode;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.ValidationElemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.RuntimeEngine;

/**
 * Generates XQuery from the expression nodes.
 */
public class XQueryCodeGenGenExpr extends CodeGenGenExprImpl implements
    CodeGenGenExprCastEmission
{
    // The empty sequence emitted when a map element reference has no output
    public static final String                 EMPTY_SEQUENCE           = "(fn:trace((), 'expr: Concat id: 0x1a428d5'))"; //$NON-NLS-1$

    /**
     * Every cast binds this same variable name. A nested cast's let shadows the outer binding only
     * inside its own return clause.
     */
    protected static final String              castVar = "$castVar"; //$NON-NLS-1$
    
    private static final Logger                _log     = LoggerFactory.getLogger(XQueryCodeGenGenExpr.class);

    public XQueryCodeGenGenExpr(BaseTypeNode codeGen) {
        super(codeGen);

        // The iteration generator is built first because the function generator takes it as an
        // argument.
        _iterFuncGen = new XQueryCodeGenGenFuncIter(this);
        _funcGen = new XQueryCodeGenGenFunc(this, _iterFuncGen);
    }

    @Override
    protected void emitEmpty(StringBuffer sb, CodeGenContext context) {
      // XQuery's empty sequence.
      sb.append("()");
    }
    
    @Override
    public GenerateCallContext emitCastStart(ExprNode expr, int type, ExprNode userFuncExpr,
        CodeGenContext context, GenerateCallContext gcc) {
        
        StringBuffer sb = context.getCurrentSb();
        sb.append("\n( let "); //$NON-NLS-1$
        sb.append(castVar); //$NON-NLS-1$
        sb.append(" := ( "); //$NON-NLS-1$

        // Currently, the only type conversions we do at runtime are to and from
        // Date

        int outputType = Types.simpleType(type);
        int inputType = Types.simpleType(expr.getReturnType());

        // These two type tests must stay identical to the ones in emitCastEnd. Each branch opens a
        // call here that only emitCastEnd closes, so a mismatch unbalances the parentheses.
        if (outputType == 30 && inputType == 31) {
            // Date to dateTime
            sb.append("fn:dateTime(xs:date("); //$NON-NLS-1$

        } else if (outputType == 31 && inputType == 30) {
            // DateTime to Date
            RuntimeSupport.emitRuntimeSupportCall(sb, "convertDateTimeToDate"); //$NON-NLS-1$
            sb.append("('"); //$NON-NLS-1$
            sb.append(((MapElemNode)expr.getEnclosingNode()).toString());
            sb.append("',"); //$NON-NLS-1$
            sb.append(((MapElemNode)expr.getEnclosingNode()).getResultErrorSide());
            sb.append(","); //$NON-NLS-1$
        
        }
        // Any other type pair opens no call, so only the let binding is emitted.
        return gcc;
    }
 
    @Override
    public GenerateCallContext emitCastEnd(ExprNode expr, int origType,
        ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc) {
    
        StringBuffer sb = context.getCurrentSb();
        int outputType = Types.simpleType(origType);
        int inputType = Types.simpleType(expr.getReturnType());

        // This closes the "fn:dateTime(xs:date(" opened by emitCastStart, giving
        // fn:dateTime(xs:date(expr), xs:time('00:00:00')).
        if (outputType == 30 && inputType == 31) {
            // Date to dateTime
            sb.append("), xs:time('00:00:00'))");

        } else if (outputType == 31 && inputType == 30) {

            // This closes the runtime support call opened in emitCastStart after its name, error
            // side and value arguments.
            sb.append(")");

        }

        // This ends the "( let $castVar := ( expr" opened by emitCastStart. The bound value is
        // then tested and converted in the return clause.
        sb.append(" ) \n  return "); //$NON-NLS-1$
        
        if (_log.isDebugEnabled()) {
          _log.debug("emitCastEnd: input: "  //$NON-NLS-1$
            + Types.typeToString(inputType) + " output: " //$NON-NLS-1$
            + Types.typeToString(outputType));
        }

        // An IterFixed argument or a Choice function yields a sequence, so the
        // individual elements are not cast or checked for missing here.
        boolean returnsSequence = checkIfReturnsSequence(expr);
        
        // If no output type is specified, or the result is a sequence,
        // don't do any casting, just use the original value
        boolean noCast = returnsSequence ? true : (outputType == 104);
        
        boolean needCondition = outputType != 2 && !noCast;
        if (needCondition) {
            // Put in a test
            sb.append("if (");//$NON-NLS-1$
            // The result has the form "if (check) then (cast) else if (marker test) then (marker
            // or default) else (failure report)".
            Types.emitCastCheck(sb, castVar, inputType, outputType);
            sb.append(") \n    then ("); //$NON-NLS-1$
        }

        if (!noCast) {
          Types.emitCast(sb, castVar, inputType, outputType);
        }
        
        // A sequence is returned as bound, without any cast or check.
        if (returnsSequence) {
          sb.append(castVar);
        }
        
        if (needCondition) {
            sb.append(") \n    else "); //$NON-NLS-1$
            // If the value before conversion is the null or missing marker,
            // propagate it for a direct copy, otherwise use the default value
            // for the type
            sb.append(" if (");
            sb.append(castVar);
            // Casting to xs:string? lets values of any type be compared with the marker text. An
            // empty $castVar compares false and falls through to the failure branch.
            sb.append(" cast as xs:string? = '");
            sb.append("_osdt987Null");
            sb.append("'");
            sb.append(" or  ");
            sb.append(castVar);
            sb.append(" cast as xs:string? = '");
            sb.append("_789odtMissing");
            sb.append("'");
            sb.append(") then ");

            // For a direct copy, the null or missing marker is passed on unchanged so the map
            // runtime sees it. Otherwise the type's default replaces it.
            if (isDirectCopy(expr)) {
              sb.append(castVar);
            } else {
              XQueryCodeGenValueNodeImpl.emitDefaultForType(sb, outputType);
            }

            sb.append(" else \n");

            // Handle the failed cast case
            emitCastFailure(expr, inputType, outputType, context, gcc);
        }
        
        // This closes the outer "( let" opened by emitCastStart.
        sb.append(")\n"); //$NON-NLS-1$
        return gcc;
    }

    /**
     * This is true for a reference whose first child is an iteration argument over an IterFixed
     * function, or for any expression whose function is Choice. It assumes that child, and its own
     * first child, exist.
     */
    private boolean checkIfReturnsSequence(ExprNode expr) {
      if (expr instanceof ExprMapElemRefNode && expr.getChildCount() > 0) {
        BaseNode child = expr.getChildAt(0);
        if (child instanceof ExprIterFuncArgNode) {
          ExprNode iterExpr = (ExprNode)child.getChildAt(0);
          return (iterExpr.getFunc() instanceof IterFixedNode);
        }
      } else if (expr.getFunc() instanceof ChoiceNode) {
          return true;
      }
      return false;
    }

    static void emitCastFailure(ExprNode expr, int inputType,
        int outputType, CodeGenContext context, GenerateCallContext gcc) {
      StringBuffer sb = context.getCurrentSb();
      MapElemNode mapElemNode = null;
      if (expr instanceof ExprMapElemRefNode) {
        // A reference carries its map element directly. Any other expression takes it from the
        // enclosing node, which must be a MapElemNode.
        mapElemNode = ((ExprMapElemRefNode)expr).getMapElem();
      } else {
          // Get the map element up our parents
          mapElemNode = (MapElemNode)expr.getEnclosingNode();
      }
      
      ValidationElemImpl ve = new ValidationElemImpl(307,
          0, 4, mapElemNode);
      ve.addDescriptionCodegenTime((RuntimeEngine)expr.getRuntime(), 0, Messages.XQueryCodeGenGenExpr_Reason,
          NLS.bind(Messages.XQueryCodeGenGenExpr_Converting_A, 
                                 new Object[] { Types.typeToString(inputType),
                                     Types.typeToString(outputType) }));
      // The validation element writes the start of the failure call. The output type and $castVar
      // are then appended as its last arguments before the call is finished.
      ve.emitCastFailure(sb, context, gcc);
      sb.append(outputType);
      sb.append(",");
      sb.append(castVar);
      
      ve.emitCastFailureFinish(sb, outputType);
      
    }      

    /**
     * If the output of this expression will be passed directly to the map
     * runtime without modification, we use the null/missing value marker instead
     * of the default value that would be returned for the particular data
     * type.
     */
    protected static boolean isDirectCopy(ExprNode expr) {
        // With no parent expression, the value goes straight to the output. This is also the case
        // for a function argument under MapValues, or for a single-argument Concat that is itself
        // top level.
        ExprNode parentExpr = (ExprNode)expr.getParentBaseNode();
        if (parentExpr == null) {
          return true;
        }
        
        FuncNode funcNode = parentExpr.getFunc();
        if (funcNode == null) {
          if (parentExpr instanceof ExprFuncArgNode) {
            ExprNode grandParent = (ExprNode)parentExpr.getParentBaseNode();
            if (grandParent.getFunc().getName().equals("MapValues")) {
              return true;
            }
          }
          return false;
        }
        
        if (funcNode.getName().equals("Concat") && 
            parentExpr.getArgCount(null) == 1 &&
            parentExpr.getParentBaseNode() == null) {
          return true;
        }
        
        return false;
        
    }

    /**
     * Map element reference. The path is relative to the loop variable
     * scoping the map element reference. A standard element is bound to a
     * variable and checked for being missing or nil before its value is used.
     */
    @Override
    protected GenerateCallContext emitMapElemRef(StringBuffer sb, ExprNode expr,
        int type, ExprNode userFuncExpr, MapElemNode mapElem,
        MapElemNode contextLoopAncestor, CodeGenContextElem contextElem,
        CodeGenContext context, GenerateCallContext gcc) {

     
        // The same function is used for partial struct and data/value output
        ExprMapElemRefNode exprMapElemRef = (ExprMapElemRefNode)expr;

        boolean scaleEmitted = false;
        boolean dateConvertEmitted = false;
        boolean validateEmitted = false;
        boolean autoTrim = false;
        boolean missingElemCheckEmitted = false;
        boolean nullElemCheckEmitted = false;
        boolean emitAnyStar = false;
        boolean emitStandardElem = false;
        boolean requiresText = false; 
        MapElemNode pathMapElem = mapElem;

        // Sometimes the mapElem being processed here is inside an any
        // and is not the containing any.
        if (mapElem != contextLoopAncestor && (mapElem.getElemType() == ElemNode.ELEM_ANY ||
            mapElem.getElemType() == ElemNode.ELEM_ANY_NAME)) {
            // This is an "any" of some sort - use the parent for the path
            // and append /* to it.
            pathMapElem = (MapElemNode)mapElem.getParentBaseNode();
            // The path then selects the children of the containing any rather than the element
            // itself.
            emitAnyStar = true;
        }
                
        // When bit 0x10000000 is set in type, only the plain path is written: no binding, no
        // missing or nil test, and no conversion wrappers.
        if ((type & IterNode.ITER_RETURN_TYPE) != 0) {
          // The simple path construction is all that is needed here
          emitPath(sb, exprMapElemRef, type, userFuncExpr, context,
              contextElem, pathMapElem, contextLoopAncestor, gcc);
          return gcc;
        
        } 
        
        // A parent function that suppresses missing inputs gets no missing
        // element test.
        ExprNode parentExpr = (ExprNode)expr.getParentBaseNode();
        // funcNode stays null unless the parent's function is a FuncNode. A null funcNode keeps
        // the standard missing or nil checks.
        FuncNode funcNode = null;
        if (parentExpr != null) {
          if (parentExpr.getFunc() instanceof FuncNode) {
            funcNode = parentExpr.getFunc();
          }
        }
        
        // Certain elements have a text() node following them.
        // Check the mapElem itself because for an any the elemType is the parent any
        // not the actual elem
        requiresText = 
            mapElem.getGroupType() == ElemNode.GROUP_NONE &&
              (mapElem.getElemType() == ElemNode.ELEM_STANDARD ||
               mapElem.getElemType() == ElemNode.ELEM_ANY_NAME);

        emitStandardElem = mapElem.getElemType() == ElemNode.ELEM_STANDARD &&
          (funcNode == null || 
              !funcNode.isSuppressMissingInputs());

        // A standard element is emitted as "( let $mapElemRef := path return ( if (fn:count(...) =
        // 0) then (missing) else ( if (nil) then (null) else ( value ) ) ) )". Each opening here
        // has a matching close at the end of the method, so the missing flag and the nil flag must
        // stay set exactly when their "else (" is written.
        if (emitStandardElem) {
          // First construct the xpath and store as a variable
          sb.append("(");
          sb.append("\n  let $mapElemRef := ");
          
          sb.append(getMapElemPath(exprMapElemRef,
              type, userFuncExpr, context, contextElem,
              pathMapElem, contextLoopAncestor));
          
          sb.append("\n  return (");

          MapElemNode mapElemForMissing = mapElem;
          
          boolean directCopy = false;
          if (isDirectCopy(expr)) {
            directCopy = true;
            // For a direct copy, the enclosing map element's nullability also decides, at the nil
            // test below, whether the null marker is returned.
            mapElemForMissing = (MapElemNode)expr.getEnclosingNode();
          }

          nullElemCheckEmitted = true;
          if (gcc._useMissingElemCheck) {

            // Missing element: the missing marker for a direct copy,
            // otherwise the default for the type
            missingElemCheckEmitted = true;
            sb.append("\n    if (fn:count(");
            sb.append("$mapElemRef");
            sb.append(") ");
            // For a direct copy only absence counts as missing. Otherwise an element present with
            // no text node also takes the missing branch.
            if (requiresText && !directCopy) {
              sb.append("= 0");
              sb.append(" or ");
              sb.append("fn:not(fn:exists(");
              sb.append("$mapElemRef/text()");
              sb.append("))");
            } else {
              sb.append("= 0");
            }
            sb.append(") then (");
            
            if (directCopy) {
              sb.append("'");
              sb.append("_789odtMissing");
              sb.append("'");
            } else {
              // Return default for data type
              XQueryCodeGenValueNodeImpl
                  .emitDefaultForType(sb, type);
            }
            
            // Do the not missing case
            sb.append(") else (");
          }
          
          // The element is not missing so check for nil
          sb.append("\n    if (");
          sb.append("$mapElemRef");
          sb.append("/@xsi:nil = ('true', '1')");
          sb.append(") then (");

          // For a direct copy of a nullable element return the null marker
          if (directCopy &&
              (mapElemForMissing.isNullable() || 
                  mapElem.isNullable() || 
                  mapElem.getDataType() == 2)) {
            sb.append("'");
            sb.append("_osdt987Null");
            sb.append("'");
          } else {
            // Return default for data type
            XQueryCodeGenValueNodeImpl
                .emitDefaultForType(sb, type);
          }

          // Do the not nil case
          sb.append(") else (");
        
        }

        // Trim input if the representation asks for it
        RepRuntime repNode = mapElem.getRuntimeMainRep();
        if (repNode != null) {
            autoTrim = repNode.isTrimInput();
        }

        // Scale if needed
        if (mapElem.getDataType() == 22 &&
            mapElem.getDecimalPositions() > 0) {
            // For example, 2 decimal positions gives "fixupInputImpliedDecimal(2," followed by the
            // value and " cast as xs:string?)".
            scaleEmitted = true;
            // This is a function call
            RuntimeSupport.emitRuntimeSupportCall(sb, "fixupInputImpliedDecimal"); //$NON-NLS-1$
            sb.append("("); //$NON-NLS-1$
            sb.append(mapElem.getDecimalPositions());
            sb.append(","); //$NON-NLS-1$
        }

        boolean dateType = Types.isCategory(103, mapElem
            .getDataType());

        if (dateType) {
            // This is true when there is no representation or the representation does not provide
            // a date converter. Only then is the element's data format passed.
            boolean hasRepDateConverter = (repNode != null)
                ? !repNode.isProvidesDateConverter()
                : true;
            
            dateConvertEmitted = true;
            // This is a function call
            RuntimeSupport.emitRuntimeSupportCall(sb, "convertDataDate"); //$NON-NLS-1$
            // The arguments are true(), the data type, the format, the minimum and maximum sizes
            // and the quoted identifying path. The value follows as the last argument.
            sb.append("(true(),"); //$NON-NLS-1$
            sb.append(mapElem.getDataType());
            sb.append(","); //$NON-NLS-1$

            // No data format is passed when the representation provides
            // its own date converter
            sb.append(!hasRepDateConverter ? 0 : mapElem.getDataFormat());
            sb.append(","); //$NON-NLS-1$
            sb.append(mapElem.getMinSize());
            sb.append(","); //$NON-NLS-1$
            sb.append(mapElem.getMaxSize());
            sb.append(",'");
            sb.append(mapElem.getIdentifyingPath());
            sb.append("',"); //$NON-NLS-1$
        }

        // Dates are never length-validated or trimmed; their conversion call is the only wrapper
        // applied.
        boolean skipValidation = false;
        if (dateType) {
            skipValidation = true;
        }

        if (((exprMapElemRef.getCodeGenUseType() & CodeGenGenExprImpl.CG_FOR_VAL) != 0) &&
          !skipValidation &&
          context.getCodeGen().getMapRuntime().isUseStructValidation() &&
          // only elements with a length limit
          (mapElem.getMinSize() != -1 || mapElem.getMaxSize() != -1) && 
          // only if the representation allows length checking
          repNode != null && repNode.allowLengthChecking()) {
            validateEmitted = true;
            // This is a function call
            RuntimeSupport.emitRuntimeSupportCall(sb, "validateLength"); //$NON-NLS-1$
            sb.append("("); //$NON-NLS-1$
            // The arguments are the optional flag, the minimum and maximum sizes and the report
            // list. The value follows as the last argument.
            sb.append(mapElem.isOptional() ? "true()" : "false()");//$NON-NLS-1$ //$NON-NLS-2$
            sb.append(","); //$NON-NLS-1$
            sb.append(mapElem.getMinSize());
            sb.append(","); //$NON-NLS-1$
            sb.append(mapElem.getMaxSize());
            sb.append(","); //$NON-NLS-1$
            ValidationElemImpl ve = new ValidationElemImpl(mapElem);
            // The severity has to be set before the report list is written.
            ve._severity = 4;
            ve.emitReportList(sb, context, gcc);
            sb.append(","); //$NON-NLS-1$
           
        }

        if (!dateType) {
            // Dates are not trimmed
            if (autoTrim) {
                // This is a function call
                RuntimeSupport.emitRuntimeSupportCall(sb, "trimString"); //$NON-NLS-1$
                sb.append("("); //$NON-NLS-1$
            }
        }

        boolean castEmittedSeparately = (scaleEmitted | dateConvertEmitted | autoTrim);

        // For a Java function argument, pass the text as an untypedAtomic,
        // using an empty string when there is no text
        if (requiresText && !castEmittedSeparately && funcNode != null && funcNode instanceof JavaNode) {
          // Concatenating with '' turns a missing text node into an empty string rather than an
          // empty sequence. It is closed right after "/text()".
          sb.append("( xs:untypedAtomic( fn:concat("); //$NON-NLS-1$
        }

        // The path is relative to the loop variable of the context
        if (emitStandardElem) {
          // In case of standard elem always provide the mapelemRef
          sb.append("$mapElemRef");
        } else {
          // This may set gcc._failed and write nothing when the context's loop variable was not
          // emitted.
          emitPath(sb, exprMapElemRef, type, userFuncExpr, context,
              contextElem, pathMapElem, contextLoopAncestor, gcc);

        }
        
        if (emitAnyStar) {
          sb.append("/*");
        }
    
        if (requiresText) {
          sb.append("/text()");
          if (!castEmittedSeparately && funcNode != null && funcNode instanceof JavaNode) {
            sb.append( " , '') ) )");
          }
        }

        // The wrappers close in reverse of the order they opened: trim, validate, date, scale. For
        // example, with trim and validation the value reads "validateLength(...,
        // trimString(path/text() cast as xs:string?))".
        if (!dateType && autoTrim) {
            sb.append(" cast as xs:string?)"); //$NON-NLS-1$
        }

        if (validateEmitted) {
            sb.append(")"); //$NON-NLS-1$
        }

        if (dateConvertEmitted) {
            sb.append(" cast as xs:string?)"); //$NON-NLS-1$
        }

        if (scaleEmitted) {
            sb.append(" cast as xs:string?)"); //$NON-NLS-1$
        }
        
        if (missingElemCheckEmitted) {
            sb.append(")"); //$NON-NLS-1$
        }
        
        if (nullElemCheckEmitted) {
            sb.append(")"); //$NON-NLS-1$
        }
       
        if (emitStandardElem) {
          sb.append("\n  )");
          sb.append("\n)");
        }
      return gcc;
    }

    /**
     * Compute and emit the path (relative to the loop variable in scope, current
     * context elem)
     */
    @Override
    public void emitPath(StringBuffer sb, ExprMapElemRefNode exprMapElemRef,
        int type, ExprNode userFuncExpr, CodeGenContext context,
        CodeGenContextElem contextElem, MapElemNode pathMapElem,
        MapElemNode contextLoopAncestor, GenerateCallContext gcc) {

        // Without a loop variable there is nothing to anchor the relative path. The call is marked
        // failed and nothing is written, so callers must check gcc._failed.
        if (!contextElem._loopVariableEmitted) {
          // Sanity check
          if (_log.isDebugEnabled()) {
            _log.debug("emitPath - failed to emit " + contextElem  //$NON-NLS-1$
              + " because loop variable not emitted");              //$NON-NLS-1$
          }
          gcc._failed = true;
          return;
        }

        sb.append(getMapElemPath(exprMapElemRef, type, userFuncExpr,
            context, contextElem, pathMapElem, contextLoopAncestor));
    }
    
    protected String getMapElemPath(ExprMapElemRefNode exprMapElemRef, int type, ExprNode userFuncExpr,
        CodeGenContext context, CodeGenContextElem contextElem,
        MapElemNode pathMapElem, MapElemNode contextLoopAncestor) {
      StringBuilder sb = new StringBuilder();
      // Always start off with the loop variable from the context
      sb.append(contextElem._loopVariable);
      
      // A grouping context that is not the current one contributes only the first item of its loop
      // variable.
      if (contextElem != context.getCurrentContextElem() && 
          contextElem._groupLoopVariable != null) {
        sb.append("[1]");  //$NON-NLS-1$
      }

      sb.append(calculatePath(exprMapElemRef, type, userFuncExpr, context,
          contextElem, pathMapElem, contextLoopAncestor));
      
      return sb.toString();
    }
    

    @Override
    protected void emitMapElemRefEmptyOutput(StringBuffer sb, MapElemNode mapElem, 
        CodeGenContext context) {
      sb.append(EMPTY_SEQUENCE);
    }

    @Override
    protected void emitNvChoice(StringBuffer sb, MapElemNode mapElem, MapElemNode contextLoopAncestor,
        CodeGenContextElem contextElem, CodeGenContext context) {
        
      sb.append("(if (");  //$NON-NLS-1$
      
      // An element type of 6 takes the any condition, which excludes sibling names. Every other
      // type matches on its own name.
      if (mapElem.getElemType() == ElemNode.ELEM_ANY) {
        emitNvChoiceAny(sb, contextLoopAncestor, contextElem, context);
      } else {
        emitNvChoiceNormal(sb, contextLoopAncestor, contextElem, context);
      }
      sb.append(") then (");
    }

    @Override
    protected void emitNvChoiceEnd(StringBuffer sb, MapElemNode mapElem, MapElemNode contextLoopAncestor,
        CodeGenContextElem contextElem, CodeGenContext context) {
      // This closes "(if (cond) then (" from emitNvChoice, so a non-matching element yields the
      // empty sequence.
      sb.append(") else ())");
    }

    @Override
    protected void emitNvChoiceAny(StringBuffer sb, MapElemNode contextLoopAncestor, 
        CodeGenContextElem contextElem, CodeGenContext context) {

        // For ANY, the condition matches any name other than those of the
        // sibling elements:
        // fn:local-name(loopVar) != 'x' and fn:local-name(loopVar) != 'y' ...

        boolean firstTime = true;
        // For example, siblings a and b, other than the loop ancestor, give "fn:local-name($v) !=
        // 'a' and fn:local-name($v) != 'b'".
        int len = contextElem._inMapElem.getChildCount();
        for (int i = 0; i < len; i++) {
          MapElemNode child = (MapElemNode)contextElem._inMapElem.getChildAt(i);
          if (child != contextLoopAncestor) {
            if (firstTime) {
              firstTime = false;
            } else {
              sb.append("\n  and "); //$NON-NLS-1$
            }
            sb.append(" fn:local-name("); //$NON-NLS-1$
            sb.append(contextElem._loopVariable);
            sb.append(") != '"); //$NON-NLS-1$
            sb.append(child.getLocalName());
            sb.append("' ");
          }
        }

        if (len == 1) {
          // Need some condition
          sb.append("1 = 1"); //$NON-NLS-1$
        }
    }

    @Override
    protected void emitNvChoiceNormal(StringBuffer sb, MapElemNode contextLoopAncestor, 
        CodeGenContextElem contextElem, CodeGenContext context) {

        // Only local names are compared, so namespaces play no part in the match.
        sb.append("fn:local-name(");
        sb.append(contextElem._loopVariable);
        sb.append(") = '");
        sb.append(contextLoopAncestor.getLocalName());
        sb.append("'");
    }

}
