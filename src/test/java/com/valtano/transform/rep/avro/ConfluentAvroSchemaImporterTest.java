/*
 * Serves schema registry REST answers from an in-process HTTP server on the loopback address, then
 * drives the registry importer through EditorApi. A fetch from a path with no answers leaves no
 * schema list and keeps the exception. A good fetch lists each subject version and sends basic
 * authentication. The test fetches schemas, selects them, opens the workspace and then runs the
 * importer, which writes the structure under Structures/registry/<subject>_v<version>. The runtime
 * is closed and the server stopped in the finally block.
 */
package com.valtano.transform.rep.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeEngine;

/** Schemas fetched from a registry stand-in on 127.0.0.1 (one subject, one version) and imported as the wizard does */
class ConfluentAvroSchemaImporterTest
{
    static final String P = "ConfluentAvroSchemaImporterTest";

    /**
     * Record Order with a long id and a union of null and string; it is sent as a JSON string
     * inside the version answer.
     */
    private static final String AVSC = "{\"type\":\"record\",\"name\":\"Order\",\"fields\":"
        + "[{\"name\":\"id\",\"type\":\"long\"},{\"name\":\"note\",\"type\":[\"null\",\"string\"]}]}";

    @Test
    void fetchedSchemaIsImported() throws Exception
    {
        // Answers keyed by raw request path: the subject list, the versions of orders-value, and
        // version 1 with schema id 7.
        Map<String, String> answers = Map.of("/subjects", "[\"orders-value\"]",
            "/subjects/orders-value/versions", "[1]",
            "/subjects/orders-value/versions/1", new JSONObject().put("subject", "orders-value")
                .put("version", 1).put("id", 7).put("schema", AVSC).toString());
        // Holds the Authorization header of every request, or null when none was sent.
        List<String> auth = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back from getAddress().getPort()
        // to build host.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            auth.add(ex.getRequestHeaders().getFirst("Authorization"));
            // Any other path gets a 404 with a registry-style error body.
            String body = answers.getOrDefault(ex.getRequestURI().getRawPath(),
                "{\"error_code\":40401,\"message\":\"Subject not found\"}");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The response length is the byte count of the UTF-8 body, and it is sent before the
            // body is written.
            ex.sendResponseHeaders(answers.containsKey(ex.getRequestURI().getRawPath()) ? 200 : 404, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        PlatformTests.workspace();
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            rt.setAllowModifications(true);
            rt.setRuntimeOnly(false);
            EditorApi api = new EditorApi((RuntimeEngine)rt, null);
            rt.setCurrentProject(api.createProject(P));
            ExecutionStatusImpl results = new ExecutionStatusImpl(rt);
            // The importer's second argument, "registry", becomes the folder under Structures that
            // is checked below.
            ConfluentAvroSchemaImporter importer = (ConfluentAvroSchemaImporter)api.createImporter(
                ((RuntimeEngineInternal)rt).getImporterTypeFactory().getImporterType("ConfluentAvroSchema"),
                "registry", null, null, null, results);
            String host = "http://127.0.0.1:" + server.getAddress().getPort();

            // Under host + "/nothing" every path is unknown and answers 404, so the fetch fails.
            importer.fetchSchemas(host + "/nothing", null, null, null, null, null, new NullProgressMonitor());
            assertNull(importer.getAllSchemas());
            assertNotNull(importer.getFetchSchemasException());

            importer.fetchSchemas(host, "key", "secret", null, null, null, new NullProgressMonitor());
            assertNull(importer.getFetchSchemasException());
            assertEquals("[orders-value v1]", importer.getAllSchemas().toString());
            // Compared as parsed schemas, so differences in formatting of the text do not count.
            assertEquals(new Schema.Parser().parse(AVSC), new Schema.Parser().parse(importer.getAllSchemas().get(0).getSchema()));
            // The last request must carry "Basic " plus the Base64 of "key:secret".
            assertEquals("Basic " + Base64.getEncoder().encodeToString("key:secret".getBytes(StandardCharsets.UTF_8)),
                auth.get(auth.size() - 1));

            // Selects every fetched schema before the importer runs.
            importer.setSelectedSchemas(importer.getAllSchemas());
            rt.getProjectProperties().openWorkspace(rt);
            // The workspace is opened first, as the importer writes files into the project.
            api.runImporter(importer);
            assertEquals(0, results.getOverallSeverity(), results.toString());
            // The folder orders-value_v1 comes from the subject and version, and the file name
            // Order.xml from the record name.
            assertTrue(rt.findProject(P).getFile("Structures/registry/orders-value_v1/Order.xml").getLocation().toFile().exists());
            StructNode s = (StructNode)rt.findMainNode("/" + P + "/Structures/registry/orders-value_v1/Order");
            // The fields keep the schema's order, id then note.
            assertEquals("[id, note]", List.of(s.getRootElem().getChildAt(0).getName(), s.getRootElem().getChildAt(1).getName()).toString());
        }
        finally
        {
            rt.close();
            server.stop(0);
        }
    }
}
