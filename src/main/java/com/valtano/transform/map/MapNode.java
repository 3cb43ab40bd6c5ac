package com.valtano.transform.map;

import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.transform.NamespaceHolder;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.doc.DocRefHolder;
import com.valtano.transform.doc.DocRefNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;

import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapRuntime;

/**
 * A map from an input structure and representation to an output one, with an optional next map.
 * The constants below name the properties it stores.
 */
public interface MapNode extends TransformMainNode, DocRefHolder, NamespaceHolder, BaseMainNode
{

  // Property names used for map relationships
  public static final String INPUTSTRUCT = "inputStruct";
  public static final String OUTPUTSTRUCT = "outputStruct";
  public static final String INPUTREP = "inputRep";
  public static final String OUTPUTREP = "outputRep";
  /**
   * Property name for the link to the map returned by getNextMap.
   */
  public static final String NEXTMAP = "nextMap";
  public static final String INPUTSHOW_ONLY_VISIBLE_ELEMS = "inputShowOnlyVisibleElems";
  public static final String OUTPUTSHOW_ONLY_VISIBLE_ELEMS = "outputShowOnlyVisibleElems";
  public static final String INPUT_DOC_FOLDER = "inputDocFolder";
  public static final String OUTPUT_DOC_FOLDER = "outputDocFolder";
  public static final String INPUT_USE_MAP_FOR_DOCS = "inputUseMapForDocs";
  public static final String OUTPUT_USE_MAP_FOR_DOCS = "outputUseMapForDocs";
  public static final String USE_STRUCT_VALIDATION = "useStructValidation";
  public static final String USE_OUTPUT_VALIDATION = "useOutputValidation";

  // Names for the input and output
  public static final String ORIG_MAP = "Map1";
  public static final String DERIVED_MAP = "Map2";

  /**
   * Value for the boolean side arguments of addBuiltinStruct, addStructToMap and the path prefix
   * methods. Passing false selects the output side.
   */
  public static final boolean INPUT = true;

  /**
   * Bit flags for the options argument of validate and validateSubTree. Each is a distinct power
   * of two, so they combine with |. For example, VALIDATE_FOR_RUNTIME | VALIDATE_TOP_LEVEL is 2048
   * + 8192 = 10240. Values added here must not reuse a bit that is already taken.
   */
  public static final int VALIDATE_MISSING_STRUCT_ELEM_ADD = 64;
  public static final int VALIDATE_EXPAND_RECURSIVE = 128;
  public static final int VALIDATE_ONLY_SHOWN = 256;
  public static final int VALIDATE_MATERIALIZE_ALL_STRUCT_ELEMS = 512;
  public static final int VALIDATE_NO_PROGRESS_MONITOR = 1024;
  public static final int VALIDATE_FOR_RUNTIME = 2048;
  public static final int VALIDATE_REFERENCES_ONLY = 4096;
  public static final int VALIDATE_TOP_LEVEL = 8192;
  public static final int VALIDATE_DELETE_MAP_REF = 16384;

  public Writer getExportWriter();

  MapElemNode findMapElemWithMaterialize(MapElemNode elem, String name);

  MapElemNode findMapElem(String name);

  public MapRuntime getMapRuntime(RuntimeEngineInternal runtime);

  void resetMapRuntime();

  /**
   * The getEffective methods below are documented to give the same result whether or not this
   * returns a map.
   */
  public MapNode getNextMap();

  public void setNextMap(MapNode m);

  public void addBuiltinStruct(String name, boolean input);

  public void addStructToMap(StructNode s, boolean inputStruct);

  public String getInputStructUserName();

  public String getOutputStructUserName();

  public StructNode getInputStruct();

  public void setInputStruct(StructNode i);

  public StructNode getOutputStruct();

  public void setOutputStruct(StructNode o);

  public NamespaceHolderDelegate getInputNamespaceHolderDelegate();

  public void setInputNamespaceHolderDelegate(NamespaceHolderDelegate del);

  public NamespaceHolderDelegate getOutputNamespaceHolderDelegate();

  public void setOutputNamespaceHolderDelegate(NamespaceHolderDelegate del);

  public MapElemNode getInputMapElem();

  public void setInputMapElem(MapElemNode mapElem);

  public MapElemNode getOutputMapElem();

  public void setOutputMapElem(MapElemNode mapElem);

  public RepRuntime getInputRepRuntime();

  public RepRuntime getOutputRepRuntime();

  public RepRuntime getInputXmlRepRuntime();

  public RepRuntime getOutputXmlRepRuntime();

  public RepNode getInputRep();

  // Get the input rep regardless of whether or not there is a next map
  RepNode getEffectiveInputRep();

  // Get the input rep runtime regardless of whether or not there is a next map
  RepRuntime getEffectiveInputRepRuntime();

  RepRuntime getRuntimeInputRepRuntime();

  public void setInputRep(RepNode input);

  public void setInputRepRuntime(RepRuntime rt);

  public void setInputXmlRepRuntime(RepRuntime rt);

  // Get the output rep regardless of whether or not there is a next map
  RepNode getEffectiveOutputRep();

  // Get the output rep runtime regardless of whether or not there is a next map
  RepRuntime getEffectiveOutputRepRuntime();

  RepRuntime getRuntimeOutputRepRuntime();

  public RepNode getOutputRep();

  public void setOutputRep(RepNode output);

  public void setOutputRepRuntime(RepRuntime rt);

  public void setOutputXmlRepRuntime(RepRuntime rt);

  /**
   * Expression references to map elements that are held as invalid. The add and remove methods
   * below change this set one entry at a time, while the setter replaces the whole set.
   */
  public Set<ExprMapElemRefNode> getInvalidMapElemRefs();

  public void setInvalidMapElemRefs(Set<ExprMapElemRefNode> invalidMapElemRefs);

  public void addInvalidMapElemRef(ExprMapElemRefNode exprMapElemRef);

  public void removeInvalidMapElemRef(ExprMapElemRefNode exprMapElemRef);

  public boolean isInputShowOnlyVisibleElems();

  public void setInputShowOnlyVisibleElems(boolean inputShowOnlyVisibleElems);

  public boolean isOutputShowOnlyVisibleElems();

  public void setOutputShowOnlyVisibleElems(boolean outputShowOnlyVisibleElems);

  /**
   * The flag is kept per document reference and is read back through the same reference given to
   * setUseMapForDocs.
   */
  public boolean isUseMapForDocs(DocRefNode docRef);

  public void setUseMapForDocs(DocRefNode docRef, boolean set);

  boolean isAllowsInputStruct();

  boolean isAllowsOutputStruct();

  boolean isAllowsSelectInputDoc();

  boolean isAllowsSelectOutputDoc();

  boolean isAllowsShowInput();

  boolean isAllowsShowOutput();

  // True if runtime validation needs to happen (ie. a next map is not present,
  // no structs present, etc.)
  boolean isNeedsRuntimeValidation();

  public void setUseStructValidation(boolean useVal);

  public boolean isUseStructValidation();

  public void setUseOutputValidation(boolean useVal);

  public boolean isUseOutputValidation();

  public List<String> getValueSets();

  public void setValueSets(List<String> sets);

  public Map<String, String> getValueSetKeys();

  public void setValueSetKeys(Map<String, String> keys);

  public String getTestRunName();

  /**
   * Overload without an options argument. The overload below takes VALIDATE_ flags combined into
   * one int.
   */
  public void validate(ExecutionStatusInternal status);

  public void validate(int options, ExecutionStatusInternal status);

  // used for null transforms
  public void validateSubTree(int options, ElemNode repElem, MapElemNode mapElemSrc, int numFails,
      ExecutionStatusInternal status, int depth);

  // Adds the expression to the mapElem for the language
  public void addExprToProcess(MapElemNode mapElem, int lang, String rtExpr);

  // Processes the expressions to add by the validator
  public void processExprsToAdd(ExecutionStatusInternal status);

  /**
   * Status of the most recent validation, so callers can read results without validating again.
   */
  public ExecutionStatus getLastValidatedResults();

  // Returns the input or output path prefix, this will be of class XPathNode
  BaseNode getPathPrefix(boolean inputNode);

  // Sets the input or output path prefix, a null value clears it
  void setPathPrefix(boolean inputNode, BaseNode pathPrefixString);

  // Returns true if there are external java calls - this means it may not be
  // able
  // to run in the "zero parse perf map" mode
  public boolean hasExternalJavaCalls();
}
