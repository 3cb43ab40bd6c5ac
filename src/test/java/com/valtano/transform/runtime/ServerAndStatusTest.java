/*
 * Tests maps that keep running until they are stopped, and a map that is given a run's status.
 * copyMap builds, once, the structure S and the map M that copies /a/b. pollingMap creates a
 * directory polling map node through EditorApi on an input directory, with a 100 ms interval. One
 * test runs a polling map with runAsyncForever and stops it with shutdown, and another runs a
 * directory exec map under -runtime -server in a thread until that thread is interrupted. Both
 * wait for the .osdtLock file in the input directory to appear before dropping files and for it to
 * go after stopping. The last test sets a status map on the context and checks the document it
 * writes for a failed run.
 */
package com.valtano.transform.runtime;

import static com.valtano.transform.PlatformTests.editor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.external.DirectoryExecMapNodeImpl;
import com.valtano.transform.external.DirectoryPollingMapNodeImpl;
import com.valtano.transform.external.DirectoryPollingStructs;
import com.valtano.transform.map.MapNode;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;

/**
 * Maps that run until they are stopped (directory polling through the runtime API and -runtime -server), and the
 * execution status map
 */
class ServerAndStatusTest
{
    private static final String P = "ServerAndStatusTest";

    /**
     * Checks done every 100 ms, up to 300 times (about 30 seconds), then asserts it, so a
     * condition still false fails the test.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
            Thread.sleep(100);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Set once M exists, so tests share one copy in any order; copyMap is synchronized so the
     * check and the set happen together.
     */
    private static boolean _mapMade;

    /** Map M copies /a/b of structure S */
    static synchronized void copyMap()
    {
        if (_mapMade)
            return;
        editor("-action", "create", "-project", P, "-struct", "S", "-node", "/a");
        editor("-action", "create", "-project", P, "-struct", "S", "-node", "/a/b");
        editor("-action", "create", "-project", P, "-struct", "S", "-rep", "XML");
        PlatformTests.map(P, "M", "S", "-", "-", "/a/b");
        _mapMade = true;
    }

    /** A polling map made with the editor API, as no command makes one */
    static MapNode pollingMap(RuntimeEngineInternal rt, String name, Class<?> cls, Path dir)
    {
        // Creates project P before findProject looks it up.
        editor("-project", P, "-action", "create");
        // cls must be DirectoryPollingMapNodeImpl or a subclass, or the cast throws
        // ClassCastException.
        DirectoryPollingMapNodeImpl map = (DirectoryPollingMapNodeImpl)new EditorApi(rt, null)
            .createMap(rt.findProject(P), name, cls);
        map.setInputDir(dir.toString());
        // 100 ms is accepted, while 50 ms throws IllegalArgumentException.
        map.setPollingInterval(100);
        return map;
    }

    /** runAsyncForever polls until shutdown; each new file is given to the map as its name and time */
    @Test
    void runAsyncForeverUntilShutdown() throws Exception
    {
        // Executes DirectoryPollingStructs in the Builtin project before the polling map is
        // created.
        editor("-currentproject", "Builtin", "-action", "execute", "-classname", DirectoryPollingStructs.class.getName());
        Path in = Files.createTempDirectory("tdm-poll");
        RuntimeEngineInternal rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        MapNode node = pollingMap(rt, "Poll", DirectoryPollingMapNodeImpl.class, in);
        assertThrows(IllegalArgumentException.class, () -> ((DirectoryPollingMapNodeImpl)node).setPollingInterval(50));
        // Saves the map so getMapRuntime can load it.
        node.uiSave();

        MapRuntimeImpl map = (MapRuntimeImpl)rt.getMapRuntime("/" + P + "/Maps/Poll");
        MapExecutionContextInternal ec = (MapExecutionContextInternal)rt.getMapExecutionContext();
        StringWriter w = new StringWriter();
        ec.setResult(new StreamResult(w));
        CountDownLatch done = new CountDownLatch(1);
        // The listener fires only when the run ends, so the count stays 1 while polling goes on.
        ec.setExecutionListener(e -> done.countDown());
        map.runAsyncForever(ec);
        // The lock file shows that polling has begun.
        waitFor(() -> Files.exists(in.resolve(".osdtLock")));
        // File times are coarse: a file stamped in the tick of the lock file is not newer than it
        Thread.sleep(50);
        Files.writeString(in.resolve("one.xml"), "<a/>");
        Files.writeString(in.resolve("two.xml"), "<a/>");
        // Both file names must appear, in either order.
        waitFor(() -> w.toString().contains("two.xml") && w.toString().contains("one.xml"));
        // The run is still polling: the listener has not been called.
        assertEquals(1, done.getCount());

        // Stops the forever run; the listener should then count the latch down.
        map.shutdown(AppRuntimeImpl.SHUTDOWN_INTERRUPT);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        // The lock file is removed once polling stops.
        waitFor(() -> !Files.exists(in.resolve(".osdtLock")));
        for (String f : new String[] { "one.xml", "two.xml" })
            assertTrue(w.toString().contains("<DirectoryPollingStruct><fileName>" + in.toRealPath().resolve(f)
                + "</fileName><lastModTime>" + in.resolve(f).toFile().lastModified() + "</lastModTime>"), w.toString());
        // Polling must have reported nothing above info.
        assertTrue(ec.getExecutionStatus().getOverallSeverity() <= 1, ec.getExecutionStatus().toString());
    }

    /**
     * -runtime -server runs a directory exec map until its thread is interrupted: each file dropped in the input
     * directory is run through the map to the output directory, then moved to the done directory.
     */
    @Test
    void serverRunsExecMapUntilStopped() throws Exception
    {
        // M is the map the exec map runs on each file.
        copyMap();
        Path in = Files.createTempDirectory("tdm-server"), out = Files.createTempDirectory("tdm-out"),
            ok = Files.createTempDirectory("tdm-done");
        RuntimeEngineInternal rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        DirectoryExecMapNodeImpl exec = (DirectoryExecMapNodeImpl)pollingMap(rt, "Exec", DirectoryExecMapNodeImpl.class, in);
        // Each file is run through M into out, then moved into ok.
        exec.setExecuteMap((MapNode)rt.findMainNodeFullPath("/" + P + "/Maps/M.xml"));
        exec.setOutputDir(out.toString());
        exec.setSuccessMovedInputDir(ok.toString());
        exec.uiSave();
        // The runtime is closed after saving, so the server loads the saved Exec map with its own
        // runtime.
        rt.close();

        // A one-element array lets the thread's lambda hand the run's result back to the test.
        PlatformTests.Run[] r = new PlatformTests.Run[1];
        Thread server = new Thread(() -> r[0] = PlatformTests.run("-runtime", "-server", "-map", "/" + P + "/Maps/Exec"));
        server.start();
        waitFor(() -> Files.exists(in.resolve(".osdtLock")));
        Files.writeString(in.resolve("one.xml"), "<a><b>1</b></a>");
        Files.writeString(in.resolve("two.xml"), "<a><b>2</b></a>");
        // A file in ok has been run through the map and moved there.
        waitFor(() -> Files.exists(ok.resolve("one.xml")) && Files.exists(ok.resolve("two.xml")));
        // Interrupting the thread stops the server; join waits at most 30 seconds.
        server.interrupt();
        server.join(30000);
        // A server stopped by interruption must still exit with status 0.
        assertEquals(0, r[0]._status, r[0]._out + r[0]._err);
        // M copies /a/b, so each output ends with its input document.
        assertTrue(Files.readString(out.resolve("one.xml")).endsWith("<a><b>1</b></a>"));
        assertTrue(Files.readString(out.resolve("two.xml")).endsWith("<a><b>2</b></a>"));
        // The lock file goes once the server stops.
        waitFor(() -> !Files.exists(in.resolve(".osdtLock")));
    }

    /** The status of a failed run, given as a document of the ExecutionStatus structure to the context's status map */
    @Test
    void statusMapWritesFailedRunStatus() throws Exception
    {
        copyMap();
        // Executes CreateExecutionStatusStructs in P; its Status/ExecutionStatus structure is the
        // status map's input.
        editor("-currentproject", P, "-action", "execute", "-classname", CreateExecutionStatusStructs.class.getName());
        for (String n : new String[] { "/report", "/report/severity", "/report/item", "/report/item/code", "/report/item/severity" })
            editor("-action", "create", "-project", P, "-struct", "R", "-node", n);
        // item repeats, giving one output item per status item.
        editor("-action", "propmod", "-project", P, "-struct", "R", "-node", "/report/item", "-prop", "occurMaxTimes=-1");
        editor("-action", "create", "-project", P, "-struct", "R", "-rep", "XML");
        editor("-action", "create", "-project", P, "-map", "Status");
        editor("-action", "propmod", "-project", P, "-map", "Status", "-prop", "inputStruct=Status/ExecutionStatus");
        editor("-action", "propmod", "-project", P, "-map", "Status", "-prop", "outputStruct=R");
        // The path prefix of every value the status map reads.
        String es = "value=in$/ExecutionStatus/";
        editor("-action", "propmod", "-project", P, "-map", "Status", "-node", "out$/report/severity", "-expr", es + "OverallSeverityName");
        editor("-action", "propmod", "-project", P, "-map", "Status", "-node", "out$/report/item/code", "-expr", es + "StatusItems/Code");
        editor("-action", "propmod", "-project", P, "-map", "Status", "-node", "out$/report/item/severity", "-expr",
            es + "StatusItems/SeverityName");
        Path status = Files.createTempDirectory("tdm-status").resolve("status.xml");
        // WriteURL on out$/report writes the report to status.xml.
        editor("-action", "propmod", "-project", P, "-map", "Status", "-node", "out$/report", "-expr",
            "io=WriteURL([url=\"" + status + "\"])");

        RuntimeEngineInternal rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        MapExecutionContextImpl ec = (MapExecutionContextImpl)rt.getMapExecutionContext();
        // The context gives M's run status to the Status map.
        ec.setExecutionStatusMap("/" + P + "/Maps/Status");
        // The input breaks off inside </b, so parsing fails.
        ec.setSource(new StreamSource(new StringReader("<a><b>1</b")));
        ec.setResult(new StreamResult(new StringWriter()));
        // 64 is the overall severity of the failed run, which the status map names Fatal.
        assertEquals(64, rt.getMapRuntime("/" + P + "/Maps/M").run(ec).getOverallSeverity());
        // The three items come in order: 328 as Info, then 217 and 203 as Fatal.
        assertEquals("<report><severity>Fatal</severity><item><code>328</code><severity>Info</severity></item>"
            + "<item><code>217</code><severity>Fatal</severity></item><item><code>203</code><severity>Fatal</severity></item></report>",
            Files.readString(status).replaceFirst("<\\?xml[^>]*>\\s*", ""));
    }
}
