/*
 * Imports the example's input document as a structure, then builds an XML output structure PO and
 * a map between the two with editor commands. It then starts the transform servlet on a free port
 * and runs TransformServletExample's main against it. setUp must finish before any test, because
 * runExample reads the host and port that setUp stores. tearDown stops the server and closes the
 * runtime. One test checks the transformed document the example prints; the other checks that an
 * unknown map fails both in the example and as a direct HTTP POST.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.rep.xml.XmlSampleImporterTest;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.talend.transform.servlet.TransformServlet;

/** Runs TransformServletExample against the stand-in transform servlet, on a PayPal to PO map */
class TransformServletExampleTest
{
    /**
     * Project name used by the import, by every editor command and in the map path given to the
     * example.
     */
    static final String P = "TransformServletExampleTest";

    /**
     * Set at the end of setUp, so it stays null if an earlier step fails.
     */
    static HttpServer _server;

    static String _hostPort;

    @BeforeAll
    static void setUp() throws Exception
    {
        // the input structure (pp namespace) as the import wizard makes it from the example's document
        String[] r = XmlSampleImporterTest.importSample(P, "xmlSample", "PayPal.xml", TransformServletExample.EXAMPLE_INPUT);
        // The import report must show an OK overall severity; otherwise the whole report becomes
        // the failure message.
        assertTrue(r[0].contains("Overall severity: OK"), r[0]);
        // Each row is one editor command without its -editor, -action and -project words. The rows
        // add three child elements under /PO and the XML rep, then create the map, set its input
        // and output structures, and give each PO element a value expression. The commands run in
        // row order.
        String[][] cmds = { { "-struct", "PO", "-node", "/PO" }, { "-struct", "PO", "-node", "/PO/Id" },
            { "-struct", "PO", "-node", "/PO/Name" }, { "-struct", "PO", "-node", "/PO/Street" }, { "-struct", "PO", "-rep", "XML" },
            { "-map", "PayPal/M" }, { "-map", "PayPal/M", "-prop", "inputStruct=PayPal" },
            { "-map", "PayPal/M", "-prop", "outputStruct=PO" },
            { "-map", "PayPal/M", "-node", "out$/PO/Id", "-expr", "value=in$/pp:PayPal/txn_id" },
            { "-map", "PayPal/M", "-node", "out$/PO/Name", "-expr", "value=in$/pp:PayPal/address_name" },
            { "-map", "PayPal/M", "-node", "out$/PO/Street", "-expr", "value=in$/pp:PayPal/address_street" } };
        for (String[] c : cmds)
        {
            // The first five slots hold the fixed prefix and the rest hold the row's own words.
            String[] a = new String[c.length + 5];
            // A -map row longer than two words changes the map, so it gets propmod; every other
            // row gets create. For example, the bare -map row has length 2 and creates the map,
            // while a -prop row has length 4 and uses propmod.
            System.arraycopy(new String[] { "-editor", "-action", c.length > 2 && c[0].equals("-map") ? "propmod" : "create", "-project", P }, 0, a, 0, 5);
            System.arraycopy(c, 0, a, 5, c.length);
            PlatformTests.Run run = PlatformTests.run(a);
            // The failing command and its captured output form the assertion message.
            assertEquals(0, run._status, String.join(" ", c) + run._out + run._err);
        }
        // Port 0 lets the system choose a free port, which is then read back from the server's
        // address.
        _server = TransformServlet.start(0);
        _hostPort = "127.0.0.1:" + _server.getAddress().getPort();
    }

    @AfterAll
    static void tearDown()
    {
        // Null when setUp failed before the server was started.
        if (_server != null)
            _server.stop(0);
        RuntimeFactory.closeRuntime();
    }

    /**
     * Returns everything the example printed. System.out is swapped for a buffer and restored in
     * finally, so an exception from main still restores the console before it reaches the caller.
     */
    static String runExample(String mapName) throws Exception
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try
        {
            TransformServletExample.main(new String[] { _hostPort, mapName });
        }
        finally
        {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void transformsThePayPalDocument() throws Exception
    {
        // The map path has the form project:/folder/map.
        String out = runExample(P + ":/PayPal/M");
        // Id, Name and Street take txn_id, address_name and address_street from the input, as set
        // by the value expressions in setUp.
        assertTrue(out.contains("<PO><Id>8RE5</Id><Name>Donald Duck</Name><Street>100 Disney Avenue</Street></PO>"), out);
    }

    @Test
    void missingMapIsAnError() throws Exception
    {
        // The example run must throw FileNotFoundException for an unknown map. The same request is
        // then sent directly so its status and body can be read.
        assertThrows(FileNotFoundException.class, () -> runExample(P + ":/PayPal/NoSuchMap"));
        // The transform endpoint is /osdt/map/ followed by the map path, and the request body is
        // the example's input document.
        HttpResponse<String> r = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://" + _hostPort + "/osdt/map/" + P + ":/PayPal/NoSuchMap"))
                .POST(HttpRequest.BodyPublishers.ofString(TransformServletExample.EXAMPLE_INPUT)).build(),
            HttpResponse.BodyHandlers.ofString());
        // The server answers with 404 and puts the unknown map's name in the body.
        assertEquals(404, r.statusCode());
        assertTrue(r.body().contains("NoSuchMap"), r.body());
    }
}
