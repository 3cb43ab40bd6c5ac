/*
 * Imports the IDoc type ZORD01 from a JSON description and through the sapIDocs importer, and
 * checks the stored structures. It also checks that a URL without a client is reported, and maps
 * fixed-width IDoc text to XML and back. importFromJson runs once before the tests, so all of them
 * share project P and its Json/ZORD01 structure. cle and ok run editor commands, map builds a map
 * between two reps of ZORD01, and runMap runs a map on files in the temp directory.
 */
package com.valtano.transform.rep.idocs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** IDoc types imported from JSON and from the SAP stand-in; IDocs read by a map into XML and written back. */
class SapIDocsTest
{
    static final String P = "SapIDocsTest";

    @TempDir
    static Path _dir;

    /**
     * The field lengths here (ORDNO 10, ODATE 8, MATNR 18, QTY 5) are the widths that the field
     * text given to data must fill.
     */
    static final String JSON = "{\"name\": \"ZORD01\", \"release\": \"700\", \"segments\": ["
        + "{\"name\": \"Z1HEAD\", \"minOccurs\": 1, \"fields\": [{\"name\": \"ORDNO\", \"length\": 10},"
        + " {\"name\": \"ODATE\", \"dataType\": \"DATS\", \"length\": 8}]},"
        + "{\"name\": \"Z1ITEM\", \"parent\": \"Z1HEAD\", \"maxOccurs\": 99, \"fields\": ["
        + "{\"name\": \"MATNR\", \"length\": 18}, {\"name\": \"QTY\", \"dataType\": \"NUMC\", \"length\": 5}]}]}";

    /**
     * The leading -editor makes PlatformTests.run take the rest as an editor command; runMap
     * passes -runtime instead.
     */
    static PlatformTests.Run cle(String... args)
    {
        String[] all = new String[args.length + 1];
        all[0] = "-editor";
        System.arraycopy(args, 0, all, 1, args.length);
        return PlatformTests.run(all);
    }

    static void ok(String... args)
    {
        PlatformTests.Run r = cle(args);
        assertEquals(0, r._status, String.join(" ", args) + ": " + r._out + r._err);
    }

    static String runMap(String map, String in) throws Exception
    {
        Files.writeString(_dir.resolve("in"), in);
        Path out = _dir.resolve("out");
        PlatformTests.Run r = PlatformTests.run("-runtime", "-currentproject", P, "-map", map, "-infile",
            _dir.resolve("in").toString(), "-outfile", out.toString());
        assertEquals(0, r._status, r._out);
        return Files.readString(out);
    }

    /**
     * A null rep leaves that side's rep property as it is. Each leaf becomes a value expression
     * that copies the same path from input to output.
     */
    static void map(String map, String inRep, String outRep, String... leaves)
    {
        ok("-action", "create", "-project", P, "-map", map);
        ok("-action", "propmod", "-project", P, "-map", map, "-prop", "inputStruct=Json/ZORD01");
        ok("-action", "propmod", "-project", P, "-map", map, "-prop", "outputStruct=Json/ZORD01");
        if (inRep != null)
            ok("-action", "propmod", "-project", P, "-map", map, "-prop", "inputRep=" + inRep);
        if (outRep != null)
            ok("-action", "propmod", "-project", P, "-map", map, "-prop", "outputRep=" + outRep);
        for (String leaf : leaves)
            ok("-action", "propmod", "-project", P, "-map", map, "-node", "out$/ZORD01/" + leaf, "-expr",
                "value=in$/ZORD01/" + leaf);
    }

    @BeforeAll
    static void importFromJson() throws Exception
    {
        Files.writeString(_dir.resolve("ZORD01.json"), JSON);
        // The sapIDocs import test expects the same structure as this JSON import, and this
        // property names the same JSON file.
        System.setProperty("org.talend.sap.standin.metadata", _dir.resolve("ZORD01.json").toString());
        ok("-action", "create", "-project", P);
        ok("-action", "import", "-currentproject", P, "-importtype", "sapIDocsJson", "-importpath", "Json",
            "-infile", _dir.resolve("ZORD01.json").toString());
    }

    static String structText(String path) throws Exception
    {
        return Files.readString(PlatformTests.workspace().toPath().resolve(P + "/Structures/" + path));
    }

    @Test
    void idocTypeImportedFromJsonAndFromTheSapSystem() throws Exception
    {
        ok("-action", "import", "-currentproject", P, "-importtype", "sapIDocs", "-importpath", "Sap", "-url",
            "sap:cimt://user:pw@sap.example:00/100?lang=EN", "-resource", "ZORD01");
        for (String s : new String[] { structText("Json/ZORD01.xml"), structText("Sap/ZORD01.xml") })
        {
            // Control record, then the head segment (a loop) holding its child segment; fields after the data record header
            String names = s.replaceAll("(?s).*?<name>([^<]*)</name>", "$1 ").replaceAll("(?s)<.*", "");
            // The first replaceAll keeps each <name> text plus a space, and the second drops any
            // markup after the last one; for example, <a><name>X</name><b><name>Y</name></b> gives
            // "X Y ".
            assertTrue(names.matches("(?s).*EDI_DC40 .*Loop-Z1HEAD .*Z1HEAD .*HLEVEL ORDNO ODATE Z1ITEM .*HLEVEL MATNR QTY .*"),
                names);
        }
    }

    @Test
    void urlWithoutClientIsReported()
    {
        PlatformTests.Run r = cle("-action", "import", "-currentproject", P, "-importtype", "sapIDocs", "-importpath",
            "NoClient", "-url", "sap:cimt://user:pw@sap.example:00/?lang=EN", "-resource", "ZORD01");
        String out = r._out + r._err;
        // With nothing after the port's slash, the URL gives no client, and the import must report
        // Error 751 naming jco.client.client.
        assertTrue(out.contains("Error 751") && out.contains("jco.client.client is missing"), out);
    }

    /**
     * Left-aligns each value in the width that follows it, using %-Ns, and ends the record with a
     * newline. A longer value is not cut, so it would shift every later field.
     */
    static String record(String... fieldsAndLengths)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fieldsAndLengths.length; i += 2)
            sb.append(String.format("%-" + fieldsAndLengths[i + 1] + "s", fieldsAndLengths[i]));
        return sb.append('\n').toString();
    }

    static String control(String docnum)
    {
        // The record is EDI_DC40 in 10, 100 in 3, the document number in 16, a blank 10, then
        // ZORD01 in 30, which makes 69 characters.
        return record("EDI_DC40", "10", "100", "3", docnum, "16", "", "10", "ZORD01", "30");
    }

    static String data(String seg, String docnum, String segnum, String psgnum, String hlevel, String fields)
    {
        // Builds a 63-character header: segment name 30, blank 3, document 16, segment number 6,
        // parent 6, level 2. The header's newline is removed before the already padded field text
        // is appended.
        return record(seg, "30", "", "3", docnum, "16", segnum, "6", psgnum, "6", hlevel, "2").replace("\n", "") + fields + "\n";
    }

    @Test
    void idocsReadIntoXmlAndWrittenBack() throws Exception
    {
        ok("-action", "create", "-project", P, "-struct", "Json/ZORD01", "-rep", "XML");
        String[] leaves = { "EDI_DC40/DOCNUM", "EDI_DC40/IDOCTYP", "Loop-Z1HEAD/Z1HEAD/SEGNAM", "Loop-Z1HEAD/Z1HEAD/ORDNO",
            "Loop-Z1HEAD/Z1HEAD/ODATE", "Loop-Z1HEAD/Z1ITEM/SEGNAM", "Loop-Z1HEAD/Z1ITEM/MATNR", "Loop-Z1HEAD/Z1ITEM/QTY" };
        // Each map names the XML rep on one side only. The other side keeps the structure's
        // default rep, through which the IDoc text is read and written.
        map("IDocsToXml", null, "XML", leaves);
        map("XmlToIDocs", "XML", null, leaves);

        String head = "Z1HEAD", item = "Z1ITEM";
        // Document 1 holds a head and two items whose parent is segment 1; document 2 holds only a
        // head.
        String idocs = control("1") + data(head, "1", "1", "", "02", "4711      20240131")
            + data(item, "1", "2", "1", "03", "MAT-1             00005") + data(item, "1", "3", "1", "03", "MAT-2             00010")
            + control("2") + data(head, "2", "1", "", "02", "4712      20240201");
        String xml = runMap("IDocsToXml", idocs);
        String first = "<ZORD01><EDI_DC40><DOCNUM>1</DOCNUM><IDOCTYP>ZORD01</IDOCTYP></EDI_DC40><Loop-Z1HEAD>"
            + "<Z1HEAD><SEGNAM>Z1HEAD</SEGNAM><ORDNO>4711</ORDNO><ODATE>2024-01-31</ODATE></Z1HEAD>"
            + "<Z1ITEM><SEGNAM>Z1ITEM</SEGNAM><MATNR>MAT-1</MATNR><QTY>5</QTY></Z1ITEM>"
            + "<Z1ITEM><SEGNAM>Z1ITEM</SEGNAM><MATNR>MAT-2</MATNR><QTY>10</QTY></Z1ITEM></Loop-Z1HEAD></ZORD01>";
        // Each control record starts a new ZORD01. MATNR loses its trailing spaces, QTY loses its
        // leading zeros, and ODATE gains dashes.
        assertTrue(xml.contains(first + "<ZORD01><EDI_DC40><DOCNUM>2</DOCNUM>"), xml);
        assertTrue(xml.endsWith("<ORDNO>4712</ORDNO><ODATE>2024-02-01</ODATE></Z1HEAD></Loop-Z1HEAD></ZORD01>"), xml);

        // Written back: numbers padded with zeros, segment numbers, parents and levels counted
        String[] lines = runMap("XmlToIDocs", first).split("\n");
        // Only the first document is written: its control record, the head and the two items.
        assertEquals(4, lines.length);
        // The unmapped client field comes back blank, and DOCNUM 1 is zero-padded to 16 digits.
        assertTrue(lines[0].startsWith("EDI_DC40     0000000000000001          ZORD01    "), lines[0]);
        // Both sides are trimmed because records end in padding. The head is segment 1 with parent
        // 0 at level 02, and the second item is segment 3 with parent 1.
        assertEquals(data(head, "0000000000000001", "000001", "000000", "02", "4711      20240131").trim(), lines[1].trim());
        assertEquals(data(item, "0000000000000001", "000003", "000001", "03", "MAT-2             00010").trim(),
            lines[3].trim());
    }
}
