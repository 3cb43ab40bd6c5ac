/*
 * Creates namespace container NS with the editor command line, fills and saves it through one
 * runtime, then changes one namespace from the command line and reads the container in a second
 * runtime. The first runtime is saved and closed before the editor command runs, and the second
 * runtime is opened after it. The assertions cover the default namespace, the order of prefixes,
 * lookup by prefix and by URI, a prefix added twice, and the links from a namespace back to its
 * container.
 */
package com.valtano.transform.namespacecontainer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A namespace container created by the editor, filled, saved and read by a fresh runtime. */
class NamespaceContainerTest
{
    /**
     * Project that holds the container; every editor call and lookup uses it.
     */
    private static final String PROJECT = "NamespaceContainerTest";

    /**
     * Puts -editor, -project and -nscontainer NS before the given arguments. It fails the test
     * with the error output when the exit status is not 0.
     */
    private static void editor(String... args)
    {
        String[] all = new String[args.length + 5];
        System.arraycopy(new String[] { "-editor", "-project", PROJECT, "-nscontainer", "NS" }, 0, all, 0, 5);
        System.arraycopy(args, 0, all, 5, args.length);
        PlatformTests.Run r = PlatformTests.run(all);
        assertEquals(0, r._status, r._err);
    }

    /**
     * Opens a runtime with the import options and with modifications allowed, as the test adds
     * namespaces and saves them.
     */
    private static AppRuntimeImpl open()
    {
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null,
            RuntimeFactoryInternal.RUNTIME_OPTIONS_IMPORT, 10);
        rt.setAllowModifications(true);
        return rt;
    }

    /**
     * Looks up the main node named NS of the namespace container type in the project.
     */
    private static NamespaceContainerNode find(AppRuntimeImpl rt)
    {
        return (NamespaceContainerNode)rt.findMainNode(rt.findProject(PROJECT),
            rt.getType(NodeTypeNumbers.NAMESPACE_CONTAINER), "NS");
    }

    @Test
    void containerRoundTripsThroughAFreshRuntime()
    {
        editor("-action", "create");

        AppRuntimeImpl rt = open();
        NamespaceContainerNode nsc = find(rt);
        // The empty prefix sets the default namespace, which getDefaultNamespaceUri returns.
        nsc.addNamespace("", "urn:default");
        nsc.addNamespace("po", "urn:po");
        nsc.addNamespace("x", "urn:x");
        // The URI holds &, < and >, and must come back unchanged after being saved and read.
        nsc.addNamespace("po", "urn:po?a=1&b=<2>"); // a prefix again replaces its URI
        nsc.uiSave();
        rt.close();

        // The editor finds a namespace by its prefix and sets its URI
        editor("-action", "propmod", "-node", "x", "-prop", "namespaceUri=urn:x2");

        AppRuntimeImpl rt2 = open();
        try
        {
            NamespaceContainerNode loaded = find(rt2);
            assertNotSame(nsc, loaded);
            assertEquals("urn:default", loaded.getDefaultNamespaceUri());
            // The default namespace is not a key of getMap: only po and x remain, in that order.
            assertEquals(List.of("po", "x"), List.copyOf(loaded.getMap().keySet()));
            assertEquals("urn:po?a=1&b=<2>", loaded.findNamespaceByPrefix("po").getNamespaceUri());
            // The URI set by the editor's propmod, replacing urn:x.
            assertEquals("urn:x2", loaded.getMap().get("x").getNamespaceUri());
            NamespaceNode po = loaded.findNamespaceByUri("urn:po?a=1&b=<2>");
            assertEquals("po", po.getPrefix());
            assertSame(loaded, po.getNamespaceContainer());
            assertSame(loaded, po.getMainNode());
            assertEquals(1, loaded.getChildCount()); // the one namespace root
            // An unknown prefix gives null.
            assertNull(loaded.findNamespaceByPrefix("y"));
        }
        finally
        {
            rt2.close();
        }
    }
}
