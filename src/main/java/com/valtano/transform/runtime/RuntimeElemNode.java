package com.valtano.transform.runtime;

import com.valtano.base.BaseNode;
import com.valtano.base.NodeAndIndex;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.codegen.CodeGenContext;
import com.valtano.transform.codegen.GenerateCallContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.StructNode;

import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

//--------------------------------------------------------------------------
public interface RuntimeElemNode extends ExprHolderNode, NamespaceHolderElem {
  //--------------------------------------------------------------------------

  RuntimeElemNode getRootElem();

  /**
   * Called from within a map, can assume that the user has the accessor for
   * this element.
   */
  RuntimeElemNode getAttribute(String name);

  /**
   * Attribute nodes of this element.
   */
  List<RuntimeElemNode> getAttributes();
  
  /**
   * Appends attribute nodes to the given list rather than creating one.
   */
  void getAttributes(List<RuntimeElemNode> list);
  
  //----------------------------------------------------------------
  //
  // Accessors that will only have meaning if on a rep node
  //

  /**
   * Returns the RepRuntime if this element is visible. Returns null, if this is
   * not a visible entity.
   */
  RepRuntime getRepRuntime();

  /**
   * Get a representation.
   */
  RepRuntime getEffectiveRep();

  /**
   * Returns the first header representation. Can be used to get to the app info
   * of the repository declaration.
   */
  BaseNode getEffectiveRepHeader();

  /**
   * Get the representation that is considered to be the "main" one. This
   * attempts to get past handlers.
   */
  RepRuntime getMainEffectiveRep();

  /**
   * Returns the runtime main rep for this node, if not, gets the runtime rep
   * that TDM will actually do execution against.
   * As opposed to getEffectiveRep, does not set the main rep to null
   * after hitting a custom handler.
   * Used to retrieve rep properties for initializing values for data that is
   * not in the underlying data volume.
   */
  RepRuntime getRuntimeMainRep();
  
  /**
   * Returns true if the node is an enumeration. If this method returns true,
   * the enumerationsgetCodeValue.. methods can be called.
   */
  boolean containsValues();

  public java.util.Set getCodeValues();

  //----------------------------------------------------------------
  //
  // Accessors that will only have meaning if on a struct node
  //
  
  public StructNode getStructNode();
  
  public String getStructUserName();

  public RuntimeElemNode getElemBySeq(String seqId);

  /**
   * Returns the integer reference in string form. Will cause the integer ref to
   * be assigned.
   */
  public String inrefString();
  
  /**
   * Returns the type of node. Valid values are: TYPE_ATTRIBUTE, TYPE_ELEMENT
   */
  int getElemType();

  int getGroupType();

  boolean isGroupContainer();

  //----------------------------------------------------------------
  //
  // Methods that can apply to either
  //

  boolean appearsInDocument();

  boolean canChoose();

  /**
   * Returns -1 (for unbounded), 0, 1, a very large number will be returned for
   * unbounded
   */
  int getOccurMaxTimes();

  int getOccurMinTimes();

  int getMinSize();

  int getMaxSize();

  int getDataType();

  int getDataFormat();

  int getDecimalPositions();

  // If a node appears more than once, the first instance returns true for
  // mustIter, the rest return true for canIter
  boolean mustIter();

  boolean canIter();
  
  boolean canIterNotRoot();

  boolean isVisible();

  boolean isOptional();

  boolean isNullable();

  int getEdiElemType();

  String getEdiElemRef();

  String getEdiSyntaxRules();

  String getDefaultValue();

  ExprNode getDefaultValueExpr();

  String getSequenceId();

  AvroElemProps getAvroProps();
  
  String getExternalName();

  boolean isDefaultValue();

  boolean isRowElem();

  boolean hasInheritsFrom();
  
  IFile getInheritsFromFile();
  
  StructNode getInheritsFrom();

  String getInheritsFromUserName();

  int getInheritsFromCopyRule();
  
  boolean isDifferentFromInherited();

  /**
   * Returns immutable children. NOTE: The Internal interface is required to
   * treat these as mutable.
   */
  List getReadOnlyChildren();

  RuntimeElemNode getUseChildrenOf();

  StructNode getRepHandlerStruct();

  /**
   * Set the representation handler for the child nodes. This call can only be
   * made on the root of the Map.
   */
  void setRepHandlerStruct(StructNode repStruct);
  
  int getStartOffset();
  
  int getColumn();
  
  String getDelimInitiator();
  String getDelimTerminator();
  String getDelimRelease();
  boolean isDelimIncludeInitiator();
  boolean isDelimIncludeTerminator();
  boolean isJavaFlatSubclassRoot();
  
  // The xpath name is namespace qualified
  public String getXpathName();

  int computeTotalSize();

  RuntimeElemNode getFirstChild(List list, int index, String uri, String name);

  BaseNode getFirstChildAndRecord(List list, int index, String uri, String name,
      NodeAndIndex nodeAndIndex);
  
  public boolean containsOnlyAttributesOrValues();
  
  public void genXqueryComputedConstStart(StringBuffer sb,
      ExprNode container, ExprHolderNode exprHolderNode,
      CodeGenContext cgc, GenerateCallContext gcc) ;
    
    public void genXqueryComputedConstEnd(StringBuffer sb);
    
    //----------------------------------------------------------------
    //
    // For Dimensions
    //
    
    /**
     * Returns the "inner node" on a dimension.
     */
    default public RuntimeElemNode getDimensionInnerNode()
    {
      // Descends through first children while the node is a dimension, so each dimension needs at
      // least one child. Returns this when it is not a dimension.
      RuntimeElemNode innerNode = this;
      while (innerNode.isDimension())
      {
        innerNode = (RuntimeElemNode)innerNode.getChildAt(0);
      }
      
      return innerNode;
    }

  /**
   * Returns true if the node is not an enumeration, record, or choice
   */
  default boolean isPrimitive() {
    // A node with code values always counts as an enum here, so it is never primitive.
    return !isEnum() && !isRecord() && !isChoice();
  }
  default boolean isEnum() {
    return containsValues();
  }
  
  default boolean isDuration()
  {
    // Duration is decided by data type alone.
    return getDataType() == 23;
 
  }
  /**
   * Returns true if the node is a duration and is iso
   */
  default public boolean isIsoDuration()
  {
    // Only data formats 0 and 701 count as ISO. Any other format on a duration returns false.
    return isDuration() &&
      (getDataFormat() == ElemNode.DF_DEFAULT ||
          getDataFormat() == ElemNode.DF_DURATION_ISO8601);
  }
  
  default boolean isRecord() {
    // A dimension is none of these things
    if (isDimension()) {
      return false;
    }
    return getGroupType() == ElemNode.GROUP_SEQUENCE || getGroupType() == ElemNode.GROUP_ALL;
  }
  default boolean isChoice() {
    return getGroupType() == ElemNode.GROUP_CHOICE;
  }
   default boolean isAlternative() {
    // The parent must be a RuntimeElemNode, or the cast fails.
    return getParentBaseNode() != null && ((RuntimeElemNode) getParentBaseNode()).isChoice();
  }
  default boolean isMap() {
    return getGroupType() == ElemNode.GROUP_MAP;
  }
  default boolean isMapEntry() {
    return getParentBaseNode() != null && ((RuntimeElemNode) getParentBaseNode()).isMap();
  }

  /**
   * Returns true if the node occurs as an array. True if occurMaxTimes is
   * unbounded or occurMaxTimes > 1
   */
  default boolean isArray() {
    // The check covers both -1 and the very large value for unbounded, since the latter is greater
    // than 1.
    if (getOccurMaxTimes() == -1 || getOccurMaxTimes() > 1) {
      return true;
    }
    return false;
  }

  /**
   * Returns true if this node is a dimension.
   */
  default boolean isDimension() {
    // Dimension status comes only from the Avro properties.
    return getAvroProps().isAvroArrayDimension();
  }

  default boolean isOptional(boolean omitTopLevelCheck) {
    // With the flag false this is plain isOptional(). With it true, any non-root child of a group
    // type 3 parent is optional, as is an Avro optional array.
    if (!omitTopLevelCheck) {
      return isOptional();
    }
  
    if (!isRoot() && ((RuntimeElemNode)getParentBaseNode()).getGroupType() == ElemNode.GROUP_ALL) {
      return true;
    }

    if (isOptional()) {
      return true;
    }

    return getAvroProps().isAvroOptionalArray();
  }

  }
