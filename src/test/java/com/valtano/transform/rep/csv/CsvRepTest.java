/*
 * Exercises CSV end to end. One test builds, through editor command lines, an input structure with
 * a semicolon-delimited CSV rep and an XML output structure. It then runs a map over CSV text and
 * checks both the XML written and the messages printed. The other test drives the CSV importer the
 * way the import wizard does and inspects the structure it makes from a header line. The static
 * editor and runMap helpers are also imported by FlatRepTest, and each runMap call works in a
 * fresh temporary directory.
 */
package com.valtano.transform.rep.csv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseNode;
import com.valtano.base.VisitNodes;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.importing.ImportWizardRuntime;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.XmlUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvQuoteMode;
import org.talend.transform.runtime.api.RuntimeEngine;

/** CSV read by a map, and a structure imported from a CSV sample. */
public class CsvRepTest
{
    /**
     * Project of the map test and prefix of the projects importCsv creates ("Import", "Blank"), so
     * the map test and each import use different projects.
     */
    private static final String P = "CsvRepTest";

    /** Runs editor command lines on the project, each split at spaces */
    public static void editor(String project, String... lines)
    {
        // Each line becomes its own PlatformTests.run call. A non-zero status fails at that line,
        // with the line and everything it printed as the message. Because the text is split at
        // single spaces, no argument in a line can hold a space.
        for (String line : lines)
        {
            PlatformTests.Run r = PlatformTests.run(("-editor -project " + project + " " + line).split(" "));
            assertEquals(0, r._status, line + "\n" + r._out + r._err);
        }
    }

    /** Runs the map (/project/Maps/name) on the input text; the output file's text and what the run printed */
    public static String[] runMap(String map, String input) throws Exception
    {
        // A new temporary directory per call keeps the input and output files of successive runs
        // apart; nothing here deletes it.
        Path dir = Files.createTempDirectory("csv");
        Files.writeString(dir.resolve("in"), input);
        PlatformTests.Run r = PlatformTests.run("-runtime", "-map", map, "-infile",
            dir.resolve("in").toString(), "-outfile", dir.resolve("out").toString());
        // Files.readString throws if the run wrote no output file, so such a run ends the test
        // with an exception rather than a failed assertion.
        return new String[] { Files.readString(dir.resolve("out")), r._out + r._err };
    }

    @Test
    void csvToXmlMapReadsQuotedValuesAndReportsAShortRecord() throws Exception
    {
        // In is /orders holding the repeating /orders/order of id, name and qty, read through a
        // CSV rep whose delimiter is ';'. Out is /po holding the repeating /po/line of no and
        // item, written as XML. Map M makes one line per order, copies id to no and puts name
        // followed by qty into item.
        editor(P, "-action create -struct In -node /orders", "-action propmod -struct In -node /orders -prop groupType=1",
            "-action create -struct In -node /orders/order",
            "-action propmod -struct In -node /orders/order -prop occurMaxTimes=-1",
            "-action propmod -struct In -node /orders/order -prop groupType=1",
            "-action create -struct In -node /orders/order/id", "-action create -struct In -node /orders/order/name",
            "-action create -struct In -node /orders/order/qty", "-action create -struct In -rep CSV",
            "-action propmod -struct In -rep CSV -prop delimiter=;",
            "-action create -struct Out -node /po", "-action create -struct Out -node /po/line",
            "-action propmod -struct Out -node /po/line -prop occurMaxTimes=-1",
            "-action create -struct Out -node /po/line/no", "-action create -struct Out -node /po/line/item",
            "-action create -struct Out -rep XML", "-action create -map M",
            "-action propmod -map M -prop inputStruct=In", "-action propmod -map M -prop outputStruct=Out",
            "-action propmod -map M -node out$/po/line -expr loop=SimpleLoop(in$/orders/order)",
            "-action propmod -map M -node out$/po/line/no -expr value=in$/orders/order/id",
            "-action propmod -map M -node out$/po/line/item -expr value=Concat(in$/orders/order/name,in$/orders/order/qty)",
            "-action propmod -map M -node out$/po -expr loop=SimpleLoop(in$/orders)");

        // A header and two records. The second name is quoted, so its ';' stays in the value and
        // each doubled quote becomes one: "pear; ""big""" reads as pear; "big", and item is that
        // text followed by 5.
        String[] ok = runMap("/" + P + "/Maps/M", "id;name;qty\n1;apple;3\n2;\"pear; \"\"big\"\"\";5\n");
        assertTrue(ok[0].endsWith("<po><line><no>1</no><item>apple3</item></line>"
            + "<line><no>2</no><item>pear; \"big\"5</item></line></po>"), ok[0]);
        // Clean input must finish at Info severity.
        assertTrue(ok[1].contains("Overall severity: Info"), ok[1]);

        // The same map on a record with only id and name: the report gives the line, the count
        // against the three header fields, and names qty as missing.
        String[] shortRecord = runMap("/" + P + "/Maps/M", "id;name;qty\n1;apple\n");
        assertTrue(shortRecord[1].contains("Record at line 2 has 2 values, 3 expected; missing: qty"), shortRecord[1]);
    }

    @Test
    void csvImportMakesAStructureFromTheHeader() throws Exception
    {
        PlatformTests.workspace();
        // An import runtime with modifications allowed and runtime-only off, set before importCsv
        // creates projects and structures through it; the finally block closes it even when an
        // assertion fails.
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null,
            RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        try
        {
            StructNode struct = importCsv(rt, "Import", "people.csv", "id,name,city\n1,Ann,Oslo\n", "People");
            // The name passed to nodePathCommitted comes back with .xml appended.
            assertEquals("People.xml", struct.getName());
            StringBuilder tree = new StringBuilder();
            new VisitNodes(struct.getRootElem(), true)
            {
                @Override
                public boolean visit(BaseNode n)
                {
                    ElemNode e = (ElemNode)n;
                    // Each line holds the element path, its maximum occurrence and its terminating
                    // delimiter, so one string comparison checks the whole tree in visit order.
                    tree.append(e.getPathToRoot()).append(' ').append(e.getOccurMaxTimes()).append(' ')
                        .append(e.getDelimTerminator()).append('\n');
                    return true;
                }
            }.start();
            // The header names the fields of the repeating row; each but the last ends at the delimiter
            assertEquals("/csv 1 null\n/csv/row -1 null\n/csv/row/id 1 ,\n/csv/row/name 1 ,\n/csv/row/city 1 null\n",
                tree.toString());
            // The row accessor and the path lookup must give the same element.
            assertEquals(struct.getRowElem(), struct.findElem("/csv/row"));
            assertTrue(struct.getRepByType(183) instanceof CsvRepNode);
            // The sample set the Unix newline type; a configured custom record separator replaces it
            CsvRepNode rep = (CsvRepNode)struct.getRepByType(183);
            rep.configure(new CsvConfiguration(true, false, false, null, ",", '"', CsvQuoteMode.MINIMAL, true, null,
                null, true, false, "|", null, false, false, false, false, "UTF-8"));
            assertEquals("|", rep.getNewLine());

            // The cell left blank by the stripped mark and the empty quoted one get generated names
            ElemNode row = importCsv(rt, "Blank", "rows.csv", "\uFEFF,name,''\n1,Ann,x\n", "Rows").getRowElem();
            StringBuilder names = new StringBuilder();
            // Each child name is followed by a space, hence the trailing space in the expected
            // text.
            for (int i = 0; i < row.getChildCount(); i++)
                names.append(((ElemNode)row.getChildAt(i)).getName()).append(' ');
            assertEquals("Unnamed1 name Unnamed2 ", names.toString());
        }
        finally
        {
            rt.close();
        }
    }

    /** Imports the CSV text as the wizard does, into a new project, and gives the structure made */
    private static StructNode importCsv(AppRuntimeImpl rt, String projectName, String file, String text, String name)
        throws Exception
    {
        // The runtime serves as the editor engine, and each call makes its own project named P
        // plus projectName.
        EditorApi api = new EditorApi((RuntimeEngine)rt, null);
        IProject project = api.createProject(P + projectName);
        project.open(null);
        // The "csv" importer gets its status, input, wizard and target path before doImport runs.
        Importer importer = api.findImporterType("csv").createImporter(api);
        ExecutionStatusImpl status = new ExecutionStatusImpl(rt);
        importer.setExecutionStatus(status);
        Path csv = Files.createTempDirectory("csv").resolve(file);
        Files.writeString(csv, text);
        importer.setInputSource(XmlUtils.getInputSource(csv.toFile()));
        // Wizard stub whose rep and props callbacks do nothing.
        importer.setWizard(new ImportWizardRuntime()
        {
            public void setRepNode(BaseNode root) { }

            public void setPropsNode(BaseNode root) { }
        });
        // The target is the project's structure root; name becomes the structure name.
        importer.nodePathCommitted(api.getStructRoot(project).getFullPath(), name);
        importer.doImport();
        // On failure the status text is the assertion message.
        assertTrue(status.isOK(), status.toString());
        return (StructNode)importer.getImportReposNode();
    }
}
