/*
 * Chooses a translator class from a representation and passes every argument through unchanged. A
 * null representation and any value without a case of its own, AVRO included, give
 * AvroSchemaTranslatorAvro. The private constructor keeps it static-only.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;
import org.talend.transform.schema.SchemaExternalConstants;

public class AvroSchemaTranslatorFactory
{
	private AvroSchemaTranslatorFactory()
	{
	}

	/**
	 * For example, a schema marked CSV gets a CSVAvroSchemaTranslator over the same runtime,
	 * folder and listener.
	 */
	public static AvroSchemaTranslator create(
			SchemaExternalConstants.Representation rep,
			RuntimeEngineInternal runtime, IContainer parentDir,
			TreeActionComposite createdNodeAction,
			AvroSchemaTranslator.Listener listener,
			Schema... schemas)
	{
		// Checked before the switch, because switching on a null enum throws NullPointerException.
		if (rep == null)
		{
			return new AvroSchemaTranslatorAvro(runtime, parentDir,
					createdNodeAction, listener, schemas);
		}

		switch (rep)
		{
		case XML:
			return new XMLAvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		case JSON:
			return new JsonAvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		case X12:
			return new X12AvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		case EDIFACT:
			return new EDIFACTAvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		case HL7V2:
			return new HL7AvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		case COBOL:
			return new CobolAvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		case FLAT:
			return new FlatAvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		case CSV:
			return new CSVAvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		case SAP_IDOC:
			return new SapIDocsAvroSchemaTranslator(runtime, parentDir,
					createdNodeAction, listener, schemas);
		default:
			return new AvroSchemaTranslatorAvro(runtime, parentDir,
					createdNodeAction, listener, schemas);
		}
	}
}
