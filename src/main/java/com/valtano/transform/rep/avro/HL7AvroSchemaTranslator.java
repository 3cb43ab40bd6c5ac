/*
 * Translates Avro schemas into HL7 element trees on top of the EDI translator. It turns off
 * generic Avro properties and chooses each element's name from the talend.original.name field
 * property.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.ElemNode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;

public class HL7AvroSchemaTranslator extends EDIAvroSchemaTranslator {

  private final static Pattern PATTERN_UNIQUE_FIELD_NAME = Pattern.compile("(.*)_(\\d)+");

  public HL7AvroSchemaTranslator(final RuntimeEngineInternal runtime, final IContainer parentDir,
      final TreeActionComposite createdNodeAction, final Listener listener, final Schema[] schemas) {
    super(runtime, parentDir, createdNodeAction, listener, schemas);
  }

  @Override
  protected void setAvroProps(final ElemNode node, final Schema schema, final String defaultNamespace) {
    // No. hl7 does not support generic Avro properties.
  }

  @Override
  public String getOriginalName(final Schema.Field childSchema) {
    // Retrieve the original name from the Avro property
    String originalName = childSchema.getProp("talend.original.name");
    if (originalName == null) {
      return childSchema.name();
    }
    // The Avro field name takes priority over the stored original name when it ends in an
    // underscore followed by digits. A field named OBX_2 returns OBX_2, while a field named OBX
    // with stored name seg returns seg.
    Matcher matcher = PATTERN_UNIQUE_FIELD_NAME.matcher(childSchema.name());
    if (matcher.matches()) {
      return childSchema.name();
    }
    return originalName;
  }

}
