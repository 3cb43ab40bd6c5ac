/*
 * Creates input structure S and output structure T once for all tests. Tests then either build
 * small maps from S to T whose output leaves get single function expressions, or open a runtime to
 * inspect Builtin function nodes directly. Map tests run on IN, or on their own input, and compare
 * the end of the output. Every map shares project P and its two structures.
 */
package com.valtano.transform.func.functions;

import static com.valtano.transform.PlatformTests.edit;
import static com.valtano.transform.PlatformTests.runMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.FuncArgNode;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Builtin functions of the Builtin project, used in maps made and run through the command lines. */
class BuiltinFunctionsTest
{
    static final String P = "BuiltinFunctionsTest";

    /**
     * s is "abcdef", x is "2.456", n is absent, and the three e elements are "x", empty and "z".
     */
    static final String IN = "<o><s>abcdef</s><x>2.456</x><e>x</e><e></e><e>z</e></o>";

    /** Input S /o(s, x, n?, e*), output T /r(a, b, c, d, f, g, h, i), both XML */
    @BeforeAll
    static void structures()
    {
        for (String n : new String[] { "/o", "/o/s", "/o/x", "/o/n", "/o/e" })
            edit(P, "create", "-struct", "S", "-node", n);
        // With a minimum of 0, n may be left out, as it is in IN.
        edit(P, "propmod", "-struct", "S", "-node", "/o/n", "-prop", "occurMinTimes=0");
        // A maximum of -1 is set on e, and IN carries three e elements.
        edit(P, "propmod", "-struct", "S", "-node", "/o/e", "-prop", "occurMaxTimes=-1");
        edit(P, "create", "-struct", "S", "-rep", "XML");
        for (String n : new String[] { "/r", "/r/a", "/r/b", "/r/c", "/r/d", "/r/f", "/r/g", "/r/h", "/r/i" })
            edit(P, "create", "-struct", "T", "-node", n);
        edit(P, "create", "-struct", "T", "-rep", "XML");
    }

    /** A map from S to T whose output leaves (after /r/) get these values */
    static void map(String name, String... leafValues)
    {
        edit(P, "create", "-map", name);
        edit(P, "propmod", "-map", name, "-prop", "inputStruct=S");
        edit(P, "propmod", "-map", name, "-prop", "outputStruct=T");
        // leafValues is read in pairs of leaf name and expression, so its length must be even.
        for (int i = 0; i < leafValues.length; i += 2)
            edit(P, "propmod", "-map", name, "-node", "out$/r/" + leafValues[i], "-expr", "value=" + leafValues[i + 1]);
    }

    @Test
    void stringFunctionsTakeTheirPropertyArguments() throws Exception
    {
        // Substring with start 2 and length 3 gives "bcd", so start counts from 1. Right 2 gives
        // "ef". The text after "c" is "def" and the text before it is "ab". 2.456 formatted with
        // two decimals is "2.46".
        map("Str", "a", "Substring([start=\"2\",length=\"3\"],in$/o/s)", "b", "Left([length=\"2\"],in$/o/s)",
            "c", "Right([length=\"2\"],in$/o/s)", "d", "SubstringAfter([afterValue=\"c\"],in$/o/s)",
            "f", "SubstringBefore([beforeValue=\"c\"],in$/o/s)", "g", "FormatNumber([pattern=\"#,##0.00\"],in$/o/x)");
        String out = runMap(P, "Str", IN);
        assertTrue(out.endsWith("<r><a>bcd</a><b>ab</b><c>ef</c><d>def</d><f>ab</f><g>2.46</g></r>"), out);
    }

    @Test
    void agConcatLastPresentValueGivesTheLastValue() throws Exception
    {
        // The loop visits all three e elements and the last value, "z", is kept.
        map("Ag", "h", "AgConcatLastPresentValue(in$/o/e(SimpleLoop(in$/o/e)))");
        String out = runMap(P, "Ag", IN);
        assertTrue(out.endsWith("<r><h>z</h></r>"), out);
    }

    @Test
    void concatPutsTheJoinStringOnlyBetweenPresentValues() throws Exception
    {
        // In a, n is missing, so no "-" is added and only "abcdef" remains. In b both values are
        // present and are joined as "abcdef-2.456".
        map("Join", "a", "Concat([joinString=\"-\"],in$/o/n,in$/o/s)",
            "b", "Concat([joinString=\"-\"],in$/o/s,in$/o/x)");
        String out = runMap(P, "Join", IN);
        assertTrue(out.endsWith("<r><a>abcdef</a><b>abcdef-2.456</b></r>"), out);
    }

    @Test
    void aFunctionPastedInTheCallersCompositeIsOneEditOfIt() throws Exception
    {
        // The map has no expressions, so out$/r/a starts with an empty value expression.
        map("Paste");
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            MapNode m = (MapNode)rt.findMainNode("/" + P + "/Maps/Paste");
            m.uiValidate(0);
            // Trim is pasted onto the value expression of out$/r/a, with its edits gathered in the
            // composite. Exactly one edit must result.
            TreeActionComposite paste = new TreeActionComposite("paste", null);
            ((FuncTypeNode)rt.getType(NodeTypeNumbers.FUNC)).doPasteFuncOnEnclosing(m.findMapElem("out$/r/a"), null,
                ((RuntimeEngineInternal)rt).findFuncRelative("Trim"), paste, ElemNode.VALUE_EXPR);
            assertEquals(1, paste.getEdits().size(), paste.toString());
        }
        finally
        {
            rt.close();
        }
    }

    @Test
    void formatDateTimeTakesADateTimeAndGivesAString()
    {
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            // The return type and the type of the first argument are compared as raw type numbers.
            FuncNode f = ((RuntimeEngineInternal)rt).findFuncRelative("FormatDateTime");
            assertEquals(2, f.getReturnType());
            assertEquals(30, ((FuncArgNode)f.getChildAt(0)).getArgType());
        }
        finally
        {
            rt.close();
        }
    }

    @Test
    void isNullIsTrueForAMissingOrNilElement() throws Exception
    {
        // Three inputs are tried: n absent, n marked xsi:nil="true", and n holding "hi". Only the
        // last gives false.
        map("Null", "i", "IsNull(in$/o/n)");
        String out = runMap(P, "Null", IN);
        assertTrue(out.endsWith("<r><i>true</i></r>"), out);
        out = runMap(P, "Null",
            "<o xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><s/><x/><n xsi:nil=\"true\"/></o>");
        assertTrue(out.endsWith("<r><i>true</i></r>"), out);
        out = runMap(P, "Null", "<o><s/><x/><n>hi</n></o>");
        assertTrue(out.endsWith("<r><i>false</i></r>"), out);
    }
}
