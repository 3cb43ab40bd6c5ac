/*
 * Tests the fixed-position flat rep as map output, and the quote-handling structures that
 * RepHandlerStructs writes. The first test uses CsvRepTest.editor to build an XML input X and a
 * positional flat output Fl whose fields have maximum sizes. It then runs map M with
 * CsvRepTest.runMap and checks the padding and the report for a value that is too long. The second
 * test executes RepHandlerStructs in a fresh project and reads the stored structures back through
 * a separate runtime.
 */
package com.valtano.transform.rep.delimited;

import static com.valtano.transform.rep.csv.CsvRepTest.editor;
import static com.valtano.transform.rep.csv.CsvRepTest.runMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Fixed-position flat text written by a map; the quote handling structures. */
class FlatRepTest
{
    /**
     * Project of the map test and prefix of the handler test's project.
     */
    private static final String P = "FlatRepTest";

    @Test
    void xmlToPositionalMapPadsFieldsAndReportsATooLongValue() throws Exception
    {
        // Fl is /recs holding the repeating /recs/rec, each ended by a newline, with no (at most 3
        // characters) and item (at most 6), under a Flat rep set positional. X holds plain XML
        // orders, and map M writes one rec per order.
        editor(P, "-action create -struct Fl -node /recs", "-action propmod -struct Fl -node /recs -prop groupType=1",
            "-action create -struct Fl -node /recs/rec",
            "-action propmod -struct Fl -node /recs/rec -prop occurMaxTimes=-1",
            "-action propmod -struct Fl -node /recs/rec -prop groupType=1",
            "-action propmod -struct Fl -node /recs/rec -prop delimTerminator=\\n",
            "-action create -struct Fl -node /recs/rec/no", "-action propmod -struct Fl -node /recs/rec/no -prop maxSize=3",
            "-action create -struct Fl -node /recs/rec/item",
            "-action propmod -struct Fl -node /recs/rec/item -prop maxSize=6", "-action create -struct Fl -rep Flat",
            "-action propmod -struct Fl -rep Flat -prop positional=true",
            "-action create -struct X -node /orders", "-action create -struct X -node /orders/order",
            "-action propmod -struct X -node /orders/order -prop occurMaxTimes=-1",
            "-action create -struct X -node /orders/order/id", "-action create -struct X -node /orders/order/name",
            "-action create -struct X -rep XML", "-action create -map M",
            "-action propmod -map M -prop inputStruct=X", "-action propmod -map M -prop outputStruct=Fl",
            "-action propmod -map M -node out$/recs/rec -expr loop=SimpleLoop(in$/orders/order)",
            "-action propmod -map M -node out$/recs/rec/no -expr value=in$/orders/order/id",
            "-action propmod -map M -node out$/recs/rec/item -expr value=in$/orders/order/name",
            "-action propmod -map M -node out$/recs -expr loop=SimpleLoop(in$/orders)");
        String map = "/" + P + "/Maps/M";
        // The rec terminator "\n" comes out as the platform line separator, so the expected text
        // is built with it.
        String nl = System.lineSeparator();

        String[] ok = runMap(map, "<orders><order><id>1</id><name>apple</name></order>"
            + "<order><id>22</id><name>kiwi</name></order></orders>");
        // Each field is padded with spaces to its size: 1 gives "1  " (3) and apple gives "apple "
        // (6); 22 and kiwi give "22 " and "kiwi  ".
        assertEquals("1  apple " + nl + "22 kiwi  " + nl, ok[0]);
        assertTrue(ok[1].contains("Overall severity: Info"), ok[1]);

        // watermelon has 10 characters against item's 6. The value is still written whole and
        // unpadded, and the run reports an error naming the node and both lengths.
        String[] tooLong = runMap(map, "<orders><order><id>3</id><name>watermelon</name></order></orders>");
        assertEquals("3  watermelon" + nl, tooLong[0]);
        assertTrue(tooLong[1].contains("Error 500 output: Value of /recs/rec/item is too long: 10 characters, at most 6"),
            tooLong[1]);
    }

    @Test
    void repHandlerStructsBuildsTheQuoteStructures()
    {
        // create with no struct or map makes just the project that the handler run works in.
        editor(P + "Handlers", "-action create");
        // RepHandlerStructs runs through the editor's execute action, and its status must be 0
        // before the files are looked at.
        PlatformTests.Run r = PlatformTests.run("-editor", "-currentproject", P + "Handlers", "-action", "execute",
            "-classname", "com.valtano.transform.rep.RepHandlerStructs");
        assertEquals(0, r._status, r._err);

        // A second runtime, with options 0, reads what the editor run stored; the finally block
        // closes it.
        RuntimeEngineInternal rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        try
        {
            File dir = rt.findProject(P + "Handlers").getFolder("Structures/Representation Handlers").getLocation()
                .toFile();
            // File.list promises no order, so the names are sorted before being compared as
            // exactly two files.
            String[] made = dir.list();
            Arrays.sort(made);
            assertEquals("[OptionalQuotes.xml, RequiredQuotes.xml]", Arrays.toString(made));

            StructNode optional = rt.findStruct(rt.findProject(P + "Handlers"), "Representation Handlers/OptionalQuotes");
            assertEquals(2, optional.getRootElem().getGroupType());
            ElemNode close = optional.findElem("/choice/quoted/quoteClose");
            assertEquals("\"", close.getDelimInitiator());
            assertEquals("\"", close.getDelimRelease());
            assertEquals(0, close.getMaxSize());
            assertTrue(optional.getRepByType(173) instanceof DelimitedRepNode);
            StructNode required = rt.findStruct(rt.findProject(P + "Handlers"), "Representation Handlers/RequiredQuotes");
            assertEquals("\"", required.findElem("/quoted/quoteOpen").getDelimInitiator());
        }
        finally
        {
            rt.close();
        }
    }
}
