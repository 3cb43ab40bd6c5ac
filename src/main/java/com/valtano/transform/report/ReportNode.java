/*
 * Declares a report node whose content is an XSL stylesheet kept as a string, and the ways to run
 * it against a single node or over workspace resources.
 */
package com.valtano.transform.report;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.core.runtime.CoreException;

/**
 * Implementations also provide runReport and runReportOnAll, whose checked exceptions cover I/O,
 * workspace access and stylesheet compilation or transformation failures.
 */
public interface ReportNode extends BaseMainNode
{
    /**
     * Both accessors declare IOException and CoreException, so an implementation may read or write
     * a backing workspace resource.
     */
    public String getReportString() throws IOException, CoreException;

    /**
     * ReportNodeImpl's version only stores the string in memory and throws nothing.
     */
    public void setReportString(String reportString)
                                                    throws IOException,
                                                    CoreException;

    /**
     * Run the report and write the results to the output
     */
    public void runReport(BaseNode node, OutputStream output)
                                                             throws IOException,
                                                             TransformerConfigurationException,
                                                             ParserConfigurationException,
                                                             CoreException,
                                                             TransformerException;

    /**
     * Run the report for the object
     * @throws TransformerException
     * @throws ParserConfigurationException
     */
    public void runReportOnAll(Object obj, File rootPath)
                                                          throws FileNotFoundException,
                                                          CoreException,
                                                          TransformerConfigurationException,
                                                          IOException,
                                                          ParserConfigurationException,
                                                          TransformerException;

}
