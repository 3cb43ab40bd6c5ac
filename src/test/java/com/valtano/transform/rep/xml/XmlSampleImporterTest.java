/*
 * Drives the importer directly, as the import wizard does. importSample builds an import runtime
 * and a project, writes the sample to a temp file, runs the importer of the named type into the
 * project, and returns the status text and the resulting structure. The test imports a well-formed
 * sample and a sample that is not well-formed into the same project and compares what each gives.
 */
package com.valtano.transform.rep.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.XmlUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeEngine;

/** A structure imported from an XML sample, as the import wizard drives the importer */
public class XmlSampleImporterTest
{
    /** Imports the sample file into the project; the status, and the rep and tree of the structure made (null if none) */
    public static String[] importSample(String project, String type, String fileName, String text) throws Exception
    {
        PlatformTests.workspace();
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null,
            RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        try
        {
            EditorApi api = new EditorApi((RuntimeEngine)rt, null);
            // The project is created through the API and opened; it is also the importer's dir
            // node.
            IProject p = api.createProject(project);
            p.open(null);
            // The importer comes from the type registered under the given name, here xmlSample.
            Importer imp = api.findImporterType(type).createImporter(api);
            ExecutionStatusImpl status = new ExecutionStatusImpl(rt);
            // The status is set before the import, so all the messages the import reports, errors
            // included, collect in it.
            imp.setExecutionStatus(status);
            Path f = Files.writeString(Files.createTempDirectory("sample").resolve(fileName), text);
            imp.setInputSource(XmlUtils.getInputSource(f.toFile()));
            imp.setDirNode(p);
            imp.doImport();
            // This is null when the import made no structure, as with the broken sample.
            StructNode s = (StructNode)imp.getImportReposNode();
            return new String[] { status.toString(),
                s == null ? null : s.getDefaultRep().getName() + "\n" + XsdImporterTest.tree(s.getRootElem(), "") };
        }
        finally
        {
            // Closed on every path, also when the import throws, so each call works in a runtime
            // of its own.
            rt.close();
        }
    }

    @Test
    void xmlSampleMakesAttributeRepeatingAndOptionalElements() throws Exception
    {
        // id appears once on order, item appears twice, and note appears only in the second item.
        String[] r = importSample("XmlSampleImporterTest", "xmlSample", "order.xml",
            "<order id='1'><customer>A</customer><item><sku>x</sku></item><item><sku>y</sku><note>n</note></item></order>");
        assertTrue(r[0].contains("Overall severity: OK"), r[0]);
        // id an attribute, item repeating, note (not in every item) optional
        assertEquals("XML\norder 1..1 g1 t0 d0 e0\n Attributes 0..1 g3 t0 d0 e0\n  id 1..1 g0 t2 d0 e1\n"
            + " customer 1..1 g0 t2 d0 e0\n item 1..-1 g1 t0 d0 e0\n  sku 1..1 g0 t2 d0 e0\n  note 0..1 g0 t2 d0 e0\n", r[1]);

        // The item is never closed, so the sample is not well-formed: the status carries error 286
        // and no structure is made.
        r = importSample("XmlSampleImporterTest", "xmlSample", "bad.xml", "<order><item></order>");
        assertTrue(r[0].contains("Error 286"), r[0]);
        assertNull(r[1]);
    }
}
