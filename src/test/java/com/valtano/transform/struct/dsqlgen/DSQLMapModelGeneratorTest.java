/*
 * Struct S in project P is built by running editor command lines, and each root() call reads it
 * back through a new engine. DSQLMapModelGenerator turns the root into a DSQL map model, which
 * dump prints as indented text for comparison. DSQLMapModelStructElemFinder maps a model element
 * back to its structure path and element. DSQLMapModelUpdater then applies later struct edits to
 * the same model, and a monitor that cancels at its first task shows what generating and updating
 * give when canceled.
 */
package com.valtano.transform.struct.dsqlgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeFactoryInternal;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.dsql.DSQLMapModelStructElemFinder;

import org.junit.jupiter.api.Test;
import org.talend.transform.common.monitor.NullProgressMonitor;
import org.talend.transform.dsql.map.model.DSQLMap;
import org.talend.transform.dsql.map.model.DSQLMapArray;
import org.talend.transform.dsql.map.model.DSQLMapElem;
import org.talend.transform.dsql.map.model.DSQLMapElemBase;
import org.talend.transform.dsql.map.model.DSQLMapElemFactory;
import org.talend.transform.dsql.map.model.DSQLMapRecord;
import org.talend.transform.runtime.api.RuntimeEngine;
import org.talend.transform.runtime.api.RuntimeFactory;
import org.talend.transform.schema.SchemaExternalConstants;

/** The DSQL map model of a structure with an XML and a flat representation: built, searched, updated. */
class DSQLMapModelGeneratorTest
{
    private static final String P = "DSQLMapModelGeneratorTest";

    /**
     * The 7 fixed arguments select editor mode, the action args[0], project P and struct S; the
     * rest of args follows. Example: ("create", "-node", "/orders") gives 7 + 2 = 9 entries, hence
     * length args.length + 6. args must hold at least the action.
     */
    private static void edit(String... args)
    {
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[] { "-editor", "-action", args[0], "-project", P, "-struct", "S" }, 0, all, 0, 7);
        System.arraycopy(args, 1, all, 7, args.length - 1);
        PlatformTests.Run r = PlatformTests.run(all);
        // A non-zero status fails the test, with the run's error output as the message.
        assertEquals(0, r._status, r._err);
    }

    /** The root of the structure as saved, read by a new engine */
    private static ElemNode root()
    {
        // A new engine on each call, so a root taken after further edits sees the struct as it was
        // last saved.
        AppRuntimeImpl rt = (AppRuntimeImpl)RuntimeFactoryInternal.createRuntime(null, 0, 10);
        RuntimeFactory.setRuntime((RuntimeEngine)rt); // as a host publishes its engine
        com.valtano.transform.EditorApi.getEditorApi().setRuntime((com.valtano.transform.runtime.RuntimeEngineInternal)rt);
        return ((StructNode)rt.findMainNode(rt.findProject(P), rt.getType(NodeTypeNumbers.STRUCT), "S")).getRootElem();
    }

    /**
     * Each line holds the element's text, its rep properties and, for a deleted element, "
     * deleted"; records recurse into their children and arrays into their item, one space deeper.
     */
    private static String dump(DSQLMapElem e, String indent)
    {
        StringBuilder sb = new StringBuilder(indent).append(e).append(((DSQLMapElemBase<?>)e).getRepProps())
            .append(((DSQLMapElemBase<?>)e).isDeleted() ? " deleted\n" : "\n");
        if (e instanceof DSQLMapRecord)
            ((DSQLMapRecord)e).getChildren().forEach(c -> sb.append(dump(c, indent + " ")));
        if (e instanceof DSQLMapArray)
            sb.append(dump(((DSQLMapArray)e).getItem(), indent + " "));
        return sb.toString();
    }

    @Test
    void modelBuiltFoundAndUpdated()
    {
        for (String n : new String[] { "/orders", "/orders/order", "/orders/order/id", "/orders/order/amount" })
            edit("create", "-node", n);
        edit("propmod", "-node", "/orders", "-prop", "groupType=1");
        edit("propmod", "-node", "/orders/order", "-prop", "groupType=1");
        edit("propmod", "-node", "/orders/order", "-prop", "occurMaxTimes=-1");
        // The terminator set here shows up in the model as the talend.flat.terminator rep property
        // on id.
        edit("propmod", "-node", "/orders/order/id", "-prop", "delimTerminator=,");
        // In the dump below amount appears as INT, while id, which has no data type set, is
        // STRING.
        edit("propmod", "-node", "/orders/order/amount", "-prop", "dataType=12");
        edit("create", "-rep", "XML");
        edit("create", "-rep", "Flat");

        DSQLMapElemFactory factory = new DSQLMapElemFactory();
        ElemNode root = root();
        // The repeating order becomes an ARRAY whose item is a RECORD of the same name, and both
        // are printed as `order` in backquotes.
        DSQLMapElem model = DSQLMapModelGenerator.generate(root, factory);
        assertEquals("RECORD orders{}\n ARRAY `order`{}\n  RECORD `order`{}\n   STRING id{talend.flat.terminator=,}\n"
            + "   INT amount{}\n", dump(model, ""));
        assertEquals(SchemaExternalConstants.Representation.XML, model.getRepresentation().getRep());

        // Path through the model: root record, its child 0 (the array), the array's item record,
        // then that record's child 1, amount.
        DSQLMapElem amount = ((DSQLMapRecord)((DSQLMapArray)((DSQLMapRecord)model).getChildren().get(0)).getItem())
            .getChildren().get(1);
        DSQLMap map = new DSQLMap("/" + P + "/Structures/S.xml", null);
        // The finder maps the model element back to its structure path, and find returns the very
        // element the struct holds at that path.
        assertEquals("/orders/order/amount", new DSQLMapModelStructElemFinder(map).getTdmPath(amount, true));
        assertSame(root.getStructNode().findElem("/orders/order/amount"), new DSQLMapModelStructElemFinder(map).find(amount, true));

        // An element removed from the structure stays in the model, deleted, while it has a fragment
        ((DSQLMapElemBase<?>)amount).setDsqlFragment("amount * 2");
        edit("delete", "-node", "/orders/order/amount");
        edit("create", "-node", "/orders/order/qty");
        // Reloading root() makes the updater see the deletion and the new qty node.
        DSQLMapModelUpdater updater = new DSQLMapModelUpdater(factory);
        // The update works on the given model in place and returns it: amount stays, marked
        // deleted, and qty is added after it.
        assertSame(model, updater.update(root(), model));
        assertEquals("RECORD orders{}\n ARRAY `order`{}\n  RECORD `order`{}\n   STRING id{talend.flat.terminator=,}\n"
            + "   INT amount{} deleted\n   STRING qty{}\n", dump(model, ""));
        assertTrue(updater.getMarkedAsDeleted().containsValue(amount));

        // The user cancels while the root's operands are collected: no model, and the model updated stays as it was
        NullProgressMonitor cancelOnBegin = new NullProgressMonitor()
        {
            // Set by beginTask, so isCanceled returns true from the first task onwards.
            boolean _canceled;

            @Override
            public void beginTask(String name, int totalWork)
            {
                _canceled = true;
            }

            @Override
            public boolean isCanceled()
            {
                return _canceled;
            }
        };
        assertNull(DSQLMapModelGenerator.generate(root(), cancelOnBegin, factory));
        assertSame(model, new DSQLMapModelUpdater(cancelOnBegin, factory).update(root(), model));
    }
}
