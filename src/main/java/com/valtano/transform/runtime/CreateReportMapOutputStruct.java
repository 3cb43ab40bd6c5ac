/*
 * Replaces the report map output struct. Any struct already found at its full path is deleted,
 * then a new one is created at that path, named, given a single empty root element and saved.
 */
package com.valtano.transform.runtime;

import com.valtano.base.BaseTypeNode;
import com.valtano.base.PathUtils;
import com.valtano.transform.ExecutableInRuntime;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.IOException;

import org.eclipse.core.runtime.Path;
import org.xml.sax.SAXException;

public class CreateReportMapOutputStruct
    implements ExecutableInRuntime
{
    public static final String REPORT_MAP_OUTPUT  = "ReportMapOutput";

    /**
     * The struct sits in a Report Map folder, with PathUtils.SEPARATOR_CHAR joining folder and
     * struct names. This full path is used for lookup and creation, while only the bare name is
     * set on the node.
     */
    public static final String FREPORT_MAP_OUTPUT = "Report Map"
                                      + PathUtils.SEPARATOR_CHAR
                                      + REPORT_MAP_OUTPUT;

	protected static final String ELEMS_REPORT_MAP_OUTPUT =
	    "<ReportMapOutput/>";

	public void execute(RuntimeEngineInternal runtime)
	{
	    BaseTypeNode nodeType = runtime.getType(NodeTypeNumbers.STRUCT);
	    try {
	        StructNode sn = runtime.findStruct(FREPORT_MAP_OUTPUT);
	        if (sn != null)
	            sn.uiDelete();

	        sn = (StructNode)nodeType.createMainNode(runtime.getCurrentProject(),
	                                                 new Path(FREPORT_MAP_OUTPUT),
	                                                 false);
	        sn.setName(REPORT_MAP_OUTPUT);
	        sn.setElemsFromString(ELEMS_REPORT_MAP_OUTPUT);
	        sn.modified(0);
	        sn.uiSave();

	    } catch (SAXException e) {
	        Util.impossible(e);
	    } catch (IOException e) {
	        Util.impossible(e);
	    }
	}
}
