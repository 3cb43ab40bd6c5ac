/*
 * Translates Avro schemas into X12 EDI element trees on top of the EDI translator. The constructor
 * turns on setNoStructureForRootChoice, and getNodeType forces a fixed type for three named HL
 * loop schemas. setInheritProps decides how much an element copies from its inherited structure,
 * depending on whether its parent is a Loop-ST node. Generic Avro properties are suppressed.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import org.apache.avro.JsonProperties;
import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.talend.transform.schema.SchemaEDIConstants;

public class X12AvroSchemaTranslator extends EDIAvroSchemaTranslator {

  public X12AvroSchemaTranslator(final RuntimeEngineInternal runtime, final IContainer parentDir,
      final TreeActionComposite createdNodeAction, final Listener listener, final Schema[] schemas) {
    super(runtime, parentDir, createdNodeAction, listener, schemas);

    setNoStructureForRootChoice(true);
  }

  @Override
  protected Integer getNodeType(final SchemaEDIConstants.EDIElementType ediElemType, final ElemNode elemNode,
      final JsonProperties schemaProps) {
    // Particular 837 HL loops get a fixed node type.
    if ("Loop-HL".equals(elemNode.getName()) && (schemaProps instanceof Schema)) {
      // The instanceof check guards this cast: schemaProps can be another JsonProperties, such as
      // a Schema.Field, and then the parent's node type is used.
      String name = ((Schema) schemaProps).getName();

      // Only these three schema names get the fixed value 7; any other Loop-HL falls through to
      // the parent's choice.
      if ("TXN_837_Q1_Loop_2000C".equals(name) || "TXN_837_Q2_Loop_2000C".equals(name)
          || "TXN_837_Q3_Loop_2000C".equals(name)) {
        return 7;
      }
    }

    return super.getNodeType(ediElemType, elemNode, schemaProps);
  }

  @Override
  protected void setInheritProps(final ElemNode elemNode, final StructNode inheritedStruct, final String treePathStr) {

    // Every element gets the narrower copy rule first. An element whose parent is named Loop-ST is
    // switched to copying everything and, once its inherited struct is attached, flagged as
    // differing from it at index 0.
    elemNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_ALL_EXCEPT_OCCURS_NAME_SEQUENCEID);
    if (isTransactionInEnvelope(elemNode)) {
      elemNode.setInheritsFromCopyRule(ElemNode.INHERIT_COPY_ALL);
    }
    elemNode.setInheritsFrom(inheritedStruct);

    if (isTransactionInEnvelope(elemNode)) {
      elemNode.setDifferentFromInherited(true, 0);
    }

    elemNode.modified(0);
  }

  private boolean isTransactionInEnvelope(ElemNode elemNode) {
    // The null check comes first, so an element without a parent base node counts as outside any
    // Loop-ST.
    if ((elemNode.getParentBaseNode() != null) && ("Loop-ST".equals(elemNode.getParentBaseNode().getName()))) {
      return true;
    }

    return false;
  }

  @Override
  protected void setAvroProps(final ElemNode node, final Schema schema, final String defaultNamespace) {
    // No. x12 does not support generic Avro properties.
  }

}
