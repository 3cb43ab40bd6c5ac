package com.valtano.transform.codegen;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.functions.IterCopyNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterRefCopyNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.struct.ElemNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates code for an iteration.
 * 
 */

public class CodeGenIterNodeImpl extends CodeGenExprNodeImpl implements
    CodeGenIterNode
{
  private static final Logger _log = LoggerFactory
      .getLogger(CodeGenIterNodeImpl.class);

  protected boolean _recursiveCallEmitted;

  public CodeGenIterNodeImpl(BaseTypeNode type)
  {
    super(type);
    _nodeType = "Iter";
  }

  /**
   * The map elem's first expression is taken as its iteration expression. One without a func (an
   * element reference, reported as 115) is its own inner expression.
   */
  protected ExprNode getInnerNestedIterExpr()
  {
    ExprNode iterExprNode = _mapElemNode.getExpr(ElemNode.ITER_EXPR);
    IterNode iterNode = (IterNode) iterExprNode.getFunc();
    return iterNode == null ? iterExprNode : iterNode.getInnerNestedIterExpr(iterExprNode);
  }

  @Override
  public int getRecursiveType()
  {
    // A missing func yields 0
    IterNode node = (IterNode) getInnerNestedIterExpr().getFunc();
    return (node == null) ? 0 : node.getRecursiveType();
  }

  @Override
  public boolean isRecursiveCallEmitted()
  {
    return _recursiveCallEmitted;
  }

  @Override
  public void setRecursiveCallEmitted(boolean b)
  {
    _recursiveCallEmitted = b;
  }

  @Override
  public void generateRecursiveCall(CodeGenContext context,
      GenerateCallContext gcc)
  {
    ExprNode iterExpr = getInnerNestedIterExpr();
    // There is no user func expression for a recursive call, so null is passed.
    context.getCodeGenExpr().emitRecursiveCall((IterNode) iterExpr.getFunc(),
        iterExpr, null, context, gcc);
  }

  @Override
  protected GenerateCallContext generateSubclass(CodeGenContext context,
      GenerateCallContext gcc)
  {
    ExprNode iterExprNode = _mapElemNode.getExpr(ElemNode.ITER_EXPR);

    // Option 0 marks a plain iteration start, as opposed to nested (2) or aggregate (1).
    gcc = generateIterStart(iterExprNode, context, 0, gcc);
    return gcc;
  }

  @Override
  protected GenerateCallContext generateSubclassAfter(CodeGenContext context,
      GenerateCallContext gcc)
  {
    ExprNode iterExprNode = _mapElemNode.getExpr(ElemNode.ITER_EXPR);
    gcc = generateIterEnd(iterExprNode, context, gcc);
    return gcc;
  }

  /**
   * Static so it can be used for shared generated code.
   */
  public static GenerateCallContext generateIterStart(ExprNode iterExprNode,
      CodeGenContext context, int options, GenerateCallContext gcc)
  {
    iterExprNode.checkNeedsAttention(context._codeGen._results);

    IterNode iterNode = (IterNode) iterExprNode.getFunc();
    // With no func, report 115 and push no context. generateIterEnd also checks iterNode for null,
    // so it skips the pop and the stack stays balanced.
    if (iterNode == null)
    {
      ExecutionStatusInternal es = context.getResults();
      StatusItemImpl re = es.addItem(4, 115);
      re.setSide(2);
      // Really should never use getEnclosingNode
      re.addNode(iterExprNode.getParentBaseNode());
      return gcc;
    }

    ExprNode effectiveIterExprNode = iterExprNode;
    if (iterNode instanceof IterCopyNode)
    {
      effectiveIterExprNode = ((IterCopyNode) iterNode)
          .getReferencedIterExpr(iterExprNode, context.getResults());
    }
    // An IterCopyNode whose referenced iteration does not resolve pushes nothing; generateIterEnd
    // skips the pop for the same reason.
    if (effectiveIterExprNode == null)
    {
      _log.debug("no effective iter expr for: " + iterExprNode);
      return gcc;
    }

    boolean isIterRefCopy = iterNode instanceof IterRefCopyNode;
    if (isIterRefCopy)
    {
      // An iter ref copy skips the missing-iteration check in push.
      options |= CodeGenContext.ITER_BYPASS_ITER_CHECK;
    }

    MapElemNode inputMapElem = iterNode.getMapElem(effectiveIterExprNode, null);

    // Remember the iteration expr for this map element in our
    // context so we can reference it under an "if occurs at least once
    // test".
    MapElemNode encNode = (MapElemNode) effectiveIterExprNode
        .getEnclosingNode();
    // Every push here must be matched by the pop in generateIterEnd, which pops only when the
    // effective expr, gcc and iterNode are all non-null.
    context.push(effectiveIterExprNode, encNode, context._codeGen
        .getElemName(encNode), inputMapElem, options);
    
    if (isIterRefCopy)
    {
      // This allows us to find iter Copy node that caused this nested
      // iter start
      context._currentElem._iterRef = iterExprNode;
    }

    // Generate the code to get the input element for this iteration
    gcc = context.getCodeGenExpr().generateText(context.getCurrentSb(),
        effectiveIterExprNode, 0, null, context, gcc);

    return gcc;
  }

  public static GenerateCallContext generateIterEnd(ExprNode iterExprNode,
      CodeGenContext context, GenerateCallContext gcc)
  {
    IterNode iterNode = (IterNode) iterExprNode.getFunc();

    ExprNode effectiveIterExprNode = iterExprNode;
    if (iterNode instanceof IterCopyNode)
    {
      effectiveIterExprNode = ((IterCopyNode) iterNode)
          .getReferencedIterExpr(iterExprNode, context.getResults());
    }
    // Do not put anything in here that would generate into the output,
    // since this iteration's end can be after the tail of the map. For
    // example, a namespace or other tail function that happens later.
    // do not call gcc.genFinish() here!

    if ((effectiveIterExprNode != null) && (gcc != null) && (iterNode != null))
    {
      gcc = context.getCodeGenExpr().generateTextFinish(context.getCurrentSb(),
          effectiveIterExprNode, 0, null, context, gcc);
      // The pop comes after the finish text so that text is still generated within this
      // iteration's context.
      context.pop();
    }
    return gcc;
  }
}
