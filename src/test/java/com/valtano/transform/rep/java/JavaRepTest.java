/*
 * Builds a bean structure over JavaRepOrder and JavaRepItem with the Java rep, plus an XML
 * structure, and maps between them in each direction. The first run must fail until the enabling
 * system property is set. After that the order goes to XML and the XML goes back to a bean. Once
 * the runtime is not runtime-only, the order's own XML form, read from a string and from a file,
 * must give the same XML. The property is cleared and the runtime closed whatever the outcome.
 */
package com.valtano.transform.rep.java;

import static com.valtano.transform.rep.csv.CsvRepTest.editor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.JavaObjectResult;
import org.talend.transform.runtime.api.JavaObjectSource;
import org.talend.transform.runtime.api.MapExecutionContext;

/** Java beans read and written by maps, through the runtime API; elements are named as XStream names them. */
class JavaRepTest
{
    private static final String P = "JavaRepTest";

    /**
     * This is a JVM-wide system property: it is set midway through the test and cleared in finally
     * so later tests in the same JVM do not see it.
     */
    private static final String ENABLE = "org.talend.transform.enable.java.rep";

    private static final String O = "/" + JavaRepOrder.class.getName(), I = O + "/items/" + JavaRepItem.class.getName();

    @Test
    void beansToXmlAndBackOnlyWhenEnabled() throws Exception
    {
        // Items repeat under items as po/line repeats in XmlS, and the SimpleLoop expressions pair
        // each item with one line in both directions.
        editor(P, "-action create -struct BeanS -node " + O, "-action create -struct BeanS -node " + O + "/id",
            "-action create -struct BeanS -node " + O + "/items", "-action create -struct BeanS -node " + I,
            "-action propmod -struct BeanS -node " + I + " -prop occurMaxTimes=-1",
            "-action create -struct BeanS -node " + I + "/name", "-action create -struct BeanS -node " + I + "/qty",
            "-action create -struct BeanS -rep Java",
            "-action create -struct XmlS -node /po", "-action create -struct XmlS -node /po/number",
            "-action create -struct XmlS -node /po/line", "-action propmod -struct XmlS -node /po/line -prop occurMaxTimes=-1",
            "-action create -struct XmlS -node /po/line/name", "-action create -struct XmlS -node /po/line/qty",
            "-action create -struct XmlS -rep XML",
            "-action create -map ToXml", "-action propmod -map ToXml -prop inputStruct=BeanS",
            "-action propmod -map ToXml -prop outputStruct=XmlS",
            "-action propmod -map ToXml -node out$/po/number -expr value=in$" + O + "/id",
            "-action propmod -map ToXml -node out$/po/line -expr loop=SimpleLoop(in$" + I + ")",
            "-action propmod -map ToXml -node out$/po/line/name -expr value=in$" + I + "/name",
            "-action propmod -map ToXml -node out$/po/line/qty -expr value=in$" + I + "/qty",
            "-action create -map ToBean", "-action propmod -map ToBean -prop inputStruct=XmlS",
            "-action propmod -map ToBean -prop outputStruct=BeanS",
            "-action propmod -map ToBean -node out$" + O + "/id -expr value=in$/po/number",
            "-action propmod -map ToBean -node out$" + I + " -expr loop=SimpleLoop(in$/po/line)",
            "-action propmod -map ToBean -node out$" + I + "/name -expr value=in$/po/line/name",
            "-action propmod -map ToBean -node out$" + I + "/qty -expr value=in$/po/line/qty");

        JavaRepOrder order = new JavaRepOrder();
        order.setId("42");
        order.setItems(new ArrayList<>(List.of(new JavaRepItem("a", 1), new JavaRepItem("b", 2))));
        RuntimeEngineInternal rt = (RuntimeEngineInternal)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        try
        {
            // Without the system property the rep refuses to run
            MapExecutionContext off = rt.getMapExecutionContext();
            off.setSource(new JavaObjectSource(order));
            off.setResult(new StreamResult(new StringWriter()));
            // The same order is sent while the property is unset, and the run must throw exactly
            // this message.
            assertEquals("This operation is not supported by the Java representation", assertThrows(RuntimeException.class,
                () -> rt.getMapRuntime("/" + P + "/Maps/ToXml").run(off)).getMessage());

            System.setProperty(ENABLE, "true");
            MapExecutionContext ec = rt.getMapExecutionContext();
            ec.setSource(new JavaObjectSource(order));
            StringWriter xml = new StringWriter();
            ec.setResult(new StreamResult(xml));
            assertEquals(1, rt.getMapRuntime("/" + P + "/Maps/ToXml").run(ec).getOverallSeverity());
            assertTrue(xml.toString().endsWith("<po><number>42</number><line><name>a</name><qty>1</qty></line>"
                + "<line><name>b</name><qty>2</qty></line></po>"), xml.toString());

            // The XML just written becomes the source, and a JavaObjectResult collects the bean
            // that ToBean builds.
            ec = rt.getMapExecutionContext();
            ec.setSource(new StreamSource(new StringReader(xml.toString())));
            JavaObjectResult back = new JavaObjectResult();
            ec.setResult(back);
            assertEquals(1, rt.getMapRuntime("/" + P + "/Maps/ToBean").run(ec).getOverallSeverity());
            JavaRepOrder o = (JavaRepOrder)back.getObject();
            // Joining the id with each item's name and quantity lets one comparison check both
            // items, their order and the int qty restored from text.
            assertEquals("42 a1 b2", o.getId() + " " + o.getItems().get(0).getName() + o.getItems().get(0).getQty()
                + " " + o.getItems().get(1).getName() + o.getItems().get(1).getQty());

            // At design time the source may be the bean as XStream XML, read with the bean's own types
            ((AppRuntimeImpl)rt).setRuntimeOnly(false);
            StringWriter bean = new StringWriter();
            // Writes the order as XML text through JavaRepNode.objectToStream; that text is the
            // source for the next two runs.
            JavaRepNode.objectToStream(order, bean, false);
            ec = rt.getMapExecutionContext();
            ec.setSource(new StreamSource(new StringReader(bean.toString())));
            StringWriter again = new StringWriter();
            ec.setResult(new StreamResult(again));
            assertEquals(1, rt.getMapRuntime("/" + P + "/Maps/ToXml").run(ec).getOverallSeverity());
            // The XML must match the run that started from the object itself.
            assertEquals(xml.toString(), again.toString());
            // or a file, as the editor command line's runMap gives it
            File file = File.createTempFile("bean", ".xml");
            // The file is removed when the JVM exits, not when the test ends.
            file.deleteOnExit();
            Files.writeString(file.toPath(), bean.toString());
            ec = rt.getMapExecutionContext();
            ec.setSource(new StreamSource(file));
            ec.setResult(new StreamResult(again = new StringWriter()));
            assertEquals(1, rt.getMapRuntime("/" + P + "/Maps/ToXml").run(ec).getOverallSeverity());
            // The same bean text, read from a file, must again give identical XML.
            assertEquals(xml.toString(), again.toString());
        }
        finally
        {
            System.clearProperty(ENABLE);
            // Runs after the property is cleared; both steps happen even when an assertion fails.
            rt.close();
        }
    }
}
