/*
 * Exports a project made by ExporterAvroTest.makeMap into a zip whose project folder carries a
 * _1_2 suffix, and checks that the zip holds only the project file and the map. The zip is then
 * copied into a __tdm folder on this test's class path, with a .content file listing it, and an
 * import runtime loads it from there. The map, looked up by its path without the suffix, must
 * resolve to the suffixed project and turn an order into a po document.
 */
package com.valtano.transform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.exporting.ExporterAvroTest;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.zip.ZipFile;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;

/** A project zip, loaded back from the class path as the runtime does, and a map run from it */
class ProjectExporterTest
{
    @Test
    void zippedProjectIsLoadedByTimestampedNameAndItsMapRuns() throws Exception
    {
        String p = "ProjectExporterTest";
        AppRuntimeImpl rt = ExporterAvroTest.makeMap(p, "XML");
        // MAPS_AND_DEPENDENCIES keeps the zip to .project and Maps/M.xml, both under the
        // ProjectExporterTest_1_2 folder.
        URL zip = new ProjectExporter().createZipFile(rt.findProject(p), p + "_1_2", p, false,
            ProjectExporter.OptimizationOptions.MAPS_AND_DEPENDENCIES);
        // The editing runtime is closed before the zip is read and a new runtime starts.
        rt.close();
        try (ZipFile z = new ZipFile(new File(zip.toURI())))
        {
            // Entry names are sorted, so the check does not depend on their order in the zip.
            assertEquals("[ProjectExporterTest_1_2/.project, ProjectExporterTest_1_2/Maps/M.xml]",
                z.stream().map(e -> e.getName()).sorted().toList().toString());
        }
        // The runtime finds zipped projects listed in /__tdm/.content on its class path
        Path cp = Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        // cp is where this test class was loaded from; the copy needs it to be a directory, as
        // createDirectories cannot make __tdm inside a jar.
        Files.copy(Path.of(zip.toURI()), Files.createDirectories(cp.resolve("__tdm")).resolve(p + "_1_2.zip"),
            StandardCopyOption.REPLACE_EXISTING);
        // .content lists the zip files, one per line.
        Files.writeString(cp.resolve("__tdm/.content"), p + "_1_2.zip\n");
        RuntimeEngineImpl rt2 = (RuntimeEngineImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            // The set of project names found is passed on, so /ProjectExporterTest/Maps/M matches
            // the map in ProjectExporterTest_1_2.
            Set<String> projects = rt2.addProjectsFromClasspath();
            MapRuntime map = rt2.getMatchingMapRuntime("/" + p + "/Maps/M", projects);
            assertEquals("Map /ProjectExporterTest_1_2/Maps/M.xml", map.toString());
            MapExecutionContext ec = rt2.getMapExecutionContext();
            ec.setSource(new StreamSource(new StringReader("<order><id>42</id><item>x</item></order>")));
            StringWriter w = new StringWriter();
            ec.setResult(new StreamResult(w));
            // Severity below 2 allows only info items.
            assertTrue(map.run(ec).getOverallSeverity() < 2);
            // id 42 becomes number 42, and this output keeps its XML declaration.
            assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<po><number>42</number></po>", w.toString().trim());
        }
        finally
        {
            rt2.close();
        }
    }
}
