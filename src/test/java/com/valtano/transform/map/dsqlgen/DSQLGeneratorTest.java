/*
 * Builds XML structures and maps through the editor command line, then asks a new runtime for each
 * map's DSQL text and compares it with the expected query. The helpers always pass this test's
 * project name. Each test first creates its structures, then the map, then sets inputStruct and
 * outputStruct, and only then sets element expressions. Both tests write into the same project, so
 * their structures and maps carry distinct names (In, Out, M and In2, Out2, M2).
 */
package com.valtano.transform.map.dsqlgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valtano.transform.PlatformTests;
import com.valtano.transform.runtime.RuntimeFactoryInternal;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.parser.ExprParser;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

/** The DSQL text of a map, as a host gets it from the map's runtime. */
class DSQLGeneratorTest
{
    /**
     * Project name given to every editor call and used in the map paths
     * "/DSQLGeneratorTest/Maps/...".
     */
    private static final String P = "DSQLGeneratorTest";

    /**
     * Runs one editor command on project P; the arguments are the action and its options, e.g.
     * "create", "-map", "M".
     */
    private static void edit(String... args)
    {
        PlatformTests.edit(P, args);
    }

    /**
     * Creates each node in the order given, and each call lists parents before their children. It
     * then makes group repeat with occurMaxTimes=-1 and finally adds an XML representation.
     * Example: struct("In", "/orders/order", "/orders", "/orders/order", ...) creates /orders,
     * then /orders/order and its children, then makes /orders/order repeat.
     */
    private static void struct(String name, String group, String... nodes)
    {
        for (String n : nodes)
            edit("create", "-struct", name, "-node", n);
        // The group path is also one of the nodes, so it exists by the time this property is set.
        edit("propmod", "-struct", name, "-node", group, "-prop", "occurMaxTimes=-1");
        edit("create", "-struct", name, "-rep", "XML");
    }

    /**
     * Sets an expression on an output element of map M only. The node is given without the out$
     * prefix, and the expression carries its kind, as "loop=..." or "value=...".
     */
    private static void expr(String node, String expr)
    {
        edit("propmod", "-map", "M", "-node", "out$" + node, "-expr", expr);
    }

    @Test
    void groupingLoopWithFilterAggregateAndConcat()
    {
        struct("In", "/orders/order", "/orders", "/orders/order", "/orders/order/customer", "/orders/order/amount");
        struct("Out", "/report/group", "/report", "/report/group", "/report/group/name", "/report/group/total",
            "/report/group/label");
        edit("create", "-map", "M");
        edit("propmod", "-map", "M", "-prop", "inputStruct=In");
        edit("propmod", "-map", "M", "-prop", "outputStruct=Out");
        // The loop runs over in$/orders/order, kept only where amount > 0 and made distinct on
        // customer; in the expected text these become the WHERE clause and GROUP BY customer AS
        // g_customer.
        expr("/report/group", "loop=SimpleLoop([distinctChildElem=\"customer\"],in$/orders/order,"
            + "Greater(in$/orders/order/amount,Constant([value=\"0\"])))");
        expr("/report/group/name", "value=in$/orders/order/customer");
        // The aggregate reads amount across each customer group, which the expected text shows as
        // sum(g_customer.amount).
        expr("/report/group/total", "value=AgSum(in$/orders/order/amount(SimpleLoop(in$/orders/order)))");
        // Inside the group the key customer is read as is, while the non-key amount comes from the
        // first group member, g_customer[0].amount.
        expr("/report/group/label", "value=Concat([joinString=\"-\"],in$/orders/order/customer,in$/orders/order/amount)");

        // dsql() creates a new runtime on each call, so the expression edited further down is seen
        // by the second call.
        String dsql = dsql();
        assertEquals("SELECT {\n"
            + "  `group` = (\n"
            + "    FROM orders.`order` AS `order`\n"
            + "    WHERE amount > \"0\"\n"
            + "    GROUP BY customer AS g_customer\n"
            + "    SELECT {\n"
            + "      name = customer,\n"
            + "      total = sum(g_customer.amount),\n"
            + "      label = concatWith(\"-\", customer, g_customer[0].amount)\n"
            + "    }\n"
            + "  )\n"
            + "}", dsql);
        // The DSEL of the filter and of each value reads back into the same text
        for (String line : dsql.split("\n"))
        {
            // Strips the indent and either "WHERE" or "name =" and keeps the rest, unless the line
            // ends with "(". Example: "      total = sum(g_customer.amount)," gives
            // "sum(g_customer.amount),"; lines such as "SELECT {" do not match and stay unchanged.
            String el = line.replaceFirst(" *(WHERE|\\w+ =) (.*[^(])$", "$2");
            // Only changed lines are checked; the comma between SELECT fields is removed, and the
            // parsed expression must print back as the same text.
            if (!el.equals(line))
                assertEquals(el.replaceFirst(",$", ""), new ExprParser().parse(el.replaceFirst(",$", "")).toString());
        }

        // An expression DSQL has no form for fails the generation, naming the function and element
        expr("/report/group/label", "value=NormalizeSpace(in$/orders/order/customer)");
        RuntimeException e = assertThrows(RuntimeException.class, () -> dsql());
        assertEquals("Cannot generate the map element out$/report/group/label: "
            + "The function NormalizeSpace has no DSEL form", e.getMessage());
    }

    /** An output element that other elements read inside a nested loop is put in one LET variable */
    @Test
    void outputReadTwiceInNestedLoopIsOneVariable()
    {
        // Only the group passed to struct repeats, so the item level, a second repeating level, is
        // set separately in the next call.
        struct("In2", "/orders/order", "/orders", "/orders/order", "/orders/order/item", "/orders/order/item/qty");
        edit("propmod", "-struct", "In2", "-node", "/orders/order/item", "-prop", "occurMaxTimes=-1");
        struct("Out2", "/report/line", "/report", "/report/line", "/report/line/qty", "/report/line/a", "/report/line/b");
        edit("create", "-map", "M2");
        edit("propmod", "-map", "M2", "-prop", "inputStruct=In2");
        edit("propmod", "-map", "M2", "-prop", "outputStruct=Out2");
        // The {Filter} and {Sort Keys} slots are left empty, and the NestedContext loop over items
        // shows up as UNNEST item in the expected text.
        edit("propmod", "-map", "M2", "-node", "out$/report/line", "-expr",
            "loop=SimpleLoop(in$/orders/order,{Filter},{Sort Keys},NestedContext(SimpleLoop(in$/orders/order/item)))");
        edit("propmod", "-map", "M2", "-node", "out$/report/line/qty", "-expr", "value=in$/orders/order/item/qty");
        // a and b read the output element qty, not the input; with qty read more than once, the
        // expected text binds it in a single LET $output_report_line_qty that all three fields
        // use.
        edit("propmod", "-map", "M2", "-node", "out$/report/line/a", "-expr", "value=out$/report/line/qty");
        edit("propmod", "-map", "M2", "-node", "out$/report/line/b", "-expr", "value=out$/report/line/qty");
        // Same runtime options as dsql(), which serves only map M.
        RuntimeEngine rt = RuntimeFactoryInternal.createRuntime(null, 0, 10);
        assertEquals("SELECT {\n"
            + "  line = (\n"
            + "    FROM orders.`order` AS `order`\n"
            + "    UNNEST item AS item\n"
            + "    LET $output_report_line_qty = qty\n"
            + "    SELECT {\n"
            + "      qty = $output_report_line_qty,\n"
            + "      a = $output_report_line_qty,\n"
            + "      b = $output_report_line_qty\n"
            + "    }\n"
            + "  )\n"
            + "}", rt.getMapRuntime("/" + P + "/Maps/M2").getDSQLString(rt.getMapExecutionContext()));
    }

    /** The DSQL text of the map, as a host gets it: from a fresh map runtime, not validated before */
    private static String dsql()
    {
        // No runtime options are given, so the map is not validated first.
        RuntimeEngine rt = RuntimeFactoryInternal.createRuntime(null, 0, 10);
        MapRuntime map = rt.getMapRuntime("/" + P + "/Maps/M");
        return map.getDSQLString(rt.getMapExecutionContext());
    }
}
