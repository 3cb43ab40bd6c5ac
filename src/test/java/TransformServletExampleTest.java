import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.TransformPlatform;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.struct.StructNode;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.talend.transform.servlet.TransformServlet;

/**
 * Runs TransformServletExample against the stand-in transform servlet, on a PayPal to PO map made
 * with the editor command line.
 */
class TransformServletExampleTest
{
    static final String MAP = "PayPal/POPayPal_PO2";

    static HttpServer _server;

    static String _hostPort;

    /** Makes the namespace container and the two XML structures (the editor has no action for namespaces). */
    public static class Structs implements ExecutableInRuntime
    {
        public void execute(RuntimeEngineInternal rt)
        {
            try
            {
                NamespaceContainerNode nsc = (NamespaceContainerNode)rt.getType(220).createMainNode(
                    rt.getCurrentProject(), new org.eclipse.core.runtime.Path("PayPal/PP"), false);
                nsc.addNamespace("pp", "http://www.paypal.com/xml");
                nsc.modified(0);
                nsc.uiSave();
                struct(rt, "PayPal/PayPal", nsc, TransformServletExample.EXAMPLE_INPUT);
                struct(rt, "PayPal/PO", nsc, "<PO><Id/><Name/><Street/></PO>");
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        private static void struct(RuntimeEngineInternal rt, String path, NamespaceContainerNode nsc, String elems)
            throws Exception
        {
            StructNode sn = (StructNode)rt.getType(150).createMainNode(rt.getCurrentProject(),
                new org.eclipse.core.runtime.Path(path), false);
            ((XmlRepNode)sn.addRep(172, null)).addNamespaceContainer(nsc);
            sn.setElemsFromString(elems);
            sn.modified(0);
            sn.uiSave();
        }
    }

    static void editor(String... args)
    {
        String[] all = new String[args.length + 1];
        all[0] = "-editor";
        System.arraycopy(args, 0, all, 1, args.length);
        assertEquals(0, TransformPlatform.run(all), String.join(" ", args));
    }

    @BeforeAll
    static void setUp() throws Exception
    {
        // Used if the platform isn't running yet; kept (the platform saves it at exit)
        System.setProperty("osgi.instance.area", Files.createTempDirectory(Path.of("target"), "servlet-ws").toString());
        editor("-action", "create", "-project", "Examples");
        editor("-currentproject", "Examples", "-action", "execute", "-classname", Structs.class.getName());
        editor("-project", "Examples", "-action", "create", "-map", MAP);
        editor("-project", "Examples", "-action", "propmod", "-map", MAP, "-prop", "inputStruct=PayPal/PayPal");
        editor("-project", "Examples", "-action", "propmod", "-map", MAP, "-prop", "outputStruct=PayPal/PO");
        String[][] exprs = { { "Id", "txn_id" }, { "Name", "address_name" }, { "Street", "address_street" } };
        for (String[] e : exprs)
            editor("-project", "Examples", "-action", "propmod", "-map", MAP, "-node", "out$/PO/" + e[0],
                "-expr", "value=in$/pp:PayPal/" + e[1]);
        _server = TransformServlet.start(0);
        _hostPort = "127.0.0.1:" + _server.getAddress().getPort();
    }

    @AfterAll
    static void tearDown()
    {
        if (_server != null)
            _server.stop(0);
        RuntimeFactory.closeRuntime();
    }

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

    static HttpResponse<String> post(String mapName) throws Exception
    {
        return HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://" + _hostPort + "/osdt/map/" + mapName))
                .POST(HttpRequest.BodyPublishers.ofString(TransformServletExample.EXAMPLE_INPUT)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void transformsThePayPalDocument() throws Exception
    {
        String out = runExample("Examples:/" + MAP);
        assertTrue(out.contains("<Id>8RE5</Id>") && out.contains("<Name>Donald Duck</Name>")
            && out.contains("<Street>100 Disney Avenue</Street>"), out);
        String severity = post("Examples:/" + MAP).headers().firstValue("Osdt-Status").orElseThrow();
        assertTrue(Integer.parseInt(severity) < 4, severity);
    }

    @Test
    void missingMapIsAnError() throws Exception
    {
        assertThrows(FileNotFoundException.class, () -> runExample("Examples:/PayPal/NoSuchMap"));
        HttpResponse<String> r = post("Examples:/PayPal/NoSuchMap");
        assertEquals(404, r.statusCode());
        assertTrue(r.body().contains("NoSuchMap"), r.body());
    }
}
