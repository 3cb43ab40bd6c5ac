package com.valtano.transform.codegen.xqpull;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.codegen.CodeGenBaseNode;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.CodeGenExprNodeImpl;
import com.valtano.transform.codegen.CodeGenMapElemNode;
import com.valtano.transform.codegen.CodeGenMapElemNodeImpl;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.xqpull.ConstructEnd;
import com.valtano.transform.runtime.xqpull.ConstructStart;
import com.valtano.transform.runtime.xqpull.Iterator;
import com.valtano.transform.runtime.xqpull.MergeAfter;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates the body of the iterator function
 */
public class XqpMapElemNode
  extends CodeGenMapElemNodeImpl
  implements CodeGenMapElemNode, XqpStreams
{
    // Logger
    private static final Logger _log = LoggerFactory.getLogger(XqpMapElemNode.class);

  protected boolean _optionalLeaf;
  /**
   * Output stream number
   */
  protected short _outputStream;

  /**
   * Stream for kicking off higher elements
   */
  protected short _kickerStream;

  protected boolean _hasChildMapElems;

  /**
   * Number of outputs
   */
  protected int _outputCount;

  /**
   * Call context after this element's ConstructEnd and subordinate merges, set at the end of
   * generateSubclassAfter.
   */
  protected XqpGenerateCallContext _gcc;

  public XqpMapElemNode(BaseTypeNode obj)
  {
    super(obj);
    _nodeType = "MapElem";
  }

  public short getStream()
  {
    return _outputStream;
  }

  /**
   * Is this an optional leaf node.
   */
  public boolean isOptionalLeaf()
  {
    return _optionalLeaf;
  }

  public void setOptionalLeaf(boolean optionalLeaf)
  {
    _optionalLeaf = optionalLeaf;
  }

  // This gets the output stream of the nearest enclosing map elem node
  static short getEnclosingMapElemInputStream(
    CodeGenContext context,
    MapElemNode me)
  {

    CodeGenBaseNode xme = (CodeGenBaseNode) context._codeGen._mapElemToCg.get(me);
    // Climbs through nodes that are not map elements, such as validators. Gives -1 when me has no
    // code gen node or none of its ancestors is an XqpMapElemNode.
    while((xme != null) && !(xme instanceof XqpMapElemNode))
    {
      xme = (CodeGenBaseNode) xme.getParentBaseNode();
   }

    if (xme != null)
    {
      return ((XqpMapElemNode) xme)._outputStream;
    }

    return -1;
  }

  /**
   * Opens the element on a freshly allocated stream. Elements that do not appear in the document
   * get no stream and pass the context through unchanged.
   */
  protected GenerateCallContext generateSubclassBefore(
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    if (!appearsInDocument(_mapElemNode))
    {
      return gcc;
    }

    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;
    XqpRuntimeContext rcc = (XqpRuntimeContext) context;
    XqpGenerateCallContext enclosingXgcc =
      (XqpGenerateCallContext) context.getCurrentContextElem()._gcc;
    // Allocate an output stream. The subordinate input stream also goes here
    _outputStream = rcc.newStream();
    // The new stream depends on the incoming stream and is itself a kicker, so kickers() lists it
    // ahead of the streams it depends on.
    rcc._dependencies.set(_outputStream, xgcc._outputStream);
    rcc._kickers.set(_outputStream);

    // Find the nearest enclosing object, we must attach our
    // ConstructStart to that
    XqpMapElemNode pm = null;

    for (
       BaseNode  tmp = getParentBaseNode();
       tmp != null;
       tmp = tmp.getParentBaseNode())
    {
      if (tmp instanceof XqpMapElemNode)
      {
        pm = (XqpMapElemNode) tmp;
        // Make sure it's a real parent, not one that is just a visual
        // construct for the map window
        if (pm._mapElemNode.isVisible())
        {
          break;
        }
      }
    }

    boolean onlyEndTuple = false;

    MapElemNode contextMapElem =
      context.getCurrentContextElem()._outMapElem;

    // Kick from the enclosing map element, unless there is none or it
    // is a proper ancestor of the context element; then kick from the
    // enclosing context
    if ((pm != null)
      && (
        // It's not an ancestor of the context element
        !pm._mapElemNode.isAncestorOf(contextMapElem)
          // or it is the grouping node that we are iterating over
          || (pm._mapElemNode == contextMapElem)))
    {
      _kickerStream = pm._outputStream;
    }
    else
    {
      _kickerStream = enclosingXgcc._outputStream;
      onlyEndTuple = true;
    }
    onlyEndTuple = true;

    // See if we have child map elements
    _hasChildMapElems = false;
    // The scan only ever sets the flag, which is why it is cleared just above.
    checkHasChildMapElems(this);

    ConstructStart c =
      new ConstructStart(
        _outputStream,
        _kickerStream,
        _mapElemNode.getNamespaceUri(),
        _mapElemNode.getLocalName(),
        context._codeGen.getElemName(_mapElemNode),
        (_mapElemNode.getElemType() == ElemNode.ELEM_ATTRIBUTE),
        xgcc._code);

    c._onlyEndTuple = onlyEndTuple;

    xgcc =
      new XqpGenerateCallContext(
        rcc,
        xgcc,
        c,
        _outputStream);

    return xgcc;
  }

  /*
   * This determines if this map element has children map elements
   */
  private void checkHasChildMapElems(CodeGenBaseNode node)
  {
    // Stops at the first XqpMapElemNode at any depth. It descends only through other node kinds,
    // never into a child map element.
    int len = node.getChildCount();
    for (int ii = 0; ii < len; ii++)
    {
      CodeGenBaseNode child = (CodeGenBaseNode) node.getChildAt(ii);
      if (child instanceof XqpMapElemNode)
      {
        _hasChildMapElems = true;
        return;
      }
      // Recurse thru validators, etc.
      checkHasChildMapElems(child);
    }
  }

  protected GenerateCallContext generateSubclass(
    CodeGenContext context,
    GenerateCallContext gcc)
  {
    return gcc;
  }

  /**
   * Create the element construction
   */
  protected GenerateCallContext generateSubclassAfter(
    CodeGenContext context,
    GenerateCallContext gcc)
  {

    if (!appearsInDocument(_mapElemNode))
    {
      return gcc;
    }

    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;
    XqpRuntimeContext rcc = (XqpRuntimeContext) context;

    // ConstructEnd writes to the same stream as this element's ConstructStart.
    short consOutput = _outputStream;
    Iterator c =
      new ConstructEnd(
        consOutput,
        _mapElemNode.getNamespaceUri(),
        _mapElemNode.getLocalName(),
        context._codeGen.getElemName(_mapElemNode),
        (_mapElemNode.getElemType() == ElemNode.ELEM_ATTRIBUTE),
        xgcc._code);

    xgcc =
      new XqpGenerateCallContext(
        rcc,
        xgcc,
        c,
        consOutput);

    // Find the nearest visible enclosing map element
    XqpMapElemNode pm = null;

    for (
       BaseNode  tmp = getParentBaseNode();
       tmp != null;
       tmp = tmp.getParentBaseNode())
    {
      if (tmp instanceof XqpMapElemNode)
      {
        pm = (XqpMapElemNode) tmp;
              // Make sure it's a real parent, not one that is just a visual
              // construct for the map window
              if (pm._mapElemNode.isVisible())
              {
           break;
        }
      }
    }

    // Reset before merging. mergeSubordinates uses the count to pick each merge's anchor, and it
    // keeps counting across children flattened through the recursion.
    _outputCount = 0;
    xgcc = (XqpGenerateCallContext) mergeSubordinates(context, consOutput, this, xgcc);
    _gcc = xgcc;

    return xgcc;
  }

  /**
   * Adds one MergeAfter into consOutput per subordinate map element, in child order. A child that
   * does not appear in the document is replaced by its own subordinates.
   */
  protected GenerateCallContext mergeSubordinates(
    CodeGenContext context,
    short consOutput,
    XqpMapElemNode parent,
    GenerateCallContext gcc)
  {
    XqpGenerateCallContext xgcc = (XqpGenerateCallContext) gcc;
    XqpRuntimeContext rcc = (XqpRuntimeContext) context;
    int len = parent.getChildCount();
    for (int ii = 0; ii < len; ii++)
    {
      BaseNode childNode = parent.getChildAt(ii);
      if (childNode instanceof CodeGenExprNodeImpl)
      {
        // An expression wrapper is looked through to its first child only.
        childNode = childNode.getChildAt(0);
      }

      if (!(childNode instanceof XqpMapElemNode))
      {
        // Non-map elem nodes (validators etc.) are not merged
        continue;
      }

      XqpMapElemNode childMapElem = (XqpMapElemNode) childNode;

      // A child that does not appear in the document has no stream of
      // its own, so merge its subordinates directly
      if (!appearsInDocument(childMapElem._mapElemNode))
      {
        xgcc = (XqpGenerateCallContext)
          mergeSubordinates(context, consOutput, childMapElem, xgcc);
        continue;
      }

      // Zero is the first stream newStream hands out, taken by the top level Kick when
      // createTopLevelObjects runs first. A subordinate that still has zero was never given its
      // own stream.
      if (childMapElem._outputStream == 0)
      {
        Util.impossible("Output stream zero for: " + childMapElem);
      }

      // We need to make sure we start at the end, not the construction
      int targetLevel;
      int targetPosition;
      // Example: with three subordinates the merges use level and position (0,0), (1,0), (1,1).
      // The first anchors at this node's end tuple, each later one after the previous
      // subordinate's end tuple.
      if (_outputCount == 0)
      {
        // The first subordinate, we want the end tuple
        // the construct end for this node
        targetLevel = 0;
        targetPosition = 0;
      }
      else
      {
        // After the 1st one, we process all the tuples until we hit the
        // end tuple of the previous subordinate
        targetLevel = 1;
        targetPosition = _outputCount - 1;
      }
      xgcc = new
        XqpGenerateCallContext(
          rcc,
          xgcc,
          new MergeAfter(
            consOutput,
            childMapElem._outputStream,
            targetLevel,
            targetPosition,
            xgcc._code),
        consOutput);

      _outputCount++;
   }

    return xgcc;
  }
}
