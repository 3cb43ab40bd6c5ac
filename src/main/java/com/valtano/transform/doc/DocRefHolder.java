package com.valtano.transform.doc;

import com.valtano.base.BaseNode;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.struct.RepNode;

import java.util.List;

import org.eclipse.core.resources.IFolder;

/**
 * BaseNode that maintains a list of references.
 *
 */

public interface DocRefHolder extends BaseNode
{
    /** 
     * Return the list of docrefs of a given type that belong 
     * to this node
     */
    public List getDocRefs(int docType);

    /**
     * docType takes the DocRefNode type codes, such as INPUT or OUTPUT. DocHelper.calcDocPath
     * casts the runtime's main node to this interface. It calls getDocFolder and uses
     * getDefaultDocFolder when that returns null.
     */
    public DocRefNode getDocRef(int docType, BaseNode node);
    
    /** 
     * Add a reference. 
     */
    public DocRefNode addDocRef(int docType, RuntimeElemNode node, String location);

    /**
     * Remove a reference
     */
    public void removeDocRef(DocRefNode docRef);
    
    /**
     * Look at this node and add docrefs to this node for all
     * referenced documents. 
     */
    public void addDocRefs(RuntimeElemNode node);
    
    /**
     * Get the doc folder for the docRef
     */
    public IFolder getDocFolder(DocRefNode docRef);

    /**
     * Get the folder to use if the doc folder does not yet exist.
     */
    public IFolder getDefaultDocFolder(DocRefNode docRef);
    
    /**
     * Get the default structure to be used with this docref
     */
    public RepNode getDefaultRep(DocRefNode docRef);
}
