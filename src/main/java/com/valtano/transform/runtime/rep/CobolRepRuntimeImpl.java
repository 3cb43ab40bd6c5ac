/*
 * Configures COBOL input and output for the mapping runtime: it holds byte order,
 * decimal-tolerance and input-format settings and turns them into a CobolConfiguration for the SAX
 * reader and writer adapters. Configurations are kept in a cache keyed by root element, and this
 * class acts as that cache's builder through buildConfiguration. Each setter passes the old and
 * new value to the cache's clearIfDifferent before storing the new value, so configurations built
 * from earlier settings can be dropped. doExport writes a versioned property set, and
 * doImportProperties reads it back, applying older lenient defaults to streams below version 2.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.cobol.CobolRepNode;
import com.valtano.transform.rep.cobol.CobolSaxReaderAdapter;
import com.valtano.transform.rep.cobol.CobolSaxWriterAdapter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;

import java.io.IOException;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.avro.Schema;
import org.talend.transform.io.cobol.CobolConfiguration;
import org.talend.transform.io.config.CobolRepConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.xml.sax.XMLReader;

/**
 * Run time representation for COBOL input and output.
 */
public class CobolRepRuntimeImpl extends AdapterRepRuntimeImpl
    implements RepRuntime, AdapterRepConfigurationBuilder<CobolConfiguration>
{
    /**
     * Written by doExport and compared by doImportProperties; streams below version 2 carry only
     * the byte order among this class's properties, not the threshold or the decimal and input
     * flags.
     */
    private static final int CURRENT_VERSION = 2;

    /**
     * Set as the encoding in the constructor; getCharSet turns the encoding name into a Charset
     * when a configuration is built.
     */
    public static final String DEFAULT_EBCDIC_ENCODING = "IBM037";
    private final static ByteOrder DEFAULT_BYTE_ORDER = ByteOrder.BIG_ENDIAN;

    /**
     * Defaults for newly constructed instances; every decimal flag here is false and the threshold
     * is 10000, stricter than the OLD_DEFAULT values below.
     */
    private static final int DEFAULT_LARGE_OCCURS_ERROR_THRESHOLD = 10000;
    private static final boolean DEFAULT_PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES = false;
    private static final boolean DEFAULT_ALLOW_SPACES_FOR_PACKED_DECIMALS = false;
    private static final boolean DEFAULT_ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS = false;
    private static final boolean DEFAULT_ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS = false;
    private static final boolean DEFAULT_ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS = false;
    private static final boolean DEFAULT_INPUT_VARIABLE_BLOCKED_FORMAT = false;
    private static final boolean DEFAULT_INPUT_REPLACE_ALL_CRLF_WITH_LF = false;
    private static final boolean DEFAULT_INPUT_ACCEPT_EARLY_END_OF_FILE = false;
    private static final boolean DEFAULT_INPUT_APPLY_DEFAULT_CHOICE_STRATEGY_TO_ALL_ALTERNATIVES = false;

    /**
     * Applied by doImportProperties only for version 1 streams, which store none of these
     * settings; they are lenient: a threshold of -1 and every decimal flag true.
     */
    private static final int OLD_DEFAULT_LARGE_OCCURS_ERROR_THRESHOLD = -1;
    private static final boolean OLD_DEFAULT_PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES = true;
    private static final boolean OLD_DEFAULT_ALLOW_SPACES_FOR_PACKED_DECIMALS = true;
    private static final boolean OLD_DEFAULT_ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS = true;
    private static final boolean OLD_DEFAULT_ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS = true;
    private static final boolean OLD_DEFAULT_ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS = true;

    /**
     * Each field below is copied into both createCobolConfiguration and getRepConfig, so a new
     * setting must be added to both builders and to export and import.
     */
    private ByteOrder _byteOrder;
    private int _largeOccursErrorThreshold;
    private boolean _padDecimalsOnReadWithLeadingZeroes;
    private boolean _allowSpacesForPackedDecimals;
    private boolean _allowAnyCharForDisplayDecimals;
    private boolean _allowAnyCharForZonedDecimals;
    private boolean _allowAnyCharForPackedDecimals;

    /**
     * The input flags have no OLD_DEFAULT counterparts, so on a version 1 import they keep
     * whatever value the instance already holds.
     */
    private boolean _inputVariableBlockedFormat;
    private boolean _inputReplaceAllCRLFWithLF;
    private boolean _inputAcceptEarlyEndOfFile;
    private boolean _inputApplyDefaultChoiceStrategyToAllAlternatives;

    /**
     * Built with this instance as its builder, so getOrCreateConfiguration falls back to
     * buildConfiguration on a miss; field initializers run before the constructor body, so the
     * setters called there already find a non-null cache.
     */
    private AdapterConfigurationCache<CobolConfiguration> _configsCache =
        new AdapterConfigurationCache<CobolConfiguration>(this);

    /**
     * Takes the COBOL type node from the given type tree, then applies each default through its
     * setter, so the cache sees every value change in the usual way.
     */
    public CobolRepRuntimeImpl(BaseTypeNode repType) {
        super(repType);

        // The node found for REP_COBOL must be a RepTypeNode, or the cast throws
        // ClassCastException.
        setRepType((RepTypeNode) repType.findType(NodeTypeNumbers.REP_COBOL));
        setEncoding(DEFAULT_EBCDIC_ENCODING);
        setByteOrder(DEFAULT_BYTE_ORDER);

        setLargeOccursErrorThreshold(DEFAULT_LARGE_OCCURS_ERROR_THRESHOLD);
        setPadDecimalsOnReadWithLeadingZeroes(DEFAULT_PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES);
        setAllowSpacesForPackedDecimals(DEFAULT_ALLOW_SPACES_FOR_PACKED_DECIMALS);
        setAllowAnyCharForDisplayDecimals(DEFAULT_ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS);
        setAllowAnyCharForZonedDecimals(DEFAULT_ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS);
        setAllowAnyCharForPackedDecimals(DEFAULT_ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS);

        setInputVariableBlockedFormat(DEFAULT_INPUT_VARIABLE_BLOCKED_FORMAT);
        setInputReplaceAllCRLFWithLF(DEFAULT_INPUT_REPLACE_ALL_CRLF_WITH_LF);
        setInputAcceptEarlyEndOfFile(DEFAULT_INPUT_ACCEPT_EARLY_END_OF_FILE);
        setInputApplyDefaultChoiceStrategyToAllAlternatives(DEFAULT_INPUT_APPLY_DEFAULT_CHOICE_STRATEGY_TO_ALL_ALTERNATIVES);
    }

    /**
     * Drops only the entry for this root element; the next getReader or getWriter then rebuilds it
     * from the current settings through buildConfiguration.
     */
    @Override
    public void build(MapExecutionContextInternal ec, RuntimeElemNode rootElem, IoRuntime ioRuntime)
    {
        // Force a rebuild
        _configsCache.remove(rootElem);
    }

    /**
     * getRepConfig negates this, so the exported config always sets output of invisible elements
     * to false.
     */
    @Override
    public boolean isOutputOnlyVisibleElements()
    {
        return true;
    }

    @Override
    public boolean requiresFullMapValidation()
    {
        return true;
    }

    @Override
    public String getNamespaceUri()
    {
        return CobolRepNode.REP_NAMESPACE_COBOL;
    }

    @Override
    public boolean isNeedsRootElem()
    {
        return true;
    }

    @Override
    public boolean isUseBinaryStream()
    {
        return true;
    }

    @Override
    public boolean isFixupOutputDecimal()
    {
        return false;
    }

    @Override
    public RuntimeElemNode calcRecord(RuntimeElemNode elemNode)
    {
        // Without a row path the element itself is the record
        if (StringUtils.isBlank(getRowElemPath())) {
            return elemNode;
        }

        return super.calcRecord(elemNode);
    }

    @Override
    public XMLReader getReader(ExecutionStatusInternal results, MapExecutionContextInternal ec,
        IoRuntime ioRuntime, RuntimeElemNode rootElem)
    {
        try {
            // This schema is the cache lookup argument, while the adapter itself is given
            // getReadSchema; forReading is true here and false in getWriter.
            Schema schema = getSchema(rootElem, ec);
            CobolConfiguration config = _configsCache.getOrCreateConfiguration(schema, rootElem,
                ec.getExecutionStatusInternal(), true);

            // The configuration may be null if buildConfiguration failed and recorded a status
            // item; the adapter receives it as is.
            CobolSaxReaderAdapter saxReader = new CobolSaxReaderAdapter(rootElem,
                getReadSchema(rootElem, ec), ec.getExecutionStatusInternal(), ec, ioRuntime,
                config, isShowDocument(ec, rootElem));

            // Elements are reported under the COBOL namespace with whatever prefix ioRuntime
            // assigns to it, matching getNamespaceUri.
            saxReader.setXmlNamespace(CobolRepNode.REP_NAMESPACE_COBOL);
            saxReader.setXmlNamespacePrefix(
                ioRuntime.getNamespacePrefix(CobolRepNode.REP_NAMESPACE_COBOL));
            return saxReader;
        } catch (IOException e) {
            // The overridden signature declares no checked exceptions, so IOException from the
            // schema lookup is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Serializer getWriter(Properties props, MapExecutionContextInternal ec,
        IoRuntime ioRuntime, RuntimeElemNode rootElem)
    {
        try {
            // Same cache path as getReader but with forReading false; buildConfiguration ignores
            // that flag, so both directions get equal settings.
            Schema schema = getSchema(rootElem, ec);
            CobolConfiguration config = _configsCache.getOrCreateConfiguration(schema, rootElem,
                ec.getExecutionStatusInternal(), false);

            return new CobolSaxWriterAdapter(getWriteSchema(rootElem, ec),
                ec.getExecutionStatusInternal(), ec, ioRuntime, config);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null encoding means the platform default charset; an unknown or illegal name makes
     * Charset.forName throw, which buildConfiguration catches when it is reached through
     * createCobolConfiguration.
     */
    private Charset getCharSet()
    {
        return (getEncoding() == null) ? Charset.defaultCharset()
            : Charset.forName(getEncoding());
    }

    // ----------------------------------------------------------------------
    // Field access

    public ByteOrder getByteOrder()
    {
        return _byteOrder;
    }

    /**
     * Each setter in this section follows the same order: notify the cache with old and new value
     * first, then store, so the comparison sees the previous value.
     */
    public void setByteOrder(ByteOrder byteOrder)
    {
        getConfigsCache().clearIfDifferent(_byteOrder, byteOrder);
        _byteOrder = byteOrder;
    }

    public int getLargeOccursErrorThreshold()
    {
        return _largeOccursErrorThreshold;
    }

    /**
     * 10000 for new instances and -1 for version 1 imports; the value is passed unchanged to
     * CobolConfiguration and CobolRepConfig.
     */
    public void setLargeOccursErrorThreshold(int largeOccursErrorThreshold)
    {
        getConfigsCache().clearIfDifferent(_largeOccursErrorThreshold, largeOccursErrorThreshold);
        _largeOccursErrorThreshold = largeOccursErrorThreshold;
    }

    public boolean isPadDecimalsOnReadWithLeadingZeroes()
    {
        return _padDecimalsOnReadWithLeadingZeroes;
    }

    public void setPadDecimalsOnReadWithLeadingZeroes(boolean padDecimalsOnReadWithLeadingZeroes)
    {
        getConfigsCache().clearIfDifferent(_padDecimalsOnReadWithLeadingZeroes,
            padDecimalsOnReadWithLeadingZeroes);
        _padDecimalsOnReadWithLeadingZeroes = padDecimalsOnReadWithLeadingZeroes;
    }

    public boolean isAllowSpacesForPackedDecimals()
    {
        return _allowSpacesForPackedDecimals;
    }

    public void setAllowSpacesForPackedDecimals(boolean allowSpacesForPackedDecimals)
    {
        getConfigsCache().clearIfDifferent(_allowSpacesForPackedDecimals,
            allowSpacesForPackedDecimals);
        _allowSpacesForPackedDecimals = allowSpacesForPackedDecimals;
    }

    public boolean isAllowAnyCharForDisplayDecimals()
    {
        return _allowAnyCharForDisplayDecimals;
    }

    public void setAllowAnyCharForDisplayDecimals(boolean allowAnyCharForDisplayDecimals)
    {
        getConfigsCache().clearIfDifferent(_allowAnyCharForDisplayDecimals,
            allowAnyCharForDisplayDecimals);
        _allowAnyCharForDisplayDecimals = allowAnyCharForDisplayDecimals;
    }

    public boolean isAllowAnyCharForZonedDecimals()
    {
        return _allowAnyCharForZonedDecimals;
    }

    public void setAllowAnyCharForZonedDecimals(boolean allowAnyCharForZonedDecimals)
    {
        getConfigsCache().clearIfDifferent(_allowAnyCharForZonedDecimals,
            allowAnyCharForZonedDecimals);
        _allowAnyCharForZonedDecimals = allowAnyCharForZonedDecimals;
    }

    public boolean isAllowAnyCharForPackedDecimals()
    {
        return _allowAnyCharForPackedDecimals;
    }

    public void setAllowAnyCharForPackedDecimals(boolean allowAnyCharForPackedDecimals)
    {
        getConfigsCache().clearIfDifferent(_allowAnyCharForPackedDecimals,
            allowAnyCharForPackedDecimals);
        _allowAnyCharForPackedDecimals = allowAnyCharForPackedDecimals;
    }

    /**
     * Named with get rather than is, unlike the other boolean getters; export,
     * createCobolConfiguration and getRepConfig all call it by this name.
     */
    public boolean getInputVariableBlockedFormat()
    {
        return _inputVariableBlockedFormat;
    }

    public void setInputVariableBlockedFormat(boolean inputVariableBlockedFormat)
    {
        getConfigsCache().clearIfDifferent(_inputVariableBlockedFormat,
            inputVariableBlockedFormat);
        _inputVariableBlockedFormat = inputVariableBlockedFormat;
    }

    public boolean isInputReplaceAllCRLFWithLF()
    {
        return _inputReplaceAllCRLFWithLF;
    }

    public void setInputReplaceAllCRLFWithLF(boolean inputReplaceAllCRLFWithLF)
    {
        getConfigsCache().clearIfDifferent(_inputReplaceAllCRLFWithLF, inputReplaceAllCRLFWithLF);
        _inputReplaceAllCRLFWithLF = inputReplaceAllCRLFWithLF;
    }

    public boolean isInputAcceptEarlyEndOfFile()
    {
        return _inputAcceptEarlyEndOfFile;
    }

    public void setInputAcceptEarlyEndOfFile(boolean inputAcceptEarlyEndOfFile)
    {
        getConfigsCache().clearIfDifferent(_inputAcceptEarlyEndOfFile, inputAcceptEarlyEndOfFile);
        _inputAcceptEarlyEndOfFile = inputAcceptEarlyEndOfFile;
    }

    public boolean isInputApplyDefaultChoiceStrategyToAllAlternatives()
    {
        return _inputApplyDefaultChoiceStrategyToAllAlternatives;
    }

    public void setInputApplyDefaultChoiceStrategyToAllAlternatives(
        boolean inputApplyDefaultChoiceStrategyToAllAlternatives)
    {
        getConfigsCache().clearIfDifferent(_inputApplyDefaultChoiceStrategyToAllAlternatives,
            inputApplyDefaultChoiceStrategyToAllAlternatives);
        _inputApplyDefaultChoiceStrategyToAllAlternatives = inputApplyDefaultChoiceStrategyToAllAlternatives;
    }

    @Override
    public void doExport(ImportExportContext context)
        throws IOException
    {
        // Always CURRENT_VERSION, so every export includes the version 2 properties that
        // doImportProperties reads in its else branch.
        int version = CURRENT_VERSION;

        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_COBOL, version);

        // Byte order goes out as ByteOrder.toString, for example BIG_ENDIAN, and comes back
        // through CobolConfiguration.toByteOrder on import.
        context.exportPropString(getByteOrder().toString(), CobolRepNode.BYTE_ORDER);
        context.exportPropInt(getLargeOccursErrorThreshold(), CobolRepNode.LARGE_OCCURS_ERROR_THRESHOLD);
        context.exportPropBoolean(isPadDecimalsOnReadWithLeadingZeroes(),
            CobolRepNode.PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES);
        context.exportPropBoolean(isAllowSpacesForPackedDecimals(), CobolRepNode.ALLOW_SPACES_FOR_PACKED_DECIMALS);
        context.exportPropBoolean(isAllowAnyCharForDisplayDecimals(),
            CobolRepNode.ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS);
        context.exportPropBoolean(isAllowAnyCharForZonedDecimals(),
            CobolRepNode.ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS);
        context.exportPropBoolean(isAllowAnyCharForPackedDecimals(),
            CobolRepNode.ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS);

        context.exportPropBoolean(getInputVariableBlockedFormat(), CobolRepNode.INPUT_VARIABLE_BLOCKED_FORMAT);
        context.exportPropBoolean(isInputReplaceAllCRLFWithLF(), CobolRepNode.INPUT_REPLACE_ALL_CRLF_WITH_LF);
        context.exportPropBoolean(isInputAcceptEarlyEndOfFile(), CobolRepNode.INPUT_ACCEPT_EARLY_END_OF_FILE);
        context.exportPropBoolean(isInputApplyDefaultChoiceStrategyToAllAlternatives(),
            CobolRepNode.INPUT_APPLY_DEFAULT_CHOICE_STRATEGY_TO_ALL_ALTERNATIVES);

        // Own properties are written before the superclass's, and doImportProperties likewise
        // reads its own before calling super.
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context)
        throws IOException
    {
        // Yields the version recorded in the stream, which selects between the two branches below.
        int version = context.importVersion(NodeTypeNumbers.REP_RUNTIME_COBOL, CURRENT_VERSION);

        // Byte order is present in every version, so it is read before the version check.
        setByteOrder(CobolConfiguration.toByteOrder(context.importPropString(CobolRepNode.BYTE_ORDER)));

        // For a version 1 stream the threshold and decimal flags get the OLD_DEFAULT values, e.g.
        // threshold -1 and allowSpacesForPackedDecimals true, while the four input flags are left
        // unchanged.
        if (version < 2) {
            setLargeOccursErrorThreshold(OLD_DEFAULT_LARGE_OCCURS_ERROR_THRESHOLD);
            setPadDecimalsOnReadWithLeadingZeroes(OLD_DEFAULT_PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES);
            setAllowSpacesForPackedDecimals(OLD_DEFAULT_ALLOW_SPACES_FOR_PACKED_DECIMALS);
            setAllowAnyCharForDisplayDecimals(OLD_DEFAULT_ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS);
            setAllowAnyCharForZonedDecimals(OLD_DEFAULT_ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS);
            setAllowAnyCharForPackedDecimals(OLD_DEFAULT_ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS);
        }
        else {
            // Version 2 and later store every setting, each read by its CobolRepNode key and
            // applied through its setter so the cache is notified.
            setLargeOccursErrorThreshold(context.importPropInt(CobolRepNode.LARGE_OCCURS_ERROR_THRESHOLD));
            setPadDecimalsOnReadWithLeadingZeroes(
                context.importPropBoolean(CobolRepNode.PAD_DECIMALS_ON_READ_WITH_LEADING_ZEROES));
            setAllowSpacesForPackedDecimals(
                context.importPropBoolean(CobolRepNode.ALLOW_SPACES_FOR_PACKED_DECIMALS));
            setAllowAnyCharForDisplayDecimals(
                context.importPropBoolean(CobolRepNode.ALLOW_ANY_CHAR_FOR_DISPLAY_DECIMALS));
            setAllowAnyCharForZonedDecimals(
                context.importPropBoolean(CobolRepNode.ALLOW_ANY_CHAR_FOR_ZONED_DECIMALS));
            setAllowAnyCharForPackedDecimals(
                context.importPropBoolean(CobolRepNode.ALLOW_ANY_CHAR_FOR_PACKED_DECIMALS));

            setInputVariableBlockedFormat(context.importPropBoolean(CobolRepNode.INPUT_VARIABLE_BLOCKED_FORMAT));
            setInputReplaceAllCRLFWithLF(context.importPropBoolean(CobolRepNode.INPUT_REPLACE_ALL_CRLF_WITH_LF));
            setInputAcceptEarlyEndOfFile(context.importPropBoolean(CobolRepNode.INPUT_ACCEPT_EARLY_END_OF_FILE));
            setInputApplyDefaultChoiceStrategyToAllAlternatives(
                context.importPropBoolean(CobolRepNode.INPUT_APPLY_DEFAULT_CHOICE_STRATEGY_TO_ALL_ALTERNATIVES));
        }

        super.doImportProperties(context);
    }

    /**
     * Called by the configuration cache on a miss; schema and forReading do not affect the result,
     * so read and write configurations are identical for the same settings.
     */
    @Override
    public CobolConfiguration buildConfiguration(Schema schema, ExecutionStatusInternal status,
        boolean forReading)
    {
        try {
            return createCobolConfiguration();
        } catch (Exception e) {
            // Any exception while building, such as an unknown encoding name from getCharSet, is
            // recorded on the status with codes 64 and 306 and the method returns null instead of
            // throwing.
            StatusItemInternal internal = (StatusItemInternal) status.addItem(64, 306, e);
            return null;
        }
    }

    public CobolConfiguration createCobolConfiguration()
    {
        // Copies every setting into a new configuration, adds trimInput from the superclass, and
        // always enables expressions through setUseDSELForExpressions.
        return new CobolConfiguration()
            .setByteOrder(getByteOrder())
            .setCharset(getCharSet())
            .setTrimInput(isTrimInput())
            .setLargeOccursErrorThreshold(getLargeOccursErrorThreshold())
            .setPadDecimalsOnReadWithLeadingZeroes(isPadDecimalsOnReadWithLeadingZeroes())
            .setAllowSpacesForPackedDecimals(isAllowSpacesForPackedDecimals())
            .setAllowAnyCharForDisplayDecimals(isAllowAnyCharForDisplayDecimals())
            .setAllowAnyCharForZonedDecimals(isAllowAnyCharForZonedDecimals())
            .setAllowAnyCharForPackedDecimals(isAllowAnyCharForPackedDecimals())
            .setInputVariableBlockedFormat(getInputVariableBlockedFormat())
            .setInputReplaceAllCRLFWithLF(isInputReplaceAllCRLFWithLF())
            .setInputAcceptEarlyEndOfFile(isInputAcceptEarlyEndOfFile())
            .setInputApplyDefaultChoiceStrategyToAllAlternatives(
                isInputApplyDefaultChoiceStrategyToAllAlternatives())
            .setUseDSELForExpressions(true);
    }

    public AdapterConfigurationCache<CobolConfiguration> getConfigsCache()
    {
        return _configsCache;
    }

    /**
     * Replaces the cache instead of clearing it, so the new cache is bound to whichever instance
     * calls this as its builder.
     */
    public void resetConfigsCache()
    {
        _configsCache = new AdapterConfigurationCache<CobolConfiguration>(this);
    }

    @Override
    public Object cloneNode(int reason)
    {
        // After super.cloneNode, the clone gets its own configuration and record caches; a cache
        // carried over from the original would still build from the original's settings.
        CobolRepRuntimeImpl newRep = (CobolRepRuntimeImpl) super.cloneNode(reason);
        newRep.resetConfigsCache();
        newRep.resetRecordCache();
        return newRep;
    }

    @Override
    public RepConfigBase getRepConfig()
    {
        // Mirrors createCobolConfiguration, but passes the encoding name and byte order as strings
        // and adds the invisible-element flag.
        return CobolRepConfig.newBuilder()
            .setEncoding(getEncoding())
            .setByteOrder(getByteOrder().toString())
            .setTrimInput(isTrimInput())
            .setLargeOccursErrorThreshold(getLargeOccursErrorThreshold())
            .setPadDecimalsOnReadWithLeadingZeroes(isPadDecimalsOnReadWithLeadingZeroes())
            .setAllowSpacesForPackedDecimals(isAllowSpacesForPackedDecimals())
            .setAllowAnyCharForDisplayDecimals(isAllowAnyCharForDisplayDecimals())
            .setAllowAnyCharForZonedDecimals(isAllowAnyCharForZonedDecimals())
            .setAllowAnyCharForPackedDecimals(isAllowAnyCharForPackedDecimals())
            .setInputVariableBlockedFormat(getInputVariableBlockedFormat())
            .setOutputInvisibleElements(!isOutputOnlyVisibleElements())
            .setInputReplaceAllCRLFWithLF(isInputReplaceAllCRLFWithLF())
            .setInputAcceptEarlyEndOfFile(isInputAcceptEarlyEndOfFile())
            .setInputApplyDefaultChoiceStrategyToAllAlternatives(
                isInputApplyDefaultChoiceStrategyToAllAlternatives())
            .setUseDSELForExpressions(true)
            .build();
    }
}
