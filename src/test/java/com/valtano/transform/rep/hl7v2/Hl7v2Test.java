/*
 * Builds an ADT_A01 structure of MSH and PID fields with an HL7 v2 rep and an XML rep. It makes
 * one map in each direction over the same seven leaves. It then runs an HL7 message to XML and
 * runs that XML back to HL7.
 */
package com.valtano.transform.rep.hl7v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;

import org.junit.jupiter.api.Test;

/** An HL7 v2 ADT^A01 read by a map into XML and written back. */
class Hl7v2Test
{
    static final String P = "Hl7v2Test";

    @Test
    void adtA01ReadIntoXmlAndWrittenBack() throws Exception
    {
        PlatformTests.editor("-action", "create", "-project", P);
        // The empty entry becomes the root /ADT_A01 itself, and every parent is listed before its
        // children.
        String[] nodes = { "", "/MSH", "/MSH/MSH01", "/MSH/MSH02", "/MSH/MSH03", "/MSH/MSH04", "/MSH/MSH05",
            "/MSH/MSH06", "/MSH/MSH07", "/MSH/MSH08", "/MSH/MSH09", "/MSH/MSH09/MSH09-01", "/MSH/MSH09/MSH09-02",
            "/PID", "/PID/PID01", "/PID/PID02", "/PID/PID03", "/PID/PID04", "/PID/PID05", "/PID/PID05/PID05-01",
            "/PID/PID05/PID05-02" };
        for (String n : nodes)
            PlatformTests.editor("-action", "create", "-project", P, "-struct", "ADT", "-node", "/ADT_A01" + n);
        // PID03 is made repeating, so 12345~67890 splits on the repetition mark into two PID03
        // elements and is joined again with ~ on write.
        PlatformTests.editor("-action", "propmod", "-project", P, "-struct", "ADT", "-node", "/ADT_A01/PID/PID03", "-prop",
            "occurMaxTimes=-1");
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "ADT", "-rep", "Hl7v2");
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "ADT", "-rep", "XML");
        String[] leaves = { "/ADT_A01/MSH/MSH03", "/ADT_A01/MSH/MSH09/MSH09-01", "/ADT_A01/MSH/MSH09/MSH09-02",
            "/ADT_A01/PID/PID01", "/ADT_A01/PID/PID03", "/ADT_A01/PID/PID05/PID05-01", "/ADT_A01/PID/PID05/PID05-02" };
        PlatformTests.map(P, "Hl7ToXml", "ADT", "Hl7v2", "XML", leaves);
        PlatformTests.map(P, "XmlToHl7", "ADT", "XML", "Hl7v2", leaves);

        String xml = PlatformTests.runMap(P, "Hl7ToXml", "MSH|^~\\&|ADM|HOSP|||202401311200||ADT^A01\r"
            + "PID|1||12345~67890||DOE^JOHN\\T\\JR\r");
        assertTrue(xml.contains("<ADT_A01><MSH><MSH03>ADM</MSH03><MSH09><MSH09-01>ADT</MSH09-01><MSH09-02>A01</MSH09-02>"
            + "</MSH09></MSH><PID><PID01>1</PID01><PID03>12345</PID03><PID03>67890</PID03><PID05><PID05-01>DOE</PID05-01>"
            + "<PID05-02>JOHN&amp;JR</PID05-02></PID05></PID></ADT_A01>"), xml);
        // Unmapped fields such as MSH04 and MSH07 come back empty, with their separators kept up
        // to MSH09. JOHN&JR, which the XML shows with an escaped ampersand, is written again with
        // the HL7 escape \T\.
        assertEquals("MSH|^~\\&|ADM||||||ADT^A01\rPID|1||12345~67890||DOE^JOHN\\T\\JR\r", PlatformTests.runMap(P, "XmlToHl7", xml));
    }
}
