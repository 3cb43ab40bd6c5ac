/*
 * Creates a report node from the REPORT type, gives it XSL text with setReportString, and runs it
 * with runReport on a single node or with runReportOnAll on a folder. makeMap provides map M and
 * structures S and T. The first test lists the element names of each, and the second sets a new
 * stylesheet on one report node between runs.
 */
package com.valtano.transform.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.exporting.ExporterAvroTest;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** An XSL report run on a map and on every structure of a folder */
class ReportNodeTest
{
    @Test
    void reportOnAMapAndOnAFolder() throws Exception
    {
        String p = "ReportNodeTest";
        AppRuntimeImpl rt = ExporterAvroTest.makeMap(p, "XML");
        // The report node is made from its type and holds its stylesheet as a string.
        ReportNode report = (ReportNode)rt.getType(NodeTypeNumbers.REPORT).createBaseNode();
        report.setReportString("<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='html' indent='no'/><xsl:template match='/'><ul><xsl:for-each select='//*'>"
            + "<li><xsl:value-of select='name()'/></li></xsl:for-each></ul></xsl:template></xsl:stylesheet>");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // On map M, the names listed are po and number, the same elements as structure T.
        report.runReport(rt.findMainNode("/" + p + "/Maps/M"), o);
        assertEquals("<ul><li>po</li><li>number</li></ul>", o.toString().trim());
        Path d = Files.createTempDirectory("report");
        // Writes one file per structure under d and keeps the folder: S.xml gives
        // Structures/S.xml.html.
        report.runReportOnAll(rt.findProject(p).getFolder("Structures"), d.toFile());
        rt.close();
        // S lists order, id and item; T lists po and number.
        assertEquals("<ul><li>order</li><li>id</li><li>item</li></ul>", Files.readString(d.resolve("Structures/S.xml.html")).trim());
        assertEquals("<ul><li>po</li><li>number</li></ul>", Files.readString(d.resolve("Structures/T.xml.html")).trim());
    }

    /** A report string set again is the one the next run applies */
    @Test
    void aNewReportStringIsAppliedOnTheNextRun() throws Exception
    {
        String p = "ReportNodeTestAgain";
        AppRuntimeImpl rt = ExporterAvroTest.makeMap(p, "XML");
        ReportNode report = (ReportNode)rt.getType(NodeTypeNumbers.REPORT).createBaseNode();
        // The %s is filled in for each run by String.format.
        String xsl = "<xsl:stylesheet version='2.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:output method='html' indent='no'/><xsl:template match='/'><p>%s</p></xsl:template></xsl:stylesheet>";
        for (String text : new String[] { "one", "two" })
        {
            // This replaces the previous stylesheet, so the second run must print two, not one.
            report.setReportString(String.format(xsl, text));
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            report.runReport(rt.findMainNode("/" + p + "/Maps/M"), o);
            assertEquals("<p>" + text + "</p>", o.toString().trim());
        }
        rt.close();
    }
}
