/*
 * Keeps a reference from a map or structure element to a sample document in the workspace, stored
 * as a full repository path, and turns it into an IFile, a filtered input stream or a buffered
 * output stream. setupIoRuntime drives the run path: it checks the path and file, picks a
 * representation through getRepNode, hands its runtime to the io runtime, then attaches an input
 * or output stream to that runtime's execution context. Any change or deletion marks the owning
 * main node modified. Paths imported from versions below 4 are rewritten on the first
 * getDocFullPath call, so the project node must be reachable by then.
 */
package com.valtano.transform.doc;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.IoStreamRuntimeExecutionContext;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeTestContext;
import com.valtano.transform.runtime.func.IoReadRuntime;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocRefNodeImpl
    extends BaseNodeImpl
    implements DocRefNode
{

    private static final Logger _log = LoggerFactory.getLogger(DocRefNodeImpl.class);

    /**
     * Compared against INPUT and OUTPUT in getDocTypeString; any other value is shown as unknown.
     */
    protected int _docType;

    protected StructNode _structNode;

    protected RuntimeElemNode _elemNode;

    /**
     * Full workspace path as a portable string; null means there is no document, which
     * setupIoRuntime treats as unmapped.
     */
    protected String _docReposPath;

    // SERIALIZE SPECIAL:exportVersion 5

    protected boolean _needVersion3Fixup;

    /**
     * Written by doExport; the importer uses the version it reads to choose which object names to
     * load.
     */
    private static final int CURRENT_VERSION = 5;

    /**
     * Set in doImportProperties and read later in doImportObjects, so properties must be imported
     * before objects.
     */
    private int _version;

    public DocRefNodeImpl(BaseTypeNode type) {
        super(type);
    }

    @Override
    public BaseMainNode getMainNode() {
        // The main node is the grandparent; callers must handle null when the parent is missing or
        // already deleted.
        if (getParentBaseNode() == null || getParentBaseNode().isDeleted())
            return null;
        return (BaseMainNode) getParentBaseNode().getParentBaseNode();
    }

    @Override
    public String calcDocPath() {
        return "Sample Data" + getDocFullPath();
    }

    @Override
    public void doProperties(IBaseTree tree, PropertyResultListener prl,
        TreeActionComposite cAction) {
        // Always read-only
        getEditor().showPropertySheetReadOnly(this);
    }

    @Override
    public void beforeDelete(TreeActionCommon action) {
        // Marked modified before super.beforeDelete, while the parent link still resolves the main
        // node.
        if (getMainNode() != null) {
            getMainNode().modified(0);
        }
        super.beforeDelete(action);
    }

    @Override
    protected void modifiedSubclass(int modification) {
        super.modifiedSubclass(modification);
        // Any change to this node counts as a change to the owning main node.
        if (getMainNode() != null) {
            getMainNode().modified(0);
        }

    }

    @Override
    public int getDocType() {
        return _docType;
    }

    @Override
    public void setDocType(int docType) {
        _docType = docType;
    }

    @Override
    public RuntimeElemNode getElemNode() {
        return _elemNode;
    }

    @Override
    public void setElemNode(RuntimeElemNode elemNode) {
        _elemNode = elemNode;
        // The node name follows the element's toString, so the tree label tracks the element.
        if (elemNode != null) {
            setName(elemNode.toString());
        }
    }

    @Override
    public void setStructNode(StructNode structNode) {
        _structNode = structNode;
    }

    @Override
    public String getDocFullPath() {
        // Example: an imported "/orders.xml" in project "Proj" becomes "/Proj/Sample
        // Data/orders.xml"; the flag is cleared so the prefix is added once.
        if (_needVersion3Fixup && _docReposPath != null) {
            _docReposPath = "/" + getMainNode().getProjectNode().getName() + "/"
                + "Sample Data" + _docReposPath;
            _needVersion3Fixup = false;
        }
        return _docReposPath;
    }

    @Override
    public IPath getDocFullPathAsIPath() {
        String path = getDocFullPath();
        if (path == null)
            return null;
        return new Path(path);
    }

    @Override
    public void setDocFullPath(String docPath) {
        // Once this is called, we're beyond the conversion time
        _needVersion3Fixup = false;
        _docReposPath = docPath;

    }

    @Override
    public void setDocFullPath(IPath docPath) {
        // Once this is called, we're beyond the conversion time
        _needVersion3Fixup = false;
        // toPortableString uses "/" separators, so the stored path reads the same on every
        // platform.
        _docReposPath = docPath == null ? null : docPath.toPortableString();
    }

    @Override
    public StructNode getStructNode() {
        if (_structNode != null)
            return _structNode;
        // Fall back to the structure of the element
        return IoNode.getStructForExprHolder(_elemNode);

    }

    @Override
    public IFile getDocFile() {
        IPath docPath = getDocFullPathAsIPath();
        if (docPath == null)
            return null;
        // Resolves against the workspace root; the returned handle may point to a file that does
        // not exist.
        return getRuntime().getWorkspaceRoot().getFile(docPath);
    }

    @Override
    public IFile getResource() {
        return getDocFile();
    }

    @Override
    public InputStream getInputStream(boolean showOpenError) {
        // With no path, getDocFile returns null and the exception raised on it below is handled by
        // the catch block, giving a null result.
        IFile doc = getDocFile();
        InputStream is = null;
        try {
            // Refreshes first so isAccessible sees changes made on disk outside the workspace.
            doc.refreshLocal(IResource.DEPTH_ZERO, null);
            if (doc.isAccessible()) {
                is = doc.getContents();
                // The rep is chosen from the file's type, falling back to the holder's default;
                // its filter stream, if any, wraps the raw contents using the rep's encoding.
                RepNode rep = getRepNode(null);
                if (rep == null) {
                    // See if we can use the default
                    DocRefHolder docHolder = (DocRefHolder) getMainNode();
                    if (docHolder != null) {
                        rep = docHolder.getDefaultRep(this);
                    }
                }
                if (rep != null) {
                    InputStream isRep = rep.getDocFilterInputStream(this, is,
                        rep.getEncoding());
                    if (isRep != null)
                        is = isRep;
                }
            }
        } catch (Exception e) {
            if (showOpenError) {
                getRuntime().showError(
                    NLS.bind(Messages.DocRefNodeImpl_ErrorAccessing, getDocFullPath()), e);
            }
            // Closes a stream opened before the failure so the file handle is released.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException closeEx) {
                    // Nothing more can be done with the stream
                }
            }
            is = null;
        }

        // Also reached when the file is not accessible; clearing the path makes later runs treat
        // this document as unmapped.
        if (is == null) {
            // Can't read it, so there is nothing for output until we are
            // overwritten
            setDocFullPath((String) null);
        }
        return is;
    }

    /**
     * Writes through java.io to the local file location, not through IFile, so missing parent
     * folders are created first; returns null after showing an error, including when the file has
     * no local location.
     */
    protected OutputStream getOutputStream() {
        IFile doc = getDocFile();
        // Make the folders if necessary
        IPath path = doc.getLocation();
        if (path == null) {
            getRuntime().showError(
                NLS.bind(Messages.DocRefNodeImpl_ProblemSavingFile, doc, doc.getLocationURI()));
            return null;
        }
        File docFile = path.toFile();
        try {
            // FileOutputStream fails with FileNotFoundException when the parent directory is
            // missing, so folders are created before opening.
            ResourceHelper.createRequiredFolders(doc, null);
            return new BufferedOutputStream(new FileOutputStream(docFile));
        } catch (FileNotFoundException e) {
            getRuntime().showError(NLS.bind(Messages.DocRefNodeImpl_ErrorAttemptingToSave, docFile),
                e);
        } catch (CoreException e) {
            getRuntime().showError(
                NLS.bind(Messages.DocRefNodeImpl_ErrorAttemptingToCreateFolders, docFile), e);
        }
        return null;
    }

    /**
     * DocHelper maps the document file to a rep type number, with negative meaning none; results
     * may be null, as getInputStream passes it.
     */
    protected RepNode getRepNode(ExecutionStatusInternal results) {
        // Find the rep type
        int repTypeNum = DocHelper.getRepTypeForDoc(getDocFile(), results, getRuntime());

        if (repTypeNum >= 0) {
            return getStructNode().getRepByType(repTypeNum);
        }
        return null;
    }

    // Sets up the rep runtime and the document stream for the given io runtime
    @Override
    public void setupIoRuntime(MapExecutionContextInternal ec, RuntimeElemNode elemNode,
        IoRuntime ioRuntime) {
        String docFullPath = getDocFullPath();
        if (docFullPath == null) {
            // No doc, so it is silently considered unmapped
            return;
        }

        IFile docFile = getDocFile();

        // See what rep type we should use
        if (docFile.isAccessible()) {
            // When no rep is found, the io runtime keeps whatever rep runtime it already has.
            RepNode inputRepNode = getRepNode(ec.getExecutionStatusInternal());
            if (inputRepNode != null) {
                if (!ioRuntime.setAndValidateRepRuntime(ec, elemNode,
                    inputRepNode.getRepRuntime())) {
                    // Don't do anything, the error message has already been
                    // given by setAndValidate..
                    return;
                }
            }
        } else {
            // A missing output file falls through, since getOutputStream creates it; only a
            // missing input stops setup here.
            if (ioRuntime instanceof IoReadRuntime) {
                // Only a missing input doc is reported, and not during
                // automatic tests
                RuntimeTestContext tc = ec.getTestContext();
                if (tc == null || !tc.isAutomatic()) {
                    getRuntime()
                        .showError(
                            NLS.bind(Messages.DocRefNodeImpl_ErrorAccessing, docFile
                                .getFullPath().toString()));
                }
                return;
            }
        }

        String systemId = null;
        // The file's location URI identifies the test document to the io runtime.
        systemId = docFile.getLocationURI().toString();
        ioRuntime.setTestDocumentSystemId(systemId);

        // Assumes the execution context for this io runtime is stream-based.
        IoStreamRuntimeExecutionContext ioEc = (IoStreamRuntimeExecutionContext) ec
            .getIoRuntimeExecutionContext(ioRuntime);
        if (ioRuntime instanceof IoReadRuntime) {
            // getInputStream reports its own errors and may return null, which is passed on as is.
            ioEc.setInputStream(getInputStream(true));
        } else {
            ioEc.setOutputStream(getOutputStream());
        }
    }

    /**
     * @see com.valtano.base.BaseNodeImpl#postCloneFixup(com.valtano.base.BaseNode, int)
     */
    @Override
    public void postCloneFixup(BaseNode origRoot, int cloneFlags) {
        // Point our elemNode to the matching element found by name
        if (_elemNode != null) {
            // Re-resolves the element by name in the cloned root; any root that is not a MapNode
            // is treated as a StructNode, and no match leaves null.
            if (origRoot instanceof MapNode) {
                MapNode map = (MapNode) origRoot;
                _elemNode = map.findMapElem(_elemNode.toString());
            } else {
                StructNode struct = (StructNode) origRoot;
                _elemNode = struct.findElem(_elemNode.toString());
            }
        }
        super.postCloneFixup(origRoot, cloneFlags);
    }

    @Override
    public String treeDisplayString() {
        return toString();
    }

    @Override
    public String getDocTypeString() {
        switch (_docType) {
        case INPUT:
            return Messages.DocRefNodeImpl_Input;
        case OUTPUT:
            return Messages.DocRefNodeImpl_Output;
        }
        return "??? Unknown: " + _docType; //$NON-NLS-1$
    }

    @Override
    public String toString() {
        String ss = getDocTypeString();

        if (_elemNode != null) {
            // Example: "Order (Input) doc: /Proj/Sample Data/a.xml"; the field is read directly so
            // displaying never triggers the path fixup.
            ss = _elemNode.toString() + " (" + ss + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (_docReposPath != null) {
            ss += " doc: " + _docReposPath; //$NON-NLS-1$
        }

        // The identity hash suffix tells apart nodes with equal text in debug logs.
        if (_log.isDebugEnabled())
            return ss + " id: 0x" + Integer.toHexString(Util.id(this));
        return ss;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // The order of version, properties and objects here must match doImportProperties and
        // doImportObjects.
        context.exportVersion(NodeTypeNumbers.DOCREF, CURRENT_VERSION);
        context.exportPropInt(_docType, "docType");
        context.exportPropString(_docReposPath, "docReposPath");
        context.exportObject(_elemNode, "elemNode");
        context.exportObject(_structNode, "structNode");
        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws IOException {
        _version = context.importVersion(NodeTypeNumbers.DOCREF, CURRENT_VERSION);
        // A version 0 stream carries no properties, so the fields keep their defaults.
        if (_version >= 1) {
            _docType = context.importPropInt("docType");
            _docReposPath = context.importPropString("docReposPath");
        }
        super.doImportProperties(context);
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {
        // Object names by version: below 3 "mapElemNode", 3 and 4 "exprHolderNode", 5 and up
        // "elemNode"; structNode only exists from version 2.
        if (_version < 3) {
            _elemNode = (MapElemNode) context.importObject("mapElemNode");
        } else if (_version < 5) {
            _elemNode = (RuntimeElemNode) context.importObject("exprHolderNode");
        } else {
            _elemNode = (RuntimeElemNode) context.importObject("elemNode");
        }

        if (_version >= 2) {
            _structNode = (StructNode) context.importObject("structNode");
        }

        // Doc refs from older versions have to be fixed up so the full path
        // includes the project name and the Sample Data
        if (_version < 4) {
            // Only flagged here; the rewrite happens in getDocFullPath, which needs the main node
            // and its project.
            _needVersion3Fixup = true;
        }

        super.doImportObjects(context);
    }

}
