/*
 * Builds a report map in a host runtime and then runs it from the command line. The test first
 * executes CreateReportMapOutputStruct in the Builtin project, makes a project with
 * ExporterAvroTest.makeMap, and writes an XSL stylesheet into the project's report folder. It
 * creates map R with that report, a title property and structure S as input. The map is saved and
 * the runtime closed before runMap runs it.
 */
package com.valtano.transform.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.EditorApi;
import com.valtano.transform.PlatformTests;
import com.valtano.transform.exporting.ExporterAvroTest;
import com.valtano.transform.runtime.CreateReportMapOutputStruct;
import com.valtano.transform.struct.StructNode;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.junit.jupiter.api.Test;

/**
 * A report map made by a host and saved, then run from the runtime command line: the XSL file of
 * the project's Reports folder is run on the input document, the map's properties as parameters.
 */
class ReportMapTest
{
    @Test
    void savedReportMapRunsItsReportOnTheInput() throws Exception
    {
        String p = "ReportMapTest";
        PlatformTests.editor("-currentproject", "Builtin", "-action", "execute", "-classname",
            CreateReportMapOutputStruct.class.getName());
        AppRuntimeImpl rt = ExporterAvroTest.makeMap(p, "XML");
        IProject project = rt.findProject(p);
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'><xsl:param name='title'/>"
            + "<xsl:output method='html' indent='no'/><xsl:template match='/'><h1><xsl:value-of select='$title'/></h1><ul>"
            + "<xsl:for-each select='//item'><li><xsl:value-of select='.'/></li></xsl:for-each></ul></xsl:template></xsl:stylesheet>";
        // Written as Items.xml, the file is found below as the node Reports/Items.
        EditorApi.getEditorApi().getReportRoot(project).getFile("Items.xml").create(new ByteArrayInputStream(xsl.getBytes()), true, null);
        ReportMapNode map = (ReportMapNode)EditorApi.getEditorApi().createMap(project, "R", ReportMapNodeImpl.class);
        map.setReport((ReportNode)rt.findMainNode("/" + p + "/Reports/Items"));
        // The title property reaches the stylesheet as its parameter title; the entries of Map.of,
        // which is immutable, are copied into a HashMap.
        map.setProperties(new HashMap<String, Object>(Map.of("title", "Orders")));
        map.setInputStruct((StructNode)rt.findMainNode("/" + p + "/Structures/S"));
        map.doSave(0);
        rt.close();
        // Only the item elements are listed, so the id 7 never appears; trim drops the whitespace
        // around the result.
        assertEquals("<h1>Orders</h1><ul><li>a</li><li>b</li></ul>",
            PlatformTests.runMap(p, "R", "<order><id>7</id><item>a</item><item>b</item></order>").trim());
    }
}
