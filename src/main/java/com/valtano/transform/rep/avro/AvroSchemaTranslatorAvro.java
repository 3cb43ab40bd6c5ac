/*
 * The translator used for the AVRO representation, for a null representation and for any other
 * value the factory does not match; it only passes its arguments on to
 * ExpressionAvroSchemaTranslator.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;

public class AvroSchemaTranslatorAvro
	extends ExpressionAvroSchemaTranslator
{
	public AvroSchemaTranslatorAvro(RuntimeEngineInternal runtime,
			IContainer parentDir, TreeActionComposite createdNodeAction,
			AvroSchemaTranslator.Listener listener, Schema[] schemas)
	{
		super(runtime, parentDir, createdNodeAction, listener, schemas);
	}
}
