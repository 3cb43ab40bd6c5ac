/*
 * Imports a JSON Schema that has a required property, a string array and a $ref to a definition,
 * then checks the two structures made and their trees.
 */
package com.valtano.transform.rep.json;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.rep.xml.XsdImporterTest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** JSON Schema import from the editor command line */
class JsonSchemaImporterTest
{
    @Test
    void schemaWithRefAndArray() throws Exception
    {
        Path f = Files.writeString(Files.createTempDirectory("js").resolve("person.json"),
            "{\"title\": \"person\", \"type\": \"object\", \"required\": [\"name\"], \"properties\": {"
            + "\"name\": {\"type\": \"string\"}, \"tags\": {\"type\": \"array\", \"items\": {\"type\": \"string\"}},"
            + "\"home\": {\"$ref\": \"#/definitions/Addr\"}},"
            + "\"definitions\": {\"Addr\": {\"type\": \"object\", \"properties\": {\"zip\": {\"type\": \"integer\"}}}}}");
        // The definition Addr becomes a structure of its own beside person, and the result lists
        // both file names in this order.
        assertEquals("[Addr.xml, person.xml]", XsdImporterTest.importFile("JsonSchemaImporterTest", "jsonSchema", f, "js"));
        // required name, array of strings, $ref to the definition's own structure
        assertEquals("person 1..1 g1 t0 d0 e0\n name 1..1 g0 t2 d0 e0\n tags 0..-1 g0 t2 d0 e0\n home 0..1 g1 t0 d0 e0 <Addr\n",
            XsdImporterTest.tree("/JsonSchemaImporterTest/Structures/js/person"));
        // Addr and zip are both 0..1 because nothing lists them as required.
        assertEquals("Addr 0..1 g1 t0 d0 e0\n zip 0..1 g0 t4 d0 e0\n", XsdImporterTest.tree("/JsonSchemaImporterTest/Structures/js/Addr"));
    }
}
