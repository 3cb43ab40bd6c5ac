/*
 * Parses WSDL sources with the folder handling, optimization and ignored-type settings inherited
 * from the XSD importer, and flags an import that produced nothing.
 */
package com.valtano.transform.rep.xml;

import com.valtano.transform.runtime.ExecutionStatusInternal;

import java.util.List;

import javax.xml.transform.Source;

import org.talend.transform.parser.model.ModelFolder;
import org.talend.transform.parser.wsdl.WsdlParser;
import org.talend.transform.parser.wsdl.WsdlParserParameters;
import org.talend.transform.parser.xsd.XsdParserResult;

public class WsdlImporter extends XsdImporter {
  @Override
  public XsdParserResult parse(List<Source> sources, String sourcesOrigin, String baseUri, String targetFolderName, XsdParserProgressMonitor pm) {
    // Each setter's result is cast back to WsdlParserParameters before the next call in the chain.
    WsdlParserParameters parms = (WsdlParserParameters) ((WsdlParserParameters) ((WsdlParserParameters) ((WsdlParserParameters) ((WsdlParserParameters) ((WsdlParserParameters) new WsdlParserParameters()
      .setSourcesOrigin(sourcesOrigin)
      .setSources(sources))
      .setBaseUri(baseUri))
      .setFolderHandlerType(getFolderHandlerType()))
      .setOptimized(isOptimized()))
      .setIgnoreTypes(getIgnoreTypes()))
      .setTargetFolderName(targetFolderName);

    XsdParserResult result = WsdlParser.parse(parms, pm);

    ModelFolder targetFolder = result.getTargetFolder();
    // A target folder with no structures and no subfolders adds a status item, but the result is
    // still returned to the caller.
    if (targetFolder.getStructures().size() == 0 && targetFolder.getSubFolders().size() == 0) {
      ((ExecutionStatusInternal) _executionStatus).addItem(2, 710);
    }

    return result;
  }
}
