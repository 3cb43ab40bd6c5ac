/*
 * Builds a MapS structure with the Map rep and an XML structure, maps each way, and runs an order
 * of nested Map and List values to XML and back. A second test runs XML input against a structure
 * whose root holds shape and shapeSquare. Each test creates its own runtime and closes it in
 * finally.
 */
package com.valtano.transform.rep.map;

import static com.valtano.transform.rep.csv.CsvRepTest.editor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.talend.transform.runtime.api.MapExecutionContext;

/** Java Map values read and written by maps, through the runtime API. */
class MapRepTest
{
    private static final String P = "MapRepTest";

    @Test
    void mapOfValuesWithANestedListToXmlAndBack()
    {
        // Both maps loop the roots as well as the items: ToXml makes a po per order, ToMap makes
        // an order per po, and the result read back is a list holding one map.
        editor(P, "-action create -struct MapS -node /order", "-action propmod -struct MapS -node /order -prop groupType=1",
            "-action create -struct MapS -node /order/id", "-action create -struct MapS -node /order/item",
            "-action propmod -struct MapS -node /order/item -prop occurMaxTimes=-1",
            "-action propmod -struct MapS -node /order/item -prop groupType=1",
            "-action create -struct MapS -node /order/item/name", "-action create -struct MapS -node /order/item/qty",
            "-action create -struct MapS -rep Map",
            "-action create -struct XmlS -node /po", "-action create -struct XmlS -node /po/number",
            "-action create -struct XmlS -node /po/line", "-action propmod -struct XmlS -node /po/line -prop occurMaxTimes=-1",
            "-action create -struct XmlS -node /po/line/name", "-action create -struct XmlS -node /po/line/qty",
            "-action create -struct XmlS -rep XML",
            "-action create -map ToXml", "-action propmod -map ToXml -prop inputStruct=MapS",
            "-action propmod -map ToXml -prop outputStruct=XmlS",
            "-action propmod -map ToXml -node out$/po/number -expr value=in$/order/id",
            "-action propmod -map ToXml -node out$/po/line -expr loop=SimpleLoop(in$/order/item)",
            "-action propmod -map ToXml -node out$/po/line/name -expr value=in$/order/item/name",
            "-action propmod -map ToXml -node out$/po/line/qty -expr value=in$/order/item/qty",
            "-action propmod -map ToXml -node out$/po -expr loop=SimpleLoop(in$/order)",
            "-action create -map ToMap", "-action propmod -map ToMap -prop inputStruct=XmlS",
            "-action propmod -map ToMap -prop outputStruct=MapS",
            "-action propmod -map ToMap -node out$/order/id -expr value=in$/po/number",
            "-action propmod -map ToMap -node out$/order/item -expr loop=SimpleLoop(in$/po/line)",
            "-action propmod -map ToMap -node out$/order/item/name -expr value=in$/po/line/name",
            "-action propmod -map ToMap -node out$/order/item/qty -expr value=in$/po/line/qty",
            "-action propmod -map ToMap -node out$/order -expr loop=SimpleLoop(in$/po)");

        // The runtime is created as in JavaRepTest and closed in finally even if an assertion
        // fails.
        RuntimeEngineInternal rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        try
        {
            // id is the Integer 42 while each qty is a string. Map.of keeps no key order, yet the
            // XML must put number before line, following XmlS.
            Map<String, Object> order = Map.of("id", 42, "item",
                List.of(Map.of("name", "a", "qty", "1"), Map.of("name", "b", "qty", "2")));
            MapExecutionContext ec = rt.getMapExecutionContext();
            ec.setSource(new JavaObjectSource(order));
            StringWriter xml = new StringWriter();
            ec.setResult(new StreamResult(xml));
            assertEquals(1, rt.getMapRuntime("/" + P + "/Maps/ToXml").run(ec).getOverallSeverity());
            // Items come out under po in list order.
            assertTrue(xml.toString().endsWith("<po><number>42</number><line><name>a</name><qty>1</qty></line>"
                + "<line><name>b</name><qty>2</qty></line></po>"), xml.toString());

            ec = rt.getMapExecutionContext();
            ec.setSource(new StreamSource(new StringReader(xml.toString())));
            JavaObjectResult back = new JavaObjectResult();
            ec.setResult(back);
            assertEquals(1, rt.getMapRuntime("/" + P + "/Maps/ToMap").run(ec).getOverallSeverity());
            // List and Map equality compare contents, so key order does not matter. id comes back
            // as the string "42" though it went in as an Integer.
            assertEquals(List.of(Map.of("id", "42", "item", List.of(Map.of("name", "a", "qty", "1"),
                Map.of("name", "b", "qty", "2")))), back.getObject());
        }
        finally
        {
            rt.close();
        }
    }

    @Test
    void choiceOfElementsWithAnXsiTypeAttributeButNoInheritance()
    {
        // /in gets groupType=2 and holds shape and a childless shapeSquare. shape's xsi:type node
        // gets elemType=1, as JsonMapTest gives its id attribute.
        editor(P, "-action create -struct Shapes -node /in", "-action propmod -struct Shapes -node /in -prop groupType=2",
            "-action create -struct Shapes -node /in/shape", "-action create -struct Shapes -node /in/shape/xsi:type",
            "-action propmod -struct Shapes -node /in/shape/xsi:type -prop elemType=1",
            "-action create -struct Shapes -node /in/shape/r", "-action create -struct Shapes -node /in/shapeSquare",
            "-action create -struct Shapes -rep XML", "-action create -struct R -node /out",
            "-action create -struct R -node /out/v", "-action create -struct R -rep XML", "-action create -map Shape",
            "-action propmod -map Shape -prop inputStruct=Shapes", "-action propmod -map Shape -prop outputStruct=R",
            "-action propmod -map Shape -node out$/out/v -expr value=in$/in/shape/r");

        RuntimeEngineInternal rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        try
        {
            MapExecutionContext ec = rt.getMapExecutionContext();
            // The input holds only shape, with neither an xsi:type attribute nor a shapeSquare.
            ec.setSource(new StreamSource(new StringReader("<in><shape><r>3</r></shape></in>")));
            StringWriter xml = new StringWriter();
            ec.setResult(new StreamResult(xml));
            // Even so, the run must reach severity 1 and copy shape's r into out/v.
            assertEquals(1, rt.getMapRuntime("/" + P + "/Maps/Shape").run(ec).getOverallSeverity());
            assertTrue(xml.toString().endsWith("<out><v>3</v></out>"), xml.toString());
        }
        finally
        {
            rt.close();
        }
    }
}
