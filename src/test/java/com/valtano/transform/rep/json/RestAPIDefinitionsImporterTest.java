/*
 * Imports the same OpenAPI document under the restAPIDefinitions import type and expects the same
 * three structure files.
 */
package com.valtano.transform.rep.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.xml.XsdImporterTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** OpenAPI 3 import as REST API definitions from the editor command line */
class RestAPIDefinitionsImporterTest
{
    @Test
    void openApiDocumentGivesStructures() throws Exception
    {
        // Reusing OAS checks both import types against one document.
        Path f = Files.writeString(Files.createTempDirectory("rest").resolve("pets.json"), JsonSwaggerImporterTest.OAS);
        assertEquals("[Err.xml, Pet.xml, list_200.xml]",
            XsdImporterTest.importFile("RestAPIDefinitionsImporterTest", "restAPIDefinitions", f, "rest"));
    }
}
