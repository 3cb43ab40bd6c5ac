/*
 * Reads an Avro object container stream and replays every record it holds as SAX events on the
 * inherited content handler, with all elements in the Avro rep namespace. parseSubclass brackets
 * the run with a prefix mapping, and parseRoot adds a wrapper element when the root runtime
 * element is not the record element. parseRecords picks a byte stream from the StreamSource and
 * iterates the file's records. parseRecord, parse, parseUnion and parsePrimitive then walk each
 * record recursively, pairing runtime child elements with schema fields by position. Problems are
 * recorded as status items through reportFatal instead of being thrown.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.AbstractFileReader;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.util.ByteLocator;
import com.valtano.util.ReaderInputStream;
import com.valtano.util.XmlUtils;
import com.valtano.utillog.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.xml.sax.SAXException;

/**
 * Reads an avro object file
 */
public class AvroReader
    extends AbstractFileReader
    implements ByteLocator
    {
    private static final Log _log = LoggerSupport.makeLogger();
    
    /**
     * Status codes passed to reportFatal, which records them on the execution status together with
     * the element being read.
     */
    private static final int RUNTIME_AVRO_UNSUPPORTED_INPUT_SOURCE = 5;
    private static final int RUNTIME_AVRO_UNRECOGNIZED_ELEMENT = 6;
    private static final int RUNTIME_AVRO_UNRECOGNIZED_FIELD = 7;
    
    private final RuntimeElemNode _rootElem;
    
    private final String _namespacePrefix;
    
    protected final AvroRepRuntimeImpl _repRuntime;
    private final RuntimeEngineInternal _runtimeEngine;
    private final MapExecutionContextInternal _ec;
    
    /**
     * Reset to zero at the start of each parse and reported through getOffset and the debug output
     * of start.
     */
    private long _offset;
    
    public AvroReader(ExecutionStatusInternal results, AvroRepRuntimeImpl repRuntime, IoRuntime ioRuntime,
                      MapExecutionContextInternal ec, RuntimeElemNode rootElem)
                                                                               {
        super(results);
        _rootElem = rootElem;
        _repRuntime = repRuntime;
        _ec = ec;
        // Resolved once so that the prefix mapping and every qualified name produced by start and
        // end use the same prefix.
        _namespacePrefix = ioRuntime.getNamespacePrefix("urn:valtano:rep:avro");
        _runtimeEngine = (RuntimeEngineInternal) repRuntime.getRuntime();
    }
    
    public boolean isByteLocator()
                                  {
        return true;
    }
    
    @Override
    public int getOffset()
                           {
        // Clamps the long offset into int range, so an offset of 3,000,000,000 is reported as
        // 2147483647 instead of wrapping to a negative number.
        return _offset > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) _offset;
    }
    
    @Override
    protected boolean checkSource(Source inputSource)
                                                     {
        if (!super.checkSource(inputSource)) {
            return false;
        }
        return true;
    }
    
    @Override
    public void parseSubclass()
                               throws IOException,
                                   SAXException
                                                 {
        if (_log.isDebugEnabled()) {
            _log.debug("Parsing " + _rootElem.getName() + " started");
        }
        long startTime = System.currentTimeMillis();
        
        _offset = 0;
        
        // The prefix mapping must open before the first startElement and close after the last
        // endElement, so it wraps the whole of parseRoot.
        _contentHandler.startPrefixMapping(_namespacePrefix, "urn:valtano:rep:avro");
        parseRoot(_rootElem, _inputSource);
        _contentHandler.endPrefixMapping(_namespacePrefix);
        
        long endTime = System.currentTimeMillis();
        if (_log.isDebugEnabled()) {
            _log.debug("Parsing " + _rootElem.getName() + " end. Duration " + (endTime - startTime) + "ms");
        }
    }
    
    /**
     * This determines if the root object is a record or data
     * 
     * @param rootElem
     * @param inputSource
     * @throws SAXException
     */
    private void parseRoot(RuntimeElemNode rootElem, StreamSource inputSource)
                                                                              throws IOException,
                                                                                  SAXException
                                                                                                {
        // If the root is a record, then we just call parse directly on it
        AvroRecord avroRecord = _repRuntime.getRecord(rootElem);
        // Root is not a record, it needs a generated element
        RuntimeElemNode recordElem = avroRecord.getRecordElem();
        // When the record element chosen by the rep runtime differs from the root, the root is
        // emitted as an extra enclosing element so the output still starts with the root; when
        // they are the same, parseRecord emits it once per record.
        boolean rootIsRecord = rootElem.equals(recordElem);
        if (!rootIsRecord) {
            start(rootElem);
        }
        parseRecords(avroRecord, inputSource);
        if (!rootIsRecord) {
            end(rootElem);
        }
    }
    
    private void parseRecords(AvroRecord avroRecord, StreamSource inputSource)
                                                                              throws IOException,
                                                                                  SAXException
                                                                                                {
        Schema recordSchema = avroRecord.getAvroSchema();
        GenericDatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>(recordSchema);
        
        InputStream inputStream = null;
        boolean openedHere = false;
        // Source precedence is byte stream, then character reader adapted to bytes, then a URL
        // from the system id; only the URL stream is opened here, so only that one is closed
        // below.
        if (inputSource.getInputStream() != null) {
            inputStream = inputSource.getInputStream();
        } else if (inputSource.getReader() != null) {
            inputStream = new ReaderInputStream(inputSource.getReader());
        } else if (inputSource.getSystemId() != null) {
            URL url = new URL(inputSource.getSystemId());
            inputStream = new BufferedInputStream(url.openStream());
            openedHere = true;
        } else {
            // With no usable input the failure is recorded and no element events are produced for
            // the records.
            reportFatal(avroRecord.getRecordElem(), RUNTIME_AVRO_UNSUPPORTED_INPUT_SOURCE);
            return;
        }
        
        RuntimeElemNode recordElemNode = avroRecord.getRecordElem();
        
        try {
            // DataFileStream reads the container header and its writer schema from the stream, and
            // the datum reader returns each record as a GenericRecord in the schema generated for
            // the record element.
            DataFileStream<GenericRecord> avroFile = new DataFileStream<GenericRecord>(inputStream, datumReader);
            Iterator<GenericRecord> it = avroFile.iterator();
            while (it.hasNext()) {
                GenericRecord datum = it.next();
                parseRecord(avroRecord, recordElemNode, datum);
            }
        } finally {
            // Streams supplied by the caller are left open for the caller to close.
            if (openedHere) {
                inputStream.close();
            }
        }
        
    }
    
    private void parseRecord(AvroRecord avroRecord, RuntimeElemNode groupElem, GenericRecord datum)
                                                                                                   throws IOException,
                                                                                                       SAXException
                                                                                                                     {
        start(groupElem);
        
        // Each runtime child is matched to the field at its own position in the parent, not by
        // name, so the schema field order must follow the child order: the child at position 2
        // reads the record's third field.
        for (int i = 0; i < groupElem.getChildCount(); i++) {
            RuntimeElemNode child = (RuntimeElemNode) groupElem.getChildAt(i);
            
            Schema.Field field = datum.getSchema().getFields().get(child.getPositionInParent());
            if (field == null) {
                reportFatal(child, RUNTIME_AVRO_UNRECOGNIZED_FIELD);
            }
            
            // The value is fetched by the field's name, and its type is taken from the field
            // schema instead of the value, so nullable and union fields are sorted out in parse.
            Object value = datum.get(field.name());
            
            Schema schema = field.schema();
            
            parse(avroRecord, child, schema, value);
            
        }
        
        end(groupElem);
        
    }
    
    private void parse(AvroRecord avroRecord, RuntimeElemNode elemNode, Schema schema, Object datum)
                                                                                                    throws IOException,
                                                                                                        SAXException
                                                                                                                      {
        // Dispatches on the schema type: records recurse into parseRecord with the nested element,
        // and scalar and enum values become one text-only element.
        switch (schema.getType()) {
        
        case RECORD:
            parseRecord(avroRecord, elemNode, (GenericRecord) datum);
            break;
        
        // can be enum
        case ENUM:
        case STRING:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BOOLEAN:
            parsePrimitive(elemNode, schema, datum);
            break;
        
        case UNION:
            parseUnion(avroRecord, elemNode, schema, datum);
            break;
        
        // Not supported as standalone datatypes
        case ARRAY:
        case NULL:
        case MAP:
        case FIXED:
        default:
            // TODO Throw fatal
        }
        
    }
    
    private void parseUnion(AvroRecord avroRecord, RuntimeElemNode elemNode, Schema schema, Object datum)
                                                                                                        throws IOException,
                                                                                                            SAXException
                                                                                                                          {
        // not always NULL first
        int index = GenericData.get().resolveUnion(schema, datum);
        // For a union of null and string holding "abc", resolveUnion returns the index of the
        // string branch, and parse then sends the value to parsePrimitive with the string schema.
        parse(avroRecord, elemNode, schema.getTypes().get(index), datum);
    }
    
    private void parsePrimitive(RuntimeElemNode elemNode, Schema schema, Object datum)
                                                                                      throws IOException,
                                                                                          SAXException
                                                                                                        {
        start(elemNode);
        // The value is converted to text with its own schema, so the same datum can be rendered
        // differently depending on the schema type given.
        characters(elemNode, AvroUtils.fromAvroDatum(schema, datum).toCharArray());
        end(elemNode);
    }
    
    // TODO Reduce duplication
    private void start(RuntimeElemNode elemNode)
                                                throws SAXException
                                                                   {
        // Every element uses the fixed Avro rep namespace URI, the node's local name and a
        // prefixed qualified name, and carries no attributes.
        _contentHandler.startElement("urn:valtano:rep:avro", elemNode.getLocalName(),
                                     _runtimeEngine.getPrefixedName(_namespacePrefix, elemNode.getLocalName()),
                                     XmlUtils.EMPTY_ATTR);
        if (_log.isDebugEnabled()) {
            _log.debug("Started " + elemNode.getName() + ". At offset=" + _offset + ". MinSize="
                       + elemNode.getMinSize() + ". MaxSize=" + elemNode.getMaxSize() + ". OccurMinTimes="
                       + elemNode.getOccurMinTimes() + ". OccurMaxTimes=" + elemNode.getOccurMaxTimes());
        }
        
    }
    
    private void end(RuntimeElemNode elemNode)
                                              throws SAXException
                                                                 {
        // Must mirror an earlier start call for the same node so that the SAX event nesting stays
        // balanced.
        _contentHandler.endElement("urn:valtano:rep:avro", elemNode.getLocalName(),
                                   _runtimeEngine.getPrefixedName(_namespacePrefix, elemNode.getLocalName()));
        if (_log.isDebugEnabled()) {
            _log.debug("Ended " + elemNode.getName());
        }
    }
    
    private void characters(RuntimeElemNode elemNode, char[] chars)
                                                                   throws SAXException
                                                                                     {
        // The whole value is passed in one characters event.
        _contentHandler.characters(chars, 0, chars.length);
        if (_log.isDebugEnabled()) {
            _log.debug("        " + elemNode.getName() + " value=" + new String(chars));
        }
    }
    
    @Override
    protected boolean processBuffer(int c)
                                          throws SAXException,
                                              IOException
                                                          {
        return false;
    }
    
    private void reportFatal(RuntimeElemNode curElem, int status)
                                                                 {
        reportFatal(curElem, status, null);
    }
    
    private void reportFatal(RuntimeElemNode curElem, int status, Throwable e)
                                                                              {
        // Recording the problem on the execution status does not stop the caller; parseRecords
        // returns after it for an unsupported source.
        StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(64, status);
        re.addNode(curElem);
        if (e != null) {
            re.setException(e);
        }
        
    }
}
