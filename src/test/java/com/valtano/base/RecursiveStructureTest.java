/*
 * Writes an XSD whose Node type holds a name and optional repeated Node children, imports it as
 * structure Rec, and maps /tree/node/name in map R. The first run copies only the top level. After
 * the output node's loop is set to RecursiveLoop over in$/tree/node, all three nested levels come
 * through unchanged.
 */
package com.valtano.base;

import static com.valtano.transform.PlatformTests.edit;
import static com.valtano.transform.PlatformTests.runMap;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.transform.PlatformTests;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** A structure whose type contains itself is read back, mapped and run, level by level with RecursiveLoop */
public class RecursiveStructureTest
{
    static final String P = "RecursiveStructureTest";

    @Test
    void recursiveTypeLoadsAndRecursiveLoopCopiesAllLevels() throws Exception
    {
        // Node's own child element has type Node, so the type contains itself at any depth.
        Path xsd = Files.createTempDirectory("rec").resolve("rec.xsd");
        Files.writeString(xsd, "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
            + "<xs:complexType name='Node'><xs:sequence><xs:element name='name' type='xs:string'/>"
            + "<xs:element name='node' type='Node' minOccurs='0' maxOccurs='unbounded'/></xs:sequence></xs:complexType>"
            + "<xs:element name='tree'><xs:complexType><xs:sequence><xs:element name='node' type='Node'/>"
            + "</xs:sequence></xs:complexType></xs:element></xs:schema>");
        edit(P, "create");
        PlatformTests.editor("-currentproject", P, "-action", "import", "-importtype", "xsd", "-infile", xsd.toString(),
            "-importpath", "Rec");
        PlatformTests.map(P, "R", "Rec/tree", "-", "-", "/tree/node/name");
        String in = "<tree><node><name>a</name><node><name>b</name><node><name>c</name></node></node></node></tree>";
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        // Without a recursive loop, only the outermost node, with name a, is written.
        assertEquals(head + "<tree><node><name>a</name></node></tree>", runMap(P, "R", in).trim());
        edit(P, "propmod", "-map", "R", "-node", "out$/tree/node", "-expr", "loop=RecursiveLoop(in$/tree/node)");
        // With RecursiveLoop the output equals the input: names a, b and c at their original
        // depths.
        assertEquals(head + in, runMap(P, "R", in).trim());
    }
}
