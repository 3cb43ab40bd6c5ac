package com.valtano.transform.codegen;

import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.functions.IterContextNestedNode;
import com.valtano.transform.func.functions.IterFilterIsValidNode;
import com.valtano.transform.func.functions.IterFilterSingleIndexNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterSortKeyNode;
import com.valtano.transform.func.functions.IterVariableNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.MapOrStructRuntimeInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class contains routines that can generate code (usually as a
 * derivation).
 * 
 */
public abstract class CodeGenGenFuncIterImpl implements CodeGenGenExpr,
    CodeGenGenFuncIter
{
  private static final Logger _log = LoggerFactory
      .getLogger(CodeGenGenFuncIterImpl.class);

  protected CodeGenGenExpr    _exprGen;

  protected static final boolean START = true;

  public CodeGenGenFuncIterImpl(CodeGenGenExpr exprGen)
  {
    _exprGen = exprGen;

  }

  /**
   * Resolves the map elem named by the first argument. If the reference does not resolve, it
   * records status 4/23 and returns null. An argument of another shape fails with a
   * ClassCastException.
   */
  static MapElemNode getIterIndexMapElem(ExprNode exprNode,
      ExprNode userFuncExpr, CodeGen codegen)
  {
    // We assume that the argument is a reference to the mapElem in
    // indexof and is therefore an ExprFuncArg of an expr map elem ref
    ExprMapElemRefNode elemExpr = (ExprMapElemRefNode) ((ExprFuncArgNode) exprNode
        .getArgValue(0, userFuncExpr)).getChildAt(0);

    MapElemNode childMapElem = (MapElemNode) elemExpr
        .getReferencedNodeResolveEnclosing();

    if (childMapElem == null)
    {
      StatusItemImpl re = codegen.getResults().addItem(4, 23);
      re.addNode(elemExpr);
      re.addNode(101, elemExpr.getEnclosingNode());
      return null;
    }
    return childMapElem;
  }

  /**
   * Dispatches on the func type. An IterVariableNode is only reached inside the IterIndexNode
   * branch, so it is handled here only when it is also an IterIndexNode.
   */
  @Override
  public GenerateCallContext generateText(StringBuffer sb, ExprNode exprNode,
      int type, ExprNode userFuncExpr, CodeGenContext context,
      GenerateCallContext gcc)
  {
    FuncNode funcNode = exprNode.getFunc();
    if (funcNode instanceof IterNode)
    {
      return emitIterNode(sb, exprNode, type, userFuncExpr, context, gcc);
    }
    if (funcNode instanceof IterIndexNode)
    {
      // Get context elem to use
      CodeGenContextElem ce = null;

      // We assume that the argument is a reference to the mapElem in
      // indexof and is therefore an ExprFuncArg of an expr map elem ref
      ExprMapElemRefNode elemExpr = (ExprMapElemRefNode) ((ExprFuncArgNode) exprNode
          .getArgValue(0, userFuncExpr)).getChildAt(0);
      // This re-resolves the same argument as elemExpr. The helper has already reported the
      // failure, so a null result just returns.
      MapElemNode childMapElem = getIterIndexMapElem(exprNode, userFuncExpr,
          context.getCodeGen());
      if (childMapElem == null)
      {
        return gcc;
      }

      // If there is a handle, that is used to identify the reference
      if (elemExpr.getRefHandle() != null)
      {
        // Look for current iter that uses this handle
        ExprNode iterExpr = childMapElem.findExprWithHandle(elemExpr
            .getRefHandle());
        // No expression under the map elem carries this handle, so report 1201 and emit nothing.
        if (iterExpr == null)
        {
          StatusItemImpl re = context.getResults().addItem(4, 1201);
          re.setText(NLS.bind(Messages.CodeGenGenFuncIterImpl_Handle,
              elemExpr.getRefHandle()));
          re.addNode(childMapElem);
          re.addNode(101, elemExpr.getEnclosingNode());
          return gcc;
        }

        // Now get the context for this handled expression
        ce = context.getContextElemForExpr(iterExpr);
        // The handled expression exists but no context element is active for it, so report 1203.
        if (ce == null)
        {
          StatusItemImpl re = context.getResults().addItem(4, 1203);
          re.addNode(exprNode);
          re.addNode(104, childMapElem);
          re.addNode(101, elemExpr.getEnclosingNode());
          re.setText(NLS.bind(Messages.CodeGenGenFuncIterImpl_Handle,
              elemExpr.getRefHandle()));
          return gcc;
        }
      }
      else
      {
        // Get the context of the current iteration of the specific map elem
        ce = context.getContextElemForOutput(childMapElem);
        // Without a handle, the index refers to the current output iteration of the map elem. None
        // is active here.
        if (ce == null)
        {
          StatusItemImpl re = context.getResults().addItem(4, 1202);
          re.addNode(childMapElem);
          re.addNode(101, elemExpr.getEnclosingNode());
          return gcc;
        }
      }

      if (funcNode instanceof IterVariableNode)
      {
        return emitIterVariableNode(sb, exprNode, type, userFuncExpr, ce,
            context, gcc);
      }
      return emitIterIndexNode(sb, exprNode, type, userFuncExpr, ce, context,
          gcc);
    }
    if (funcNode instanceof IterFilterSingleIndexNode)
    {
      return emitIterFilterSingleIndexNode(sb, exprNode, type, userFuncExpr,
          context, gcc);
    }
    if (funcNode instanceof IterFilterIsValidNode)
    {
      return emitIterFilterIsValidNode(sb, exprNode, type, userFuncExpr,
          context, gcc);
    }
    if (funcNode instanceof IterSortKeyNode)
    {
      return emitIterSortKeyNode(sb, exprNode, type, userFuncExpr, context, gcc);
    }
    // An unknown func type ends up here, and the caller gets null rather than gcc.
    Util.impossible("XQuery code gen on undefined func: " + exprNode);
    return null;
  }

  protected abstract GenerateCallContext maybeEmitOutputIndexUpdate(
      StringBuffer sb, ExprNode exprNode, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc);

  protected abstract GenerateCallContext emitIterNode(StringBuffer sb,
      ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc);

  protected abstract GenerateCallContext emitIterVariableNode(StringBuffer sb,
      ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContextElem ce, CodeGenContext context, GenerateCallContext gcc);

  protected abstract GenerateCallContext emitIterIndexNode(
      StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContextElem ce, CodeGenContext context, GenerateCallContext gcc);

  protected abstract GenerateCallContext emitIterSortKeyNode(
      StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc);

  protected abstract GenerateCallContext emitIterFilterSingleIndexNode(
      StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc);

  protected abstract GenerateCallContext emitIterFilterIsValidNode(
      StringBuffer sb, ExprNode exprNode, int type, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc);

  /**
   * Returns the first argument of the nested-context expr, or that expr itself when it has no
   * arguments, or null when there is none.
   */
  protected ExprNode determineNestedIterFromIter(IterNode iterNode,
      ExprNode exprNode, ExprNode userFuncExpr)
  {
    // Determine if we need to generate start for a nested iteration
    ExprNode nestedIterExpr = iterNode.findIterContextExpr(exprNode,
        userFuncExpr, IterContextNestedNode.class);
    // The actual expression we need is one level down from this
    if ((nestedIterExpr != null) && (nestedIterExpr.getArgCount(userFuncExpr) > 0))
    {
      nestedIterExpr = (ExprNode) nestedIterExpr.getArgValue(0, userFuncExpr);
    }
    return nestedIterExpr;
  }

  /**
   * Walks outward from the current context element until it reaches the first non-nested element.
   * With start true, the first element holding an _iterRef gives the nested iter of that ref. With
   * start false, the first nested element holding one gives the ref itself.
   */
  protected ExprNode determineNestedIter(IterNode iterNode,
      ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context,
      boolean start)
  {
    ExprNode nestedIterExpr = determineNestedIterFromIter(iterNode, exprNode,
        userFuncExpr);
    if (nestedIterExpr == null)
    {
      // Determine if we're in an iteration that had a nested call
      // through an if statement (a regular function call)
      CodeGenContextElem ce = context._currentElem;
      while (ce != null)
      {
        if (start && (ce._iterRef != null))
        {
          // We were called as the result of an iter start
          // need to find the right iter in the nested expression
          iterNode = (IterNode) ce._iterRef.getFunc();
          nestedIterExpr = determineNestedIterFromIter(iterNode, ce._iterRef,
              userFuncExpr);
          return nestedIterExpr;
        }
        // We're being called as the result of an iterRefCopy
        // so we need to start the nested iteration
        else if (ce._nested && (ce._iterRef != null))
        {
          nestedIterExpr = ce._iterRef;
          // Cleared so that the finish for this iter ref is generated only once; a later finish
          // call walks past it.
          ce._iterRef = null;
          return nestedIterExpr;
        }
        else
        {
          // No further iterations of interest
          if (!ce._nested)
          {
            // A non-nested element ends the search, so nothing farther out is considered.
            break;
          }
        }
        ce = ce._enclosingContextElem;
      }
    }
    return nestedIterExpr;
  }

  protected GenerateCallContext emitNestedStart(StringBuffer sb,
      IterNode iterNode, ExprNode exprNode, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    // Determine if we need to generate start for a nested iteration
    ExprNode nestedIterExpr = determineNestedIter(iterNode, exprNode, userFuncExpr,
        context, true);
    // Option 2 marks the start as nested. Only when no nested iteration applies is the output
    // index update emitted.
    if (nestedIterExpr != null)
    {
      if (_log.isDebugEnabled())
      {
        _log.debug("nested iter start: " + nestedIterExpr);
      }
      // Generate the iter start instructions - this particular
      // expression will continue its output
      CodeGenIterNodeImpl.generateIterStart(nestedIterExpr, context, CodeGenContext.ITER_NESTED, gcc);
    }
    else
    {
      // No nested iteration was found, so emit code
      // to update the output node's index if needed.
      maybeEmitOutputIndexUpdate(sb, exprNode, userFuncExpr, context, gcc);
    }
    return gcc;
  }

  protected GenerateCallContext emitNestedFinish(StringBuffer sb,
      IterNode iterNode, ExprNode exprNode, ExprNode userFuncExpr,
      CodeGenContext context, GenerateCallContext gcc)
  {
    // Determine if we need to generate end for a nested iteration
    ExprNode nestedIterExpr = determineNestedIter(iterNode, exprNode, userFuncExpr,
        context, false);
    // Unlike the start, a finish with no nested iteration emits nothing.
    if (nestedIterExpr != null)
    {
      if (_log.isDebugEnabled())
      {
        _log.debug("nested iter end: " + nestedIterExpr);
      }
      // Generate the iter end instructions
      CodeGenIterNodeImpl.generateIterEnd(nestedIterExpr, context, gcc);
    }
    return gcc;
  }

  /**
   * 
   * This routine uses the visible flag rather than the required node flag.
   */
  protected String getLoopInText(CodeGenContextElem parentContextElem,
      MapElemNode inputMapElem, ExprNode exprNode, ExprNode userFuncExpr,
      CodeGenContext context)
  {
    // This may be because we need to apply an enclosing funct
    if (context.getCurrentContextElem()._replacementInVariable != null)
    {
      // A replacement variable bypasses all path building and the visibility checks below.
      return context.getCurrentContextElem()._replacementInVariable;
    }
    StringBuffer sb = new StringBuffer();
    IterNode iterNode = (IterNode) exprNode.getFunc();

    // Move past any synthetic nodes to find the context node on which
    // our loop var must reference
    CodeGenContextElem enclosingContextElem = parentContextElem;
    // Skips elements that already emitted a qualified descendant check; their loop variable is not
    // the one to reference.
    while ((enclosingContextElem != null)
        && enclosingContextElem._nonVisibleEmittedQualifiedElemCheck)
    {
      enclosingContextElem = enclosingContextElem._enclosingContextElem;
    }

    sb.append(context.getEnclosingLoopVariable(iterNode, inputMapElem,
        enclosingContextElem));

    if (_log.isDebugEnabled())
    {
      _log.debug("emitLoopIn: parentContext: " + parentContextElem);
    }

    // If the parent is not visible, and this leaf is not below it
    // just use the parent context loop variables
    if ((parentContextElem != null) &&

        !parentContextElem._inMapElem.isVisible() &&

        // And this isn't a synthetic node
        !parentContextElem._nonVisibleEmittedQualifiedElemCheck &&

        // and the input is the current input node of the parent
        (parentContextElem._inMapElem == inputMapElem.getParentBaseNode()))
    {

      // This synthetic node has its own loop variable, just use that
      // for the iteration without any further tests
      _log
          .debug(NLS
              .bind(
                  Messages.CodeGenGenFuncIterImpl_7,
                  "using only parent loop var"));
      // Only the enclosing loop variable is returned, with no path, index or star.
      return sb.toString();
    }

    // If the input is not visible, check that the group can be
    // iterated without ambiguity
    if (!inputMapElem.isVisible())
    {
      // An invisible group is accepted if it is empty, has group type 2, or has group type 1 with
      // at most one existing visible child. A first child with occurMin 1 ends the count early, so
      // [A visible min 1, B visible] is ok, but [A visible min 0, B visible] is not.
      boolean ok = false;

      // Empty groups are ok
      if (inputMapElem.getChildCount() == 0)
      {
        ok = true;
      }
      else if (inputMapElem.getGroupType() == ElemNode.GROUP_SEQUENCE)
      {
        // If there is exactly one thing in a choice, it can be
        // simplified anyway
        if (inputMapElem.getChildCount() == 1)
        {
          ok = true;
        }
        else
        {
          // Then, okay if there is only one with occurMin == 1,
          // all others come after it.
          int visCount = 0;
          int len = inputMapElem.getChildCount();
          for (int i = 0; i < len; i++)
          {
            MapElemNode me = (MapElemNode) inputMapElem.getChildAt(i);
            if (me.isStructElemExists() && me.isVisible())
            {
              visCount++;
              // Make sure this is the first child
              if ((i == 0) && (me.getOccurMinTimes() == 1))
              {
                break;
              }
            }
            if (visCount > 1)
            {
              break;
            }
          }
          if (visCount <= 1)
          {
            ok = true;
          }
        }
      }
      else if (inputMapElem.getGroupType() == ElemNode.GROUP_CHOICE)
      {
        // Always ok for all, either emits all or not at all
        ok = true;
      }
      if (!ok)
      {
        // Reports 208 but still returns the loop variable text built so far.
        StatusItemImpl re = context.getResults().addItem(4, 208);
        re.addNode(exprNode.getEnclosingNode());
        re.addNode(104, inputMapElem);
        return sb.toString();
      }
    }

    boolean emitStar = false;
    if (!inputMapElem.appearsInDocument()
        || (inputMapElem.getElemType() == ElemNode.ELEM_ANY_NAME))
    {
      if (inputMapElem.isRoot())
      {
        sb.append("/*");
        return sb.toString();
      }
      emitStar = true;
    }

    // Convert attr or synthetic node to its parent
    // since without another node, there is no Xpath
    // reference that qualifies this uniquely

    if ((inputMapElem.getElemType() == ElemNode.ELEM_ANY)
        || (inputMapElem.getElemType() == ElemNode.ELEM_ANY_NAME))
    {
      // Element types 6 and 7 are replaced by their parent before the ancestor lookup and the
      // xpath.
      inputMapElem = (MapElemNode) inputMapElem.getParentBaseNode();
    }

    MapElemNode ancestor = getAncestor(parentContextElem, inputMapElem);

    // If we are already just right there, no need for
    // any updates to the path
    if (inputMapElem != ancestor)
    {
      // We want at least one visible node in the xpath for output
      sb.append(context._codeGen.getVisibleXpathToAncestor(inputMapElem,
          ancestor, 2));
    }

    // Count the sibling elems for index to get the index "correct",
    // only if there was more than one, otherwise won't have
    // any effect

    // only if this elem is guaranteed to be emitted
    // (if not, the index within the input is useless)

    if ((inputMapElem.getNodeNameIndex() > 1) && inputMapElem.isVisible())
    {
      // "index" used here will be the filtered index, we have no way
      // to tell what the unfiltered index is so we can't easily apply
      // that

      // Determine if we have a qualified enough keep index nodes
      // around
      int index = inputMapElem.getNodeNameIndex();
      // A negative value means no index is remembered, so a positional filter is used instead. For
      // example, nodeNameIndex 3 gives "[position() >= 3]".
      int qualIndex = context._codeGen._mapRuntime.getRememberedNodeIndex(
          MapOrStructRuntimeInternal.RN_QUALIFIED_ELEMS, inputMapElem);
      if (qualIndex < 0)
      {
        sb.append("[position() >= ");
        sb.append(index);
        sb.append("]");
      }
    }

    if (emitStar)
    {
      // This handles the case of an empty synthetic elem that does not
      // appear in the document when we're iterating over the element and
      // its child could have attributes and such. We want to make sure at
      // least one of its children has be produced - if indirectly. This
      // is relieved by the following test
      if (!inputMapElem.appearsInDocument() && (inputMapElem.getChildCount() > 0))
      {
        // Check to see if a descendent is qualified, which means that
        // some descendant is produced, and our qualification of that
        // descendant will be sufficient for our unnecessary node
        // (we make an assumption that if one child is produced all are,
        // which is probably true)
        MapElemNode firstChild = (MapElemNode) inputMapElem.getChildAt(0);
        int qualIndex = context._codeGen._mapRuntime.getRememberedNodeIndex(
            MapOrStructRuntimeInternal.RN_QUALIFIED_ELEMS, firstChild);
        if (qualIndex >= 0)
        {
          // Must emit the descendant qualified name
          sb.append(context._codeGen.getVisibleXpathToAncestor(firstChild,
              inputMapElem, 2));
          // The descendant qualified name is all qualification we
          // need - don't try to index further
          context._currentElem._nonVisibleEmittedQualifiedElemCheck = true;
          emitStar = false;
        }
      }
      if (emitStar)
      {
        sb.append("/*");
      }
    }
    return sb.toString();
  }

  /**
   * Returns the nearest _ancestor up the enclosing chain that contains inputMapElem. It returns
   * null at the end of the chain, or at the first element whose _ancestor is null, even if
   * elements farther out have one.
   */
  private MapElemNode getAncestor(CodeGenContextElem parentContextElem,
      MapElemNode inputMapElem)
  {
    if ((parentContextElem == null) || (parentContextElem._ancestor == null))
    {
      return null;
    }
    if (parentContextElem._ancestor.isAncestorOf(inputMapElem))
    {
      return parentContextElem._ancestor;
    }
    return getAncestor(parentContextElem._enclosingContextElem, inputMapElem);
  }

  /**
   * Option 1 is the same bit that generateIterStart sets for an iter ref copy.
   */
  @Override
  public GenerateCallContext genAgIterText(StringBuffer sb, ExprNode iterExpr,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("genAgIterText: " + iterExpr + " " + iterExpr.getEnclosingNode());
    }
    // Generate the iter start instructions - this particular
    // expression will take the place of an array indexing conversion
    CodeGenIterNodeImpl.generateIterStart(iterExpr, context, CodeGenContext.ITER_BYPASS_ITER_CHECK, gcc);
    return gcc;
  }

  /**
   * The matching end for genAgIterText. It emits no text of its own.
   */
  @Override
  public void genAgIterTextFinish(StringBuffer sb, ExprNode iterExpr,
      ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc)
  {
    CodeGenIterNodeImpl.generateIterEnd(iterExpr, context, gcc);
  }

  public abstract void emitRecursiveCall(IterNode iterNode, ExprNode exprNode, ExprNode userFuncExpr, CodeGenContext context, GenerateCallContext gcc);  

}
