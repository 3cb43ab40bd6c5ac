/*
 * A struct is built in a runtime opened as the command-line editor opens one, saved when that
 * runtime closes, and read again by a second runtime. dump renders each tree as text, one line a
 * node, and the test compares the texts before and after the reload. Saving the reloaded struct
 * again must give the same file. The other two tests import a struct from XML text whose attribute
 * value is rejected, and inherit an element from a struct whose elements can't be copied. The elem
 * helper creates elements as the editor does, setting the struct and, for a parent-less element,
 * the root.
 */
package com.valtano.transform.struct;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.BaseNode;
import com.valtano.transform.EditorApi;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.util.ImpossibleException;

import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.api.RuntimeEngine;

/** A struct built as the editor builds it, saved, and read again by a fresh runtime. */
class StructSaveLoadTest
{
    /**
     * The other tests append a suffix to this name, so each test gets its own project.
     */
    private static final String PROJECT = "StructSaveLoadTest";

    /** A runtime as the command line editor sets it up */
    static AppRuntimeImpl open()
    {
        PlatformTests.workspace();
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null,
            RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        rt.setRuntimeOnly(false);
        return rt;
    }

    /** Names, types and values of the tree, one line a node */
    static String dump(BaseNode node, String indent)
    {
        // Each line holds the type number, name, description and "note" property; elements also
        // show occurrences, minimum size, data type, start delimiter, nullable and their struct's
        // name. Null values print as "null".
        StringBuilder sb = new StringBuilder(indent).append(node.getTypeNumber()).append(' ')
            .append(node.getName()).append(" d=").append(node.getDescription())
            .append(" note=").append(node.getProperty("note"));
        if (node instanceof ElemNode)
        {
            ElemNode e = (ElemNode)node;
            sb.append(" occurs=").append(e.getOccurMinTimes()).append("..").append(e.getOccurMaxTimes())
                .append(" size=").append(e.getMinSize()).append(" type=").append(e.getDataType())
                .append(" delim=").append(e.getDelimInitiator()).append(" nullable=").append(e.isNullable())
                .append(" struct=").append(e.getStructNode().getName());
        }
        sb.append('\n');
        // Children are dumped recursively, depth first, each level indented two spaces deeper than
        // its parent.
        for (int i = 0; i < node.getChildCount(); i++)
            sb.append(dump(node.getChildAt(i), indent + "  "));
        return sb.toString();
    }

    @Test
    void structReadByAFreshRuntimeHasTheSameTreeAndValues() throws Exception
    {
        AppRuntimeImpl rt = open();
        // With deferred save mode started, the struct is written when rt.close runs below.
        rt.startDeferredSaveMode(0);
        EditorApi api = new EditorApi((RuntimeEngine)rt, null);
        IProject project = api.createProject(PROJECT);
        project.open(null);
        StructNode struct = (StructNode)api.createMainNode(project, rt.getType(NodeTypeNumbers.STRUCT), "Orders");
        // This flag is checked after the reload to show that struct-level settings survive the
        // save.
        struct.setShowOnlyVisibleElems(true);
        struct.addRep(NodeTypeNumbers.REP_XML, null);

        ElemNode root = elem(null, struct, "Orders");
        ElemNode order = elem(root, struct, "Order");
        order.setOccurMaxTimes(-1);
        // A newline, & and < in the description check that characters needing escape in the saved
        // XML come back unchanged.
        order.setDescription("one order\nper line & <more>");
        ElemNode id = elem(order, struct, "Id");
        id.setDataType(12);
        id.setMinSize(3);
        id.setNullable(true);
        // A second sibling also named Order, so the lookup after the reload needs the index [2] to
        // reach it.
        ElemNode second = elem(root, struct, "Order");
        // The start delimiter mixes control characters with XML special characters, all of which
        // must survive the round trip.
        second.setDelimInitiator("\r\n\t<&\"'");
        second.setProperty("note", "user value");
        elem(second, struct, "Id");
        // The struct is marked modified after the last change and before close, which is where the
        // deferred save happens.
        struct.modified(0);
        // The dump is taken before close, so it reflects the tree in memory and not anything read
        // back.
        String tree = dump(struct, "") + dump(root, "");
        // Compared after the reload to show that the creation time is read from the file and not
        // set anew.
        long created = struct.getCreationTimestamp();
        rt.close(); // saves what deferred save mode holds

        // The saved text is kept so the file written again after the reload can be compared with
        // it as a string.
        Path file = project.getFile("Structures/Orders.xml").getLocation().toFile().toPath();
        String saved = Files.readString(file);

        // A separate runtime, so the struct it returns comes from the file; assertNotSame confirms
        // it is not the first instance.
        AppRuntimeImpl rt2 = open();
        try
        {
            StructNode loaded = (StructNode)rt2.findMainNode(rt2.findProject(PROJECT),
                rt2.getType(NodeTypeNumbers.STRUCT), "Orders");
            assertNotNull(loaded);
            assertNotSame(struct, loaded);
            assertEquals(tree, dump(loaded, "") + dump(loaded.getRootElem(), ""));
            assertEquals(created, loaded.getCreationTimestamp());
            assertTrue(loaded.isShowOnlyVisibleElems());
            assertNotNull(loaded.getRepByType(NodeTypeNumbers.REP_XML));
            assertEquals("Id", loaded.findElem("/Orders/Order[2]/Id").getName());
            // An element reached through the loaded root reports the loaded struct as its main
            // node.
            assertEquals(loaded, loaded.getRootElem().getChildAt(1).getMainNode());

            // Nothing read is lost or changed: writing it again gives the same file
            loaded.modified(0);
            // Writes the reloaded struct back to the same file that was read.
            loaded.doSave(0);
            assertEquals(saved, Files.readString(file));
        }
        finally
        {
            // Closed in finally so the second runtime is released even when an assertion fails.
            rt2.close();
        }
    }

    @Test
    void structFromTextKeepsReadingPastAPropertyValueItRejects() throws Exception
    {
        AppRuntimeImpl rt = open();
        try
        {
            EditorApi api = new EditorApi((RuntimeEngine)rt, null);
            IProject project = api.createProject(PROJECT + "Text");
            // b carries a property attribute whose value "many" is rejected, and c follows b as a
            // second child.
            StructNode struct = api.importStructFromString(project, "Bad",
                "<a><b _osdtoccurMaxTimes=\"many\"/><c/></a>");
            // c at index 1 shows the import went on past b's attribute.
            assertEquals("c", struct.getRootElem().getChildAt(1).getName());
        }
        finally
        {
            rt.close();
        }
    }

    @Test
    void inheritanceWhoseRestoreAlsoFailsStopsInsteadOfRecursing() throws Exception
    {
        AppRuntimeImpl rt = open();
        try
        {
            EditorApi api = new EditorApi((RuntimeEngine)rt, null);
            IProject project = api.createProject(PROJECT + "Inherit");
            // One namespace container, mapping prefix a to urn:a, serves both A's and B's XML
            // reps.
            NamespaceContainerNode ns = api.createNamespaceContainer(project, "NsA");
            ns.addNamespace("a", "urn:a");
            StructNode a = api.createStruct(project, "A");
            ((XmlRepNode)a.addRep(NodeTypeNumbers.REP_XML, null)).addNamespaceContainer(ns);
            // x starts with no namespace, so inheriting from A at first succeeds.
            ElemNode x = elem(elem(null, a, "ra"), a, "x");
            StructNode b = api.createStruct(project, "B");
            // The last validation check tells structs apart by creation time, so B must not share A's
            b.setCreationTimestamp(a.getCreationTimestamp() + 1);
            ((XmlRepNode)b.addRep(NodeTypeNumbers.REP_XML, null)).addNamespaceContainer(ns);
            // y sits in urn:a from the start, so inheriting from B needs that namespace in D's
            // rep.
            elem(elem(null, b, "rb"), b, "y").setNameAndNamespaceUri("y", "urn:a");
            // D's XML rep knows none of urn:a, so elements of that namespace can't be copied into it
            StructNode d = api.createStruct(project, "D");
            ((XmlRepNode)d.addRep(NodeTypeNumbers.REP_XML, null))
                .addNamespaceContainer(api.createNamespaceContainer(project, "NsD"));
            ElemNode e = elem(elem(null, d, "r"), d, "e");
            // A severity of 0 means the first inheritance succeeds while x is still outside urn:a.
            assertEquals(0, e.setInheritsFromWithStatus(a).getOverallSeverity());
            // Moving x into urn:a afterwards makes A fail for D as well, so going back to A fails
            // too.
            x.setNameAndNamespaceUri("x", "urn:a");
            a.modified(0);
            // Inheriting from B fails, and so does going back to A
            assertThrows(ImpossibleException.class, () -> e.setInheritsFromWithStatus(b));
        }
        finally
        {
            rt.close();
        }
    }

    /** An element made as the editor's create action makes it */
    private static ElemNode elem(ElemNode parent, StructNode struct, String name)
    {
        // The element is created through the ELEM node type, then bound to its struct; without a
        // parent it also becomes the struct's root, so nested calls build a root and then its
        // child.
        ElemNode e = (ElemNode)struct.getRuntime().getType(NodeTypeNumbers.ELEM).createNode(parent, name);
        e.setStructNode(struct);
        if (parent == null)
            struct.setRootElem(e);
        return e;
    }
}
