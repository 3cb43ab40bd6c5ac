/*
 * Defines the RightAlign function node, which takes a string input and a maxLength argument and
 * returns a string. Its maxLength and initialized properties are edited through property
 * descriptors, and initialized decides whether the tree label shows the length. Export writes a
 * versioned header for this node type and the initialized flag before delegating to the
 * superclass, and import reads them in that same order.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertySupport;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNodeImpl;

import java.beans.PropertyDescriptor;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This right-aligns the specified string within maxLength.
 */
public class RightAlignNode
    extends FuncNodeImpl
{
  private static final Logger _log                             = LoggerFactory
                                                                   .getLogger(RightAlignNode.class);

  public static final String  MAXLENGTH                        = "maxLength";

  public static final String  INITIALIZED                      = "initialized";

  public static final int     MAXLENGTH_DEFAULTVALUE           = 10;

  /**
   * Version written into the export header; import reads the initialized flag only from data
   * written at version 1 or later.
   */
  private static final int    CURRENT_VERSION                  = 1;

  // If "true", the value for maxLength has been specified.
  protected boolean           _initialized                     = false;

  // the maximum length of the output string
  protected int               _maxLength;

  /**
   * This is the only constructor, so callers must supply impl, which may be null.
   */
  public RightAlignNode(BaseTypeNode impl)
  {
    super(impl);

    setReturnType(2);
    setName("RightAlign");
    setHelpId("func_rightalign");

    // Use the same type for the vararg args
    setVarArgType(2);

    FuncArgNode.createArg(this, "Input Value", 2);
    // The maxLength argument uses type code 12, accepts any map element kind and is excluded from
    // the default calculation.
    FuncArgNode funcArg = FuncArgNode.createArg(this, MAXLENGTH,
        12, false, true);
    funcArg.setAllowedMapElems(ExprNode.ELEM_ANY);
    funcArg.setConsiderInDefaultCalculation(false);      
  }

  /**
   * Sets only the length, which stays 0 until set; the label shows it only once initialized is
   * also true.
   */
  public void setMaxLength(int size)
  {
    _maxLength = size;
  }

  public int getMaxLength()
  {
    return _maxLength;
  }

  public void setInitialized(boolean initialized)
  {
    _initialized = initialized;
  }

  public boolean isInitialized()
  {
    return _initialized;
  }

  @Override
  protected PropertyDescriptor[] setupPropDescriptors()
  {
    // The initialized property uses its own constant as its display name instead of a localized
    // text.
    PropertyDescriptor[] pd = {
        PropertySupport.createPropertyDescriptor(this.getClass(), MAXLENGTH,
            new Object[] { "shortDescription",
                Messages.RightAlignNode_MaxLengthDesc, "displayName",
                Messages.RightAlignNode_MaxLength }),
        PropertySupport.createPropertyDescriptor(this.getClass(), INITIALIZED,
            new Object[] { "displayName", INITIALIZED, })

    };

    return PropertySupport.combinePds(pd, super.setupPropDescriptors());
  }

  @Override
  public String exprTreeDisplayString(ExprNode exprNode)
  {
    StringBuffer buf = new StringBuffer(getName());

    // For example, with initialized true and maxLength 20 the label is "RightAlign ( " followed by
    // RightAlignNode_MaxLength, ": 20" and " )". When initialized is false the label is the bare
    // name, even if a length was set.
    if (_initialized)
    {
      buf.append(" ( ");
      buf.append(Messages.RightAlignNode_MaxLength + ": " + _maxLength);
      buf.append(" )");
    }

    return buf.toString();
  }

  @Override
  public void doExport(ImportExportContext context) throws IOException
  {
    // Because CURRENT_VERSION is 1, the flag is always written, after the version header and
    // before the superclass's data.
    context.exportVersion(NodeTypeNumbers.FUNC_RIGHTALIGNNODE, CURRENT_VERSION);

    if (CURRENT_VERSION >= 1)
      context.exportPropBoolean(_initialized, INITIALIZED);

    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context) throws IOException
  {
    // Reads must mirror doExport's order. Data at version 0 carries no flag and leaves
    // _initialized at its current value, which is false for a new node.
    int version = context.importVersion(NodeTypeNumbers.FUNC_RIGHTALIGNNODE,
        CURRENT_VERSION);

    if (version >= 1)
      _initialized = context.importPropBoolean(INITIALIZED);

    super.doImportProperties(context);
  }
}
