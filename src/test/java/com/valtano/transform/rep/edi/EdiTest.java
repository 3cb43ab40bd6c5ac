/*
 * Covers X12 and EDIFACT through structures, maps and GXML guideline imports. A @BeforeAll step
 * zips a two-file EDIFACT directory into the shared temporary folder, imports it into project P as
 * D96A, and builds the EdifactToXml and XmlToEdifact maps over ORDERS used by two tests. The other
 * tests build X12 structures with the editor, run a map to XML and its reverse, and require the
 * reverse to give back the input. The HL tests first execute CreateEdiTemplates in P, then either
 * apply a template with the editor or choose it on the EDI rep while importing a guideline. obj
 * and importGxml build the guideline text and drive the importer as the wizard does.
 */
package com.valtano.transform.rep.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.importing.ImportWizardRuntime;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.rep.xml.XsdImporterTest;
import com.valtano.util.XmlUtils;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.eclipse.core.resources.IProject;
import org.talend.transform.runtime.api.RuntimeEngine;

/** X12 and EDIFACT read by maps into XML and written back; the EDIFACT directory import; HL templates. */
public class EdiTest
{
    /**
     * Project holding the D96A import, the shared maps and the HL templates. Other tests append a
     * suffix to it for projects of their own.
     */
    static final String P = "EdiTest";

    @TempDir
    static Path _dir;

    /**
     * Starting a new entry closes the previous one, so successive calls need no closeEntry, and
     * closing the stream finishes the last entry.
     */
    static void zipEntry(ZipOutputStream zip, String name, String text) throws Exception
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes());
    }

    /** ORDERS imported from a directory of two segments, with maps EDIFACT to XML and back */
    @BeforeAll
    static void importEdifactDirectory() throws Exception
    {
        // The segment file describes BGM, made of composite C002 and simple 1004, and DTM, made of
        // composite C507 holding 2005 and 2380. The message file lists UNH, BGM, DTM up to 35
        // times, and UNT.
        Path zip = _dir.resolve("d96a.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip.toFile())))
        {
            zipEntry(z, "EDSD.96A", ""
                + "       BGM  BEGINNING OF MESSAGE\n"
                + "010    C002 DOCUMENT/MESSAGE NAME                       C    1\n"
                + "       1001  Document/message name, coded               C      an..3\n"
                + "020    1004 DOCUMENT/MESSAGE NUMBER                     C    1 an..35\n\n"
                + "       DTM  DATE/TIME/PERIOD\n"
                + "010    C507 DATE/TIME/PERIOD                            M    1\n"
                + "       2005  Date/time/period qualifier                 M      an..3\n"
                + "       2380  Date/time/period                           C      an..35\n");
            zipEntry(z, "ORDERS_D.96A", ""
                + "0010   UNH Message header                           M   1\n"
                + "0020   BGM Beginning of message                     M   1\n"
                + "0030   DTM Date/time/period                         M   35\n"
                + "0040   UNT Message trailer                          M   1\n");
        }
        // The project exists before the import, the import makes D96A/ORDERS, and the XML rep is
        // added before the maps are built over it.
        PlatformTests.editor("-action", "create", "-project", P);
        PlatformTests.editor("-action", "import", "-currentproject", P, "-importtype", "ediEdifact", "-importpath", "D96A", "-infile",
            zip.toString());
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "D96A/ORDERS", "-rep", "XML");
        // UNH02 contributes only its first component, which is why it is written back alone.
        String[] leaves = { "/ORDERS/UNH/UNH01", "/ORDERS/UNH/UNH02/UNH02-01", "/ORDERS/BGM/BGM01/BGM01-01",
            "/ORDERS/BGM/BGM02", "/ORDERS/DTM/DTM01/DTM01-01", "/ORDERS/DTM/DTM01/DTM01-02" };
        // The two maps take the reps in opposite order over the same leaves, so one reads what the
        // other writes.
        PlatformTests.map(P, "EdifactToXml", "D96A/ORDERS", "-", "XML", leaves);
        PlatformTests.map(P, "XmlToEdifact", "D96A/ORDERS", "XML", "-", leaves);
    }

    /**
     * UNT+5 counts the five segments UNH, BGM, two DTM and UNT itself. "?+" releases the plus, so
     * the value reads PO+1.
     */
    static final String ORDERS = "UNH+1+ORDERS:D:96A:UN'BGM+220+PO?+1'DTM+137:20240131'DTM+2:20240215'UNT+5+1'";

    @Test
    void edifactInterchangeReadIntoXmlAndWrittenBack() throws Exception
    {
        // UNA sets the delimiters, and the UNB/UNZ envelope is read past: the XML holds only
        // ORDERS.
        String xml = PlatformTests.runMap(P, "EdifactToXml", "UNA:+.? 'UNB+UNOA:2+SENDER+RECEIVER+960101:1200+7'" + ORDERS + "UNZ+1+7'");
        assertTrue(xml.contains("<ORDERS><UNH><UNH01>1</UNH01><UNH02><UNH02-01>ORDERS</UNH02-01></UNH02></UNH>"
            + "<BGM><BGM01><BGM01-01>220</BGM01-01></BGM01><BGM02>PO+1</BGM02></BGM>"
            + "<DTM><DTM01><DTM01-01>137</DTM01-01><DTM01-02>20240131</DTM01-02></DTM01></DTM>"
            + "<DTM><DTM01><DTM01-01>2</DTM01-01><DTM01-02>20240215</DTM01-02></DTM01></DTM></ORDERS>"), xml);
        // UNH02 is written with its one component given, UNT with the count and reference made
        assertEquals("UNH+1+ORDERS'BGM+220+PO?+1'DTM+137:20240131'DTM+2:20240215'UNT+5+1'",
            PlatformTests.runMap(P, "XmlToEdifact", xml));
    }

    @Test
    void wrongSegmentCountIsReported() throws Exception
    {
        // Only the count changes, to 4, so the mismatch against the five segments present is the
        // report expected.
        String out = PlatformTests.runMap(P, "EdifactToXml", ORDERS.replace("UNT+5", "UNT+4"));
        assertTrue(out.contains("UNT gives 4 as the number of segments, but there are 5"), out);
    }

    @Test
    void x12PurchaseOrderReadIntoXmlAndWrittenBack() throws Exception
    {
        // The empty string makes the root /T850; each other path adds a segment or an element
        // below it.
        String[] nodes = { "", "/ST", "/ST/ST01", "/ST/ST02", "/BEG", "/BEG/BEG01", "/BEG/BEG02", "/BEG/BEG03", "/PO1",
            "/PO1/PO101", "/PO1/PO102", "/PO1/PO103", "/SE", "/SE/SE01", "/SE/SE02" };
        for (String n : nodes)
            PlatformTests.editor("-action", "create", "-project", P, "-struct", "X850", "-node", "/T850" + n);
        // Only PO1 repeats, which lets two PO1 segments map to two PO1 elements.
        PlatformTests.editor("-action", "propmod", "-project", P, "-struct", "X850", "-node", "/T850/PO1", "-prop", "occurMaxTimes=-1");
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "X850", "-rep", "EDI");
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "X850", "-rep", "XML");
        String[] leaves = { "/T850/ST/ST01", "/T850/ST/ST02", "/T850/BEG/BEG01", "/T850/BEG/BEG03", "/T850/PO1/PO101",
            "/T850/PO1/PO102", "/T850/PO1/PO103" };
        PlatformTests.map(P, "X12ToXml", "X850", "-", "XML", leaves);
        PlatformTests.map(P, "XmlToX12", "X850", "XML", "-", leaves);

        // The ISA gives the delimiters ('!' elements, '\n' segments); GS/GE and ISA/IEA are checked and passed over
        String isa = "ISA!00!          !00!          !ZZ!SENDER         !ZZ!RECEIVER       !240131!1200!U!00401!000000001!0!P!>\n";
        // SE!5 counts ST, BEG, two PO1 and SE.
        String xml = PlatformTests.runMap(P, "X12ToXml", isa + "GS!PO!SENDER!RECEIVER!20240131!1200!1!X!004010\nST!850!0001\n"
            + "BEG!00!SA!PO123\nPO1!1!5!EA\nPO1!2!10!CS\nSE!5!0001\nGE!1!1\nIEA!1!000000001\n");
        assertTrue(xml.contains("<T850><ST><ST01>850</ST01><ST02>0001</ST02></ST><BEG><BEG01>00</BEG01>"
            + "<BEG03>PO123</BEG03></BEG><PO1><PO101>1</PO101><PO102>5</PO102><PO103>EA</PO103></PO1>"
            + "<PO1><PO101>2</PO101><PO102>10</PO102><PO103>CS</PO103></PO1></T850>"), xml);
        // Written back with '*' and '~' instead of the input's delimiters, with no ISA/GS
        // envelope. BEG02 is not a leaf, so it stays an empty position between BEG01 and BEG03.
        assertEquals("ST*850*0001~BEG*00**PO123~PO1*1*5*EA~PO1*2*10*CS~SE*5*0001~", PlatformTests.runMap(P, "XmlToX12", xml));
    }

    @Test
    void hlTemplatesMadeAndApplied() throws Exception
    {
        // Writes the templates into project P. importGxml856 runs the class again before each
        // import.
        PlatformTests.editor("-action", "execute", "-currentproject", P, "-classname", CreateEdiTemplates.class.getName());
        Path templates = PlatformTests.workspace().toPath().resolve(P + "/Structures/Templates");
        // Three X12 856 templates and the two XMLEDI variants of SO_IPorPI must exist as files.
        for (String t : new String[] { "EDI X12 856/SO_IPorPI", "EDI X12 856/SOPI", "EDI X12 856/SOIP",
            "XMLEDI X12 856/SO_IPorPI", "XMLEDI VICS 856/SO_IPorPI" })
            assertTrue(Files.exists(templates.resolve(t + ".xml")), t);
        // The Pack level of SOPI: from one past the Order loop index up to the next O or S, keeping P
        String sopi = Files.readString(templates.resolve("EDI X12 856/SOPI.xml"));
        String hl03 = "elem$/Shipment/Order/Pack/Loop-HL/HL/HL03,Constant([value=\"";
        assertTrue(sopi.contains("<loop>IndexRangeLoop([handle=\"Pack\"],elem$/Shipment/Order/Pack,Add(Constant([value="
            + "\"1\",dataType=\"2\"],),LoopIndex(elem$/Shipment/Order([refType=\"1\",refHandle=\"Order\"],))),{End Index},"
            + "Or(Equal(" + hl03 + "O\",dataType=\"2\"],)),Equal(" + hl03 + "S\",dataType=\"2\"],))),Equal(" + hl03 + "P\""),
            sopi);

        // Applied to an 856 with a run of HL loops, each told by its HL03 code: every loop of the template
        // takes the members of the loop of its level's code, and the run goes
        String t = "/Transaction-856";
        // Each HL level is created under its own name L plus its code and only then renamed
        // Loop-HL. The result is four sibling loops of that name, followed by CTT.
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "X856", "-node", t);
        for (String q : new String[] { "S", "O", "P", "I" })
        {
            for (String n : new String[] { "", "/HL", "/HL/HL01", "/HL/HL02", "/HL/HL03", "/HL/HL03/" + q, "/SEG" + q })
                PlatformTests.editor("-action", "create", "-project", P, "-struct", "X856", "-node", t + "/L" + q + n);
            PlatformTests.editor("-action", "propmod", "-project", P, "-struct", "X856", "-node", t + "/L" + q, "-prop", "name=Loop-HL");
        }
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "X856", "-node", t + "/CTT");
        // The template is anchored at the Loop-HL path, so its levels take over the run of loops
        // found there.
        PlatformTests.editor("-action", "applytemplate", "-currentproject", P, "-struct", "/" + P + "/Structures/X856",
            "-templatestruct", "/" + P + "/Structures/Templates/EDI X12 856/SOPI", "-templateanchor", t + "/Loop-HL");
        String loop = "Loop-HL\n HL\n  HL01\n  HL02\n  HL03\n   Q\n SEGQ\n";
        // Cutting each line from its occurrence range onward, e.g. "BEG 1..1 g1 t0 d0 e0" to
        // "BEG", leaves only names and indentation to compare.
        String tree = XsdImporterTest.tree("/" + P + "/Structures/X856").replaceAll(" \\d+\\.\\..*", "");
        // Each level name sits one space deeper than its parent. Its Loop-HL lines sit one deeper
        // still, with Q replaced by that level's code.
        assertEquals("Transaction-856\n Shipment\n" + loop.replace("Q", "S").replaceAll("(?m)^", "  ") + "  Order\n"
            + loop.replace("Q", "O").replaceAll("(?m)^", "   ") + "   Pack\n" + loop.replace("Q", "P").replaceAll("(?m)^", "    ")
            + "    Item\n" + loop.replace("Q", "I").replaceAll("(?m)^", "     ") + " CTT\n", tree);
    }

    /** A GXML object of the type and ID, with its simple attributes (name, value, ...) and children */
    public static String obj(String type, String id, String children, String... attrs)
    {
        // attrs comes in name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
        // at attrs[i + 1]. Type, ID and values go in unescaped, which is why a caller passes
        // "&gt;1" rather than ">1".
        StringBuilder sb = new StringBuilder("<Object Type='" + type + "' ID='" + id + "'><Attributes>");
        for (int i = 0; i < attrs.length; i += 2)
            sb.append("<SimpleAttribute Name='" + attrs[i] + "'>" + attrs[i + 1] + "</SimpleAttribute>");
        return sb.append("</Attributes><Children>" + children + "</Children></Object>").toString();
    }

    /** Imports a GXML guideline of the document type holding the object into a new structure, as the import wizard
     * drives the importer (no command line: the importer has no directory path); its status */
    public static String importGxml(String project, String type, String struct, String docType, String object) throws Exception
    {
        // No HL template is chosen, so the wizard callback leaves the EDI rep as the importer sets
        // it.
        return importGxml(project, type, struct, docType, object, null);
    }

    /** The same, with the HL template chosen on the EDI rep as the wizard's rep page does */
    static String importGxml(String project, String type, String struct, String docType, String object, String hlTemplate)
        throws Exception
    {
        PlatformTests.workspace();
        // The runtime is set up the same way as in CsvRepTest, and the finally block closes it
        // after each import.
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        try
        {
            EditorApi api = new EditorApi((RuntimeEngine)rt, null);
            IProject p = api.createProject(project);
            p.open(null);
            Importer imp = api.findImporterType(type).createImporter(api);
            ExecutionStatusImpl status = new ExecutionStatusImpl(rt);
            imp.setExecutionStatus(status);
            // The file is named after the structure. It wraps the object in a Guideline object of
            // ID G, under a gXML root carrying the document type.
            Path f = Files.writeString(Files.createTempDirectory("gxml").resolve(struct + ".gxml"), "<gXML Version='1.0.0' DocumentType='"
                + docType + "'><Guideline>" + obj("Guideline", "G", object) + "</Guideline></gXML>");
            imp.setInputSource(XmlUtils.getInputSource(f.toFile()));
            imp.setWizard(new ImportWizardRuntime()
            {
                // The importer passes the rep node here. The cast requires it to be the EDI rep,
                // and the template is found by its full path in the runtime.
                public void setRepNode(BaseNode root)
                {
                    if (hlTemplate != null)
                        ((EdiRepNode)root).setHlTemplateStruct((StructNode)rt.findMainNode(hlTemplate));
                }

                public void setPropsNode(BaseNode root) { }
            });
            imp.nodePathCommitted(api.getStructRoot(p).getFullPath(), struct);
            imp.doImport();
            // The status text is returned rather than asserted, so each caller compares it itself.
            return status.toString();
        }
        finally
        {
            rt.close();
        }
    }

    @Test
    void gxmlGuidelineImported() throws Exception
    {
        // BEG01, Sequence 01 with Requirement 1, becomes 1..1. BEG03, Sequence 03 with no
        // Requirement, becomes 0..1. MaxUse >1 on the PO1 loop becomes 0..-1 on Loop-PO1, and
        // Element 330 at Sequence 02 becomes PO102.
        String elems = obj("Element", "353", "", "Sequence", "01", "Requirement", "1", "DataType", "ID", "MaxSize", "2")
            + obj("Element", "324", "", "Sequence", "03", "DataType", "AN", "MaxSize", "22");
        String status = importGxml(P + "Gxml", "ediGxml", "X850G", "EDI", obj("Transaction", "850", obj("Segment", "BEG", elems,
            "Requirement", "1") + obj("Loop", "PO1", obj("Segment", "PO1", obj("Element", "330", "", "Sequence", "02")), "MaxUse", "&gt;1"),
            "StdVersion", "004010", "Standard", "X12"));
        assertEquals("Overall severity: OK\n", status);
        assertEquals("Transaction-850 0..1 g1 t0 d0 e0\n BEG 1..1 g1 t0 d0 e0\n  BEG01 1..1 g0 t2 d0 e0\n  BEG03 0..1 g0 t2 d0 e0\n"
            + " Loop-PO1 0..-1 g1 t0 d0 e0\n  PO1 0..1 g1 t0 d0 e0\n   PO102 0..1 g0 t2 d0 e0\n",
            XsdImporterTest.tree("/" + P + "Gxml/Structures/X850G"));
    }

    /**
     * Per level: its HL03 code, the segment of its own, and the name the template gives the level.
     */
    static final String[][] LEVELS = { { "S", "TD1", "Shipment" }, { "O", "PRF", "Order" }, { "P", "MAN", "Pack" }, { "I", "LIN", "Item" } };

    /** An 856 guideline of BSN, a run of HL loops (one a level, told by the HL03 code, with a segment of its own) and CTT,
     * imported into X856G of the project with the SOPI template chosen on the EDI rep; the status */
    static String importGxml856(String project) throws Exception
    {
        return importGxml856(project, "SOPI");
    }

    /** The same with the named template of "EDI X12 856" */
    static String importGxml856(String project, String template) throws Exception
    {
        // Runs in P, not the target project, because the template path passed below always points
        // into P.
        PlatformTests.editor("-action", "execute", "-currentproject", P, "-classname", CreateEdiTemplates.class.getName());
        StringBuilder loops = new StringBuilder();
        for (String[] q : LEVELS)
            loops.append(obj("Loop", "HL", obj("Segment", "HL", obj("Element", "628", "", "Sequence", "01")
                + obj("Element", "734", "", "Sequence", "02") + obj("Element", "735", "<Table Type='CodeList_Codes' ID='C" + q[0]
                + "'><Row><Column Name='ID'>" + q[0] + "</Column></Row></Table>" + obj("CodeList", "L" + q[0], "", "Codes", "C" + q[0]),
                "Sequence", "03")) + obj("Segment", q[1], obj("Element", "1", "", "Sequence", "01"))));
        return importGxml(project, "ediGxml", "X856G", "EDI", obj("Transaction", "856", obj("Segment", "BSN",
            obj("Element", "353", "", "Sequence", "01")) + loops + obj("Segment", "CTT", obj("Element", "354", "", "Sequence", "01")),
            "StdVersion", "004010", "Standard", "X12"), "/" + P + "/Structures/Templates/EDI X12 856/" + template);
    }

    /** An 856 guideline imported with the SOPI template chosen on the EDI rep: the run of HL loops (told by the HL03
     * code) is grafted at "Transaction-856/Loop-HL", each loop's segments under the template level of its code */
    @Test
    void gxml856GuidelineGetsHlTemplate() throws Exception
    {
        // The expected tree starts with BSN; the levels then nest one inside the next in LEVELS
        // order.
        StringBuilder tree = new StringBuilder("Transaction-856\n BSN\n  BSN01\n");
        String ind = " ";
        for (String[] q : LEVELS)
        {
            tree.append(ind + q[2] + "\n");
            ind += " ";
            // ind grows before the loop lines are prefixed, so they sit one space below the level
            // name that was just appended.
            tree.append(("Loop-HL\n HL\n  HL01\n  HL02\n  HL03\n   " + q[0] + "\n " + q[1] + "\n  " + q[1] + "01\n").replaceAll("(?m)^", ind));
        }
        assertEquals("Overall severity: OK\n", importGxml856(P + "Hl"));
        assertEquals(tree + " CTT\n  CTT01\n", XsdImporterTest.tree("/" + P + "Hl/Structures/X856G").replaceAll(" \\d+\\.\\..*", ""));
    }

    /** An 856 read through the grafted HL levels: each HL goes to the level of its HL03 code (a second Order after an
     * Item opens a new Order), and the XML is written back as the same interchange */
    @Test
    void x12ShipNoticeReadAndWrittenThroughHlTemplate() throws Exception
    {
        // The import also runs CreateEdiTemplates and chooses SOPI; the maps below are built over
        // the grafted levels.
        importGxml856(P + "Ship");
        PlatformTests.editor("-action", "create", "-project", P + "Ship", "-struct", "X856G", "-rep", "XML");
        List<String> leaves = new ArrayList<>(List.of("/Transaction-856/BSN/BSN01", "/Transaction-856/CTT/CTT01"));
        String level = "/Transaction-856";
        for (String[] q : LEVELS)
        {
            level += "/" + q[2];
            for (String n : new String[] { "HL/HL01", "HL/HL02", "HL/HL03", q[1] + "/" + q[1] + "01" })
                leaves.add(level + "/Loop-HL/" + n);
        }
        PlatformTests.map(P + "Ship", "X12ToXml", "X856G", "-", "XML", leaves.toArray(new String[0]));
        PlatformTests.map(P + "Ship", "XmlToX12", "X856G", "XML", "-", leaves.toArray(new String[0]));
        // HL*5*1*O names HL 1, the Shipment, as its parent and carries code O, so after the Item
        // at HL 4 it opens a second Order. CTT*7 equals the number of HL segments.
        String x12 = "BSN*00~HL*1**S~TD1*CTN~HL*2*1*O~PRF*PO1~HL*3*2*P~MAN*GM~HL*4*3*I~LIN*VP~"
            + "HL*5*1*O~PRF*PO2~HL*6*5*P~MAN*GM2~HL*7*6*I~LIN*VQ~CTT*7~";
        String xml = PlatformTests.runMap(P + "Ship", "X12ToXml", x12);
        // Item 4 closing and Order 5 opening right after it show that the second Order came back
        // out of the Item level.
        assertTrue(xml.contains("<Loop-HL><HL><HL01>4</HL01><HL02>3</HL02><HL03>I</HL03></HL><LIN><LIN01>VP</LIN01></LIN></Loop-HL>"
            + "<Loop-HL><HL><HL01>5</HL01><HL02>1</HL02><HL03>O</HL03></HL><PRF><PRF01>PO2</PRF01></PRF></Loop-HL>"), xml);
        assertEquals(x12, PlatformTests.runMap(P + "Ship", "XmlToX12", xml));
    }

    /** An invisible level of an X12 structure (as those an HL template adds) stands for no segment: the segments
     * in it are read and written as if in its parent */
    @Test
    void x12InvisibleLevelReadAndWritten() throws Exception
    {
        // Detail is a group between the root and PO1; made invisible, it must leave no trace in
        // either format.
        for (String n : new String[] { "", "/ST", "/ST/ST01", "/Detail", "/Detail/PO1", "/Detail/PO1/PO101", "/SE", "/SE/SE01" })
            PlatformTests.editor("-action", "create", "-project", P, "-struct", "X850I", "-node", "/T850" + n);
        PlatformTests.editor("-action", "propmod", "-project", P, "-struct", "X850I", "-node", "/T850/Detail", "-prop", "visible=false");
        PlatformTests.editor("-action", "propmod", "-project", P, "-struct", "X850I", "-node", "/T850/Detail/PO1", "-prop",
            "occurMaxTimes=-1");
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "X850I", "-rep", "EDI");
        PlatformTests.editor("-action", "create", "-project", P, "-struct", "X850I", "-rep", "XML");
        PlatformTests.map(P, "X12IToXml", "X850I", "-", "XML", "/T850/ST/ST01", "/T850/Detail/PO1/PO101");
        PlatformTests.map(P, "XmlToX12I", "X850I", "XML", "-", "/T850/ST/ST01", "/T850/Detail/PO1/PO101");
        // PO1 follows ST directly with no segment for Detail, and SE*4 counts ST, two PO1 and SE.
        String xml = PlatformTests.runMap(P, "X12IToXml", "ST*850~PO1*1~PO1*2~SE*4~");
        // The XML omits Detail as well: PO1 sits straight under T850.
        assertTrue(xml.contains("<T850><ST><ST01>850</ST01></ST><PO1><PO101>1</PO101></PO1><PO1><PO101>2</PO101></PO1></T850>"), xml);
        assertEquals("ST*850~PO1*1~PO1*2~SE*4~", PlatformTests.runMap(P, "XmlToX12I", xml));
    }

    /** Dates and times read from X12 and EDIFACT into their XML Schema form and written back in the element's format:
     * X12 dates CCYYMMDD and times HHMM unless the element gives a format (here EDIFACT YYMMDD) */
    @Test
    void ediDatesAndTimesReadAndWrittenInTheirFormat() throws Exception
    {
        String[] x12 = { "/T850/BEG/BEG01", "/T850/BEG/BEG05", "/T850/DTM/DTM01", "/T850/DTM/DTM03" };
        String[] edifact = { "/M/DTM/C507/E2005", "/M/DTM/C507/E2380", "/M/DTM/C507/E2379" };
        // The first two rows make the group nodes before the last two make the leaves under them.
        String[][] nodes = { { "X850D", "/T850", "/T850/BEG", "/T850/DTM" }, { "EDTM", "/M", "/M/DTM", "/M/DTM/C507" },
            { "X850D", x12[0], x12[1], x12[2], x12[3] }, { "EDTM", edifact[0], edifact[1], edifact[2] } };
        // Each row starts with the struct name, so i runs from 1.
        for (String[] n : nodes)
            for (int i = 1; i < n.length; i++)
                PlatformTests.edit(P, "create", "-struct", n[0], "-node", n[i]);
        // sequenceId=05 places BEG05 at the fifth element and sequenceId=03 places DTM03 at the
        // third. The positions in between stay empty in the input below.
        String[][] props = { { "X850D", x12[1], "sequenceId=05" }, { "X850D", x12[1], "dataType=31" },
            { "X850D", x12[3], "sequenceId=03" }, { "X850D", x12[3], "dataType=32" }, { "EDTM", edifact[1], "dataType=31" },
            { "EDTM", edifact[1], "dataFormat=302" } };
        for (String[] p : props)
            PlatformTests.edit(P, "propmod", "-struct", p[0], "-node", p[1], "-prop", p[2]);
        for (String s : new String[] { "X850D", "EDTM" })
        {
            PlatformTests.edit(P, "create", "-struct", s, "-rep", "EDI");
            PlatformTests.edit(P, "create", "-struct", s, "-rep", "XML");
            // Only EDTM gets ediType=1 on its EDI rep; its input below uses '+', ':' and '\''
            // separators.
            if (s.equals("EDTM"))
                PlatformTests.edit(P, "propmod", "-struct", s, "-rep", "EDI", "-prop", "ediType=1");
            PlatformTests.map(P, s + "ToXml", s, "-", "XML", s.equals("EDTM") ? edifact : x12);
            PlatformTests.map(P, "XmlTo" + s, s, "XML", "-", s.equals("EDTM") ? edifact : x12);
        }

        // The empty positions BEG02 to BEG04 and DTM02 must survive the round trip. DTM03 in HHMM
        // form, 1230, reads as 12:30:00.
        String in = "BEG*00****20240620~DTM*002**1230~";
        String xml = PlatformTests.runMap(P, "X850DToXml", in);
        assertTrue(xml.contains("<BEG05>2024-06-20</BEG05></BEG><DTM><DTM01>002</DTM01><DTM03>12:30:00</DTM03>"), xml);
        assertEquals(in, PlatformTests.runMap(P, "XmlToX850D", xml));
        in = "DTM+137:240131:101'";
        xml = PlatformTests.runMap(P, "EDTMToXml", in);
        // The XML is the failure message, so a wrong write-back shows what was read.
        assertEquals(in, PlatformTests.runMap(P, "XmlToEDTM", xml), xml);
    }

    /** An 856 of ten HL levels read through the SO_IPorPI template, whose Item or Pack choice tests the HL03 code of the
     * EDI input as of the XML input: Packs of Items and Items of Packs are read, and written back unchanged */
    @Test
    void x12ShipNoticeReadAndWrittenThroughItemOrPackTemplate() throws Exception
    {
        String p = P + "IorP";
        // Same guideline as the SOPI tests, but the SO_IPorPI template is chosen on the EDI rep.
        importGxml856(p, "SO_IPorPI");
        PlatformTests.editor("-action", "create", "-project", p, "-struct", "X856G", "-rep", "XML");
        List<String> leaves = new ArrayList<>(List.of("/Transaction-856/BSN/BSN01", "/Transaction-856/CTT/CTT01"));
        String o = "/Transaction-856/Shipment/Order";
        // Both branches of the ItemPack choice get leaves, Items holding Packs and Packs holding
        // Items, each with its HL fields and its level's segment.
        String[][] levels = { { "/Transaction-856/Shipment", "TD1" }, { o, "PRF" }, { o + "/ItemPack/Item", "LIN" },
            { o + "/ItemPack/Item/Pack", "MAN" }, { o + "/ItemPack/Pack", "MAN" }, { o + "/ItemPack/Pack/Item", "LIN" } };
        for (String[] l : levels)
            for (String n : new String[] { "HL/HL01", "HL/HL02", "HL/HL03", l[1] + "/" + l[1] + "01" })
                leaves.add(l[0] + "/Loop-HL/" + n);
        PlatformTests.map(p, "X12ToXml", "X856G", "-", "XML", leaves.toArray(new String[0]));
        PlatformTests.map(p, "XmlToX12", "X856G", "XML", "-", leaves.toArray(new String[0]));
        // Order 2 has Pack 3 with Items 4 and 5, and Pack 6 with Item 7. Order 8 has Item 9 with
        // Pack 10 under it, so the input takes both branches of the choice.
        String x12 = "BSN*00~HL*1**S~TD1*CTN~HL*2*1*O~PRF*PO1~HL*3*2*P~MAN*M3~HL*4*3*I~LIN*L4~HL*5*3*I~LIN*L5~"
            + "HL*6*2*P~MAN*M6~HL*7*6*I~LIN*L7~HL*8*1*O~PRF*PO8~HL*9*8*I~LIN*L9~HL*10*9*P~MAN*M10~CTT*10~";
        String xml = PlatformTests.runMap(p, "X12ToXml", x12);
        // The last HL, a Pack under Item 9, is read with its MAN segment.
        assertTrue(xml.contains("<HL><HL01>10</HL01><HL02>9</HL02><HL03>P</HL03></HL><MAN><MAN01>M10</MAN01></MAN>"), xml);
        assertEquals(x12, PlatformTests.runMap(p, "XmlToX12", xml));
    }
}
