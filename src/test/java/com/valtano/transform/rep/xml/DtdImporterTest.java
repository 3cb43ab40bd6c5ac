/*
 * Imports DTDs through an ImporterType built by hand and checks the structures made by printing
 * their trees with XsdImporterTest.tree. Each test creates the project from the command line, then
 * opens an import runtime that may modify the project, and sets that project as current. It runs
 * the importer between starting and ending deferred save mode and closes the runtime before the
 * trees are read in a fresh one. The overall severity of the ExecutionStatusImpl must be 0.
 */
package com.valtano.transform.rep.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.importing.Importer;
import com.valtano.transform.importing.ImporterType;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.xml.sax.InputSource;

/** DTD import: trang turns the DTD into an XSD, which the XSD importer makes structures from */
class DtdImporterTest
{
    @Test
    void dtdIsImportedThroughXsd() throws Exception
    {
        // A DTD with a repeating child, an optional child and a required attribute, written to its
        // own temp folder.
        Path dtd = Files.writeString(Files.createTempDirectory("dtd").resolve("note.dtd"),
            "<!ELEMENT note (to+, body?)>\n<!ATTLIST note id CDATA #REQUIRED>\n<!ELEMENT to (#PCDATA)>\n<!ELEMENT body (#PCDATA)>\n");
        PlatformTests.run("-editor", "-action", "create", "-project", "DtdImporterTest");
        // The cast to AppRuntimeImpl reaches the setters below, which let the import change the
        // project.
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        // Deferred saving spans the whole import and is ended before the runtime closes.
        rt.startDeferredSaveMode(0);
        rt.setCurrentProject(rt.findProject("DtdImporterTest"));
        EditorApi api = new EditorApi((RuntimeEngine)rt, null);
        // As the XSD importer type, with the DTD importer's class
        ImporterType it = new ImporterType(null, "DTD", "dtd", rt.getType(172), 10);
        it.setImporterClass(DtdImporter.class);
        it.setImportRepositoryType("Structures");
        ExecutionStatusImpl results = new ExecutionStatusImpl(rt);
        // The import is named notes and reads the DTD by its file path; the structures go under
        // Structures/notes, as set on the type.
        Importer imp = api.createImporter(it, "notes", dtd.toString(), null, null, results);
        api.runImporter(imp);
        rt.endDeferredSaveMode(null);
        rt.close();
        // Any severity other than 0 fails the test, with the whole status as the message.
        assertEquals(0, results.getOverallSeverity(), results.toString());
        // to+ repeats, body? is optional, the required attribute is kept
        assertEquals("note 1..1 g1 t0 d0 e0\n Attributes 0..1 g3 t0 d0 e0\n  id 1..1 g0 t2 d0 e1\n to 1..-1 g0 t2 d0 e0 <to\n"
            + " body 0..1 g0 t2 d0 e0 <body\n", XsdImporterTest.tree("/DtdImporterTest/Structures/notes/note"));
    }

    /** Two DTDs of a workspace folder imported at once: each is converted to its own XSD, so both are kept */
    @Test
    void dtdsOfAFolderAreAllImported() throws Exception
    {
        // The project is created first, so the dtds folder is written inside the project's
        // directory in the workspace.
        PlatformTests.run("-editor", "-action", "create", "-project", "DtdFolderTest");
        Path dir = Files.createDirectories(PlatformTests.workspace().toPath().resolve("DtdFolderTest/dtds"));
        Files.writeString(dir.resolve("a.dtd"), "<!ELEMENT note (#PCDATA)>\n");
        Files.writeString(dir.resolve("b.dtd"), "<!ELEMENT memo (#PCDATA)>\n");
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        rt.startDeferredSaveMode(0);
        rt.setCurrentProject(rt.findProject("DtdFolderTest"));
        // The files were written straight to disk, so the workspace is refreshed before the
        // importer reads the folder.
        ResourcesPlugin.getWorkspace().getRoot().getProject("DtdFolderTest").refreshLocal(IResource.DEPTH_INFINITE, null);
        ImporterType it = new ImporterType(null, "DTD", "dtd", rt.getType(172), 10);
        it.setImporterClass(DtdImporter.class);
        it.setImportRepositoryType("Structures");
        ExecutionStatusImpl results = new ExecutionStatusImpl(rt);
        EditorApi api = new EditorApi((RuntimeEngine)rt, null);
        // No file path is given here; the input source set next points at the workspace folder
        // instead.
        Importer imp = api.createImporter(it, "both", null, null, null, results);
        // A resource: system id names the folder by its workspace path, and both DTDs in it are
        // imported.
        imp.setInputSource(new InputSource("resource:/DtdFolderTest/dtds"));
        api.runImporter(imp);
        rt.endDeferredSaveMode(null);
        rt.close();
        assertEquals(0, results.getOverallSeverity(), results.toString());
        // Each element that holds only PCDATA becomes a leaf structure (g0, t2) in the shared
        // import folder named both.
        assertEquals("note 1..1 g0 t2 d0 e0\n", XsdImporterTest.tree("/DtdFolderTest/Structures/both/note"));
        assertEquals("memo 1..1 g0 t2 d0 e0\n", XsdImporterTest.tree("/DtdFolderTest/Structures/both/memo"));
    }
}
