// Stand-in for the maker's schema parser library (org.talend.transform.parser.oas), which can't be had; written from this project's callers.
package org.talend.transform.parser.oas;

import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.talend.transform.json.schema.JsonSchemaRefResolver;
import org.talend.transform.parser.ParserProgressMonitor;
import org.talend.transform.parser.json.schema.JsonSchemaParser;
import org.talend.transform.parser.model.ModelElement;
import org.talend.transform.parser.model.ModelElementStructure;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Builds the model of OpenAPI 3 and Swagger 2 documents (JSON): a structure for each object
 * schema of components/schemas (definitions), and for each operation one for its request body and
 * one per response with a schema, named operationId_request and operationId_code.
 */
public class OasParser extends JsonSchemaParser {

    private static final List<String> METHODS = List.of("get", "put", "post", "delete", "options", "head", "patch", "trace");

    public OasParser(JsonSchemaRefResolver resolver) {
        super(resolver);
    }

    public OasParserResult parse(OasParserParameters parms, ParserProgressMonitor pm) {
        for (URI uri : read(parms.getSources(), parms.getSourcesOrigin(), parms.getTargetFolderName(), pm)) {
            JsonNode doc = get(uri);
            boolean oas3 = doc.has("openapi");
            if (!oas3 && !doc.has("swagger")) {
                _warnings.add(uri + " is not an OpenAPI or Swagger document");
                continue;
            }
            (oas3 ? doc.path("components").path("schemas") : doc.path("definitions")).fieldNames().forEachRemaining(
                    k -> refType(oas3 ? ref(uri, "components", "schemas", k) : ref(uri, "definitions", k)));
            for (Iterator<Map.Entry<String, JsonNode>> paths = doc.path("paths").fields(); paths.hasNext();) {
                Map.Entry<String, JsonNode> path = paths.next();
                for (String method : METHODS) {
                    JsonNode op = path.getValue().path(method);
                    if (op.isObject()) {
                        operation(uri, op, op.path("operationId").asText(method + path.getKey()));
                    }
                }
            }
        }
        pm.done();
        return new OasParserResult(_folder, _warnings);
    }

    private void operation(URI uri, JsonNode op, String name) {
        JsonNode request = schema(op.path("requestBody"));
        for (JsonNode p : op.path("parameters")) {
            request = "body".equals(p.path("in").asText()) ? p.path("schema") : request;
        }
        structure(uri, name + "_request", request);
        op.path("responses").fields().forEachRemaining(r -> structure(uri, name + "_" + r.getKey(),
                r.getValue().has("schema") ? r.getValue().get("schema") : schema(r.getValue())));
    }

    /** The schema of the first media type of an OpenAPI 3 request body or response that has one. */
    private static JsonNode schema(JsonNode bodyOrResponse) {
        for (JsonNode media : bodyOrResponse.path("content")) {
            if (media.has("schema")) {
                return media.get("schema");
            }
        }
        return null;
    }

    private void structure(URI uri, String name, JsonNode schema) {
        if (schema != null && !schema.isMissingNode()) {
            ModelElement e = element(name, uri, schema, true);
            _folder.addStructure(new ModelElementStructure(e.getName().getLocalPart(), e));
        }
    }
}
