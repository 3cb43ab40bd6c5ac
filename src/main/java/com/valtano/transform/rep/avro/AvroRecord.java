package com.valtano.transform.rep.avro;

import com.valtano.transform.exporting.ExporterAvro;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;

import java.io.IOException;

import org.apache.avro.Schema;

/**
 * Information about a top level record. The runtime element is for a possibly
 * described record, but the schema is generated for that record.
 */
public class AvroRecord
    {
    
    /**
     * The runtime element for the record. This is not the top level runtime
     * element because that may not be what the user desired. Otherwise a top
     * level type (such as a String) would be highly ambiguous.
     */
    private final RuntimeElemNode _recordElem;
    
    private final Schema _avroSchema;
    
    public AvroRecord(RuntimeElemNode elemNode, AvroRepRuntimeImpl repruntime, boolean exportInheritedStructures,
                      boolean ignoreInheritedFrom)
                                                 throws IOException
                                                                   {
        // The record element can differ from elemNode; which element is used is decided by
        // calcRecord.
        _recordElem = repruntime.calcRecord(elemNode);
        ExporterAvro exporter = new ExporterAvro();
        // Unless the rep runtime is runtime-only, every field is exported as optional. Field
        // values can then arrive through a union with a null branch.
        exporter.setAlwaysOptional(!repruntime.isRuntimeOnly());
        exporter.setExportInheritedStructures(exportInheritedStructures);
        exporter.setIgnoreInheritedFrom(ignoreInheritedFrom);
        // The schema is generated from the record element, not from elemNode, so it matches the
        // element tree AvroReader walks.
        _avroSchema = exporter.exportRecord(_recordElem, repruntime);
    }
    
    public RuntimeElemNode getRecordElem()
                                          {
        return _recordElem;
    }
    
    public Schema getAvroSchema()
                                 {
        return _avroSchema;
    }
}
