/*
 * Imports a COBOL copybook through the editor command line once for the class. It then builds two
 * maps on its CUSTOMER structure: C2X reads COBOL records and writes XML, and X2C reads that XML
 * and writes COBOL. The tests check the element layout from the import, a round trip of DATA
 * through both maps back to the same bytes, the error for a truncated record, and the evaluation
 * of a condition on record values. All files go in the temporary directory _dir. Every test shares
 * the project, structure and maps made in importAndMakeMaps.
 */
package com.valtano.transform.rep.cobol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseNode;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.testsuite.TestCobolExpr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A copybook imported from the editor command line; COBOL records read and written by maps on it */
class CobolTest
{
    static final String P = "CobolTest";

    static Path _dir;

    /** Two records as the copybook lays them out (ASCII, the rep's encoding), the packed fields by hand */
    static final byte[] DATA = concat("0042ALICE     ", new byte[] { 0x12, 0x34, 0x56, 0x7C }, "PARIS75001111222",
        "0007BOB       ", new byte[] { 0x00, 0x00, 0x15, 0x0D }, "ROME 00100333444");

    /**
     * Appends each part in order, a String through getBytes() in the default charset and a byte
     * array as is. The result grows by one copy per part.
     */
    static byte[] concat(Object... parts)
    {
        byte[] all = new byte[0];
        for (Object p : parts)
        {
            byte[] b = p instanceof String ? ((String)p).getBytes() : (byte[])p;
            all = Arrays.copyOf(all, all.length + b.length);
            System.arraycopy(b, 0, all, all.length - b.length, b.length);
        }
        return all;
    }

    /**
     * Runs one command line. When the exit status is not 0 it fails the test, printing the
     * command, its output and its errors.
     */
    static PlatformTests.Run run(String... args)
    {
        PlatformTests.Run r = PlatformTests.run(args);
        assertEquals(0, r._status, String.join(" ", args) + "\n" + r._out + r._err);
        return r;
    }

    /** Imports the copybook and makes the maps COBOL to XML (C2X) and XML to COBOL (X2C) on its structure */
    @BeforeAll
    static void importAndMakeMaps() throws Exception
    {
        _dir = Files.createTempDirectory("cobol");
        // The copybook lines keep their leading columns, and the trailing "" ends the file with a
        // newline.
        Path cpy = Files.writeString(_dir.resolve("cust.cpy"), String.join("\n",
            "       01  CUSTOMER.", "           05  CUST-ID        PIC 9(4).", "           05  CUST-NAME      PIC X(10).",
            "           05  BALANCE        PIC S9(5)V99 COMP-3.", "           05  ADDR.",
            "               10  CITY       PIC X(5).", "               10  ZIP        PIC 9(5).",
            "           05  PHONE          PIC X(3) OCCURS 2 TIMES.", ""));
        run("-editor", "-action", "create", "-project", P);
        run("-editor", "-currentproject", P, "-action", "import", "-importtype", "cobol", "-infile", cpy.toString(),
            "-importpath", "cobol");
        // Both maps read and write the same structure. Only the XML side differs: C2X sets
        // outputRep=XML, and X2C sets inputRep=XML.
        for (String m : new String[] { "C2X", "X2C" })
        {
            run("-editor", "-action", "create", "-project", P, "-map", m);
            for (String prop : new String[] { "inputStruct=cobol/CUSTOMER", "outputStruct=cobol/CUSTOMER",
                m.equals("C2X") ? "outputRep=XML" : "inputRep=XML" })
                run("-editor", "-action", "propmod", "-project", P, "-map", m, "-prop", prop);
            // Field paths go through Record, the repeating level that the import puts under
            // CUSTOMER.
            for (String f : new String[] { "CUST-ID", "CUST-NAME", "BALANCE", "ADDR/CITY", "ADDR/ZIP", "PHONE" })
                run("-editor", "-action", "propmod", "-project", P, "-map", m, "-node", "out$/CUSTOMER/Record/" + f,
                    "-expr", "value=in$/CUSTOMER/Record/" + f);
        }
    }

    /**
     * Prints one line per element, depth first, each child indented one space more. A line holds
     * the name, the occurs range, the group type, the data type and format, the decimal positions
     * and the minimum size.
     */
    static String tree(BaseNode n, String indent)
    {
        ElemNode e = (ElemNode)n;
        StringBuilder sb = new StringBuilder(indent).append(e.getName()).append(' ').append(e.getOccurMinTimes())
            .append("..").append(e.getOccurMaxTimes()).append(" g").append(e.getGroupType()).append(" t")
            .append(e.getDataType()).append('/').append(e.getDataFormat()).append(" d").append(e.getDecimalPositions())
            .append(" s").append(e.getMinSize()).append('\n');
        for (int i = 0; i < n.getChildCount(); i++)
            sb.append(tree(n.getChildAt(i), indent + " "));
        return sb.toString();
    }

    @Test
    void copybookImportMakesTheRecordLayout()
    {
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            StructNode s = (StructNode)rt.findMainNode("/" + P + "/Structures/cobol/CUSTOMER");
            // group, PIC 9(4) display, PIC X(10), S9(5)V99 COMP-3 in 4 bytes, OCCURS 2
            assertEquals("CUSTOMER 0..1 g1 t0/0 d0 s-1\n Record 0..-1 g1 t0/0 d0 s-1\n  CUST-ID 1..1 g0 t22/0 d0 s4\n"
                + "  CUST-NAME 1..1 g0 t2/0 d0 s10\n  BALANCE 1..1 g0 t22/202 d2 s4\n  ADDR 1..1 g1 t0/0 d0 s-1\n"
                + "   CITY 1..1 g0 t2/0 d0 s5\n   ZIP 1..1 g0 t22/0 d0 s5\n  PHONE 2..2 g0 t2/0 d0 s3\n",
                tree(s.getRootElem(), ""));
            assertEquals(180, s.getDefaultRep().getTypeNumber());
        }
        finally
        {
            rt.close();
        }
    }

    @Test
    void recordsReadToXmlAndWrittenBackGiveTheSameBytes() throws Exception
    {
        Files.write(_dir.resolve("in.dat"), DATA);
        run("-runtime", "-map", "/" + P + "/Maps/C2X", "-infile", _dir + "/in.dat", "-outfile", _dir + "/out.xml");
        // Only the end of the file is compared. Read values lose their leading zeros and trailing
        // spaces, so 0042 gives 42, "ALICE     " gives ALICE and ZIP 00100 gives 100.
        assertTrue(Files.readString(_dir.resolve("out.xml")).endsWith("<CUSTOMER><Record><CUST-ID>42</CUST-ID>"
            + "<CUST-NAME>ALICE</CUST-NAME><BALANCE>12345.67</BALANCE><ADDR><CITY>PARIS</CITY><ZIP>75001</ZIP></ADDR>"
            + "<PHONE>111</PHONE><PHONE>222</PHONE></Record><Record><CUST-ID>7</CUST-ID><CUST-NAME>BOB</CUST-NAME>"
            + "<BALANCE>-1.50</BALANCE><ADDR><CITY>ROME</CITY><ZIP>100</ZIP></ADDR><PHONE>333</PHONE><PHONE>444</PHONE>"
            + "</Record></CUSTOMER>"), Files.readString(_dir.resolve("out.xml")));

        // X2C reads C2X's output. The fixed widths and padding must be restored so that the bytes
        // equal DATA.
        run("-runtime", "-map", "/" + P + "/Maps/X2C", "-infile", _dir + "/out.xml", "-outfile", _dir + "/back.dat");
        assertArrayEquals(DATA, Files.readAllBytes(_dir.resolve("back.dat")));
    }

    @Test
    void recordTooShortIsReported() throws Exception
    {
        // Cutting 14 bytes leaves 54. The second record starts at 34, and CITY follows 4 + 10 + 4
        // bytes, at offset 52, so only 2 of its 5 bytes remain, as the expected message says.
        Files.write(_dir.resolve("short.dat"), Arrays.copyOf(DATA, DATA.length - 14));
        PlatformTests.Run r = PlatformTests.run("-runtime", "-map", "/" + P + "/Maps/C2X", "-infile", _dir + "/short.dat",
            "-outfile", _dir + "/short.xml");
        // The run fails with a non-zero status, and the message appears in the standard output.
        assertNotEquals(0, r._status);
        assertTrue(r._out.contains("Fatal 1504: Error reading COBOL data: The record is too short: "
            + "/CUSTOMER/Record/ADDR/CITY needs 5 bytes at offset 52, only 2 left"), r._out + r._err);
    }

    @Test
    void conditionOnRecordValuesIsEvaluated() throws Exception
    {
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            StructNode s = (StructNode)rt.findMainNode("/" + P + "/Structures/cobol/CUSTOMER");
            // rec is Record, the first child of the root, and id is CUST-ID, the first field of
            // Record.
            ElemNode rec = (ElemNode)s.getRootElem().getChildAt(0), id = (ElemNode)rec.getChildAt(0);
            // a validate (index 1) condition on the record
            TestCobolExpr t = new TestCobolExpr(ExprParser.parseIntoExprHolder(s, rec, 1, "Greater(elem$/CUSTOMER/Record/CUST-ID,Constant([value=\"1\",dataType=\"22\"]))",
                (com.valtano.transform.runtime.ExecutionStatusInternal)null));
            // With CUST-ID set to 2, the condition 2 > 1 is true. After the value "0", given as a
            // String, the same expression is false.
            t.addOperandValue(id, 2);
            assertTrue(t.evalAsBoolean());
            t.addOperandValue(id, "0");
            assertFalse(t.evalAsBoolean());
        }
        finally
        {
            rt.close();
        }
    }
}
