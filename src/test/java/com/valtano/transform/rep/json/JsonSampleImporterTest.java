package com.valtano.transform.rep.json;

import static com.valtano.transform.rep.xml.XmlSampleImporterTest.importSample;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A structure imported from a JSON sample, as the import wizard drives the importer */
class JsonSampleImporterTest
{
    @Test
    void jsonSampleMakesObjectsArraysAndOptionalMembers() throws Exception
    {
        String[] r = importSample("JsonSampleImporterTest", "jsonSample", "po.json",
            "{\"number\": 42, \"buyer\": \"A\", \"lines\": [{\"code\": \"x\"}, {\"code\": \"y\", \"note\": \"n\"}]}");
        assertTrue(r[0].contains("Overall severity: OK"), r[0]);
        // number a decimal, lines a repeating object, note (not in every line) optional
        assertEquals("JSON\npo 1..1 g1 t0 d0 e0\n number 1..1 g0 t22 d0 e0\n buyer 1..1 g0 t2 d0 e0\n"
            + " lines 0..-1 g1 t0 d0 e0\n  code 1..1 g0 t2 d0 e0\n  note 0..1 g0 t2 d0 e0\n", r[1]);

        r = importSample("JsonSampleImporterTest", "jsonSample", "bad.json", "{\"number\": 42,\n \"buyer\" 1}");
        assertTrue(r[0].contains("Error 1400"), r[0]);
        assertNull(r[1]);
    }
}
