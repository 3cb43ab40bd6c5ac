/*
 * Imports a positional guideline into the structure chosen for import. A StructReader builds that
 * structure, a GxmlPosStructReader maps guideline elements onto it, and a Gxml100StructReader
 * wrapped around it receives the SAX events during doImportParse.
 */
package com.valtano.transform.rep.positional;

import com.valtano.transform.importing.Importer;
import com.valtano.transform.rep.Gxml100StructReader;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.struct.StructReader;
import com.valtano.util.XmlUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;

public class PositionalImporter extends Importer
{
  private static final Logger _log =
    LoggerFactory.getLogger(PositionalImporter.class);

  @Override
  public void doImportSubclass(IProgressMonitor pm)
    throws Exception
  {

    RepNode positionalRepNode = _repNode;

    // The import target must be a StructNode; the cast fails otherwise.
    StructNode structNode = (StructNode)_importReposNode;
    _structReader =
      new StructReader(structNode, structNode.getProjectNode(), _editorApi
        .getRuntime());
    GxmlPosStructReader gxmlStructReader =
      new GxmlPosStructReader(structNode, positionalRepNode, _structReader);

    ContentHandler parserParent = new Gxml100StructReader(gxmlStructReader);
    _xmlReader = XmlUtils.getXmlReader();
    _xmlReader.setContentHandler(parserParent);

    doImportParse(_inputSource);
  }
}
