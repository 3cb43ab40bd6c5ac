/*
 * Exports IO configuration files for map M and structure S built by ExporterAvroTest.makeMap. The
 * exporters only collect files on the DefaultIOConfigResourceExporter, and its export() call
 * writes them under the temporary folder. Only after that are the file names and JSON contents
 * checked. The second test exports twice into the same folder and expects the same three map
 * files.
 */
package com.valtano.transform.ioconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.exporting.ExporterAvroTest;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.struct.StructNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.config.Direction;

/** IO configuration files of a map and of a structure, for an external runner */
class StandardMapConfigExporterTest
{
    @Test
    void mapAndStructureConfigFiles() throws Exception
    {
        String p = "StandardMapConfigExporterTest";
        AppRuntimeImpl rt = ExporterAvroTest.makeMap(p, "XML");
        Path out = Files.createTempDirectory("ioc");
        // The resource exporter writes into the temporary folder given as a URL, and both
        // exporters share it.
        DefaultIOConfigResourceExporter re = new DefaultIOConfigResourceExporter(out.toUri().toURL());
        StandardMapConfigExporter me = new StandardMapConfigExporter(re);
        assertTrue(me.canExportMapConfigurationFiles("/" + p + "/Maps/M"));
        // The result maps the project name to the list of exported map paths.
        assertEquals("{" + p + "=[/" + p + "/Maps/M]}", me.exportMapConfigurationFiles("/" + p + "/Maps/M", p, false).toString());
        StructIOConfigExporter se = new StructIOConfigExporter(re);
        StructNode s = (StructNode)rt.findMainNode("/" + p + "/Structures/S");
        assertTrue(se.canExportInOutConfigs(s, "XML", "XML"));
        // The files go to a folder named from the structure and its two representations,
        // S_XML_to_XML.
        se.exportStructConfigurationFiles(s, "S", "XML", "XML", p);
        // The generic map provider gives the writer of the map's output
        assertEquals("org.talend.transform.io.xml.XmlSaxWriterFactory", MapIOConfigProvider.getIOConfig((MapNode)rt.findMainNode("/" + p
            + "/Maps/M"), Direction.OUTPUT, new StreamingConfig()).getElementIOConfigs().get("out$/po").getFactoryClass());
        // Nothing exists on disk before this call, which is why every file check comes after it.
        re.export();
        rt.close();
        Path m = out.resolve(p + "/Maps/M"), st = out.resolve(p + "/Structures/S_XML_to_XML");
        try (var l = Files.list(m))
        {
            // The map folder must hold exactly these three files.
            assertEquals("[inprops.json, outprops.json, transform.xquery]", l.map(f -> f.getFileName().toString()).sorted().toList().toString());
        }
        String in = Files.readString(m.resolve("inprops.json")), outp = Files.readString(st.resolve("outprops.json"));
        // The input config names the reader factory and the record path, and also holds JSON
        // embedded as an escaped string that includes "name":"Order".
        assertTrue(in.contains("\"direction\": \"INPUT\"") && in.contains("\"in$/order\"") && in.contains("\"recordElementPath\": \"/order\"")
            && in.contains("\"factoryClass\": \"org.talend.transform.io.xml.XmlSaxReaderFactory\"") && in.contains("\\\"name\\\":\\\"Order\\\""), in);
        assertTrue(Files.readString(m.resolve("outprops.json")).contains("\"factoryClass\": \"org.talend.transform.io.xml.XmlSaxWriterFactory\""));
        assertTrue(Files.readString(m.resolve("transform.xquery")).contains("element number {"));
        assertTrue(outp.contains("\"out$/order\"") && Files.exists(st.resolve("inprops.json")), outp);
    }

    @Test
    void exportingAgainIntoTheSameFolderReplacesTheFiles() throws Exception
    {
        String p = "StandardMapConfigExporterTestAgain";
        AppRuntimeImpl rt = ExporterAvroTest.makeMap(p, "XML");
        Path out = Files.createTempDirectory("ioc");
        // Each round uses a new resource exporter writing into the same folder.
        for (int i = 0; i < 2; i++)
        {
            DefaultIOConfigResourceExporter re = new DefaultIOConfigResourceExporter(out.toUri().toURL());
            new StandardMapConfigExporter(re).exportMapConfigurationFiles("/" + p + "/Maps/M", p, false);
            re.export();
        }
        rt.close();
        try (var l = Files.list(out.resolve(p + "/Maps/M")))
        {
            // After the second export there are still exactly three files.
            assertEquals("[inprops.json, outprops.json, transform.xquery]", l.map(f -> f.getFileName().toString()).sorted().toList().toString());
        }
    }
}
