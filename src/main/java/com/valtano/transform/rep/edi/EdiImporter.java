/*
 * Imports an EDI structure definition by parsing the importer's input source and writing the
 * result into the target structure node. doImportSubclass builds a StructReader for the structure
 * and wraps it in a GxmlEdiStructReader that also gets the EDI node. It installs that reader
 * behind a Gxml100StructReader content handler on a fresh XML reader. Parsing runs with element
 * validation suspended, and the spec version is stored on the EDI node only when no severity was
 * recorded.
 */
package com.valtano.transform.rep.edi;

import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Gxml100StructReader;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;

public class EdiImporter extends Importer
{
    private static final Logger _log = LoggerFactory.getLogger(EdiImporter.class);


    @Override
    public void doImportSubclass(IProgressMonitor pm)
        throws Exception
    {
        // Both casts assume the importer was set up with an EDI representation node and a
        // structure node; any other type fails here with a ClassCastException.
        EdiRepNode ediRepNode = (EdiRepNode)_repNode;
        StructNode structNode = (StructNode)_importReposNode;

        // Set up the structure reader
        _structReader = new StructReader(structNode,
                                         structNode.getProjectNode(),
                                         _editorApi.getRuntime());

        // Allow duplicate names during the import
        _structReader.setDuplicatesOk(true);

        _structReader.setExplicitSave(true);

        ExecutionStatus results =
            (ExecutionStatus)_executionStatus;


        GxmlEdiStructReader gxmlStructReader =
            new GxmlEdiStructReader(structNode,
                                    ediRepNode,
                                    _structReader,
                                    _inputSource,
                                    null);
        _xmlReader = XmlUtils.getXmlReader();
        _xmlReader.setContentHandler(new Gxml100StructReader(gxmlStructReader));


        // Suppress element validation while parsing
        try {
            // The try/finally pairs the start with its end even when parsing throws, so validation
            // is not left suspended for later work.
            ElemNode.startCondValidateIgnore();
            doImportParse(_inputSource);
        }
        finally {
            ElemNode.endCondValidateIgnore();
        }

        // Don't bother if there were errors
        if (results.getOverallSeverity() != 0) {
            // A nonzero overall severity means something was reported during parsing; the import
            // version is then left unchanged.
            return;
        }

        // Read only after parsing has finished, from the same GxmlEdiStructReader that handled the
        // input.
        ediRepNode.setImportVersion(gxmlStructReader.getSpecVersion());
    }
}
