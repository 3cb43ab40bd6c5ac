/*
 * Runs map N, whose input Box holds a label and a csv element inheriting the CSV structure Rows,
 * and whose output Lst repeats one r per CSV row. The box is read with ReadMapInput and the csv
 * text inside it with ReadNested. The label output concatenates the input label, a constant and a
 * Count of the nested rows. Two runs check a CSV with two data rows and an empty csv element.
 */
package com.valtano.transform.expr;

import static com.valtano.transform.PlatformTests.edit;
import static com.valtano.transform.PlatformTests.editLines;
import static com.valtano.transform.PlatformTests.runMap;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The io expressions of a map element and those below it are counted, so nested input is read. */
public class ExprCountTest
{
    private static final String P = "ExprCountTest";

    @Test
    void csvNestedInXmlIsReadThroughReadNested() throws Exception
    {
        edit(P, "create");
        editLines(P, "-action create -struct Rows -node /rows", "-action create -struct Rows -node /rows/row",
            "-action propmod -struct Rows -node /rows/row -prop occurMaxTimes=-1",
            "-action create -struct Rows -node /rows/row/id", "-action create -struct Rows -node /rows/row/name",
            "-action create -struct Rows -rep CSV", "-action create -struct Box -node /box",
            "-action create -struct Box -node /box/label", "-action create -struct Box -node /box/csv",
            "-action propmod -struct Box -node /box/csv -prop inheritsFrom=Rows", "-action create -struct Box -rep XML",
            "-action create -struct Lst -node /lst", "-action create -struct Lst -node /lst/label",
            "-action create -struct Lst -node /lst/r", "-action propmod -struct Lst -node /lst/r -prop occurMaxTimes=-1",
            "-action create -struct Lst -node /lst/r/id", "-action create -struct Lst -node /lst/r/name",
            "-action create -struct Lst -rep XML", "-action create -map N", "-action propmod -map N -prop inputStruct=Box",
            "-action propmod -map N -prop outputStruct=Lst",
            "-action propmod -map N -node in$/box -expr io=ReadMapInput()",
            "-action propmod -map N -node in$/box/csv -expr io=ReadNested()",
            "-action propmod -map N -node out$/lst/r -expr loop=SimpleLoop(in$/box/csv/row)",
            "-action propmod -map N -node out$/lst/r/id -expr value=in$/box/csv/row/id",
            "-action propmod -map N -node out$/lst/r/name -expr value=in$/box/csv/row/name");
        // The label expression holds a quoted constant with a space, and it is passed as one
        // argument through edit rather than as a line of editLines.
        edit(P, "propmod", "-map", "N", "-node", "out$/lst/label", "-expr",
            "value=Concat(in$/box/label,Constant([value=\" rows=\"]),Count(in$/box/csv/row))");

        String out = runMap(P, "N", "<box><label>L1</label><csv>id,name\n7,Anna\n8,Bob\n</csv></box>");
        assertTrue(out.endsWith("<lst><label>L1 rows=2</label><r><id>7</id><name>Anna</name></r>"
            + "<r><id>8</id><name>Bob</name></r></lst>"), out);
        // An empty csv element gives a count of 0 and no r elements at all.
        out = runMap(P, "N", "<box><label>L2</label><csv/></box>");
        assertTrue(out.endsWith("<lst><label>L2 rows=0</label></lst>"), out);
    }
}
