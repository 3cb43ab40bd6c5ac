package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;

/**
 * Translates EDIFACT Avro schemas: like X12, the messages of a root choice each get their own
 * structure, and a message directly inside its UNH envelope loop is marked as differing from the
 * structure it inherits from.
 */
public class EDIFACTAvroSchemaTranslator extends EDIAvroSchemaTranslator {

  public EDIFACTAvroSchemaTranslator(final RuntimeEngineInternal runtime, final IContainer parentDir,
      final TreeActionComposite createdNodeAction, final Listener listener, final Schema[] schemas) {
    super(runtime, parentDir, createdNodeAction, listener, schemas);
    setNoStructureForRootChoice(true);
  }

  @Override
  protected void setInheritProps(final ElemNode elemNode, final StructNode inheritedStruct, final String treePathStr) {
    // Copy rule 24 is the default; 31 for a message directly inside Loop-UNH, as for X12's Loop-ST.
    boolean inEnvelope = elemNode.getParentBaseNode() != null
        && "Loop-UNH".equals(elemNode.getParentBaseNode().getName());
    elemNode.setInheritsFromCopyRule(inEnvelope ? 31 : 24);
    elemNode.setInheritsFrom(inheritedStruct);
    if (inEnvelope) {
      elemNode.setDifferentFromInherited(true, 0);
    }
    elemNode.modified(0);
  }

  @Override
  protected void setAvroProps(final ElemNode node, final Schema schema, final String defaultNamespace) {
    // EDIFACT does not support generic Avro properties.
  }

}
