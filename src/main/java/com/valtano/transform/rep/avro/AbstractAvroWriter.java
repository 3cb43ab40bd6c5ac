/*
 * Turns a stream of SAX events into Avro generic records. Each event is matched to a runtime
 * element node through the inherited lookup, and each visible record node gets one record on a
 * stack. Writing starts on the first matched element, which fixes the top schema and the output
 * target, so setResult or setOutputByteStream must be called before that. Text is buffered per
 * element and converted with the schema of the field it lands in, and finished nested records are
 * attached to their parent the same way. Each completed top record goes to a subclass-supplied
 * DatumWriter or into a JavaObjectResult, and endDocument closes the run.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.LoggerSupport;
import com.valtano.transform.rep.Messages;
import com.valtano.transform.runtime.ElemLookupFilter;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.NullOutputStream;
import com.valtano.util.Serializer;
import com.valtano.util.Util;
import com.valtano.utillog.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public abstract class AbstractAvroWriter extends ElemLookupFilter implements
        Serializer {

    private static final Log _log = LoggerSupport.makeLogger();

    protected final AvroRepRuntimeImpl _repRuntime;

    protected IoRuntime _ioRuntime;

    protected ExecutionStatusInternal _results;

    protected OutputStream _output;

    protected JavaObjectResult _objectResult;

    /**
     * Node of the element being handled, refreshed by every SAX callback; the add and report
     * helpers read it instead of taking it as an argument.
     */
    protected RuntimeElemNode _currentElem;

    protected DatumWriter<GenericRecord> _datumWriter;

    /**
     * Records still being filled, innermost on top; null until writing starts and again after it
     * ends, which is what isWritingStarted tests.
     */
    protected Stack<GenericData.Record> _genericRecords;

    /**
     * Runs parallel to _genericRecords: for each open record, the child nodes whose list index
     * matches the field index in that record's schema.
     */
    protected Stack<List<RuntimeElemNode>> _childrenInSchemaOrder;

    /**
     * Mapping looked up for the first matched element: its schema is the schema of the bottom
     * record, and its record element marks where a finished record is written out.
     */
    private AvroRecord _avroRecord;

    /** The text of the current element, gathered from its start until it ends. */
    private final StringBuilder _text = new StringBuilder();

    /**
     * Defers making a value until the target schema is known, after union branches and array
     * element types have been resolved.
     */
    private interface ValueProvider {

        Object getValue(Schema s);
    }

    public AbstractAvroWriter(ExecutionStatusInternal results,
            AvroRepRuntimeImpl avroRepRuntimeImpl, IoRuntime runtime,
            MapExecutionContextInternal ec, OutputStream outputStream,
            RuntimeElemNode rootElem) {

        super(rootElem, ec, false);
        _results = ec.getExecutionStatusInternal();
        _output = outputStream;
        _repRuntime = avroRepRuntimeImpl;
        _ioRuntime = runtime;
    }

    /**
     * Picks the output target once per run: a set byte stream wins over an object result, and with
     * neither the records are discarded into a null stream. For an object result the held object
     * is cleared so that writeGenericRecord starts a fresh result. I/O failures are rethrown as
     * SAXException.
     */
    private void startWriting(RuntimeElemNode elemNode) throws SAXException {
        try {

            _avroRecord = _repRuntime.getRecord(elemNode);

            // Without any output target, records are written to a null stream
            if (_output == null && _objectResult == null) {
                _output = new NullOutputStream();
            }
            if (_output != null) {
                try {
                    _datumWriter = createDatumWriter(_avroRecord.getAvroSchema(),
                            _output);
                } catch (IOException e) {
                    throw new SAXException(e);
                }
            } else if (_objectResult != null) {
                _objectResult.setObject(null);
            }
            _genericRecords = new Stack<GenericData.Record>();
            _childrenInSchemaOrder = new Stack<List<RuntimeElemNode>>();
            
            
        } catch (IOException e) {
            throw new SAXException(e);
        }

    }

    /**
     * Closes the datum writer, or, for an object result that received no record, hands over the
     * record left on top of the stack. Clearing both stacks lets the next matched element start a
     * new writing run.
     */
    private void endWriting() throws SAXException {
        if (_output != null) {
            try {
                closeDatumWriter(_output);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        } else if (_objectResult != null && _objectResult.getObject() == null) {
            if (_genericRecords != null && !_genericRecords.isEmpty()) {
                _objectResult.setObject(_genericRecords.pop());
            }
        } 

        _genericRecords = null;
        _childrenInSchemaOrder = null;
    }

    private boolean isWritingStarted() {
        if (_genericRecords != null) {
            return true;
        }
        return false;
    }

    @Override
    public void endDocument() throws SAXException {
        // Output is only closed when some matched element started a writing run.
        if (isWritingStarted()) {
            endWriting();
        }
        super.endDocument();
    }

    /**
     * Called once per writing run with the top record's schema; the returned writer is passed back
     * to write for each completed top record.
     */
    public abstract DatumWriter<GenericRecord> createDatumWriter(
            Schema schema, OutputStream output) throws IOException;

    /**
     * Called at the end of a run that writes to a stream, with the current output stream.
     */
    public abstract void closeDatumWriter(OutputStream output)
            throws IOException;

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        // Passing the event on first lets getCurrentElem return this element's node; elements that
        // match no node go no further.
        super.startElement(uri, localName, qName, atts);
        _currentElem = getCurrentElem();
        _text.setLength(0);

        if (_currentElem == null) {
            return;
        }

        if (!isWritingStarted()) {
            startWriting(_currentElem);
        }

        if (isAvroGenericRecord(_currentElem)) {
            pushGenericRecord(_currentElem);
        }

    }

    /**
     * If no schema can be resolved, an error is reported and nothing is pushed. Each pushed record
     * is paired with its schema-ordered child list.
     */
    private void pushGenericRecord(RuntimeElemNode recordElem) {
        Schema recordSchema = getGenericRecordSchema(recordElem);
        if (recordSchema == null) {
            reportFatal(recordElem, NLS.bind(
                    Messages.AvroWriter_RecordMismatch,
                    recordElem.getName(), recordSchema));
            return;
        }
        _genericRecords.push(createGenericRecord(recordSchema));
        _childrenInSchemaOrder.push(getChildrenInSchemaOrder(recordElem));
    }

    /**
     * The bottom record uses the top schema. A nested record takes the schema of its field in the
     * parent record. For a union the null branches are dropped, and if several remain the
     * element's position in its parent picks one, e.g. [null, A, B] with position 1 gives B. For
     * an array field the element type is used, since each occurrence becomes one array item.
     */
    private Schema getGenericRecordSchema(RuntimeElemNode recordNode) {
        Schema recordSchema = null;
        if (_genericRecords.isEmpty()) {
            recordSchema = _avroRecord.getAvroSchema();
        } else {
            Schema parentSchema = _genericRecords.peek().getSchema();
            Schema.Field field = getAvroField(recordNode, parentSchema);
            if (field == null) {
                return null;
            }

            Schema fieldSchema = field.schema();
            if (fieldSchema.getType() == Type.UNION) {
                List<Schema> nonNull = new ArrayList<Schema>();
                for (Schema altSchema : field.schema().getTypes()) {
                    if (altSchema.getType() != Type.NULL) {
                        nonNull.add(altSchema);
                    }
                }
                if (nonNull.size() == 1) {
                    recordSchema = nonNull.get(0);
                } else {
                    recordSchema = nonNull.get(recordNode.getPositionInParent());
                }
            } else {
                recordSchema = fieldSchema;
            }
            
            if (recordSchema.getType() == Type.ARRAY) {
                recordSchema = recordSchema.getElementType();
            }
            
        }
        return recordSchema;
    }

    private GenericData.Record createGenericRecord(Schema recordSchema) {
        // Pre-filling array fields means a repeating element that never occurs yields an empty
        // array rather than null, which setDefaultValues would leave alone since it skips arrays.
        GenericData.Record avroRecord = new GenericData.Record(recordSchema);

        // Array fields start out as empty arrays
        for (Schema.Field field : recordSchema.getFields()) {
            if (field.schema().getType() == Type.ARRAY) {
                GenericData.Array<Object> array = new GenericData.Array<Object>(0,
                        field.schema());
                avroRecord.put(field.name(), array);
            }
        }

        return avroRecord;
    }

    /**
     * Flattens invisible nodes that are not choices into their own children, so a node's index in
     * the list equals its field index in the record schema. Example: children a, an invisible
     * group holding b and c, then d give [a, b, c, d], so d maps to field 3. Visible nodes and
     * choices take one slot each.
     */
    private List<RuntimeElemNode> getChildrenInSchemaOrder(
            RuntimeElemNode recordElem) {
        List<RuntimeElemNode> children = new ArrayList<RuntimeElemNode>();
        for (int i = 0; i < recordElem.getChildCount(); i++) {
            RuntimeElemNode childElem = (RuntimeElemNode) recordElem
                    .getChildAt(i);
            if (childElem.isVisible()) {
                children.add(childElem);
            } else if (AvroUtils.isChoice(childElem)) {
                children.add(childElem);
            } else {
                children.addAll(getChildrenInSchemaOrder(childElem));
            }
        }
        return children;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        _currentElem = getCurrentElem();

        if (_currentElem == null) {
            return;
        }

        // With no open record the event is only passed on.
        if (_genericRecords.isEmpty()) {
            super.endElement(uri, localName, qName);
            return;
        }

        // Buffered text is converted with the schema of the destination field, after union and
        // array resolution. The buffer is cleared so the enclosing element does not reuse it.
        if (_text.length() > 0) {
            final char[] text = _text.toString().toCharArray();
            _text.setLength(0);
            addCurrentToParent(_genericRecords.peek(), new ValueProvider() {

                @Override
                public Object getValue(Schema s) {
                    return AvroUtils.toAvroValue(s, text, 0, text.length);
                }

            });
        }

        if (isAvroGenericRecord(_currentElem)) {
            popGenericRecord(_currentElem);
        }

        super.endElement(uri, localName, qName);
    }

    /**
     * Pops both stacks together, fills unset primitive fields with defaults, and attaches the
     * record to its parent through the same field resolution used for text. Only the node mapped
     * as the top record is written out; nested ones live on inside their parent.
     */
    private void popGenericRecord(RuntimeElemNode recordElem) {

        final GenericData.Record avroRecord = _genericRecords.pop();
        _childrenInSchemaOrder.pop();
        setDefaultValues(avroRecord);
        if (!_genericRecords.isEmpty()) {
            addCurrentToParent(_genericRecords.peek(), new ValueProvider() {

                @Override
                public Object getValue(Schema s) {
                    return avroRecord;
                }

            });
        }

        if (recordElem == _avroRecord.getRecordElem()) {
            writeGenericRecord(avroRecord);
        }

    }

    /**
     * Write failures are reported on the execution status rather than thrown, so later records are
     * still processed. With an object result the first record is stored alone and later ones turn
     * it into a list: three records give r1, then [r1, r2], then [r1, r2, r3].
     */
    private void writeGenericRecord(GenericData.Record avroRecord) {
        if (_output != null) {

            try {
                write(_datumWriter, avroRecord);
            } catch (IOException e) {
                reportFatal(_currentElem, e);
            } catch (NullPointerException e) {
                reportFatal(_currentElem, e);
            } catch (DataFileWriter.AppendWriteException e) {
                reportFatal(_currentElem, e);
            }

        } else if (_objectResult != null) {
            if (_objectResult.getObject() == null) {
                _objectResult.setObject(avroRecord);
            } else if (_objectResult.getObject() instanceof Collection<?>) {
                @SuppressWarnings("unchecked")
                Collection<Object> coll = (Collection<Object>)_objectResult.getObject();
                coll.add(avroRecord);
            } else {
                List<Object> list = new ArrayList<Object>();
                list.add(_objectResult.getObject());
                list.add(avroRecord);
                _objectResult.setObject(list);
            }
        }
    }

    /**
     * Only fields still null are filled, and only those of primitive type; record, array, map,
     * union and fixed fields stay as they are.
     */
    private void setDefaultValues(GenericData.Record parentRecord) {

        for (Schema.Field field : parentRecord.getSchema().getFields()) {
            if (parentRecord.get(field.name()) != null) {
                continue;
            }
            
            switch (field.schema().getType()) {
            case RECORD:
            case ARRAY:
            case MAP:
            case UNION:
            case FIXED:
                // no default for these types
                continue;
            default:
            }

            setPrimitiveDefaultValue(parentRecord, field);

        }

    }

    /**
     * When AvroUtils offers no default for the type, a warning is reported and the field stays
     * null.
     */
    private void setPrimitiveDefaultValue(GenericData.Record parentRecord,
            Schema.Field field) {
        Object defaultValue = AvroUtils.getPrimitiveDefaultValue(field.schema());
        if (defaultValue == null) {
            reportWarning(_currentElem, NLS.bind(Messages.AvroWriter_MissingDefault,
                    field.name(), parentRecord));
        } else {
            parentRecord.put(field.name(), defaultValue);
        }
        
    }

    /**
     * Called once per completed top record when writing to a stream; IOException and
     * AppendWriteException thrown here are reported instead of propagated.
     */
    public abstract void write(DatumWriter<GenericRecord> datumWriter,
            GenericData.Record avroRecord) throws IOException;

    /**
     * True only for visible record nodes that are not strict ancestors of the top record element.
     * Nodes enclosing it therefore never open a record, and the top record is the bottom of the
     * stack.
     */
    private boolean isAvroGenericRecord(RuntimeElemNode elemNode) {
        if (elemNode == null) {
            return false;
        }
        if (!AvroUtils.isRecord(elemNode)) {
            return false;
        }
        if (!elemNode.isVisible()) {
            return false;
        }
        if (elemNode.isAncestorOf(_avroRecord.getRecordElem())
            && elemNode != _avroRecord.getRecordElem()) {
            return false;
        }
        return true;
    }

    /**
     * True for a node that is neither a group container nor repeating and must occur at least
     * once.
     */
    private boolean isMandatoryPrimitive(RuntimeElemNode elemNode) {
        if (elemNode == null) {
            return false;
        }
        if (!elemNode.isGroupContainer() && !elemNode.canIter()
            && elemNode.getOccurMinTimes() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void characters(final char[] ch, final int start, final int len)
            throws SAXException {

        // Text is gathered until the element ends, then converted with the schema of the field it
        // lands in. Group containers and text outside any open record are dropped.
        _currentElem = getCurrentElem();
        if (_currentElem == null || _currentElem.isGroupContainer()) {
            return;
        }

        if (_genericRecords.isEmpty()) {
            return;
        }

        _text.append(ch, start, len);
    }

    @Override
    public void setOutputByteStream(OutputStream output) {
        _output = output;
    }

    @Override
    public void setOutputCharStream(Writer writer) {
        // Can be safely ignored
    }

    @Override
    public ContentHandler asContentHandler() throws IOException {
        return this;
    }

    @Override
    public void setResult(Result result) {
        // A JavaObjectResult becomes the object target, a StreamResult must carry a byte stream,
        // and any other Result goes to Util.impossible.
        if (result instanceof JavaObjectResult) {
            _objectResult = (JavaObjectResult) result;
        } else if (result instanceof StreamResult) {
        	StreamResult sr = (StreamResult)result;
        	if (sr.getOutputStream() != null) {
                setOutputByteStream(sr.getOutputStream());
        	} else {
        		Util.impossible("Only an OutputStream is supported here");
        	}
        } else {
            Util.impossible("Result of type " + result.getClass()
                            + " is not supported");
        }
    }

    @Override
    public OutputStream getOutputByteStream() {
        return _output;
    }

    @Override
    public Writer getOutputCharStream() {
        return null;
    }

    /**
     * Finds the field for the current element in the parent's schema; when none is found the value
     * is dropped, getAvroField having reported the error.
     */
    private void addCurrentToParent(GenericData.Record parentRecord,
            ValueProvider provider) {
        Schema.Field field = getAvroField(_currentElem, parentRecord.getSchema());
        if (field == null) {
            return;
        }
        addCurrentToParent(parentRecord, field.name(), field.schema(), provider);
    }

    /**
     * Dispatches on the field schema: arrays get the value appended, unions resolve a branch and
     * dispatch again, and any other type stores the value under the field name.
     */
    private void addCurrentToParent(GenericData.Record parentRecord,
            String fieldName, Schema fieldSchema, ValueProvider provider) {
        switch (fieldSchema.getType()) {
        case ARRAY:
            addCurrentArrayToParent(parentRecord, fieldName, fieldSchema,
                    provider);
            break;
        case UNION:
            addCurrentUnionToParent(parentRecord, fieldName, fieldSchema,
                    provider);
            break;
        default:
            parentRecord.put(fieldName, provider.getValue(fieldSchema));
        }

    }

    /**
     * Reuses the array already in the record and creates one, sized for the node's minimum
     * occurrences, only if it is absent. The value is made with the element type, so an array of
     * int receives an int.
     */
    private void addCurrentArrayToParent(GenericData.Record parentRecord,
            String fieldName, Schema fieldSchema, ValueProvider provider) {
        @SuppressWarnings("unchecked")
        GenericData.Array<Object> array = (GenericData.Array<Object>) parentRecord.get(fieldName);
        if (array == null) {
            array = new GenericData.Array<Object>(_currentElem.getOccurMinTimes(),
                    fieldSchema);
            parentRecord.put(fieldName, array);
        }
        array.add(provider.getValue(fieldSchema.getElementType()));
    }

    /**
     * Under a choice group the branch index counts every branch, null included. Otherwise the
     * first non-null branch is taken, so [null, string] gives string. The resolved branch is
     * dispatched again, which lets it be an array.
     */
    private void addCurrentUnionToParent(GenericData.Record parentRecord,
            String fieldName, Schema fieldSchema, ValueProvider provider) {

        RuntimeElemNode parentNode = (RuntimeElemNode)_currentElem.getParentBaseNode();
        Schema altSchema = null;
        // group type 2: the alternative is chosen by position
        if (parentNode.getGroupType() == ElemNode.GROUP_CHOICE) {
            altSchema = fieldSchema.getTypes().get(_currentElem.getPositionInParent());
        } else {
            for (Schema schema : fieldSchema.getTypes()) {
                if (schema.getType() != Type.NULL) {
                    altSchema = schema;
                    break;
                }
            }
        }

        if (altSchema != null) {
            addCurrentToParent(parentRecord, fieldName, altSchema, provider);
        } else {
            reportFatal(_currentElem, NLS.bind(
                    Messages.AvroWriter_MissingAlternativeSchema,
                    fieldName, fieldSchema));
        }

    }

    /**
     * A child of a choice maps to the field of the choice itself, found by the choice's position
     * in its parent. Other nodes use their index in the schema-ordered child list of the innermost
     * open record. A miss is reported and gives null.
     */
    private Schema.Field getAvroField(RuntimeElemNode childElem, Schema parentSchema) {
        int pos = -1;

        RuntimeElemNode tdmParentNode = (RuntimeElemNode)childElem.getParentBaseNode();
        if (AvroUtils.isChoice(tdmParentNode)) {
            pos = tdmParentNode.getPositionInParent();
        } else {
            pos = _childrenInSchemaOrder.peek().indexOf(childElem);
        }
        
        Schema.Field field = pos < 0 ? null : parentSchema.getFields().get(pos);
        if (field == null) {
            reportFatal(childElem, NLS.bind(
                    Messages.AvroWriter_FieldNotFound, childElem.getName(),
                    parentSchema));
        }
        return field;
    }

    /**
     * Adds an item naming the node and the message to the execution status; reportWarning differs
     * only in the first code passed to addItem.
     */
    private void reportFatal(RuntimeElemNode curElem, String text) {
        StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(
                64, 2400);
        re.addNode(curElem);
        re.setText(text);
    }
    
    private void reportFatal(RuntimeElemNode curElem, Throwable e) {
        reportFatal(curElem, 2400, e);
    }
    
    /**
     * Same as the text variant, but the item carries the exception and a caller-chosen status
     * code.
     */
    private void reportFatal(RuntimeElemNode curElem, int status, Throwable e) {
        StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(
                64,  status);
        re.addNode(curElem);
        re.setException(e);
    }

    private void reportWarning(RuntimeElemNode curElem, String text) {
        StatusItemInternal re = _ec.getExecutionStatusInternal().addItem(
                2, 2400);
        re.addNode(curElem);
        re.setText(text);
    }
}
