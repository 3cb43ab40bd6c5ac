/*
 * Static helpers that produce Avro Schema objects for maps, struct nodes and element trees. Each
 * one finds the AvroRepRuntimeImpl or adapter runtime that applies and asks it for the schema of
 * an element. The map helpers return null when the map's input or output representation is not
 * Avro. getFinalOutputSchema first resolves the final map node through RepRuntimeUtils.
 * getSubSchemas collects schema strings for the Avro sub-representations of an element tree.
 */
package com.valtano.transform.rep.avro;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.rep.RepRuntimeUtils;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.AdapterRepRuntime;
import com.valtano.transform.runtime.rep.AvroRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;

public class AvroRepSchemaUtils {

  private AvroRepSchemaUtils() {
    // Nothing in here - just utility functions
  }

  /**
   * Returns AVRO output schema for a map.
   * 
   * @param mapNode
   * @return the output schema, or null if the output is not Avro
   * @throws IOException 
   */
  public static Schema getOutputSchema(MapNode mapNode) throws IOException {
    RepRuntime rep = RepRuntimeUtils.getOutputRepRuntime(mapNode);
    // Both a missing runtime and a non-Avro runtime lead to the null return.
    if (rep != null && rep instanceof AvroRepRuntimeImpl) {
      AvroRepRuntimeImpl avroRep = (AvroRepRuntimeImpl) rep;
      // The output element is paired with the output runtime, and getInputSchema mirrors this with
      // the input element.
      return getSchema(mapNode.getOutputMapElem(), avroRep);
    } else
      return null;
  }

  public static Schema getFinalOutputSchema(MapNode mapNode) throws IOException {
    MapNode finalMapNode = RepRuntimeUtils.getFinalMapNode(mapNode);
    return getOutputSchema(finalMapNode);
  }

  public static Schema getInputSchema(MapNode mapNode) throws IOException {
    RepRuntime rep = RepRuntimeUtils.getInputRepRuntime(mapNode);
    if (rep != null && rep instanceof AvroRepRuntimeImpl) {
      AvroRepRuntimeImpl avroRep = (AvroRepRuntimeImpl) rep;
      return getSchema(mapNode.getInputMapElem(), avroRep);
    } else
      return null;
  }

  /**
   * Returns a map keyed by path with all the subschemas of this element
   * 
   * @param elemNode
   * @return the schema strings keyed by path to root
   * @throws IOException
   */
  public static Map<String, String> getSubSchemas(RuntimeElemNodeImpl elemNode) throws IOException {
    Map<String, String> result = new HashMap<>();
    Map<RuntimeElemNode, RepRuntime> repRuntimes = RepRuntimeUtils.getSubRepRuntimes(elemNode);
    for (Map.Entry<RuntimeElemNode, RepRuntime> entry : repRuntimes.entrySet()) {
      // Entries whose runtime is not Avro are skipped, so the map can come back empty when no
      // sub-element uses Avro.
      if (entry.getValue() instanceof AvroRepRuntimeImpl) {
        Schema s = getSchema(entry.getKey(), (AvroRepRuntimeImpl) entry.getValue());
        // Keys are path strings, so two elements that report the same path keep only the last
        // schema; values are the schema's JSON text from Schema.toString.
        result.put(entry.getKey().getPathToRoot(), s.toString());
      }
    }
    return result;
  }

  public static Schema getSchema(RuntimeElemNode elemNode, AvroRepRuntimeImpl rep) throws IOException {
    return rep.getSchema(elemNode);
  }

  public static Schema getSchema(StructNode structNode) throws IOException {
    // A null runtime is not an AdapterRepRuntime, so this always takes the struct's own Avro
    // representation branch.
    return getSchema(structNode, null);
  }

  public static Schema getSchema(StructNode structNode, RepRuntime schemaRepresentation) throws IOException {
    // An adapter runtime builds the schema itself from the root element, and the struct's Avro
    // representation is not consulted.
    if (schemaRepresentation instanceof AdapterRepRuntime) {
      return ((AdapterRepRuntime) schemaRepresentation).getSchema(structNode.getRootElem());
    } else {
      RepNode avroRepNode = structNode.getRepByType(NodeTypeNumbers.REP_AVRO);

      // When the struct has no Avro representation, one is added to the struct, so this call
      // changes the struct and later calls reuse the added node.
      if (avroRepNode == null) {
        avroRepNode = structNode.addRep(NodeTypeNumbers.REP_AVRO, null);
      }
      // The cast relies on the REP_AVRO representation's runtime being an AvroRepRuntimeImpl, as
      // AvroRepNode's constructor creates it.
      AvroRepRuntimeImpl repRuntime = (AvroRepRuntimeImpl) avroRepNode.getRepRuntime();
      return repRuntime.getSchema(structNode.getRootElem());
    }
  }

}
