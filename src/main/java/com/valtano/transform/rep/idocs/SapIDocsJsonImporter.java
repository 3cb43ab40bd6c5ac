/*
 * Loads IDoc type metadata from the import input and hands it to the meta client as its fetch
 * results. The superclass import then runs whether or not anything was loaded.
 */
package com.valtano.transform.rep.idocs;

import java.net.URL;
import java.util.Arrays;

import org.eclipse.core.runtime.IProgressMonitor;
import org.talend.sap.model.idoc.ISAPIDocTypeMetadata;
import org.xml.sax.InputSource;

public class SapIDocsJsonImporter extends SapIDocsImporter {

  @Override
  public void doImportSubclass(IProgressMonitor pm) throws Exception {

    InputSource source = getInputSource();
    ISAPIDocTypeMetadata idocMeta = null;

    // Tries the sources in order: the byte stream with its declared encoding, then the character
    // stream, then the system ID opened as a URL.
    if (source.getByteStream() != null) {
      idocMeta = SapIDocsUtils.load(
        source.getByteStream(),
        source.getEncoding());
    } else if (source.getCharacterStream() != null) {
      idocMeta = SapIDocsUtils.load(source.getCharacterStream());
    } else if (source.getSystemId() != null) {
      idocMeta = SapIDocsUtils.load(new URL(source.getSystemId()).openStream());
    }

    // If no source is set, the existing fetch results are left unchanged.
    if (idocMeta != null) {
      getMetaClient().setFetchResults(Arrays.asList(idocMeta));
    }

    super.doImportSubclass(pm);
  }

}
