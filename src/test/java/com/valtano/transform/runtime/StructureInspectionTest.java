/*
 * These tests build structures in project P with the command-line editor helper `edit`, and only
 * then create a runtime engine to query them. Each test finishes all its edits before it creates
 * its runtime. The first test covers validation, the record element and its byte sizes, rep names
 * and lookups, and the messages for unknown structures. The second covers a choice record's size
 * range. The third runs a CSV to JSON conversion that reads with a caller-given Avro schema.
 */
package com.valtano.transform.runtime;

import static com.valtano.transform.PlatformTests.edit;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.StructRuntime;

/** A host inspects a structure through the runtime: validation, the structure, its record sizes, the reps */
class StructureInspectionTest
{
    /**
     * All three tests share this project name, so they use different structure names (F, Ch, C) to
     * keep their edits apart.
     */
    private static final String P = "StructureInspectionTest";

    /**
     * Creates the node at path in structure F, then applies each property with its own propmod
     * call, in the order given; with no props it only creates the node.
     */
    static void elem(String path, String... props)
    {
        // The node must exist before propmod can target it, so create always comes first.
        edit(P, "create", "-struct", "F", "-node", path);
        for (String p : props)
            edit(P, "propmod", "-struct", "F", "-node", path, "-prop", p);
    }

    @Test
    void validateStructureRecordSizesAndReps()
    {
        // The record is /recs/rec (the root's only child, repeating): no 3 bytes, item 1..6 bytes twice,
        // note and chk optional: min 3+2*1, max 3+2*6+4+1
        elem("/recs", "groupType=1");
        // This property is what makes rec the repeating record whose sizes are computed below.
        elem("/recs/rec", "groupType=1", "occurMaxTimes=-1");
        elem("/recs/rec/no", "minSize=3", "maxSize=3", "occurMinTimes=1");
        // item occurs exactly twice, so it adds 2*1 to the minimum and 2*6 to the maximum.
        elem("/recs/rec/item", "minSize=1", "maxSize=6", "occurMaxTimes=2", "occurMinTimes=2");
        // note has no minSize and no minimum occurrence, so it adds 0 to the minimum and its 4
        // bytes only to the maximum.
        elem("/recs/rec/note", "maxSize=4");
        elem("/recs/rec/chk", "maxSize=1");
        // ref exists only so that the validate expression on chk has an element to name.
        elem("/recs/rec/ref");
        edit(P, "propmod", "-struct", "F", "-node", "/recs/rec/chk", "-expr",
            "validate=Greater(elem$/recs/rec/ref,Constant([value=\"1\",dataType=\"22\"]))");
        // The condition is left referring to a deleted element
        edit(P, "delete", "-struct", "F", "-node", "/recs/rec/ref");
        // A rep is created first and its positional property is set afterwards, the same
        // create-then-propmod order as for nodes.
        edit(P, "create", "-struct", "F", "-rep", "Flat");
        edit(P, "propmod", "-struct", "F", "-rep", "Flat", "-prop", "positional=true");

        RuntimeEngineImpl rt = (RuntimeEngineImpl) RuntimeFactoryInternal.createRuntime(null, 0, 10);
        String full = "/" + P + "/Structures/F";
        // The dangling reference is reported as a warning, not an error, and names the node that
        // holds the expression; strip and removing carriage returns keep the comparison
        // independent of line separators.
        assertEquals("Overall severity: Warning\nWarning 109: The referenced map element elem$/recs/rec/ref is not valid\n"
            + "  Node: /recs/rec/chk", rt.validateStruct(full).toString().strip().replace("\r", ""));
        assertEquals("rec", rt.getStructure(full).getRecord().getName());
        // The array is {minimum, maximum}: 3 + 2*1 = 5 and 3 + 2*6 + 4 + 1 = 20.
        assertArrayEquals(new long[] { 5, 20 }, rt.getStructRecordSizes(full));
        // Once a current project is set, the bare name "F" resolves inside it and gives the same
        // sizes as the full path.
        rt.setCurrentProject(rt.findProject(P));
        assertArrayEquals(new long[] { 5, 20 }, rt.getStructRecordSizes("F"));

        assertEquals("[AVRO, CSV, Cobol, EDI, Flat, Hl7v2, IDocs, JSON, Map, NCPDP, XML]",
            rt.getAvailableRepNames().toString());
        // Lookup is by rep name; an unknown name gives null rather than an exception.
        assertEquals(173, rt.getRepTypeNode("Flat").getTypeNumber());
        assertNull(rt.getRepTypeNode("Nope"));

        // The message echoes the argument as given, a full path here and the bare name "Nope"
        // below; the bare name is resolved against the current project set earlier.
        assertEquals("Structure /" + P + "/Structures/Nope not found in project P/" + P,
            assertThrows(IllegalArgumentException.class, () -> rt.validateStruct("/" + P + "/Structures/Nope")).getMessage());
        assertEquals("Structure Nope not found in project P/" + P,
            assertThrows(IllegalArgumentException.class, () -> rt.getStructure("Nope")).getMessage());
    }

    @Test
    void choiceRecordTakesTheZeroMinimumOfItsFirstBranch()
    {
        // The record is a choice of a (0..4 bytes) or b (3..5 bytes): min 0, max 5
        for (String n : new String[] { "/ch", "/ch/rec", "/ch/rec/a", "/ch/rec/b" })
            edit(P, "create", "-struct", "Ch", "-node", n);
        edit(P, "propmod", "-struct", "Ch", "-node", "/ch/rec", "-prop", "groupType=2");
        edit(P, "propmod", "-struct", "Ch", "-node", "/ch/rec", "-prop", "occurMaxTimes=-1");
        // a gets no minSize, so its minimum stays 0, which is where the record's minimum comes
        // from.
        edit(P, "propmod", "-struct", "Ch", "-node", "/ch/rec/a", "-prop", "maxSize=4");
        edit(P, "propmod", "-struct", "Ch", "-node", "/ch/rec/b", "-prop", "minSize=3");
        edit(P, "propmod", "-struct", "Ch", "-node", "/ch/rec/b", "-prop", "maxSize=5");
        RuntimeEngineImpl rt = (RuntimeEngineImpl) RuntimeFactoryInternal.createRuntime(null, 0, 10);
        // {0, 5} is the lower branch minimum, a's 0, and the higher branch maximum, b's 5.
        assertArrayEquals(new long[] { 0, 5 }, rt.getStructRecordSizes("/" + P + "/Structures/Ch"));
    }

    /** The input Avro schema given to prepare is the one the source rep reads with: here its columns b, a */
    @Test
    void structRuntimeReadsWithTheGivenInputSchema()
    {
        // Within the structure the columns are in the order a, then b; the schema given to prepare
        // names them the other way round.
        for (String n : new String[] { "/rows", "/rows/row", "/rows/row/a", "/rows/row/b" })
            edit(P, "create", "-struct", "C", "-node", n);
        edit(P, "propmod", "-struct", "C", "-node", "/rows/row", "-prop", "occurMaxTimes=-1");
        edit(P, "create", "-struct", "C", "-rep", "CSV");
        edit(P, "create", "-struct", "C", "-rep", "JSON");
        RuntimeEngineImpl rt = (RuntimeEngineImpl) RuntimeFactoryInternal.createRuntime(null, 0, 10);
        // The two names are the source rep (CSV) and the target rep (JSON) of the conversion.
        StructRuntime sr = rt.getStructRuntime("/" + P + "/Structures/C", "CSV", "JSON");
        sr.ignoreSkipLines();
        // The schema lists b before a, so the first CSV column goes to b and the second to a; a
        // severity of at most 1 is accepted.
        assertTrue(sr.prepare("{\"type\":\"record\",\"name\":\"row\",\"fields\":[{\"name\":\"b\",\"type\":\"string\"},"
            + "{\"name\":\"a\",\"type\":\"string\"}]}", null).getOverallSeverity() <= 1);
        StringWriter w = new StringWriter();
        assertTrue(sr.run(new StreamSource(new StringReader("1,2\n3,4\n")), new StreamResult(w)).getOverallSeverity() <= 1);
        // For the line "1,2" this gives b=1 and a=2, and the JSON output lists a before b.
        assertEquals("{\"row\":[{\"a\":\"2\",\"b\":\"1\"},{\"a\":\"4\",\"b\":\"3\"}]}", w.toString().strip());
    }
}
