/*
 * A map is built by ExporterAvroTest.makeMap, and test cases are attached to its output element,
 * each with input values and expected output values. A run needs the test case,
 * setTestCaseInput(true) and a result set on a map execution context, in that order, before the
 * map runs. tc.verifyResults then compares the actual values with the expected ones. The tests
 * cover a passing and a failing case, a test case saved and read again, and attribute inputs under
 * nested elements; verify wraps that run-then-verify sequence.
 */
package com.valtano.transform.testsuite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.exporting.ExporterAvroTest;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import java.io.StringWriter;

import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

/** Test cases on a map's output: the map runs on the test case's input values, the outputs are verified */
class TestCaseNodeTest
{
    @Test
    void passingAndFailingTestCase() throws Exception
    {
        String p = "TestCaseNodeTest";
        AppRuntimeImpl rt = ExporterAvroTest.makeMap(p, "XML");
        MapNode m = (MapNode)rt.findMainNode("/" + p + "/Maps/M");
        // po is the output root and number its first child, the value the test cases check.
        MapElemNode po = m.getOutputMapElem(), number = (MapElemNode)po.getChildAt(0);
        MapRuntime map = ((RuntimeEngine)rt).getMapRuntime("/" + p + "/Maps/M");
        String[] results = new String[2];
        // Two test cases on the same input 7: the first expects "7" and passes, the second expects
        // "8" and fails with Expected 8, Actual 7.
        for (int i = 0; i < 2; i++)
        {
            TestCaseNode tc = po.createTestCase(null, null, null);
            tc.addValue((MapElemNode)m.getInputMapElem().getChildAt(0), TestCaseNode.INPUT, "7", null);
            // The root is added as an output with no value, which the actual values list as "(no
            // value)".
            tc.addValue(po, !TestCaseNode.INPUT, null, null);
            tc.addValue(number, !TestCaseNode.INPUT, i == 0 ? "7" : "8", null);
            // A new execution context for each run, so the second test case doesn't run with the
            // first's settings.
            MapExecutionContextInternal ec = (MapExecutionContextInternal)((RuntimeEngine)rt).getMapExecutionContext();
            ec.setTestCase(tc);
            ec.setTestCaseInput(true);
            // The written output is not checked; the actual values are read from the test case.
            ec.setResult(new StreamResult(new StringWriter()));
            map.run(ec);
            results[i] = tc.getName() + " " + tc.getActualValues() + " " + tc.verifyResults().toString().trim();
        }
        // Results are kept as strings so the runtime can be closed before the assertions.
        rt.close();
        assertEquals("Test 1 [out$/po - (no value), out$/po/number - 7] Overall severity: OK", results[0]);
        assertEquals("Test 2 [out$/po - (no value), out$/po/number - 7] Overall severity: Error\nError 900: Expected: 8 Actual: 7\n"
            + "  Node: out$/po/number", results[1]);
    }

    @Test
    void savedTestCaseIsReadAgain() throws Exception
    {
        String p = "TestCaseNodeTestSaved";
        AppRuntimeImpl rt = ExporterAvroTest.makeMap(p, "XML");
        MapNode m = (MapNode)rt.findMainNode("/" + p + "/Maps/M");
        MapElemNode po = m.getOutputMapElem(), order = m.getInputMapElem();
        TestCaseNode tc = po.createTestCase(null, null, null);
        // Two input values on order's first two children; number is expected to be "9".
        tc.addValue((MapElemNode)order.getChildAt(0), TestCaseNode.INPUT, "9", null);
        tc.addValue((MapElemNode)order.getChildAt(1), TestCaseNode.INPUT, "x", null);
        tc.addValue(po, !TestCaseNode.INPUT, null, null);
        tc.addValue((MapElemNode)po.getChildAt(0), !TestCaseNode.INPUT, "9", null);
        m.doSave(0);
        rt.close();

        // A fresh runtime reads the map with its test case from the file
        rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        m = (MapNode)rt.findMainNode("/" + p + "/Maps/M");
        tc = (TestCaseNode)m.getOutputMapElem().getTestCaseRoot().getChildAt(0);
        String ok = verify(rt, "/" + p + "/Maps/M", tc);
        ((TestCaseValueNode)tc.getValueHeader(!TestCaseNode.INPUT).getChildAt(1)).setValue("8");
        String wrong = verify(rt, "/" + p + "/Maps/M", tc);
        rt.close();
        assertEquals("Overall severity: OK", ok);
        assertEquals("Overall severity: Error\nError 900: Expected: 8 Actual: 9\n  Node: out$/po/number", wrong);
        // Run on plain input, without a test case, the reloaded map still copies id into number.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<po><number>42</number></po>",
            PlatformTests.runMap(p, "/" + p + "/Maps/M", "<order><id>42</id></order>").trim());
    }

    @Test
    void inputAttributesGoOnlyToTheirElementNotToTheEnclosingOnesStartedForIt() throws Exception
    {
        // order and item both have an attribute id; the test case gives item a value and an id only
        String p = "TestCaseNodeTestAttr", o = "-action create -struct S -node /order";
        PlatformTests.editLines(p, o, o + "/Attributes", o + "/Attributes/id", o + "/item", o + "/item/Attributes",
            o + "/item/Attributes/id", "-action create -struct S -rep XML", "-action create -struct T -node /po",
            "-action create -struct T -node /po/number", "-action create -struct T -node /po/code",
            "-action create -struct T -rep XML");
        for (String a : new String[] { "/order/Attributes", "/order/item/Attributes" })
            PlatformTests.editLines(p, "-action propmod -struct S -node " + a + " -prop visible=false",
                "-action propmod -struct S -node " + a + " -prop groupType=3",
                "-action propmod -struct S -node " + a + "/id -prop elemType=1");
        // number takes order's id and code takes item's id, so each attribute's value can be told
        // apart in the output.
        PlatformTests.mapLines(p, "M", "-node out$/po/number -expr value=in$/order/Attributes/id",
            "-node out$/po/code -expr value=in$/order/item/Attributes/id");
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        MapNode m = (MapNode)rt.findMainNode("/" + p + "/Maps/M");
        TestCaseNode tc = m.getOutputMapElem().createTestCase(null, null, null);
        // item and its own id get values; order's id gets none.
        tc.addValue(m.findMapElem("in$/order/item"), TestCaseNode.INPUT, "x", null);
        tc.addValue(m.findMapElem("in$/order/item/Attributes/id"), TestCaseNode.INPUT, "5", null);
        tc.addValue(m.getOutputMapElem(), !TestCaseNode.INPUT, null, null);
        // The verification result is ignored here; only the actual values are checked.
        verify(rt, "/" + p + "/Maps/M", tc);
        rt.close();
        // Only code has a value: the 5 given to item's id did not also reach order's id, even
        // though order is started as item's enclosing element.
        assertEquals("[out$/po - (no value), out$/po/code - 5]", tc.getActualValues().toString());
    }

    /** Runs the test case's map on its input values and verifies the outputs */
    private static String verify(AppRuntimeImpl rt, String map, TestCaseNode tc) throws Exception
    {
        MapExecutionContextInternal ec = (MapExecutionContextInternal)((RuntimeEngine)rt).getMapExecutionContext();
        ec.setTestCase(tc);
        ec.setTestCaseInput(true);
        ec.setResult(new StreamResult(new StringWriter()));
        ((RuntimeEngine)rt).getMapRuntime(map).run(ec);
        return tc.verifyResults().toString().trim();
    }
}
