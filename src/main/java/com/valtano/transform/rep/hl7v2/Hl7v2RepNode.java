/*
 * Holds the settings of an HL7 v2 representation: segment reordering plus the field, repetition,
 * component and subcomponent delimiters and the escape character. None of these are stored here;
 * every getter and setter hands the call to the Hl7v2RepRuntimeImpl created in the constructor.
 * Export and import add an HL7 v2 version marker before the superclass handles the shared
 * properties, so both sides read and write in the same order.
 */
package com.valtano.transform.rep.hl7v2;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.Hl7v2RepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;

public class Hl7v2RepNode extends RepNode {

  /** The HL7 v2 representation namespace. */
  public static final String REP_NAMESPACE_HL7V2 = "urn:valtano:rep:hl7v2";

  /**
   * Property key for the segment reordering flag that isReorderSegments and setReorderSegments
   * expose.
   */
  public static final String REORDER_SEGMENTS = "reorderSegments";

  /** Configuration version. */
  public static final int CURRENT_VERSION = 1;

  public static final int HL7V2 = 3;

  /**
   * The five delimiter keys name format attributes, while their values live in the runtime object.
   */
  public static final String FIELDDELIM = "fieldDelim"; // format attribute

  public static final String REPETITIONDELIM = "repetitionDelim"; // format attribute

  public static final String ESCAPECHAR = "escapeChar"; // format attribute

  public static final String COMPONENTDELIM = "componentDelim"; // format attribute

  public static final String SUBCOMPONENTDELIM = "subComponentDelim"; // format attribute

  /** Runtime binding to Hl7v2Runtime. */
  protected Hl7v2RepRuntimeImpl _hl7v2RuntimeImpl;

  public Hl7v2RepNode() {
    this(null);
  }

  public Hl7v2RepNode(final BaseTypeNode typeNode) {
    super(typeNode);

    // The single runtime object is stored in both the inherited _runtime field and the typed
    // _hl7v2RuntimeImpl. Base-class code and the accessors below therefore act on the same state.
    // Its type is looked up from typeNode through REP_RUNTIME_HL7V2.
    _runtime = _hl7v2RuntimeImpl = new Hl7v2RepRuntimeImpl(typeNode.findType
      (NodeTypeNumbers.REP_RUNTIME_HL7V2));
    // The node's name is copied onto the runtime once, here, at construction.
    _runtime.setName(getName());
  }

  @Override
  public void doExport(final ImportExportContext exportContext) throws IOException {
    // The version is written before the superclass properties. doImportProperties must read it at
    // the same point in the stream.
    exportContext.exportVersion(NodeTypeNumbers.REP_HL7V2, CURRENT_VERSION);
    super.doExport(exportContext);
  }

  @Override
  public void doImportProperties(final ImportExportContext exportContext) throws IOException {
    // Reads and checks the marker written by doExport before the superclass reads the rest,
    // matching the export order.
    exportContext.importVersion(NodeTypeNumbers.REP_HL7V2, CURRENT_VERSION);
    super.doImportProperties(exportContext);
  }

  /**
   * The value comes from the runtime object, so a change made through the runtime shows up here.
   */
  public boolean isReorderSegments() {
    return _hl7v2RuntimeImpl.isReorderSegments();
  }

  public void setReorderSegments(final boolean reorderSegments) {
    _hl7v2RuntimeImpl.setReorderSegments(reorderSegments);
  }

  public String getFieldDelim() {
    return _hl7v2RuntimeImpl.getFieldDelim();
  }

  public void setFieldDelim(final String fieldDelim) {
    _hl7v2RuntimeImpl.setFieldDelim(fieldDelim);
  }

  public String getRepetitionDelim() {
    return _hl7v2RuntimeImpl.getRepetitionDelim();
  }

  public void setRepetitionDelim(final String repetitionDelim) {
    _hl7v2RuntimeImpl.setRepetitionDelim(repetitionDelim);
  }

  public String getEscapeChar() {
    return _hl7v2RuntimeImpl.getEscapeChar();
  }

  public void setEscapeChar(final String escapeChar) {
    _hl7v2RuntimeImpl.setEscapeChar(escapeChar);
  }

  public String getComponentDelim() {
    return _hl7v2RuntimeImpl.getComponentDelim();
  }

  public void setComponentDelim(final String componentDelim) {
    _hl7v2RuntimeImpl.setComponentDelim(componentDelim);
  }

  public String getSubComponentDelim() {
    return _hl7v2RuntimeImpl.getSubComponentDelim();
  }

  public void setSubComponentDelim(final String subComponentDelim) {
    _hl7v2RuntimeImpl.setSubComponentDelim(subComponentDelim);
  }
}
