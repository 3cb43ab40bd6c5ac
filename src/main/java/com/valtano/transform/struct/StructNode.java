/*
 * Declares the contract for a structure node, joining the main-node, document-reference and
 * namespace-holder roles. It exposes the root, row and record elements, path-based element lookup,
 * and representation (rep) lookup and creation by type code, by type node or by name. It also
 * declares loading of elements from XML text through SAX, a validation lifecycle that reports into
 * execution-status objects, and runtime, template and sample-file accessors. No behaviour is
 * defined here, so call order and null handling depend on each implementation.
 */
package com.valtano.transform.struct;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.TreeActionCommon;
import com.valtano.transform.NamespaceHolder;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.namespacecontainer.NamespaceContainerNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.rep.RepRuntime;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public interface StructNode
    extends TransformMainNode, DocRefHolder, NamespaceHolder, BaseMainNode
{
    /**
     * The string constants from ROOT_ELEM to DOC_FOLDER spell the property names of the matching
     * accessors declared below (rootElem, rowElem, defaultRep, showOnlyVisibleElems, docFolder).
     */
    final static String ROOT_ELEM = "rootElem";

    final static String ROW_ELEM = "rowElem";

    final static String DEFAULT_REP = "defaultRep";

    public final static String SHOW_ONLY_VISIBLE_ELEMS =
        "showOnlyVisibleElems";

    public final static String DOC_FOLDER = "docFolder";

    // Run time execution constants
    public final static boolean DO_VALIDATE = true;

    /**
     * These are plain int codes 0, 1 and 2 rather than an enum, so the compiler does no range
     * check wherever an int is meant to hold one of them.
     */
    public final static int VALIDATE_UNKNOWN = 0;

    public final static int VALIDATE_FOR_INPUT = 1;

    public final static int VALIDATE_FOR_OUTPUT = 2;

    boolean isExecutable();

    boolean isSavesObjects();

    public boolean requiresFullMapValidation();

    public BaseNode getHeader(int fileType);

    public List<NamespaceContainerNode> getNamespaceContainers();

    public ElemNode getRootElem();

    public void setRootElem(ElemNode rootElem);

    public boolean isShowOnlyVisibleElems();

    public void setShowOnlyVisibleElems(boolean showOnlyVisibleElems);

    public IFolder getDocFolder();

    public void setDocFolder(IFolder docFolder);

    public String getAppliedTemplatePath();

    public void setAppliedTemplatePath(String value);

    /**
     * Both overloads look an element up by a path string; the second adds a flag saying whether
     * hidden elements are included.
     */
    ElemNode findElem(String path);

    ElemNode findElem(String path, boolean includeHidden);

    public ElemNode getRowElem();

    public void setRowElem(ElemNode rowElem);

    public RepNode getEffectiveRep();
    
    public RepRuntime getEffectiveRepRuntime();

    public RepNode getDefaultRep();

    public void setDefaultRep(RepNode rep);

    // Gets the RepNode for the type
    public RepNode getRepByType(int dataType);

    // Gets the RepNode for the name.
    public RepNode getRepByName(String typeName);

    // Gets the associated rep for the type.
    public RepNode getRepByType(BaseTypeNode type);

    /**
     * These mirror the getRepByType overloads: they are keyed either by an int type code or by a
     * BaseTypeNode, and a TreeActionCommon is passed in alongside.
     */
    public RepNode addRep(int type, TreeActionCommon action);

    public RepNode addRep(BaseTypeNode type, TreeActionCommon action);

    public XmlRepNode getXmlRep(BaseNode typeNode);

    public boolean isShowDocument();

    public long getCreationTimestamp();

    public void setCreationTimestamp(long timestamp);

    /**
     * setElemsFromString takes the text itself and setElemsFromInputSource takes a SAX
     * InputSource; parse errors surface as SAXException and read errors as IOException.
     */
    public void setElemsFromString(String str) throws SAXException, IOException;

    public void setElemsFromInputSource(InputSource inputSource)
        throws SAXException, IOException;

    /**
     * The short overload takes only the status sink; the longer one adds a forWhat code and
     * validation flags. Both write into the ExecutionStatusInternal they are given.
     */
    public void validate(ExecutionStatusInternal status);

    public void validate(int forWhat,
                         ExecutionStatusInternal status,
                         int validationFlags);

    public void validateNamespaces(ExecutionStatusInternal status);

    public void validateStructDocRefs();

    public ExecutionStatusImpl getCurrentResults();

    /**
     * startValidating and endValidating are declared as a pair, with isValidating to query the
     * state between them; getCurrentResults returns the concrete ExecutionStatusImpl type.
     */
    public void startValidating();

    public void endValidating();

    public boolean isValidating();

    public void setupValidationContext(
                                       TransformCompareTreesContext treeActionContext);

    public boolean isAutoFixNamespaceMismatch();

    public String getStructRuntimeName();

    public StructWithMapRuntime getStructRuntime();

    public String producesNonDocumentOutput();

    public ElemNode getRecord();
    
    /**
     * Sample input files are returned keyed by a String.
     */
    public Map<String, IFile> getInputSampleFiles();
}
