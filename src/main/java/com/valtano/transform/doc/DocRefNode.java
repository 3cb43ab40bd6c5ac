package com.valtano.transform.doc;

import com.valtano.base.BaseNode;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.func.IoRuntime;
import com.valtano.transform.struct.StructNode;

import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;

/**
 * This node represents a reference to an input or output
 * document.
 */
public interface DocRefNode extends BaseNode
{
    /**
     * Property keys for the type, element node and full path. The path key's value differs from
     * the constant's name, so look it up through the constant.
     */
    public final static String DOCTYPE = "docType";
    public final static String ELEMNODE = "elemNode";
    public final static String DOCREPOSPATH = "docFullPath";

    /**
     * Input document
     */
    public final static int INPUT = 1;
    /**
     * Output document
     */
    public final static int OUTPUT = 2;

    /**
     * Hand typed input
     */
    public final static int HAND_ENTERED = 4;
    
    /**
     * Display only 
     */
    public final static int DISPLAY = 5; 
    
    /**
     * Type codes are not contiguous: 3 is unused. A new code must not reuse 1, 2 or 4 to 9.
     */
    public final static int TEST_CASE_INPUT = 6;
    public final static int TEST_CASE_OUTPUT = 7;
    
    /**
     * File is accessible via Eclipse Resources
     */
    public final static int FILE_RESOURCE = 8;
    /**
     * File is accessible via the java file system
     */
    public final static int FILE_EXTERNAL = 9;

    /**
     * Interface fields are implicitly static and final, so this is a constant. It matches the
     * reportError argument of getInputStream.
     */
    public boolean REPORT_ERROR = true;
    
    public int getDocType();
    public void setDocType(int type);
    
    public RuntimeElemNode getElemNode();
    public void setElemNode(RuntimeElemNode elemNode);

    public String calcDocPath();

    public String getDocFullPath();
    public IPath getDocFullPathAsIPath();
    public void setDocFullPath(String expr);
    public void setDocFullPath(IPath path);
    
    /**
     * The node that represents the structure of this document.
     */
    public StructNode getStructNode();
    public void setStructNode(StructNode structNode);
    
    public InputStream getInputStream(boolean reportError);
    
    /**
     * Get the document as an IFile
     */
    public IFile getDocFile();
    
    /**
     * Given an exec context and a runtime element to be used as
     * the context node, set up the IoRuntime appropriate for this
     * doc ref node. 
     */
    public void setupIoRuntime(MapExecutionContextInternal execContext, RuntimeElemNode contextNode, IoRuntime alVal);
    
    public String getDocTypeString();
}
