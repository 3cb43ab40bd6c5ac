package com.valtano.transform.struct;
import com.valtano.base.BaseNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.IBaseTree;
import com.valtano.base.PathUtils;
import com.valtano.base.ResourceHelper;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeDelegate;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.map.MapElemNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.util.Util;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ElemNode extends RuntimeElemNodeImpl
  implements NamespaceHolderElem, MergeNode
{
  private static final Logger _log = LoggerFactory.getLogger(ElemNode.class);

  protected StructNode _structNode;

  protected ElemNode _savedDerivedCopy;

  protected ElemNode _recursiveInheritElem;

  protected int _differentFromInheritedCount;

  /**
   * Holds the per-thread ValidationContext used by validateParentStruct and origMakeDerived.
   */
  private static final ThreadLocal<ThreadContext> _threadContext;

  private int _version;

  private static class ValidationContext
  {
    public ExecutionStatusInternal _es;

    // Elems that have already been validated
    public Set _validatedElems = new HashSet<>();

    /**
     * Maps an importer's elem to the struct whose resource becomes that elem's inheritsFromFile.
     * origMakeDerived uses it only when the elem has no inheritsFromFile yet.
     */
    public Map<ElemNode, StructNode> _importerElemsToHookUp;

    public boolean _inConditionalValidate;

    ValidationContext()
    {
    }
  }

  public static class FixupContext extends ExprHolderNodeImpl.FixupContext
  {
    public ElemNode _childStructRoot;
  }

  protected void fixupExprsWithStructInherit(TransformCompareTreesContext context,
    ElemNode childStructRoot)
  {
    try {
      List<ExprHolderNodeImpl.ExprFixupInfo> efList = context._exprFixupInfoList;
      if (efList.size() == 0) {
        return;
      }

      FixupContext fc = new FixupContext();
      fc._results = context._results;

      ElemNode lookChildStructRoot = childStructRoot;
      ElemNode inheritedElem = childStructRoot.getInheritedElem();
      if (inheritedElem == null) {
        inheritedElem = childStructRoot.getInheritedElemAtInheritsFrom();
      }

      if (inheritedElem != null) {
        StructNode parentStruct = inheritedElem.getStructNode();
        if (parentStruct.isDeleted()) {
          return;
        }

        // Walk up to the elem that inherits from the parent struct
        while (!parentStruct.getResource().equals(lookChildStructRoot.getInheritsFromFile())) {
          lookChildStructRoot = (ElemNode)lookChildStructRoot.getParentBaseNode();
          if (lookChildStructRoot == null) {
            return;
          }
        }
      }

      fc._childStructRoot = lookChildStructRoot;
      for (ExprHolderNodeImpl.ExprFixupInfo ef : efList) {
        ExprNode exprNode = ef._exprHolder.getExpr(ef._exprIndex);
        if (exprNode != null) {
          exprNode.fixupExprTree(fc);
        }
      }
    }
    catch (Throwable ex) {
      // Any failure during fixup is passed to Util.impossible rather than to the caller.
      Util.impossible(ex);
    }
  }

  @Override
  public boolean checkDepth(CompareTreesContext context,
    int currentDepth,
    int maxDepth)
  {

    if ((context._userData & 0x1000) != 0) {
      ElemNode parent = (ElemNode)getParentBaseNode();

      // The root elem is always expanded.
      if (parent == null) {
        return true;
      }

      // Keep all attrs and headers expanded
      if (RuntimeElemHelper.isAttributeOrHeader(this)
        || RuntimeElemHelper.isAttributeOrHeader(parent)) {
        return true;
      }

      RepRuntime repRuntime = getEffectiveRep();

      // If there are mandatory children and we are expandMandatory, always go on
      if (parent.getOccurMinTimes() > 0
        && (repRuntime == null || repRuntime.isExpandMandatoryElems())) {
        return true;
      }
    }

    return super.checkDepth(context, currentDepth, maxDepth);
  }

  public BaseNode checkOrigBeforeOpen(CompareTreesContext context,
    BaseNode derivedNode)
  {

    if ((context._userData & 0x1000) != 0) {
      TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;
      MapElemNode mapElem = (MapElemNode)derivedNode;

      if (_log.isDebugEnabled()) {
        _log.debug("checkOrigBeforeOpen: " + this + " derived: " + mapElem);
      }

      int childCount;
      if (context._origUseReadOnly) {
        childCount = getReadOnlyChildCount();
      }
      else {
        childCount = getChildCount();
      }

      // A group of type 0 whose first child is of elem type 5
      // is not opened
      if (getGroupType() == 0
        && childCount > 0) {
        ElemNode firstChild;
        if (context._origUseReadOnly) {
          firstChild = (ElemNode)getReadOnlyChildAt(0);
        }
        else {
          firstChild = (ElemNode)getChildAt(0);
        }
        if (firstChild.getElemType() == 5) {
          IBaseTree tree = mapElem.getTree();
          if (tree != null
            && (tcontext._uiValidateOptions & 0x20) == 0) {
            tree.refresh(mapElem);
          }
          mapElem.setStructElemExistsOnlyChildren(false, tcontext);
          return null;
        }
      }

      // The _useChildrenOf node is opened in place of this one only when the map elem already has
      // children. Otherwise nothing is opened.
      if (_useChildrenOf != null) {
        if (mapElem.getChildCount() > 0) {
          _log.debug("checkOrigBeforeOpen: using _useChildrenOf");
          return _useChildrenOf;
        }
        else {
          return null;
        }
      }

      // If the map element is in an expanded recursion,
      // use its recursive expand elem
      if (mapElem.isRecursiveExpanded()) {
        return mapElem.getRecursiveExpandElemInRecursiveExpanded();
      }

      // Whether to validate if orig is different from derived
      if (!canValidateMapElem(tcontext, mapElem)) {
        return null;
      }
    }
    else if ((context._userData & 0x20000) != 0) {
      ElemNode derivedElem = (ElemNode)derivedNode;

      // If we are recursively expanded, don't expand this elem
      if (derivedElem._recursiveInheritElem != null) {
        return null;
      }

    }

    return this;
  }

  /**
   * Marks the map elem as shown in search once its subtree is finished.
   */
  public void subTreeFinished(
    CompareTreesContext context,
    BaseNode derivedNode,
    int depth,
    boolean allAdded,
    boolean newNode)
  {

    TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

    if ((context._userData & 0x1000) != 0) {
      int maxDepth = ((TransformCompareTreesContext)context)._maxDepth;
      // A maxDepth of -1 never stops here. At exactly maxDepth the subtree was cut off, so it is
      // not marked.
      if (maxDepth != -1 && depth == maxDepth) {
        return;
      }

      MapElemNode mapElem = (MapElemNode)derivedNode;
      if (_log.isDebugEnabled()) {
        _log.debug("subTreeFinished: " + mapElem + " marking SHOW_VALIDATED");
      }

      if (canValidateMapElem(tcontext, mapElem)
        && (tcontext._mapStructValOptions & 0x80) == 0) {

        if (allAdded
          && (tcontext._uiValidateOptions & 0x40) != 0) {
          mapElem.setShownInSearch(true);
        }
      }
    }
    else if ((context._userData & 0x400000) != 0) {
      MergeDelegate.subTreeFinished(tcontext, this, derivedNode, depth);
    }
  }

  public BaseNode origMakeDerived(BaseNode derivedParent,
    CompareTreesContext context)
  {

    TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

    if (_log.isDebugEnabled()) {
      _log.debug("origMakeDerived: " + this);
    }

    if ((context._userData & 0x1000) != 0) {
      MapElemNode newNode = (MapElemNode) findType(200).createNode();

      getTransformCounters()._mapElemCreation++;

      boolean structExists = false;
      if ((context._userData & 1) != 0) {
        structExists = true;
      }

      newNode.setupFromElemNode(tcontext._mapNode, this,
        tcontext._results, structExists, false);

      if (_log.isDebugEnabled()) {
        _log.debug("origMakeDerived: created new node: " + newNode);
      }

      // If we are just adding them, mark them as used
      if ((tcontext._mapStructValOptions & 0x200) != 0) {
        newNode.setUsed(true);
      }

      MapElemNode node = (MapElemNode)derivedParent;
      return newNode;
    }
    else if ((context._userData & 0x20000) != 0) {

      ElemNode elemDerivedParent = (ElemNode)derivedParent;

      // This is set on this orig elem before cloneNode, not on the clone.
      if (getInheritsFromFile() == null) {
        ValidationContext valContext = _threadContext.get().getValContext();
        if (valContext != null
          && valContext._importerElemsToHookUp != null) {
          StructNode structNode = valContext._importerElemsToHookUp.get(this);
          if (structNode != null) {
            setInheritsFromFile(structNode.getResource());
          }
        }
      }

      ElemNode newNode = (ElemNode)cloneNode(1);

      if (_useChildrenOf != null) {
        newNode._useChildrenOf = fixUseChildrenOf(elemDerivedParent);
      }

      newNode.setStructNode(tcontext._structNode);

      // The recursive elem cannot be fixed up until the recursive parent
      // is built
      newNode.clearRecursiveInheritElem();

      newNode.setInheritsInThisStruct(false);

      // Initially it is not different
      newNode.setDifferentFromInheritedFlag(false, tcontext._condValOptions);
      newNode._differentFromInheritedCount = 0;

      // Clear this maybe, will get set correctly soon
      newNode.setMaybeDifferentFromInherited(false);

      // A namespace copy failure is recorded in the results and does not stop the clone from being
      // returned.
      try {
        newNode.copyNamespaceUriFrom(this);
      }
      catch (DesignException ex) {
        StatusItemImpl re = (StatusItemImpl)tcontext._results.addItem(
          4,
          412,
          ex);
        re.addNode(this);
      }

      // The inherited elem must be set before saveOrigCopy, because the saved copy is what later
      // decides same versus different.
      newNode.setInheritedElem(this);
      // Save the original copy, this gets used to
      // decide what is the same or different
      newNode.saveOrigCopy();

      return newNode;
    }
    else if ((context._userData & 0x400000) != 0) {
      return MergeDelegate.origMakeDerived(this, derivedParent, tcontext);
    }
    // Returns null when none of the three mode bits is set.
    return null;
  }

  protected void validateParentStruct(TransformCompareTreesContext tcontext,
    ElemNode origElem)
  {

    // This prevents validating the same node multiple times
    ValidationContext valContext = _threadContext.get().getValContext();

    // It's already been validated
    if (valContext._validatedElems.contains(origElem)) {
      if (_log.isDebugEnabled()) {
        _log.debug("validateParentStruct: skipping already validated: "
          + origElem);
      }
      return;
    }
    // The elem is marked before it is validated, so a validation that reaches the same elem again
    // returns early rather than repeating the work.
    valContext._validatedElems.add(origElem);

    _log.debug("validateParentStruct - start validating parent");

    // Parent validation always adds option 2 and always drops 0x80, whatever the caller passed.
    int parentOptions = 2
      | tcontext._condValOptions;

    parentOptions = parentOptions & ~0x80;

    origElem.conditionalValidate(tcontext._results, parentOptions);
    _log.debug("validateParentStruct - end validating parent");
  }

  /**
   * Finds the "use children of" position in a derived: from the difference
   * between the path of this element and that of the "use children of"
   * element, travel up that many parent nodes from the derived parent.
   */
  public ElemNode fixUseChildrenOf(ElemNode derivedParent)
  {
    String usePath = _useChildrenOf.getIdentifyingPath();
    String thisPath = getIdentifyingPath();

    int usePathCount = PathUtils.getPathComponentCount(usePath);
    int thisPathCount = PathUtils.getPathComponentCount(thisPath);

    // How far up the derived parent hierarchy to find the proper
    // parent node
    int delta = (thisPathCount - usePathCount);

    ElemNode lookNode = derivedParent;
    while (lookNode != null) {
      delta--;
      if (delta == 0) {
        return lookNode;
      }
      lookNode = (ElemNode)lookNode.getParentBaseNode();
    }

    Util.impossible("Use children of not found in child structure: "
      + this
      + " parent: "
      + derivedParent
      + " usePath: "
      + usePath
      + " thisPath: "
      + thisPath);
    return null;
  }

  /**
   * Whether to validate the element based on the properties of the parent map
   * elem
   */
  protected boolean canValidateMapElem(
    TransformCompareTreesContext tcontext,
    MapElemNode parentMapElem)
  {
    if ((tcontext._mapStructValOptions & 0x200) != 0) {
      return true;
    }
    else {
      // Validation is skipped only when 0x100 is set without 0x200, the parent map elem has no
      // children, and nothing under it is used. Every other case validates.
      if ((tcontext._mapStructValOptions & 0x100) != 0) {
        if (parentMapElem.getChildCount() > 0) {
          // The parent has a child, so validate all the
          // children
          return true;
        }
        else if (!parentMapElem.isUsedOrAnyDescendentUsed()) {
          // No child and nothing used, skip the validation
          return false;
        }
      }
      else {
        return true;
      }
    }
    return true;

  }

  protected ElemNode findRecursiveInheritElem(StructNode structNode,
    RuntimeElemNode derivedElem)
  {

    // First check that the element (not just the structure) is
    // inherited
    if (_inheritsFromFile == null) {
      return null;
    }

    // The elem inherits from the root of the file of the struct
    if (ResourceHelper.equals(_inheritsFromFile, structNode.getResource())) {
      return structNode.getRootElem();
    }

    // We can say that this element is recursive, if it inherits from
    // a element which is recursive (not just a structure which is
    // recursive)
    StructNode inheritsFrom = getInheritsFrom();
    if (inheritsFrom == null) {
      return null;
    }

    ElemNode inheritsRoot = inheritsFrom.getRootElem();
    // Otherwise recursion propagates from the root of the struct it inherits from.
    if (inheritsRoot != null && inheritsRoot.getRecursiveInheritElem() != null) {
      return inheritsRoot.getRecursiveInheritElem();
    }

    return null;
  }

  /**
   * Finds the recursive inherit elem for this derived element; if it is in
   * another struct, returns the parent of this element that refers to it.
   */
  public ElemNode figureOutRecursiveInheritElem(StructNode structNode,
    ElemNode origElem)
  {
    if (_log.isDebugEnabled()) {
      _log.debug("figureOutRecursiveInheritElem: " + structNode + " this: "
        + this);
    }

    // The orig elem's recursive inherit elem is preferred if it is already known. Otherwise this
    // elem is searched first and the orig elem second.
    ElemNode recursiveElem = origElem._recursiveInheritElem;
    if (recursiveElem == null) {
      recursiveElem = findRecursiveInheritElem(structNode, this);
    }

    // Otherwise look from the orig elem
    if (recursiveElem == null) {
      recursiveElem = origElem.findRecursiveInheritElem(structNode, this);
    }

    if (recursiveElem != null) {
      // Now, in the derived node, we need to find where this
      // recursive inherit is

      if (recursiveElem.getStructNode() != this.getStructNode()) {
        ElemNode lookElem = (ElemNode)getParentBaseNode();

        while (lookElem != null) {
          if (lookElem.getInheritedElem() == recursiveElem) {
            return lookElem;
          }

          if (lookElem.hasInheritsFrom() &&
            (lookElem.getInheritsFrom().getRootElem() == recursiveElem)) {
            return lookElem;
          }

          lookElem = (ElemNode)lookElem.getParentBaseNode();
        }

        if (lookElem == null) {
          Util.impossible("Can't find reference to recursive elem: " + recursiveElem
            + " in struct: "
            + recursiveElem.getStructNode()
            + " in this struct: "
            + getStructNode());
          return null;
        }
      }
      return recursiveElem;
    }

    return null;
  }

  /**
   * Clear out any children and mark this node as recursive.
   *
   * returns true if the recursive node was set.
   */
  private boolean checkAndSetupRecursiveInheritance(StructNode structNode,
    ElemNode origElem, boolean newNode, TransformCompareTreesContext tcontext)
  {

    if (_log.isDebugEnabled()) {
      _log.debug("checkAndSetupRecursive: " + structNode
        + " this: " + this);
    }

    ElemNode recursiveElem = figureOutRecursiveInheritElem(structNode, origElem);
    if (recursiveElem != null) {

      _log.debug("checkAndSetupRecursive - not processing because recursive inheritance: "
        + recursiveElem);
      setRecursiveInheritElem(recursiveElem, newNode, tcontext);

      // Remove any children it may have had
      removeAllChildren();
      return true;
    }
    return false;
  }

  @Override
  public boolean derivedSetOrigNode(BaseNode origNode,
    boolean newNode,
    int depth,
    CompareTreesContext context)
  {

    TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

    ElemNode origElem = (ElemNode)origNode;

    // Merge is handled by the merge delegate
    if ((context._userData & 0x400000) != 0) {
      return MergeDelegate.derivedSetOrigNode(origNode, this, newNode, depth, tcontext);
    }

    if (origNode == null) {
      return false;
    }

    // If this is a new part in the child, it is always different.
    boolean newInChild = isNewInChild();
    if (!newInChild) {
      // Turn off this flag, we will turn it on if we find it is actually
      // different
      setDifferentFromInherited(false, tcontext._condValOptions);
    }

    // Expr alignment runs with dirty marking suppressed, and the finally restores the previous
    // setting even when alignment throws. New nodes never have their children walked.
    if (newNode) {
      // Finds all the exprs attached to this elem, if any of
      // them refer to other exprs, makes sure they are linked up
      boolean prevIgnore = startIgnoreSetDirty();
      try {
        int len = getExprCount();
        for (int i = 0; i < len; i++) {
          // Only do if there is an expr
          if (getExprText(i) != null) {
            alignExprWithOther(i, origElem, tcontext._exprFixupInfoList);
          }
        }
      }
      finally {
        endIgnoreSetDirty(prevIgnore);
      }

      // Make sure our inherits from is not pointing to
      // something which is totally wrong.
      checkAndSetupRecursiveInheritance(getStructNode(), origElem, newNode,
        (TransformCompareTreesContext)context);
      // New nodes cannot have children
      return false;
    }

    if (_log.isDebugEnabled()) {
      _log.debug("derivedSetOrig - derived: " + this + " orig: "
        + origNode
        + " depth: "
        + depth
        + (isMaybeDifferentFromInherited() ? " MAYBEDIFF" : ""));
    }

    // If we are at depth 0, and not validating, don't do the children
    boolean doChildren = true;
    // At depth 0 children are walked only when validation option bit 1 is set.
    if (depth == 0
      && (tcontext._condValOptions & 1) == 0) {
      doChildren = false;
    }

    int copyRule = getInheritsFromCopyRule();
    // The compare type indicates what parts of the element to
    // check for differences with the original
    int compareType = 0;

    // Which part of the tree should be considered to be the "original".
    // It is not always "this"
    ElemNode savedOrig = null;
    boolean origIsAtInheritsFrom = false;
    boolean nodeAddedToOrigAndDerived = false;
    boolean doInitialize = false;

    StructNode parentStruct = getInheritsFrom();

    if (parentStruct != null && origElem == parentStruct.getRootElem()) {

      _log.debug("derivedSetOrig: AT POINT of inheritance");

      origIsAtInheritsFrom = true;

      compareType = figureCompareType(origElem, origIsAtInheritsFrom);

      // Get a copy at the point of inheritance
      // to show 'original'
      if (copyRule != 0) {
        setInheritedElemAtInheritsFrom(origElem);

        // Need to reinit, even if the orig is unchanged
        if (isNeedInheritInit()) {
          saveOrigCopy();
        }
        setMaybeDifferentFromInherited(false);

        savedOrig = getSavedOrigCopyAtInheritsFrom();
      }

      // Check all children as well
      if (origElem.hasInheritsFrom()) {
        validateParentStruct(tcontext, origElem);
      }

      // This has to come before changing to the derived,
      // we may not change to the derived due to recursive inheritance
      if (checkAndSetupRecursiveInheritance(getStructNode(), origElem,
        newNode, tcontext)) {
        return false;
      }

      // With copyRule 0 the comparison runs against the saved derived copy with compareType 31,
      // and doInitialize still follows isNeedInheritInit. Any other rule except 31 first reapplies
      // the saved derived copy onto this elem, then compares against the inherited orig.
      if (copyRule != 31 && isNeedInheritInit() && _savedDerivedCopy != null) {
        if (copyRule == 0) {
          _log.debug("derivedSetOrig: changing back to derived (NONE)");

          origElem = _savedDerivedCopy;
          savedOrig = _savedDerivedCopy;
          compareType = 31;
        }
        else {
          _log.debug("derivedSetOrig: changing back to derived (EXCEPT)");

          checkAndSetFromOrig(_savedDerivedCopy, _savedDerivedCopy,
            31, nodeAddedToOrigAndDerived,
            true, tcontext);
        }
      }

      // The derived copy is saved only while validating, and only once. Later compares reuse it.
      if (_savedDerivedCopy == null && (tcontext._condValOptions &
        1) != 0) {
        // Need a copy of this which will be checked on subsequent
        // structure compares
        saveDerivedCopy();
      }

      doInitialize = isNeedInheritInit();
    }
    else {
      // Not AT the point of inheritance, treat it normally
      _log.debug("derivedSetOrig: processing normal inherited elem");
      setMaybeDifferentFromInherited(false);

      setInheritedElem(origElem);

      // Fix up the "use children of" for older versions
      if (_version < 20 && _useChildrenOf != null
        && _useChildrenOf.getStructNode() != getStructNode()) {
        _useChildrenOf = origElem.fixUseChildrenOf((ElemNode)getParentBaseNode());
        setElemType(_useChildrenOf.getElemType());
        setGroupType(_useChildrenOf.getGroupType());
        setDataType(_useChildrenOf.getDataType());
      }

      // If the original copy is null it needs to be set
      savedOrig = getSavedOrigCopy();

      // No saved original copy means the node was added to both the orig and the derived. It is
      // then not treated as new in the child, and a copy is saved now.
      if (savedOrig == null) {
        // Make sure that the saved copy is initialized
        _log.debug("derivedSetOrig: node added both to derived and orig");

        nodeAddedToOrigAndDerived = true;

        newInChild = false;

        saveOrigCopy();

        savedOrig = getSavedOrigCopy();
      }

      // A deleted derived elem is marked different and its children are never walked.
      if (isDeleted()) {
        // This item is deleted in the derived
        _log.debug("derivedSetOrig: previously deleted in derived");
        // It is different from the inherited
        setDifferentFromInherited(true, tcontext._condValOptions, true);
        return false;
      }

      if (_inheritsFromFile != null) {

        if (_log.isDebugEnabled()) {
          _log.debug("derivedSetOrig: inheritsFrom: " + _inheritsFromFile);
        }

        // The inheritance is declared in this struct but points at a file other than the orig's
        // struct, so the orig's children are not walked.
        if (isInheritsInThisStruct()
          && !ResourceHelper.equals(_inheritsFromFile,
              origElem.getStructNode().getResource())) {
          if (_log.isDebugEnabled()) {
            _log.debug("derivedSetOrig: bypassing children - depth " + depth);
          }
          doChildren = false;
        }
        else if (depth == 0) {
          validateParentStruct(tcontext, origElem);
        }
        // If there are children on either the current node or
        // the original
        else if (getChildCountSuper() > 0 || origElem.getChildCountSuper() > 0) {
          validateParentStruct(tcontext, origElem);
        }
      }

      // Check and see if this is a recursive inheritance
      // (if so, removes all children)
      if (checkAndSetupRecursiveInheritance(getStructNode(), origElem,
        newNode, tcontext)) {
        doChildren = false;
      }

      if (isInheritsInThisStruct()) {
        compareType = figureCompareType(origElem, origIsAtInheritsFrom);
      }
      else {
        // Elems that do not inherit in this struct use this fixed compare type instead of
        // figureCompareType.
        compareType = 16777247;
      }

      doInitialize = false;
    }

    if (_log.isDebugEnabled()) {
      _log.debug("derivedSetOrig: doChildren: " + doChildren);
    }

    // With no saved original there is nothing to compare, and only the doChildren decision is
    // returned.
    if (savedOrig == null) {
      _log.debug("deriredSetOrig: no saved original - not comparing");
      return doChildren;
    }

    checkAndSetFromOrig(origElem, savedOrig, compareType,
      nodeAddedToOrigAndDerived, doInitialize, tcontext);

    return doChildren;
  }

  public BaseNode derivedBeforeCompare(CompareTreesContext context,
    BaseNode origParent)
  {

    if ((context._userData & 0x400000) != 0) {
      return origParent;
    }

    // The icon type is reset before every compare except a merge.
    setIconType(-1);

    return origParent;
  }

}
