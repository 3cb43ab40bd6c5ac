/*
 * Builds an input structure with a text leaf s and a binary leaf bin, and an output with five
 * leaves, all through command lines. One map slices the bytes of s with ExtractBytes and converts
 * both binary forms back to text. The output of a single run is compared whole.
 */
package com.valtano.transform.func.functions;

import static com.valtano.transform.PlatformTests.editLines;
import static com.valtano.transform.PlatformTests.mapLines;
import static com.valtano.transform.PlatformTests.runMap;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Binary values are sequences of byte values: ExtractBytes, and a base64Binary input element. */
class BinaryBytesTest
{
    static final String P = "BinaryBytesTest";

    /**
     * Offset and length are passed as Constant values with dataType 12. With s = "abcdef",
     * extract(1, 3) gives "bcd" and extract(0, 1) gives "a".
     */
    static String extract(int offset, int length)
    {
        return "value=ConvertFromBinary(ExtractBytes(ConvertToBinary(in$/in/s),Constant([value=\"" + offset
            + "\",dataType=\"12\"]),Constant([value=\"" + length + "\",dataType=\"12\"])))";
    }

    @Test
    void extractBytesAndBase64Input() throws Exception
    {
        editLines(P, "-action create -struct S -node /in", "-action create -struct S -node /in/s",
            "-action create -struct S -node /in/bin", "-action propmod -struct S -node /in/bin -prop dataType=3",
            "-action propmod -struct S -node /in/bin -prop dataFormat=501", "-action create -struct S -rep XML",
            "-action create -struct T -node /out");
        // Creates o01 to o05 in order, so the output elements appear in the order the expected
        // string lists them.
        for (int i = 1; i <= 5; i++)
            editLines(P, "-action create -struct T -node /out/o0" + i);
        editLines(P, "-action create -struct T -rep XML");
        mapLines(P, "M", "-node out$/out/o01 -expr " + extract(0, 3), "-node out$/out/o02 -expr " + extract(1, 3),
            "-node out$/out/o03 -expr " + extract(0, 1), "-node out$/out/o04 -expr value=ConvertFromBinary(in$/in/bin)",
            "-node out$/out/o05 -expr value=ConvertFromBinary(ConvertToBinary(in$/in/s))");
        String out = runMap(P, "M", "<in><s>abcdef</s><bin>YWJjZGVm</bin></in>");
        // o04, from the binary element, must equal s, and o05 shows that converting s to binary
        // and back leaves it unchanged.
        assertTrue(out.endsWith("<out><o01>abc</o01><o02>bcd</o02><o03>a</o03><o04>abcdef</o04><o05>abcdef</o05></out>"),
            out);
    }
}
