/*
 * Translates Avro schemas into structures with a JSON representation. After the parent sets the
 * representation, it copies the talend.json.matching schema property onto the structure's JSON
 * representation node.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.rep.json.JsonRepNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.StructNode;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.talend.transform.schema.SchemaExternalConstants;

/**
 * This translator supports representations with JSON attributes.
 */
public class JsonAvroSchemaTranslator extends ExpressionAvroSchemaTranslator {

  public JsonAvroSchemaTranslator(final RuntimeEngineInternal runtime, final IContainer parentDir,
      final TreeActionComposite createdNodeAction, final Listener listener, final Schema[] schemas) {
    super(runtime, parentDir, createdNodeAction, listener, schemas);
  }

  @Override
  public void setRepresentation(final Schema avroSchema, final StructNode structNode,
      final SchemaExternalConstants.Representation defaultRep) {
    super.setRepresentation(avroSchema, structNode, defaultRep);
    // A structure may end up without a JSON representation; in that case no matching flag is set.
    JsonRepNode jsonRepNode = (JsonRepNode) structNode.getRepByType(NodeTypeNumbers.REP_JSON);
    if (jsonRepNode == null) {
      return;
    }
    jsonRepNode.setMatching(getMatching(avroSchema));
  }

  public boolean getMatching(final Schema schema) {
    final String prop = schema.getProp("talend.json.matching");
    // Only the exact lowercase text true enables matching. A missing property, TRUE or yes all
    // give false.
    return Boolean.TRUE.toString().equals(prop);
  }

}
