/*
 * Runs the command-line editor through PlatformTests.run on one project built once in setUp. The
 * project has XML structures S and T, a map M from S's id and qty to T's number and count, and an
 * input document written beside the project folder. Each test drives one or more editor actions
 * and checks the files left under the project folder, or the exit status and error text. Most
 * tests that change things first copy S or M under a new name, so the shared S, T and M stay as
 * built.
 */
package com.valtano.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each action of java -jar tdm-api.jar -editor, through the launcher, on one project. */
class CommandLineEditorTest
{
    /**
     * Project name, and also the prefix of the input and output files written beside the project
     * folder.
     */
    static final String P = "CommandLineEditorTest";

    /**
     * Input for M: id 42 and one item with qty 3, so M writes number 42 and count 3.
     */
    static final String IN = "<order><id>42</id><item><qty>3</qty></item></order>";

    /**
     * The project folder in the workspace, set by setUp.
     */
    static File _dir;

    /** Runs the editor command; it must succeed */
    static PlatformTests.Run ok(String... args)
    {
        // Puts -editor in front, so callers pass only the action and its options.
        String[] all = new String[args.length + 1];
        all[0] = "-editor";
        System.arraycopy(args, 0, all, 1, args.length);
        PlatformTests.Run r = PlatformTests.run(all);
        // The error stream becomes the failure message.
        assertEquals(0, r._status, r._err);
        return r;
    }

    /** Structure S /order(id, item(qty)), structure T /po(number, count), both XML, map M: S to T */
    static File build(String p) throws IOException
    {
        // Each -node path creates one element, and each parent path is listed before its children.
        for (String node : new String[] { "/order", "/order/id", "/order/item", "/order/item/qty" })
            ok("-action", "create", "-project", p, "-struct", "S", "-node", node);
        ok("-action", "create", "-project", p, "-struct", "S", "-rep", "XML");
        for (String node : new String[] { "/po", "/po/number", "/po/count" })
            ok("-action", "create", "-project", p, "-struct", "T", "-node", node);
        ok("-action", "create", "-project", p, "-struct", "T", "-rep", "XML");
        ok("-action", "create", "-project", p, "-map", "M");
        ok("-action", "propmod", "-project", p, "-map", "M", "-prop", "inputStruct=S");
        ok("-action", "propmod", "-project", p, "-map", "M", "-prop", "outputStruct=T");
        ok("-action", "propmod", "-project", p, "-map", "M", "-node", "out$/po/number", "-expr", "value=in$/order/id");
        ok("-action", "propmod", "-project", p, "-map", "M", "-node", "out$/po/count", "-expr", "value=in$/order/item/qty");
        // The input is written beside the project folder as <project>-in.xml;
        // runMapWritesTheOutput finds it again as the folder path plus "-in.xml".
        File in = new File(PlatformTests.workspace(), p + "-in.xml");
        Files.writeString(in.toPath(), IN);
        // Returns the project folder, not the input file.
        return new File(PlatformTests.workspace(), p);
    }

    /**
     * Reads a file given by its path relative to the project folder.
     */
    static String read(String path) throws IOException
    {
        return Files.readString(new File(_dir, path).toPath());
    }

    @BeforeAll
    static void setUp() throws IOException
    {
        _dir = build(P);
    }

    @Test
    void createMakesStructuresAndMap() throws IOException
    {
        String s = read("Structures/S.xml");
        // S's file names both the qty element and the XML rep.
        assertTrue(s.contains("<name>qty</name>") && s.contains("<name>XML</name>"), s);
        // A parent element created by -node becomes a group
        assertTrue(s.contains("<groupType>1</groupType>"), s);
        // M's file holds the count expression as text.
        String m = read("Maps/M.xml");
        assertTrue(m.contains("<value>in$/order/item/qty</value>"), m);
        // The referenced input element is kept in the map
        assertTrue(m.contains("<name>qty</name>"), m);
    }

    @Test
    void runMapWritesTheOutput() throws IOException
    {
        // The output file goes beside the project folder, not inside it.
        File out = new File(_dir.getParentFile(), P + "-out.xml");
        // The input is the file that build wrote, found from the project folder path.
        ok("-action", "runMap", "-project", P, "-map", "M", "-infile", _dir.getPath() + "-in.xml", "-outfile",
            out.getPath());
        // number 42 and count 3 come from IN's id and qty.
        assertTrue(Files.readString(out.toPath()).endsWith("<po><number>42</number><count>3</count></po>"));
        // No map named None exists, so the run exits with status 1 and names the map in the error.
        PlatformTests.Run r = PlatformTests.run("-editor", "-action", "runMap", "-project", P, "-map", "None",
            "-infile", out.getPath());
        assertEquals(1, r._status);
        assertTrue(r._err.contains("Map None not found"), r._err);
    }

    @Test
    void propmodSetsAProperty() throws IOException
    {
        // This changes S itself; the new value shows up as a description element in S's file.
        ok("-action", "propmod", "-project", P, "-struct", "S", "-node", "/order/id", "-prop", "description=Key");
        assertTrue(read("Structures/S.xml").contains("<description>Key</description>"));
    }

    @Test
    void propmodReplacesAnExpression() throws IOException
    {
        // Works on a copy R of M, so M keeps its expressions for the other tests.
        ok("-action", "copy", "-project", P, "-map", "M", "-tonode", "R");
        ok("-action", "propmod", "-project", P, "-map", "R", "-node", "out$/po/number", "-expr", "value=in$/order/item/qty");
        String m = read("Maps/R.xml");
        // The new value expression replaces the old one instead of being added beside it.
        assertTrue(m.contains("<value>in$/order/item/qty</value>") && !m.contains("<value>in$/order/id</value>"), m);
    }

    @Test
    void unnamedConstantInArithmetic() throws Exception
    {
        // The unnamed property is the Constant's value; the string is cast to a number for Add
        ok("-action", "copy", "-project", P, "-map", "M", "-tonode", "C");
        // The string "1" from Constant plus id 42 gives count 43.
        ok("-action", "propmod", "-project", P, "-map", "C", "-node", "out$/po/count", "-expr",
            "value=Add(Constant([\"1\"]),in$/order/id)");
        // This runMap helper takes the input document as text.
        assertTrue(PlatformTests.runMap(P, "C", IN).endsWith("<count>43</count></po>"));
    }

    @Test
    void copyMakesAStructure() throws IOException
    {
        // A copy without changes has file text equal to S's.
        ok("-action", "copy", "-project", P, "-struct", "S", "-tonode", "Copy");
        assertEquals(read("Structures/S.xml"), read("Structures/Copy.xml"));
    }

    @Test
    void deleteChildrenNodeAndStructure() throws IOException
    {
        // The deletes run on copy D, so S is left as built.
        ok("-action", "copy", "-project", P, "-struct", "S", "-tonode", "D");
        ok("-action", "deletechildren", "-project", P, "-struct", "D", "-node", "/order/item");
        // Deleted elements are kept in the file, marked deleted (for inheritance)
        assertTrue(read("Structures/D.xml").matches("(?s).*<name>qty</name>\\s*<deleted>true.*"));
        // Deleting a single node also keeps it in the file, marked deleted, while item keeps its
        // children element.
        ok("-action", "delete", "-project", P, "-struct", "D", "-node", "/order/id");
        String d = read("Structures/D.xml");
        assertTrue(d.matches("(?s).*<name>id</name>\\s*<deleted>true.*<name>item</name>\\s*<children>.*"), d);
        // Deleting the whole structure removes its file.
        ok("-action", "delete", "-project", P, "-struct", "D");
        assertFalse(new File(_dir, "Structures/D.xml").exists());
        // A map that isn't there: nothing is deleted, the project stays
        assertTrue(ok("-action", "delete", "-project", P, "-map", "Missing")._err.contains(Messages.CommandLineEditor_DeleteSpecifiedNotNot));
        // The failed delete of a missing map leaves M's file in place.
        assertTrue(new File(_dir, "Maps/M.xml").exists());
    }

    @Test
    void writeAndAssignProjectProperties() throws IOException
    {
        // writeprops writes .odtprops with keys for the Structures folder; as in Properties files,
        // # and : inside keys are escaped with a backslash.
        ok("-action", "writeprops", "-currentproject", P);
        assertTrue(read(".odtprops").contains("Structures\\#com.valtano.base\\:order="));
        ok("-action", "assignprops", "-currentproject", P);
        // After assignprops, the same property is keyed by the structure's own file,
        // Structures/S.xml.
        assertTrue(read(".odtprops").contains("Structures/S.xml\\#com.valtano.base\\:order="));
        // Without a project the action exits with status 1.
        PlatformTests.Run r = PlatformTests.run("-editor", "-action", "writeprops");
        assertEquals(1, r._status);
        assertTrue(r._err.contains(Messages.CommandLineEditor_ProjectUnspecifiedOrNotFound), r._err);
    }

    @Test
    void addBindAndRemoveDocuments() throws IOException
    {
        // Two documents, each bound to the root element of its structure (copies of S and T)
        for (String[] b : new String[][] { { "S", "B1", "/order", IN }, { "T", "B2", "/po", "<po/>" } })
        {
            // Each row gives the source structure, the copy's name, the root path to bind and the
            // document text; each copy goes through adddoc and then binddoc.
            ok("-action", "copy", "-project", P, "-struct", b[0], "-tonode", b[1]);
            // The document is written beside the project folder as <project>-<copy>.xml; after
            // adddoc, a file with the same name must exist under Sample Data/<copy>.
            File in = new File(_dir.getParentFile(), P + "-" + b[1] + ".xml");
            Files.writeString(in.toPath(), b[3]);
            ok("-action", "adddoc", "-currentproject", P, "-struct", b[1], "-infile", in.getPath());
            assertTrue(new File(_dir, "Sample Data/" + b[1] + "/" + in.getName()).isFile());
            ok("-action", "binddoc", "-project", P, "-struct", b[1], "-node", b[2], "-infile", in.getPath());
            String s = read("Structures/" + b[1] + ".xml");
            assertTrue(s.matches("(?s).*<docType>1</docType>\\s*<docReposPath>/" + P + "/Sample Data/" + b[1] + "/"
                + in.getName() + "</docReposPath>.*<name>" + b[2] + "</name>.*"), s);
        }
        // A node the structure lacks is reported
        PlatformTests.Run r = PlatformTests.run("-editor", "-action", "binddoc", "-project", P, "-struct", "B1",
            "-node", "/order/none", "-infile", _dir.getPath() + "-B1.xml");
        // Binding to /order/none, which B1 lacks, exits with status 1.
        assertEquals(1, r._status);
        assertTrue(r._err.contains(Messages.CommandLineEditor_NodeUnspecifiedOrNotFound), r._err);
        // removealldocs deletes B1's sample document from Sample Data.
        ok("-action", "removealldocs", "-currentproject", P, "-struct", "B1");
        assertFalse(new File(_dir, "Sample Data/B1/" + P + "-B1.xml").exists());
    }

    @Test
    void executeCreatesThePropertyStructure() throws IOException
    {
        // execute runs the named class inside the current project; here it creates the Property
        // structure and its namespace container.
        ok("-action", "execute", "-currentproject", P, "-classname",
            "com.valtano.transform.runtime.CreatePropertyStruct");
        String s = read("Structures/Property.xml");
        // Property has a Value element and refers to its container by project path.
        assertTrue(s.contains("<name>Value</name>") && s.contains("/" + P + "/Namespace Containers/Property.xml"), s);
        // The container file declares the property namespace.
        assertTrue(read("Namespace Containers/Property.xml").contains("urn:valtano:property"));
    }

    @Test
    void applyTemplateByStructureNames() throws IOException
    {
        // Names in the current project: the template's root goes in before the Loop-HL anchor
        ok("-action", "create", "-project", P, "-struct", "Tpl", "-node", "/Shipment");
        // X is /T with children Loop-HL and CTT, while Tpl is only /Shipment.
        for (String node : new String[] { "/T", "/T/Loop-HL", "/T/CTT" })
            ok("-action", "create", "-project", P, "-struct", "X", "-node", node);
        // The anchor is a path in X.
        ok("-action", "applytemplate", "-currentproject", P, "-struct", "X", "-templatestruct", "Tpl", "-templateanchor",
            "/T/Loop-HL");
        String x = read("Structures/X.xml");
        // In the file, Shipment now appears between T and CTT.
        assertTrue(x.matches("(?s).*<name>T</name>.*<name>Shipment</name>.*<name>CTT</name>.*"), x);
    }

    @Test
    void importExportedStructure() throws IOException
    {
        // An exported structure file is made by copying T's file out of the project.
        File exported = new File(_dir.getParentFile(), P + "-Order.xml");
        Files.copy(new File(_dir, "Structures/T.xml").toPath(), exported.toPath());
        // The target folder Structures/Imported is created before the import runs.
        new File(_dir, "Structures/Imported").mkdirs();
        ok("-action", "import", "-currentproject", P, "-refresh", "-importtype", "expStruct", "-importpath",
            "Imported", "-infile", exported.getPath());
        // The import keeps both the exported file's name and its content.
        assertEquals(read("Structures/T.xml"), read("Structures/Imported/" + exported.getName()));
    }

    @Test
    void unknownActionIsAnError()
    {
        // An unknown action fails with status 1, and its name appears in the error.
        PlatformTests.Run r = PlatformTests.run("-editor", "-action", "frobnicate");
        assertEquals(1, r._status);
        assertTrue(r._err.contains("Unknown action: frobnicate"), r._err);
    }
}
