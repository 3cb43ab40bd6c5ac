package com.valtano.transform.codegen;

import static com.valtano.transform.PlatformTests.editLines;
import static com.valtano.transform.PlatformTests.mapLines;
import static com.valtano.transform.PlatformTests.runMap;
import static com.valtano.transform.PlatformTests.workspace;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Loop functions whose names older expression versions renamed, and a binary round trip. */
class LoopCopyAndBinaryTest
{
    static final String P = "LoopCopyAndBinaryTest";

    static final String IN = "<o><s>abcdef</s><i><v>5</v></i><i><v>2</v></i><i><v>9</v></i></o>";

    static void edit(String... lines)
    {
        editLines(P, lines);
    }

    /** Input S /o(s, i* (v)), output T /r(b, l1* (a), l2* (a), l3* (a)), both XML */
    @BeforeAll
    static void structures()
    {
        edit("-action create -struct S -node /o", "-action create -struct S -node /o/s",
            "-action create -struct S -node /o/i", "-action propmod -struct S -node /o/i -prop occurMaxTimes=-1",
            "-action create -struct S -node /o/i/v", "-action create -struct S -rep XML",
            "-action create -struct T -node /r", "-action create -struct T -node /r/b");
        for (String l : new String[] { "l1", "l2", "l3" })
            edit("-action create -struct T -node /r/" + l, "-action propmod -struct T -node /r/" + l + " -prop occurMaxTimes=-1",
                "-action create -struct T -node /r/" + l + "/a");
        edit("-action create -struct T -rep XML");
    }

    static void map(String name, String... lines)
    {
        mapLines(P, name, lines);
    }

    @Test
    void loopCopyAndLoopReferenceAreFound() throws Exception
    {
        String l1 = "-node out$/r/l1 -expr loop=SimpleLoop(in$/o/i,Greater(in$/o/i/v,Constant([value=\"3\",dataType=\"12\"])))";
        map("L", l1, "-node out$/r/l1/a -expr value=in$/o/i/v", "-node out$/r/l2 -expr loop=LoopCopy(out$/r/l1)",
            "-node out$/r/l2/a -expr value=in$/o/i/v");
        String out = runMap(P, "L", IN);
        assertTrue(out.endsWith("<r><l1><a>5</a></l1><l1><a>9</a></l1><l2><a>5</a></l2><l2><a>9</a></l2></r>"), out);
        map("R", l1, "-node out$/r/l1/a -expr value=in$/o/i/v", "-node out$/r/l3 -expr loop=LoopReference(out$/r/l1)",
            "-node out$/r/l3/a -expr value=in$/o/i/v");
        // Read back by the next command, a loop reference stays one
        Path file = new File(workspace(), P + "/Maps/R.xml").toPath();
        String saved = Files.readString(file);
        assertTrue(saved.contains("<loop>LoopReference(out$/r/l1,"), saved);
        // The reference loops over the input saved by l1 (the where filter of l1 comes after the save)
        out = runMap(P, "R", IN);
        assertTrue(out.endsWith("<r><l1><a>5</a></l1><l1><a>9</a></l1><l3><a>5</a></l3><l3><a>2</a></l3><l3><a>9</a></l3></r>"),
            out);
        // A loop copy made now in a map saved by an older version is kept as one
        Files.writeString(file, saved.replace("<_version key=\"1\">13<", "<_version key=\"1\">1<")
            .replaceAll("<loop>LoopReference.*</loop>", ""));
        edit("-action propmod -map R -node out$/r/l2 -expr loop=LoopCopy(out$/r/l1)");
        assertTrue(Files.readString(file).contains("<loop>LoopCopy(out$/r/l1,"));
    }

    @Test
    void stringToBinaryAndBack() throws Exception
    {
        map("B", "-node out$/r/b -expr value=ConvertFromBinary(ConvertToBinary(in$/o/s))");
        String out = runMap(P, "B", IN);
        assertTrue(out.endsWith("<r><b>abcdef</b></r>"), out);
    }
}
