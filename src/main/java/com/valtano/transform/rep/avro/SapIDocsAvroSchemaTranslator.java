/*
 * Translates Avro schemas for SAP IDoc structures. Primitive elements receive the flat initiator
 * from AvroSchemaFlatUtils and a COBOL decimal type, and generic Avro properties are suppressed.
 * Of the flat settings, only the initiator is applied, and only through the Schema overload of
 * setPrimitiveProps, so records and enums receive none of them.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.talend.transform.avro.AvroSchemaFlatUtils;
import org.talend.transform.common.utils.StringUtils;

public class SapIDocsAvroSchemaTranslator extends ExpressionAvroSchemaTranslator {

  public SapIDocsAvroSchemaTranslator(final RuntimeEngineInternal runtime, final IContainer parentDir,
      final TreeActionComposite createdNodeAction, final Listener listener, final Schema[] schemas) {
    super(runtime, parentDir, createdNodeAction, listener, schemas);
  }

  @Override
  protected void setPrimitiveProps(final ElemNode elemNode, final Schema schema, final String defaultNamespace) {
    super.setPrimitiveProps(elemNode, schema, defaultNamespace);

    setsapIDocsElemProps(elemNode, schema);
    CobolAvroSchemaTranslator.setCobolDecimalType(elemNode, schema);
  }

  @Override
  protected void setAvroProps(final ElemNode node, final Schema schema, final String defaultNamespace) {
    // No. sapIDocs does not support generic Avro properties.
  }

  /**
   * Returns true when the initiator was rewritten, and false when the node already held the
   * schema's value.
   */
  protected boolean setsapIDocsElemProps(final ElemNode elemNode, final Schema schema) {
    boolean changed = false;

    changed |= setFlatInitiator(elemNode, schema);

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
}
