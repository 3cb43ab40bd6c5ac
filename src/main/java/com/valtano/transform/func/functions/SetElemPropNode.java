/*
 * Defines a function node that, when executed, evaluates its Value argument to a number and stores
 * it on the execution engine as the current element's byte offset, byte size or iteration count.
 * The _property field decides which of the three is set. That field defaults to byte offset and is
 * exposed for editing through a single bean descriptor. The same field drives the display label,
 * which is looked up in a table of description and code pairs.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PropertySupport;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;
import com.valtano.transform.runtime.internal.ExecuteContext;

import java.beans.PropertyDescriptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Set the various values of the current input element
 */
public class SetElemPropNode extends FuncNodeImpl
{
   private static final Logger _log            = LoggerFactory.getLogger(SetElemPropNode.class);

   public static final String  PROPERTY        = "property";

   /**
    * Codes start at 1 and run consecutively, which the display lookup relies on to compute table
    * positions.
    */
   public static final int     PROP_BYTE_OFFSET = 1;
   public static final int     PROP_BYTE_SIZE  = 2;
   public static final int     PROP_ITER_COUNT = 3;

   protected int               _property;

   public static final String  ARG_ELEMENT     = "Element";

   /** The value to set */
   public static final String  ARG_VALUE       = "Value";

   /**
    * Hold the argument positions 0 and 1, matching the order in which the constructor creates the
    * Element and Value args. Because they are static, they are shared by every instance and
    * rewritten by each constructor call.
    */
   protected static int        _argProperty;
   protected static int        _argValue;

   /**
    * Entries alternate between description and code, so the description for code n sits at index
    * (n - 1) * 2.
    */
   public static final Object[] PROPERTY_DESCRIPTIONS =
   { Messages.SetElemPropNode_ByteOffset, PROP_BYTE_OFFSET,
         Messages.SetElemPropNode_ByteSize, PROP_BYTE_SIZE,
         Messages.SetElemPropNode_IterCount, PROP_ITER_COUNT, };

   // ___________________________________________________________

   public SetElemPropNode()
   {
      this(null);
   }

   public SetElemPropNode(BaseTypeNode parent)
   {
      super(parent);
      setReturnType(0);
      setName("SetElementProperty");
      setHelpId("func_setelemprop");
      _variableArgs = false;

      FuncArgNode funcArg = FuncArgNode.createArg(this, ARG_ELEMENT,
            268435456, false, true);
      funcArg.setAllowedMapElems(ExprNode.ELEM_ANY);
      funcArg.setConsiderInDefaultCalculation(false);
      _argProperty = 0;

      FuncArgNode.createArg(this, ARG_VALUE, 104, false, false);
      _argValue = 1;

      _property = PROP_BYTE_OFFSET;
   }

   // ___________________________________________________________

   public int getArgProperty()
   {
      return _argProperty;
   }

   // ___________________________________________________________

   public int getValueProperty()
   {
      return _argValue;
   }

   // ___________________________________________________________

   public int getProperty()
   {
      return _property;
   }

   // ___________________________________________________________

   public void setProperty(int property)
   {
      _property = property;
   }

   // _____________________________________________________________________________

   public Object execute(int valueType, ExprNode exprNode, ExprNode userFuncExpr, ExecuteContext context)
   {
      // We need to figure out the value, then set it

      ExprNode childNode = (ExprNode) exprNode.getArgValue(_argValue, userFuncExpr);
      // The evaluated child result is cast to Number, so a result of any other type throws
      // ClassCastException here.
      Number value = (Number) childNode.execute(12, userFuncExpr, context);

      // A code other than the three constants matches no case, so nothing is set on the engine.
      switch (_property)
      {
      case PROP_BYTE_OFFSET:
         // intValue truncates toward zero, so a value of 4.9 sets an offset of 4. The same applies
         // to size and count.
         context.getExecutionEngine().setOffset(value.intValue());
         break;

      case PROP_BYTE_SIZE:
         context.getExecutionEngine().setCurrentElemSize(value.intValue());
         break;

      case PROP_ITER_COUNT:
         context.getExecutionEngine().setCurrentElemCount(value.intValue());
         break;
      }
      // Always returns null, because the node acts only through its side effect on the engine.
      return null;
   }

   // _____________________________________________________________________________

   public String exprTreeDisplayString(ExprNode exprNode)
   {
      StringBuffer buf = new StringBuffer(getName());
      buf.append(" [");
      // For code 3 the index is (3 - 1) * 2 = 4, which is the iteration-count description. Codes
      // are expected to lie between 1 and 3, since any other code falls outside the six-entry
      // table.
      buf.append(PROPERTY_DESCRIPTIONS[(_property - 1) * 2]);
      buf.append("]");

      return (buf.toString());
   }

   // ___________________________________________________________

   protected PropertyDescriptor[] setupPropDescriptors()
   {
      PropertyDescriptor[] pd =
      { PropertySupport.createPropertyDescriptor(
            getClass(),
            PROPERTY,
            new Object[]
            {
                  "shortDescription",
                  Messages.SetElemPropNode_PropertyToSet,
                  "displayName",
                  Messages.SetElemPropNode_Property }) };

      return PropertySupport.combinePds(pd, super.setupPropDescriptors());
   }
}
