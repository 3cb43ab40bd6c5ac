/*
 * Holds the settings for reading and writing flat data, delimited or positional, and turns them
 * into a FlatConfiguration that drives the SAX-style reader and writer adapters. Most setters
 * first ask the configuration cache to clear itself when the value changes, so that getReader and
 * getWriter, which fetch configurations through getFlatConfiguration and the cache, work from
 * current settings. buildConfiguration, which this object supplies as the builder for its own
 * cache, makes a fresh configuration from createFlatConfiguration and an Avro schema and copies
 * builder errors into the execution status. doExport and doImportProperties write and read the
 * same property keys, and cloneNode gives each copy its own cache.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.expr.ElemValueManager;
import com.valtano.transform.rep.delimited.DelimitedRepNode;
import com.valtano.transform.rep.delimited.FlatSaxReaderAdapter;
import com.valtano.transform.rep.delimited.FlatSaxWriterAdapter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.HasRowSupport;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.avro.Schema;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.io.config.NewLineType;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.flat.FlatConfiguration;
import org.talend.transform.io.flat.FlatElemBuilder;
import org.talend.transform.io.flat.FlatElemBuilderError;
import org.talend.transform.runtime.common.SeverityLevel;
import org.xml.sax.XMLReader;

/**
 * Rep runtime for delimited (flat) files.
 */
@SuppressWarnings("deprecation")
public class DelimitedRepRuntimeImpl extends AdapterRepRuntimeImpl
                           implements RepRuntime,
                                      HasRowSupport,
                                      AdapterRepConfigurationBuilder<FlatConfiguration>
{
  private static final Logger _log = LoggerFactory.getLogger(DelimitedRepRuntimeImpl.class);

  /**
   * Passed to the configuration as the number of leading rows to skip; restored on import only
   * when the version gate for the second property group passes.
   */
  private int                 _numRowsSkip;
  private String              _newLine;
  /**
   * Used two ways: as an index into NewLineType.values() and as a value compared with the
   * DelimitedRepNode NL_ constants in getNewLineToUse, so the two orderings must agree; an index
   * outside the enum range makes getNewLineTypeEnum throw ArrayIndexOutOfBoundsException.
   */
  private int                 _newLineType;
  /**
   * Kept as entered, possibly with escape sequences; getDelimiterToUse returns the unescaped form,
   * while createFlatConfiguration and getRepConfig receive the stored form.
   */
  private String              _delimiter;
  private boolean             _generateDefaultHeader = false;
  
  /**
   * Compared against PE_BINARY: the binary encoding turns off length checking and makes
   * isCobolLike true.
   */
  private int                 _physicalEncoding;
  /**
   * Only NE_BIGENDIAN selects big-endian in getByteOrder; every other value, zero included, gives
   * little-endian.
   */
  private int                 _numberEncoding;

  private String              _padChar;
  private boolean             _positional;
  private boolean             _truncatable;
  private boolean             _padOccurs;
  private boolean             _ignoreAmbiguousInitTerms;
  private boolean             _outputAsDelimited;
  private boolean             _outputDelimitedHeader;
  private boolean             _binaryEncodeDecimals;

  private String              _structName;

  private String              _newLineToUse;

  private ElemValueManager    _elemValueManager;

  /**
   * Configurations are looked up per root element with the current schema; setters clear it on
   * change, build drops one root element's entry, and cloneNode replaces it so copies never share
   * it.
   */
  private AdapterConfigurationCache<FlatConfiguration>  _configsCache = new AdapterConfigurationCache<>(this);

  /**
   * When set, each configuration fetched for reading copies its stop lists into
   * _recordedStopLists, which keeps the last value seen.
   */
  private boolean             _recordStopLists;
  private String              _recordedStopLists;

  // Version of exported rep node info
  private final static int    CURRENT_VERSION = 1;

  /**
   * The field initializer for _configsCache has run by the time this body executes, which the
   * setDelimiter call below depends on because every such setter consults the cache.
   */
  public DelimitedRepRuntimeImpl(final BaseTypeNode type)
  {
    super(type);
    setRepType((RepTypeNode) type.findType(NodeTypeNumbers.REP_DELIMITED));

    // The same comma default is restored by doImportProperties whenever the imported delimiter is
    // empty.
    setDelimiter(",");

    _elemValueManager = new ElemValueManager();
  }

  @Override
  public String getNamespaceUri()
  {
    return DelimitedRepNode.REP_NAMESPACE_DELIMITED;
  }

  @Override
  public boolean isUseBinaryStream()
  {
    return DelimitedRepNode.isOutputBinary(this);
  }

  @Override
  public boolean isProvidesDateConverter()
  {
    return true;
  }

  /**
   * Length checking stays on for every physical encoding except PE_BINARY.
   */
  @Override
  public boolean allowLengthChecking()
  {
    // No length checking for binary physical encoding
    if (_physicalEncoding == DelimitedRepNode.PE_BINARY)
    {
      return false;
    }

    return true;
  }

  @Override
  public boolean isSupportsElemQualification()
  {
    return true;
  }

  public String getStructName()
  {
    return _structName;
  }

  public void setStructName(final String structName)
  {
    _structName = structName;
  }

  public int getNumRowsSkip()
  {
    return _numRowsSkip;
  }

  public void setNumRowsSkip(final int numRowsSkip)
  {
    // The cache is cleared before the assignment because clearIfDifferent compares the old value
    // with the new one; assigning first would make the two equal and the stale configuration would
    // survive.
    getConfigsCache().clearIfDifferent(_numRowsSkip, numRowsSkip);
    _numRowsSkip = numRowsSkip;
  }

  public String getNewLine()
  {
    return _newLine;
  }

  public void setNewLine(final String newLine)
  {
    getConfigsCache().clearIfDifferent(_newLine, newLine);
    _newLine = newLine;
    // Recalculate newLineToUse
    _newLineToUse = null;
  }

  public int getNewLineType()
  {
    return _newLineType;
  }

  /**
   * The stored int is the ordinal, so a value of 0 maps to the first NewLineType constant, 1 to
   * the second, and so on.
   */
  public NewLineType getNewLineTypeEnum()
  {
    return NewLineType.values()[_newLineType];
  }

  public void setNewLineType(final int newLineType)
  {
    getConfigsCache().clearIfDifferent(_newLineType, newLineType);
    _newLineType = newLineType;
    // Recalculate newLineToUse
    _newLineToUse = null;
  }

  public String getDelimiterToUse()
  {
    return Util.unescape(_delimiter);
  }

  public String getDelimiter()
  {
    return _delimiter;
  }

  public void setDelimiter(final String delimiter)
  {
    getConfigsCache().clearIfDifferent(_delimiter, delimiter);
    _delimiter = delimiter;
  }

  public boolean getGenerateDefaultHeader()
  {
    return _generateDefaultHeader;
  }

  public void setGenerateDefaultHeader(final boolean generateDefaultHeader)
  {
    getConfigsCache().clearIfDifferent(_generateDefaultHeader, generateDefaultHeader);
    _generateDefaultHeader = generateDefaultHeader;
  }

  public int getNumberEncoding()
  {
    return _numberEncoding;
  }

  public void setNumberEncoding(final int integerRep)
  {
    getConfigsCache().clearIfDifferent(_numberEncoding, integerRep);
    _numberEncoding = integerRep;
  }

  /**
   * For example, with _numberEncoding equal to NE_BIGENDIAN this returns BIG_ENDIAN; with any
   * other value it returns LITTLE_ENDIAN.
   */
  public ByteOrder getByteOrder()
  {
    return (_numberEncoding == DelimitedRepNode.NE_BIGENDIAN ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
  }

  public int getPhysicalEncoding()
  {
    return _physicalEncoding;
  }

  public void setPhysicalEncoding(final int physicalEncoding)
  {
    getConfigsCache().clearIfDifferent(_physicalEncoding, physicalEncoding);
    _physicalEncoding = physicalEncoding;
  }

  public boolean isBinaryEncodeDecimals()
  {
    return _binaryEncodeDecimals;
  }

  /**
   * Same test as allowLengthChecking uses, with the result inverted.
   */
  public boolean isBinaryPhysicalEncoding()
  {
    if (_physicalEncoding == DelimitedRepNode.PE_BINARY)
    {
      return true;
    }

    return false;
  }

  public void setBinaryEncodeDecimals(final boolean binaryEncodeDecimals)
  {
    getConfigsCache().clearIfDifferent(_binaryEncodeDecimals, binaryEncodeDecimals);
    _binaryEncodeDecimals = binaryEncodeDecimals;
  }

  public String getPadChar()
  {
    return _padChar;
  }

  public void setPadChar(final String padChar)
  {
    getConfigsCache().clearIfDifferent(_padChar, padChar);
    _padChar = padChar;
  }

  public boolean isPositional()
  {
    return _positional;
  }

  public void setPositional(final boolean positional)
  {

    getConfigsCache().clearIfDifferent(_positional, positional);
    _positional = positional;
  }

  public boolean isTruncatable()
  {
    return _truncatable;
  }

  public void setTruncatable(final boolean truncatable)
  {
    getConfigsCache().clearIfDifferent(_truncatable, truncatable);
    _truncatable = truncatable;
  }

  public boolean isPadOccurs()
  {
    return _padOccurs;
  }

  public void setPadOccurs(final boolean padOccurs)
  {
    getConfigsCache().clearIfDifferent(_padOccurs, padOccurs);
    _padOccurs = padOccurs;
  }

  public void setIgnoreAmbiguousInitTerms(final boolean ignoreAmbiguousInitTerms)
  {
    getConfigsCache().clearIfDifferent(_ignoreAmbiguousInitTerms, ignoreAmbiguousInitTerms);
    _ignoreAmbiguousInitTerms = ignoreAmbiguousInitTerms;
  }

  public boolean isIgnoreAmbiguousInitTerms()
  {
    return _ignoreAmbiguousInitTerms;
  }

  public boolean isOutputAsDelimited()
  {
    return _outputAsDelimited;
  }

  public void setOutputAsDelimited(final boolean outputAsDelimited)
  {
    getConfigsCache().clearIfDifferent(_outputAsDelimited, outputAsDelimited);
    _outputAsDelimited = outputAsDelimited;
  }

  public boolean isOutputDelimitedHeader()
  {
    return _outputDelimitedHeader;
  }

  public void setOutputDelimitedHeader(final boolean outputDelimitedHeader)
  {
    getConfigsCache().clearIfDifferent(_outputDelimitedHeader, outputDelimitedHeader);
    _outputDelimitedHeader = outputDelimitedHeader;
  }

  public String getRecordedStopLists()
  {
    return _recordedStopLists;
  }

  public boolean isRecordStopLists()
  {
    return _recordStopLists;
  }

  /**
   * Unlike the other setters this does not clear the cache, since the flag only decides whether
   * stop lists are copied after a configuration is fetched.
   */
  public void setRecordStopLists(final boolean recordStopLists)
  {
    _recordStopLists = recordStopLists;
  }

  /**
   * Computed afresh on each call from _newLineType. The platform case reads the line.separator
   * system property, and the specified case unescapes the user's newline string. An unknown type
   * goes to Util.impossible, and null is returned if that call comes back.
   */
  public String getNewLineToUse()
  {
    String newLineToUse;
    switch (_newLineType)
    {
      case DelimitedRepNode.NL_PLATFORM :
        newLineToUse = System.getProperty("line.separator");
        break;
      case DelimitedRepNode.NL_SPECIFIED :
        // User specified newline, unescaped
        newLineToUse = Util.unescapeNewline(getNewLine());
        break;
      case DelimitedRepNode.NL_WINDOWS :
        newLineToUse = "\r\n";
        break;
      case DelimitedRepNode.NL_UNIX :
        newLineToUse = "\n";
        break;
      case DelimitedRepNode.NL_MAC :
        newLineToUse = "\r";
        break;
      default :
        newLineToUse = null;
        Util.impossible("Invalid newline type: " + _newLineType);
    }
    return newLineToUse;
  }

  @Override
  public boolean isNeedsRootElem()
  {
    return true;
  }

  /**
   * True when either the physical encoding is binary or decimals are binary encoded; a text
   * encoding with binary decimals still counts.
   */
  public boolean isCobolLike()
  {
    if ((getPhysicalEncoding() == DelimitedRepNode.PE_BINARY) || isBinaryEncodeDecimals())
    {
      return true;
    }

    return false;
  }

  public ElemValueManager getElemValueManager()
  {
    return _elemValueManager;
  }

  public void setElemValueManager(final ElemValueManager elemValueManager)
  {
    _elemValueManager = elemValueManager;
  }

  /**
   * Positional output always reports the decimal sign as implied; in every other case the base
   * class decides.
   */
  @Override
  public boolean isDecimalSignIsImpliedOnOutput()
  {
    if (_positional)
    {
      return true;
    }

    return super.isDecimalSignIsImpliedOnOutput();
  }

  /**
   * The configuration is fetched with forReading set to true, which is what lets
   * getFlatConfiguration record stop lists. A null schema from getSchema is passed on unchanged.
   * The namespace and its prefix are set on the adapter so that its SAX events are qualified with
   * the delimited namespace.
   */
  @Override
  public XMLReader getReader(final ExecutionStatusInternal results,
    final MapExecutionContextInternal ec,
    final IoRuntime ioRuntime,
    final RuntimeElemNode rootElem)
  {

    final Schema schema = getSchema(rootElem, ec.getExecutionStatusInternal());
    
    FlatConfiguration config = getFlatConfiguration(schema, rootElem, ec.getExecutionStatusInternal(), true);

    final FlatSaxReaderAdapter saxReader = new FlatSaxReaderAdapter(rootElem, 
                                                                        schema,
                                                                        ec.getExecutionStatusInternal(), 
                                                                        ec, 
                                                                        ioRuntime,
                                                                        config);

    saxReader.setXmlNamespace(DelimitedRepNode.REP_NAMESPACE_DELIMITED);
    saxReader.setXmlNamespacePrefix(ioRuntime.getNamespacePrefix(DelimitedRepNode.REP_NAMESPACE_DELIMITED));

    return saxReader;
  }

  /**
   * An IOException from the base class does not propagate: it is added to the status as an item
   * built from the exception, and null is returned, so callers must cope with a null schema.
   */
  public Schema getSchema(final RuntimeElemNode rootElem, final ExecutionStatusInternal status)
  {
    try
    {
      return super.getSchema(rootElem);
    } catch (IOException e)
    {
      StatusItemInternal ret = (StatusItemInternal) status.addItem(64, 306, e);
      return null;
    }
  }

  /**
   * Unlike the reader path, an IOException here is wrapped in a RuntimeException instead of
   * becoming a status item. The schema comes from getWriteSchema, which takes the execution
   * context, and the configuration is fetched with forReading set to false.
   */
  @Override
  public Serializer getWriter(final Properties props, final MapExecutionContextInternal ec, final IoRuntime ioRuntime, final RuntimeElemNode rootElem)
  {
    try
    {
      final Schema schema = super.getWriteSchema(rootElem, ec);

      FlatConfiguration config = getFlatConfiguration(schema, rootElem, ec.getExecutionStatusInternal(), false);
      
      FlatSaxWriterAdapter saxWriter = new FlatSaxWriterAdapter(schema, ec.getExecutionStatusInternal(), ec,
          ioRuntime, config);

      return saxWriter;
    } catch (final IOException e1)
    {
      throw new RuntimeException(e1);
    }
  }

  /**
   * Removing the entry for this root element makes the next getReader or getWriter call build its
   * configuration again from the current schema and settings.
   */
  @Override
  public void build(final MapExecutionContextInternal ec, final RuntimeElemNode rootElem, final IoRuntime process)
  {
    // Drop any cached configuration for this root element
    _configsCache.remove(rootElem);
  }
  
  /**
   * The stop lists are recorded only when the configuration is not null, recording is on, and the
   * call is for reading; in all other cases _recordedStopLists keeps its earlier value.
   */
  protected FlatConfiguration getFlatConfiguration(Schema schema, RuntimeElemNode rootElem, ExecutionStatusInternal status, boolean forReading)
  {
    FlatConfiguration config = getConfigsCache().getOrCreateConfiguration(schema, rootElem, status, forReading);
    if (config != null && isRecordStopLists() && forReading)
    {
      _recordedStopLists = config.getRecordStopLists();
    }
    return config;
  }

  /**
   * Each call builds a new configuration from the current settings. Errors gathered by the builder
   * each become an ERROR status item with the builder's number and text, yet the configuration is
   * still returned. If anything throws, a status item naming the flat rep is added and null is
   * returned.
   */
  @Override
  public FlatConfiguration buildConfiguration(Schema schema,  ExecutionStatusInternal status, boolean forReading)
  {
    try
    {
      FlatConfiguration config = createFlatConfiguration();
      List<FlatElemBuilderError> buildErrors = new ArrayList<>();
      FlatElemBuilder newBbuilder = new FlatElemBuilder(config, buildErrors, schema);
      newBbuilder.build(forReading);

      for (FlatElemBuilderError ebError : buildErrors)
      {
        StatusItemInternal re = (StatusItemInternal)status.createStatusItem(SeverityLevel.ERROR, ebError.getErrorNum());
        re.setText(ebError.getErrorText());
        status.addItem(re);
      }
      
      return config;
    }
    catch (Exception e)
    {
      StatusItemInternal si = (StatusItemInternal) status.addItem(64, 350, e);
      si.setText(NLS.bind(
                               com.valtano.transform.runtime.Messages.StatusItemImpl_RuntimeRepConfigError,
                               NodeTypeNumbers.REP_NAME_FLAT));
      return null;
    } 
  }
  
  /**
   * Produces a new object on every call, taking a snapshot of the current settings; the same
   * values are mapped by getRepConfig, except that this passes the ByteOrder object and does not
   * set output of invisible elements.
   */
  public FlatConfiguration createFlatConfiguration()
  {
    FlatConfiguration fc = new FlatConfiguration().setBinaryEncodeDecimals(isBinaryEncodeDecimals())
                           .setBinaryPhysicalEncoding(getPhysicalEncoding() == DelimitedRepNode.PE_BINARY)
                           .setByteOrder(getByteOrder())
                           .setEncoding(getEncoding())
                           .setIgnoreAmbiguousInitTerms(isIgnoreAmbiguousInitTerms())
                           .setNewLineType(getNewLineTypeEnum())
                           .setNumRowsSkip(getNumRowsSkip())
                           .setUserSpecifiedNewLine(getNewLine())
                           .setPositional(isPositional())
                           .setTruncatable(isTruncatable())
                           .setOutputAsDelimited(isOutputAsDelimited())
                           .setOutputDelimiter(getDelimiter())
                           .setPadOutputAsDelimited(isPadOutput())
                           .setOutputDelimitedHeader(isOutputDelimitedHeader())
                           .setOutputDelimitedHeaderUsePathNames(false)
                           .setPadOccurs(isPadOccurs())
                           .setTrimInput(isTrimInput())
                           .setUseDSELForExpressions(true);
    return fc;
  }

  /**
   * The delimited rep has no separate record level, so the given node is returned unchanged.
   */
  @Override
  public RuntimeElemNode calcRecord(final RuntimeElemNode elemNode)
  {
    // No records
    return elemNode;
  }

  /**
   * The version is written before the properties, and the base class's properties are written
   * after this class's own, matching the order in which doImportProperties reads them.
   */
  @Override
  public void doExport(final ImportExportContext context) throws IOException
  {
    int version = CURRENT_VERSION;
    context.exportVersion(NodeTypeNumbers.REP_RUNTIME_DELIMITED, version);

    context.exportPropInt(getNewLineType(), DelimitedRepNode.NEWLINETYPE);
    context.exportPropString(getNewLine(), DelimitedRepNode.NEWLINE);
    context.exportPropString(getDelimiter(), DelimitedRepNode.DELIMITER);
    context.exportPropInt(getPhysicalEncoding(), DelimitedRepNode.PHYSICALENCODING);
    context.exportPropInt(getNumberEncoding(), DelimitedRepNode.NUMBERENCODING);
    context.exportPropString(getPadChar(), DelimitedRepNode.PADCHAR);
    context.exportPropBoolean(isPositional(), DelimitedRepNode.POSITIONAL);
    context.exportPropBoolean(isTruncatable(), DelimitedRepNode.TRUNCATABLE);
    context.exportPropBoolean(isPadOccurs(), DelimitedRepNode.PADOCCURS);
    context.exportPropInt(getNumRowsSkip(), DelimitedRepNode.NUMROWSSKIP);

    context.exportPropBoolean(isIgnoreAmbiguousInitTerms(), DelimitedRepNode.IGNOREAMBIGUOUSINITTERMS);

    context.exportPropBoolean(isOutputAsDelimited(), DelimitedRepNode.OUTPUTASDELIMITED);
    context.exportPropBoolean(isOutputDelimitedHeader(), DelimitedRepNode.OUTPUTDELIMITEDHEADER);
    context.exportPropBoolean(isBinaryEncodeDecimals(), DelimitedRepNode.BINARYENCODEDECIMALS);
    context.exportPropString(getStructName(), DelimitedRepNode.STRUCTNAME);

    context.exportPropBoolean(getGenerateDefaultHeader(), DelimitedRepNode.GENERATE_DEFAULT_HEADER);

    super.doExport(context);
  }

  @Override
  public boolean requiresFullMapValidation()
  {
    return true;
  }

  @Override
  public void doImportProperties(final ImportExportContext context) throws IOException
  {
    // Two versions gate the property groups: the runtime's own and the rep node's. With a rep node
    // version of 1 and a runtime version of 0, only the first group is read, so the struct name
    // and delimiter keep their current values, and an empty delimiter then falls back to a comma.
    final int version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_DELIMITED, CURRENT_VERSION);
    final int repNodeVersion = context.importVersion(NodeTypeNumbers.REP_DELIMITED, DelimitedRepNode.CURRENT_VERSION);

    // Going through the setters, not the fields, lets each imported value clear the configuration
    // cache when it differs.
    if (repNodeVersion >= 1 || version >= 1)
    {
      setNewLineType(context.importPropInt(DelimitedRepNode.NEWLINETYPE));
      setNewLine(context.importPropString(DelimitedRepNode.NEWLINE));
      setPhysicalEncoding(context.importPropInt(DelimitedRepNode.PHYSICALENCODING));
      setNumberEncoding(context.importPropInt(DelimitedRepNode.NUMBERENCODING));
      setPadChar(context.importPropString(DelimitedRepNode.PADCHAR));
      setPositional(context.importPropBoolean(DelimitedRepNode.POSITIONAL));
      setTruncatable(context.importPropBoolean(DelimitedRepNode.TRUNCATABLE));
      setPadOccurs(context.importPropBoolean(DelimitedRepNode.PADOCCURS));

      setBinaryEncodeDecimals(context.importPropBoolean(DelimitedRepNode.BINARYENCODEDECIMALS));
      setGenerateDefaultHeader(context.importPropBoolean(DelimitedRepNode.GENERATE_DEFAULT_HEADER));
    }

    // This group needs a rep node version of at least 2, or any runtime version of 1 or more.
    if (repNodeVersion >= 2 || version >= 1)
    {
      setNumRowsSkip(context.importPropInt(DelimitedRepNode.NUMROWSSKIP));
      setIgnoreAmbiguousInitTerms(context.importPropBoolean(DelimitedRepNode.IGNOREAMBIGUOUSINITTERMS));
      setOutputAsDelimited(context.importPropBoolean(DelimitedRepNode.OUTPUTASDELIMITED));
      setOutputDelimitedHeader(context.importPropBoolean(DelimitedRepNode.OUTPUTDELIMITEDHEADER));
    }

    if (version >= 1)
    {
      setStructName(context.importPropString(DelimitedRepNode.STRUCTNAME));
      setDelimiter(context.importPropString(DelimitedRepNode.DELIMITER));
    }

    // Fall back to the default delimiter
    if (StringUtils.isEmpty(getDelimiter()))
    {
      setDelimiter(",");
    }

    // The base class's properties are imported last, as doExport writes them last.
    super.doImportProperties(context);
  }

  public AdapterConfigurationCache<FlatConfiguration> getConfigsCache()
  {
    return _configsCache;
  }
  
  /**
   * The old cache is dropped instead of cleared, and the new one is bound to this instance as its
   * builder.
   */
  public void resetConfigsCache()
  {
    _configsCache = new AdapterConfigurationCache<>(this);
  }
  
  @Override
  public Object cloneNode(final int reason)
  {
    // The copy first receives its own cache bound to itself, so configurations built from one
    // node's settings cannot be handed out by the other; its record cache is reset as well.
    DelimitedRepRuntimeImpl newRep = (DelimitedRepRuntimeImpl)super.cloneNode(reason);
    
    // Configs cache must not be shared
    newRep.resetConfigsCache();
    
    newRep.resetRecordCache();
    
    return newRep;
  }

  @Override
  public String toString()
  {
    return super.toString() + " Structure: " + _structName;
  }

  /**
   * Maps the same settings as createFlatConfiguration into a FlatRepConfig built anew on each
   * call. The byte order is passed as the ByteOrder's string form, such as BIG_ENDIAN. The output
   * of invisible elements is the inverse of isOutputOnlyVisibleElements.
   */
  @Override
  public RepConfigBase getRepConfig()
  {
    FlatRepConfig builder = (FlatRepConfig) ((FlatRepConfig) ((FlatRepConfig) FlatRepConfig.newBuilder()
        .setEncoding(getEncoding())
        .setBinaryEncodeDecimals(isBinaryEncodeDecimals())
        .setBinaryPhysicalEncoding(isBinaryPhysicalEncoding())
        .setByteOrder(getByteOrder().toString())
        .setIgnoreAmbiguousInitTerms(isIgnoreAmbiguousInitTerms())
        .setNewLineType(NewLineType.values()[getNewLineType()])
        .setNumRowsSkip(getNumRowsSkip())
        .setUserSpecifiedNewLine(getNewLine())
        .setPositional(isPositional())
        .setTruncatable(isTruncatable())
        .setOutputAsDelimited(isOutputAsDelimited())
        .setOutputDelimiter(getDelimiter())
        .setPadOutputAsDelimited(isPadOutput())
        .setOutputDelimitedHeader(isOutputDelimitedHeader())
        .setOutputDelimitedHeaderUsePathNames(false)
        .setPadOccurs(isPadOccurs())
        .setTrimInput(isTrimInput()))
        .setOutputInvisibleElements(!isOutputOnlyVisibleElements()))
        .setUseDSELForExpressions(true);
    return builder.build();
  }

  /**
   * Always true for this rep, so callers set up a row before using it.
   */
  @Override
  public boolean isRequiresSetUpRow()
  {
    return true;
  }
}
