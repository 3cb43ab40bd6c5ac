/*
 * Imports a struct by copying its input source into a new workspace file. setDirPath accepts only
 * the type whose short name is expStruct and passes the path to setupStructDirPath.
 * doImportSubclass then creates the file in the container resource and looks up the file's main
 * node.
 */
package com.valtano.transform.importing;

import com.valtano.util.Util;
import com.valtano.util.XmlUtils;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InternalImporter extends Importer {

    private static final Logger _log = LoggerFactory.getLogger(InternalImporter.class);

    // Only struct importers are supported here
    @Override
    public void setDirPath(String dirPath) {
        if (_type.getShortName().equals("expStruct")) {
            setupStructDirPath(dirPath);
        } else {
            Util.impossible("implement me");
        }
    }

    // Copies the input source into a new file in the container resource
    // and locates the main node of that file
    @Override
    public void doImportSubclass(IProgressMonitor pm) throws Exception {
        String newName = XmlUtils.getInputSourceBaseName(_inputSource);
        IFile importedFile = _containerResource.getFile(new Path(newName));
        // Try-with-resources closes the stream even if file creation or the node lookup throws.
        try (InputStream is = XmlUtils.inputStreamFromInputSource(_inputSource)) {
            // The file is named after the input source's base name. Eclipse's create throws if a
            // resource with that name already exists, and the exception propagates out of the
            // import.
            importedFile.create(is, true, null);

            if (_log.isDebugEnabled()) {
                _log.debug("doImport: " + "dirPath: " + _containerResource + " newName: " + newName);
            }

            _importReposNode = _editorApi.getRuntime().findMainNode(importedFile, null, 1);

            // If no main node is found, _importReposNode stays null and no persistent props are
            // set up.
            if (_importReposNode != null)
                _importReposNode.getBaseTypeNode().setupPersistentProps(importedFile, true);
        }
    }
}
