/*
 * Builds small Claim projects through editor commands and checks NCPDP data against XML in both
 * directions, plus the import of a GXML guideline. The claim helper creates the project, the Claim
 * structure with its header and the given segment, group and field nodes, and the NCPDP and XML
 * reps. Each test calls it before PlatformTests.map makes a map on that structure, and the map
 * must exist before runMap runs it. The leaf lists passed to map decide which values reach the
 * output, so fields left out of them drop out of the result.
 */
package com.valtano.transform.rep.ncpdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;
import com.valtano.transform.rep.edi.EdiTest;
import com.valtano.transform.rep.xml.XsdImporterTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** An NCPDP record read by a map into XML and written back. */
class NcpdpTest
{
    /**
     * Project name of the first test; the group and GXML tests add a suffix to it, so each test
     * works in its own project.
     */
    static final String P = "NcpdpTest";

    @Test
    void recordReadIntoXmlAndWrittenBack() throws Exception
    {
        // BirthC4 and RxD2 get nodes but are left out of the leaves below, so neither reaches the
        // XML.
        claim(P, "/AM01", "/AM01/IdAM", "/AM01/BirthC4", "/AM01/NameCA", "/AM07", "/AM07/IdAM", "/AM07/RxD2", "/AM07/QtyE7");
        String[] leaves = { "/Claim/Header/Bin", "/Claim/Header/Code", "/Claim/AM01/IdAM", "/Claim/AM01/NameCA",
            "/Claim/AM07/IdAM", "/Claim/AM07/QtyE7" };
        // Both maps use the same leaves; Header/Version is not among them, which is why the D0
        // read from the input is missing on the way back.
        PlatformTests.map(P, "NcpdpToXml", "Claim", "NCPDP", "XML", leaves);
        PlatformTests.map(P, "XmlToNcpdp", "Claim", "XML", "NCPDP", leaves);

        // The header is positional by the maxSize values set in claim: 610066 is Bin (6), D0 is
        // Version (2) and B1 is Code (2). After that, the \036 and \034 characters separate the
        // segments and fields.
        String ncpdp = "610066D0B1\036\034AM01\034C419620615\034CAJOHN\036\034AM07\034D2123456\034E75000";
        String xml = PlatformTests.runMap(P, "NcpdpToXml", ncpdp);
        // Every field, the segment's first included, is a two-character id followed by its value:
        // AM01 puts 01 in IdAM, and E75000 puts 5000 in QtyE7.
        assertTrue(xml.contains("<Claim><Header><Bin>610066</Bin><Code>B1</Code></Header><AM01><IdAM>01</IdAM>"
            + "<NameCA>JOHN</NameCA></AM01><AM07><IdAM>07</IdAM><QtyE7>5000</QtyE7></AM07></Claim>"), xml);
        // Writing back keeps only the leaves: Version D0, the C4 field and the D2 field are gone,
        // while the field ids and separators are rebuilt around the remaining values.
        assertEquals("610066B1\036\034AM01\034CAJOHN\036\034AM07\034E75000", PlatformTests.runMap(P, "XmlToNcpdp", xml));
    }

    @Test
    void gxmlGuidelineImported() throws Exception
    {
        // Two field definitions: C4 with Requirement 1 and CA without one. The expected tree shows
        // the first as 1..1 and the second as 0..1.
        String fields = EdiTest.obj("Field", "C4", "", "Name", "Date of Birth", "Requirement", "1", "DataType", "N", "MaxSize", "8")
            + EdiTest.obj("Field", "CA", "", "Name", "First Name", "DataType", "AN", "MaxSize", "12");
        // Transmission B1, with StdVersion D0 and Type Request, holds segment AM01 limited to
        // MaxUse 1; the import makes structure ClaimG.
        String status = EdiTest.importGxml(P + "Gxml", "ncpdpGxml", "ClaimG", "NCPDP", EdiTest.obj("Transmission", "B1",
            EdiTest.obj("Segment", "AM01", fields, "Name", "Patient", "MaxUse", "1"), "StdVersion", "D0", "Type", "Request"));
        assertEquals("Overall severity: OK\n", status);
        // The transmission is named from its code and type (B1 and Request give B1-Request), and
        // three trees are joined so that one assertion checks the whole chain.
        String dict = "/" + P + "Gxml/Structures/";
        // The structure inherits the transmission, which refers to the segment, which refers to the fields (a dictionary)
        assertEquals("B1-Request 0..1 g0 t2 d0 e0 <B1-Request\nB1-Request 0..1 g1 t0 d0 e0\n AM01 0..1 g0 t2 d0 e0 <AM01\n"
            + "SAM01 0..1 g1 t0 d0 e0\n C4 1..1 g0 t2 d0 e0 <C4\n CA 0..1 g0 t2 d0 e0 <CA\n", XsdImporterTest.tree(dict + "ClaimG")
            + XsdImporterTest.tree(dict + "Transmissions/B1-Request") + XsdImporterTest.tree(dict + "Segments/AM01"));
    }

    /** A qualified group of two fields is read whole into its group element, and the field after it into the segment */
    @Test
    void qualifiedGroupReadIntoXml() throws Exception
    {
        // A separate project, so this Claim structure carries the group.
        String p = P + "Group";
        // The path ends in GrpHB, so claim marks it groupType=1 instead of giving it an element
        // type; QualHB and AmtHC are its fields.
        claim(p, "/AM07", "/AM07/IdAM", "/AM07/GrpHB", "/AM07/GrpHB/QualHB", "/AM07/GrpHB/AmtHC", "/AM07/QtyE7");
        PlatformTests.map(p, "NcpdpToXml", "Claim", "NCPDP", "XML", "/Claim/Header/Bin", "/Claim/AM07/IdAM",
            "/Claim/AM07/GrpHB/QualHB", "/Claim/AM07/GrpHB/AmtHC", "/Claim/AM07/QtyE7");

        // HB01 and HC100 fill the group's qualifier and amount, and E75000 comes after the group
        // in the segment.
        String xml = PlatformTests.runMap(p, "NcpdpToXml", "610066D0B1\036\034AM07\034HB01\034HC100\034E75000");
        assertTrue(xml.contains("<AM07><IdAM>07</IdAM><GrpHB><QualHB>01</QualHB><AmtHC>100</AmtHC></GrpHB><QtyE7>5000</QtyE7>"
            + "</AM07>"), xml);
    }

    /**
     * Project p with structure Claim: the header (Bin, Version, Code) and these segments and fields under /Claim, a node
     * named GrpHB a group; NCPDP and XML reps
     */
    static void claim(String p, String... segments)
    {
        // The project is created first; every later command names it with -project.
        PlatformTests.editor("-action", "create", "-project", p);
        // The empty path stands for the root /Claim itself; the header nodes are created before
        // any segment.
        List<String> nodes = new ArrayList<>(List.of("", "/Header", "/Header/Bin", "/Header/Version", "/Header/Code"));
        nodes.addAll(List.of(segments));
        for (String n : nodes)
        {
            // Nodes are created in list order, so the caller must list a parent such as /AM01
            // before /AM01/IdAM.
            PlatformTests.editor("-action", "create", "-project", p, "-struct", "Claim", "-node", "/Claim" + n);
            // A path ending in GrpHB becomes a group. Otherwise, one slash, as in /Header or
            // /AM07, gives element type 12, and a deeper path such as /Header/Bin gives 17.
            if (!n.isEmpty()) // segment, field or group
                PlatformTests.editor("-action", "propmod", "-project", p, "-struct", "Claim", "-node", "/Claim" + n, "-prop",
                    n.endsWith("GrpHB") ? "groupType=1" : "ediElemType=" + (n.lastIndexOf('/') == 0 ? 12 : 17));
        }
        // Fixed widths of the header fields as name and size pairs; these split 610066D0B1 into
        // its three values.
        String[] sizes = { "Bin", "6", "Version", "2", "Code", "2" };
        // Steps by two over the pairs, so the array must have an even length.
        for (int i = 0; i < sizes.length; i += 2)
            PlatformTests.editor("-action", "propmod", "-project", p, "-struct", "Claim", "-node", "/Claim/Header/" + sizes[i], "-prop",
                "maxSize=" + sizes[i + 1]);
        // Both reps are made last, on the finished structure.
        PlatformTests.editor("-action", "create", "-project", p, "-struct", "Claim", "-rep", "NCPDP");
        PlatformTests.editor("-action", "create", "-project", p, "-struct", "Claim", "-rep", "XML");
    }
}
