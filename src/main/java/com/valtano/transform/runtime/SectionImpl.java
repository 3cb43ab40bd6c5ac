/*
 * Holds one section's identifier, source line and column, position and status items. It writes
 * them out through an ImportExportContext and renders them as indented text. The StatusSection
 * constructor copies every value from a status section; the Locator constructor takes only the
 * identifier and the source location. The import methods do nothing, and the tree and repository
 * accessors return null, zero or false.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.base.ImportExportObject;
import com.valtano.base.ReposDelegate;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.talend.transform.runtime.common.ExecutionStatusReport;
import org.talend.transform.runtime.common.StatusItem;
import org.talend.transform.runtime.common.StatusSection;
import org.xml.sax.Locator;

public class SectionImpl implements SectionInternal, ImportExportObject
{
  protected String                _identifier;
  protected int                   _position;
  protected int                   _columnNumber;
  protected int                   _lineNumber;
  /**
   * Only the StatusSection constructor sets this list and _position; the Locator constructor
   * leaves them null and 0.
   */
  protected List<StatusItem>      _statusItems;
  protected MajorSectionInternal  _enclosingSection;

  // Names in importexport

  public static final String      IDENTIFIER    = "identifier";
  public static final String      POSITION      = "position";
  public static final String      LINE_NUMBER   = "lineNumber";
  public static final String      COLUMN_NUMBER = "columnNumber";
  public static final String      STATUS_ITEMS  = "statusItems";

  public SectionImpl(
                     String identifier,
                     Locator locator)
  {
    _identifier = identifier;
    // Line and column are read once, so later moves of the locator do not change this section.
    _lineNumber = locator.getLineNumber();
    _columnNumber = locator.getColumnNumber();
  }

  public SectionImpl(StatusSection x12Section)
  {
    // The status section is passed as both the identifier source and the Locator, so all location
    // values come from one object.
    this(x12Section.getIdentifier(), x12Section);
    _position = x12Section.getPosition();
    _statusItems = x12Section.getStatusItems();
  }

  public int getId()
  {
    return 0;
  }

  public void setId(int id)
  {
  }

  public String getIdentifier()
  {
    return _identifier;
  }

  public int getPosition()
  {
    return _position;
  }

  public int getColumnNumber()
  {
    return _columnNumber;
  }

  public int getLineNumber()
  {
    return _lineNumber;
  }

  public List<StatusItem> getStatusItems()
  {
    return _statusItems;
  }

  @Override
  public MajorSectionInternal getEnclosingSection()
  {
    return _enclosingSection;
  }

  public BaseNode cloneTree(int options)
  {
    return null;
  }

  @Override
  public void doExport(ImportExportContext context) throws IOException
  {
    // These context flags are set before any value is written, so they apply to every export call
    // below.
    context.setExportAsCopy(true);
    context.setMakeFirstCharUppercase(true);
    context.exportString(_identifier, IDENTIFIER);

    // Zero values are left out of the export
    if (_position != 0)
    {
      // The number is written as decimal text, for example position 12 becomes "12".
      context.exportString(Integer.toString(_position), POSITION);
    }

    if (_lineNumber != 0)
    {
      context.exportString(Integer.toString(_lineNumber), LINE_NUMBER);
    }

    if (_columnNumber != 0)
    {
      context.exportString(Integer.toString(_columnNumber), COLUMN_NUMBER);
    }

    // The status items are exported last, after the scalar values.
    context.exportList(_statusItems, STATUS_ITEMS);
  }

  @Override
  public void doImportObjects(ImportExportContext context) throws IOException
  {

  }

  @Override
  public void doImportProperties(ImportExportContext context) throws IOException
  {
  }

  public void doImportEnd(ImportExportContext context) throws IOException
  {

  }

  @Override
  public String toString()
  {
    // Rendering starts at depth 0, so the top section gets no indent.
    StringBuffer b = new StringBuffer();
    appendSection(b, 0);
    return b.toString();
  }

  protected void appendSection(
                               StringBuffer b,
                               int depth)
  {
    // Depth 2 indents the header by 4 spaces, while its status items below get depth*3 = 6.
    if (depth > 0)
    {
      b.append(Util.indent(depth * 2));
    }

    b.append(_identifier);
    if (_lineNumber != 0 || _columnNumber != 0)
    {
      b.append(" " + _lineNumber + "/" + _columnNumber);
    }
    // The subclass hook runs before the line separator, so its text stays on the header line.
    appendSectionSubclass(b, depth);
    b.append(Util.getLineSep());

    ExecutionStatusReport.printItems(depth * 3, _statusItems, b);

  }

  /**
   * Empty by default; overriding classes append extra header text here.
   */
  protected void appendSectionSubclass(
                                       StringBuffer b,
                                       int depth)
  {

  }

  public ImportExportObject getAllChildAtIE(int index)
  {
    return null;
  }

  public ImportExportObject getChildAtIE(int index)
  {
    return null;
  }

  public int getAllChildCount()
  {
    return 0;
  }

  public int getChildCount()
  {
    return 0;
  }

  public String getName()
  {
    return null;
  }

  public boolean isIgnoreSetDirty()
  {
    return false;
  }

  public boolean isReposNode()
  {
    return false;
  }

  public void endIgnoreSetDirty(boolean prevIgnore)
  {
  }

  public boolean startIgnoreSetDirty()
  {
    return false;
  }

  public BaseTypeNode getBaseTypeNode(ImportExportContext context)
  {
    return null;
  }

  public IProject getProjectNode()
  {
    return null;
  }

  public ReposDelegate getReposDelegate()
  {
    return null;
  }
}
