package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNodeImpl;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenContextElem;
import com.valtano.transform.codegen.CodeGenContextStackManager;
import com.valtano.transform.codegen.xquery.XQueryCodeGenContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns each pushed context element into a local XQuery function. push writes the call into the
 * enclosing element's buffer and opens the declaration, and pop closes it.
 */
public class XqpCodeGenStackManager extends CodeGenBaseNodeImpl
  implements CodeGenContextStackManager
{
  // The trace logging
  private static final Logger _log = LoggerFactory.getLogger(XqpCodeGenStackManager.class);

  /**
   * Names already given to functions, so that each declared name is unique. Key and value are the
   * same string.
   */
  protected Map                _funcNames;

  public static final String   OUTER_SUFFIX       = "__outer";

  // Flags for the output of makeCall
  protected static final int   MAKE_FOR_CALL      = 0x01;

  protected static final int   MAKE_FOR_FUNC      = 0x02;

  protected static final int   MAKE_FOR_TRACE     = 0x04;

  protected static final int   MAKE_FOR_INNER_CALL = 0x08;

  public XqpCodeGenStackManager(BaseTypeNode type)
  {
    super(type);
    _nodeType = "XqpStackManager";
    _funcNames = new HashMap();
  }

  public static void insertCall(
    CodeGenContext context,
    CodeGenContextElem calledContextElem,
    CodeGenContextElem callingContextElem)
  {
    StringBuffer args =
      makeArgs(context, calledContextElem, callingContextElem, MAKE_FOR_CALL);
    insertCall(context, calledContextElem, callingContextElem, args.toString());
  }

  public static void insertCall(
    CodeGenContext context,
    CodeGenContextElem calledContextElem,
    CodeGenContextElem callingContextElem,
    String args)
  {
    insertCall(context, calledContextElem._funcName, callingContextElem, args);
  }

  /**
   * The called element is the calling element itself, and the call targets its _innerFuncName.
   */
  public static void insertCallInner(
    CodeGenContext context,
    CodeGenContextElem callingContextElem)
  {
    StringBuffer args =
      makeArgs(context, callingContextElem, callingContextElem, MAKE_FOR_CALL
        | MAKE_FOR_INNER_CALL);
    insertCall(
      context,
      callingContextElem._innerFuncName,
      callingContextElem,
      args.toString());
  }

  public static void insertCall(
    CodeGenContext context,
    String calledFuncName,
    CodeGenContextElem callingContextElem,
    String args)
  {
    // With no calling element nothing is emitted. Otherwise this writes a line such as
    // "local:name(1,$top)".
    if (callingContextElem != null)
    {
      StringBuffer sb = callingContextElem._sb;

      sb.append("local:");
      sb.append(calledFuncName);
      sb.append(args);
      sb.append("\n");
    }
  }

  // Turn the loop variable into the loop (outer) variable
  // Called when we are on from a function call on an inner node
  // to make a call for something that happens to be "directly"
  // outside the enclosing context (loop). This happens in order sortkeys
  // (at least)
  public static String makeOuterLoopVariable(String loopVariable)
  {
    // For example, "$x" becomes "$x__outer".
    return loopVariable + OUTER_SUFFIX;
  }

  // Returns a list of everything we pass around.
  protected static List getArgList(
    CodeGenContext context,
    CodeGenContextElem contextElem,
    CodeGenContextElem callingContextElem,
    int argType)
  {
    List args = new ArrayList();
    if (contextElem._levelVariable != null)
    {
      // True if this is the first call
      if ((argType & MAKE_FOR_CALL) != 0)
      {
        // At a call site the level starts at the literal "1". In a declaration the level variable
        // name is used.
        args.add("1");
      }
      else
      {
        args.add(contextElem._levelVariable);
      }
    }

    if (contextElem._directLoopVariable != null)
    {
      if ((argType & MAKE_FOR_CALL) != 0)
      {
        // True if this is the first call
        // This is the local iter (within a function) - it should be
        // the loop one
        String arg = contextElem._enclosingContextElem._loopVariable;

        // It is possible that the loop variable that we pass into
        // this call (the loopVariable of the caller) is not visible from the
        // variable in the callee, in the case that the caller has the called
        // node as an ancestor NOT by virtue of the executable chain, but by
        // containment. (Because the context node was specified with a parent
        // selector)
        // So, we have to add the IDREF to the variable

        // Check the parent of the node that was generated - if that is not
        // the caller node, we add an IDREF to it.

        BaseNode parentOfCallee =
          contextElem._inMapElem.getParentBaseNode();
        // When the callee's parent is not the caller's input element but lies below it, the XPath
        // from the caller down to that parent is appended to the argument.
        if (parentOfCallee != contextElem._enclosingContextElem._inMapElem)
        {
          // If this is in the caller, add the IDREF
          if (contextElem._enclosingContextElem._inMapElem
            .isAncestorOf(parentOfCallee))
          {
            arg +=
              context._codeGen.getVisibleXpathToAncestor(
                parentOfCallee,
                contextElem._enclosingContextElem._inMapElem,
                0);
          }
        }

        args.add(arg);
      }
      else
      {
        args.add(contextElem._directLoopVariable);
      }
    }

    // This is the top of XML environment variable
    args.add(context.getTopVariable());

    // This is the inner node that may be used after the order link
    if ((argType & MAKE_FOR_INNER_CALL) != 0)
    {
      args.add(makeOuterLoopVariable(contextElem._loopVariable));
    }

    // The enclosing loop variables - any of these can be referenced
    // by a get or set var.
    contextElem = contextElem._enclosingContextElem;
    while (contextElem != null)
    {
      args.add(contextElem._loopVariable);
      String indexLoopVariable;
      // The index offset is added only at call sites and only for the calling element. For
      // example, index "$i" with offset "1" gives "$i + 1".
      if ((contextElem == callingContextElem)
        && ((argType & (MAKE_FOR_CALL | MAKE_FOR_INNER_CALL)) != 0)
        && (contextElem._loopVariableIndexOffset != null))
      {
        indexLoopVariable =
          contextElem.getLoopVariableIndex()
            + " + " + contextElem._loopVariableIndexOffset;
      }
      else
      {
        indexLoopVariable = contextElem.getLoopVariableIndex();
      }

      args.add(indexLoopVariable);

      contextElem = contextElem._enclosingContextElem;
    }

    return args;
  }

  protected static StringBuffer makeArgs(
    CodeGenContext context,
    CodeGenContextElem contextElem,
    CodeGenContextElem callingContextElem,
    int argType)
  {
    List argList = getArgList(context, contextElem, callingContextElem, argType);

    // Now construct the args string
    StringBuffer args = new StringBuffer();

    int len = argList.size();

    // In trace mode each argument gets its own trace line, numbered from 0, and no parenthesized
    // list is returned.
    if ((argType & MAKE_FOR_TRACE) != 0)
    {
      for (int i = 0; i < len; i++)
      {
        args.append("  if (fn:trace(");
        args.append(argList.get(i));
        args.append(", '  arg #" + i + " " + argList.get(i) + "')) ");
        XQueryCodeGenContext.emitEmptyThenAndElse(args);
        args.append(",\n");
      }

      return args;
    }

    // For example, ["1", "$top"] gives "(1,$top)", and an empty list gives "()".
    args.append("(");

    for (int i = 0; i < len; i++)
    {
      if (i > 0)
      {
        args.append(",");
      }
      args.append(argList.get(i));
    }

    args.append(")");

    return args;
  }

  public StringBuffer createInnerFunction(
    CodeGenContext context,
    CodeGenContextElem contextElem,
    String funcName)
  {
    return createFunction(context, contextElem, funcName, MAKE_FOR_INNER_CALL);
  }

  /**
   * Writes "declare function local:name(params)" followed by "{". The caller appends the body, and
   * createFunctionTrailer closes it with "};". No calling element is passed, so no index offset
   * appears in the parameters.
   */
  public StringBuffer createFunction(
    CodeGenContext context,
    CodeGenContextElem contextElem,
    String funcName,
    int argType)
  {
    StringBuffer args =
      makeArgs(context, contextElem, null, MAKE_FOR_FUNC | argType);

    StringBuffer sb = new StringBuffer();

    sb.append("\n\ndeclare function local:");
    sb.append(funcName);
    sb.append(args.toString());
    sb.append("\n{");

    // Trace to ensure we are getting called
    if (_log.isDebugEnabled())
    {
      sb.append("if (fn:trace(()");
      sb.append(", 'enter " + funcName + "')) ");
      XQueryCodeGenContext.emitEmptyThenAndElse(sb);
      sb.append(",\n");

      sb.append(
        makeArgs(context, contextElem, null, MAKE_FOR_FUNC
          | MAKE_FOR_TRACE
          | argType)
          .toString());
    }

    return sb;
  }

  public void createFunctionTrailer(StringBuffer sb)
  {
    sb.append("\n};\n");
  }

  @Override
  public void push(CodeGenContext context, CodeGenContextElem contextElem)
  {
    // Don't really need the $ but it makes it easier to debug
    String funcName = contextElem._loopVariable.substring(1);
    Object obj;

    // Ensure we don't have the same function twice
    String lookFuncName = funcName;
    int suffix = 0;
    // For example, if "x" and "x_1" are taken, the name becomes "x_2".
    while (true)
    {
      obj = _funcNames.get(lookFuncName);
      if (obj == null)
        break;

      suffix++;
      lookFuncName = funcName + "_" + suffix;
     
    }
    funcName = lookFuncName;
    _funcNames.put(funcName, funcName);
    contextElem._funcName = funcName;
    
    // The call goes into the enclosing element's buffer before this element gets its own buffer.
    insertCall(context, contextElem, contextElem._enclosingContextElem);

    StringBuffer sb = createFunction(context, contextElem, funcName, 0);
    contextElem._sb = sb;
  }

  @Override
  public void pop(CodeGenContext context, CodeGenContextElem contextElem)
  {
    // Only closes the declaration. The buffer stays on the element.
    StringBuffer sb = contextElem._sb;
    createFunctionTrailer(sb);
  }

  @Override
  public void finish(CodeGenContext context)
  {
  }
}
