/*
 * Finds, lists and creates document files kept in a workspace folder tied to a main node and an
 * optional doc ref, and records which rep type a document belongs to as a persistent property.
 * calcDocPath is the hub: it resolves the main node to a DocRefHolder and picks that holder's
 * folder for the doc ref, falling back to its default folder. The listing, lookup, naming and
 * creation methods all build on the path it returns. A null path means no holder was found, and
 * callers turn that into null, an empty array or false. Workspace errors are shown through the
 * runtime, or recorded in an execution status when one is given.
 */
package com.valtano.transform.doc;

import com.valtano.base.AppRuntime;
import com.valtano.base.BaseNode;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.ResourceProperties;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocHelper {
    private static final Logger _log = LoggerFactory.getLogger(DocHelper.class);

    /**
     * Associate the given rep type with the given document
     */
    public static void setRepTypeForDoc(
        IFile docNode,
        RepNode repNode,
        ExecutionStatusInternal ec) {
        // Stores the base type number as a decimal string under REP_NODE_TYPE, which
        // getRepTypeForDoc parses back; e.g. type 7 is stored as "7".
        try {
            repNode.getRuntime().getProjectProperties()
                .setPersistentProperty(
                    docNode,
                    ResourceProperties.REP_NODE_TYPE,
                    Integer.toString(repNode.getBaseTypeNode().getTypeNumber()));
        } catch (CoreException e) {
            // With a status object the failure is recorded there as an item; otherwise it is shown
            // through the runtime.
            if (ec != null) {
                ec.addItem(
                    4,
                    21,
                    e,
                    null);
            } else {
                repNode.getRuntime().showError(e);
            }
        }
    }

    /**
     * Get a rep type that this document is associated with.
     */
    public static int getRepTypeForDoc(
        IFile docNode,
        ExecutionStatusInternal ec,
        AppRuntime runtime) {
        String repTypeNum = null;
        try {
            repTypeNum =
                runtime.getProjectProperties()
                    .getPersistentProperty(
                        docNode,
                        ResourceProperties.REP_NODE_TYPE);
        } catch (CoreException e) {
            if (ec != null) {
                ec.addItem(
                    4,
                    21,
                    e,
                    null);
            } else {
                runtime.showError(e);
            }
            // 0 is also the result when no property is set, and getRepForDoc treats 0 as "no rep".
            return 0;
        }

        if (repTypeNum != null) {
            // Whitespace is stripped before parsing, so a stored " 7 " yields 7; any other
            // non-numeric text throws NumberFormatException out of this method.
            return Integer.parseInt(
                StringUtils.deleteWhitespace(repTypeNum));
        }
        return 0;
    }

    public static RepNode getRepForDoc(DocRefNode docRefNode) {
        IFile docNode = docRefNode.getDocFile();
        if (docNode == null) {
            return null;
        }
        
        // With a null status, a failed property read is shown through the runtime, and the 0 it
        // yields makes this method return null.
        int repType = getRepTypeForDoc(docNode, null, docRefNode.getRuntime());
        if (repType == 0) {
            return null;
        }
        
        // The rep is looked up on the doc ref's struct node by the stored type number.
        return docRefNode.getStructNode().getRepByType(repType);
    }
    
    /*
     * Fetch the given document as a string. 
    */
    public static String getAsString(
        IFile doc)
        throws IOException, CoreException {

        // The contents are decoded with the file's own charset.
        return Util.getStringFromInputStream(
            doc.getContents(),
            doc.getCharset());

    }

    /*
     * Figure out where the document should be located.
     */
    public static IPath calcDocPath(
        AppRuntime runtime,
        IFile mainNode,
        DocRefNode docRef,
        String fileName) {

        // findMainNode's result is cast to DocRefHolder; a null result makes the whole path null.
        DocRefHolder docRefHolder =
            (DocRefHolder) runtime.findMainNode(mainNode);
        if (docRefHolder == null) {
            return null;
        }

        // A folder specific to the doc ref wins, and the holder's default folder is used only when
        // there is none.
        IFolder folder = docRefHolder.getDocFolder(docRef);
        if (folder == null) {
            folder = docRefHolder.getDefaultDocFolder(docRef);
        }

        IPath path = folder.getFullPath();
        // A null file name yields the folder path itself, which is how calcDocBasePath gets the
        // base folder; e.g. folder /proj/docs with "a.txt" gives /proj/docs/a.txt.
        if (fileName != null) {
            path = path.append(fileName);
        }
        return path.makeAbsolute();
    }

    public static IPath calcDocBasePath(
        AppRuntime runtime,
        IFile mainNode,
        DocRefNode docRef) {
        return calcDocPath(runtime, mainNode, docRef, null);
    }

    public static IFile getDefaultDoc(StructNode mainNode) {
        // No doc ref associated
        IResource[] members = getDocList(null, mainNode);

        // The default is the first file in the folder listing's order.
        if (members.length > 0) {
            return (IFile) members[0];
        }

        return null;
    }

    public static IFile getDefaultDoc(BaseNode mainNode, DocRefNode docRef) {
        IResource[] members = getDocList(docRef, mainNode);

        if (members.length > 0) {
            // A file whose full name equals the main node's name, ignoring case, is preferred;
            // e.g. main node "Order" matches "order" but not "Order.xml".
            for (int i = 0; i < members.length; i++) {
                if (members[i].getName().equalsIgnoreCase(mainNode.getName())) {
                    return (IFile) members[i];
                }
            }
            // If no name matches, the first listed file is returned.
            return (IFile) members[0];
        }

        return null;
    }

    public static IResource[] getDocList(BaseNode mainNode) {
        return getDocList(null, mainNode);
    }

    /**
     * Get all the documents associated with this main node. The doc ref's own
     * document is put first if it is not already in the list.
     */
    public static IResource[] getDocList(DocRefNode docRef, BaseNode mainNode) {
        // No resource associated
        if (mainNode.getResource() == null) {
            return new IResource[0];
        }

        IResource[] docList =
            getDocList(
                mainNode.getRuntime(),
                mainNode.getResource(),
                docRef);
        // The doc ref's own file is put first only if it is accessible and not already listed;
        // e.g. [b, c] with doc file a gives [a, b, c], while [b, a] stays unchanged.
        if (docRef != null) {
            IResource doc = docRef.getDocFile();
            if (doc != null && doc.isAccessible()) {
                boolean found = false;
                for (int i = 0; i < docList.length; i++) {
                    if (doc.equals(docList[i])) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    IResource[] newDocList = new IResource[docList.length + 1];
                    // Existing entries are shifted into slots 1 onward, leaving slot 0 for the doc
                    // ref's file.
                    System.arraycopy(docList, 0, newDocList, 1, docList.length);
                    newDocList[0] = doc;
                    docList = newDocList;
                }
            }
        }
        return docList;
    }

    public static IResource[] getDocList(
        AppRuntime runtime,
        IFile mainResource,
        DocRefNode docRef) {

        IPath path = calcDocBasePath(runtime, mainResource, docRef);

        // getFolder returns a handle even for a folder that does not exist, hence the
        // accessibility check.
        IFolder doc =
            path == null ? null : runtime.getWorkspaceRoot().getFolder(path);
        // A missing or inaccessible folder gives an empty array rather than null.
        if (doc != null && doc.isAccessible()) {
            try {
                List output = new ArrayList();
                IResource[] members = ((IContainer) doc).members();
                // This won't find folders
                for (int i = 0; i < members.length; i++) {
                    // Only direct file members are kept; subfolders and their contents are not
                    // searched.
                    if (members[i] instanceof IFile) {
                        output.add(members[i]);
                    }
                }
                return (IResource[]) output.toArray(new IResource[0]);
            } catch (CoreException e) {
                // If listing fails, the error is shown and the empty array below is returned.
                runtime.showError(e);
            }
        }
        return new IFile[0];
    }

    public static IFile getDocFile(StructNode stuctNode, String name) {
        AppRuntime runtime = stuctNode.getRuntime();
        IContainer root = runtime.getWorkspaceRoot();

        // With no doc ref, the holder is asked for its folder for a null doc ref.
        IPath path =
            calcDocPath(runtime, stuctNode.getResource(), null, name);
        if (path == null) {
            return null;
        }
        // The handle is returned whether or not the file exists yet.
        return root.getFile(path);
    }

    public static IFile getDocFile(BaseNode mainNode, DocRefNode docRef, String name) {
        AppRuntime runtime = mainNode.getRuntime();
        IContainer root = runtime.getWorkspaceRoot();

        IPath path =
            calcDocPath(runtime, mainNode.getResource(), docRef, name);
        if (path == null) {
            return null;
        }

        return root.getFile(path);
    }

    public static IFile getProposedNewDocFile(BaseNode mainNode, DocRefNode docRef, String name) {
        String fileName = name;
        int suffix = 0;
        while (true) {
            // Tries name, then name1, name2 and so on, appending the counter to the full name, so
            // "doc.txt" becomes "doc.txt1"; the loop ends at the first handle that does not exist,
            // or at null when there is no location.
            IFile file = getDocFile(mainNode, docRef, fileName);
            if (file == null || !file.exists())
                return file;
            fileName = name + ++suffix;
        }
    }

    /**
     * Create a document with the given string contents.
     */
    public static IFile createDoc(
        BaseNode mainNode, DocRefNode docRef,
        String docName,
        String contents) {
        // getBytes() without an argument encodes the contents with the platform default charset.
        return createDoc(mainNode, docRef, new ByteArrayInputStream(contents.getBytes()), docName);
    }

    public static IFile createDoc(
        BaseNode mainNode, DocRefNode docRef,
        File file) {
        AppRuntime runtime = mainNode.getRuntime();
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(file));
            // The stream is closed in finally once createDoc has used it; a missing file is shown
            // and yields null.
            return createDoc(
                mainNode, docRef,
                is,
                file.getName());
        } catch (FileNotFoundException e) {
            runtime.showError(e);
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // A failed close is only logged at debug level and does not change the result.
                    _log.debug("createDoc: closing stream failed", e);
                }
            }
        }
    }

    /**
     * Create the document, creating its folders on disk if they aren't there.
     */
    @SuppressWarnings("boxing")
    public static IFile createDoc(
        BaseNode mainNode, DocRefNode docRef, InputStream is,
        String docName) {

        AppRuntime runtime = mainNode.getRuntime();
        
        IFile docNode = getDocFile(mainNode, docRef, docName);
        if (docNode == null) {
            _log.error("createDoc: no document location for " + mainNode + " docName: " + docName);
            return null;
        }

        try {
            // Parent folders are created first because IFile.create needs an existing parent.
            ResourceHelper.createRequiredFolders(docNode, null);

            // With a null stream, only the folders are made and the handle is returned without
            // creating the file.
            if (!(is == null)) {
                // If the file already exists, create throws a CoreException, which is shown and
                // makes this return null.
                docNode.create(is, true, null);
            }
        } catch (CoreException e) {
            runtime.showError(e);
            return null;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("createDoc: " + mainNode + " docName: " + docName
                               + " IFile: " + docNode);
        }

        return docNode;
    }

    public static boolean canCreateDoc(BaseNode mainNode, DocRefNode docRef) {
        if (mainNode.getResource() == null) {
            return false;
        }

        // The placeholder name only serves to resolve the target folder; no file by that name
        // needs to exist.
        IFile docNode = getDocFile(mainNode, docRef, "doesNotMatter");
        if (docNode == null) {
            return false;
        }

        // May not create if read-only project
        return !ResourceHelper.isReadOnly(docNode.getProject());
    }

    public static boolean isSampleDataFile(IFile file) {
        if (file == null) {
            return false;
        }

        IPath path = file.getFullPath();
        // Segment 1 is the first folder below the project, e.g. /proj/Sample Data/x.csv matches,
        // while a path like /proj has too few segments.
        if (path.segmentCount() < 2) {
            return false;
        }

        return "Sample Data".equals(file.getFullPath().segment(1));
    }

}
