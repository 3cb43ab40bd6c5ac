/*
 * Builds structures S and T once in the CodeGenTest project. Each test then defines a map through
 * mapLines, runs it on XML text with runMap, and checks the end of the output or the printed
 * report. All maps live in the same project, so each test uses its own map names. One test calls
 * the XQuery code generation context directly and checks the trace text it emits.
 */
package com.valtano.transform.codegen;

import static com.valtano.transform.PlatformTests.editLines;
import static com.valtano.transform.PlatformTests.mapLines;
import static com.valtano.transform.PlatformTests.runMap;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.codegen.xquery.XQueryCodeGenContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The code generated for maps, run through the command lines. */
class CodeGenTest
{
    static final String P = "CodeGenTest";

    /**
     * Two items, so a loop over item gives two lines, with qty 3 and 4; id 42 becomes the number.
     */
    static final String IN = "<order><id>42</id><item><qty>3</qty></item><item><qty>4</qty></item></order>";

    /** Runs the lines of editor arguments on the project */
    static void edit(String... lines)
    {
        editLines(P, lines);
    }

    /** Input S /order(id (required), item* (qty)), output T /po(number, line* (q)), both XML */
    @BeforeAll
    static void structures()
    {
        // occurMaxTimes=-1 makes item and line repeat, occurMinTimes=1 makes id required, and -rep
        // XML gives each structure its XML representation.
        edit("-action create -struct S -node /order", "-action create -struct S -node /order/id",
            "-action propmod -struct S -node /order/id -prop occurMinTimes=1",
            "-action create -struct S -node /order/item", "-action propmod -struct S -node /order/item -prop occurMaxTimes=-1",
            "-action create -struct S -node /order/item/qty", "-action create -struct S -rep XML",
            "-action create -struct T -node /po", "-action create -struct T -node /po/number",
            "-action create -struct T -node /po/line", "-action propmod -struct T -node /po/line -prop occurMaxTimes=-1",
            "-action create -struct T -node /po/line/q", "-action create -struct T -rep XML");
    }

    /** A map from S to T with these propmod lines (after -map name) */
    static void map(String name, String... lines)
    {
        mapLines(P, name, lines);
    }

    @Test
    void structureValidationOfTheInput() throws Exception
    {
        // useStructValidation checks the input against S, so the required id is enforced before
        // mapping.
        map("V", "-prop useStructValidation=true", "-node out$/po/number -expr value=in$/order/id",
            "-node out$/po/line -expr loop=SimpleLoop(in$/order/item)", "-node out$/po/line/q -expr value=in$/order/item/qty");
        String out = runMap(P, "V", IN);
        assertTrue(out.endsWith("<po><number>42</number><line><q>3</q></line><line><q>4</q></line></po>"), out);
        // Without id the input breaks occurMinTimes=1. runMap then returns the printed report,
        // which names the error and the expected minimum.
        out = runMap(P, "V", "<order><item><qty>3</qty></item></order>");
        assertTrue(out.contains("Error 502 input") && out.contains("Expected minimum occurrences: 1"), out);
    }

    @Test
    void rootWithoutLoopIteratesTheInputRoot() throws Exception
    {
        // Only a constant: nothing refers to the input
        map("C", "-node out$/po/number -expr value=Constant([value=\"7\"])");
        // There is no loop and no input reference, yet the root po is still written once.
        String out = runMap(P, "C", IN);
        assertTrue(out.endsWith("<po><number>7</number></po>"), out);
        // Only a child has a loop
        map("K", "-node out$/po/line -expr loop=SimpleLoop(in$/order/item)",
            "-node out$/po/line/q -expr value=in$/order/item/qty");
        // Only line has a loop, and the root still appears once, around both lines.
        out = runMap(P, "K", IN);
        assertTrue(out.endsWith("<po><line><q>3</q></line><line><q>4</q></line></po>"), out);
    }

    @Test
    void onlyXsiNilTrueMakesAnInputElementNil() throws Exception
    {
        map("N", "-node out$/po/number -expr value=in$/order/id");
        map("H", "-node out$/po/number -expr value=HasValue(in$/order/id)");
        // The placeholder takes the xsi:nil value for each case.
        String in = "<order xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><id xsi:nil=\"%s\">42</id></order>";
        // xsi:nil="false" is not nil: the value is copied, and HasValue gives true.
        assertTrue(runMap(P, "N", String.format(in, "false")).endsWith("<po><number>42</number></po>"));
        assertTrue(runMap(P, "H", String.format(in, "false")).endsWith("<po><number>true</number></po>"));
        // "1" is the XML Schema boolean form of true, so id is nil and number is left out, which
        // leaves an empty po.
        assertTrue(runMap(P, "N", String.format(in, "1")).endsWith("<po/>"), runMap(P, "N", String.format(in, "1")));
    }

    @Test
    void loopWithoutFunctionIsReported() throws Exception
    {
        // The loop is a bare path with no loop function.
        map("B", "-node out$/po -expr loop=in$/order", "-node out$/po/number -expr value=in$/order/id");
        String out = runMap(P, "B", IN);
        // The problem must be reported as error 115 in the run's report, not as an exception
        // trace.
        assertTrue(out.contains("Error 115 output"), out);
        assertFalse(out.contains("Exception"), out);
    }

    @Test
    void traceOfAnExpressionThatEmitsNothingGetsTheEmptySequence()
    {
        // The context is built with null and only writes into the main buffer given below.
        XQueryCodeGenContext context = new XQueryCodeGenContext(null);
        StringBuffer sb = new StringBuffer();
        context.setMainSb(sb);
        GenerateCallContext gcc = context.createGenCallContext();
        // Start and end with nothing emitted between them, so the trace gets the empty sequence
        // "()" as its value.
        context.emitTraceStart(null, 0, null, context, gcc);
        context.emitTraceEnd(null, 0, null, context, gcc);
        assertEquals("fn:trace((), 'expr: null')", sb.toString());
    }

    @Test
    void absentOptionalGroupIsNotEmitted() throws Exception
    {
        // The note and remark groups are optional (occurMinTimes=0), and map O sets a value only
        // on the text inside remark.
        edit("-action create -struct S2 -node /order", "-action create -struct S2 -node /order/id",
            "-action create -struct S2 -node /order/note", "-action propmod -struct S2 -node /order/note -prop occurMinTimes=0",
            "-action create -struct S2 -node /order/note/text", "-action create -struct S2 -rep XML",
            "-action create -struct T2 -node /po", "-action create -struct T2 -node /po/number",
            "-action create -struct T2 -node /po/remark", "-action propmod -struct T2 -node /po/remark -prop occurMinTimes=0",
            "-action create -struct T2 -node /po/remark/text", "-action create -struct T2 -rep XML",
            "-action create -map O", "-action propmod -map O -prop inputStruct=S2", "-action propmod -map O -prop outputStruct=T2",
            "-action propmod -map O -node out$/po/number -expr value=in$/order/id",
            "-action propmod -map O -node out$/po/remark/text -expr value=in$/order/note/text");
        // Without note the remark group is left out entirely, not written as an empty element.
        String out = runMap(P, "O", "<order><id>1</id></order>");
        assertTrue(out.endsWith("<po><number>1</number></po>"), out);
        out = runMap(P, "O", "<order><id>1</id><note><text>hi</text></note></order>");
        assertTrue(out.endsWith("<po><number>1</number><remark><text>hi</text></remark></po>"), out);
    }
}
