package com.valtano.transform.report;

import com.valtano.transform.map.MapNode;

import java.util.Map;

/**
 * A map that creates reports. The XSLT is held in the report node, and the
 * properties are passed to it as transformer parameters.
 */
public interface ReportMapNode extends MapNode
{
    /**
     * Key under which the report reference is exported and imported.
     */
    public static final String REPORT     = "report";

    /**
     * Key for the property map whose entries become transformer parameters when the report runs.
     */
    public static final String PROPERTIES = "properties";

    /**
     * @return Returns the report.
     */
    public ReportNode getReport();

    /**
     * @param report The report to set.
     */
    public void setReport(ReportNode report);

    /**
     * @return Returns the properties.
     */
    public Map<String, Object> getProperties();

    /**
     * @param properties The properties to set.
     */
    public void setProperties(Map<String, Object> properties);

}
