/*
 * Checks how the command-line runtime binds a map's Java calls when it prepares the map. setUp
 * builds two XML structures: A holds /r/a and B holds /r/b. run creates a map from A to B whose
 * only output value is a Java call on in$/r/a, writes the input to a temp file and runs the map
 * through PlatformTests.run with -runtime. It hands back the exit status, the output file's text
 * and the printed text as a three-element array. A missing class must end the run with status 1, a
 * class compiled into a temp directory and given with -classpath must be called, and a run-time
 * exception must print the generated query.
 */
package com.valtano.transform.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeEngine;

/**
 * Java calls are bound when the command line prepares (compiles) the map: a class that is not
 * there is the run's error; a class only on -classpath is found.
 */
public class CompileFailureTest
{
    /**
     * The project every structure and map of this class is created in; run addresses its maps as
     * /CompileFailureTest/Maps/<name>.
     */
    private static final String P = "CompileFailureTest";

    /**
     * Runs once before all tests, since every test's map reads A and writes B.
     */
    @BeforeAll
    static void setUp()
    {
        for (String s : new String[] { "A", "B" })
        {
            // The first call creates the root /r with the XML representation; the second adds the
            // child named by the lower-cased structure name, so A gets /r/a and B gets /r/b.
            PlatformTests.editor("-action", "create", "-project", P, "-struct", s, "-node", "/r", "-rep", "XML");
            PlatformTests.editor("-action", "create", "-project", P, "-struct", s, "-node", "/r/" + s.toLowerCase());
        }
    }

    /** Runs map name calling method (class.method) on in$/r/a; the exit status, the output and what was printed */
    static Object[] run(String name, String method, String... args) throws Exception
    {
        // Each call creates a new map, so every test passes its own map name.
        PlatformTests.editor("-action", "create", "-project", P, "-map", name);
        PlatformTests.editor("-action", "propmod", "-project", P, "-map", name, "-prop", "inputStruct=A");
        PlatformTests.editor("-action", "propmod", "-project", P, "-map", name, "-prop", "outputStruct=B");
        // method is split at its last dot: "no.Such.twice" gives className "no.Such" and
        // methodName "twice"; method must contain a dot, or substring(0, -1) throws.
        PlatformTests.editor("-action", "propmod", "-project", P, "-map", name, "-node", "out$/r/b", "-expr",
            "value=Java([className=\"" + method.substring(0, method.lastIndexOf('.')) + "\",methodName=\""
                + method.substring(method.lastIndexOf('.') + 1) + "\"],in$/r/a)");
        // A fresh temp directory per run keeps each map's in and out files apart.
        Path dir = Files.createTempDirectory("cf");
        Files.writeString(dir.resolve("in"), "<r><a>xy</a></r>");
        // The nine fixed arguments go first and the caller's extra arguments, such as -classpath,
        // follow them, so all is sized args.length + 9.
        String[] all = new String[args.length + 9];
        System.arraycopy(new String[] { "-runtime", "-currentproject", P, "-map", "/" + P + "/Maps/" + name, "-infile",
            dir.resolve("in").toString(), "-outfile", dir.resolve("out").toString() }, 0, all, 0, 9);
        System.arraycopy(args, 0, all, 9, args.length);
        PlatformTests.Run r = PlatformTests.run(all);
        // The out file is read even after a failed run, so the runtime must leave one there or
        // Files.readString throws; the printed text is stdout followed by stderr.
        return new Object[] { r._status, Files.readString(dir.resolve("out")), r._out + r._err };
    }

    @Test
    void missingClassIsTheRunsError() throws Exception
    {
        // no.Such is on no class path, so binding twice fails when the map is prepared.
        Object[] r = run("Missing", "no.Such.twice");
        assertEquals(1, r[0], (String)r[2]);
        // The fatal item 201 must come right after the Info 328 line naming the map, which follows
        // the overall severity line.
        assertTrue(((String)r[2]).contains("Overall severity: Fatal\nInfo 328: Map: /" + P + "/Maps/Missing\nFatal 201"),
            (String)r[2]);
        // The call is named in Q{java:class}method form, as a 1-argument function because the map
        // passes only in$/r/a.
        assertTrue(((String)r[2]).contains("Cannot find a 1-argument function named Q{java:no.Such}twice()"), (String)r[2]);
        // The failure must come as a status report, not as a NullPointerException trace.
        assertFalse(((String)r[2]).contains("NullPointerException"), (String)r[2]);
    }

    @Test
    void classOnlyOnClasspathIsCalled() throws Exception
    {
        Path dir = Files.createTempDirectory("cfcp");
        Files.createDirectories(dir.resolve("src/cfx"));
        Files.writeString(dir.resolve("src/cfx/Ext.java"),
            "package cfx; public class Ext { public static String twice(String s) { return s + s; } }");
        // Compiles cfx.Ext into bin with the JDK's system compiler, whose run returns 0 on
        // success; getSystemJavaCompiler returns null where no compiler is installed.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.resolve("bin").toString(),
            dir.resolve("src/cfx/Ext.java").toString()));

        // -classpath takes a file: URL of the bin directory and is appended after the nine fixed
        // arguments.
        Object[] r = run("OnClasspath", "cfx.Ext.twice", "-classpath", "file:" + dir.resolve("bin"));
        assertEquals(0, r[0], (String)r[2]);
        // twice doubles "xy" to "xyxy"; endsWith lets an XML declaration precede the document.
        assertTrue(((String)r[1]).endsWith("<r><b>xyxy</b></r>"), r[1] + (String)r[2]);
    }

    /** A run-time error prints the map's query as its generated code, as a fresh runtime compiles it */
    @Test
    void runTimeErrorPrintsTheQuery() throws Exception
    {
        // Integer.parseInt exists, so the map compiles, and it fails only at run time on the input
        // "xy".
        Object[] r = run("Failing", "java.lang.Integer.parseInt");
        assertEquals(1, r[0], (String)r[2]);
        // The generated code is printed with numbered lines, its first line declaring the
        // java_lang_Integer prefix for the class.
        assertTrue(((String)r[2]).contains("NumberFormatException: For input string: \"xy\"\n  Generated code:    1: "
            + "declare namespace java_lang_Integer = \"java:java.lang.Integer\";\n"), (String)r[2]);

        // A new runtime in this JVM loads the same saved map, so its generated code can be checked
        // against what the failed run printed.
        RuntimeEngine rt = RuntimeFactoryInternal.createRuntime(null, 0, 10);
        MapRuntimeImpl map = (MapRuntimeImpl)rt.getMapRuntime("/" + P + "/Maps/Failing");
        String query = map.getRuntimeCodeString(rt.getMapExecutionContext(), true, false);
        // The query calls parseInt through the namespace prefix and ends with local:out_r applied
        // to the root, then the OUTPUT end comment.
        assertTrue(query.contains("java_lang_Integer:parseInt(")
            && query.endsWith("local:out_r(/)\n(: OUTPUT - End :)"), query);
    }
}
