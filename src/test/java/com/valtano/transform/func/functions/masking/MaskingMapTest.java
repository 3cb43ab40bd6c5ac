/*
 * Builds two structures of the same shape and a map that applies a masking function to each of
 * four leaves. The map is run on two records with values and on one record with empty values. Two
 * runtime tests create masking function nodes directly: one saves them and reads them back from
 * their resources, the other checks how an empty remove length is stored.
 */
package com.valtano.transform.func.functions.masking;

import static com.valtano.transform.rep.csv.CsvRepTest.editor;
import static com.valtano.transform.rep.csv.CsvRepTest.runMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeEngine;

/** A map whose outputs are masked by the masking functions (java: calls into RuntimeMaskingSupport) */
class MaskingMapTest
{
    private static final String P = "MaskingMapTest";

    @Test
    void mapMasksEachRecordAndPassesEmptyValues() throws Exception
    {
        for (String s : new String[] { "In", "Out" })
        {
            // c ends in the node path, so appending "/rec" and the other segments extends the
            // path, and " -rep XML" adds the representation to the root.
            String c = "-action create -struct " + s + " -node /people";
            editor(P, c + " -rep XML", c + "/rec", c + "/rec/email", c + "/rec/account", c + "/rec/name", c + "/rec/number",
                "-action propmod -struct " + s + " -node /people/rec -prop occurMaxTimes=-1");
        }
        // Each expression line extends this prefix with a node path under out$/people.
        String m = "-action propmod -map M -node out$/people";
        editor(P, "-action create -map M", "-action propmod -map M -prop inputStruct=In",
            "-action propmod -map M -prop outputStruct=Out", m + "/rec/email -expr value=MaskEmail(in$/people/rec/email)",
            m + "/rec/account -expr value=RemoveFirstChars(in$/people/rec/account)",
            m + "/rec/name -expr value=ReplaceAll(in$/people/rec/name)",
            m + "/rec/number -expr value=Generate(in$/people/rec/number)");

        String[] r = runMap("/" + P + "/Maps/M", "<people><rec><email>ann.lee@example.com</email><account>DE4450</account>"
            + "<name>Ann Lee</name><number>12345</number></rec><rec><email>bob@corp.org</email><account>1234</account>"
            + "<name>Bob</name><number>987</number></rec></people>");
        // One X replaces each character of the email's local part and of the name, for example
        // "ann.lee" and "Ann Lee" each become seven X. The first character of each account is
        // dropped. Generated numbers keep their digit count, which is why a regex is used.
        assertTrue(r[0].matches("(?s).*<people><rec><email>XXXXXXX@example.com</email><account>E4450</account>"
            + "<name>XXXXXXX</name><number>\\d{5}</number></rec><rec><email>XXX@corp.org</email><account>234</account>"
            + "<name>XXX</name><number>\\d{3}</number></rec></people>\\s*"), r[0]);
        assertTrue(r[1].contains("Overall severity: Info"), r[1]);

        r = runMap("/" + P + "/Maps/M", "<people><rec><email/><account/><name/><number/></rec></people>");
        // Records with only empty values come out as an empty rec element.
        assertTrue(r[0].endsWith("<people><rec/></people>"), r[0]);
    }

    @Test
    void savedMaskingFunctionsAreReadBackWithTheirSettings() throws Exception
    {
        PlatformTests.workspace();
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        // Both settings are made before the project and functions are created through EditorApi.
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        try
        {
            EditorApi api = new EditorApi((RuntimeEngine)rt, null);
            IProject project = api.createProject(P + "Funcs");
            project.open(null);
            RemoveFirstCharsNode remove = (RemoveFirstCharsNode)rt.getType(NodeTypeNumbers.FUNC).createNode(RemoveFirstCharsNode.class);
            remove.setRemoveLength("3");
            GenerateNode generate = (GenerateNode)rt.getType(NodeTypeNumbers.FUNC).createNode(GenerateNode.class);
            generate.setGenerateFunction(1);
            api.createFunc(project, "Masking", remove, 0); // saves it
            api.createFunc(project, "Masking", generate, 0);
            // Once the nodes are forgotten, findMainNode must load them from their saved
            // resources, so the checks below see the stored settings.
            rt.forgetMainNode(remove);
            rt.forgetMainNode(generate);
            assertEquals("3", ((RemoveFirstCharsNode)rt.findMainNode(remove.getResource())).getRemoveLength());
            assertEquals(1, ((GenerateNode)rt.findMainNode(generate.getResource())).getGenerateFunction());
        }
        finally
        {
            rt.close();
        }
    }

    @Test
    void anEmptyRemoveLengthRemovesNothing()
    {
        PlatformTests.workspace();
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            RemoveFirstCharsNode remove = (RemoveFirstCharsNode)rt.getType(NodeTypeNumbers.FUNC).createNode(RemoveFirstCharsNode.class);
            // An empty remove length is stored as "0".
            remove.setRemoveLength("");
            assertEquals("0", remove.getRemoveLength());
        }
        finally
        {
            rt.close();
        }
    }
}
