/*
 * Derives Avro schemas for runtime elements. calcRecord finds the record element, and an
 * ExporterAvro exports it to a Schema; the two are kept together in an AvroRecord. When
 * isRuntimeOnly() is true, records are cached per element path and per thread; otherwise each
 * request builds a new one. Read and write schemas use an explicit schema when one is set and
 * otherwise fall back to the derived one. Export warnings and fatal errors go into the context's
 * execution status through a nested error handler.
 */
package com.valtano.transform.runtime.rep;

import com.valtano.base.BaseTypeNode;
import com.valtano.transform.exporting.ExporterAvro;
import com.valtano.transform.exporting.ExporterAvroException;
import com.valtano.transform.exporting.ExporterAvroFactory;
import com.valtano.transform.exporting.ExporterErrorHandler;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.StatusItemInternal;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.SchemaBuilder.TypeBuilder;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.runtime.common.SeverityLevel;

public abstract class AdapterRepRuntimeImpl extends RepRuntimeImpl implements AdapterRepRuntime {

  /**
   * Keys are fresh strings built by getKey and held by nothing but this map, so WeakHashMap can
   * drop an entry after any garbage collection. getRecord then rebuilds it.
   */
  private Map<String, WeakReference<AvroRecord>> _cache = Collections.synchronizedMap(new WeakHashMap<String, WeakReference<AvroRecord>>());

  public AdapterRepRuntimeImpl(BaseTypeNode type) {
    super(type);
  }

  public Schema getReadSchema(RuntimeElemNode elemNode, MapExecutionContextInternal ec) throws IOException
  {
    // An explicit read schema wins, and elemNode and ec are then ignored.
    if (getReadSchema() != null) {
      return getReadSchema();
    }
    return getSchema(elemNode, ec);
  }

  public Schema getWriteSchema(RuntimeElemNode elemNode, MapExecutionContextInternal ec) throws IOException
  {
    if (getWriteSchema() != null) {
      return getWriteSchema();
    }
    Schema elemSchema = getSchema(elemNode,ec);
    
    if (isShowDocNotOnRoot(elemNode,ec)) {
      // a showdoc: enclose record instance in a record
      TypeBuilder<Schema> tb = SchemaBuilder.builder();
      // A dimension element keeps its schema as is; any other element becomes an array of its
      // schema. Example: a non-dimension element "item" yields a record "showRoot" with one field
      // holding an array of item records.
      Schema rowSchema = elemNode.isDimension()?elemSchema:tb.array().items(elemSchema);
      // The field name goes through AvroUtils.toAvroName, and the raw element name is kept on the
      // record through setOriginalName.
      Schema rec= tb.record("showRoot").fields().name(AvroUtils.toAvroName(elemNode.getName())).type(rowSchema).noDefault().endRecord();
      AvroSchemaUtils.setOriginalName(rec, elemNode.getName());
      return rec;
    }
    // a regular dochread query
    return elemSchema;
  }
  
  protected boolean isShowDocNotOnRoot(RuntimeElemNode elemNode, MapExecutionContextInternal ec) {
    // True only when a context is given, the context is in show-element mode, and the element is
    // not the root. The same test switches off expressions during export.
    if (ec != null && ec.isShowElem() && !elemNode.isRoot()) {
      return true;
    }
    return false;
  }

  @Override
  public Schema getSchema(RuntimeElemNode elemNode) throws IOException {
    return getRecord(elemNode, null).getAvroSchema();
  }

  public RuntimeElemNode getRecordElemNode(RuntimeElemNode elemNode) throws IOException {
    return getRecord(elemNode, null).getRecordElem();
  }

  public Schema getSchema(RuntimeElemNode elemNode, MapExecutionContextInternal ec) throws IOException
  {
    try {
      return getRecord(elemNode, ec).getAvroSchema();
    } catch (IOException e) {
      // When a context is given, the failure is recorded in its status; it is then rethrown.
      if (ec != null) {
        StatusItemInternal sii = (StatusItemInternal) ec.getExecutionStatusInternal().addItem(64,
          306, e);
      }
      throw e;
    }
  }

  public RuntimeElemNode getRecordElemNode(RuntimeElemNode elemNode, MapExecutionContextInternal ec) throws IOException
  {
    return getRecord(elemNode, ec).getRecordElem();
  }

  private AvroRecord getRecord(RuntimeElemNode elemNode, MapExecutionContextInternal ec) throws IOException
  {
    // When not runtime-only, no cache is used and each call exports the schema again. A
    // RuntimeException from creation is wrapped in an IOException.
    if (!isRuntimeOnly()) {
      try {
        return createAvroRecord(elemNode, ec);
      } catch (RuntimeException e) {
        throw new IOException(e);
      }
    }

    String key = getKey(elemNode);
    WeakReference<AvroRecord> ref = null;
    try {
      // createAvroRecord reports failures as RuntimeException so that it can run inside this
      // lambda. That exception is wrapped in an IOException here, and a failed computation leaves
      // no map entry.
      ref = _cache.computeIfAbsent(key, k -> new WeakReference<>(createAvroRecord(elemNode, ec)));
    } catch (RuntimeException e) {
      throw new IOException(e);
    }
    AvroRecord ar = ref.get();

    if (ar == null) {
      // Something happened with weak ref, reexecute
      _cache.remove(key);
      return getRecord(elemNode,ec);
    }

    return ar;
  }

  // Records are cached per element path and per thread
  private String getKey(RuntimeElemNode elemNode) {
    // Example: identifying path "a/b" on thread id 17 gives key "a/b_17". A null path becomes
    // "null" through String.valueOf.
    return new StringBuilder(String.valueOf(elemNode.getIdentifyingPath())).append("_").append(Thread.currentThread().getId()).toString();
  }

  private AvroRecord createAvroRecord(RuntimeElemNode elemNode, MapExecutionContextInternal ec) {
    // The runtime's lock check is off only while the record is built; the finally block turns it
    // back on even if creation fails.
    elemNode.getRuntime().disableLockCheck();
    try {
      // Without a context there is no status to report to, so the exporter gets a null error
      // handler.
      ExporterErrorHandler eh = ec == null ? null : new StatusExporterErrorHandler(ec);
      return new AvroRecord(elemNode, this,ec, eh);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      elemNode.getRuntime().enableLockCheck();
    }
  }

  private class StatusExporterErrorHandler implements ExporterErrorHandler {
    private final MapExecutionContextInternal _ec;

    private StatusExporterErrorHandler(MapExecutionContextInternal ec) {
      _ec = ec;
    }

    @Override
    public void warn(RuntimeElemNode elemNode, String message) {
      notifyStatus(elemNode, message, SeverityLevel.WARN);
    }

    @Override
    public void fatal(RuntimeElemNode elemNode, String message) {
      notifyStatus(elemNode, message, SeverityLevel.FATAL);
    }

    private void notifyStatus(RuntimeElemNode elemNode, String message, SeverityLevel severityLevel) {
      ExecutionStatusInternal status = _ec.getExecutionStatusInternal();
      // Each message becomes its own status item, with the given severity and code 4000 and tagged
      // with the element, before it is added to the status.
      StatusItemInternal re = (StatusItemInternal) status.createStatusItem(severityLevel, 4000);
      re.addNode(elemNode);
      re.setText(message);
      status.addItem(re);
    }
  }

  private class AvroRecord {

    private final RuntimeElemNode _recordElem;

    private final Schema _avroSchema;

    public AvroRecord(RuntimeElemNode elemNode, RepRuntime repRuntime, MapExecutionContextInternal ec, ExporterErrorHandler exporterErrorHandler) throws IOException {
      try {
        // The schema is exported from the record element that calcRecord returns, which
        // getRecordElemNode hands back alongside it.
        _recordElem = repRuntime.calcRecord(elemNode);
        ExporterAvro exporter = ExporterAvroFactory.create(repRuntime);
        exporter.setErrorHandler(exporterErrorHandler);
   
        // Documentation is left out of the exported schema.
        exporter.setIncludeDocumentation(false);
        exporter.setDisableExpressions(isShowDocNotOnRoot(elemNode,ec));
        _avroSchema = exporter.export(_recordElem, repRuntime);
      } catch (ExporterAvroException e) {
        throw new IOException(e);
      }
    }

    public RuntimeElemNode getRecordElem() {
      return _recordElem;
    }

    public Schema getAvroSchema() {
      return _avroSchema;
    }

  }

  /**
   * Always returns this runtime, whatever element is passed.
   */
  public RepRuntime getEffectiveRepRuntime(RuntimeElemNode elemNode) {
    return this;
  }

  public void resetRecordCache() {
    // Swaps in a new empty map, so each later runtime-only lookup builds its record again.
    _cache =  Collections.synchronizedMap(new WeakHashMap<String, WeakReference<AvroRecord>>());
  }

}
