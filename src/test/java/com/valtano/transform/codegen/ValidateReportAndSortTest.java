/*
 * Builds S and T once in its own project. The helper run then creates a map, sets an expression on
 * each node from node and expression pairs, and runs it on IN to stdout, requiring status 0. Each
 * test checks the warning report and the mapped output in that same stdout.
 */
package com.valtano.transform.codegen;

import static com.valtano.transform.PlatformTests.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A map that reports with ValidateReport, and a loop sorted on a key that is empty in one item */
class ValidateReportAndSortTest
{
    private static final String P = "ValidateReportAndSortTest";

    /**
     * The second i has an empty k, the case the sort test needs.
     */
    private static final String IN = "<o><s>abcdef</s><t>x</t><i><k>z</k></i><i><k/></i><i><k>x</k></i></o>";

    @BeforeAll
    static void structures()
    {
        // Parents come before their children in each array, so every node is created under an
        // existing one.
        for (String n : new String[] { "/o", "/o/s", "/o/t", "/o/i", "/o/i/k" })
            edit(P, "create", "-struct", "S", "-node", n);
        for (String n : new String[] { "/r", "/r/b", "/r/l", "/r/l/k" })
            edit(P, "create", "-struct", "T", "-node", n);
        edit(P, "propmod", "-struct", "S", "-node", "/o/i", "-prop", "occurMaxTimes=-1");
        edit(P, "propmod", "-struct", "T", "-node", "/r/l", "-prop", "occurMaxTimes=-1");
        edit(P, "create", "-struct", "S", "-rep", "XML");
        edit(P, "create", "-struct", "T", "-rep", "XML");
    }

    /** Map m from S to T, each node given its expression ("node", "expr" pairs); returns what the run printed */
    static String run(String m, String... exprs) throws Exception
    {
        edit(P, "create", "-map", m);
        edit(P, "propmod", "-map", m, "-prop", "inputStruct=S");
        edit(P, "propmod", "-map", m, "-prop", "outputStruct=T");
        // exprs must hold pairs, node then expression, so its length must be even.
        for (int i = 0; i < exprs.length; i += 2)
            edit(P, "propmod", "-map", m, "-node", exprs[i], "-expr", exprs[i + 1]);
        Path in = Files.createTempFile("tdm-in", ".xml");
        Files.writeString(in, IN);
        // The map is given by its path inside the workspace: /project/Maps/name.
        PlatformTests.Run r = PlatformTests.run("-runtime", "-currentproject", P, "-map", "/" + P + "/Maps/" + m,
            "-infile", in.toString(), "-outstdout");
        assertEquals(0, r._status, r._out + r._err);
        return r._out;
    }

    @Test
    void validateReportWarnsAndTheMapWritesItsOutput() throws Exception
    {
        // The validate expression is on the input node t. With severity 2 it gives a warning, yet
        // the run still exits with 0 and writes its output.
        String out = run("V", "out$/r/b", "value=in$/o/s", "in$/o/t",
            "validate=ValidateReport([message=\"t seen\",number=\"9002\",severity=\"2\"])");
        // "<o><s>abcdef</s><t>" is 19 characters, so column 20 is the first column after t's start
        // tag.
        assertTrue(out.contains("Warning 304 input line 1 column 20\n  Reason: t seen"), out);
        assertTrue(out.contains("<r><b>abcdef</b></r>"), out);
    }

    @Test
    void validateReportNamesTheEdiElemRef() throws Exception
    {
        // This changes the shared structure S for any later map of this class that reads s.
        edit(P, "propmod", "-struct", "S", "-node", "/o/s", "-prop", "ediElemRef=1234");
        String out = run("E", "in$/o/s", "validate=ValidateReport([message=\"s seen\",number=\"9003\",severity=\"2\"])");
        // s's content begins after "<o><s>", at column 7. The ediElemRef value 1234 gets its own
        // line before the reason.
        assertTrue(out.contains("Warning 304 input line 1 column 7\n  1234: \n  Reason: s seen"), out);
    }

    @Test
    void anEmptySortKeySortsFirst() throws Exception
    {
        // The empty second argument of SimpleLoop gives no filter, and the loop is sorted
        // ascending on k.
        String out = run("L", "out$/r/l", "loop=SimpleLoop(in$/o/i,,(SortAscending(in$/o/i/k)))", "out$/r/l/k",
            "value=in$/o/i/k");
        // The empty key sorts before x and z, and its line is written as an empty l.
        assertTrue(out.contains("<r><l/><l><k>x</k></l><l><k>z</k></l></r>"), out);
    }
}
