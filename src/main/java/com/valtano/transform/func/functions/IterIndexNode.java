/*
 * Defines the loop index function node. It has one argument naming the looping output element, an
 * index-type property that chooses input or output indexing, and a looping-element string, all
 * editable as bean properties. The index type is stored as an int and turned back into its label
 * through the paired enum table when the expression tree is displayed. It is marked for iteration
 * code generation.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.util.Util;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterIndexNode extends FuncNodeImpl implements UseIterCodeGen
{

  @SuppressWarnings("unused")
  private static final Logger _log = LoggerFactory
      .getLogger(IterIndexNode.class);

  public static final String INDEXTYPE = "indexType";
  public static final int ARG_INDEXTYPE = 0;

  public static final int INDEX_INPUT = 0;
  public static final int INDEX_OUTPUT = 1;

  protected int _indexType;
  protected String _loopingElem;
  public static final String LOOPING = "loopingElem";

  /**
   * Alternating label then Integer value, so even slots hold labels and odd slots hold values;
   * getIndexTypeString relies on this layout.
   */
  public static Object INDEXTYPE_ENUM[] = new Object[] {
      Messages.IterIndexNode_IndexInput, INDEX_INPUT,
      Messages.IterIndexNode_IndexOuptut, INDEX_OUTPUT };

  public IterIndexNode()
  {
    this(null);
  }

  public IterIndexNode(BaseTypeNode rep)
  {
    super(rep);
    setName("LoopIndex");
    setHelpId("func_iterindex");
    setReturnType(12);
    FuncArgNode.createArg(this, "Looping Output Element", 268435456);
    // The argument created just above is child 0; it may reference any map element and is left out
    // of the default calculation.
    FuncArgNode arg = (FuncArgNode)getChildAt(0);
    arg.setAllowedMapElems(ExprNode.ELEM_ANY);
    arg.setConsiderInDefaultCalculation(false);
  }

  public int getIndexType()
  {
    return _indexType;
  }

  public void setIndexType(int indexType)
  {
    _indexType = indexType;
  }

  public String getIndexTypeString()
  {
    // Steps two slots at a time over label/value pairs; with _indexType 1 the first pair (value 0)
    // is skipped and the second pair's label is returned.
    for (int i = 0; i < INDEXTYPE_ENUM.length; i += 2)
    {
      if (((Integer)INDEXTYPE_ENUM[i + 1]).intValue() == _indexType)
        return (String)INDEXTYPE_ENUM[i];
    }
    // Reached only when _indexType matches no value in the table; after this call the method falls
    // through to return null.
    Util.impossible("Index type string for: " + _indexType + " not found");
    return null;
  }

  @Override
  protected PropertyDescriptor[] setupPropDescriptors()
  {
    PropertyDescriptor[] pd = new PropertyDescriptor[] {
        PropertySupport.createPropertyDescriptor(getClass(), INDEXTYPE,
          "displayName", Messages.IterIndexNode_IndexType, "indexType",
          Boolean.valueOf(true)),
        PropertySupport.createPropertyDescriptor(getClass(), LOOPING,
          "displayName", Messages.IterIndexNode_IndexParent, "loopingElem",
          Boolean.valueOf(true)) };
    // The two local descriptors come first, followed by those inherited from the superclass.
    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  @Override
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    return getName() + " (" + getIndexTypeString() + ")";
  }

  public String getLoopingElem()
  {
    return _loopingElem;
  }

  public void setLoopingElem(String loopingElem)
  {
    _loopingElem = loopingElem;
  }

}
