/*
 * Imports an OpenAPI 3 document with one GET path and two component schemas through the
 * jsonSwagger import type, then checks the files made and two of their trees.
 */
package com.valtano.transform.rep.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.xml.XsdImporterTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** OpenAPI 3 import from the editor command line, as jsonSwagger and as restAPIDefinitions */
class JsonSwaggerImporterTest
{
    /**
     * No path uses Err, and the only response is an array of Pet references;
     * RestAPIDefinitionsImporterTest reuses this text.
     */
    static final String OAS = "{\"openapi\": \"3.0.0\", \"info\": {\"title\": \"Pets\", \"version\": \"1\"}, \"paths\": {\"/pets\": {"
        + "\"get\": {\"operationId\": \"list\", \"responses\": {\"200\": {\"description\": \"ok\", \"content\": {\"application/json\":"
        + " {\"schema\": {\"type\": \"array\", \"items\": {\"$ref\": \"#/components/schemas/Pet\"}}}}}}}}},"
        + "\"components\": {\"schemas\": {\"Pet\": {\"type\": \"object\", \"properties\": {\"id\": {\"type\": \"integer\", \"format\": \"int64\"},"
        + " \"name\": {\"type\": \"string\"}}}, \"Err\": {\"type\": \"object\", \"properties\": {\"code\": {\"type\": \"integer\"}}}}}}";

    @Test
    void openApiDocumentGivesSchemaAndOperationStructures() throws Exception
    {
        Path f = Files.writeString(Files.createTempDirectory("oas").resolve("pets.json"), OAS);
        // Makes one structure per schema, Err included, plus list_200, named from the operationId
        // and the response status.
        assertEquals("[Err.xml, Pet.xml, list_200.xml]", XsdImporterTest.importFile("JsonSwaggerImporterTest", "jsonSwagger", f, "oas"));
        assertEquals("Pet 0..1 g1 t0 d0 e0\n id 0..1 g0 t13 d0 e0\n name 0..1 g0 t2 d0 e0\n",
            XsdImporterTest.tree("/JsonSwaggerImporterTest/Structures/oas/Pet"));
        // the response of the one path: an array of Pet
        assertEquals("list_200 0..-1 g1 t0 d0 e0 <Pet\n",
            XsdImporterTest.tree("/JsonSwaggerImporterTest/Structures/oas/list_200"));
    }
}
