/*
 * Builds a CSV input structure with repeated rows and an XML output structure, maps the number of
 * input rows to the output id, and runs the map through the editor's runMap action on a two-row
 * file. The run must exit with status 0 and write the row count.
 */
package com.valtano.base;

import static com.valtano.transform.PlatformTests.edit;
import static com.valtano.transform.PlatformTests.editLines;
import static com.valtano.transform.PlatformTests.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.valtano.transform.PlatformTests.Run;

/** The editor's runMap ends its deferred saves without saving a rep's generated namespace container. */
public class DeferredSaveTest
{
    private static final String P = "DeferredSaveTest";

    @Test
    void runMapOfCsvInputEndsItsSaves() throws Exception
    {
        edit(P, "create");
        // Count(in$/rows/row) in the last command puts the number of input rows into /t/id.
        editLines(P, "-action create -struct S -node /rows", "-action create -struct S -node /rows/row",
            "-action propmod -struct S -node /rows/row -prop occurMaxTimes=-1",
            "-action create -struct S -node /rows/row/id", "-action create -struct S -rep CSV",
            "-action create -struct T -node /t", "-action create -struct T -node /t/id", "-action create -struct T -rep XML",
            "-action create -map M", "-action propmod -map M -prop inputStruct=S",
            "-action propmod -map M -prop outputStruct=T", "-action propmod -map M -node out$/t/id -expr value=Count(in$/rows/row)");
        Path dir = Files.createTempDirectory("tdm-run");
        // The file has a header line id and two data rows, 7 and 8; the header is not counted, so
        // the expected id is 2.
        Files.writeString(dir.resolve("in.csv"), "id\n7\n8\n");

        Run r = run("-editor", "-project", P, "-action", "runMap", "-map", "M", "-infile", dir.resolve("in.csv").toString(),
            "-outfile", dir.resolve("out.xml").toString());
        // The failure message holds both the output and the error stream of the run.
        assertEquals(0, r._status, r._out + r._err);
        // endsWith allows for anything written before the root element, such as an XML
        // declaration.
        assertTrue(Files.readString(dir.resolve("out.xml")).endsWith("<t><id>2</id></t>"));
    }
}
