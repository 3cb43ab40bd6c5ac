/*
 * Creates struct S, with /Root holding A (which has child B) and C, through the command-line
 * editor. It then opens an import runtime and works on S's element tree directly. Before each
 * test, the root, A and C are looked up again. Each test ends with an undo or a refused paste, so
 * the tree is back to Root(A(B) C) for the next test. names turns a subtree into text so tree
 * shapes can be compared.
 */
package com.valtano.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.StructNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Paste (copy), delete and their undo on the elements of a struct, and a paste the tree refuses. */
class TreeActionTest
{
    private static final String PROJECT = "TreeActionTest";

    private static AppRuntimeImpl _rt;

    /**
     * Refreshed from the runtime before each test by findNodes.
     */
    private BaseNode _root, _a, _c;

    @BeforeAll
    static void createStruct()
    {
        for (String node : new String[] { "/Root", "/Root/A", "/Root/A/B", "/Root/C" })
        {
            PlatformTests.Run r = PlatformTests.run("-editor", "-action", "create", "-project", PROJECT, "-struct", "S",
                "-node", node);
            assertEquals(0, r._status, r._err);
        }
        _rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        // The tests change S's tree in this runtime, so modifications are allowed and the
        // runtime-only flag is turned off.
        _rt.setAllowModifications(true);
        _rt.setRuntimeOnly(false);
    }

    @AfterAll
    static void close()
    {
        _rt.close();
    }

    @BeforeEach
    void findNodes()
    {
        BaseMainNode s = _rt.findMainNode(_rt.findProject(PROJECT), _rt.getType(NodeTypeNumbers.STRUCT), "S");
        _root = ((StructNode)s).getRootElem();
        _a = _root.findChildByPath("A");
        _c = _root.findChildByPath("C");
    }

    /**
     * Walks the tree in pre-order: a leaf is just its name, and a node with children adds them in
     * parentheses, separated by spaces, e.g. Root(A(B) C).
     */
    private static String names(BaseNode node)
    {
        StringBuilder sb = new StringBuilder(node.getName());
        if (node.getChildCount() > 0)
        {
            sb.append('(');
            for (int i = 0; i < node.getChildCount(); i++)
                sb.append(i > 0 ? " " : "").append(names(node.getChildAt(i)));
            sb.append(')');
        }
        return sb.toString();
    }

    @Test
    void copyPasteAndItsUndo() throws Exception
    {
        TreeActionComposite paste = new TreeActionComposite("copy", null);
        // Records a paste of A into C under the name A2 in the composite; doAction then carries it
        // out.
        _c.doPaste(null, _a, 1, 0, "A2", paste);
        paste.doAction();
        assertEquals("Root(A(B) C(A2(B)))", names(_root));
        // The copy is a new node with its own new B, sits under C, and belongs to the same main
        // node as the original.
        BaseNode copy = _c.getChildAt(0);
        assertNotSame(_a, copy);
        assertNotSame(_a.getChildAt(0), copy.getChildAt(0));
        assertSame(_c, copy.getParentBaseNode());
        assertSame(_root.getMainNode(), copy.getChildAt(0).getMainNode());

        // Undo removes the copy and leaves the original A as Root's first child.
        paste.undo(null, null);
        assertEquals("Root(A(B) C)", names(_root));
        assertSame(_a, _root.getChildAt(0));
    }

    @Test
    void deleteAndItsUndo() throws Exception
    {
        TreeActionComposite delete = new TreeActionComposite("delete", null);
        // The delete is recorded in the composite and carried out by doAction; A is marked
        // deleted, not only detached.
        _a.nodeDelete(delete);
        delete.doAction();
        assertEquals("Root(C)", names(_root));
        assertTrue(_a.isDeleted());

        // Undo puts the same A object back at index 0 and clears its deleted mark.
        delete.undo(null, null);
        assertEquals("Root(A(B) C)", names(_root));
        assertSame(_a, _root.getChildAt(0));
        assertFalse(_a.isDeleted());
    }

    @Test
    void pasteIntoOwnDescendantIsRefused()
    {
        // B is A's child, so pasting A into B would place A inside itself.
        BaseNode b = _a.getChildAt(0);
        // Both transfer values must be refused in the same way.
        for (int transfer : new int[] { 1, 2 })
        {
            PasteException ex = assertThrows(PasteException.class,
                () -> b.doPaste(null, _a, transfer, -1, null, new TreeActionComposite("bad", null)));
            // The exception names A, the node that was to be pasted, and the tree and A's deleted
            // flag stay unchanged.
            assertSame(_a, ex.getNode());
            assertEquals("Root(A(B) C)", names(_root));
            assertFalse(_a.isDeleted());
        }
    }
}
