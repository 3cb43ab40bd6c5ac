/*
 * Reads and writes JSON for the transform runtime, with almost every setting kept in one mutable
 * JsonRepConfig. The getters and setters delegate to that object, and getRepConfig returns it
 * directly. doImportProperties replaces the whole object, so values set through setters before an
 * import are lost. build records whether readers must track source locations. getReader then
 * chooses a location-tracking or plain SAX reader adapter, sets its namespace and record path, and
 * returns it. getWriter wraps the write schema in a JsonSaxWriterAdapter.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.json.JsonRepNode;
import com.valtano.transform.rep.json.JsonSaxReaderAdapter;
import com.valtano.transform.rep.json.JsonSaxReaderLocAdapter;
import com.valtano.transform.rep.json.JsonSaxWriterAdapter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.RepTypeNode;
import com.valtano.util.Serializer;
import com.valtano.util.StringUtils;

import java.io.IOException;
import java.util.Properties;

import org.apache.avro.Schema;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.json.input.JsonModelBuilder;
import org.talend.transform.io.json.input.JsonReaderConfig;
import org.talend.transform.io.json.input.JsonSaxReader;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Runtime rep for JSON representation
 * 
 */

public class JsonRepRuntimeImpl extends AdapterRepRuntimeImpl implements RepRuntime
{
	/**
	 * Applied lazily by getEncodingOrDefault when no encoding has been set.
	 */
	private final static String DEFAULT_FILE_ENCODING = "UTF-8";
    /**
     * Starts from builder defaults until doImportProperties builds a replacement.
     */
    private JsonRepConfig _config = JsonRepConfig.newBuilder().build();

    /**
     * Changes made to properties of this class must be taken into account in methods doImportProperties and doExport
     */
    private static final int      CURRENT_VERSION      = 1;

    public JsonRepRuntimeImpl(BaseTypeNode type)
    {
        super(type);
        setRepType((RepTypeNode) type.findType(NodeTypeNumbers.REP_JSON));
    }

    @Override
    public boolean isOutputOnlyVisibleElements()
    {
        // We always only output visible elements
        return true;
    }

    @Override
    public boolean requiresFullMapValidation()
    {
        return true;
    }

    @Override
    public boolean isEmitEmptyOptionalElems()
    {
        // Empty optional elements are written unless the omit flag in the config is set.
        return !isWriterOmitEmptyOptionalElems();
    }
    
    @Override
    public String getNamespaceUri()
    {
        return JsonRepNode.REP_NAMESPACE_JSON;
    }

    @Override
    public boolean isNeedsRootElem()
    {
        return true;
    }

    @Override
    public XMLReader getReader(ExecutionStatusInternal results, MapExecutionContextInternal mapEc, IoRuntime ioRuntime,
            RuntimeElemNode rootElem) throws SAXException
    {
        return getSaxReader(results, mapEc, ioRuntime, rootElem);       
    }

    // Without a row elem path the given elem is the record element; otherwise the row elem path identifies it.
    @Override
    public RuntimeElemNode calcRecord(RuntimeElemNode elemNode)
    {
        // For example, a row elem path of "   " counts as blank, so the given node is returned
        // unchanged.
        return StringUtils.isBlank(getRowElemPath()) ? elemNode : super.calcRecord(elemNode);
    }
    
    @Override
    public boolean isSupportsElemQualification() { 
        return true;
    }
    
    protected XMLReader getSaxReader(ExecutionStatusInternal results, MapExecutionContextInternal mapEc, IoRuntime ioRuntime,
            RuntimeElemNode rootElem) throws SAXException
    {
        try
        {
            // The schema comes from the root element, unlike the writer, which asks for the write
            // schema.
            Schema avroSchema = getSchema(rootElem, mapEc);            
            JsonReaderConfig readerConfig = createJsonReaderConfig(avroSchema);
            JsonSaxReader saxReader;
            // The locator variant is chosen when requireLocator holds: a shown document, structure
            // validation, or a root with expressions counted under getExprCount(1).
            if (requireLocator(mapEc, rootElem))  {
                saxReader = new JsonSaxReaderLocAdapter(avroSchema, readerConfig, rootElem, results);
            } else { 
                saxReader = new JsonSaxReaderAdapter(avroSchema, readerConfig, rootElem, results);
            }            
            // The reader's SAX events are tagged with the JSON rep namespace, using whatever
            // prefix the IO runtime maps to it.
            saxReader.setXmlNamespace(JsonRepNode.REP_NAMESPACE_JSON);
            saxReader.setXmlNamespacePrefix(ioRuntime.getNamespacePrefix(JsonRepNode.REP_NAMESPACE_JSON));
            
              // Identify the subpath when the processing the record container, so we can create a root
            RuntimeElemNode recordElem = getRecordElemNode(rootElem, mapEc);

            // Empty when the root is itself the record element; otherwise the reader gets the path
            // computed between the root and the record element.
            saxReader.setRecordElementPathToRoot(rootElem.equals(recordElem) ? "" : getPathToAncestorInclusive(rootElem, recordElem));
           
            return (XMLReader) saxReader;
        }
        catch (IOException e)
        {
            // Wrapped so the IOException fits the SAXException signature of getReader.
            throw new SAXException(e);            
        }
    }

    @Override
    public Serializer getWriter(Properties props, MapExecutionContextInternal ec, IoRuntime ioRuntime, RuntimeElemNode rootElem)
    {
        ExecutionStatusInternal results = ec.getExecutionStatusInternal();
        // Pretty printing is decided per call from the passed properties, not from the stored
        // config flag.
        boolean isPrettyPrint = isPrettyPrint(props);
        return getSaxWriter(results, ec, ioRuntime, rootElem, isPrettyPrint);        
    }

    protected Serializer getSaxWriter(ExecutionStatusInternal results, MapExecutionContextInternal ec, IoRuntime ioRuntime,
            RuntimeElemNode rootElem, boolean isPrettyPrint)
    {
        try
        {
            return new JsonSaxWriterAdapter(getWriteSchema(rootElem, ec), isPrettyPrint, results, ec, ioRuntime, this);
        }
        catch (IOException e)
        {
            // getWriter declares no checked exceptions, so the IOException is rethrown unchecked;
            // nothing is recorded on the status here.
            throw new RuntimeException(e);
        }    
    }
    
    // Writing a rep config
    @Override
    public void doExport(ImportExportContext context) throws IOException
    {
        context.exportVersion(NodeTypeNumbers.REP_RUNTIME_JSON, CURRENT_VERSION);

        context.exportPropBoolean(_config.getMatching(), JsonRepNode.MATCHING);
        context.exportPropBoolean((_config.getWriterBackwardCompatible()), JsonRepNode.WRITER_BACKWARD_COMPATIBLE);
        context.exportPropBoolean((_config.getWriterDisableArrayWrapping()), JsonRepNode.WRITER_DISABLE_ARRAY_WRAPPING);
        context.exportPropBoolean((_config.getWriterForceArrayWrapping()), JsonRepNode.WRITER_FORCE_ARRAY_WRAPPING);
        context.exportPropBoolean((_config.getWriterNewlineDelimitedJson()), JsonRepNode.WRITER_NEWLINE_DELIMITED_JSON);
        context.exportPropBoolean((_config.getWriterPrettyPrint()), JsonRepNode.WRITER_PRETTY_PRINT);
        // Indent count and buffer capacity go through exportPropInt with defaults 4 and 65536, the
        // same defaults importPropInt uses.
        exportPropInt(context, JsonRepNode.WRITER_INDENT_COUNT, 4, _config.getWriterIndentCount());
        exportPropInt(context, JsonRepNode.WRITER_BUFFER_CAPACITY, 65536, _config.getWriterBufferCapacity());
        context.exportPropBoolean(_config.isWriterOmitNullValues(), JsonRepNode.WRITER_OMIT_NULL_VALUES);
        context.exportPropBoolean(_config.isWriterOmitEmptyValues(), JsonRepNode.WRITER_OMIT_EMPTY_VALUES);
        context.exportPropBoolean(_config.isWriterOmitEmptyArrays(), JsonRepNode.WRITER_OMIT_EMPTY_ARRAYS);
        context.exportPropBoolean(_config.isWriterOmitEmptyObjects(), JsonRepNode.WRITER_OMIT_EMPTY_OBJECTS);
        context.exportPropBoolean(_config.isWriterOmitEmptyOptionalElems(), JsonRepNode.WRITER_OMIT_EMPTY_OPTIONAL_ELEMS); 

        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException
    {
        context.importVersion(NodeTypeNumbers.REP_RUNTIME_JSON, CURRENT_VERSION);

        // The whole config is rebuilt, so every setting not read here takes the builder default.
        // ENCODING and TRIMINPUT come from the base rep keys. Invisible-element output is always
        // false, and DSEL for expressions is always enabled.
        _config = JsonRepConfig.newBuilder()
                .setMatching(context.importPropBoolean(JsonRepNode.MATCHING))
                .setEncoding(context.importPropString(RepNode.ENCODING))
                .setTrimInput(context.importPropBoolean(RepNode.TRIMINPUT))
                .setWriterBackwardCompatible(context.importPropBoolean(JsonRepNode.WRITER_BACKWARD_COMPATIBLE))
                .setWriterDisableArrayWrapping(context.importPropBoolean(JsonRepNode.WRITER_DISABLE_ARRAY_WRAPPING))
                .setWriterForceArrayWrapping(context.importPropBoolean(JsonRepNode.WRITER_FORCE_ARRAY_WRAPPING))
                .setWriterNewlineDelimitedJson(context.importPropBoolean(JsonRepNode.WRITER_NEWLINE_DELIMITED_JSON))        
                .setWriterPrettyPrint(context.importPropBoolean(JsonRepNode.WRITER_PRETTY_PRINT))
                .setWriterIndentCount(importPropInt(context, JsonRepNode.WRITER_INDENT_COUNT, 4))
                .setWriterBufferCapacity(importPropInt(context, JsonRepNode.WRITER_BUFFER_CAPACITY, 65536))
                .setWriterOmitNullValues(context.importPropBoolean(JsonRepNode.WRITER_OMIT_NULL_VALUES))
                .setWriterOmitEmptyValues(context.importPropBoolean(JsonRepNode.WRITER_OMIT_EMPTY_VALUES))
                .setWriterOmitEmptyArrays(context.importPropBoolean(JsonRepNode.WRITER_OMIT_EMPTY_ARRAYS))
                .setWriterOmitEmptyObjects(context.importPropBoolean(JsonRepNode.WRITER_OMIT_EMPTY_OBJECTS))
                .setWriterOmitEmptyOptionalElems(context.importPropBoolean(JsonRepNode.WRITER_OMIT_EMPTY_OPTIONAL_ELEMS))
				.setOutputInvisibleElements(!isOutputOnlyVisibleElements())
                .setUseDSELForExpressions(true)
                .build();     
        
        // Called last, after this class's properties, matching the order in doExport.
        super.doImportProperties(context);
    }

    private int importPropInt(ImportExportContext context, String propName, int defaultVal) throws IOException {
        // An absent property yields the default. A present one is returned as stored, except that a
        // stored 0 stands for the default.
        int val = (context.propExists(propName) ? context.importPropInt(propName) : defaultVal);
        // Worked values: a stored 8 gives 8, a stored 0 gives 4 for the indent count, and a
        // missing buffer capacity gives 65536.
        return (val == 0 ? defaultVal : val);
    }

    /**
     * Writes a value equal to its default as 0. For example, indent 4 is stored as 0 and indent 2
     * as 2, and importPropInt maps the 0 back to 4.
     */
    private void exportPropInt(ImportExportContext context, String propName, int defaultVal, int val) throws IOException {
        if (val == defaultVal) { 
            context.exportPropInt(0, propName);    
        } else { 
            context.exportPropInt(val, propName);
        }
    }
    
    
    public boolean isMatching() {
        // Returns false when no config exists yet as well as when matching is off.
        if (_config != null && _config.getMatching()) {
            return true;
        }
        return false;
    }
    
    public void setMatching(boolean matching) { 
        // Writes into the current config object, which a later doImportProperties discards.
        _config.setMatching(matching);
    }
    
    @Override
    public void setEncoding(String encoding) { 
        // The base class stores the raw value first. The config then receives the resolved one,
        // which is UTF-8 when the stored encoding is null.
        super.setEncoding(encoding);
        _config.setEncoding(getEncodingOrDefault());
    }    
    
    public boolean isWriterBackwardCompatible() {
        return _config.getWriterBackwardCompatible();
    }
    
    public void setWriterBackwardCompatible(boolean backwardCompatible) {
        _config.setWriterBackwardCompatible(backwardCompatible);
    }

    public boolean isWriterDisableArrayWrapping() {
        return _config.getWriterDisableArrayWrapping();
    }
    
    public void setWriterDisableArrayWrapping(boolean disableArrayWrapping) {
        _config.setWriterDisableArrayWrapping(disableArrayWrapping);
    }
    
    public boolean isWriterForceArrayWrapping() {
        return _config.getWriterForceArrayWrapping();
    }
    
    public void setWriterForceArrayWrapping(boolean forceArrayWrapping) {
        _config.setWriterForceArrayWrapping(forceArrayWrapping);
    }

    public boolean getWriterNewlineDelimitedJson() {
        return _config.getWriterNewlineDelimitedJson();
    }
        
    public void setWriterNewlineDelimitedJson(boolean newlineDelimitedJson) {
        _config.setWriterNewlineDelimitedJson(newlineDelimitedJson);
    }
        
    public boolean isWriterPrettyPrint() {
        return _config.getWriterPrettyPrint();
    }
    
    public void setWriterPrettyPrint(boolean pretty) {
        _config.setWriterPrettyPrint(pretty);
    }
    
    public int getWriterIndentCount() {
        return _config.getWriterIndentCount();
    }
    
    public void setWriterIndentCount(int indentCount) {
        _config.setWriterIndentCount(indentCount);
    }
    
    public int getWriterBufferCapacity() {
        return _config.getWriterBufferCapacity();
    }
    
    public void setWriterBufferCapacity(int bufferCapacity) {
        _config.setWriterBufferCapacity(bufferCapacity);
    }
    
    public boolean isWriterOmitNullValues() {
        return _config.isWriterOmitNullValues();
    }
    
    public void setWriterOmitNullValues(boolean omitNullValues) {
        _config.setWriterOmitNullValues(omitNullValues);
    }    
    
    public boolean isWriterOmitEmptyValues() {
        return _config.isWriterOmitEmptyValues();
    }
    
    public void setWriterOmitEmptyValues(boolean omitEmptyValues) {
        _config.setWriterOmitEmptyValues(omitEmptyValues);
    }
    
    public boolean isWriterOmitEmptyArrays() {
        return _config.isWriterOmitEmptyArrays();
    }
    
    public void setWriterOmitEmptyArrays(boolean omitEmptyArrays) {
        _config.setWriterOmitEmptyArrays(omitEmptyArrays);
    }    
    
    public boolean isWriterOmitEmptyObjects() {
        return _config.isWriterOmitEmptyObjects();
    }
    
    public void setWriterOmitEmptyObjects(boolean omitEmptyObjects) {
        _config.setWriterOmitEmptyObjects(omitEmptyObjects);
    }     
  
    public boolean isWriterOmitEmptyOptionalElems() {
    		return _config.isWriterOmitEmptyOptionalElems();
    }

    public void setWriterOmitEmptyOptionalElems(boolean omitEmptyOptionalElems) {
    		_config.setWriterOmitEmptyOptionalElems(omitEmptyOptionalElems);
    }
    
    public boolean isReaderRequiresLocationTracking() {
        // Reflects the value build last stored; createJsonReaderConfig does not consult it.
        return _config.getReaderRequiresLocationTracking();
    }
    
    public JsonRepConfig repConfig() {
        return _config;
    }    
    
    @Override
    public void build(MapExecutionContextInternal ec, RuntimeElemNode rootElem, IoRuntime ioRuntime)
    {  
        // Runs the base build first. The location flag is skipped when rootElem is null, because
        // requireLocator dereferences the root.
        super.build(ec, rootElem, ioRuntime);
        if (rootElem != null) { 
            _config.setReaderRequiresLocationTracking(requireLocator(ec, rootElem));
        }
    }
    
    private boolean requireLocator(MapExecutionContextInternal mapEc, RuntimeElemNode rootElem) {
        // Any one of the three conditions is enough to need location tracking.
        return isShowDocument(mapEc, rootElem) || mapEc.isStructValidating() || rootElem.getExprCount(1) > 0;
    }
    
    /**
     * Builds a new reader config on each call from the current settings, with a model derived from
     * the given schema.
     */
    public JsonReaderConfig createJsonReaderConfig(Schema schema) { 
        return new JsonReaderConfig()
            .setIsMatching(isMatching())
            .setEncoding(getEncoding())
            .setTrimInput(isTrimInput())
            .setRootModel(new JsonModelBuilder().build(schema))
            .setUseDSELForExpressions(true);
    }
    
    @Override
    public String getEncodingOrDefault() { 
    		// Fills the field itself, so after one call the stored encoding is no longer null.
    		if (_encoding == null) {
    			_encoding = DEFAULT_FILE_ENCODING;
    		}
    		return _encoding;
    }
        
	@Override
	public RepConfigBase getRepConfig() {
		// Returns the live config object, so changes made through it affect this runtime.
		return repConfig();
	}   
}
