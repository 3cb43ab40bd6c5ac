/*
 * Base for the main (top-level) node of a transform document tree. It keeps three pieces of
 * per-document state: a dependency incarnation counter bumped whenever a referenced file changes,
 * a next-id value, and a parsing-state bit mask. parseExprTreesAfterImport uses the mask to parse
 * expression trees at most once, through a subclass hook. The node also manages document
 * references stored as children of a header child found by type. These are added, looked up,
 * pruned and removed against input or output elements. Several hooks return null or false here for
 * subclasses to override.
 */
package com.valtano.transform;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.transform.doc.DocHelper;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TransformMainNodeImpl extends BaseNodeImpl implements TransformMainNode,
   DocRefHolder
{
    private static final Logger _log = LoggerFactory.getLogger(TransformMainNodeImpl.class);

    /**
     * Only ever increases; a change in value tells holders of an older value that something this
     * node depends on was modified.
     */
    protected int               _dependencyIncarnation;

    protected int               _nextId;

    /**
     * Bit mask of parsing flags; initNodeState resets it to zero.
     */
    protected int               _parsingState;

    public TransformMainNodeImpl()
    {
        this(null);
        System.out.println("new main node");
    }

    public TransformMainNodeImpl(BaseTypeNode type)
    {
        super(type);
    }

    @Override
    public int getDependencyIncarnation()
    {
        return _dependencyIncarnation;
    }

    protected void incrementDependencyIncarnation()
    {
        _dependencyIncarnation++;
    }

    @Override
    public void referencedNodeModified(IFile modifiedFile)
    {
        // Incremented before delegating so the new value is already visible to any code the
        // superclass triggers.
        incrementDependencyIncarnation();
        super.referencedNodeModified(modifiedFile);
    }

    public void setNextId(int id)
    {
        _nextId = id;
    }

    public int getNextId()
    {
        return _nextId;
    }

    @Override
    public void initNodeState()
    {
        super.initNodeState();
        _parsingState = 0;
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return this;
    }

    /**
     * Returns the name without the extension
     */
    @Override
    public String getUserName()
    {
        return BaseTypeNode.removeExtensionStatic(getName());
    }

    @Override
    public int getParsingState()
    {
        return _parsingState;
    }

    @Override
    public void setParsingState(int state)
    {
        _parsingState = state;
    }

    /**
     * True if any bit of state is set, so passing 12 (4 | 8) matches when either parsed or being
     * parsed.
     */
    @Override
    public boolean isInParsingState(int state)
    {
        if ((_parsingState & state) != 0)
            return true;
        return false;
    }

    @Override
    public void addToParsingState(int state)
    {
        _parsingState |= state;
        if (_log.isDebugEnabled())
            _log.debug("addToParsingState: " + state + " newState: " + _parsingState);
    }

    @Override
    public void removeFromParsingState(int state)
    {
        _parsingState &= ~state;
        if (_log.isDebugEnabled())
            _log.debug("removeFromParsingState: " + state + " newState: " + _parsingState);
    }

    @Override
    public void parseExprTreesAfterImport(ExecutionStatusInternal status, IProgressMonitor pm,
       int userData)
    {
        // State 4: expression trees already parsed
        if (isInParsingState(4))
            return;

        if (_log.isDebugEnabled())
            _log.debug("parseExprTreesAfterImport - start: " + this);

        if (pm != null)
            pm.subTask(Messages.TransformMainNodeImpl_ParsingExprTrees);

        // State 8: expression trees being parsed
        addToParsingState(8);
        boolean prevIgnore = startIgnoreSetDirty();
        try
        {
            getRuntime().startDeferredSaveMode(1);
            parseExprTreesAfterImportSubclass(status, userData);
        }
        finally
        {
            getRuntime().endDeferredSaveMode(null);
            removeFromParsingState(8);
            addToParsingState(4);
            endIgnoreSetDirty(prevIgnore);
            if (_log.isDebugEnabled())
                _log.debug("parseExprTreesAfterImport - end " + this);
        }
    }

    /**
     * Subclasses must override this; the base version reports an impossible call.
     */
    public void parseExprTreesAfterImportSubclass(ExecutionStatusInternal status, int userData)
    {
        Util.impossible("Should be subclassed");
    }

    public BaseNode getHeader(int type)
    {
        return findChildByType(type);
    }

    /**
     * Creates a new reference of the given type bound to elemNode and appends it under the header.
     * When no path is given and the reference resolves a struct node, the default document's
     * portable full path is used; otherwise the path stays null.
     */
    @Override
    public DocRefNode addDocRef(int type, RuntimeElemNode elemNode, String docReposPath)
    {
        // 165 is the document reference header
        BaseNode docHeader = getHeader(NodeTypeNumbers.DOCREF_HEADER);

        if (docHeader == null)
            Util.impossible("Document reference header missing on: " + this + " resource: "
               + getResource());

        DocRefNode docRef = (DocRefNode)getRuntime().getType(NodeTypeNumbers.DOCREF).createNode();
        docRef.setDocType(type);
        docRef.setElemNode(elemNode);
        if ((docReposPath == null) && (docRef.getStructNode() != null))
        {
            IFile defDoc = DocHelper.getDefaultDoc(docRef.getStructNode(), docRef);
            if (defDoc != null)
                docReposPath = defDoc.getFullPath().toPortableString();
        }
        docRef.setDocFullPath(docReposPath);
        docRef.nodeInsert(docHeader, null, -1, 0);
        return docRef;
    }

    /**
     * Returns the first header child that matches. A type of 0 matches every type. A null
     * exprHolderNode matches references with no element node or with the root element. Otherwise
     * the element's identifying path must equal exprHolderNode's.
     */
    @Override
    public DocRefNode getDocRef(int type, BaseNode exprHolderNode)
    {
        BaseNode docHeader = getHeader(NodeTypeNumbers.DOCREF_HEADER);

        if (docHeader == null)
            Util.impossible("Document reference header missing on: " + this + " resource: "
               + getResource());

        for (Iterator it = docHeader.children(); it.hasNext();)
        {
            DocRefNode docRef = (DocRefNode)it.next();
            if (type != 0)
            {
                if (docRef.getDocType() != type)
                    continue;
            }

            if (exprHolderNode == null)
            {
                if ((docRef.getElemNode() == null) || (docRef.getElemNode().isRoot()))
                    return docRef;
            }
            else
            {
                if ((docRef.getElemNode() != null)
                   && (docRef.getElemNode().getIdentifyingPath()
                      .equals(exprHolderNode.getIdentifyingPath())))
                {
                    return docRef;
                }
            }
        }
        return null;
    }

    /**
     * Unlike getDocRef, a missing header yields an empty list instead of an impossible call. The
     * list is new, so callers may delete references while iterating it.
     */
    @Override
    public List<DocRefNode> getDocRefs(int type)
    {
        List<DocRefNode> outList = new ArrayList<DocRefNode>();
        BaseNode docHeader = getHeader(NodeTypeNumbers.DOCREF_HEADER);

        if (docHeader == null)
            return outList;

        for (Iterator it = docHeader.children(); it.hasNext();)
        {
            DocRefNode docRef = (DocRefNode)it.next();
            if (type != 0)
            {
                if (docRef.getDocType() != type)
                    continue;
            }
            outList.add(docRef);
        }
        return outList;
    }

    /**
     * Matches with equals, deletes only the first match, and reports an impossible case when none
     * is found.
     */
    @Override
    public void removeDocRef(DocRefNode docRef)
    {
        BaseNode docHeader = getHeader(NodeTypeNumbers.DOCREF_HEADER);
        for (Iterator it = docHeader.children(); it.hasNext();)
        {
            DocRefNode lookMapDocRef = (DocRefNode)it.next();
            if (lookMapDocRef.equals(docRef))
            {
                lookMapDocRef.nodeDelete();
                return;
            }
        }
        Util.impossible("document: " + docRef + " not found");

    }

    // Remove any non input/output document references
    public void removeNonIoDocRefs(boolean validateForInput)
    {
        BaseNode docHeader = getHeader(NodeTypeNumbers.DOCREF_HEADER);

        if (docHeader == null)
            return;

        for (Iterator it = docHeader.children(); it.hasNext();)
        {
            DocRefNode docRef = (DocRefNode)it.next();
            if (docRef.getElemNode() == null)
            {
                it.remove();
                continue;
            }

            ExprHolderNode elemNode = docRef.getElemNode();
            if (elemNode.isInput() != validateForInput)
                continue;

            // Expression 5 is the root input/output expression
            if (elemNode.getExpr(ElemNode.IO_EXPR) == null)
                it.remove();
        }
    }

    @Override
    public void addDocRefs(RuntimeElemNode elemNode)
    {
        addDocRefs(elemNode, null);
    }

    /**
     * Ensures one reference exists for elemNode, without marking the node dirty. An output element
     * gets an OUTPUT reference, found by path or created. For a root input element, an INPUT
     * reference with no element is rebound to it first, so no duplicate is made. Otherwise the
     * INPUT reference is looked up or created. A null elemNode also takes the input branch and
     * creates an element-less INPUT reference.
     */
    public void addDocRefs(RuntimeElemNode elemNode, StructNode elementOnlyStructNode)
    {
        boolean prevIgnore = startIgnoreSetDirty();
        try
        {
            DocRefNode docRef = null;

            if ((elemNode != null) && (!elemNode.isInput()))
            {
                // It is an output element
                docRef = getDocRef(DocRefNode.OUTPUT, elemNode);
                if (docRef == null)
                {
                    // It is brand new, add the document
                    docRef = addDocRef(DocRefNode.OUTPUT, elemNode, null);
                }
            }
            else
            {
                if ((elemNode != null) && elemNode.isRoot())
                {
                    // Try to find a reference with no element node
                    docRef = getDocRef(DocRefNode.INPUT, null);
                    if (docRef != null)
                    {
                        // Update the reference document to be the new root
                        docRef.setElemNode(elemNode);
                    }
                }

                if (docRef == null)
                {
                    // Otherwise look it up by the element node
                    docRef = getDocRef(DocRefNode.INPUT, elemNode);
                    if (docRef == null)
                    {
                        docRef = addDocRef(DocRefNode.INPUT, elemNode, null);
                    }
                }

                // Only for an element-less reference whose struct is still unknown; an existing
                // struct node is never overwritten.
                if ((elemNode == null) && (elementOnlyStructNode != null)
                   && (docRef.getStructNode() == null))
                {
                    // Record which struct it is for
                    docRef.setStructNode(elementOnlyStructNode);
                }
            }
        }
        finally
        {
            // Restores the earlier ignore setting even if lookup or creation throws.
            endIgnoreSetDirty(prevIgnore);
        }
    }

    /**
     * A null element does nothing. Because isNeedsRootIoExpr returns false in this class, the base
     * version always prunes; adding happens only in subclasses that override it.
     */
    @Override
    public void validateDocRefs(RuntimeElemNode elemNode, boolean validateForInput)
    {
        if (elemNode == null)
            return;

        if (isNeedsRootIoExpr(elemNode))
            addDocRefs(elemNode);
        else
            removeNonIoDocRefs(validateForInput);
    }

    /**
     * Removes both input and output references to the deleted file.
     */
    public void sampleDataFileDeleted(IFile modifiedFile)
    {
        removeDocRef(modifiedFile, DocRefNode.INPUT);
        removeDocRef(modifiedFile, DocRefNode.OUTPUT);
    }

    /**
     * Iterates the fresh list from getDocRefs, so deleting through removeDocRef does not disturb
     * the loop, and every reference to the file is removed.
     */
    public void removeDocRef(IFile modifiedFile, int type)
    {
        List<DocRefNode> docRefs = getDocRefs(type);
        for (DocRefNode docRef : docRefs)
        {
            if (modifiedFile.equals(docRef.getResource()))
            {
                removeDocRef(docRef);
            }
        }
    }

    public boolean allowWeakReference()
    {
        return true;
    }

    public boolean hasValidationWarnings()
    {
        return false;
    }

    @Override
    public IFolder getDocFolder(DocRefNode docRef)
    {
        return null;
    }

    @Override
    public IFolder getDefaultDocFolder(DocRefNode docRef)
    {
        return null;
    }

    @Override
    public RepNode getDefaultRep(DocRefNode docRef)
    {
        return null;
    }

    @Override
    public boolean isNeedsRootIoExpr(RuntimeElemNode elemNode)
    {
        return false;
    }

    @Override
    public void setNeedsRootIoExpr(RuntimeElemNode elemNode, boolean newValue)
    {
    }

}
