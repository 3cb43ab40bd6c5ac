/*
 * Static helpers that find the Avro schema for a map's input or output, for the Avro
 * sub-representations under an element, or for a structure. They also parse schema documents and
 * test the logicalType property of a schema. Each lookup first finds the representation runtime
 * through RepRuntimeUtils and hands schema generation to AvroRepRuntimeImpl.getSchema. Map lookups
 * return null when that runtime is absent or not Avro, while the structure lookup adds an Avro
 * representation when it has none.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.RepRuntimeUtils;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.xml.sax.InputSource;

public class AvroSchemaUtils
    {
    
    /**
     * Schema property that names the logical type layered on a primitive Avro type, read by
     * isLogicalType.
     */
    public static final String LOGICAL_TYPE_PROP = "logicalType";
    
    // Decimal = decimal
    public static final String LOGICAL_TYPE_DECIMAL = "decimal";
    
    // Date = date. This is the number of days since 1/1/1970 in UTC
    public static final String LOGICAL_TYPE_DATE = "date";
    
    // Time = time-millis, Timestamp = timestamp-millis
    public static final String LOGICAL_TYPE_TIME_MILLIS = "time-millis";
    public static final String LOGICAL_TYPE_TIMESTAMP_MILLIS = "timestamp-millis";
    
    // Separator for possible enum labels
    public static final String ENUM_LABELS_SEPARATOR = "|";
    
    /**
     * Private constructor, since the class only offers static methods.
     */
    private AvroSchemaUtils()
                              {
    }
    
    public static Schema getOutputSchema(MapNode mapNode)
                                                         throws IOException
                                                                           {
        RepRuntime rep = RepRuntimeUtils.getOutputRepRuntime(mapNode);
        // A missing or non-Avro output representation yields null, not an exception, so callers
        // must check the result.
        if ((rep != null) && (rep instanceof AvroRepRuntimeImpl)) {
            return getSchema(mapNode.getOutputMapElem(), (AvroRepRuntimeImpl) rep);
        }
        return null;
        
    }
    
    public static Schema getFinalOutputSchema(MapNode mapNode)
                                                              throws IOException
                                                                                {
        // Follows the map chain to its final map node first, so the schema is the one for the last
        // output rather than for this map.
        MapNode finalMapNode = RepRuntimeUtils.getFinalMapNode(mapNode);
        return getOutputSchema(finalMapNode);
    }
    
    public static Schema getInputSchema(MapNode mapNode)
                                                        throws IOException
                                                                          {
        RepRuntime rep = RepRuntimeUtils.getInputRepRuntime(mapNode);
        if ((rep != null) && (rep instanceof AvroRepRuntimeImpl)) {
            return getSchema(mapNode.getInputMapElem(), (AvroRepRuntimeImpl) rep);
        }
        return null;
    }
    
    public static Map<String, String> getSubSchemas(RuntimeElemNodeImpl elemNode)
                                                                                 throws IOException
                                                                                                   {
        
        // Keyed by each element's path to the root, with the schema's JSON text as value; runtimes
        // that are not Avro are skipped, so the map may be empty.
        Map<String, String> result = new HashMap<String, String>();
        Map<RuntimeElemNode, RepRuntime> repRuntimes = RepRuntimeUtils.getSubRepRuntimes(elemNode);
        for (Map.Entry<RuntimeElemNode, RepRuntime> entry : repRuntimes.entrySet()) {
            if (entry.getValue() instanceof AvroRepRuntimeImpl) {
                Schema schema = getSchema(entry.getKey(), (AvroRepRuntimeImpl) entry.getValue());
                // An entry with the same path as an earlier one replaces it.
                result.put(entry.getKey().getPathToRoot(), schema.toString());
            }
            
        }
        return result;
    }
    
    public static Schema getSchema(RuntimeElemNode elemNode, AvroRepRuntimeImpl rep)
                                                                                    throws IOException
                                                                                                      {
        return rep.getSchema(elemNode);
        
    }
    
    public static Schema getSchema(StructNode structNode)
                                                         throws IOException
                                                                           {
        // TODO Get rep from elsewhere?
        RepNode avroRepNode = structNode.getRepByType(NodeTypeNumbers.REP_AVRO);
        if (avroRepNode == null) {
            // Adds an Avro representation to the structure when none exists, so this lookup
            // changes the structure node as a side effect.
            avroRepNode = structNode.addRep(NodeTypeNumbers.REP_AVRO, null);
        }
        AvroRepRuntimeImpl repRuntime = (AvroRepRuntimeImpl) avroRepNode.getRepRuntime();
        // The schema is always generated for the structure's root element.
        return repRuntime.getSchema(structNode.getRootElem());
        
    }
    
    public static Schema parseSchema(InputSource schemaSource)
                                                              throws IOException
                                                                                {
        // A new parser on each call, because an Avro Schema.Parser remembers the named types it
        // has parsed and rejects a second definition of the same name.
        Schema.Parser parser = new Schema.Parser();
        Schema schema = null;
        if (schemaSource.getByteStream() != null) {
            schema = parser.parse(schemaSource.getByteStream());
        } else if (schemaSource.getCharacterStream() != null) {
            // A character stream is read fully into a string before parsing.
            schema = parser.parse(Util.getStringFromReader(schemaSource.getCharacterStream()));
        } else if (schemaSource.getSystemId() != null) {
            schema = parser.parse((new URL(schemaSource.getSystemId())).openStream());
        }
        // Null when the InputSource has no byte stream, character stream or system id.
        return schema;
        
    }
    
    public static boolean isDecimal(Schema schema)
                                                  {
        return isLogicalType(schema, LOGICAL_TYPE_DECIMAL);
    }
    
    public static boolean isDate(Schema schema)
                                               {
        return isLogicalType(schema, LOGICAL_TYPE_DATE);
    }
    
    public static boolean isTimeMillis(Schema schema)
                                                     {
        return isLogicalType(schema, LOGICAL_TYPE_TIME_MILLIS);
    }
    
    public static boolean isTimestampMillis(Schema schema)
                                                          {
        return isLogicalType(schema, LOGICAL_TYPE_TIMESTAMP_MILLIS);
    }
    
    public static boolean isLogicalType(Schema schema, String logicalType)
                                                                          {
        // The constant is the receiver, so a schema without the property yields false instead of
        // failing; for example, an int schema with logicalType "date" makes isDate return true.
        return logicalType.equals(schema.getProp(LOGICAL_TYPE_PROP));
        
    }
}
