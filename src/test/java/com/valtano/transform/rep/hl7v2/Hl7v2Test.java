package com.valtano.transform.rep.hl7v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An HL7 v2 ADT^A01 read by a map into XML and written back. */
class Hl7v2Test
{
    static final String P = "Hl7v2Test";

    @TempDir
    static Path _dir;

    static void cle(String... args)
    {
        String[] all = new String[args.length + 1];
        all[0] = "-editor";
        System.arraycopy(args, 0, all, 1, args.length);
        PlatformTests.Run r = PlatformTests.run(all);
        assertEquals(0, r._status, String.join(" ", args) + ": " + r._out + r._err);
    }

    static String runMap(String map, String in) throws Exception
    {
        Files.writeString(_dir.resolve("in"), in);
        Path out = _dir.resolve("out");
        Files.deleteIfExists(out);
        PlatformTests.Run r = PlatformTests.run("-runtime", "-currentproject", P, "-map", map, "-infile",
            _dir.resolve("in").toString(), "-outfile", out.toString());
        return r._status == 0 ? Files.readString(out) : r._out + r._err;
    }

    static void map(String map, String inRep, String outRep, String... leaves)
    {
        cle("-action", "create", "-project", P, "-map", map);
        cle("-action", "propmod", "-project", P, "-map", map, "-prop", "inputStruct=ADT");
        cle("-action", "propmod", "-project", P, "-map", map, "-prop", "outputStruct=ADT");
        cle("-action", "propmod", "-project", P, "-map", map, "-prop", "inputRep=" + inRep);
        cle("-action", "propmod", "-project", P, "-map", map, "-prop", "outputRep=" + outRep);
        for (String leaf : leaves)
            cle("-action", "propmod", "-project", P, "-map", map, "-node", "out$" + leaf, "-expr", "value=in$" + leaf);
    }

    @Test
    void adtA01ReadIntoXmlAndWrittenBack() throws Exception
    {
        cle("-action", "create", "-project", P);
        String[] nodes = { "", "/MSH", "/MSH/MSH01", "/MSH/MSH02", "/MSH/MSH03", "/MSH/MSH04", "/MSH/MSH05",
            "/MSH/MSH06", "/MSH/MSH07", "/MSH/MSH08", "/MSH/MSH09", "/MSH/MSH09/MSH09-01", "/MSH/MSH09/MSH09-02",
            "/PID", "/PID/PID01", "/PID/PID02", "/PID/PID03", "/PID/PID04", "/PID/PID05", "/PID/PID05/PID05-01",
            "/PID/PID05/PID05-02" };
        for (String n : nodes)
            cle("-action", "create", "-project", P, "-struct", "ADT", "-node", "/ADT_A01" + n);
        cle("-action", "propmod", "-project", P, "-struct", "ADT", "-node", "/ADT_A01/PID/PID03", "-prop",
            "occurMaxTimes=-1");
        cle("-action", "create", "-project", P, "-struct", "ADT", "-rep", "Hl7v2");
        cle("-action", "create", "-project", P, "-struct", "ADT", "-rep", "XML");
        String[] leaves = { "/ADT_A01/MSH/MSH03", "/ADT_A01/MSH/MSH09/MSH09-01", "/ADT_A01/MSH/MSH09/MSH09-02",
            "/ADT_A01/PID/PID01", "/ADT_A01/PID/PID03", "/ADT_A01/PID/PID05/PID05-01", "/ADT_A01/PID/PID05/PID05-02" };
        map("Hl7ToXml", "Hl7v2", "XML", leaves);
        map("XmlToHl7", "XML", "Hl7v2", leaves);

        String xml = runMap("Hl7ToXml", "MSH|^~\\&|ADM|HOSP|||202401311200||ADT^A01\r"
            + "PID|1||12345~67890||DOE^JOHN\\T\\JR\r");
        assertTrue(xml.contains("<ADT_A01><MSH><MSH03>ADM</MSH03><MSH09><MSH09-01>ADT</MSH09-01><MSH09-02>A01</MSH09-02>"
            + "</MSH09></MSH><PID><PID01>1</PID01><PID03>12345</PID03><PID03>67890</PID03><PID05><PID05-01>DOE</PID05-01>"
            + "<PID05-02>JOHN&amp;JR</PID05-02></PID05></PID></ADT_A01>"), xml);
        assertEquals("MSH|^~\\&|ADM||||||ADT^A01\rPID|1||12345~67890||DOE^JOHN\\T\\JR\r", runMap("XmlToHl7", xml));
    }
}
