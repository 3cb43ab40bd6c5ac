/*
 * Exports structure S as a plain Java bean and as an XStream-annotated bean and checks key lines
 * of both sources. It then compiles each with the JDK's system compiler on the test class path and
 * checks that the class file appears.
 */
package com.valtano.transform.exporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.struct.StructNode;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.junit.jupiter.api.Test;

/** Java bean source of a structure, plain and with XStream annotations, compiled */
class ExporterJavaTest
{
    @Test
    void beanSourcesCompile() throws Exception
    {
        AppRuntimeImpl rt = ExporterAvroTest.makeMap("ExporterJavaTest", "XML");
        StructNode s = (StructNode)rt.findMainNode("/ExporterJavaTest/Structures/S");
        Path d = Files.createTempDirectory("java");
        String plain = new String(new ExporterJava().exportStructure(s, SubMonitor.convert(new NullProgressMonitor())).readAllBytes());
        String xs = new String(new ExporterJavaXStream().exportStructure(s, SubMonitor.convert(new NullProgressMonitor())).readAllBytes());
        // The file name comes from the structure resource, S.java, while the generated class is
        // S_xml.
        assertEquals("S.java", new ExporterJava().fixFilePath(s.getResource()));
        rt.close();
        assertTrue(plain.startsWith("public class S_xml {\n    private Integer id;\n") && plain.contains("private java.util.List<String> item;"), plain);
        assertTrue(xs.contains("@XStreamAlias(\"order\")\npublic class S_xml {") && xs.contains("@XStreamImplicit(itemFieldName=\"item\")"), xs);
        for (String src : new String[] { plain, xs })
        {
            // Both sources declare the same class S_xml, so each gets its own directory, chosen by
            // comparing the reference with xs.
            Path f = Files.writeString(Files.createDirectories(d.resolve(src == xs ? "x" : "p")).resolve("S_xml.java"), src);
            // Compiling against java.class.path gives the XStream source its annotations; a result
            // of 0 means it compiled.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", f.getParent().toString(), f.toString()));
            assertTrue(Files.exists(f.resolveSibling("S_xml.class")));
        }
    }
}
