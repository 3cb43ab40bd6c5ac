/*
 * Builds pull-runtime structures for iteration function nodes in the XQuery pull code generator,
 * mostly sequence loops. For a sequence iteration, emitIterNode calls emitLoopIn to wrap the
 * current call context in a Child reader over the enclosing loop's output stream. It then
 * allocates a new stream in the shared XqpRuntimeContext, records that the new stream depends on
 * the Child's stream, and wraps a For in a further call context. That For context becomes the
 * current context element's _gcc, so the loop body is generated inside it. Some other node kinds
 * and index requests only record a result item and return the context they were given.
 */
package com.valtano.transform.codegen.xqpull;

import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenGenExpr;
import com.valtano.transform.codegen.CodeGenGenFuncIterImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.codegen.xquery.XQueryCodeGenContext;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.ConstNode;
import com.valtano.transform.func.functions.IterFixedNode;
import com.valtano.transform.func.functions.IterFlatToHierarchyNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterRecursiveNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.func.functions.IterSortKeyNode;
import com.valtano.transform.func.functions.IterVariableNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.xqpull.Child;
import com.valtano.transform.runtime.xqpull.For;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XqpCodeGenFuncIter extends CodeGenGenFuncIterImpl
{
  // The trace logging
  private static final Logger _log = LoggerFactory.getLogger(XqpCodeGenFuncIter.class);

  public XqpCodeGenFuncIter(XqpCodeGenExpr exprGen)
  {
    super(exprGen);
  }

  @Override
  public CodeGenGenExpr getGenFunc()
  {
    // Non-iteration functions are handed back to the expression generator's own function
    // generator.
    return _exprGen.getGenFunc();
  }

  @Override
  public CodeGenGenExpr getGenFuncIter()
  {
    // This object generates iteration functions itself, so it returns itself.
    return this;
  }

  /**
   * The finish of the text must happen first.
   * 
   */
  @Override
  public GenerateCallContext generateTextFinish(
    StringBuffer sb,
    ExprNode exprNode,
    int type,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    // The function of exprNode must be an IterNode, or this cast throws ClassCastException.
    IterNode iterNode = (IterNode) exprNode.getFunc();

    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;

    if (_log.isDebugEnabled())
    {
      _log.debug("getXQueryTextFinish: " + this);
    }

    // Do the trailer for the iteration
    if (iterNode instanceof IterSeqNode)
    {
      XqpGenerateCallContext xgccEnclosing =
        (XqpGenerateCallContext) context.getCurrentContextElem()._gcc;
      // Walk up to the enclosing For
      XqpGenerateCallContext parent = (XqpGenerateCallContext) xgccEnclosing._parent;

      while (true)
      {
        if (parent == null)
          break;
        if (parent.getCode() instanceof For)
          break;

        parent = (XqpGenerateCallContext) parent._parent;
      }
    }
    else
    {
      if (iterNode instanceof IterFlatToHierarchyNode)
      {
        Util.implementmeDie();
      }
      else
      {
        if (iterNode instanceof IterFixedNode)
        {
          Util.implementmeDie();
        }
      }
    }

    // Returns the context it was given; xgcc is the same object as gcc, only cast.
    return xgcc;
  }

  @Override
  protected GenerateCallContext emitIterVariableNode(
    StringBuffer sb,
    ExprNode exprNode,
    int type,
    ExprNode userFuncExpr,
    CodeGenContextElem ce,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    IterVariableNode node = (IterVariableNode) exprNode.getFunc();

    // Check the argument that has the info (the ones that don't are not
    // implemented anyway)
    Util.implementmeDie();

    ExprNode argExpr =
      (ExprNode) exprNode.getArgValue(node.getArgConst(), userFuncExpr);

    // If there are any other args it is just a constant and we don't
    // care about it
    if (argExpr.getArgCount(userFuncExpr) > 0)
    {
      // The first arg will tell us what kind of variable it is
      argExpr = (ExprNode) argExpr.getArgValue(0, userFuncExpr);

      if (argExpr.getFunc() instanceof ConstNode)
      {
        Util.implementmeDie();
      }
      else
      {
        // These are not implemented
        StatusItemImpl re = context.getResults().addItem(4, 1204);
        re.addNode(argExpr.getEnclosingNode());
      }
    }

    return gcc;
  }

  @Override
  protected GenerateCallContext emitIterIndexNode(
    StringBuffer sb,
    ExprNode exprNode,
    int type,
    ExprNode userFuncExpr,
    CodeGenContextElem ce,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    IterIndexNode iterFuncNode = (IterIndexNode) exprNode.getFunc();

    switch (iterFuncNode.getIndexType())
    {
      case IterIndexNode.INDEX_INPUT :

        Util.implementmeDie();
        break;

      // The output index is not generated; a result item carrying this text is recorded, and the
      // context comes back unchanged.
      case IterIndexNode.INDEX_OUTPUT :
        // Can't do this one yet
        StatusItemInternal si =
          context.getResults().addItem(4, 19);
        si.setText("Getting the loop output index is not yet supported.");
        break;

      default :

        // The index type must be one of the two constants above; any other value is reported as
        // impossible.
        Util.impossible("Invalid index type: " + iterFuncNode);
        break;
    }

    return gcc;
  }

  @Override
  protected GenerateCallContext emitIterSortKeyNode(
    StringBuffer sb,
    ExprNode exprNode,
    int type,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    // The single arg is the input value
    ExprNode childNode = (ExprNode) exprNode.getArgValue(0, userFuncExpr);
    // When no sort key argument is present, nothing is appended and the context is returned as is.
    if (childNode == null)
    {
      // Sort key missing
      return gcc;
    }

    // Generates the sort key expression into sb with the iteration return type; the context it
    // returns replaces gcc for the rest of this method.
    gcc =
      _exprGen.generateText(
        sb,
        childNode,
        IterNode.ITER_RETURN_TYPE,
        userFuncExpr,
        context,
        gcc);

    IterSortKeyNode sortKeyNode = (IterSortKeyNode) exprNode.getFunc();
    Util.implementmeDie();

    if (!sortKeyNode.isAscending())
    {
      sb.append(" descending");
    }

    return gcc;
  }

  @Override
  protected GenerateCallContext emitIterFilterSingleIndexNode(
    StringBuffer sb,
    ExprNode exprNode,
    int type,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    Util.implementmeDie();

    return gcc;
  }

  @Override
  protected GenerateCallContext emitIterFilterIsValidNode(
    StringBuffer sb,
    ExprNode exprNode,
    int type,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    Util.implementmeDie();

    return gcc;
  }

  @Override
  protected GenerateCallContext emitIterNode(
    StringBuffer sb,
    ExprNode exprNode,
    int type,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    IterNode iterNode = (IterNode) exprNode.getFunc();

    if (iterNode instanceof IterFixedNode)
    {
      Util.implementmeDie();
      return gcc;
    }

    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;
    // The code-generation context must be the pull runtime context, because it owns stream
    // allocation and the dependency and kicker sets.
    XqpRuntimeContext rcc = (XqpRuntimeContext) context;

    // Since this is the input map
    MapElemNode inputMapElem = iterNode.getMapElem(exprNode, userFuncExpr);
    // With no input map element there is no loop to build, so the caller's context is returned
    // without any Child or For.
    if (inputMapElem == null)
    {
      // Output is constant, no input
      return gcc;
    }

    // Find what the enclosing loop is
    // If this map is for a top level func, or this map is the mapped port of
    // the func, this may be null
    CodeGenContextElem parentContextElem =
      context.getParentContextElem(exprNode, userFuncExpr, iterNode);

    // This flag is set before the node-kind branches, so recursive and flat-to-hierarchy nodes
    // also mark the current context element.
    context.getCurrentContextElem()._usesIndexVariable = true;

    // In all cases the expression is in the inner loop part of the test
    iterNode.setOuterIfEmitted(false);

    if (parentContextElem != null)
    {
      // Ancestor setup happens only when an enclosing context element exists.
      parentContextElem.setupAncestor(iterNode, inputMapElem);
    }

    if (iterNode instanceof IterSeqNode)
    {
      if (inputMapElem == null)
      {
        // Output is constant, no input
        return gcc;
      }

      // emitLoopIn returns a context wrapping a Child that reads elements named after
      // inputMapElem; its output stream is the enclosing stream.
      gcc =
        emitLoopIn(
          sb,
          parentContextElem,
          inputMapElem,
          exprNode,
          userFuncExpr,
          context,
          gcc);

      xgcc = (XqpGenerateCallContext) gcc;

      // The Child's stream is saved here because xgcc is replaced below and the For context needs
      // it as its input stream.
      short inputStream = xgcc._outputStream;

      // Each sequence loop gets a fresh stream from the runtime context.
      short newStream = rcc.newStream();
      // Records that the new loop stream depends on the Child's stream. For example, if the Child
      // reads stream 2 and newStream is 3, then dependency 3 points to 2.
      rcc._dependencies.set(newStream, xgcc._outputStream);
      // The new loop stream is also marked in the runtime context's kicker set.
      rcc._kickers.set(newStream);
      // The For reads from the Child's stream and writes newStream, and its parent context is the
      // Child context. This gives the chain For, then Child, then the original gcc.
      xgcc =
        new XqpGenerateCallContext(
          rcc,
          xgcc,
          new For(newStream, xgcc._outputStream, xgcc._code),
          newStream);

      // This stream is only done when the xgcc pops off
      // the for will do that (this is the new element)
      xgcc._inputStream = inputStream;

      // The stuff *inside* the loop is contained here
      context.getCurrentContextElem()._gcc = xgcc;

      // Emits optional trace text for loop entry; at this point the For context is already
      // current.
      emitXQueryEndOfStart(
        sb,
        inputMapElem,
        parentContextElem,
        iterNode,
        exprNode,
        userFuncExpr,
        context,
        xgcc);
      // Returns the For context, so whatever the caller generates next for this iteration nests
      // inside the loop.
      return xgcc;
    }
    else
    {
      if (iterNode instanceof IterRecursiveNode)
      {
        Util.implementmeDie();
        return gcc;
      }
      else
      {
        if (iterNode instanceof IterFlatToHierarchyNode)
        {
          Util.implementmeDie();
          return gcc;
        }
        else
        {
          // Unknown type
          Util.impossible("Unknown type of iter func: " + exprNode.getFunc());
        }
      }
    }

    return null;
  }

  protected GenerateCallContext emitLoopIn(
    StringBuffer sb,
    CodeGenContextElem parentContextElem,
    MapElemNode inputMapElem,
    ExprNode exprNode,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    // Both casts require the pull-specific context types; any other implementation throws
    // ClassCastException.
    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;
    XqpRuntimeContext rcc = (XqpRuntimeContext) context;

    getLoopInText(
      parentContextElem,
      inputMapElem,
      exprNode,
      userFuncExpr,
      context);

    // Without an enclosing context element, the Child reads the caller's own output stream.
    // Otherwise it reads the stream of the parent element's stored context, which is the enclosing
    // loop's context.
    XqpGenerateCallContext enclosingXgcc = xgcc;
    if (parentContextElem != null)
    {
      enclosingXgcc = (XqpGenerateCallContext) parentContextElem._gcc;
    }

    // No new stream is allocated here: the Child context reuses the enclosing output stream as its
    // own output.
    xgcc =
      new XqpGenerateCallContext(
        rcc,
        xgcc,
        new Child(
          enclosingXgcc._outputStream,
          inputMapElem.getName(),
          (short) 1,
          xgcc._code),
        enclosingXgcc._outputStream);

    // The returned context's parent is the caller's context, not enclosingXgcc, even when a parent
    // element supplied the stream.
    return xgcc;
  }

  protected void emitXQueryEndOfStart(
    StringBuffer sb,
    MapElemNode inputMapElem,
    CodeGenContextElem parentContextElem,
    IterNode iterNode,
    ExprNode exprNode,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    // Trace text is emitted only while debug logging is enabled, so the generated XQuery differs
    // between logging levels.
    if (_log.isDebugEnabled())
    {
      // For loop variable $x and a node whose short name is seq, this appends "if (fn:trace($x,
      // 'loop (seq) $x: ')) ".
      sb.append(
        "if (fn:trace("
          + context.getCurrentLoopVariable()
          + ", 'loop ("
          + iterNode.getShortName()
          + ") "
          + context.getCurrentLoopVariable()
          + ": ')) ");
      XQueryCodeGenContext.emitEmptyThenAndElse(sb);
      // The trailing comma lets the loop body that follows continue the same XQuery sequence after
      // the trace expression.
      sb.append(",");
    }
  }

  /**
   * No recursive call is emitted for this runtime; the method deliberately has no effect.
   */
  @Override
  public void emitRecursiveCall(
    IterNode iterNode,
    ExprNode exprNode,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
  }

  @Override
  protected GenerateCallContext maybeEmitOutputIndexUpdate(
    StringBuffer sb,
    ExprNode exprNode,
    ExprNode userFuncExpr,
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    // Returns null rather than the passed context, so no output-index update context is produced
    // here.
    return null;
  }

}
