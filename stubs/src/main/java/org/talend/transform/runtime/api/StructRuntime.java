// Stand-in for a library of the maker that can't be had; written from this project's callers.
package org.talend.transform.runtime.api;

import javax.xml.transform.Result;
import javax.xml.transform.Source;

/**
 * Converts a document of a structure from one representation to another.
 */
public interface StructRuntime {

    ExecutionStatus prepare();

    /** Prepares with Avro schemas (JSON text) for the input and output sides. */
    ExecutionStatus prepare(String inputAvroSchema, String outputAvroSchema);

    ExecutionStatus run(MapExecutionContext ec);

    ExecutionStatus run(Source source, Result result);

    ExecutionStatus validate(MapExecutionContext ec);

    /** Input rows configured to be skipped are read as data. */
    void ignoreSkipLines();
}
