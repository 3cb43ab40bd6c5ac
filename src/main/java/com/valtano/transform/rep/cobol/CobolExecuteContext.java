package com.valtano.transform.rep.cobol;

import com.valtano.base.BaseNode;
import com.valtano.transform.TypeConverter;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.internal.ExecuteContext;
import com.valtano.transform.runtime.internal.ExecuteContextImpl;
import com.valtano.transform.runtime.internal.ExecutionEngine;
import com.valtano.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * Context for evaluating a COBOL expression (such as a condition on the values of a record)
 * outside a map run. It is its own execution engine: the references of the expression get the
 * values set here for their elements, by identifying path, converted from text to the type
 * asked for.
 */
public class CobolExecuteContext
    extends ExecuteContextImpl
    implements ExecutionEngine
{
  /** The elements the expression refers to, with their values (null: none). */
  private final Map<String, String> _values = new HashMap<String, String>();

  private int _offset;

  public CobolExecuteContext()
  {
    super(null);
    _execEngine = this;
  }

  /**
   * Registers every element the expression refers to, with its default value.
   */
  public void addElemValues(ExprNode exprNode)
  {
    addElemValues((BaseNode) exprNode);
  }

  private void addElemValues(BaseNode node)
  {
    if (node instanceof ExprRefCommonNode) {
      ExprHolderNode ref = ((ExprRefCommonNode) node).getReferencedNode();
      if (ref != null) {
        _values.put(ref.getIdentifyingPath(),
            ref instanceof RuntimeElemNode ? ((RuntimeElemNode) ref).getDefaultValue() : null);
      }
    }
    for (int i = 0; i < node.getReadOnlyChildCount(); i++) {
      addElemValues(node.getReadOnlyChildAt(i));
    }
  }

  /**
   * Sets the value of an element the expression refers to; other elements are ignored.
   */
  public void setExprValueIfNeeded(RuntimeElemNode elem, String value)
  {
    String path = elem.getIdentifyingPath();
    if (_values.containsKey(path)) {
      _values.put(path, value);
    }
  }

  @Override
  public Object getElemData(int type, String elemPath)
  {
    return convert(2, 0, _values.get(elemPath), type);
  }

  @Override
  public int getElemOffset(String elemPath)
  {
    // No input is read here, so no element has an offset
    return -1;
  }

  @Override
  public Object convert(int inputType, int inputFormat, Object input, int outputType)
  {
    return TypeConverter.convert(inputType, inputFormat, input, outputType);
  }

  @Override
  public void emitOutput(ExecuteContext execContext)
  {
    Util.impossible("A COBOL expression context has no output");
  }

  @Override
  public void setCurrentElemSize(int size)
  {
    // Nothing is laid out here
  }

  @Override
  public void setCurrentElemCount(int count)
  {
    // Nothing is laid out here
  }

  @Override
  public void setOffset(int offset)
  {
    _offset = offset;
  }

  @Override
  public int getOffset()
  {
    return _offset;
  }
}
