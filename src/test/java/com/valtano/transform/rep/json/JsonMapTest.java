/*
 * Builds an XML Order structure and a JSON Po structure once for the class. Each test then makes a
 * map with the map helper and runs it with CsvRepTest.runMap, checking the written text in r[0]
 * and the log in r[1]. The pretty-print test uses a project of its own.
 */
package com.valtano.transform.rep.json;

import static com.valtano.transform.rep.csv.CsvRepTest.editor;
import static com.valtano.transform.rep.csv.CsvRepTest.runMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Maps between an XML structure (attribute id, optional note, repeating item) and a JSON one, made
 * and run from the command lines.
 */
class JsonMapTest
{
    private static final String P = "JsonMapTest";

    @BeforeAll
    static void structures()
    {
        // o and j hold each structure's command prefix. Each argument after the project is one
        // editor command, and parents are created before their children.
        String o = "-action create -struct Order -node /order", j = "-action create -struct Po -node /po";
        editor(P, o + " -rep XML", o + "/Attributes", o + "/Attributes/id", o + "/customer", o + "/note",
            o + "/item", o + "/item/sku", j + " -rep JSON", j + "/number", j + "/buyer", j + "/remark", j + "/lines",
            j + "/lines/code");
        // The same prefixes are reused for property changes. The Attributes group is hidden and
        // its id gets elemType=1, which the runs show written as an XML attribute; item and lines
        // repeat.
        o = "-action propmod -struct Order -node /order";
        j = "-action propmod -struct Po -node /po";
        editor(P, o + "/Attributes -prop visible=false", o + "/Attributes -prop groupType=3",
            o + "/Attributes -prop dataType=0", o + "/Attributes/id -prop elemType=1", o + "/item -prop occurMaxTimes=-1",
            j + "/lines -prop occurMaxTimes=-1");
    }

    /** A map from the input to the output struct, the outputs given as "node expr" pairs */
    static void map(String name, String in, String out, String... exprs)
    {
        String m = "-action propmod -map " + name;
        editor(P, "-action create -map " + name, m + " -prop inputStruct=" + in, m + " -prop outputStruct=" + out);
        // exprs holds a node and an expression in turn, so an odd length makes exprs[i + 1] throw.
        for (int i = 0; i < exprs.length; i += 2)
            editor(P, m + " -node out$" + exprs[i] + " -expr " + exprs[i + 1]);
    }

    @Test
    void xmlToJsonMapWritesAttributeRepeatsAndSkipsTheMissingOptional() throws Exception
    {
        map("X2J", "Order", "Po", "/po/number", "value=in$/order/Attributes/id", "/po/buyer", "value=in$/order/customer",
            "/po/remark", "value=in$/order/note", "/po/lines/code", "value=in$/order/item/sku");
        String[] r = runMap("/" + P + "/Maps/X2J",
            "<order id=\"7\"><customer>Bob &amp; \"Co\"</customer><item><sku>A1</sku></item><item><sku>B2</sku></item></order>");
        // Because note is missing, no remark member is written. The quotes from the XML text are
        // escaped in the JSON, the ampersand is not, and both items become entries of the lines
        // array.
        assertEquals("{\"number\":\"7\",\"buyer\":\"Bob & \\\"Co\\\"\",\"lines\":[{\"code\":\"A1\"},{\"code\":\"B2\"}]}",
            r[0].strip());
        assertTrue(r[1].contains("Overall severity: Info"), r[1]);
    }

    /** Pretty printing with the default indent, kept (stored as 0) when the project is saved and read again */
    @Test
    void prettyJsonKeepsTheDefaultIndentOnceSaved() throws Exception
    {
        // A separate project keeps these In and Out structures apart from the class's Order and
        // Po.
        editor("JsonMapTestPretty", "-action create -struct In -node /in", "-action create -struct In -node /in/a",
            "-action create -struct In -rep XML", "-action create -struct Out -node /out",
            "-action create -struct Out -node /out/a", "-action create -struct Out -rep JSON",
            "-action propmod -struct Out -rep JSON -prop writerPrettyPrint=true", "-action create -map P",
            "-action propmod -map P -prop inputStruct=In", "-action propmod -map P -prop outputStruct=Out",
            "-action propmod -map P -node out$/out/a -expr value=in$/in/a");
        String[] r = runMap("/JsonMapTestPretty/Maps/P", "<in><a>x</a></in>");
        // Default pretty printing puts a newline and four spaces before the member.
        assertTrue(r[0].contains("\n    \"a\""), r[0] + r[1]);
    }

    @Test
    void jsonToXmlMapReportsAMemberTheStructureLacks() throws Exception
    {
        map("J2X", "Po", "Order", "/order/Attributes/id", "value=in$/po/number", "/order/customer", "value=in$/po/buyer",
            "/order/note", "value=in$/po/remark", "/order/item/sku", "value=in$/po/lines/code");
        String[] r = runMap("/" + P + "/Maps/J2X",
            "{\"number\": \"8\", \"buyer\": \"Cy\", \"extra\": 1, \"remark\": \"rush\", \"lines\": [{\"code\": \"D4\"}]}");
        assertTrue(r[0].endsWith("<order id=\"8\"><customer>Cy</customer><note>rush</note><item><sku>D4</sku></item></order>"),
            r[0]);
        // The extra member, which Po lacks, is left out of the XML and reported in a warning that
        // names it.
        assertTrue(r[1].contains("Overall severity: Warning") && r[1].contains("Value: extra"), r[1]);
    }
}
