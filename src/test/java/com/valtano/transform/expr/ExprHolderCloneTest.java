/*
 * Builds structure Addr with a validate expression on city, then S, whose /o/home inherits from
 * Addr and whose inherited city gets a validate expression of its own, and maps S's city to T.
 * Running the map from the command line must report the S message and still write the city to the
 * output.
 */
package com.valtano.transform.expr;

import static com.valtano.transform.PlatformTests.editLines;
import static com.valtano.transform.PlatformTests.edit;
import static com.valtano.transform.PlatformTests.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.valtano.transform.PlatformTests.Run;

/** An element inheriting from a structure is a copy of its own: an expression changed on it stays its own. */
public class ExprHolderCloneTest
{
    private static final String P = "ExprHolderCloneTest";

    private static String validate(String message)
    {
        // Builds a ValidateReport expression with the given message and a fixed number and
        // severity.
        return "validate=ValidateReport([message=\"" + message + "\",number=\"9003\",severity=\"2\"])";
    }

    @Test
    void expressionChangedOnInheritedElementIsTheDerivedOne() throws Exception
    {
        edit(P, "create");
        editLines(P, "-action create -struct Addr -node /addr", "-action create -struct Addr -node /addr/city",
            "-action create -struct Addr -rep XML");
        edit(P, "propmod", "-struct", "Addr", "-node", "/addr/city", "-expr", validate("city of Addr"));
        editLines(P, "-action create -struct S -node /o", "-action create -struct S -node /o/home",
            "-action propmod -struct S -node /o/home -prop inheritsFrom=Addr", "-action create -struct S -rep XML");
        // The path /o/home/city exists only through the inheritance set up just above.
        edit(P, "propmod", "-struct", "S", "-node", "/o/home/city", "-expr", validate("city of S"));
        editLines(P, "-action create -struct T -node /r", "-action create -struct T -node /r/n",
            "-action create -struct T -rep XML", "-action create -map M", "-action propmod -map M -prop inputStruct=S",
            "-action propmod -map M -prop outputStruct=T", "-action propmod -map M -node out$/r/n -expr value=in$/o/home/city");

        Path dir = Files.createTempDirectory("tdm-run");
        Files.writeString(dir.resolve("in"), "<o><home><city>Oslo</city></home></o>");
        Run r = run("-runtime", "-currentproject", P, "-map", "M", "-infile", dir.resolve("in").toString(),
            "-outfile", dir.resolve("out").toString());
        // "<o><home><city>" is 15 characters long, so column 16 is where the city text starts; the
        // printed reason must be S's message.
        assertTrue(r._out.contains("Warning 304 input line 1 column 16\n  Reason: city of S\n"), r._out + r._err);
        // The XML declaration and the whitespace after it are stripped before comparing, so the
        // check holds whatever declaration the writer adds.
        assertEquals("<r><n>Oslo</n></r>", Files.readString(dir.resolve("out")).replaceFirst("^<\\?xml[^>]*>\\s*", ""));
    }
}
