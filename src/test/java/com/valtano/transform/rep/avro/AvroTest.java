/*
 * Imports an Avro schema file through the editor command line once for the class, checks the
 * element tree it produces, and runs two maps on that structure. One map reads an Avro container
 * file into JSON, the other writes XML records into an Avro container file. importSchema also
 * parses the schema with Avro's parser into _schema, so the test can build the input file with
 * Avro's generic writer and read the output with Avro's generic reader. All files go in the
 * temporary directory _dir. Both tests rely on the project and the avro/t/Order structure that
 * importSchema creates.
 */
package com.valtano.transform.rep.avro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseNode;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An Avro schema imported from the editor command line; Avro container files read and written by maps on it */
class AvroTest
{
    static final String P = "AvroTest";

    /**
     * Written with single quotes, which importSchema turns into double quotes before saving the
     * .avsc file. It holds record Order in namespace t with a long, a nested record, an array of
     * strings, a union of null and string, and an enum of two symbols.
     */
    static final String AVSC = "{'type':'record','name':'Order','namespace':'t','fields':[{'name':'id','type':'long'},"
        + "{'name':'customer','type':{'type':'record','name':'Customer','fields':[{'name':'name','type':'string'},"
        + "{'name':'city','type':'string'}]}},{'name':'items','type':{'type':'array','items':'string'}},"
        + "{'name':'note','type':['null','string'],'default':null},"
        + "{'name':'status','type':{'type':'enum','name':'Status','symbols':['NEW','SHIPPED']}}]}";

    /** The two records of the tests, as Avro prints them */
    static final String RECORDS = "[{\"id\": 41, \"customer\": {\"name\": \"N1\", \"city\": \"C1\"}, \"items\": [\"a1\", \"b1\"], "
        + "\"note\": \"hi\", \"status\": \"NEW\"}, {\"id\": 42, \"customer\": {\"name\": \"N2\", \"city\": \"C2\"}, "
        + "\"items\": [\"a2\"], \"note\": null, \"status\": \"SHIPPED\"}]";

    /**
     * Temporary directory made in importSchema and shared by both tests for the schema, input and
     * output files.
     */
    static Path _dir;

    /**
     * Parsed from the same file the editor imports, so the records the test writes match the
     * imported structure.
     */
    static Schema _schema;

    /**
     * Runs one command line. When the exit status is not 0 it fails the test, printing the
     * command, its output and its errors.
     */
    static PlatformTests.Run run(String... args)
    {
        PlatformTests.Run r = PlatformTests.run(args);
        assertEquals(0, r._status, String.join(" ", args) + "\n" + r._out + r._err);
        return r;
    }

    /**
     * Puts -editor -action propmod -project P before the given options.
     */
    static void propmod(String... args)
    {
        String[] a = new String[args.length + 5];
        System.arraycopy(new String[] { "-editor", "-action", "propmod", "-project", P }, 0, a, 0, 5);
        System.arraycopy(args, 0, a, 5, args.length);
        run(a);
    }

    @BeforeAll
    static void importSchema() throws Exception
    {
        _dir = Files.createTempDirectory("avro");
        Path avsc = Files.writeString(_dir.resolve("order.avsc"), AVSC.replace('\'', '"'));
        _schema = new Schema.Parser().parse(avsc.toFile());
        // The project is created before the import. The import places the structure under the
        // import path avro plus the schema namespace t, which gives avro/t/Order.
        run("-editor", "-action", "create", "-project", P);
        run("-editor", "-currentproject", P, "-action", "import", "-importtype", "avroSchema", "-infile", avsc.toString(),
            "-importpath", "avro");
    }

    /**
     * Prints one line per element, depth first, each child indented one space more than its
     * parent. A line holds the name, the occurs range min..max, then the group, data and element
     * type numbers, with " null" for a nullable element. The cast requires every node of the tree
     * to be a RuntimeElemNode.
     */
    static String tree(BaseNode n, String indent)
    {
        RuntimeElemNode e = (RuntimeElemNode)n;
        StringBuilder sb = new StringBuilder(indent).append(e.getName()).append(' ').append(e.getOccurMinTimes())
            .append("..").append(e.getOccurMaxTimes()).append(" g").append(e.getGroupType()).append(" t")
            .append(e.getDataType()).append(" e").append(e.getElemType()).append(e.isNullable() ? " null" : "").append('\n');
        for (int i = 0; i < n.getChildCount(); i++)
            sb.append(tree(n.getChildAt(i), indent + " "));
        return sb.toString();
    }

    @Test
    void avscImportMakesTheTreeAndBadJsonIsReported() throws Exception
    {
        // A new runtime reads what the editor import saved.
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            StructNode s = (StructNode)rt.findMainNode("/" + P + "/Structures/avro/t/Order");
            // record, nested record, array, union with null, enum (its symbols as code values)
            assertEquals("Order 0..1 g1 t0 e0\n id 1..1 g0 t13 e0\n customer 1..1 g1 t0 e0\n  name 1..1 g0 t2 e0\n"
                + "  city 1..1 g0 t2 e0\n items 0..-1 g0 t2 e0\n note 0..1 g0 t2 e0 null\n status 1..1 g0 t2 e0\n"
                + "  NEW 1..1 g0 t2 e5\n  SHIPPED 1..1 g0 t2 e5\n", tree(s.getRootElem(), ""));
            assertEquals(179, s.getDefaultRep().getTypeNumber());
        }
        finally
        {
            rt.close();
        }

        // A truncated JSON document that the schema parser cannot finish.
        Path bad = Files.writeString(_dir.resolve("bad.avsc"), "{\"type\":\"record\",");
        // Called without run, which would fail on a non-zero status; here only the error output is
        // checked for the import error and the parser's message.
        PlatformTests.Run r = PlatformTests.run("-editor", "-currentproject", P, "-action", "import", "-importtype",
            "avroSchema", "-infile", bad.toString(), "-importpath", "bad");
        assertTrue(r._err.contains("The import had errors") && r._err.contains("SchemaParseException")
            && r._err.contains("Unexpected end-of-input"), r._err);
    }

    @Test
    void mapsReadAndWriteAvroContainerFiles() throws Exception
    {
        // Avro to JSON: two records of a container file written by Avro's own writer
        try (DataFileWriter<GenericRecord> w = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(_schema)))
        {
            w.create(_schema, _dir.resolve("in.avro").toFile());
            for (int i = 1; i <= 2; i++)
            {
                // The nested record needs its own schema, taken from the customer field.
                GenericRecord c = new GenericData.Record(_schema.getField("customer").schema());
                c.put("name", "N" + i);
                c.put("city", "C" + i);
                GenericRecord o = new GenericData.Record(_schema);
                // 40L + i gives the long ids 41 and 42.
                o.put("id", 40L + i);
                o.put("customer", c);
                o.put("items", i == 1 ? List.of("a1", "b1") : List.of("a2"));
                o.put("note", i == 1 ? "hi" : null);
                // An enum value must be an EnumSymbol of the status field's schema.
                o.put("status", new GenericData.EnumSymbol(_schema.getField("status").schema(), i == 1 ? "NEW" : "SHIPPED"));
                w.append(o);
            }
        }
        run("-editor", "-action", "create", "-project", P, "-map", "A2J");
        propmod("-map", "A2J", "-prop", "inputStruct=avro/t/Order");
        propmod("-map", "A2J", "-prop", "outputStruct=avro/t/Order");
        // Only the output representation changes, so the same structure is written as JSON.
        propmod("-map", "A2J", "-prop", "outputRep=JSON");
        // Each field is copied by a value expression from the same path in the input.
        for (String f : new String[] { "id", "customer/name", "customer/city", "items", "note", "status" })
            propmod("-map", "A2J", "-node", "out$/Order/" + f, "-expr", "value=in$/Order/" + f);
        run("-runtime", "-map", "/" + P + "/Maps/A2J", "-infile", _dir + "/in.avro", "-outfile", _dir + "/out.json");
        // The two JSON records are written back to back with no separator. The second has no note
        // key because its note is null.
        assertEquals("{\"id\":41,\"customer\":{\"name\":\"N1\",\"city\":\"C1\"},\"items\":[\"a1\",\"b1\"],\"note\":\"hi\","
            + "\"status\":\"NEW\"}{\"id\":42,\"customer\":{\"name\":\"N2\",\"city\":\"C2\"},\"items\":[\"a2\"],"
            + "\"status\":\"SHIPPED\"}", Files.readString(_dir.resolve("out.json")).strip());

        // XML to Avro: the records of an XML document, read back with Avro's own reader
        for (String n : new String[] { "/Orders", "/Orders/Order", "/Orders/Order/id", "/Orders/Order/name",
            "/Orders/Order/city", "/Orders/Order/item", "/Orders/Order/note", "/Orders/Order/status" })
            run("-editor", "-action", "create", "-project", P, "-struct", "X", "-node", n);
        run("-editor", "-action", "create", "-project", P, "-struct", "X", "-rep", "XML");
        // Order and item repeat, so one XML document can hold several orders, each with several
        // items.
        propmod("-struct", "X", "-node", "/Orders/Order", "-prop", "occurMaxTimes=-1");
        propmod("-struct", "X", "-node", "/Orders/Order/item", "-prop", "occurMaxTimes=-1");
        run("-editor", "-action", "create", "-project", P, "-map", "X2A");
        propmod("-map", "X2A", "-prop", "inputStruct=X");
        propmod("-map", "X2A", "-prop", "outputStruct=avro/t/Order");
        // One Avro record is written for each Order of the input.
        propmod("-map", "X2A", "-node", "out$/Order", "-expr", "loop=SimpleLoop(in$/Orders/Order)");
        // Each pair is "output path:input path", split on the colon.
        for (String f : new String[] { "id:id", "customer/name:name", "customer/city:city", "items:item", "note:note",
            "status:status" })
            propmod("-map", "X2A", "-node", "out$/Order/" + f.split(":")[0], "-expr",
                "value=in$/Orders/Order/" + f.split(":")[1]);
        // The second Order has no note element, which must come out as null in the note union.
        Files.writeString(_dir.resolve("in.xml"), "<Orders><Order><id>41</id><name>N1</name><city>C1</city><item>a1</item>"
            + "<item>b1</item><note>hi</note><status>NEW</status></Order><Order><id>42</id><name>N2</name><city>C2</city>"
            + "<item>a2</item><status>SHIPPED</status></Order></Orders>");
        run("-runtime", "-map", "/" + P + "/Maps/X2A", "-infile", _dir + "/in.xml", "-outfile", _dir + "/out.avro");
        List<GenericRecord> read = new ArrayList<>();
        // A GenericDatumReader made without a schema uses the schema from the file's header.
        try (DataFileStream<GenericRecord> in = new DataFileStream<>(new FileInputStream(_dir.resolve("out.avro").toFile()),
            new GenericDatumReader<>()))
        {
            in.forEach(read::add);
        }
        // The records read back must print exactly as RECORDS, the same values the first part
        // wrote into in.avro.
        assertEquals(RECORDS, read.toString());
    }
}
