package com.valtano.transform.exporting;

import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import org.apache.avro.Schema;

/**
 * Exports structures and map inputs or outputs as Avro schemas. Expressions are exported per
 * element when requiresExpressions holds, which by default is only for ElemNode instances.
 * setDisableExpressions strips them from all schemas that may contain them. isForImport and
 * requiresFullMapValidation are separate flags, each with its own setter.
 */
public interface ExporterAvro {

    /**
     * Exports the schema for the RuntimeElemNode provided as argument. If the RuntimeElemNode is a group with a structure-based REP, then
     * the structure definition may already exist in the REP node (REP.getSchema()). In that case, the REP's schema is used instead of
     * exporting to a new schema.
     * 
     * @throws ExporterAvroException
     */
    public Schema export(RuntimeElemNode tdmElem, RepRuntime repRuntime) throws ExporterAvroException;

    /**
     * Exports the schema for the StructNode root of a TDM Project.
     * 
     * @throws ExporterAvroException
     */
    public Schema exportStructure(StructNode structNode) throws ExporterAvroException;

    /**
     * Exports the Input record schema for the Map provided as argument.
     * 
     * @throws ExporterAvroException
     */
    public Schema exportMapInput(MapNode mapNode) throws ExporterAvroException;

    /**
     * Exports the Output record schema for the Map provided as argument.
     * 
     * @throws ExporterAvroException
     */
    public Schema exportMapOutput(MapNode mapNode) throws ExporterAvroException;

    /**
     * Set the error handler for the exporter.
     */
    public void setErrorHandler(ExporterErrorHandler errorHandler);

    /**
     * Whether to include documentation in the fields, records and enums.
     */
    public void setIncludeDocumentation(boolean includeDocumentation);

    /**
     * If importing a Map OUT from scratch then this flag determines whether or not the export should include a record wrapper for the root
     * record. If exporting the Output of the Map, this parameter is ignored.
     * 
     * @param exportRootElement whether to export a record wrapper for the root record
     */
    public void setExportRootElement(boolean exportRootElement);

    /**
     * Specify the namespace to be used for the top-level schema.
     */
    public void setAvroNamespace(String namespace);

    /**
     * Whether or not to disable the expressions in the schema.
     */
    public boolean isDisableExpressions();

    /**
     * If set to true, then removes all expressions from the Avro schemas that are or might contain expressions.
     */
    public void setDisableExpressions(boolean disableExpressions);

    /**
     * Indicates whether the exporter requires to export expressions for the tdmElemNode provided as argument.
     */
    public default boolean requiresExpressions(RuntimeElemNode tdmNode) {
        // by default, collect expressions for structure elements only
        return tdmNode instanceof ElemNode;
    }

    /**
     * Whether or not this is being exported as part of the import process.
     */
    public boolean isForImport();

    /**
     * If set to true, then indicates that we are exporting for purposes of importing and that we need to use all map elements for mapping
     * validation purposes. Otherwise, only inputs and outputs should be used for map validation.
     */
    public void setForImport(boolean forImport);

    /**
     * Whether all variables in the map are included for mapping validation.
     */
    public boolean requiresFullMapValidation();

    /**
     * Indicates whether we need to include all variables in the map for mapping validation.
     */
    public void setRequiresFullMapValidation(boolean fullMapValidation);

}
