/*
 * Holds the CSV settings of a representation and turns them into a CsvConfiguration for the CSV
 * SAX reader and writer adapters, builds the header line, and saves and restores the settings.
 * getReader and getWriter both take their schema from the root element and their settings from
 * getConfiguration, choosing a locator reader or a show-sample writer when a document is shown.
 * doExport and doImportProperties must handle the properties in the same order, with a version
 * record first and the superclass's part last.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NamespaceHolder;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.csv.CsvRepConfigProvider;
import com.valtano.transform.rep.csv.CsvRepNode;
import com.valtano.transform.rep.csv.CsvSaxReaderAdapter;
import com.valtano.transform.rep.csv.CsvSaxReaderLocator;
import com.valtano.transform.rep.csv.CsvSaxWriterAdapter;
import com.valtano.transform.rep.csv.CsvSaxWriterAdapterShowSampleNotOnRoot;
import com.valtano.transform.rep.delimited.CsvStructReader;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.HasRowSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.util.Properties;

import org.apache.avro.Schema;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvQuoteMode;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Rep runtime for CSV files: one record per line, one value per column of the row element. The
 * delimiter and the quote, escape and comment characters are stored escaped (e.g. "\t").
 */
public class CsvRepRuntimeImpl extends AdapterRepRuntimeImpl implements RepRuntime, HasRowSupport
{
  /**
   * Written by doExport and checked by doImportProperties.
   */
  private static final int CURRENT_VERSION = 1;

  // The first line is a header: it is not read as a record
  private boolean _skipHeaderReading = true;
  /**
   * When set, getOutputCSVHeader returns null.
   */
  private boolean _skipHeaderWriting;
  /**
   * Column names in the header become the default header (or "Col") followed by the column number.
   */
  private boolean _generateDefaultHeader;
  private String  _defaultHeader;
  /**
   * Stored escaped; unescaped whenever it is used.
   */
  private String  _delimiter = ",";
  private String  _quoteCharacter = "\"";
  /**
   * A CsvQuoteMode code, turned back into the mode by getConfiguration.
   */
  private int     _quoteMode = CsvQuoteMode.MINIMAL.getCode();
  private String  _commentStartCharacter;
  private String  _escapeCharacter;
  private boolean _ignoreSurroundingSpaces;
  private boolean _ignoreEmptyLines = true;
  /**
   * Chooses the record separator in getNewLineToUse; _newLine is used only for the user-specified
   * type.
   */
  private int     _newLineType = CsvRepNode.DEFAULT_NEW_LINE_TYPE;
  private String  _newLine;
  private boolean _trim;
  private boolean _addOsdtTerminator;

  public CsvRepRuntimeImpl(BaseTypeNode type)
  {
    super(type);
    // The type node holds the CSV rep type as a child type.
    setRepType((RepTypeNode) type.findType(NodeTypeNumbers.REP_CSV));
  }

  @Override
  public String getNamespaceUri()
  {
    return CsvRepNode.REP_NAMESPACE_CSV;
  }

  @Override
  public boolean isNeedsRootElem()
  {
    // A CSV document always needs a root element.
    return true;
  }

  public boolean isSkipHeaderReading() { return _skipHeaderReading; }

  public void setSkipHeaderReading(boolean skipHeaderReading) { _skipHeaderReading = skipHeaderReading; }

  public boolean isSkipHeaderWriting() { return _skipHeaderWriting; }

  public void setSkipHeaderWriting(boolean skipHeaderWriting) { _skipHeaderWriting = skipHeaderWriting; }

  /** The lines before the first record: the header line, when it is skipped. */
  public int getNumRowsSkip() { return _skipHeaderReading ? 1 : 0; }

  public boolean isGenerateDefaultHeader() { return _generateDefaultHeader; }

  public void setGenerateDefaultHeader(boolean generateDefaultHeader) { _generateDefaultHeader = generateDefaultHeader; }

  public String getDefaultHeader() { return _defaultHeader; }

  public void setDefaultHeader(String defaultHeader) { _defaultHeader = defaultHeader; }

  public String getDelimiter() { return _delimiter; }

  public void setDelimiter(String delimiter) { _delimiter = delimiter; }

  public String getQuoteCharacter() { return _quoteCharacter; }

  public void setQuoteCharacter(String quoteCharacter) { _quoteCharacter = quoteCharacter; }

  /** A CsvQuoteMode code. */
  public int getQuoteMode() { return _quoteMode; }

  /**
   * Takes a CsvQuoteMode code, not the mode itself.
   */
  public void setQuoteMode(int quoteMode) { _quoteMode = quoteMode; }

  public String getCommentStartCharacter() { return _commentStartCharacter; }

  public void setCommentStartCharacter(String commentStartCharacter) { _commentStartCharacter = commentStartCharacter; }

  public String getEscapeCharacter() { return _escapeCharacter; }

  public void setEscapeCharacter(String escapeCharacter) { _escapeCharacter = escapeCharacter; }

  public boolean isIgnoreSurroundingSpaces() { return _ignoreSurroundingSpaces; }

  public void setIgnoreSurroundingSpaces(boolean ignoreSurroundingSpaces) { _ignoreSurroundingSpaces = ignoreSurroundingSpaces; }

  public boolean isIgnoreEmptyLines() { return _ignoreEmptyLines; }

  public void setIgnoreEmptyLines(boolean ignoreEmptyLines) { _ignoreEmptyLines = ignoreEmptyLines; }

  /** One of the CsvRepNode.NEW_LINE_*_TYPE codes, the ordinal of NewLineType. */
  public int getNewLineType() { return _newLineType; }

  public void setNewLineType(int newLineType) { _newLineType = newLineType; }

  public String getNewLine() { return _newLine; }

  public void setNewLine(String newLine) { _newLine = newLine; }

  public boolean isTrim() { return _trim; }

  public void setTrim(boolean trim) { _trim = trim; }

  /** Whether a CSV import adds the terminator record to the row of the structure. */
  public boolean isAddOsdtTerminator() { return _addOsdtTerminator; }

  public void setAddOsdtTerminator(boolean addOsdtTerminator) { _addOsdtTerminator = addOsdtTerminator; }

  /**
   * The newline of the newline type: 0 platform, 1 the user-specified newline (unescaped), 2 CRLF,
   * 3 LF, 4 CR.
   */
  public String getNewLineToUse()
  {
    switch (_newLineType)
    {
      case CsvRepNode.NEW_LINE_PLATFORM_TYPE :
        return System.getProperty("line.separator");
      case CsvRepNode.NEW_LINE_SPECIFIED_TYPE :
        // The stored newline is escaped, so "\r\n" written as text becomes the real characters.
        return Util.unescapeNewline(_newLine);
      case CsvRepNode.NEW_LINE_WINDOWS_TYPE :
        return "\r\n";
      case CsvRepNode.NEW_LINE_UNIX_TYPE :
        return "\n";
      case CsvRepNode.NEW_LINE_MAC_TYPE :
        return "\r";
      default :
        Util.impossible("Invalid newline type: " + _newLineType);
        return null;
    }
  }

  /**
   * The newline type of a record separator: null is the platform type, CRLF, LF and CR their own,
   * anything else the user-specified type.
   */
  public int getNewLineType(String newLine)
  {
    // The reverse of getNewLineToUse for fixed separators: "\n" gives the Unix type, "\r\n" the
    // Windows type.
    if (newLine == null)
    {
      return CsvRepNode.NEW_LINE_PLATFORM_TYPE;
    }
    switch (newLine)
    {
      case "\r\n" :
        return CsvRepNode.NEW_LINE_WINDOWS_TYPE;
      case "\n" :
        return CsvRepNode.NEW_LINE_UNIX_TYPE;
      case "\r" :
        return CsvRepNode.NEW_LINE_MAC_TYPE;
      default :
        return CsvRepNode.NEW_LINE_SPECIFIED_TYPE;
    }
  }

  /**
   * The header line written for the output structure of a map, or for a structure: the names of
   * the row's columns (or the generated names) joined by the delimiter. Null when no header is
   * written or there is no structure.
   */
  public String getOutputCSVHeader(NamespaceHolder holder)
  {
    // A map supplies its output structure; a structure is used itself; anything else has no
    // header.
    StructNode struct = holder instanceof MapNode ? ((MapNode) holder).getOutputStruct()
        : holder instanceof StructNode ? (StructNode) holder : null;
    if (_skipHeaderWriting || struct == null || struct.getRootElem() == null)
    {
      return null;
    }
    // The columns are the children of the row element, or of the root when there is no row
    // element.
    ElemNode row = struct.getRowElem() != null ? struct.getRowElem() : struct.getRootElem();
    StringBuilder header = new StringBuilder();
    // col counts only written columns, so the terminator element neither adds a delimiter nor
    // shifts the numbers.
    for (int i = 0, col = 0; i < row.getChildCount(); i++)
    {
      String name = ((ElemNode) row.getChildAt(i)).getName();
      if (CsvStructReader.TERMINATOR.equals(name))
      {
        continue;
      }
      // A delimiter goes before every column but the first.
      if (col++ > 0)
      {
        header.append(Util.unescape(_delimiter));
      }
      // col is already incremented, so numbering starts at 1: with an empty default header and
      // delimiter "\t", three columns give "Col1", a tab, "Col2", a tab and "Col3".
      header.append(_generateDefaultHeader ? (StringUtils.isEmpty(_defaultHeader) ? "Col" : _defaultHeader) + col : name);
    }
    return header.toString();
  }

  /**
   * The reader and writer settings; the characters unescaped, the quote mode from its code.
   */
  public CsvConfiguration getConfiguration()
  {
    // The literal arguments are fixed for every configuration; the newline comes from the newline
    // type and the encoding from the runtime or its default.
    return new CsvConfiguration(_skipHeaderReading, _skipHeaderWriting, _generateDefaultHeader, _defaultHeader,
        Util.unescape(_delimiter), toChar(_quoteCharacter), CsvQuoteMode.getQuoteMode(_quoteMode), true,
        toChar(_commentStartCharacter), toChar(_escapeCharacter), _ignoreEmptyLines, _ignoreSurroundingSpaces,
        getNewLineToUse(), null, _trim, false, false, false, getEncodingOrDefault());
  }

  private static Character toChar(String s)
  {
    // Empty or absent means no character; an escaped "\t" becomes the tab character.
    return s == null || s.isEmpty() ? null : Util.unescape(s).charAt(0);
  }

  @Override
  public XMLReader getReader(ExecutionStatusInternal results, MapExecutionContextInternal ec,
    IoRuntime ioRuntime, RuntimeElemNode rootElem) throws SAXException
  {
    try
    {
      // The record element and the read schema both come from the root element, before the reader
      // is chosen.
      RuntimeElemNode recordElem = getRecordElemNode(rootElem, ec);
      Schema schema = getReadSchema(rootElem, ec);
      CsvConfiguration config = getConfiguration();
      CsvSaxReaderAdapter reader;
      // A shown document keeps its empty and comment lines, so every line is shown
      if (isShowDocument(ec, rootElem))
      {
        // The configuration is a fresh object from getConfiguration, so changing it leaves the
        // stored settings unchanged.
        config.setIgnoreEmptyLines(false);
        config.setSkipComment(false);
        reader = new CsvSaxReaderLocator(schema, config, results, ec, ioRuntime);
      }
      else
      {
        reader = new CsvSaxReaderAdapter(schema, config, results, ec, ioRuntime);
      }
      // The reader needs the element path from the record element up to the root.
      reader.setRecordElementPathToRoot(getPathToAncestorInclusive(rootElem, recordElem));
      reader.setXmlNamespace(getNamespaceUri());
      // The elements it emits take the prefix the IO runtime assigns to the CSV namespace.
      reader.setXmlNamespacePrefix(ioRuntime.getNamespacePrefix(getNamespaceUri()));
      return reader;
    }
    catch (IOException e)
    {
      // getReader may throw only SAXException, so an IOException is wrapped.
      throw new SAXException(e);
    }
  }

  @Override
  public Serializer getWriter(Properties props, MapExecutionContextInternal ec, IoRuntime ioRuntime,
    RuntimeElemNode rootElem)
  {
    try
    {
      Schema schema = getWriteSchema(rootElem, ec);
      // A shown document whose output is not on the root gets the show-sample writer; the
      // arguments are otherwise the same.
      if (isShowDocNotOnRoot(rootElem, ec))
      {
        return new CsvSaxWriterAdapterShowSampleNotOnRoot(ec.getExecutionStatusInternal(), ec, ioRuntime, schema,
            getConfiguration());
      }
      return new CsvSaxWriterAdapter(ec.getExecutionStatusInternal(), ec, ioRuntime, schema, getConfiguration());
    }
    catch (IOException e)
    {
      // getWriter declares no checked exception, so an IOException is wrapped unchecked.
      throw new RuntimeException(e);
    }
  }

  @Override
  public RepConfigBase getRepConfig()
  {
    // Built from the current settings on each call.
    return new CsvRepConfigProvider().getRepConfig(this);
  }

  @Override
  public void doExport(ImportExportContext context) throws IOException
  {
    // Read back in the same order by doImportProperties
    context.exportVersion(NodeTypeNumbers.REP_RUNTIME_CSV, CURRENT_VERSION);
    // Each property has a CsvRepNode key; the order must match doImportProperties.
    context.exportPropBoolean(_skipHeaderReading, CsvRepNode.SKIP_HEADER_READING);
    context.exportPropBoolean(_skipHeaderWriting, CsvRepNode.SKIP_HEADER_WRITING);
    context.exportPropBoolean(_generateDefaultHeader, CsvRepNode.GENERATE_DEFAULT_HEADER);
    context.exportPropString(_defaultHeader, CsvRepNode.DEFAULT_HEADER);
    context.exportPropString(_delimiter, CsvRepNode.DELIMITER);
    context.exportPropString(_quoteCharacter, CsvRepNode.QUOTE_CHARACTER);
    context.exportPropInt(_quoteMode, CsvRepNode.QUOTE_MODE);
    context.exportPropString(_commentStartCharacter, CsvRepNode.COMMENT_START_CHARACTER);
    context.exportPropString(_escapeCharacter, CsvRepNode.ESCAPE_CHARACTER);
    context.exportPropBoolean(_ignoreSurroundingSpaces, CsvRepNode.IGNORE_SURROUNDING_SPACES);
    context.exportPropBoolean(_ignoreEmptyLines, CsvRepNode.IGNORE_EMPTY_LINES);
    context.exportPropInt(_newLineType, CsvRepNode.NEW_LINE_TYPE);
    context.exportPropString(_newLine, CsvRepNode.NEW_LINE);
    context.exportPropBoolean(_trim, CsvRepNode.TRIM);
    context.exportPropBoolean(_addOsdtTerminator, CsvRepNode.ADD_OSDT_TERMINATOR);
    // The superclass part follows the CSV properties, as on import.
    super.doExport(context);
  }

  @Override
  public void doImportProperties(ImportExportContext context) throws IOException
  {
    // The version record comes first, mirroring doExport.
    context.importVersion(NodeTypeNumbers.REP_RUNTIME_CSV, CURRENT_VERSION);
    _skipHeaderReading = context.importPropBoolean(CsvRepNode.SKIP_HEADER_READING);
    _skipHeaderWriting = context.importPropBoolean(CsvRepNode.SKIP_HEADER_WRITING);
    _generateDefaultHeader = context.importPropBoolean(CsvRepNode.GENERATE_DEFAULT_HEADER);
    _defaultHeader = context.importPropString(CsvRepNode.DEFAULT_HEADER);
    _delimiter = context.importPropString(CsvRepNode.DELIMITER);
    _quoteCharacter = context.importPropString(CsvRepNode.QUOTE_CHARACTER);
    _quoteMode = context.importPropInt(CsvRepNode.QUOTE_MODE);
    _commentStartCharacter = context.importPropString(CsvRepNode.COMMENT_START_CHARACTER);
    _escapeCharacter = context.importPropString(CsvRepNode.ESCAPE_CHARACTER);
    _ignoreSurroundingSpaces = context.importPropBoolean(CsvRepNode.IGNORE_SURROUNDING_SPACES);
    _ignoreEmptyLines = context.importPropBoolean(CsvRepNode.IGNORE_EMPTY_LINES);
    _newLineType = context.importPropInt(CsvRepNode.NEW_LINE_TYPE);
    _newLine = context.importPropString(CsvRepNode.NEW_LINE);
    _trim = context.importPropBoolean(CsvRepNode.TRIM);
    _addOsdtTerminator = context.importPropBoolean(CsvRepNode.ADD_OSDT_TERMINATOR);
    // Fall back to the default delimiter
    if (_delimiter == null || _delimiter.isEmpty())
    {
      _delimiter = ",";
    }
    // Read last, as doExport wrote the superclass part last.
    super.doImportProperties(context);
  }
}
