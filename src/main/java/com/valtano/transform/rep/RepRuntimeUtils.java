package com.valtano.transform.rep;

import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.rep.CsvRepRuntimeImpl;
import com.valtano.transform.runtime.rep.DelimitedRepRuntimeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.RepRuntimeFactory;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Utilities to more easily work with RepRuntime objects
 *
 */
public class RepRuntimeUtils
{
    private RepRuntimeUtils()
    {
    }

    /**
     * Return the input representation runtime for a given MapNode, with its
     * rows set up from the input map elem. Returns null if the MapNode has no
     * effective input representation.
     *
     * @param mapNode
     *            the MapNode to get the input representation for.
     *
     */
    public static RepRuntime getInputRepRuntime(MapNode mapNode)
    {
        RepRuntime repRuntime = mapNode.getEffectiveInputRepRuntime();
        if (repRuntime == null)
        {
            return null;
        }
        repRuntime.setUpRows(mapNode.getInputMapElem());
        return repRuntime;
    }

    public static RepRuntime getOutputRepRuntime(MapNode mapNode)
    {
        RepRuntime repRuntime = mapNode.getEffectiveOutputRepRuntime();
        if (repRuntime == null)
        {
            return null;
        }
        repRuntime.setUpRows(mapNode.getOutputMapElem());
        return repRuntime;
    }

    public static RepRuntime getFinalOutputRepRuntime(MapNode mapNode)
    {
        // The final output comes from the last map in the chain, not from the map that was passed
        // in.
        mapNode = getFinalMapNode(mapNode);
        return getOutputRepRuntime(mapNode);
    }

    public static MapNode getFinalMapNode(MapNode mapNode)
    {
        MapNode current = mapNode;
        // Follows the next-map chain to its end. A map with no next map returns itself. mapNode
        // must not be null and the chain must end.
        while (current.getNextMap() != null)
            current = current.getNextMap();
        return current;
    }

    /**
     * Return the rep runtime for the specified elem node, or null if it has
     * no effective I/O representation.
     *
     * @param elemNode
     *            -- the elemNode which has a write URL at runtime
     */
    public static RepRuntime getSubRepRuntime(RuntimeElemNodeImpl elemNode)
    {
        RepRuntime repRuntime = elemNode.getEffectiveIoRep(0, true);
        if (repRuntime == null)
        {
            return null;
        }
        repRuntime.setUpRows(elemNode);
        return repRuntime;
    }

    /**
     * Return all the rep runtimes for the elem nodes that will be used to
     * generate the generated output. These are all the rep runtimes necessary
     * for all the branches of generation.
     *
     * @param elemNode
     *            -- root to start at
     */
    public static Map<RuntimeElemNode, RepRuntime> getSubRepRuntimes(RuntimeElemNodeImpl elemNode)
    {
        // LinkedHashMap keeps the order of the depth-first walk: a parent before its children, and
        // children in the order getChildren returns them.
        Map<RuntimeElemNode, RepRuntime> repRuntimes =
            new LinkedHashMap<RuntimeElemNode, RepRuntime>();
        addSubRepRuntimes(elemNode, repRuntimes);
        return repRuntimes;
    }

    private static void addSubRepRuntimes(RuntimeElemNodeImpl elemNode,
        Map<RuntimeElemNode, RepRuntime> repRuntimes)
    {
        if (elemNode == null)
            return;

        // Elems with a WriteURL expression get their own rep runtime
        for (String exprText : elemNode.getExprTexts())
        {
            // This is a case-sensitive prefix test, and null expression texts are skipped. An elem
            // with several WriteURL expressions still ends up with one entry, because each put
            // replaces the last. The stored value is null when the elem has no effective I/O
            // representation.
            if (exprText != null && exprText.startsWith("WriteURL"))
            {
                RepRuntime repRuntime = getSubRepRuntime(elemNode);
                repRuntimes.put(elemNode, repRuntime);
            }
        }
        for (Object child : elemNode.getChildren())
        {
            // Only RuntimeElemNodeImpl children are walked. Subtrees under any other child type
            // are not searched.
            if (child instanceof RuntimeElemNodeImpl)
            {
                addSubRepRuntimes((RuntimeElemNodeImpl)child, repRuntimes);
            }
        }
    }

    /**
     * Only delimited and CSV reps skip lines. CSV skips at most one header line, and a null or
     * other rep gives 0 because instanceof is false for null.
     */
    private static int getSkipLines(RepRuntime rep)
    {
        if (rep instanceof DelimitedRepRuntimeImpl)
        {
            return ((DelimitedRepRuntimeImpl)rep).getNumRowsSkip();
        }
        else if (rep instanceof CsvRepRuntimeImpl)
        {
            return ((CsvRepRuntimeImpl)rep).isSkipHeaderReading() ? 1 : 0;
        }
        return 0;
    }

    /**
     * Return the number of lines in the input file to skip. This exists for
     * reps that do line based work. If this is some other representation, 0
     * lines are skipped.
     */
    public static int getSkipLines(MapNode mNode)
    {
        return getSkipLines(mNode.getEffectiveInputRepRuntime());
    }

    public static int getSkipLines(StructNode sNode)
    {
        return getSkipLines(sNode.getEffectiveRepRuntime());
    }

    public static boolean isCSVOutput(MapNode mapNode)
    {
        // If there is no final output rep runtime, the result is false.
        return getFinalOutputRepRuntime(mapNode) instanceof CsvRepRuntimeImpl;
    }

    /**
     * Get the CSV header for the mapping. If this map does not write out a CSV
     * file, null is returned
     */
    public static String getCSVOutputHeader(MapNode mapNode)
    {
        if (!isCSVOutput(mapNode))
            return null;
        CsvRepRuntimeImpl csvRuntime =
            (CsvRepRuntimeImpl)getFinalOutputRepRuntime(mapNode);
        // The header is built from the mapNode that was passed in, even though the runtime comes
        // from the last map in the chain.
        return csvRuntime.getOutputCSVHeader(mapNode);
    }

    /**
     * Get the CSV header for the given structure, if it has a CSV
     * representation with a header, otherwise the default is used
     */
    public static String getCSVOutputHeader(StructNode structNode,
        RuntimeEngineInternal re)
    {
        if (structNode == null)
        {
            return null;
        }

        // If the struct has no rep of this type, a new CSV runtime from the factory supplies the
        // default header.
        RepNode repNode = structNode.getRepByType(NodeTypeNumbers.REP_CSV);
        if (repNode == null)
        {
            CsvRepRuntimeImpl csvRuntime =
                (CsvRepRuntimeImpl)RepRuntimeFactory
                    .createRepRuntime(NodeTypeNumbers.REP_NAME_CSV, re);
            return csvRuntime.getOutputCSVHeader(structNode);
        }
        else
        {
            // If a rep of this type exists but its runtime is not CSV, the method falls through
            // and returns null.
            if (repNode.getRepRuntime() instanceof CsvRepRuntimeImpl)
            {
                CsvRepRuntimeImpl outputRepRuntime =
                    (CsvRepRuntimeImpl)repNode.getRepRuntime();
                return outputRepRuntime.getOutputCSVHeader(structNode);
            }
        }

        return null;
    }

    /**
     * Create the runtime for XML - can be used to parse random pieces of XML
     *
     */
    public static RepRuntime createXMLRepRuntime()
    {
        EditorApi api = EditorApi.getEditorApi();
        // The runtime comes from the editor API's internal runtime, so an editor API must be
        // available when this is called.
        return RepRuntimeFactory.createRepRuntime(NodeTypeNumbers.REP_NAME_XML, api
            .getRuntimeInternal());
    }
}
