package com.valtano.transform.rep.db;

import com.valtano.base.BaseNode;
import com.valtano.transform.db.DatabaseNameFixer;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeSupport;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoReadDatabaseRuntime;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.util.AbstractXmlReader;
import com.valtano.util.XmlUtils;

import java.io.IOException;
import java.sql.Date;
import java.sql.Time;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.Source;

import org.eclipse.osgi.util.NLS;
import org.hibernate.Session;
import org.hibernate.exception.SQLGrammarException;
import org.hibernate.query.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This class contains the bulk of the logic for reading from the database. It
 * builds the query then converts the query output to XML.
 */
public class DatabaseReader extends AbstractXmlReader
{
  private static final Logger _log = LoggerFactory
    .getLogger(DatabaseReader.class);

  protected MapExecutionContextInternal _ec;
  protected ExecutionStatus _results;
  protected IoReadRuntime _ioRuntime;
  protected DatabaseRepRuntimeImpl _repRuntime;
  protected RuntimeEngineInternal _runtime;
  protected ContentHandler _reader;
  protected DatabaseIoRuntimeContext _context;
  protected Map _tableCounts;
  protected long _totalRows;
  protected long _maxRowCount;
  protected boolean _reportedBadPrimaryKey;
  protected boolean _hasMultipleJoinRows;
  protected String _namespacePrefix;

  public DatabaseReader(DatabaseRepRuntimeImpl repRuntime, IoRuntime runtime,
    MapExecutionContextInternal ec, DatabaseIoRuntimeContext context)
  {
    _ec = ec;
    _runtime = ec.getRuntime();
    _tableCounts = new HashMap();
    _repRuntime = repRuntime;
    _ioRuntime = (IoReadRuntime)runtime;
    _results = _ec.getExecutionStatus();
    _context = context;
    _namespacePrefix = _ioRuntime.getNamespacePrefix(DatabaseRepNode.REP_NAMESPACE_DATABASE);
  }

  private String wrapTable(String table)
  {
    // Give the table an alias of its own name with a trailing underscore
    return table + " as " + table + "_";
  }

  /**
   * Builds the query, runs it and streams every result row as SAX events. A query failure is
   * reported before startDocument, so the handler then gets no events at all.
   */
  @Override
  public void parse(Source input) throws IOException, SAXException
  {
    // Nothing explicitly supplied?
    ExprHolderNode rootExprHolder = (_context._rootElem == _context._rowElem)
      ? null : _context._rootElem;

    String queryString = buildQueryString();
    List<?> results = null;
    try
    {
      results = executeQuery(queryString);
    }
    catch (Exception ex)
    {
      handleQueryExecutionError(queryString, ex);
      return;
    }

    startDoc();

    startReadExprNode(rootExprHolder);

    int outerTableCount = 0;
    try
    {
      Set<Object> mapIds = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
      for (Object result : results)
      {
        outerTableCount += handleResult(result, mapIds);

        // Checked after each result so a cancel or the row limit stops the loop. The rows already
        // emitted are still closed off and reported below.
        if (isUserCanceled() || isRowCountOver())
        {
          break;
        }
      }
    }
    catch (Exception hex)
    {
      // When reading stops here, neither the root element nor the document is ended and no row
      // statistics are reported.
      boolean shouldStop = handleQueryMappingError(queryString, hex);
      if (shouldStop)
      {
        return;
      }
    }

    stopReadExprNode(rootExprHolder);

    stopDoc();

    // Put out some stats on rows processed
    reportQuery(outerTableCount);
  }

  //
  // If a duplicate occurs - it has already been handled, so don't handle it
  // again.
  //
  // @return The table counts for the part of the record handled (to avoid
  // duplicate counting)
  private int handleResult(Object result, Set<Object> mapIds)
    throws IOException, SAXException
  {
    // Returns how many top-level rows this result added. Only a Map counts as a row; any other
    // type adds nothing.
    int count = 0;
    if (result instanceof Map)
    {
      Map map = (Map)result;

      // Guard against dups at the top level
      if (!mapIds.add(map))
      {
        return count;
      }

      if (isUserCanceled() || isRowCountOver())
      {
        return count;
      }

      _totalRows++;
      processMapColumns(map, _context._rowElem);
      count++;
    }
    else if (result instanceof Object[])
    {
      // A nested Object[] is handled by recursing into it. The search stops at the first non-null
      // entry even when that entry adds no row.
      Object[] array = (Object[])result;
      for (Object subResult : array)
      {
        // A row may come back as an array that also holds null columns;
        // only the first non-null entry is handled.
        if (subResult != null)
        {
          // Count the rows handled by the sub record
          count += handleResult(subResult, mapIds);
          return count;
        }
      }
    }
    return count;
  }

  private void reportQuery(int outerTableCount)
  {
    StringBuffer rows = new StringBuffer();

    // The outer-table line is left out when no top-level rows were written. The nested table lines
    // and the total always appear.
    if (outerTableCount > 0)
    {
      rows.append(Messages.DatabaseReader_Table);
      rows.append(" ");
      rows.append(_context._table);
      rows.append(" - ");
      rows.append(outerTableCount);
      rows.append(" ");
      rows.append(Messages.DatabaseReader_rows);
    }
    Collection keys = _tableCounts.keySet();
    Iterator it = keys.iterator();
    while (it.hasNext())
    {
      String table = (String)it.next();
      Long count = (Long)_tableCounts.get(table);
      rows.append(Messages.DatabaseReader_NlTable);
      rows.append(" ");
      rows.append(table);
      rows.append(" - ");
      rows.append(count.toString());
      rows.append(" ");
      rows.append(Messages.DatabaseReader_rows);
    }

    rows.append(Messages.DatabaseReader_Total);
    rows.append(_totalRows);
    rows.append(" ");
    rows.append(Messages.DatabaseReader_rows);

    if (isRowCountOver())
    {
      rows.append(NLS.bind(Messages.DatabaseReader_LimitedByMaxRows,
        _maxRowCount));
    }

    // Summary status item 1104. The per-table order follows HashMap iteration, so it is not
    // stable.
    StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(1, 1104);
    re.setText(rows.toString());
  }

  protected void startDoc() throws SAXException
  {

    // Make XML from the output
    _reader = getContentHandler();
    _reader.startDocument();
  }

  protected void startReadExprNode(ExprHolderNode rootExprHolder)
    throws SAXException
  {
    if (rootExprHolder != null)
    {
      // If there is a root element for a query, we start that as
      // the root of all the rows that are processed, otherwise
      // there is no root element, and we let the target handle
      // this appropriately.
      startReadString(rootExprHolder.getName());
    }
  }

  protected void startReadBaseNode(BaseNode rootElem) throws SAXException
  {
    startReadString(rootElem.getName());
  }

  protected void startReadString(String stringValue) throws SAXException
  {
    // For the prefix, we use the one from the schema
    _reader.startElement(DatabaseRepNode.REP_NAMESPACE_DATABASE, stringValue,
      _runtime.getPrefixedName(_namespacePrefix, stringValue), XmlUtils.EMPTY_ATTR);
  }

  /**
   * ContentHandler.characters only accepts a char array, so the string is copied into one.
   */
  protected void doReadString(String strValue) throws SAXException
  {
    // Pass the string's characters to the content handler
    int strLen = strValue.length();
    char[] chars = new char[strLen];
    strValue.getChars(0, strLen, chars, 0);
    _reader.characters(chars, 0, strLen);
  }

  protected void stopReadString(String stringValue) throws SAXException
  {
    // For the prefix, we use the one from the schema
    _reader.endElement(DatabaseRepNode.REP_NAMESPACE_DATABASE, stringValue,
      _runtime.getPrefixedName(_namespacePrefix, stringValue));
  }

  protected void stopReadBaseNode(BaseNode rootElem) throws SAXException
  {
    stopReadString(rootElem.getName());
  }

  protected void stopReadExprNode(ExprHolderNode rootExprHolder)
    throws SAXException
  {
    if (rootExprHolder != null)
    {
      stopReadString(rootExprHolder.getName());
    }
  }

  protected void stopDoc() throws SAXException
  {
    _reader.endDocument();
  }

  private void handleQueryExecutionError(String queryString, Exception ex)
  {
    StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(4, 1101);

    re.setException(ex);
    re.addDescription(Messages.DatabaseReader_Table, _context._table);
    re.addDescription(Messages.DatabaseReader_QueryLabel, queryString);
  }

  /**
   * @return true if reading should be stopped
   */
  private boolean handleQueryMappingError(String queryString, Exception hex)
  {
    boolean shouldStop = false;
    // Usually this is:
    // org.hibernate.HibernateError or
    // org.hibernate.TypeMismatchException: Provided id of the wrong
    // type for class com.valtano.rep.db.demo.Person. Expected:
    // class java.lang.Integer, got class java.lang.Long
    String message = (hex.getMessage() == null) ? hex.getClass()
      .getSimpleName() : hex.getMessage();
    if (message.indexOf("More than one row") >= 0)
    {
      // This is of the form:
      // org.hibernate.HibernateException: More than one row with the
      // given identifier was found: 2, for class:
      // com.valtano.rep.db.demo.OrgParty
      String cl = message.substring(message.indexOf("for class: ")
        + "for class: ".length());
      int errorNum;
      if (cl.equals(_context._entityName))
      {
        errorNum = 1123;
      }
      else
      {
        errorNum = 1124;
      }

      StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(4,
        errorNum);
      re.addDescription(Messages.DatabaseReader_Table, cl);
    }
    else
    {
      StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(4, 306);
      re.setException(hex);
      // This gives the name of the table (entity) to help with
      // debugging.
      re.addDescription(Messages.DatabaseReader_Table, _context._entityName);
      re.addDescription(Messages.DatabaseReader_QueryLabel, queryString);

      if (hex instanceof SQLGrammarException)
      {
        SQLGrammarException sqlException = (SQLGrammarException)(Object)hex;
        re.addDescription(Messages.DatabaseConfiguration_IllegalArgumentException,
          sqlException.getSQL());
      }

      // Can't go on, because it will probably occur for every row
      shouldStop = true;
    }
    // A duplicate-row error returns false, so the document is still closed and the counts are
    // reported.
    return shouldStop;
  }

  private boolean isUserCanceled()
  {
    return _ec.getRuntime().getModalProgressMonitor().isCanceled();
  }

  private boolean isRowCountOver()
  {
    // A limit of zero or less means unlimited. Top-level rows, nested Map rows and Set rows all
    // count against it.
    boolean isOverCounted = (_maxRowCount > 0 && _totalRows >= _maxRowCount);
    if (isOverCounted)
    {
      if (_log.isDebugEnabled())
      {
        _log.debug("Stopping after reaching maxRowCount: " + _totalRows);
      }
    }
    return isOverCounted;
  }

  /**
   * Executes the passed in query string
   */
  private List<?> executeQuery(String queryString)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("Executing query: " + queryString);
    }

    // Get the session for the database we are reading in the map
    Session session = DatabaseSessionFactory.getSession(_context._database, _ec);

    @SuppressWarnings("unchecked")
    Query query = session.createQuery(queryString);

    if (_maxRowCount > 0)
    {
      // Caps only the number of outer results. Nested rows are limited separately by
      // isRowCountOver while mapping.
      query.setMaxResults((int)_maxRowCount);
    }

    List<?> results = query.getResultList();
    if (_log.isDebugEnabled())
    {
      _log.debug("Query success");
    }
    return results;
  }

  /**
   * Builds the query string. This is everything from the "from" in the query
   * up.
   */
  private String buildQueryString()
  {
    String queryString = null;
    String whereString = null;

    // Refreshed on every build, so the limit comes from the current execution context.
    _maxRowCount = _ec.getMaxRowCount();

    if (_ioRuntime instanceof IoReadDatabaseRuntime)
    {
      whereString = ((IoReadDatabaseRuntime)_ioRuntime).getWhereString();
      // A configured query string is used only when there is no where string. With a where clause,
      // the default "from" query is always built.
      if (whereString == null)
      {
        queryString = ((IoReadDatabaseRuntime)_ioRuntime).getQueryString();
      }
    }

    if (queryString == null)
    {
      // For an entity name Person this gives " from Person as Person_", assuming the name fixer
      // leaves it unchanged.
      queryString = " from "
        + wrapTable(DatabaseNameFixer.elemToHibernateEntity(_context._entityName));
    }

    if (_context._joinString != null)
    {
      // The join must come before the where clause to keep the query syntax valid.
      queryString = queryString + " " + _context._joinString;
    }

    if (whereString != null)
    {
      queryString = queryString + " where " + whereString;
    }

    // Substitute execution properties in the query
    queryString = RuntimeSupport.replaceExecProperties(queryString);

    return queryString;
  }

  @SuppressWarnings("unchecked")
  protected void processMapColumns(Map map, BaseNode rootElem)
    throws IOException, SAXException
  {
    // See if there is anything in the primary key fields
    Map icMap = (Map)map.get("__osdt_primaryKey");

    startReadBaseNode(rootElem);

    int childLen = rootElem.getChildCount();

    for (int j = 0; j < childLen; j++)
    {
      RuntimeElemNode childElem = (RuntimeElemNode)rootElem.getChildAt(j);
      String childName = childElem.getName();

      Object value = retrieveRawValue(map, icMap, childName);

      // A column with a null value produces no element at all, not an empty one.
      if (value == null)
      {
        // Null values are not output
        continue;
      }

      int processedCount = 0;
      String table = null;
      value = convertStringValue(value);

      if (value instanceof String)
      {
        startReadString(childName);
        doReadString((String)value);
        stopReadString(childName);
      }
      else if (value instanceof Map)
      {
        // We count this as a row here
        // If we've hit the limit, stop
        if (isRowCountOver())
        {
          break;
        }

        processedCount += 1;
        _totalRows++;

        // The "$type$" entry names the table that this nested row's count is credited to.
        table = (String)((Map)value).get("$type$");
        processMapColumns((Map)value, childElem);
      }
      else if (value instanceof Set)
      {
        Set bag = (Set)value;
        int len = bag.size();

        if (len > 1)
        {
          // Do this quick check here rather than individually when
          // getting the rows
          _hasMultipleJoinRows = true;
        }

        Iterator it = bag.iterator();
        table = null;
        while (it.hasNext())
        {
          Map bagMap = (Map)it.next();
          if (table == null)
          {
            table = (String)bagMap.get("$type$");
          }

          // If we've hit the limit, stop
          if (isRowCountOver())
          {
            // Setting the flag here stops a truncated set from also being reported as a duplicate
            // primary key below.
            _reportedBadPrimaryKey = true;
            break;
          }
          processedCount += 1;
          _totalRows++;

          // The data is distributed among all of the maps
          processMapColumns(bagMap, childElem);
        }

        // Raised at most once per reader, whichever set first comes up short.
        if (len != processedCount && !_reportedBadPrimaryKey)
        {
          // Not every record in the set was processed; report it once.
          StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(4,
            1123);
          re.addDescription(Messages.DatabaseReader_Table, table);
          _reportedBadPrimaryKey = true;
        }
      }
      else
      {
        handleUnexpectedValue(value);
      }

      // Only nested Map and Set values set a table, so plain columns never change the per-table
      // counts.
      if (table != null)
      {
        // Accumulate the counts of the tables we read from.
        // Tables are only involved in the complex structures
        Long l = (Long)_tableCounts.get(table);
        long tc = 0;
        if (l != null)
        {
          tc = l.longValue();
        }
        tc += processedCount;
        _tableCounts.put(table, tc);
      }
    }

    stopReadBaseNode(rootElem);
  }

  /*
   * Get the value from the map and make sure it handles the primary key value
   */
  protected Object retrieveRawValue(Map map, Map icMap, String childName)
  {
    // Find the element in the map at this level.
    // Convert the column name to a form for a column (to allow
    // special characters).
    String childColumnName = DatabaseNameFixer.elemToDbTableColumn(childName);
    Object value = map.get(childColumnName);
    if (value == null && icMap != null)
    {
      // The primary-key map is used only when the row map holds null or nothing for the column.
      value = icMap.get(childColumnName);
    }
    return value;
  }

  /*
   * This is an attempt to make this more extensible
   */
  protected void handleUnexpectedValue(Object value)
  {
    _log.warn("Unexpected type of value: " + value.getClass());
  }

  private Object convertStringValue(Object value)
  {
    // Every value written to XML must be a String; a Map or Set is left as it is for the caller to
    // walk.
    if (value instanceof Number || value instanceof Boolean)
    {
      return value.toString();
    }

    // java.sql.Date and Time are subclasses of java.util.Date, so they must be checked before the
    // java.util.Date branch.
    if (value instanceof Date)
    {
      // Output to display in XML
      LocalDate ld = ((Date)value).toLocalDate();
      return ld.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    if (value instanceof Time)
    {
      LocalTime lt = ((Time)value).toLocalTime();
      return lt.format(DateTimeFormatter.ISO_LOCAL_TIME);
    }

    // A java.sql.Timestamp also falls into this branch and keeps only its date, taken in the JVM's
    // default time zone.
    if (value instanceof java.util.Date)
    {
      LocalDate ld = ((java.util.Date)value).toInstant().atZone(
        ZoneId.systemDefault()).toLocalDate();
      return ld.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    if (value instanceof Calendar)
    {
      Calendar cal = (Calendar)value;
      // Uses the Calendar's own zone, so the output carries its offset and zone id.
      ZonedDateTime zdt = ZonedDateTime.ofInstant(Instant.ofEpochMilli(cal
        .getTimeInMillis()), cal.getTimeZone().toZoneId());
      return zdt.format(DateTimeFormatter.ISO_DATE_TIME);
    }

    // Any other type is returned unchanged
    return value;
  }

}
