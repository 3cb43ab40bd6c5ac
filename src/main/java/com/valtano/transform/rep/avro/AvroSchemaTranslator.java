/*
 * Contract for translating Avro schemas into structures, either creating new ones or filling a
 * given one. Afterwards it exposes created structures by full name and by store path, and elements
 * by store path. A Listener receives callbacks around each schema and can stop the translation.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.rep.StructImportErrorReporter;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.eclipse.core.runtime.IProgressMonitor;

public interface AvroSchemaTranslator
{

	interface Listener
			extends StructImportErrorReporter
	{

		/**
		 * Called before a schema is translated.
		 * 
		 * @param schema
		 * @return false to stop translation.
		 */
		boolean aboutToTranslate(Schema schema);

		void primitiveVisited(String name);

		/**
		 * @return false to stop translation
		 */
		boolean translated(Schema schema);

	}

	void translate(IProgressMonitor pm) throws IOException;

	void translate(StructNode structNode, IProgressMonitor pm)
			throws IOException;

	Map<String, StructNode> getStructuresCreatedByFullName();

	Map<String, StructNode> getStructuresCreatedByStorePath();
	
	Map<String, List<ElemNode>> getElemsByStructStorePath();	

	void setHookupInheritance(boolean hookupInheritance);

}
