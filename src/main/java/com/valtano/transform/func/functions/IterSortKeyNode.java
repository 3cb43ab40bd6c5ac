/*
 * Defines a sort key function node for loops, with an ascending flag. The flag is written and read
 * through a versioned export/import in which this node's version and property come before the
 * superclass data.
 */
package com.valtano.transform.func.functions;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.codegen.UseIterCodeGen;
import com.valtano.transform.func.FuncNodeImpl;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IterSortKeyNode extends FuncNodeImpl implements UseIterCodeGen
{

  @SuppressWarnings("unused")
  private static final Logger _log = LoggerFactory
      .getLogger(IterSortKeyNode.class);

  public static final String ASCENDING = "ascending";

  protected boolean _ascending;

  public IterSortKeyNode(BaseTypeNode rep)
  {
    super(rep);
    setVarArgType(268435456);
    // Uses the same return type as the other loop functions from IterNode.
    setReturnType(IterNode.ITER_RETURN_TYPE);
    setRequiresArg(true);
  }

  public boolean isAscending()
  {
    return _ascending;
  }

  public void setAscending(boolean ascending)
  {
    _ascending = ascending;
  }

  private static final int CURRENT_VERSION = 1;

  @Override
  public void doExport(ImportExportContext context) throws IOException
  {
    int version = CURRENT_VERSION;
    // Export order is version, then ascending, then superclass data; import must read in the same
    // order.
    context.exportVersion(NodeTypeNumbers.FUNC_ITERSORTKEYNODE, version);

    if (version >= 1)
    {
      context.exportPropBoolean(_ascending, ASCENDING);
    }
    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context) throws IOException
  {
    // The version read here guards each property, so a property added later should bump
    // CURRENT_VERSION and be read only when version is at least that number.
    int version = context.importVersion(NodeTypeNumbers.FUNC_ITERSORTKEYNODE, CURRENT_VERSION);

    if (version >= 1)
    {
      _ascending = context.importPropBoolean(ASCENDING);
    }
    super.doImportProperties(context);
  }

}
