/*
 * Imports an NCPDP gXML document into a struct node. It builds a StructReader for the target,
 * creates the NCPDP reader around it and installs it, wrapped in Gxml100StructReader, as the SAX
 * content handler, then parses the input. The gXML spec version is stored on the rep node only
 * when the import's overall severity is zero.
 */
package com.valtano.transform.rep.ncpdp;

import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Gxml100StructReader;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;

public class NcpdpImporter
    extends Importer
{
    private static final Logger _log = LoggerFactory
        .getLogger(NcpdpImporter.class);

    @Override
    public void doImportSubclass(IProgressMonitor monitor)
        throws Exception
    {
        NcpdpRepNode ediRepNode = (NcpdpRepNode)_repNode;
        StructNode structNode = (StructNode)_importReposNode;

        _structReader = new StructReader(structNode, structNode.getProjectNode(), _editorApi.getRuntime());
        // These settings must be made before doImportParse, because the content handler drives
        // this same reader throughout the parse.
        _structReader.setDuplicatesOk(true);
        _structReader.setExplicitSave(true);

        ExecutionStatus results = (ExecutionStatus)_executionStatus;

        // Choose the appropriate reader
        GxmlNcpdpStructReader xmlReader = new GxmlNcpdpStructReader(
            structNode,
            ediRepNode,
            _structReader);
        _xmlReader = XmlUtils.getXmlReader();
        _xmlReader.setContentHandler(new Gxml100StructReader(
            xmlReader));

        doImportParse(_inputSource);

        // Only record the version if the import succeeded
        if (results.getOverallSeverity() != 0)
            return;

        ediRepNode.setImportVersion(xmlReader.getSpecVersion());
    }

}
