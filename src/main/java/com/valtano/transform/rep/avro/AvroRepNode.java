/*
 * Holds the settings of an Avro representation node: the namespace, the raw flag and the skip
 * count. It also computes records, handing all of this to one AvroRepRuntimeImpl that the
 * constructor creates. That same runtime is stored as the base class's runtime, so the node and
 * the base class work on shared state. On export a version marker is written before the base
 * class's properties, and on import it is read back in the same place.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents Avro representation.
 * <p>
 * The implementation details of this object are in {@link AvroRepRuntimeImpl}.
 */
public class AvroRepNode extends RepNode {
  /**
   * The log stream.
   */
  private static final Logger _log = LoggerFactory.getLogger(AvroRepNode.class);

  public static final String REP_NAMESPACE_AVRO = "urn:valtano:rep:avro";

  /**
   * Property name of the Avro namespace.
   */
  public static final String AVRO_NAMESPACE = "avroNamespace";

  /**
   * Whether or not input/output is raw (has no schema attached).
   */
  public static final String AVRO_SERIALIZE_RAW = "avroSerializeRaw";

  /**
   * Skip a number of elements.
   */
  public static final String AVRO_SKIP = "skip";

  /**
   * Version number that doExport writes and that doImportProperties passes to importVersion under
   * the REP_AVRO type number.
   */
  public static final int CURRENT_VERSION = 1;

  /**
   * Same object as the inherited _runtime, kept with its concrete type so the Avro accessors below
   * can call it without casts.
   */
  protected AvroRepRuntimeImpl _avroRuntimeImpl;

  public AvroRepNode() {
    this(null);
  }

  public AvroRepNode(BaseTypeNode settings) {
    super(settings);
    // One assignment fills both fields, so changes made through the Avro accessors are seen by
    // base-class code that uses _runtime.
    _runtime = _avroRuntimeImpl = new AvroRepRuntimeImpl(
        settings.findType(NodeTypeNumbers.REP_RUNTIME_AVRO));
    // The runtime takes this node's name, read after the base constructor has run.
    _runtime.setName(getName());
  }

  @Override
  public void doExport(ImportExportContext iec) throws IOException {
    // The version marker must come before the base properties, because doImportProperties reads it
    // back before them.
    iec.exportVersion(NodeTypeNumbers.REP_AVRO, CURRENT_VERSION);
    super.doExport(iec);
  }

  @Override
  public void doImportProperties(ImportExportContext iec) throws IOException {
    iec.importVersion(NodeTypeNumbers.REP_AVRO, CURRENT_VERSION);
    super.doImportProperties(iec);
  }

  public String getAvroNamespace() {
    return _avroRuntimeImpl.getAvroNamespace();
  }

  public void setAvroNamespace(String avroNamespace) {
    _avroRuntimeImpl.setAvroNamespace(avroNamespace);
  }

  public boolean isAvroSerializeRaw() {
    return _avroRuntimeImpl.isAvroSerializeRaw();
  }

  public void setAvroSerializeRaw(boolean avroSerializeRaw) {
    _avroRuntimeImpl.setAvroSerializeRaw(avroSerializeRaw);
  }

  public int getSkip() {
    return _avroRuntimeImpl.getSkip();
  }

  public void setSkip(int skip) {
    _avroRuntimeImpl.setSkip(skip);
  }

  public RuntimeElemNode calcRecord(RuntimeElemNode elem) {
    return _avroRuntimeImpl.calcRecord(elem);
  }
}
