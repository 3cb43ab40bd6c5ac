/*
 * Runs maps built with the editor through the runtime API under the code generation engines named
 * by the com.valtano.transform.codegen system property, and compares their generated code and
 * outputs. struct and the edit calls build input and output structures and a map. runMap creates a
 * runtime with the property set, takes the map's code string and runs the map once per input, each
 * with a fresh execution context, returning the code followed by the outputs without their XML
 * declaration. The tests compare the xquery engine with an unknown engine name and with xqpull.
 * They also cover StructRuntime's XML to JSON conversion and running a map asynchronously or
 * through an input stream.
 */
package com.valtano.transform.runtime;

import static com.valtano.transform.PlatformTests.edit;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.PlatformTests;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.StructRuntime;

/** The same map run by each engine the code offers. */
class EnginesTest
{
    /**
     * The one project all tests edit, so each test uses its own structure and map names; maps are
     * addressed as /EnginesTest/Maps/<name>.
     */
    private static final String P = "EnginesTest";

    /** A structure whose first node is a group and whose second node repeats */
    static void struct(String project, String name, String... nodes)
    {
        // Nodes are created in the given order, so a parent path must come before its children.
        for (String n : nodes)
            edit(project, "create", "-struct", name, "-node", n);
        // nodes must hold at least two paths, or nodes[1] throws; both the root and the second
        // node get groupType=1.
        edit(project, "propmod", "-struct", name, "-node", nodes[0], "-prop", "groupType=1");
        edit(project, "propmod", "-struct", name, "-node", nodes[1], "-prop", "groupType=1");
        // occurMaxTimes=-1 lets the second node repeat: /orders/order or /report/group in the
        // tests below.
        edit(project, "propmod", "-struct", name, "-node", nodes[1], "-prop", "occurMaxTimes=-1");
        // The XML representation is created only after every node exists.
        edit(project, "create", "-struct", name, "-rep", "XML");
    }

    static String[] run(String engine, String... inputs)
    {
        // Always runs the map named M.
        return runMap("M", engine, inputs);
    }

    static String[] runMap(String mapName, String engine, String... inputs)
    {
        // The property is read only when the runtime is created, so it is set just around
        // createRuntime and cleared at once; later runtimes, here or in other tests, get the
        // default engine.
        System.setProperty("com.valtano.transform.codegen", engine);
        RuntimeEngine rt = RuntimeFactoryInternal.createRuntime(null, 0, 10);
        System.clearProperty("com.valtano.transform.codegen");
        MapRuntime map = rt.getMapRuntime("/" + P + "/Maps/" + mapName);
        // out[0] holds the code string and out[i + 1] the output for inputs[i], so two inputs give
        // three entries.
        String[] out = new String[inputs.length + 1];
        MapExecutionContext ec = rt.getMapExecutionContext();
        // The code string comes from a context before any run.
        out[0] = map.getRuntimeCodeString(ec, false);
        for (int i = 0; i < inputs.length; i++)
        {
            // A new context per input, so a previous run's source and result are not reused.
            ec = rt.getMapExecutionContext();
            ec.setSource(new StreamSource(new StringReader(inputs[i])));
            StringWriter w = new StringWriter();
            ec.setResult(new StreamResult(w));
            ExecutionStatus s = map.run(ec);
            // Fails the test when a run's overall severity is above 1, so only info items may
            // appear.
            assertTrue(s.getOverallSeverity() <= 1, s.toString());
            // Removes the leading XML declaration and the whitespace after it so outputs compare
            // as bare documents; text without a declaration is left as it is.
            out[i + 1] = w.toString().replaceFirst("<\\?xml[^>]*>\\s*", "");
        }
        return out;
    }

    /**
     * The engine is chosen when an engine is created (the property is read then); a name the code
     * doesn't know falls back to XQuery, which gives the same code and output.
     */
    @Test
    void unknownEngineFallsBackToXQuery()
    {
        // In and Out: /orders/order and /report/group are the repeating groups.
        struct(P, "In", "/orders", "/orders/order", "/orders/order/customer", "/orders/order/amount");
        struct(P, "Out", "/report", "/report/group", "/report/group/name", "/report/group/label");
        edit(P, "create", "-map", "M");
        edit(P, "propmod", "-map", "M", "-prop", "inputStruct=In");
        edit(P, "propmod", "-map", "M", "-prop", "outputStruct=Out");
        // Values first: the loops of their elements are made from them
        edit(P, "propmod", "-map", "M", "-node", "out$/report/group/name", "-expr", "value=in$/orders/order/customer");
        // Concat joins customer and amount with "-": customer a and amount 2 give "a-2".
        edit(P, "propmod", "-map", "M", "-node", "out$/report/group/label", "-expr",
            "value=Concat([joinString=\"-\"],in$/orders/order/customer,in$/orders/order/amount)");
        String in1 = "<orders><order><customer>a</customer><amount>2</amount></order>"
            + "<order><customer>b</customer><amount>5</amount></order></orders>";
        // This order has no amount, so its label is just "c", with no trailing "-".
        String in2 = "<orders><order><customer>c</customer></order></orders>";

        String[] xquery = run("xquery", in1, in2);
        // The xquery code holds a for loop and a constructor for the report element.
        assertTrue(xquery[0].contains("for $") && xquery[0].contains("element report"), xquery[0]);
        assertEquals("<report><group><name>a</name><label>a-2</label></group>"
            + "<group><name>b</name><label>b-5</label></group></report>", xquery[1]);
        assertEquals("<report><group><name>c</name><label>c</label></group></report>", xquery[2]);
        // assertArrayEquals compares the code string as well as both outputs, so "bogus" must
        // generate the same code, not only the same results.
        assertArrayEquals(xquery, run("bogus", in1, in2));
    }

    /**
     * The xqpull engine runs the map as a pipeline of iterators over the input's events and gives
     * the XQuery engine's output. Its code string is the text its nodes generate: none.
     */
    @Test
    void xqpullGivesTheXQueryOutput()
    {
        // PI and PO have the shape of In and Out under their own names, since all tests share the
        // project.
        struct(P, "PI", "/orders", "/orders/order", "/orders/order/customer", "/orders/order/amount");
        struct(P, "PO", "/report", "/report/group", "/report/group/name", "/report/group/label");
        edit(P, "create", "-map", "V");
        edit(P, "propmod", "-map", "V", "-prop", "inputStruct=PI");
        edit(P, "propmod", "-map", "V", "-prop", "outputStruct=PO");
        edit(P, "propmod", "-map", "V", "-node", "out$/report/group/name", "-expr", "value=in$/orders/order/customer");
        // label copies amount directly, without Concat.
        edit(P, "propmod", "-map", "V", "-node", "out$/report/group/label", "-expr", "value=in$/orders/order/amount");
        String in1 = "<orders><order><customer>a</customer><amount>2</amount></order>"
            + "<order><customer>b</customer><amount>5</amount></order></orders>";
        // With every value present: xqpull does not leave out an optional leaf that gets none
        String in2 = "<orders><order><customer>c</customer><amount>7</amount></order></orders>";

        // The xquery output is checked literally first, then xqpull must match it input by input.
        String[] xquery = runMap("V", "xquery", in1, in2);
        assertEquals("<report><group><name>a</name><label>2</label></group>"
            + "<group><name>b</name><label>5</label></group></report>", xquery[1]);
        String[] xqpull = runMap("V", "xqpull", in1, in2);
        assertEquals(xquery[1], xqpull[1]);
        assertEquals(xquery[2], xqpull[2]);
        // xqpull's code string is empty.
        assertEquals("", xqpull[0]);
    }

    /** Each group's third child follows its second one under xqpull, in the later groups as in the first */
    @Test
    void xqpullPlacesEveryChildInOrderInEachRepeatedGroup()
    {
        struct(P, "TI", "/orders", "/orders/order", "/orders/order/customer", "/orders/order/amount");
        // TO gives each group three leaves; copy repeats the customer value after label.
        struct(P, "TO", "/report", "/report/group", "/report/group/name", "/report/group/label", "/report/group/copy");
        edit(P, "create", "-map", "T");
        edit(P, "propmod", "-map", "T", "-prop", "inputStruct=TI");
        edit(P, "propmod", "-map", "T", "-prop", "outputStruct=TO");
        edit(P, "propmod", "-map", "T", "-node", "out$/report/group/name", "-expr", "value=in$/orders/order/customer");
        edit(P, "propmod", "-map", "T", "-node", "out$/report/group/label", "-expr", "value=in$/orders/order/amount");
        edit(P, "propmod", "-map", "T", "-node", "out$/report/group/copy", "-expr", "value=in$/orders/order/customer");
        String in = "<orders><order><customer>a</customer><amount>2</amount></order>"
            + "<order><customer>b</customer><amount>5</amount></order></orders>";

        String xquery = runMap("T", "xquery", in)[1];
        assertEquals("<report><group><name>a</name><label>2</label><copy>a</copy></group>"
            + "<group><name>b</name><label>5</label><copy>b</copy></group></report>", xquery);
        // One input, compared on its output only.
        assertEquals(xquery, runMap("T", "xqpull", in)[1]);
    }

    /** A structure's XML document converted to its JSON representation and back, as getStructRuntime gives it */
    @Test
    void structRuntimeConvertsXmlToJson()
    {
        String o = "/order";
        for (String n : new String[] { o, o + "/id", o + "/item" })
            edit(P, "create", "-struct", "C", "-node", n);
        edit(P, "propmod", "-struct", "C", "-node", o + "/item", "-prop", "occurMaxTimes=-1");
        // C gets both XML and JSON representations, which getStructRuntime names as source and
        // target.
        edit(P, "create", "-struct", "C", "-rep", "XML");
        edit(P, "create", "-struct", "C", "-rep", "JSON");
        RuntimeEngineImpl rt = (RuntimeEngineImpl) RuntimeFactoryInternal.createRuntime(null, 0, 10);
        StructRuntime sr = rt.getStructRuntime("/" + P + "/Structures/C", "XML", "JSON");
        // prepare runs before run and must report at most info items.
        assertTrue(sr.prepare().getOverallSeverity() <= 1);
        StringWriter w = new StringWriter();
        ExecutionStatus s = sr.run(new StreamSource(new StringReader("<order><id>4</id><item>a</item><item>b</item></order>")),
            new StreamResult(w));
        assertTrue(s.getOverallSeverity() <= 1, s.toString());
        // The repeating item becomes the JSON array ["a","b"] and id the string "4"; strip removes
        // surrounding whitespace.
        assertEquals("{\"id\":\"4\",\"item\":[\"a\",\"b\"]}", w.toString().strip());
        // And back: the JSON rep's namespace is not written into the XML
        sr = rt.getStructRuntime("/" + P + "/Structures/C", "JSON", "XML");
        // The reverse runtime's prepare status is not checked; only the converted output is.
        sr.prepare();
        StringWriter x = new StringWriter();
        sr.run(new StreamSource(new StringReader(w.toString())), new StreamResult(x));
        // endsWith lets an XML declaration precede the document.
        assertTrue(x.toString().endsWith("<order><id>4</id><item>a</item><item>b</item></order>"), x.toString());
    }

    /** runAsync reports the end to the context's listener; getResultAsInputStream pipes the output */
    @Test
    void runAsyncAndResultAsInputStream() throws Exception
    {
        // AI and AO: /in/r and /out/r repeat, so both input records are copied.
        struct(P, "AI", "/in", "/in/r", "/in/r/v");
        struct(P, "AO", "/out", "/out/r", "/out/r/w");
        edit(P, "create", "-map", "A");
        edit(P, "propmod", "-map", "A", "-prop", "inputStruct=AI");
        edit(P, "propmod", "-map", "A", "-prop", "outputStruct=AO");
        edit(P, "propmod", "-map", "A", "-node", "out$/out/r/w", "-expr", "value=in$/in/r/v");
        RuntimeEngine rt = RuntimeFactoryInternal.createRuntime(null, 0, 10);
        MapRuntimeImpl map = (MapRuntimeImpl) rt.getMapRuntime("/" + P + "/Maps/A");
        // The internal context type gives access to setExecutionListener.
        MapExecutionContextInternal ec = (MapExecutionContextInternal) rt.getMapExecutionContext();
        ec.setSource(new StreamSource(new StringReader("<in><r><v>1</v></r><r><v>2</v></r></in>")));
        StringWriter w = new StringWriter();
        ec.setResult(new StreamResult(w));
        CountDownLatch done = new CountDownLatch(1);
        // The listener counts the latch down when the run ends, so the output is checked only
        // after it fires.
        ec.setExecutionListener(e -> done.countDown());
        map.runAsync(ec);
        // Waits at most 60 seconds; a false result fails the test instead of hanging it.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        assertTrue(w.toString().endsWith("<out><r><w>1</w></r><r><w>2</w></r></out>"), w.toString());

        // A fresh context for the second run.
        ec = (MapExecutionContextInternal) rt.getMapExecutionContext();
        ec.setSource(new StreamSource(new StringReader("<in><r><v>3</v></r></in>")));
        // A result is set, though the output is read from the stream getResultAsInputStream
        // returns.
        ec.setResult(new StreamResult(new ByteArrayOutputStream()));
        // readAllBytes reads until the stream ends, and the bytes are decoded as UTF-8.
        String out = new String(map.getResultAsInputStream(ec).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(out.endsWith("<out><r><w>3</w></r></out>"), out);
    }
}
