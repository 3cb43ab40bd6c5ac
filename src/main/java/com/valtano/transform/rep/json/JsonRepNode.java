/*
 * Represents a JSON structure. Every reader and writer option is forwarded to a JsonRepRuntimeImpl
 * that the constructor creates, and that runtime object is the only place these options are
 * stored; the accessors here hold no state of their own. On export, a version header for REP_JSON
 * is written before the base properties, and on import it is checked in the same position, so the
 * two methods must stay in step. The string constants name the same options as the accessor pairs.
 */
package com.valtano.transform.rep.json;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.ImportExportContext;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.runtime.rep.JsonRepRuntimeImpl;
import com.valtano.transform.struct.RepNode;

import java.io.IOException;

/**
 * JSON specific representation. This class is used by ElemNodes that store a
 * representation of an element.
 */
public class JsonRepNode extends RepNode {

   /** The namespace value for Json. */
   public static final String REP_NAMESPACE_JSON = "urn:valtano:rep:json";

   /**
    * The same object as the inherited _runtime, kept with its concrete type so that the option
    * accessors need no cast.
    */
   protected JsonRepRuntimeImpl _jsonRuntimeImpl;

   /**
    * The version number that doExport writes and that doImportProperties passes to importVersion.
    */
   public static final int CURRENT_VERSION = 1;

   public JsonRepNode() {
      this(null);
   }

   public JsonRepNode(BaseTypeNode parent) {
      super(parent);
      // The runtime is built from the type found on the parent under REP_RUNTIME_JSON. It is
      // assigned to both fields so that the base class and this class share it, and it takes this
      // node's name.
      _runtime = _jsonRuntimeImpl = new JsonRepRuntimeImpl(parent.findType(NodeTypeNumbers.REP_RUNTIME_JSON));
      _runtime.setName(getName());
      // Padded output is switched on for every new JSON representation.
      setPadOutput(true);
   }

   @Override
   public void doExport(ImportExportContext ctx) throws IOException {
      // The version header comes before the base properties, and doImportProperties reads it in
      // the same order.
      ctx.exportVersion(NodeTypeNumbers.REP_JSON, CURRENT_VERSION);
      super.doExport(ctx);
   }

   @Override
   public void doImportProperties(ImportExportContext ctx) throws IOException {
      ctx.importVersion(NodeTypeNumbers.REP_JSON, CURRENT_VERSION);
      super.doImportProperties(ctx);
   }

   public boolean isMatching() {
      return _jsonRuntimeImpl.isMatching();
   }

   public void setMatching(boolean val) {
      _jsonRuntimeImpl.setMatching(val);
   }

   public boolean isWriterBackwardCompatible() {
      return _jsonRuntimeImpl.isWriterBackwardCompatible();
   }

   public void setWriterBackwardCompatible(boolean val) {
      _jsonRuntimeImpl.setWriterBackwardCompatible(val);
   }

   /**
    * The disable flag and the force flag for array wrapping are stored independently, and nothing
    * here keeps them from both being true.
    */
   public boolean isWriterDisableArrayWrapping() {
      return _jsonRuntimeImpl.isWriterDisableArrayWrapping();
   }

   public void setWriterDisableArrayWrapping(boolean val) {
      _jsonRuntimeImpl.setWriterDisableArrayWrapping(val);
   }

   public boolean isWriterForceArrayWrapping() {
      return _jsonRuntimeImpl.isWriterForceArrayWrapping();
   }

   public void setWriterForceArrayWrapping(boolean val) {
      _jsonRuntimeImpl.setWriterForceArrayWrapping(val);
   }

   /**
    * Unlike the other boolean options, this getter uses the get prefix.
    */
   public boolean getWriterNewlineDelimitedJson() {
      return _jsonRuntimeImpl.getWriterNewlineDelimitedJson();
   }

   public void setWriterNewlineDelimitedJson(boolean val) {
      _jsonRuntimeImpl.setWriterNewlineDelimitedJson(val);
   }

   public boolean isWriterPrettyPrint() {
      return _jsonRuntimeImpl.isWriterPrettyPrint();
   }

   public void setWriterPrettyPrint(boolean val) {
      _jsonRuntimeImpl.setWriterPrettyPrint(val);
   }

   /**
    * The indent count is stored as given, with no range check at this level.
    */
   public int getWriterIndentCount() {
      return _jsonRuntimeImpl.getWriterIndentCount();
   }

   public void setWriterIndentCount(int val) {
      _jsonRuntimeImpl.setWriterIndentCount(val);
   }

   /**
    * The buffer capacity is stored as given, with no range check at this level.
    */
   public int getWriterBufferCapacity() {
      return _jsonRuntimeImpl.getWriterBufferCapacity();
   }

   public void setWriterBufferCapacity(int val) {
      _jsonRuntimeImpl.setWriterBufferCapacity(val);
   }

   /**
    * Each omission rule has its own flag, so null values, empty values, empty arrays, empty
    * objects and empty optional elements are controlled separately.
    */
   public boolean isWriterOmitNullValues() {
      return _jsonRuntimeImpl.isWriterOmitNullValues();
   }

   public void setWriterOmitNullValues(boolean val) {
      _jsonRuntimeImpl.setWriterOmitNullValues(val);
   }

   public boolean isWriterOmitEmptyValues() {
      return _jsonRuntimeImpl.isWriterOmitEmptyValues();
   }

   public void setWriterOmitEmptyValues(boolean val) {
      _jsonRuntimeImpl.setWriterOmitEmptyValues(val);
   }

   public boolean isWriterOmitEmptyArrays() {
      return _jsonRuntimeImpl.isWriterOmitEmptyArrays();
   }

   public void setWriterOmitEmptyArrays(boolean val) {
      _jsonRuntimeImpl.setWriterOmitEmptyArrays(val);
   }

   public boolean isWriterOmitEmptyObjects() {
      return _jsonRuntimeImpl.isWriterOmitEmptyObjects();
   }

   public void setWriterOmitEmptyObjects(boolean val) {
      _jsonRuntimeImpl.setWriterOmitEmptyObjects(val);
   }

   public boolean isWriterOmitEmptyOptionalElems() {
      return _jsonRuntimeImpl.isWriterOmitEmptyOptionalElems();
   }

   public void setWriterOmitEmptyOptionalElems(boolean val) {
      _jsonRuntimeImpl.setWriterOmitEmptyOptionalElems(val);
   }

   /**
    * Option keys, one for each accessor pair above, with the same names as the accessors.
    */
   public static final String MATCHING = "matching";
   public static final String WRITER_BACKWARD_COMPATIBLE = "writerBackwardCompatible";
   public static final String WRITER_DISABLE_ARRAY_WRAPPING = "writerDisableArrayWrapping";
   public static final String WRITER_FORCE_ARRAY_WRAPPING = "writerForceArrayWrapping";
   public static final String WRITER_NEWLINE_DELIMITED_JSON = "writerNewlineDelimitedJson";
   public static final String WRITER_PRETTY_PRINT = "writerPrettyPrint";
   public static final String WRITER_INDENT_COUNT = "writerIndentCount";
   public static final String WRITER_BUFFER_CAPACITY = "writerBufferCapacity";
   public static final String WRITER_OMIT_NULL_VALUES = "writerOmitNullValues";
   public static final String WRITER_OMIT_EMPTY_VALUES = "writerOmitEmptyValues";
   public static final String WRITER_OMIT_EMPTY_ARRAYS = "writerOmitEmptyArrays";
   public static final String WRITER_OMIT_EMPTY_OBJECTS = "writerOmitEmptyObjects";
   public static final String WRITER_OMIT_EMPTY_OPTIONAL_ELEMS = "writerOmitEmptyOptionalElems";
}
