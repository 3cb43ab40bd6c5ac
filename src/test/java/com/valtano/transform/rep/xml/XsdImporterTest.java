/*
 * Holds the helpers the other import tests share: importFile runs an editor import and lists the
 * files made, and tree prints a structure as indented lines. The main test imports a schema that
 * pulls in a second schema and checks each node kind in the printed tree. It then builds a map on
 * the imported structure with editor commands and runs it on a sample document. The second test
 * checks the error reported for a schema that is not well-formed.
 */
package com.valtano.transform.rep.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseNode;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** XSD import from the editor command line, and a map run on the structure it made */
public class XsdImporterTest
{
    /**
     * Project of both tests.
     */
    static final String P = "XsdImporterTest";

    /** Runs an editor import into the project and returns the names of the files it made under Structures/folder */
    public static String importFile(String project, String type, Path file, String folder) throws Exception
    {
        // The status of the create command is not asserted; only the import's status is.
        PlatformTests.run("-editor", "-action", "create", "-project", project);
        // -importpath names the folder under Structures that receives the import.
        PlatformTests.Run r = PlatformTests.run("-editor", "-currentproject", project, "-action", "import",
            "-importtype", type, "-infile", file.toString(), "-importpath", folder);
        // A nonzero exit status fails the test, with both output streams as the message.
        assertEquals(0, r._status, r._out + r._err);
        // Try-with-resources closes the directory stream; the names are sorted so the list always
        // reads the same, e.g. [Get.xml, GetResponse.xml].
        try (var s = Files.list(PlatformTests.workspace().toPath().resolve(project + "/Structures/" + folder)))
        {
            return s.map(f -> f.getFileName().toString()).sorted().toList().toString();
        }
    }

    /** The element tree of a structure: name {namespace} occurs, group, data type, decimals, element type, inherited structure */
    public static String tree(String structPath)
    {
        // Each call uses a runtime of its own, so it reads what earlier runtimes saved.
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        try
        {
            return tree(((StructNode)rt.findMainNode(structPath)).getRootElem(), "");
        }
        finally
        {
            rt.close();
        }
    }

    static String tree(BaseNode n, String indent)
    {
        // Every node in the tree must be a RuntimeElemNode, or the cast throws.
        RuntimeElemNode e = (RuntimeElemNode)n;
        // One line per node: item with maxOccurs unbounded prints 1..-1, and the namespace appears
        // in braces only when it is set.
        StringBuilder sb = new StringBuilder(indent).append(e.getName())
            .append(e.getNamespaceUri() == null ? "" : "{" + e.getNamespaceUri() + "}").append(' ')
            .append(e.getOccurMinTimes()).append("..").append(e.getOccurMaxTimes()).append(" g").append(e.getGroupType())
            .append(" t").append(e.getDataType()).append(" d").append(e.getDecimalPositions()).append(" e").append(e.getElemType());
        // Only an ElemNode can carry an inherited structure, which is printed after <, as in "to
        // 1..-1 ... <to".
        if (n instanceof ElemNode && ((ElemNode)n).getInheritsFromUserName() != null)
            sb.append(" <").append(((ElemNode)n).getInheritsFromUserName());
        sb.append('\n');
        // Children follow depth first, each level indented one space more.
        for (int i = 0; i < n.getChildCount(); i++)
            sb.append(tree(n.getChildAt(i), indent + " "));
        return sb.toString();
    }

    @Test
    void xsdImportMakesTheTreeAndAMapRunsOnIt() throws Exception
    {
        // Both schemas share one temp folder, so po.xsd finds a.xsd through its relative
        // schemaLocation.
        Path d = Files.createTempDirectory("xsd");
        Files.writeString(d.resolve("a.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:a'>"
            + "<xs:complexType name='Addr'><xs:sequence><xs:element name='city' type='xs:string'/></xs:sequence>"
            + "</xs:complexType></xs:schema>");
        Path xsd = Files.writeString(d.resolve("po.xsd"), "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:a='urn:a'"
            + " targetNamespace='urn:po' elementFormDefault='qualified'><xs:import namespace='urn:a' schemaLocation='a.xsd'/>"
            + "<xs:element name='po'><xs:complexType><xs:sequence><xs:element name='to' type='a:Addr'/>"
            + "<xs:choice><xs:element name='card' type='xs:string'/><xs:element name='cash' type='xs:boolean'/></xs:choice>"
            + "<xs:element name='item' maxOccurs='unbounded'><xs:complexType><xs:sequence><xs:element name='price'>"
            + "<xs:simpleType><xs:restriction base='xs:decimal'><xs:totalDigits value='8'/><xs:fractionDigits value='2'/>"
            + "</xs:restriction></xs:simpleType></xs:element><xs:element name='color'><xs:simpleType>"
            + "<xs:restriction base='xs:string'><xs:enumeration value='red'/><xs:enumeration value='blue'/>"
            + "</xs:restriction></xs:simpleType></xs:element></xs:sequence></xs:complexType></xs:element>"
            + "</xs:sequence><xs:attribute name='id' type='xs:int'/></xs:complexType></xs:element></xs:schema>");
        // The single global element po gives a single structure file.
        assertEquals("[po.xml]", importFile(P, "xsd", xsd, "po"));
        // sequence, choice, attribute, repeating element, decimal with digits, enumeration, imported namespace (unqualified)
        assertEquals("ns1:po{urn:po} 1..1 g1 t0 d0 e0\n Attributes 0..1 g3 t0 d0 e0\n  id 0..1 g0 t12 d0 e1\n"
            + " ns1:to{urn:po} 1..1 g1 t0 d0 e0\n  city 1..1 g0 t2 d0 e0\n choice 1..1 g2 t0 d0 e0\n"
            + "  ns1:card{urn:po} 1..1 g0 t2 d0 e0\n  ns1:cash{urn:po} 1..1 g0 t1 d0 e0\n ns1:item{urn:po} 1..-1 g1 t0 d0 e0\n"
            + "  ns1:price{urn:po} 1..1 g0 t22 d2 e0\n  ns1:color{urn:po} 1..1 g0 t2 d0 e0\n   red 0..1 g0 t2 d0 e5\n"
            + "   blue 0..1 g0 t2 d0 e5\n", tree("/" + P + "/Structures/po/po"));

        // Makes output structure T with out, city and card, its XML rep, and map M from po/po to
        // T. The two value paths use the tree's ns1 prefix and its choice node.
        String[][] cmds = { { "-struct", "T", "-node", "/out" }, { "-struct", "T", "-node", "/out/city" },
            { "-struct", "T", "-node", "/out/card" }, { "-struct", "T", "-rep", "XML" }, { "-map", "M" },
            { "-map", "M", "-prop", "inputStruct=po/po" }, { "-map", "M", "-prop", "outputStruct=T" },
            { "-map", "M", "-node", "out$/out/city", "-expr", "value=in$/ns1:po/ns1:to/city" },
            { "-map", "M", "-node", "out$/out/card", "-expr", "value=in$/ns1:po/choice/ns1:card" } };
        for (String[] c : cmds)
        {
            // Five fixed arguments come first, then the command, e.g. -editor -action create
            // -project XsdImporterTest -struct T -node /out.
            String[] a = new String[c.length + 5];
            // A map command longer than two items changes an existing map (propmod), and every
            // other command creates. The bare {-map, M} must therefore come before the map's
            // properties.
            System.arraycopy(new String[] { "-editor", "-action", c.length > 2 && c[0].equals("-map") ? "propmod" : "create", "-project", P }, 0, a, 0, 5);
            System.arraycopy(c, 0, a, 5, c.length);
            // A failing command fails the test, with that command as the message.
            assertEquals(0, PlatformTests.run(a)._status, String.join(" ", c));
        }
        // The input binds urn:po to its own prefix p; the map's ns1 paths still reach city and
        // card, as the output shows.
        Files.writeString(d.resolve("in.xml"), "<p:po xmlns:p='urn:po' id='7'><p:to><city>Oslo</city></p:to><p:card>V</p:card>"
            + "<p:item><p:price>12.50</p:price><p:color>red</p:color></p:item></p:po>");
        PlatformTests.Run r = PlatformTests.run("-runtime", "-map", "/" + P + "/Maps/M", "-infile", d + "/in.xml", "-outfile", d + "/out.xml");
        assertEquals(0, r._status, r._out + r._err);
        // Only the end of the output is checked, so anything written before out does not matter.
        assertTrue(Files.readString(d.resolve("out.xml")).endsWith("<out><city>Oslo</city><card>V</card></out>"));
    }

    @Test
    void xsdThatIsNotWellFormedIsReported() throws Exception
    {
        // The element a is never closed.
        Path bad = Files.writeString(Files.createTempDirectory("xsd").resolve("bad.xsd"),
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a'></xs:schema>");
        PlatformTests.run("-editor", "-action", "create", "-project", P);
        PlatformTests.Run r = PlatformTests.run("-editor", "-currentproject", P, "-action", "import", "-importtype", "xsd",
            "-infile", bad.toString(), "-importpath", "bad");
        // Both the general failure and the parser's end-tag message appear on standard error.
        assertTrue(r._err.contains("The import had errors") && r._err.contains("must be terminated by the matching end-tag"), r._err);
    }
}
