/*
 * Packs an editor-built project into a jar with bundle manifest headers and checks that another
 * JVM with that jar on its class path can load the project through addDataPlugin and run its map.
 * The test writes the jar and in.xml into a temp directory, then starts main of this class in a
 * child java process with the test's class path plus the jar. It waits up to three minutes and
 * reads the combined output. main prints the run's overall severity and the output document, which
 * must show sku upper-cased.
 */
package com.valtano.transform.runtime;

import static com.valtano.transform.PlatformTests.edit;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.PlatformTests;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.RuntimeFactory;

/** A data plugin jar of one's own on a host's class path: the start installs it, addDataPlugin loads its project. */
class RuntimeApiDataPluginTest
{
    private static final String P = "DataPluginShop";

    /**
     * The Bundle-SymbolicName written to the manifest, and the name main passes to addDataPlugin;
     * the two must match.
     */
    private static final String SYM = "com.valtano.data.product.shop";

    /** The project made with the editor, put in a jar laid out as the builtin plugin, run by a host in its own JVM */
    @Test
    void dataPluginOnClassPathRunsItsMap() throws Exception
    {
        for (String n : new String[] { "/order", "/order/sku", "/order/qty" })
            edit(P, "create", "-struct", "S", "-node", n);
        edit(P, "create", "-struct", "S", "-rep", "XML");
        PlatformTests.map(P, "M", "S", "-", "-", "/order/sku", "/order/qty");
        // sku is upper-cased, so "ab" becomes "AB", and qty is copied as 2.
        edit(P, "propmod", "-map", "M", "-node", "out$/order/sku", "-expr", "value=UpperCase(in$/order/sku)");

        Path dir = Files.createTempDirectory("tdm-plugin"), jar = dir.resolve("shop.jar");
        Manifest mf = new Manifest();
        mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
        mf.getMainAttributes().putValue("Bundle-SymbolicName", SYM);
        // DATA_PROJECT_HEADER names the project P the jar carries.
        mf.getMainAttributes().putValue(AppRuntimeImpl.DATA_PROJECT_HEADER, P);
        Path project = PlatformTests.workspace().toPath().resolve(P);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), mf);
             Stream<Path> files = Files.walk(project))
        {
            // The stream is turned into an Iterable through its iterator, so a for loop can call
            // methods that throw the checked IOException, which a forEach lambda could not.
            for (Path f : (Iterable<Path>)files.filter(Files::isRegularFile)::iterator)
            {
                // Entries sit under P/ with forward slashes, whatever separator the platform's
                // paths use.
                out.putNextEntry(new JarEntry(P + "/" + project.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, out);
            }
        }
        Files.writeString(dir.resolve("in.xml"), "<order><sku>ab</sku><qty>2</qty></order>");

        // The child uses this JVM's java binary, gets its own instance area in the temp directory,
        // and has the jar added to the class path; it receives the temp directory as args[0].
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Dosgi.instance.area=" + dir.resolve("ws"), "-cp",
            System.getProperty("java.class.path") + File.pathSeparator + jar, getClass().getName(), dir.toString())
            .redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        boolean ended = p.waitFor(3, TimeUnit.MINUTES);
        // Ends the child if it is still running; ended is asserted before exitValue, which throws
        // for a process that has not ended.
        p.destroyForcibly();
        String out = Files.readString(dir.resolve("out.txt"));
        assertTrue(ended, out);
        assertEquals(0, p.exitValue(), out);
        // 1 is the severity main printed before the output document.
        assertTrue(out.contains("1 <order><sku>AB</sku><qty>2</qty></order>"), out);
    }

    /** The host: adds the plugin's project and runs its map on args[0]/in.xml; prints the severity and the output */
    public static void main(String[] args) throws Exception
    {
        RuntimeEngineImpl rt = (RuntimeEngineImpl)RuntimeFactory.createRuntime();
        try
        {
            // Loads the project that the jar's manifest names.
            rt.addDataPlugin(SYM, null, false);
            MapExecutionContext ec = rt.getMapExecutionContext();
            ec.setSource(new StreamSource(new File(args[0], "in.xml")));
            StringWriter w = new StringWriter();
            ec.setResult(new StreamResult(w));
            int severity = rt.getMapRuntime("/" + P + "/Maps/M").run(ec).getOverallSeverity();
            // The XML declaration is removed, so the line is the severity followed by the bare
            // document.
            System.out.println(severity + " " + w.toString().replaceFirst("<\\?xml[^>]*>\\s*", ""));
        }
        finally
        {
            // The platform's threads keep the JVM alive until it is shut down
            RuntimeFactory.shutdownEclipse();
        }
    }
}
