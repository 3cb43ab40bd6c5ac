/*
 * Fills element nodes built from Avro schemas with flat-file layout settings. After the parent
 * translator sets up records, enums and primitives, it copies the schema's initiator, terminator,
 * include flags, release, offset, column and quote handling onto the ElemNode. Each per-property
 * setter reads its value through AvroSchemaFlatUtils, writes it only when it differs from the
 * node's current value, and reports whether it wrote; setFlatElemProps ORs these results together.
 * Quote handling is stored as a representation handler struct looked up in the runtime's builtin
 * project, not as a plain field. Generic Avro properties are suppressed, and primitives also
 * receive COBOL decimal and level-88 settings.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.rep.RepHandlerStructs;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.talend.transform.avro.AvroSchemaFlatUtils;
import org.talend.transform.common.utils.StringUtils;
import org.talend.transform.schema.SchemaFlatConstants;

/**
 * This translator supports representations with flat attributes.
 */
public class FlatAvroSchemaTranslator extends ExpressionAvroSchemaTranslator {

  public FlatAvroSchemaTranslator(final RuntimeEngineInternal runtime, final IContainer parentDir,
      final TreeActionComposite createdNodeAction, final Listener listener, final Schema[] schemas) {
    super(runtime, parentDir, createdNodeAction, listener, schemas);
  }

  @Override
  protected void setRecordProps(final ElemNode rec, final Schema recSchema, final String defaultNamespace) {
    super.setRecordProps(rec, recSchema, defaultNamespace);

    // Records get the flat delimiter, offset, column and quote settings as well, not only leaf
    // elements.
    setFlatElemProps(rec, recSchema);
  }

  @Override
  protected void setEnumProps(ElemNode elemNode, Schema enumSchema, String defaultNamespace) {
    super.setEnumProps(elemNode, enumSchema, defaultNamespace);

    setFlatElemProps(elemNode, enumSchema);
  }

  @Override
  protected void setPrimitiveProps(final ElemNode elemNode, final ChildParms parms) {
    super.setPrimitiveProps(elemNode, parms);
    // This ChildParms overload adds only the COBOL level-88 setting; the flat settings are applied
    // through the Schema overload below.
    CobolAvroSchemaTranslator.setCobolLevel88(this, elemNode, parms);
  }

  @Override
  protected void setPrimitiveProps(final ElemNode elemNode, final Schema schema, final String defaultNamespace) {
    super.setPrimitiveProps(elemNode, schema, defaultNamespace);

    setFlatElemProps(elemNode, schema);
    CobolAvroSchemaTranslator.setCobolDecimalType(elemNode, schema);
  }

  @Override
  protected void setAvroProps(final ElemNode node, final Schema schema, final String defaultNamespace) {
    // No. Flat does not support generic Avro properties.
  }

  /**
   * Returns true when at least one setting was written. The compound |= on booleans does not
   * short-circuit, so every setter runs even after an earlier one has reported a change; with ||
   * the later settings would be skipped. For example, if only the terminator differs,
   * setFlatTerminator returns true, the remaining six still run and return false, and the result
   * is true.
   */
  protected boolean setFlatElemProps(final ElemNode elemNode, final Schema schema) {
    boolean changed = false;

    changed |= setFlatInitiator(elemNode, schema);
    changed |= setFlatTerminator(elemNode, schema);
    changed |= setFlatIncludeInitiator(elemNode, schema);
    changed |= setFlatIncludeTerminator(elemNode, schema);
    changed |= setFlatRelease(elemNode, schema);
    changed |= setFlatOffset(elemNode, schema);
    changed |= setFlatColumn(elemNode, schema);
    changed |= setFlatQuotesHandling(elemNode, schema);

    return changed;
  }

  // Handle the initiator Avro property
  private boolean setFlatInitiator(final ElemNode elemNode, final Schema schema) {
    String initiator = AvroSchemaFlatUtils.getInitiator(schema);
    if (StringUtils.equals(initiator, elemNode.getDelimInitiator())) {
      return false;
    }

    elemNode.setDelimInitiator(initiator);
    return true;
  }

  // Handle the terminator Avro property
  protected boolean setFlatTerminator(final ElemNode elemNode, final Schema schema) {
    // Unlike the other per-property setters, this one is protected, so a subclass can call or
    // override how the terminator is applied.
    String terminator = AvroSchemaFlatUtils.getTerminator(schema);
    if (StringUtils.equals(terminator, elemNode.getDelimTerminator())) {
      return false;
    }

    elemNode.setDelimTerminator(terminator);
    return true;
  }

  // Handle the include initiator Avro property
  private boolean setFlatIncludeInitiator(final ElemNode elemNode, final Schema schema) {
    boolean includeInitiator = AvroSchemaFlatUtils.isIncludeInitiator(schema);
    if (includeInitiator == elemNode.isDelimIncludeInitiator()) {
      return false;
    }

    elemNode.setDelimIncludeInitiator(includeInitiator);
    return true;
  }

  // Handle the include terminator Avro property
  private boolean setFlatIncludeTerminator(final ElemNode elemNode, final Schema schema) {
    boolean includeTerminator = AvroSchemaFlatUtils.isIncludeTerminator(schema);
    if (includeTerminator == elemNode.isDelimIncludeTerminator()) {
      return false;
    }

    elemNode.setDelimIncludeTerminator(includeTerminator);
    return true;
  }

  // Handle the release Avro property
  private boolean setFlatRelease(final ElemNode elemNode, final Schema schema) {
    String release = AvroSchemaFlatUtils.getRelease(schema);
    if (StringUtils.equals(release, elemNode.getDelimRelease())) {
      return false;
    }

    elemNode.setDelimRelease(release);
    return true;
  }

  // Handle the offset Avro property
  private boolean setFlatOffset(final ElemNode elemNode, final Schema schema) {
    // Offset and column are compared as plain ints. A schema offset of 0 on a node whose start
    // offset is already 0 leaves the node untouched and reports no change.
    int offset = AvroSchemaFlatUtils.getOffset(schema);
    if (offset == elemNode.getStartOffset()) {
      return false;
    }

    elemNode.setStartOffset(offset);
    return true;
  }

  // Handle the column Avro property
  private boolean setFlatColumn(final ElemNode elemNode, final Schema schema) {
    int column = AvroSchemaFlatUtils.getColumn(schema);
    if (column == elemNode.getColumn()) {
      return false;
    }

    elemNode.setColumn(column);
    return true;
  }

  // Handle the quotes handling Avro property
  private boolean setFlatQuotesHandling(final ElemNode elemNode, final Schema schema) {
    // The node's current handler and the requested mode together select the action. With no
    // handler, OPTIONAL or REQUIRED installs the matching handler. A required-quotes handler
    // switches to optional, or is removed for NONE. An optional-quotes handler switches to
    // required, or is removed for NONE. A request that matches the current handler changes
    // nothing.
    SchemaFlatConstants.QuoteHandling quotesHandling = AvroSchemaFlatUtils.getQuoteHandling(schema);
    if (elemNode.getRepHandlerStruct() == null) {
      switch (quotesHandling) {
      case OPTIONAL:
        elemNode.setRepHandlerStruct(getOptionalQuotesHandler());
        return true;

      case REQUIRED:
        elemNode.setRepHandlerStruct(getRequiredQuotesHandler());
        return true;

      case NONE:
        // No representation handler to remove...
        return false;
      }
    } else {
      String repHandlerName = elemNode.getRepHandlerStruct().getName();
      if (RepHandlerStructs.REQUIRED_QUOTES.equals(repHandlerName)) {
        switch (quotesHandling) {
        case OPTIONAL:
          elemNode.setRepHandlerStruct(getOptionalQuotesHandler());
          return true;

        case NONE:
          elemNode.setRepHandlerStruct(null);
          return true;
        case REQUIRED:
          return false;
        }
      } else if (RepHandlerStructs.OPTIONAL_QUOTES.equals(repHandlerName)) {
        switch (quotesHandling) {
        case OPTIONAL:
          return false;

        case REQUIRED:
          elemNode.setRepHandlerStruct(getRequiredQuotesHandler());
          return true;

        case NONE:
          elemNode.setRepHandlerStruct(null);
          return true;
        }
      }
    }

    // Reached when the node holds a handler whose name is neither REQUIRED_QUOTES nor
    // OPTIONAL_QUOTES; that handler is left in place and no change is reported.
    return false;
  }

  /**
   * Both handler getters look the struct up by name in the runtime's builtin project on every call
   * instead of caching it.
   */
  private StructNode getOptionalQuotesHandler() {
    return getRuntime().findStruct(getRuntime().getBuiltinProject(),
        RepHandlerStructs.FOPTIONAL_QUOTES);
  }

  private StructNode getRequiredQuotesHandler() {
    return getRuntime().findStruct(getRuntime().getBuiltinProject(),
        RepHandlerStructs.FREQUIRED_QUOTES);
  }
}
