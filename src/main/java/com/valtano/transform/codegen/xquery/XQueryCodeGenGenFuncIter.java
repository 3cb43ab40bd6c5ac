package com.valtano.transform.codegen.xquery;

import com.valtano.base.BaseNode;
import com.valtano.base.PathUtils;
import com.valtano.transform.Types;
import com.valtano.transform.codegen.CodeGen;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenFuncIterImpl;
import com.valtano.transform.codegen.CodeGenMapElemNode;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IterFilterIsValidNode;
import com.valtano.transform.func.functions.IterFilterSingleIndexNode;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterFlatToHierarchyNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterRangeNode;
import com.valtano.transform.func.functions.IterRecursiveNode;
import com.valtano.transform.func.functions.IterRefNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.func.functions.IterSortKeyNode;
import com.valtano.transform.func.functions.IterVariableNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.ValidationElemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * A variety of things related with generating Iter funcs for XQuery.
 * 
 */
public class XQueryCodeGenGenFuncIter extends CodeGenGenFuncIterImpl
{
  /**
   * Suffixes for the variables used in grouping. "$v" gives "$v_group" for the whole group and
   * "$v_group_by" for the key.
   */
  private static final String GROUP_SUFFIX = "_group";
  private static final String GROUP_BY_SUFFIX = "_group_by";
  private static final Logger _log = LoggerFactory.getLogger(XQueryCodeGenGenFuncIter.class);

  /**
   * Names of the XQuery variables written into the generated range and recursion code.
   */
  private static final String REMAINING_NODES = "$remainingNodes";
  private static final String FIND_INDEX = "$findIndex";
  private static final String ENDING_INDEX = "$endingIndex";
  private static final String START_INDEX = "$startIndex";

  public XQueryCodeGenGenFuncIter(XQueryCodeGenGenExpr exprGen)
  {
    super(exprGen);
  }

  public CodeGenGenExpr getGenFunc()
  {
    return _exprGen.getGenFunc();
  }

  @Override
  public CodeGenGenExpr getGenFuncIter()
  {
    return this;
  }

  public GenerateCallContext generateTextFinish(StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {
    IterNode iterNode = (IterNode)exprNode.getFunc();
    if (_log.isDebugEnabled()) {
      _log.debug("getXQueryTextFinish: " + this);
    }

    if (iterNode.saveItersForReference(context.getCodeGen().getIterReferenced(), exprNode)) {
      MapElemNode enclosingMapElem = (MapElemNode)exprNode.getEnclosingNode();
      if ((enclosingMapElem.getExpr(ElemNode.VALUE_EXPR) == null) && (enclosingMapElem.getChildCount() == 0)) {
        // Because we are saving these values for reference later, we must
        // make sure the call to nullFunction is made, if there is no reference
        // it won't realize that is necessary
        RuntimeSupport.emitRuntimeSupportCall(sb, "nullFunction");
        sb.append("()");
      }
    }

    // Reset the list of iter node values that are being referenced further
    // down in the for loop chain
    if (context.getCodeGen().getIterReferencedEnclosing().contains(exprNode.getEnclosingNode())) {
      // The for expression must return an object
      sb.append(",");
      // The leading comma makes the reset one more item of the for expression's result sequence.
      RuntimeSupport.emitRuntimeSupportCall(sb, "resetIterSaved");
      sb.append("(");
      if (exprNode.getEnclosingNode().isRoot()) {
        sb.append("()");
      } else {
        // The variable of the currently active for loop (which is the entity
        // that is going to be the container of "for (: iterref :)"
        sb.append(context.getCurrentLoopVariable());
      }
      sb.append(")");
    }

    if (iterNode instanceof IterFlatToHierarchyNode) {

      CodeGenContextElem contextElem = context.getCurrentContextElem();

      XQueryCodeGenStackManager sm = (XQueryCodeGenStackManager)context.getStackManager();
      // The function trailer closes the inner function before the text is copied into the main
      // buffer. The saved buffer is restored only afterwards.
      sm.createFunctionTrailer(sb);

      // This completes the let statement of the loop statement
      context.getMainSb().append(sb);

      // Reset the saved SB now that in the outer function we are going
      // to be generating into the function
      contextElem._sb = contextElem._saveSb;
    } else if (iterNode instanceof IterRefNode) {
      // Close the return of the iterref loop
      sb.append(")");
    } else if (iterNode instanceof IterFixedNode) {
      sb.append("))");
    } else {
      // This is the most common case
      generateTextFinishNormal(sb, exprNode, type, userFuncExpr, context, gcc);
    }

    return gcc;
  }

  /**
   * Writes the current loop variable, followed by a constant index when one is given.
   */
  @SuppressWarnings("deprecation")
  @Override
  protected GenerateCallContext emitIterVariableNode(StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContextElem ce, CodeGenContext context, GenerateCallContext gcc)
  {
    IterVariableNode node = (IterVariableNode)exprNode.getFunc();

    // Reference relative to current iteration loop
    sb.append(ce._loopVariable);

    // Performance optimization. This code is here to expedite getting values
    // for certain types of functions. This saves emitting a lot of generated
    // code.
    // If the arg count is 0, we don't need to do anything
    ExprNode argExpr = (ExprNode)exprNode.getArgValue(node.getArgConst(), userFuncExpr);
    // A zero argument count leaves just the loop variable. Otherwise the constant index is
    // appended directly after the variable text.
    if (argExpr.getArgCount(userFuncExpr) > 0) {
      // There is one argument, the index, which must be a constant
      argExpr = (ExprNode)argExpr.getArgValue(0, userFuncExpr);
      if (argExpr.getFunc() instanceof ConstNode) {
        sb.append(((ConstNode)argExpr.getFunc()).getValue());
      } else {

        // A non-constant index records a status item and leaves only the loop variable in the
        // output.
        StatusItemImpl re = context.getResults().addItem(4, 1204);
        re.addNode(argExpr.getEnclosingNode());

      }
    }

    return gcc;

  }

  @Override
  protected GenerateCallContext emitIterIndexNode(StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContextElem ce, CodeGenContext context, GenerateCallContext gcc)
  {
    IterIndexNode iterFuncNode = (IterIndexNode)exprNode.getFunc();
    ExprFuncArgNode childAt = (ExprFuncArgNode)exprNode.getChildAt(0);

    switch (iterFuncNode.getIndexType())
    {
      case IterIndexNode.INDEX_INPUT:
        // We already know the looping index
        IterNode iterNode = (IterNode)ce._iterExpr.getFunc();

        // Check for loop index on distinct elem
        if (isLoopIndexOnDistinct(ce, context, iterNode)) {
          // This branch is taken only for a distinct sequence loop whose variable is already
          // emitted and whose context is the current one.
          String loopElemPath = getLoopInText(ce._enclosingContextElem, ce._inMapElem, ce._iterExpr, userFuncExpr, context);
          String distinctChildElem = ((IterSeqNode)iterNode).getDistinctChildElem(ce._inMapElem);

          // the following condition assumes that the looping elem and the distinct elem to group by are on the same element
          // it implies that only 1 value will be returned by the where clause, so it would be better to get the position 
          // of the element and not the value
          boolean loopOnDistinct = loopElemPath.endsWith("/" + distinctChildElem);

          // After grouping, the loop position no longer identifies an element, so this takes the
          // position of the first element with the same distinct value. For example, path
          // "$in/item" and distinct "id" give fn:index-of($in/item/id, $v/id)[1]. When the path
          // already ends in "/id", the child step is left off both arguments.
          sb.append("fn:index-of(");
          sb.append(loopElemPath);
          if (!loopOnDistinct) {
            sb.append("/" + distinctChildElem);
          }
          sb.append(", ");
          sb.append(context.getCurrentLoopVariable());
          if (!loopOnDistinct) {
            sb.append("/" + distinctChildElem);        
          }
          sb.append(")[1]");
          break;
        }

        // If it's not the very top level node, select the indirect loop index
        MapElemNode inputMapElem = ce._inMapElem;
        if (inputMapElem != null) {
          String selectedloopingElem = iterFuncNode.getLoopingElem();
          if (selectedloopingElem == null) {
            // Use the current loop index
            sb.append(ce.getLoopVariableIndex());
            sb.append("[1]");
            break;
          }

          // If the selected looping item is us, use the current index
          String inMapElem = inputMapElem.getPathToRoot();
          if (inMapElem.equalsIgnoreCase(selectedloopingElem)) {
            sb.append(ce.getLoopVariableIndex());
            break;
          }

          // See if we can find the selected looping elem among our
          // parents

          MapElemNode parentNode = inputMapElem.getMapNode().findMapElem(ExprParser.INREF + selectedloopingElem);

          // If we can't find it, use the loop index of the higher level
          if (parentNode == null) {
            // Use the current index if we are are top level or the last
            // level with context will not suffice since there is no
            // loop variable there, we use the higher one for now
            // If it's the top level we need the current loop index, if
            // it's a nested loop we need the index of the outer loop to
            // access the array
            if (ce._nested) {
              ce = ce._enclosingContextElem;
              inputMapElem = ce._inMapElem;
              while ((inputMapElem != null) && (ce._enclosingContextElem != null)
                  && !inputMapElem.getPathToRoot().equalsIgnoreCase(selectedloopingElem)) {
                ce = ce._enclosingContextElem;
                inputMapElem = ce._inMapElem;
              }

              sb.append(ce.getLoopVariableIndex());
              break;
            }

            sb.append(ce.getLoopVariableIndex());
            break;
          }

          // If we can find it, use the current loop variable (the
          // selected loop)
          String loopElemPath = getLoopInText(ce._enclosingContextElem, parentNode, ce._iterExpr, userFuncExpr, context);
          // The index variable of the selected ancestor loop is named after its loop-in text with
          // "_i" appended.
          sb.append(loopElemPath + "_i");
          break;
        }
        sb.append(ce.getLoopVariableIndex());
        break;

      case IterIndexNode.INDEX_OUTPUT:

        // Nested contexts share the output index of the outermost non-nested context. That index
        // is assigned in getOutputIndexVariable.
        CodeGenContextElem currentContextElem;
        // We may have nested loops here, so get out to the top level
        for (currentContextElem = ce; currentContextElem._nested; currentContextElem = currentContextElem._enclosingContextElem) {
          /* empty */
        }
        sb.append(currentContextElem._outputLoopIndex);
        break;

      default:
        Util.impossible("Invalid index type: " + iterFuncNode);
    }

    return gcc;

  }

  private boolean isLoopIndexOnDistinct(CodeGenContextElem ce, CodeGenContext context, IterNode iterNode)
  {
    // Each condition must hold: loop variable emitted, a sequence iterator, a distinct element,
    // and ce being the current context.
    if (!context.getCurrentContextElem()._loopVariableEmitted) {
      return false;
    }

    if (!(iterNode instanceof IterSeqNode)) {
      return false;
    }

    if (!hasDistinct((IterSeqNode)iterNode)) {
      return false;
    }

    if (ce != context.getCurrentContextElem()) {
      return false;
    }
    return true;
  }

  /**
   * True only when the parameter ends in a bracketed predicate whose name before "[" equals the
   * last step of the looping path. For example, "item[2]" with "$in/order/item" gives true.
   */
  private boolean hasPredicateOnLoopingElem(String loopingElemPath, String distinctChildParam)
  {
    if (distinctChildParam.matches(".*\\[.*\\]")) {
      int lastSeparator = loopingElemPath.lastIndexOf("/");
      String loopNodeName = loopingElemPath.substring(lastSeparator + 1);
      String predicateNodeName = distinctChildParam.substring(0, distinctChildParam.indexOf("["));
      return loopNodeName.contentEquals(predicateNodeName);
    }
    return false;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected GenerateCallContext emitIterSortKeyNode(StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
    if (childNode == null) {
      return gcc;
    }

    _exprGen.generateText(sb, childNode, childNode.getReturnType(), userFuncExpr, context, gcc);
    // Key ORDER specified for XQuery
    sb.append(" cast as xs:");
    // The key is cast to the XQuery type of its return type, optional so an empty key sorts as
    // least. Ascending is the default, so only descending is written.
    sb.append(Types.xQueryType(childNode.getReturnType()));
    sb.append("?");
    IterSortKeyNode sortKeyNode = (IterSortKeyNode)exprNode.getFunc();
    if (!sortKeyNode.isAscending()) {
      sb.append(" descending");
    }

    return gcc;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected GenerateCallContext emitIterFilterSingleIndexNode(StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    IterFilterSingleIndexNode node = (IterFilterSingleIndexNode)exprNode.getFunc();
    sb.append("(: filtersingle start :) ");
    sb.append(context.getCurrentLoopVariableIndex());
    sb.append(" = ");

    ExprNode childNode = (ExprNode)exprNode.getArgValue(0, userFuncExpr);

    // Without an index expression the node's fixed index is compared with the current position.
    if ((childNode == null) || (childNode.getArgCount(userFuncExpr) == 0)) {
      sb.append(node.getIndex());
    } else {
      childNode = (ExprNode)childNode.getArgValue(0, userFuncExpr);
      _exprGen.generateText(sb, childNode, 12, userFuncExpr, context, gcc);
    }
    sb.append("(: filtersingle end :)\n");
    return gcc;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected GenerateCallContext emitIterFilterIsValidNode(StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    IterFilterIsValidNode node = (IterFilterIsValidNode)exprNode.getFunc();
    sb.append("(: filterisvalid start :) ");

    MapElemNode mapElem = node.getInputMapElem(exprNode, userFuncExpr);

    // This is the equivalent of the generated validation call
    RuntimeSupport.emitRuntimeSupportCall(sb, "isValid");
    sb.append("(");

    ValidationElemImpl ve = new ValidationElemImpl(mapElem);

    // Output specified line and column if included
    ve.emitLineAndColumn(sb, context, gcc);

    // Output the name, for informative purposes
    sb.append(",'");
    sb.append(mapElem);
    sb.append("')");

    sb.append("(: filterisvalid end :)\n");
    return gcc;
  }

  protected boolean needsNameCheck(IterNode iterNode, CodeGenContextElem parentContextElem)
  {
    // A name check is needed only when an outer if is flagged and the parent is absent or its
    // ancestor is visible.
    if (iterNode.isOuterIfEmitted()) {
      // For visible parents we don't apply the filter outside of the loop
      // because we have advanced to the visible parent
      if ((parentContextElem == null) || parentContextElem._ancestor.isVisible()) {
        return true;
      }
    }

    return false;
  }

  protected String getOutputIndexVariable(StringBuffer sb, ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {

    // Update the indexVariable if this function requires the output
    // variable.
    // We place this here so that the filter occurs correctly.
    CodeGenMapElemNode cgMapElem = (CodeGenMapElemNode)context.getCodeGen()._mapElemToCg.get(exprNode.getEnclosingNode());
    if ((cgMapElem != null) && cgMapElem.isRequiresIterOutput()) {
      // Record the fact that we need this index for later access
      // Make sure we get out of any for nests, normally there are not any
      CodeGenContextElem currentContextElem;
      // Begin and update both resolve to the outermost non-nested context, so they name the same
      // variable, for example "$loop1" giving "$loop1Index".
      for (currentContextElem = context.getCurrentContextElem(); currentContextElem._nested; currentContextElem = currentContextElem._enclosingContextElem) {
        /* empty */
      }
      currentContextElem._outputLoopIndex = currentContextElem._loopVariable + "Index";
      return currentContextElem._outputLoopIndex;

    }
    return null;
  }

  protected GenerateCallContext maybeEmitOutputIndexBegin(StringBuffer sb, ExprNode exprNode, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    // In the case of nested for loops, we don't do this here
    if (context.getCurrentContextElem()._nested) {
      return gcc;
    }

    // Start is skipped for nested contexts but update is not. The counter is therefore initialised
    // once, by the outer loop, and advanced by every nested iteration.
    String loopVariable = getOutputIndexVariable(sb, exprNode, userFuncExpr, context, gcc);
    if (loopVariable == null) {
      return gcc;
    }

    // Add the item if it does not exist, otherwise ignore it
    RuntimeSupport.emitRuntimeSupportCall(sb, "setVariable");
    // The runtime variable is stored as a string. The trailing ", " makes this call one item of
    // the surrounding sequence ahead of the for.
    sb.append("('");
    sb.append(loopVariable);
    sb.append("','0'), \n");
    return gcc;

  }

  @SuppressWarnings("deprecation")
  protected GenerateCallContext maybeEmitOutputIndexUpdate(StringBuffer sb, ExprNode exprNode, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    String loopVariable = getOutputIndexVariable(sb, exprNode, userFuncExpr, context, gcc);
    if (loopVariable == null) {
      return gcc;
    }

    // This is a fair amount of work, but essentially it does this:
    // localVariable<i> is keeping track of the repeating variable
    // localVariable<i> gives us the [1] from the count()
    // localVariable<i> will be a number, perhaps formatted or converted for
    // the output
    //
    // the xs:string is included here because if the "$localVariable<i>"
    // is at this point preceded immediately by a comma, an odd situation
    // occurs if this counter is actually in the middle of mapping a value
    // which has a comma in it. It seems that the result of the return is
    // being treated as some kind of XPath expression, and because of
    // some oddness in its parsing, it doesn't quite work. We could not
    // figure out why. It appears that the preceding "let" put in above
    // is where the parse starts to get confusing. If you leave that out
    // you don't get an error, but you get funny results depending on the
    // value of the mapping.
    //
    RuntimeSupport.emitRuntimeSupportCall(sb, "setVariable");
    // Reads the runtime counter, casts it to integer, adds 1 and stores it back as a string. The
    // first iteration therefore sees "1".
    sb.append("('");
    sb.append(loopVariable);
    sb.append("',(");
    RuntimeSupport.emitRuntimeSupportCall(sb, "getVariable");
    sb.append("('");
    sb.append(loopVariable);
    sb.append("'");
    sb.append(") cast as xs:integer");
    sb.append(" + 1) cast as xs:string),\n ");
    // Rebinds the XQuery variable to the updated counter, so the loop body sees the value for this
    // iteration.
    sb.append("\n  let ");
    sb.append(loopVariable);
    sb.append(" := ");
    RuntimeSupport.emitRuntimeSupportCall(sb, "getVariable");
    sb.append("('");
    sb.append(loopVariable);
    sb.append("'");
    sb.append(") ");
    sb.append("return \n ");

    return gcc;
  }

  @Override
  protected GenerateCallContext emitIterNode(StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    maybeEmitOutputIndexBegin(sb, exprNode, userFuncExpr, context, gcc);

    IterNode iterNode = (IterNode)exprNode.getFunc();

    if (iterNode instanceof IterRefNode) {
      // Have to replace the IterRef node...
      exprNode = context.getCurrentContextElem()._iterRef;

      // The IterRef in exprNode is replaced by the one recorded on the current context, and all
      // further work in this branch uses that one.
      IterRefNode iterRefNode = (IterRefNode)exprNode.getFunc();
      ExprNode refExpr = iterRefNode.getReferencedIterExpr(exprNode, context.getResults());

      // We can't use this IterRef
      if (refExpr == null) {
        return gcc;
      }

      MapElemNode refNode = (MapElemNode)refExpr.getEnclosingNode();

      sb.append("\n for (: iterref :) ");

      sb.append(context.getCurrentLoopVariable());
      context.getCurrentContextElem()._loopVariableEmitted = true;
      sb.append(" at ");
      sb.append(context.getCurrentLoopVariableIndex());
      sb.append(" in ");

      // Get the shared ancestor between the thing we are referencing, and
      // the thing currently doing the referencing, and the current
      // loop variable for the enclosing thing
      MapElemNode enclosingContextMapElem = (MapElemNode)refNode.getSharedAncestor(exprNode.getEnclosingNode());

      CodeGenContextElem enclosingCe = context.getEnclosingContextElemForOutput(enclosingContextMapElem);
      // "()" is passed as the context when nothing encloses the reference or the referenced node
      // is the root, so saved values are then looked up without a context item.
      String contextVar = "()";
      // If we have something and it IS NOT the root
      if (enclosingCe != null && !refNode.isRoot()) {
        contextVar = enclosingCe._loopVariable;
      }

      RuntimeSupport.emitRuntimeSupportCall(sb, "getSavedIterValue");
      sb.append("('");
      sb.append(refNode.toString());
      sb.append("',");
      sb.append(contextVar);
      sb.append(")");

      // Equivalent to emitLoopIn but without an index value

      CodeGenContextElem parentContextElem = context.getParentContextElem(exprNode, userFuncExpr, iterNode);

      // Filter comes before sort
      emitFilter(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc, false);
      // The filter comes before the sort because the XQuery 1.0 FLWOR grammar requires where
      // before order by.
      emitSort(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);

      // This parenthesis is closed by the ")" written for IterRefNode in generateTextFinish.
      sb.append("\n return (");

      if (_log.isDebugEnabled()) {
        sb.append("if (fn:trace(" + context.getCurrentLoopVariable() + ", 'loop " + context.getCurrentLoopVariable()
            + ": ')) ");
        XQueryCodeGenContext.emitEmptyThenAndElse(sb);
        sb.append(",");
      }

      return gcc;
    }

    if (iterNode instanceof IterFixedNode) {
      sb.append("\n for (: fixed :) ");
      sb.append(context.getCurrentLoopVariable());
      context.getCurrentContextElem()._loopVariableEmitted = true;
      sb.append(" at ");
      sb.append(context.getCurrentLoopVariableIndex());
      sb.append(" in ");
      // The "return (" and "(" opened here are closed by the "))" written for IterFixedNode in
      // generateTextFinish.
      emitLoopIn(sb, null, null, exprNode, userFuncExpr, context, gcc);
      sb.append("\n return (");
      maybeEmitOutputIndexUpdate(sb, exprNode, userFuncExpr, context, gcc);
      sb.append("\n (");

      if (_log.isDebugEnabled()) {
        sb.append("if (fn:trace(" + context.getCurrentLoopVariable() + ", 'loop " + context.getCurrentLoopVariable()
            + ": ')) ");
        XQueryCodeGenContext.emitEmptyThenAndElse(sb);
        sb.append(",");
      }

      return gcc;
    }

    // General case, this being one of the several derivations of
    // IterSeqNodes
    // This gets the location that this iterator is operating on
    MapElemNode inputMapElem = iterNode.getMapElem(exprNode, userFuncExpr);
    if (inputMapElem == null) {
      return gcc;
    }
    CodeGenContextElem parentContextElem = context.getParentContextElem(exprNode, userFuncExpr, iterNode);
    // Sequence loops always bind a position variable with "at".
    context.getCurrentContextElem()._usesIndexVariable = true;

    // For this to work correctly, the iternode above we are going to
    // the shows up in the newly created context element
    iterNode.setOuterIfEmitted(false);
    // The outer-if flag is cleared before setupAncestor, so any change setupAncestor makes to it
    // takes effect.
    if (parentContextElem != null) {
      parentContextElem.setupAncestor(iterNode, inputMapElem);
    }

    // This if is closed by "\n) else ()" in generateTextFinishNormal, which calls needsNameCheck
    // again. Both calls must give the same answer or the parentheses will not balance.
    if (needsNameCheck(iterNode, parentContextElem)) {
      // For visible parents we don't apply the filter outside of the loop
      // because we have advanced to the visible parent
      // Check name match outside of loop, if we are called from
      // something like createRepeating -- this is innefficient
      // A confirmation of this (if they are already using "if" elswhere)
      // is that this does not work on SQL since they are both on the
      // same node
      sb.append("\nif (fn:local-name(");
      sb.append(context.getEnclosingLoopVariable(iterNode, inputMapElem, parentContextElem));
      sb.append(")= \"");
      sb.append(parentContextElem._ancestor.getLocalName());
      sb.append("\") then (");
    }

    if (iterNode instanceof IterSeqNode) {
      IterSeqNode iterSeqNode = (IterSeqNode)iterNode;
      if (inputMapElem == null) {
        return gcc;
      }

      emitEndConditionFilter(sb, parentContextElem, inputMapElem, exprNode, userFuncExpr, context, gcc);

      sb.append("\n(: ");
      sb.append(iterSeqNode.getShortName());
      sb.append(" ");
      sb.append(inputMapElem.toString());
      sb.append(" :)\n");
      boolean isDistinct = hasDistinct(iterSeqNode);

      if (isDistinct) {

        emitGroupByFor(sb, parentContextElem, inputMapElem, iterSeqNode, exprNode, userFuncExpr, context, gcc);
        
        emitNestedStart(sb, iterNode, exprNode, userFuncExpr, context, gcc);

      } else {

        sb.append("  for ");
        sb.append(context.getCurrentLoopVariable());
        context.getCurrentContextElem()._loopVariableEmitted = true;
        sb.append(" at ");
        sb.append(context.getCurrentLoopVariableIndex());
        sb.append(" in ");

        // In the plain case the loop reads "for $v at $i in let $inVar := <input> return $inVar",
        // followed by where and order by.
        sb.append("let $inVar := ");

        // emitIfEmpty puts out a dummy
        if (iterSeqNode.isEmitIterIfEmpty()) {
          // Filtering and sorting happen in the inner for. The outer for then walks either the
          // result or a single dummy element, so the loop body runs at least once.
          sb.append(" (for " + context.getCurrentLoopVariable() + " at " + context.getCurrentLoopVariableIndex() + " in let $filtered := \n " );
          emitLoopIn(sb, parentContextElem, inputMapElem, exprNode, userFuncExpr, context, gcc);
          sb.append("\n return $filtered " );

          emitFilter(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc, false);

          // Filter and sort
          emitSort(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);
          sb.append("\n return " + context.getCurrentLoopVariable() );
          sb.append(" )" ); 

          // Now we use the stored value if necessary to start nested function
          sb.append( "\n return (: emitIfEmpty :) if (fn:count($inVar) = 0) then ( element _osdtDummy {} ) else " );
          // The outer position variable counts the filtered and sorted items, not the original
          // input.
          sb.append( " $inVar \n return (: for :) (" );

          emitNestedStart(sb, iterNode, exprNode, userFuncExpr, context, gcc);
          
        } else {
          emitLoopIn(sb, parentContextElem, inputMapElem, exprNode, userFuncExpr, context, gcc);

          sb.append(" return ");
          // Just use the start value since there is some type of loop going
          // on
          sb.append(" $inVar ");
          emitXQueryEndOfStart(sb, inputMapElem, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);
        }
      }

      return gcc;
    }

    if (iterNode instanceof IterRecursiveNode) {
      if (inputMapElem == null) {
        return gcc;
      }

      sb.append("\n for (: recursive :) ");
      sb.append(context.getCurrentLoopVariable());
      context.getCurrentContextElem()._loopVariableEmitted = true;
      sb.append(" at ");
      sb.append(context.getCurrentLoopVariableIndex());
      sb.append(" in ");

      emitLoopIn(sb, parentContextElem, inputMapElem, exprNode, userFuncExpr, context, gcc);
      emitXQueryEndOfStart(sb, inputMapElem, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);

      return gcc;
    }

    if (iterNode instanceof IterFlatToHierarchyNode) {
      if (inputMapElem == null) {
        return gcc;
      }

      IterFlatToHierarchyNode node = (IterFlatToHierarchyNode)iterNode;
      CodeGenContextElem contextElem = context.getCurrentContextElem();

      // Flat-to-hierarchy binds the whole filtered and sorted input to the outer variable. The
      // inner function then walks it by level.
      sb.append("\n let (: ftoh :) ");
      String outerLoopvar = XQueryCodeGenStackManager.makeOuterLoopVariable(contextElem._loopVariable);
      sb.append(outerLoopvar);
      sb.append(" := (");

      sb.append("\n for ");
      sb.append(context.getCurrentLoopVariable());
      context.getCurrentContextElem()._loopVariableEmitted = true;
      sb.append(" at ");
      sb.append(context.getCurrentLoopVariableIndex());
      sb.append(" in ");

      emitLoopIn(sb, parentContextElem, inputMapElem, exprNode, userFuncExpr, context, gcc);
      emitXQueryEndOfStart(sb, inputMapElem, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);

      // We directly generate the variable here. As long as there is only
      // one clause, the whole expression should be returned
      sb.append(context.getCurrentLoopVariable());

      generateTextFinishNormal(sb, exprNode, type, userFuncExpr, context, gcc);

      sb.append(") \n return (: let :)");

      XQueryCodeGenStackManager sm = (XQueryCodeGenStackManager)context.getStackManager();
      // The inner function is named after the current function with "_" appended.
      // emitRecursiveCall uses this name when the recursive type is not 1.
      contextElem._innerFuncName = contextElem._funcName + "_";
      sb.append("\n (: callinner :) ");
      XQueryCodeGenStackManager.insertCallInner(context, contextElem);

      // Save the location of the main SB so that we can append into it
      contextElem._saveSb = contextElem._sb;

      // Go the generation of the inner function
      contextElem._sb = sm.createInnerFunction(context, context.getCurrentContextElem(), contextElem._innerFuncName);
      // This rebinding is local. The caller still holds the outer buffer, so the rest of this
      // method writes into the inner function. generateTextFinish restores contextElem._sb from
      // _saveSb.
      sb = contextElem._sb;

      // TODO remove!
      boolean detailedTrace = true;
      if (detailedTrace) {
        sb.append("\n if (");
        sb.append("fn:trace((");
        sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(context.getCurrentContextElem()._loopVariable));
        sb.append("), 'OUTER: ')) then() else (),");

        sb.append("\nif (fn:trace(fn:count(");
        sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(context.getCurrentContextElem()._loopVariable));
        sb.append("), 'count: ')) then() else(),");
      }

      sb.append("\n for ");
      sb.append(context.getCurrentLoopVariable());
      context.getCurrentContextElem()._loopVariableEmitted = true;
      sb.append(" at ");
      sb.append(context.getCurrentLoopVariableIndex());
      sb.append(" in ");
      sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(context.getCurrentContextElem()._loopVariable));
      sb.append(" where ");

      if (detailedTrace) {
        sb.append("\n (if (fn:trace(" + context.getCurrentLoopVariableIndex() + ", ' WHERE loop index: ')) then() else (),");
      }

      // If this is zero, then we want it at the same level, if it is 1
      // then we want it one level lower
      ExprNode filter = (ExprNode)exprNode.getArgValue(node.getArgLevelNumber(), userFuncExpr);
      // It's a filter
      filter = (ExprNode)filter.getArgValue(0, userFuncExpr);
      _exprGen.generateText(sb, filter, 12, userFuncExpr, context, gcc);
      // The level expression is cast to integer so that it compares numerically with the level
      // variable.
      sb.append(" cast as xs:integer = ");
      sb.append(context.getCurrentContextElem()._levelVariable);

      if (detailedTrace) {
        sb.append("\n )");
      }
      sb.append("\n return ");

      return gcc;
    }

    Util.impossible("Unknown type of iter func: " + exprNode.getFunc());
    // Never get here
    return null;
  }

  protected GenerateCallContext generateTextFinishNormal(StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {
    IterNode iterNode = (IterNode)exprNode.getFunc();
    if (_log.isDebugEnabled()) {
      _log.debug("getXQueryTextFinishNormal: " + this);
    }

    emitNestedFinish(sb, iterNode, exprNode, userFuncExpr, context, gcc);

    // This is correct, this method has meddled with the StringBuffer
    sb = context.getCurrentSb();

    ExprMapElemRefNode childNode = (ExprMapElemRefNode)iterNode.getElemRef(exprNode, userFuncExpr);
    if (childNode == null) {
      return gcc;
    }

    MapElemNode inputMapElem = childNode.getMapElem();

    // In debug mode the trace prefix ends with ",". If the loop body added nothing, "(x,)" would
    // not be valid XQuery. So the last character is dropped whenever a comma is among the final
    // two.
    if (_log.isDebugEnabled() && sb.indexOf(",", sb.length() - 2) != -1) {
      sb.setLength(sb.length() - 1);
    }

    sb.append("\n(: " + iterNode.getShortName() + " end ");
    if (inputMapElem != null) {
      sb.append(inputMapElem.toString());
    }
    sb.append(" :) ");
    sb.append(")");

    CodeGenContextElem parentContextElem = context.getParentContextElem(exprNode, userFuncExpr, iterNode);
    if (needsNameCheck(iterNode, parentContextElem)) {
      // This closes the name-check if opened in emitIterNode.
      sb.append("\n) else ()");
    }
    return gcc;
  }

  protected boolean hasDistinct(IterSeqNode iterSeqNode)
  {
    String distinctChild = iterSeqNode.getDistinctChildElem();
    if (distinctChild != null) {
      return true;
    }
    return false;
  }

  protected void emitGroupByFor(StringBuffer sb, CodeGenContextElem parentContextElem, MapElemNode inputMapElem, IterSeqNode iterSeqNode, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {

    String currentLoopVariable = context.getCurrentLoopVariable();
    String currentLoopVariableIndex = context.getCurrentContextElem().getLoopVariableIndex();
    String groupLoopVariable = currentLoopVariable + GROUP_SUFFIX;

    String loopElemPath = getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context);

    String groupingVariable = currentLoopVariable + GROUP_BY_SUFFIX;
    String distinctChildElem = getDistinctChildElem(parentContextElem, inputMapElem, iterSeqNode, context);

    MapElemNode distinctChildElemNode = getDistinctChildElemNode(loopElemPath, inputMapElem, iterSeqNode, distinctChildElem);
    String groupByElemPath = getGroupByElemPath(currentLoopVariable, loopElemPath, distinctChildElem);

    context.getCurrentContextElem()._groupLoopVariable = groupLoopVariable;
    // In the case of distinct, we must emit the loop variable here to
    // deal with the case in the below where the distinct is on a pathed
    // element
    context.getCurrentContextElem()._loopVariableEmitted = true;

    if (iterSeqNode.isEmitIterIfEmpty()) {
      loopElemPath = emitGroupByForEmitEmptyIterCheck(sb, parentContextElem, inputMapElem, iterSeqNode, exprNode, userFuncExpr, context, gcc,
        groupByElemPath, loopElemPath, distinctChildElem, distinctChildElemNode);
    }

    // The grouped loop is: for, optional where, group by, optional where, two lets, order by, then
    // return (.
    sb.append("  for ");
    sb.append(currentLoopVariable);
    sb.append(" at ");
    sb.append(currentLoopVariableIndex);
    sb.append(" in ");
    sb.append(loopElemPath);

    if (hasFilter(iterSeqNode, exprNode, userFuncExpr)) {
      emitFilter(sb, parentContextElem, iterSeqNode, exprNode, userFuncExpr, context, gcc, false);
      sb.append("\n");
    }

    // GROUP BY distinctChildElem
    sb.append("  group by ");
    sb.append(groupingVariable);
    sb.append(" := ");
    
    if (iterSeqNode.isEmitIterIfEmpty()) {
      sb.append( " if (fn:count(" );
      sb.append( currentLoopVariable );
      sb.append( ")=0) then () else ");
    }
    
    // fn:data(...)[1] reduces the key to at most one atomic value, which XQuery group by requires.
    // When an item has several values, the first one is used.
    sb.append("fn:data(");
    sb.append(groupByElemPath);
    sb.append(")");

    // we use the position [1] and not the last
    sb.append("[1] ");

    // Filter out empty groups unless we emitEmptyIter (in this case groupingVariable may match a dummy element so
    // we should keep it anyway)
    if (!hasFilter(iterSeqNode, exprNode, userFuncExpr)) {
      // This drops groups with an empty key. With emit-if-empty, an empty key is kept so that the
      // dummy element still produces an iteration.
      sb.append("\n where  " );
      if (iterSeqNode.isEmitIterIfEmpty()) {
        sb.append( "\n  if (fn:count(" );
        sb.append( groupingVariable );
        sb.append( ")=0) then fn:true() else " );
      }
      sb.append( "fn:exists(" );
      sb.append( groupingVariable );
      sb.append( ")");
    }

    // After group by, $v holds the whole group. It is kept in $v_group, and $v is rebound to the
    // group's first item so the loop body sees a single element.
    sb.append("\n let ");
    sb.append(groupLoopVariable);
    sb.append(" := ");
    sb.append(currentLoopVariable);
    sb.append("\n");

    sb.append(" let ");
    sb.append(currentLoopVariable);
    sb.append(" := ");
    sb.append(groupLoopVariable);
    sb.append("[1]\n");

    emitGroupBySort(sb, groupingVariable, currentLoopVariableIndex, distinctChildElemNode, parentContextElem, iterSeqNode, exprNode, userFuncExpr, context, gcc);

    sb.append("  return (: for :) (\n");
  }

  private String emitGroupByForEmitEmptyIterCheck(StringBuffer sb, CodeGenContextElem parentContextElem, MapElemNode inputMapElem, IterSeqNode iterSeqNode,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc, String groupByElemPath, String loopElemPath, String distinctChildElem,
      MapElemNode distinctChildElemNode)
  {
    //
    //  let $DISTVAR := (
    //  for $DISTVAR_index at $DISTVAR_index in 
    //  fn:distinct-values(distinctChildElem[distinctChildElem=$DISTVAR]) 
    //  let $DISTVAR := loopElemPath[distinctChildElem=$DISTVAR]
    //  where distinctFilters
    //  return $DISTVAR
    //)
    //  return if (fn:count(DISTVAR) = 0) then ( element _osdtDummy {} ) else loopElemPath

    String currentLoopVariable = context.getCurrentLoopVariable();
    String currentLoopVariableIndex = context.getCurrentContextElem().getLoopVariableIndex();
    MapElemNode currentLoopingMapElem = context.getCurrentContextElem()._inMapElem;
    
    // This is a textual replace, so every occurrence of the loop variable text is swapped. For
    // example, "$v/id" with loop path "$in/item" becomes "$in/item/id".
    String distinctChildPath = groupByElemPath.replace(currentLoopVariable, loopElemPath);
    
    String distinctLoopVariable = currentLoopVariable + "_distinct";
    String loopingVariable = "$loopVar";
    
    sb.append( "\n let ");
    sb.append( loopingVariable );
    sb.append( ":= (" );

    // Always place currentLoopVariable as variable
    sb.append( "\n let $inVar := (" );
    sb.append( "\n  for ");
    sb.append( currentLoopVariable );
    sb.append( " at " );
    sb.append( currentLoopVariableIndex );
    sb.append( " in " );
    sb.append( "fn:distinct-values(" );
    sb.append( distinctChildPath );
    sb.append( ")" );
    sb.append( "\n  let " );
    sb.append( currentLoopVariable );
    sb.append( " := " );
    sb.append( loopElemPath );
    // For a leaf looping element the distinct value is the element's own data. The preceding::
    // test keeps only the first element carrying each value. This reads _inMapElem on the current
    // context, which must be non-null.
    if (currentLoopingMapElem.getChildCount() == 0) {
      sb.append( "[data()=");
      sb.append(currentLoopVariable);
      sb.append( " and (not(data()=preceding::*/data()))]" );
    }
    else {
      sb.append( "[" );
      sb.append(distinctChildElem);
      sb.append( "=" );
      sb.append(currentLoopVariable);
      sb.append( "]" );
    } 
    
    if (hasFilter(iterSeqNode, exprNode, userFuncExpr)) {
      emitFilter(sb, parentContextElem, iterSeqNode, exprNode, userFuncExpr, context, gcc, true);
      sb.append("\n");
    }
    sb.append( "\n  return " );
    sb.append( currentLoopVariable );
    sb.append( " )" );
    
    // An empty result is replaced by one dummy element, so the grouped loop still runs once.
    sb.append( " \n return if (fn:count($inVar)=0) then " );
    // Place the dummy element even if this is a group in group by
    sb.append( " ( element _osdtDummy {} )" );
    sb.append( " else " );
    sb.append( loopElemPath );
    sb.append( " \n ) return \n");
    // The caller loops over $loopVar in place of the original loop path.
    return loopingVariable;
  }

  private String getGroupByElemPath(String groupLoopVariable, String loopElemPath, String distinctChildElem)
  {
    // pos 0 means the value starts with a predicate. In that case segments keeps the whole string,
    // so the endsWith test compares against the full text.
    int pos = distinctChildElem.indexOf("[");
    String predicate = (pos >= 0 ? distinctChildElem.substring(pos) : "");
    String segments = (pos > 0 ? distinctChildElem.substring(0, pos) : distinctChildElem);
    // Builds the group-by key path. With "name[1]" and a loop path ending in "/name" the result is
    // "$v[1]"; otherwise it is "$v/name[1]". With "id" and no bracket the result is "$v" or
    // "$v/id". A leading "[" (pos 0) is appended with no "/".
    return loopElemPath.endsWith("/" + segments) ? groupLoopVariable + predicate : groupLoopVariable + (pos == 0 ? "" : "/") + distinctChildElem;
  }

  private void emitGroupBySort(StringBuffer sb, String groupingVariable, String currentLoopVariableIndex, MapElemNode distinctChildElemNode, CodeGenContextElem parentContextElem, IterSeqNode iterNode,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {

    if (hasSort(iterNode, exprNode, userFuncExpr)) {
      emitSort(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);
    } else if (iterNode.isDisableSortByDistinctElem()) {
      // Keep the groups in the order of the loop index
      sb.append("  order by ");
      // The position is a sequence per group after grouping, so [1] orders groups by their first
      // occurrence.
      sb.append(currentLoopVariableIndex);
      sb.append("[1]\n");
    } else {
      // Sort only on the distinct elem
      sb.append("  order by ");
      if (distinctChildElemNode == null) {
        // An attribute or pathed/function/predicate like lastChild[1]
        sb.append(groupingVariable);
      } else {
        // A plain subelement
        int dataType = distinctChildElemNode.getDataType();
        // An empty string cannot be cast to most typed values, so empty keys take the type's
        // default before the cast.
        String xsType = Types.xQueryType(dataType);
        sb.append("xs:");
        sb.append(xsType);
        sb.append("(");
        sb.append("if (fn:string-length( ");
        sb.append(groupingVariable);
        sb.append(")=0) then (");
        XQueryCodeGenValueNodeImpl.emitDefaultForType(sb, dataType);
        sb.append(") else ");
        sb.append(groupingVariable);
        sb.append(")");
      }
      sb.append("\n");
    }
  }

  private boolean hasFilter(IterNode iterNode, ExprNode exprNode, ExprNode userFuncExpr)
  {
    ExprNode filter = iterNode.getFilterArg(exprNode, userFuncExpr);
    if ((filter != null) && filter.getArgCount(userFuncExpr) > 0) {
      return true;
    }
    return false;
  }

  private boolean hasSort(IterNode iterNode, ExprNode exprNode, ExprNode userFuncExpr)
  {
    ExprNode sortKeys = iterNode.getSortKeysArg(exprNode, userFuncExpr);
    if ((sortKeys != null) && (sortKeys.getArgCount(userFuncExpr) > 0)) {
      return true;
    }
    return false;
  }

  protected String getDistinctChildElem(CodeGenContextElem parentContextElem, MapElemNode inputMapElem, IterSeqNode iterSeqNode, CodeGenContext context)
  {
    String distinctChildParam = iterSeqNode.getDistinctChildElem();

    // Determine if this is an xpath or java distinct
    boolean hasXPathPredicateOrFunction = hasXPathPredicateOrFunction(distinctChildParam);
    // A predicate or function in the distinct text is used as written. Otherwise the name is
    // resolved against the input element.
    String distinctChildElem = hasXPathPredicateOrFunction ? distinctChildParam : iterSeqNode.getDistinctChildElem(inputMapElem);
    distinctChildElem = updateDistinctOnLoopIfAttribute(parentContextElem, inputMapElem, distinctChildElem);

    context.setDistinctChildElemPath(distinctChildElem);

    return distinctChildElem;
  }

  private MapElemNode getDistinctChildElemNode(String loopElemPath, MapElemNode inputMapElem, IterSeqNode iterSeqNode, String distinctChildElem)
  {
    // Try to find the name of the Node, if it doesn't have a model and
    // isn't an attribute
    if (iterSeqNode.getDistinctOption().intValue() != IterSeqNode.DISTINCT_OPTION_DIRECT_CHILD) {
      // A non-zero distinct option gives no node. The order by then uses the grouping variable
      // untyped.
      return null;
    }

    // FIXME check on the distinctChildElem would be done with the same helper function than on java side
    // to correctly use distinct/saxon ancestor functions.
    distinctChildElem = iterSeqNode.removeInputRepPrefix(distinctChildElem);

    // The distinct value is on the looping element itself, as with arrays of simple values.
    if (loopElemPath.endsWith("/" + distinctChildElem)) {
      return inputMapElem;
    }
    // Attribute steps are looked up as children of "Attributes". For example, "@id" becomes
    // "Attributes/id".
    String distinctChildPath = fixAttrForPath(distinctChildElem);
    return (MapElemNode)inputMapElem.findChildByPath(distinctChildPath);
  }

  // Deal with the outer node being distinct-ed - it must be an attribute
  private String updateDistinctOnLoopIfAttribute(CodeGenContextElem parentContextElem, MapElemNode inputMapElem, String distinctChildParam)
  {
    // Cannot be attribute if using a predicate
    if (hasXPathPredicateOrFunction(distinctChildParam)) {
      return distinctChildParam;
    }

    boolean isDistinctAttribute = false;

    String distinctChildParamFixed = fixAttrForPath(distinctChildParam);

    // Test for distinct being on the looping node, this happens for arrays
    // of strings etc
    String distinctChildName = PathUtils.getLastComponent(distinctChildParam);
    // This is an exact match of the last path step against the looping element's own name.
    MapElemNode distinct = (MapElemNode)(inputMapElem.getName().equals(distinctChildName) ? inputMapElem : null);
    if (distinct == null) {
      // Look among children
      distinct = findDistinctChild(inputMapElem, distinctChildParamFixed);
      isDistinctAttribute = (distinct == null ? false : distinct.getElemType() == ElemNode.ELEM_ATTRIBUTE);
    }

    // A found attribute comes back in XPath form: "Attributes/x" becomes "@x", and a bare "x"
    // becomes "@x". Otherwise the fixed form is returned, so an "@" in the input comes back as
    // "Attributes/".
    return isDistinctAttribute ? (distinctChildParamFixed.contains("Attributes") ? distinctChildParamFixed.replaceAll("Attributes/",
          "@") : "@" + distinctChildParamFixed) : distinctChildParamFixed;
  }

  private String fixAttrForPath(String s)
  {
    return s.replaceAll("@", "Attributes/");
  }

  // Find the child on inputMapElem, expanding any attributes as children
  private MapElemNode findDistinctChild(MapElemNode loopingElem, String distinctChildParam)
  {
    // Cannot be attribute if using a predicate
    if (hasXPathPredicateOrFunction(distinctChildParam)) {
      return null;
    }

    // Children are checked in order and the first match wins.
    for (Object child : loopingElem.getChildren()) {
      MapElemNode mapElemChild = (MapElemNode)child;
      if (mapElemChild.getName().equals(distinctChildParam)) {
        return mapElemChild;
      } else if (distinctChildParam.startsWith(mapElemChild.getName())) {
        // A child whose name is a prefix of the parameter ends the search here, with whatever the
        // nested lookup returns, even if that is null.
        String nestedDistinctChildParam = distinctChildParam.replaceFirst(mapElemChild.getName() + "/", "");
        return (MapElemNode)mapElemChild.findChildByPath(nestedDistinctChildParam);
      } else if (ElemNode.isAttributes(mapElemChild)) {

        // Try to find the attribute
        BaseNode attribute = mapElemChild.findChildByName(distinctChildParam);
        if (attribute != null) {
          return (MapElemNode)attribute;
        }
      }
    }

    return null;
  }

  /**
   * String.matches must match the whole string, so the text must end in "]" or ")". For example,
   * "item[1]" and "count(x)" match, but "item[1]/id" does not.
   */
  private boolean hasXPathPredicateOrFunction(String distinctChildParam)
  {
    // This is a total guess, but we'll just trust users not to be too inventive
    if (distinctChildParam.matches(".*\\[.*\\]") || distinctChildParam.matches(".*\\(.*\\)")) {
      return true;
    }
    return false;
  }

  protected void emitEndConditionFilter(StringBuffer sb, CodeGenContextElem parentContextElem, MapElemNode inputMapElem, ExprNode exprNode, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    IterNode iterNode = (IterNode)exprNode.getFunc();
    if (!(iterNode instanceof IterRangeNode)) {
      return;
    }
    IterRangeNode iterRangeNode = (IterRangeNode)iterNode;

    // We always have the executable start index
    // Either have an executable endCondition filter or an executable end index
    // Caution! endCondFilter can be null (when there is no end filter)
    ExprNode startIndexExprArg = (ExprNode)exprNode.getArgValue(iterRangeNode.getArgStartIndex(), userFuncExpr);
    ExprNode endCondFilterArg = (ExprNode)exprNode.getArgValue(iterRangeNode.getArgEndCondition(), userFuncExpr);
    ExprNode endIndexExprArg = (ExprNode)exprNode.getArgValue(iterRangeNode.getArgEndIndex(), userFuncExpr);

    // Both an end condition and an end index were given. A status item is recorded and no range
    // prelude is written, not even the start index.
    if ((endCondFilterArg.getArgCount(userFuncExpr) > 0) && (endIndexExprArg.getArgCount(userFuncExpr) > 0)) {
      // TODO can't filter on both at the moment
      StatusItemImpl si = context.getResults().addItem(4, 1205);
      si.addNode(exprNode);
      return;
    }

    ExprNode endCondFilter = null;
    if (endCondFilterArg.getArgCount(userFuncExpr) > 0) {
      // Use this predicate (caution: can be null)
      endCondFilter = (ExprNode)endCondFilterArg.getArgValue(0, userFuncExpr);
    }

    ExprNode endIndexExpr = null;
    if (endIndexExprArg.getArgCount(userFuncExpr) > 0) {
      endIndexExpr = (ExprNode)endIndexExprArg.getArgValue(0, userFuncExpr);
    }

    // parentContextElem is null at top level. Under a grouping parent, the range is taken over
    // the enclosing context's input.
    String loopInText = getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context);
    // For a group by parent, loop in on the enclosing context
    if ((parentContextElem != null) && (parentContextElem._groupLoopVariable != null))
    {
      loopInText = getLoopInText(parentContextElem._enclosingContextElem, inputMapElem, exprNode, userFuncExpr, context);
    }

    String startIndex = null;
    CodeGenContextElem contextElem = context.getCurrentContextElem();
    
    if ((startIndexExprArg.getArgCount(userFuncExpr) > 0)) {
      // Use this start index if the index is given as an exec arg, and
      // it's non-constant. Plain numbers are not provided in funcargs
      ExprNode startIndexExpr = (ExprNode)startIndexExprArg.getArgValue(0, userFuncExpr);
      
      sb.append( "let "+START_INDEX+" := ");
      if (_log.isDebugEnabled())
        sb.append(" fn:trace(");
      _exprGen.generateText(sb, startIndexExpr, 12, userFuncExpr, context, gcc);
      if (_log.isDebugEnabled())
        sb.append(", '"+START_INDEX+": ')\n");
      sb.append("\nreturn (: start index :) \n ");
      
      // Loop positions inside the subsequence start again at 1, so the index offset adds start - 1
      // to give positions in the full input.
      startIndex = START_INDEX;      
      // Loop indexes are offset by the start index
      contextElem._loopVariableIndexOffset = startIndex + " - 1";
    } 
    else 
    {
      startIndex = "1";
    }
    
    // fn:subsequence is 1-based and keeps the start item. A start of 1 keeps the whole input.
    sb.append( "\nlet "+REMAINING_NODES+" := ");
    if (_log.isDebugEnabled())
      sb.append(" fn:trace(");
    sb.append( "fn:subsequence(" );
    sb.append(loopInText);
    sb.append(", " + startIndex + ")\n");
    if (_log.isDebugEnabled())
      sb.append(", '"+REMAINING_NODES+" (REM_NODES): ')\n");
    sb.append( "return ");

    // The replacement variable is named <loopvar>_outer and is set on both paths, so it has the
    // same name whether or not an end bound exists.
    String saveLoopVar = contextElem._loopVariable;
    contextElem._replacementInVariable = saveLoopVar + "_outer";
    
    ///  upToFilter or upToIndex provided
    
    if ((endCondFilterArg.getArgCount(userFuncExpr) == 0) && (endIndexExprArg.getArgCount(userFuncExpr) == 0)) {
      // Need to replace the loop variable in case we use the loop variable down below
      // The var is defined as <loopvar>_outer,  not reversed, has to be unique
      sb.append(
        "\nlet " + contextElem._replacementInVariable + " := " +
        REMAINING_NODES);
      // There is no return here. The caller's following for clause continues this same FLWOR after
      // the let.
      return;
    }
    
    //loopVar{i} := placeholder (temp)
    contextElem._loopVariable = FIND_INDEX;
    contextElem._loopVariableEmitted = true;
    String loopIndexVar = contextElem.getLoopVariableIndex();
        
    sb.append( "\n let "+ENDING_INDEX+" := ");
    if (_log.isDebugEnabled())
      sb.append(" fn:trace(");
    // fn:min picks the first node that satisfies the end condition; any later matches are ignored.
    if (endCondFilter != null)
    {
      // endIndex[$loopVar = Y]        
      sb.append("fn:min( ");
      sb.append(
        "\n for " + FIND_INDEX + " at " + loopIndexVar + " in " +
        REMAINING_NODES);
      sb.append("\n where ");
      _exprGen.generateText(sb, endCondFilter, 1, userFuncExpr, context, gcc);

      sb.append("\n ");
      // The position from the for clause counts within $remainingNodes, so start - 1 is added to
      // make it absolute in the full sequence. For example, start 3 and a match at remaining
      // position 2 give absolute position 4.
      sb.append(
        "return " + loopIndexVar + " + "+startIndex+" - 1 (: for :)\n");
      sb.append("\n ) (: fn:min :)");
    }
    // endIndex[x]        
    else if (endIndexExpr != null)
    {
      _exprGen.generateText(sb, endIndexExpr, 12, userFuncExpr, context, gcc);
    }
    if (_log.isDebugEnabled())
      sb.append(", '"+ENDING_INDEX+" (ENDING_INDEX): ')\n");
    
    //set loopVarI back as its used in the inner function
    sb.append( "\nreturn (: let :) ");
    // This restores the real loop variable. _loopVariableEmitted is reset as well, because the for
    // clause that binds it has not been written yet.
    contextElem._loopVariable = saveLoopVar;
    contextElem._loopVariableEmitted = false;
    sb.append(
      "\n let " + contextElem._replacementInVariable + " := ");
    
    if (_log.isDebugEnabled())
      sb.append(" fn:trace(");
    
    // An empty $endingIndex (no node matched, so fn:min returned the empty sequence) or a zero has
    // a false effective boolean value, and the loop then takes every node from the start index on.
    sb.append("\n if ("+ENDING_INDEX+")");
    sb.append("\n then");
    sb.append("\n   fn:subsequence(");
    sb.append(loopInText);
    sb.append(", " + startIndex + ", ");
    // Length of the bounded slice. With an end index the end is inclusive: start 3 and end 5 give
    // (1 + 5) - 3 = 3 items, positions 3, 4 and 5. With an end condition the matching node is
    // excluded: start 3 and a first match at absolute position 4 give 4 - 3 = 1 item, position 3
    // only.
    sb.append( "(" + (endIndexExpr != null ? " 1 + " : "") + ENDING_INDEX + ") - " + startIndex + ")");
    sb.append("\n else");
    sb.append("\n   fn:subsequence(");
    sb.append(loopInText);
    sb.append(", " + startIndex + ")");
    sb.append("\n  ");
    if (_log.isDebugEnabled())
      sb.append(", '" + contextElem._replacementInVariable + ": ')\n");
    sb.append( "return (: let :) ");
  }

  protected void emitLoopIn(StringBuffer sb, CodeGenContextElem parentContextElem, MapElemNode inputMapElem, ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
  {
    IterNode iterNode = (IterNode)exprNode.getFunc();

    boolean saveValueEmitted = false;
    // If we should save for later reference, do it here
    if (iterNode.saveItersForReference(context.getCodeGen().getIterReferenced(), exprNode)) {
      saveValueEmitted = true;
      // Wraps the loop input as saveIterValue('<path>', <input>, (<context vars>)) so that a later
      // iterref can read the same nodes through getSavedIterValue.
      RuntimeSupport.emitRuntimeSupportCall(sb, "saveIterValue");
      sb.append("('");
      sb.append(exprNode.getEnclosingNode().toString());
      sb.append("',");
    }

    // If this is a fixed repeating list we just loop it
    if (iterNode instanceof IterFixedNode) {
      // A fixed loop iterates (1 to N), so the loop variable is a number. N comes from the
      // argument expression when one is given, otherwise from the node's count. An N of 0 or less
      // gives an empty sequence and no iterations.
      IterFixedNode node = (IterFixedNode)iterNode;

      // The loop var will actually be a number
      sb.append("(1 to ");
      ExprNode timesArg = (ExprNode)exprNode.getArgValue(0, userFuncExpr);
      // If an argument is given, generate it
      if (timesArg.getArgCount(userFuncExpr) > 0) {
        timesArg = (ExprNode)timesArg.getArgValue(0, userFuncExpr);
        // It can be an expression
        _exprGen.generateText(sb, timesArg, 12, userFuncExpr, context, gcc);
      } else {
        // Otherwise we use the constant value
        sb.append(Integer.toString(node.getCount()));
      }
      sb.append(")");
    } else if (iterNode instanceof IterSeqNode) {

      IterSeqNode node = (IterSeqNode)iterNode;
      sb.append(getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context));

    } else {

      sb.append(getLoopInText(parentContextElem, inputMapElem, exprNode, userFuncExpr, context));
    }

    if (saveValueEmitted) {
      sb.append(",(");
      CodeGen.CodeGenIterRefPair iterPair = (CodeGen.CodeGenIterRefPair)context.getCodeGen().getIterReferenced().get(exprNode.getEnclosingNode());
      MapElemNode enclosingContextMapElem = (MapElemNode)iterPair._referencingIter.getEnclosingNode().getSharedAncestor(
          exprNode.getEnclosingNode());

      CodeGenContextElem enclosingCe = context.getEnclosingContextElemForOutput(enclosingContextMapElem);
      if (parentContextElem != null)
      {
        int i = 0;
        // Collects the loop variables from parentContextElem outward, stopping before enclosingCe,
        // and then appends enclosingCe's variable last. For example, P inside Q inside R with
        // enclosingCe R gives "($p,$q,$r)", and parent equal to enclosingCe gives "($r)".
        // enclosingCe must be parentContextElem or one of its ancestors.
        for (CodeGenContextElem lookCe = parentContextElem; lookCe != null && lookCe != enclosingCe; lookCe = lookCe._enclosingContextElem) {
          //if we want to use a variable from same enclosing elem
          if (i++ > 0) 
            sb.append(","); 
          sb.append(lookCe._loopVariable);
        }
        if (i > 0) sb.append(",");
        sb.append(enclosingCe._loopVariable);
      }
      else
        sb.append("()");
      sb.append("))");
    }
  }

  protected void emitSort(StringBuffer sb, CodeGenContextElem parentContextElem, IterNode iterNode, ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
  {
    IterSeqNode iterSeqNode = null;
    if (iterNode instanceof IterSeqNode) {
      iterSeqNode = (IterSeqNode)iterNode;
    }

    // Put out the sort keys if they were supplied by the user
    ExprNode sortKeys = iterNode.getSortKeysArg(exprNode, userFuncExpr);
    // sort keys can be null
    if (sortKeys != null) {
      int len = sortKeys.getArgCount(userFuncExpr);
      if (len > 0) {

        // Need to fail here we can't "stream"
        if ((iterSeqNode != null) && iterSeqNode.isStream()) {

          // Sort keys cannot be used on a streamed sequence. The problem is recorded and no order
          // by is written.
          StatusItemImpl re = context.getResults().addItem(4, 27);
          re.addNode(iterNode);
          re.addNode(101, sortKeys.getEnclosingNode());
          return;
        }

        sb.append("\n order by ");

        if ((iterSeqNode != null) && iterSeqNode.isEmitIterIfEmpty()) {
          // With emit-if-empty, a sort key on an empty-valued item, such as the dummy element,
          // becomes the empty sequence rather than being evaluated.
          sb.append("  ( if (fn:string-length(");
          sb.append(context.getCurrentLoopVariable());
          sb.append(")=0) then ()"); 
          sb.append("\n  else (");
        }

        for (int i = 0; i < len; i++) {
          ExprNode sortKey = (ExprNode)sortKeys.getArgValue(i, userFuncExpr);
          if (!(sortKey.getFunc() instanceof IterSortKeyNode)) {
            // Every argument here must be a sort key node. On the first one that is not, a status
            // item is recorded and generation stops.
            StatusItemImpl re = context.getResults().addItem(4, 18);
            re.addNode(sortKey);
            re.addNode(101, sortKey.getEnclosingNode());
            return;
          }
          if (i > 0) {
            sb.append(", ");
          }
          // Kludge to make sure we never get a trace of the executable
          // sort key
          boolean saveSuppressTrace = gcc._suppressTrace;
          // Tracing is suppressed only while the sort key is generated. The previous setting is
          // restored afterwards.
          gcc._suppressTrace = true;
          _exprGen.generateText(sb, sortKey, IterNode.ITER_RETURN_TYPE, userFuncExpr, context, gcc);
          gcc._suppressTrace = saveSuppressTrace;
        }

        // close the else part
        if ((iterSeqNode != null) && iterSeqNode.isEmitIterIfEmpty()) {
          sb.append(" ) )");
        }
      }
    }
  }

  /**
   * Generates the where clause for the filter argument and the iteration
   * limit, if either is present.
   */
  protected void emitFilter(StringBuffer sb, CodeGenContextElem parentContextElem, IterNode iterNode, ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc, boolean isInEmptyCheck)
  {
    ExprNode filter = (ExprNode)iterNode.getFilterArg(exprNode, userFuncExpr);
    int iterLimit = -1;
    ExecutionStatusInternal results = context.getCodeGen().getResults();
    // An iteration limit below zero means no limit. A limit of 0 lets no item through.
    if (results.getMapExecutionContext() != null) {
      MapExecutionContextInternal mapExecutionContext = (MapExecutionContextInternal)context.getCodeGen().getResults().getMapExecutionContext();
      iterLimit = mapExecutionContext.getMaxIterCount();
    }

    // Generate the "where filter" clause
    int len = filter.getArgCount(userFuncExpr);
    // The filter argument must be non-null here, since its argument count is read.
    if ((len > 0) || (iterLimit >= 0)) {
      boolean emitted = false;

      sb.append("\n  where\n");

      context.getCurrentContextElem().setFilterEmitting(true);
      if (_log.isDebugEnabled()) {
        sb.append("fn:trace((");
      }

      if (isEmitEmptyWithDistinct(iterNode)  && !isInEmptyCheck){
        // Items with no child elements, such as the dummy, pass the where clause. This is not done
        // inside the emit-if-empty check, which has its own handling.
        sb.append(" ( if (fn:count(" );
        sb.append( context.getCurrentLoopVariable());
        sb.append("/*)=0) then (fn:true())");
        sb.append( "\n else " );
      }
      
      // Note that if there are multiple preds, the result will be a sequence
      if (len > 0) {
        // We already know this is a filter
        filter = (ExprNode)filter.getArgValue(0, userFuncExpr);
        _exprGen.generateText(sb, filter, 1, userFuncExpr, context, gcc);
        emitted = true;
      }

      // If we have the maxIterCount
      if (iterLimit >= 0) {

        // Only if the predicate has been emitted do we need to use it
        if (emitted) {
          sb.append(" and ");
        }

        // With both a filter and a limit the clause is "<pred> and $i <= limit".
        sb.append(context.getCurrentLoopVariableIndex());
        sb.append(" <= ");
        sb.append(iterLimit);
        emitted = true;
      }

      context.getCurrentContextElem().setFilterEmitting(false);

      if (_log.isDebugEnabled()) {
        if (context.getCurrentContextElem()._usesIndexVariable) {
          sb.append(", if (fn:trace(");
          sb.append(context.getCurrentLoopVariableIndex());
          sb.append(", 'index: ')) ");
          XQueryCodeGenContext.emitEmptyThenAndElse(sb);
        }
        sb.append(")[1], 'where " + context.getCurrentLoopVariable() + " result: ')");
      }

       // This closes the if opened above, so it uses the same condition.
       if (isEmitEmptyWithDistinct(iterNode) && !isInEmptyCheck) sb.append(" )");
     
    }

  }

  private boolean isEmitEmptyWithDistinct(IterNode iterNode) {
    if (!(iterNode instanceof IterSeqNode)) {
      return false;
    }
    IterSeqNode iterSeqNode = (IterSeqNode)iterNode;
    if (iterSeqNode.isEmitIterIfEmpty() && iterSeqNode
      .getDistinctChildElem() != null)
    {
      return true;
    }
    return false;
  }

  @Override
  public void emitRecursiveCall(IterNode iterNode, ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {
    // The target context is found from the map element enclosing the recursive call, not from the
    // current context.
    MapElemNode recurringMapElem = (MapElemNode)exprNode.getEnclosingNode();

    // The enclosing context should be the one that created the loop we are
    // calling recursively
    // contextElemToCall is used for for the innerLoopTop call (outer
    // call)
    // FIXME the loop for just getting back to contextElemToCall should
    // have been done earlier, we should have the contextElemToCall in hand.
    // For recursion we manage the search differently
    // This sets contextElemToCall to the target context elem to recur on
    CodeGenContextElem contextElemToCall = context.getContextElemForOutput(recurringMapElem);

    CodeGenContextElem currentContextElem = context.getCurrentContextElem();

    // This basically calls the same function based on it's variable and
    // the variable to be used to continue to recur

    StringBuffer sb = context.getCurrentSb();

    sb.append("(: loop recur call :) ");

    if (_log.isDebugEnabled()) {
      sb.append("fn:trace(");
    }

    if (iterNode instanceof IterFlatToHierarchyNode) {
      IterFlatToHierarchyNode node = (IterFlatToHierarchyNode)iterNode;

      ExprNode levelArg = (ExprNode)exprNode.getArgValue(node.getArgLevelNumber(), userFuncExpr);
      levelArg = (ExprNode)levelArg.getArgValue(0, userFuncExpr);

      sb.append("\nlet ");
      // $remainingNodes holds the items after the current one: position index + 1 onward, since
      // subsequence keeps its start item.
      sb.append(REMAINING_NODES+" := fn:subsequence(");
      String outerLoopvar = XQueryCodeGenStackManager.makeOuterLoopVariable(contextElemToCall._loopVariable);
      sb.append(outerLoopvar);

      sb.append(", ");
      sb.append(context.getCurrentLoopVariableIndex());
      // Subsequence is inclusive!
      sb.append(" + 1)");

      // This makes the filter correct for recursion, but
      //  not the the context
      // Hide the real loop variable during the evaluation of filter,
      //  use the one we are going to use in the filter for
      sb.append("\n return ");
      String saveLoopVar = currentContextElem._loopVariable;
      // The level expression is generated against $findIndex so that it tests each following node.
      // The real loop variable comes back before $levelVariable is appended.
      currentContextElem._loopVariable = FIND_INDEX;
      String loopIndexVar = currentContextElem.getLoopVariableIndex();

      // $endingIndex is the position, within $remainingNodes, of the first following node whose
      // level equals the current level, which ends this subtree.
      sb.append("\n let "+ENDING_INDEX +" := fn:min( ");
      sb.append(
        "\n for " + FIND_INDEX + " at " + loopIndexVar + " in " +
        REMAINING_NODES);
      sb.append("\n where ");
      _exprGen.generateText(sb, levelArg, 12, userFuncExpr, context, gcc);

      currentContextElem._loopVariable = saveLoopVar;
      sb.append(" cast as xs:integer = ");
      sb.append(currentContextElem._levelVariable);

      sb.append("\n return " + loopIndexVar + " (: for :)");
      sb.append("\n ) return (: let :) ");
      String currentLoopVar = currentContextElem._loopVariable;
      sb.append(
        "\n let " + XQueryCodeGenStackManager.makeOuterLoopVariable(currentLoopVar) + " := ");
      sb.append("\n if ("+ENDING_INDEX+")");
      sb.append("\n then");
      sb.append("\n   fn:subsequence(");
      sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(currentLoopVar));
      sb.append(", ");
      sb.append(context.getCurrentLoopVariableIndex());
      // Children are the items between the current one and that sibling. For example, current
      // index 2 and sibling at remaining position 4 give subsequence(outer, 3, 3), which is items
      // 3 to 5. With no sibling, everything after the current item is taken.
      sb.append(" + 1, "+ENDING_INDEX+" - 1)");
      sb.append("\n else");
      sb.append("\n   fn:subsequence(");
      sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(currentLoopVar));

      // Subsequence is inclusive!
      sb.append(", ");
      sb.append(context.getCurrentLoopVariableIndex());
      sb.append(" + 1)");

      sb.append("\n  return (: let :) ");

      // The recursive call is made only when the subtree is non-empty. The else () written further
      // down closes this if.
      sb.append("\n if (fn:count( ");
      sb.append(XQueryCodeGenStackManager.makeOuterLoopVariable(currentLoopVar));
      sb.append(") > 0) \n then ");
    }

    // The arguments are positional. They go in this order: level + 1, the direct loop variable (if
    // any), the top variable, the outer loop variable for recursive type 2, then a loop variable
    // and index pair for each context enclosing the target, innermost first.
    StringBuffer args = new StringBuffer();
    args.append("(");

    // When recurring the supplied loop variable is always 1 higher than
    // the current in the case of the hierarchial structures
    if (currentContextElem._levelVariable != null) {
      args.append(currentContextElem._levelVariable);
      args.append(" + 1");
    }
    if (currentContextElem._directLoopVariable != null) {
      args.append(",");
      args.append(currentContextElem._loopVariable);
    }
    args.append(",");
    args.append(context.getTopVariable());

    // If we're calling the currently active context, supply the outer
    // context
    if (iterNode.getRecursiveType() == IterNode.RECURSIVE_CALL_INNER) {
      args.append(",");
      String outerLoopVar = XQueryCodeGenStackManager.makeOuterLoopVariable(currentContextElem._loopVariable);
      args.append(outerLoopVar);
    }

    // We need the ancestor loop variables and their indexes
    for (CodeGenContextElem lookContextElem = contextElemToCall._enclosingContextElem; lookContextElem != null; lookContextElem = lookContextElem._enclosingContextElem) {
      args.append(",");
      args.append(lookContextElem._loopVariable);
      args.append(",");
      args.append(lookContextElem.getLoopVariableIndex());
    }

    args.append(")");

    // ATTN: We don't necessarily have the context to insert the call
    // if this is a recursive call, the one we want to call is the current
    // function
    // if it's current iteration, then it's the function we recur on

    // We don't use the context for this one because it may not be on the
    // same function

    String funcName;
    // RECURSIVE_CALL calls the target's own function. Any other type calls its inner function,
    // whose name is set in the flat-to-hierarchy branch of emitIterNode.
    if (iterNode.getRecursiveType() == IterNode.RECURSIVE_CALL) {
      funcName = contextElemToCall._funcName;
    } else {
      funcName = contextElemToCall._innerFuncName;
    }

    XQueryCodeGenStackManager.insertCall(context, funcName, currentContextElem, args.toString());

    if (iterNode instanceof IterFlatToHierarchyNode) {
      // This closes the subtree-count if written above for flat-to-hierarchy.
      sb.append("\n else () (: count :) ");
    }

    if (_log.isDebugEnabled()) {
      sb.append(", 'recursive call')");
    }

  }
  
  protected void emitXQueryEndOfStart(StringBuffer sb, MapElemNode inputMapElem, CodeGenContextElem parentContextElem, IterNode iterNode, ExprNode exprNode,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {
    // Filter and sort
    emitFilter(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc, false);
    emitSort(sb, parentContextElem, iterNode, exprNode, userFuncExpr, context, gcc);

    // The parenthesis opened here is closed by generateTextFinishNormal.
    sb.append("\n return (: for :) ");

    sb.append(" (");

    if (_log.isDebugEnabled()) {
      sb.append("if (fn:trace(" + context.getCurrentLoopVariable() + ", 'loop (" + iterNode.getShortName() + ") "
          + context.getCurrentLoopVariable() + ": ')) ");
      XQueryCodeGenContext.emitEmptyThenAndElse(sb);
      sb.append(",");
    }

    // This function only outputs the parentheses
    emitNestedStart(sb, iterNode, exprNode, userFuncExpr, context, gcc);
  }

}
