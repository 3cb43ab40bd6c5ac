/*
 * Checks the Avro schemas that ExporterAvroFactory builds for a structure and for both sides of a
 * map. makeMap is shared with the CSV and Java exporter tests: it builds the project through the
 * editor command line, then opens an import runtime and hands it to EditorApi. Each test closes
 * the runtime it gets. The namespace test first gives structure T an Avro rep with a namespace,
 * then lets makeMap build the rest of the project around it.
 */
package com.valtano.transform.exporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.RuntimeFactory;

/** Avro schemas of a structure and of a map's input and output */
public class ExporterAvroTest
{
    /**
     * Makes, from the editor command line, structure S (order: id int, item repeating; XML),
     * structure T (po: number; in outRep) and map M from S to T (number = id); returns a runtime
     * on the workspace, which EditorApi.getEditorApi() hands out (as a host publishes its engine).
     */
    public static AppRuntimeImpl makeMap(String p, String outRep)
    {
        // Order matters: nodes and reps are created before the property and expression changes
        // that refer to them, and the map gets its structures before its mapping.
        String[][] cmds = { { "-struct", "S", "-node", "/order" }, { "-struct", "S", "-node", "/order/id" },
            { "-struct", "S", "-node", "/order/item" }, { "-struct", "S", "-rep", "XML" }, { "-struct", "T", "-node", "/po" },
            { "-struct", "T", "-node", "/po/number" }, { "-struct", "T", "-rep", outRep }, { "-map", "M" },
            { "-struct", "S", "-node", "/order/item", "-prop", "occurMaxTimes=-1" },
            { "-struct", "S", "-node", "/order/id", "-prop", "dataType=12" }, { "-map", "M", "-prop", "inputStruct=S" },
            { "-map", "M", "-prop", "outputStruct=T" }, { "-map", "M", "-node", "out$/po/number", "-expr", "value=in$/order/id" } };
        for (String[] c : cmds)
        {
            String[] a = new String[c.length + 5];
            // Each command gets the prefix "-editor -action X -project p", where X is propmod when
            // the second-to-last word is -prop or -expr and create otherwise; e.g. {"-map","M"}
            // becomes a create and {..., "-prop","dataType=12"} a propmod.
            System.arraycopy(new String[] { "-editor", "-action", c[c.length - 2].matches("-prop|-expr") ? "propmod" : "create", "-project", p }, 0, a, 0, 5);
            System.arraycopy(c, 0, a, 5, c.length);
            // A nonzero status fails the test, naming the command.
            assertEquals(0, PlatformTests.run(a)._status, String.join(" ", c));
        }
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        // The runtime is set on RuntimeFactory around the EditorApi call and cleared right after,
        // so only EditorApi keeps it.
        RuntimeFactory.setRuntime((RuntimeEngine)rt);
        EditorApi.getEditorApi().setRuntime((RuntimeEngineInternal)rt);
        RuntimeFactory.setRuntime(null);
        return rt;
    }

    @Test
    void structureAndMapSidesAsAvroSchemas() throws Exception
    {
        AppRuntimeImpl rt = makeMap("ExporterAvroTest", "JSON");
        StructNode s = (StructNode)rt.findMainNode("/ExporterAvroTest/Structures/S");
        MapNode m = (MapNode)rt.findMainNode("/ExporterAvroTest/Maps/M");
        // One record serves as both the structure's schema and the map's input schema: the record
        // name is the root name capitalized, id is a nullable int, the repeating item an array of
        // strings, and the rep, store path and lower-case name are kept as extra properties.
        String order = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":[{\"name\":\"id\",\"type\":[\"null\",\"int\"]},"
            + "{\"name\":\"item\",\"type\":{\"type\":\"array\",\"items\":\"string\"}}],\"talend.default.rep\":\"XML\","
            + "\"talend.store.path\":\"S\",\"talend.original.name\":\"order\"}";
        assertEquals(order, ExporterAvroFactory.create(s.getEffectiveRepRuntime()).exportStructure(s).toString());
        assertEquals(order, ExporterAvroFactory.create(m.getEffectiveInputRepRuntime()).exportMapInput(m).toString());
        // The output element number gets no data type in makeMap, so it becomes a nullable string,
        // and the recorded rep is JSON, as passed to makeMap.
        assertEquals("{\"type\":\"record\",\"name\":\"Po\",\"fields\":[{\"name\":\"number\",\"type\":[\"null\",\"string\"]}],"
            + "\"talend.default.rep\":\"JSON\",\"talend.store.path\":\"T\",\"talend.original.name\":\"po\"}",
            ExporterAvroFactory.create(m.getEffectiveOutputRepRuntime()).exportMapOutput(m).toString());
        rt.close();
    }

    @Test
    void firstSchemaTakesTheNamespaceOfTheAvroRep() throws Exception
    {
        String p = "ExporterAvroTestNs";
        String[][] cmds = { { "create", "-node", "/po" }, { "create", "-rep", "AVRO" }, { "propmod", "-rep", "AVRO", "-prop", "avroNamespace=com.ex" } };
        for (String[] c : cmds)
        {
            // Seven fixed words take the place of each command's first element, so the array is
            // c.length + 6 long; e.g. {"create","-node","/po"} becomes -editor -action create
            // -project p -struct T -node /po.
            String[] a = new String[c.length + 6];
            System.arraycopy(new String[] { "-editor", "-action", c[0], "-project", p, "-struct", "T" }, 0, a, 0, 7);
            System.arraycopy(c, 1, a, 7, c.length - 1);
            assertEquals(0, PlatformTests.run(a)._status, String.join(" ", c));
        }
        // makeMap then builds on the same project with outRep AVRO, and the schema of T must carry
        // the namespace set above.
        AppRuntimeImpl rt = makeMap(p, "AVRO");
        StructNode t = (StructNode)rt.findMainNode("/" + p + "/Structures/T");
        String schema = ExporterAvroFactory.create(t.getEffectiveRepRuntime()).exportStructure(t).toString();
        assertTrue(schema.contains("\"namespace\":\"com.ex\""), schema);
        rt.close();
    }
}
