/*
 * Translates Avro schemas for CSV structures by inheriting all behaviour from
 * ExpressionAvroSchemaTranslator. Its protected constructor only forwards the runtime, parent
 * directory, created-node action, listener and schemas.
 */
package com.valtano.transform.rep.avro;

import com.valtano.base.TreeActionComposite;
import com.valtano.transform.runtime.RuntimeEngineInternal;

import org.apache.avro.Schema;
import org.eclipse.core.resources.IContainer;

public class CSVAvroSchemaTranslator extends ExpressionAvroSchemaTranslator {

    protected CSVAvroSchemaTranslator(RuntimeEngineInternal runtime, IContainer parentDir, TreeActionComposite createdNodeAction,
            com.valtano.transform.rep.avro.AvroSchemaTranslator.Listener listener,
            Schema[] schemas) {
        super(runtime, parentDir, createdNodeAction, listener, schemas);
    }

}
