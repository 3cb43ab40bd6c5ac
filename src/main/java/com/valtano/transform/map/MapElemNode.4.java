package com.valtano.transform.map;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.PasteException;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.Types;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.IoReadNode;
import com.valtano.transform.func.functions.IoWriteNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.util.Util;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapElemNode extends RuntimeElemNodeImpl
    implements
      Compatibility,
      NamespaceHolderElem,
      IsInput,
      HasChildrenToShow
{
  @SuppressWarnings("hiding")
  private static final Logger _log = LoggerFactory.getLogger(MapElemNode.class);

  /**
   * The map that contains this element
   */
  protected MapNode          _mapNode;

  /**
   * The repository information for the element
   */
  protected RepRuntime       _repRuntime;

  /**
   * The map's dependency incarnation for which we have validated this element
   */
  protected int              _validationDependencyIncarnation         = -1;

  /**
   * True if any of the value expressions are used
   */
  protected boolean          _usedValueExpr;

  /**
   * The number of uses of the value expressions
   */
  protected int              _usedCountValueExpr;

  /**
   * The tree items that refer back to this dest node, one entry per expression
   */
  protected List[]           _outputElems;

  /**
   * The struct element this map element corresponds to
   */
  protected ElemNode         _elemNode;

  /**
   * The map element this one inherits from
   */
  protected MapElemNode      _parentMapElem;

  /**
   * The node is rebound to the context's map, numbered and given a redirected parent only when bit
   * 0x1000 is set. Otherwise the original parent is returned as is.
   */
  public BaseNode derivedBeforeCompare(CompareTreesContext context,
      BaseNode origParent)
  {
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
    if ((context._userData & 0x1000) != 0)
    {
      MapNode mapNode = tcontext._mapNode;
      setMapNode(mapNode);
      
      if (mapNode instanceof StandardMapNode)
      {
        StandardMapNode sMapNode = (StandardMapNode) mapNode;
        // Each node compared takes the current sequence and advances the counter, so nodes are
        // numbered in compare order. A counter at 7 gives this node 7 and leaves 8 for the next.
        this.setCodegenSequence(sMapNode.getCurrentCodegenSequence());
        sMapNode.setCurrentCodegenSequence(sMapNode.getCurrentCodegenSequence() + 1);
      }
      
      // Make sure this is recomputed
      setIconType(-1);

      // Find the nearest ancestor elem that allows recursive expand and
      // use the elem it inherits from recursively
      ElemNode parentElem = (ElemNode) origParent;
      // Walk up until an elem allows recursive expand. If none does, the loop ends at null and the
      // original parent is kept.
      while ((parentElem != null) && !parentElem.allowsRecursiveExpand())
      {
        parentElem = (ElemNode) parentElem.getParentBaseNode();
      }
      if (parentElem != null)
      {
        return parentElem.getRecursiveInheritElem();
      }
      return origParent;
    }

    return origParent;
  }

  /**
   * Handle this node being in the derived map, but not the orig map, reporting
   * an error if it is no longer valid.
   **/
  public boolean derivedMissingOrig(CompareTreesContext context)
  {
    // Stays 0 unless the 0x1000 branch finds the element invalid. Only a positive value adds a
    // status item.
    int errorType = 0;
    if ((context._userData & 0x1000) != 0)
    {
      // Compare the elemNode to see if it has not changed incompatibly
      if (_elemNode != null && !_elemNode.isDeleted()
          && _elemNode.getStructNode() == getStructNode() && isIdEqualToDerived(_elemNode, context))
      {
        // The exists flag is restored only when it was cleared, so modified fires only on a real
        // change.
        if (!isStructElemExists())
        {
          setStructElemExists(true);
          modified(0);
        }
        return false;
      }

      // This element is no longer valid
      if (isStructElemExists())
      {
        // This clears the flag on this element and its children, only when it was set, so repeated
        // compares do not re-mark the map.
        setStructElemExistsWithChildren(false, getMapNode());
        modified(0);
      }
      errorType = 100;
    }
    else if ((context._userData & 0x2000) != 0)
    {
      // Fix up the MapElemNodes that now have an invalid parentMap
      TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
      // Only elements inheriting from an element of the referenced map's parent lose their
      // inheritance.
      if ((_parentMapElem != null)
          && (_parentMapElem.getMapNode() == tcontext._mapRefNode.getParentMap()))
      {
        clearParentMap();
      }
    }
    else
    {
      int i = context._userData;
    }

    if (errorType > 0)
    {
      StatusItemImpl re = ((TransformCompareTreesContext) context)._results.addItem(
          2, errorType);
      // The low two bits of the user data give the side recorded on the status item.
      re.setSide(context._userData & 3);
      re.addNode(this);
    }
    // Reached on every path except a still-valid element, which returned earlier without
    // refreshing.
    fireRefresh();
    return false;
  }

  public boolean origMissingDerived(BaseNode derivedParent,
      CompareTreesContext context)
  {
    // The bits are tested in this order, so a context with 0x2000 or 0x4000 together with 0x100000
    // takes the first branch. User data matching none of the tested bits is an internal error.
    if ((context._userData & 0x6000) != 0)
    {
      if (isUnrolledOrSplit())
      {
        return true;
      }
      return false;
    }
    else if ((context._userData & 0x40000) != 0)
    {
      return false;
    }
    else if ((context._userData & 0x100000) != 0)
    {
      return true;
    }
    else
    {
      Util.impossible("Invalid validation type " + context._userData);
      // Not reached
      return false;
    }
  }

  public BaseNode origMakeDerived(BaseNode derivedParent,
      CompareTreesContext context)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("origMakeDerived: " + this);
    }

    // Only contexts with bit 0x2000 or 0x100000 may create derived nodes.
    if ((context._userData & 0x102000) == 0)
    {
      Util.impossible("Invalid validation type " + context._userData);
    }

    TransformCompareTreesContext context1 = (TransformCompareTreesContext) context;

    // The clone is bound to the derived parent's map, not this node's map, so the derived parent
    // must be a MapElemNode.
    MapElemNode newNode = (MapElemNode) this.cloneNode(1);
    MapElemNode derivedParentMapElem = (MapElemNode) derivedParent;
    newNode.setMapNode(derivedParentMapElem.getMapNode());

    // Handle the cases in which we need to do some additional initialization based
    // on the user data
    if ((context._userData & 0x2000) != 0)
    {
      // With 0x8000 also set, the input flag comes from the derived parent and the namespace from
      // this node.
      if ((context._userData & 0x8000) != 0)
      {
        newNode.setInput(derivedParentMapElem.isInput());
        // Use the namespace of this node instead of
        // starting with an empty one
        newNode.setNamespaceUri(getNamespaceUri());
      }
      // This runs for every 0x2000 copy, whether or not 0x8000 is set.
      newNode.postUnrollPaste();
    }

    return newNode;
  }

  /**
   * Reset the used state (etc.) of this element and its children
   */
  public void resetUsedStateValueExpr(int userData)
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("resetUsedState: " + this + " elem: " + _elemNode);
    }

    _usedValueExpr = false;
    _usedCountValueExpr = 0;

    // Expression slots run from 0 to 8, so _outputElems must hold at least nine entries.
    for (int i = 0; i <= 8; i++)
    {
      _outputElems[i] = null;
    }

    // Go down and do the children of the dest tree

    Iterator childrenIt = childrenNoExpandCheck();
    while (childrenIt.hasNext())
    {
      MapElemNode childElem = (MapElemNode) childrenIt.next();
      // Children come from childrenNoExpandCheck, so resetting never triggers conditional
      // validation.
      childElem.resetUsedStateValueExpr(userData);
      
    }
  }

  @Override
  protected void validateExprSubclass(int exprInd,
      ValidateExprTreesContext context)
  {
    // Used marks are set only by validation whose user data has bit 0x100000.
    if ((context._userData & 0x100000) != 0)
    {
      setUsed(true, exprInd);
    }
  }

  @Override
  protected void modifiedSubclass(int options)
  {
    super.modifiedSubclass(options);
    MapNode map = getMapNode();

    // _repRuntime is cleared before updateElemState whenever a struct element is attached.
    if (getElemNode() != null)
    {
      _repRuntime = null;
      updateElemState(getElemNode());
    }

    // Make sure this is recomputed
    setIconType(-1);

    treeCellModified();

    // Mark the containing map as modified as well
    if (map != null)
    {
      // Every change to an element also marks its map modified.
      map.modified(0);
    }
  }

  protected void setupReverseInheritance(MapElemNode parentElem,
      TransformCompareTreesContext tcontext)
  {
  }

  public void setupParentInheritance(MapElemNode parentElem,
      StandardMapNodeImpl.FixupContext fc,
      boolean resetInheritance,
      boolean reverseMapping)
  {
    String[] saveExprStrings = getExprTexts();

    // Dirty marking is suspended during realignment and fixup and restored in finally even if
    // fixup throws. The single modified call below then reflects only a net change in expression
    // texts.
    boolean oldDirty = startIgnoreSetDirty();
    try
    {
      alignExprsWithInherited(fc, resetInheritance, reverseMapping);
      // The fixup runs with this element's result error side as its user data.
      fc._userData = getResultErrorSide();
      fixupExprTrees(fc);
    }
    finally
    {
      endIgnoreSetDirty(oldDirty);
    }

    // Only mark modified if the expressions actually changed as a result
    // of this operation
    if (!compareExprTexts(saveExprStrings))
    {
      modified(0);
      treeCellModified();
    }

    // Make sure this is recomputed
    setIconType(-1);
  }

  public void clearParentMap()
  {
    boolean modified = false;
    // For each of the nine slots, a slot flagged as modified from inherited only loses the flag. A
    // slot with both a tree and text has its tree deleted.
    for (int i = 0; i <= 8; i++)
    {
      if (isExprModifiedFromInherited(i))
      {
        setExprModifiedFromInherited(i, false);
        modified = true;
      }
      // If this expression has an expression tree AND has expression
      // text, it must have been modified by the user
      else if ((getExpr(i) != null) && (getExprText(i) != null))
      {
        deleteExprTree(null, i);
        modified = true;
      }
    }

    if (modified)
    {
      modified(0);
    }
    setParentMapElem(null);

    // Do this on the children as well
    startCondValidateIgnore();
    try
    {
      int len = getReadOnlyChildCount();
      for (int i = 0; i < len; i++)
      {
        MapElemNode childMapElem = (MapElemNode) getReadOnlyChildAt(i);
        childMapElem.clearParentMap();
      }
    }
    finally
    {
      endCondValidateIgnore();
    }
  }

  @Override
  public Iterator children()
  {
    // Each expanding child accessor validates against the struct element first, at most once per
    // map dependency incarnation.
    condValidateToStructElem();
    return super.children();
  }

  /**
   * This is for the few places where we really don't want to force the validation of a
   * MapElem node (and possibly the attached elem node)
   */
  @Override
  public Iterator childrenNoExpandCheck()
  {
    // Returns the existing child list, or an empty iterator when none has been created.
    if (_children != null)
    {
      return _children.iterator();
    }
    return EMPTY_ITERATOR;
  }

  public int getChildCountNoExpandCheck()
  {
    if (_children != null)
    {
      return _children.size();
    }
    return 0;
  }

  @Override
  public Object[] childrenArray()
  {
    condValidateToStructElem();
    return super.childrenArray();
  }

  @Override
  public Object[] allChildrenArray()
  {
    condValidateToStructElem();
    return super.allChildrenArray();
  }

  @Override
  public Iterator allChildren()
  {
    condValidateToStructElem();
    return super.allChildren();
  }

  @Override
  public int getChildCount()
  {
    condValidateToStructElem();
    return super.getChildCount();
  }

  @Override
  public BaseNode getChildAt(int index)
  {
    condValidateToStructElem();
    return super.getChildAt(index);
  }

  @Override
  public int getReadOnlyChildCount()
  {
    // Use the NoExpand version so we don't trigger validation
    return getChildCountNoExpandCheck();
  }

  /**
   * Cheap checks come first. The incarnation is recorded before the validation runs, so a child
   * access made during that validation finds a matching incarnation and returns early instead of
   * recursing.
   */
  protected void condValidateToStructElem()
  {
    if (isCondValidateIgnore())
    {
      return;
    }

    // Elements not attached to a map never validate.
    if (getMapNode() == null)
    {
      return;
    }

    // _validationDependencyIncarnation starts at -1, so the first call validates unless the map's
    // incarnation is itself -1.
    if (getMapNode().getDependencyIncarnation() == _validationDependencyIncarnation)
    {
      return;
    }

    // When validation is not currently allowed, the incarnation is not recorded, so a later
    // allowed call still validates.
    if (!isCondValidateAllow())
    {
      return;
    }

    _validationDependencyIncarnation = getMapNode().getDependencyIncarnation();
    doCondValidateToStructElem();
  }

  protected void doCondValidateToStructElem()
  {
    // Resolve this element against the struct elems
    if (_log.isDebugEnabled())
    {
      _log.debug("condValidateToStructElem: " + getName() + " DOING");
    }

    if (_elemNode == null)
    {
      // No struct element to validate against, there is nothing we can do
      return;
    }

    ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
    // Adds 0x40 and 0x400 to the thread's UI validate options. The collected results are not
    // shown; only pending expressions are processed.
    getMapNode().validateSubTree(
        getThreadUiValidateOptions() | 0x40
        | 0x400, _elemNode, this, getResultErrorSide(),
        results, 1);
    _mapNode.processExprsToAdd(results);

    if (_log.isDebugEnabled())
    {
      _log.debug("condValidateToStructElem: " + getName() + " DONE");
    }
  }

  protected void expandValidate(ExecutionStatusInternal results, int options)
  {
    if (_log.isDebugEnabled())
    {
      _log
          .debug("uiExpand - calling validateSubTree BEFORE"
              + getName());
    }

    if (_elemNode == null)
    {
      // No struct element to validate against, there is nothing we can do
      return;
    }

    // With bit 2 of options the flags are 0x40|0x60 = 0x60, otherwise 0x40.
    getMapNode().validateSubTree(
        0x40
        | ((options & 2) != 0 ? 96
            : 0), _elemNode, this, getResultErrorSide(), results,
        0);

    if (_log.isDebugEnabled())
    {
      _log
          .debug("uiExpand - calling validateSubTree AFTER "
              + getName());
    }
  }

  public void uiExpandSubclass(IBaseTree tree, int options)
  {
    final ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());

    if (isCondValidateIgnore())
    {
      return;
    }

    if (_mapNode == null)
    {
      return;
    }

    // Don't run the conditional validation while creating the text of the
    // progress dialog
    startCondValidateIgnore();
    String expandMessage = null;
    try
    {
      expandMessage = NLS.bind(Messages.MapElemNode_ExpandingMapElem, getLocalName());
    }
    finally
    {
      endCondValidateIgnore();
    }

    final int options1 = options;
    getRuntime().showWaitCursorWhileProgress(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          // Validation is allowed only inside the runnable, and the finally ends the allow even if
          // validation throws.
          ElemNode.startCondValidateAllow();
          expandValidate(results, options1);
        }
        finally
        {
          ElemNode.endCondValidateAllow();
        }
      }
    }, expandMessage);

    // Pending expressions are processed after the runnable finishes, whatever the severity.
    _mapNode.processExprsToAdd(results);

    // Results are shown only when bit 1 of options asks for it and the severity is above 0.
    // assertHasGui is called first, so this path needs a GUI.
    if ((options & 1) != 0 &&
    // No need to display if nothing bad happened
        (results.getOverallSeverity() > 0))
    {
      getRuntime().assertHasGui(results.toString());
      if (getEditor() != null)
      {
        results.setTitle(Messages.MapNodeImpl_MapValidationResults);
        ((RuntimeEditor) getEditor()).showResultsViewAsync(results);
      }
    }
  }

  public void uiSelect(IBaseTree tree)
  {
    ((RuntimeEditor) getEditor()).showMapElemNode(tree, this);
  }

  public boolean afterSearch(boolean found)
  {
    // Nodes not marked as shown in search are left alone. Returns true only when the node was
    // deleted.
    if (!isShownInSearch())
    {
      return false;
    }
    if (found || isUsedOrAnyDescendentUsed())
    {
      setShownInSearch(false);
    }
    else
    {
      // We have nothing on this side (source or target) of the map, we can
      // delete it
      // We don't delete attributes or headers
      if (RuntimeElemHelper.isAttributeOrHeader(this))
      {
        return false;
      }
      TreeActionComposite cAction = new TreeActionComposite(
          "", getEditor());
      cAction.addOption(128);
      uiDelete(cAction);
      return true;
    }
    return false;
  }

  @Override
  public void beforeDelete(TreeActionCommon action)
  {
    ((MapNodeImpl) _mapNode).resetStructValidation(isInput() ? 1
        : 2);
    // Structural validation for this element's side (1 for input, 2 for output) is reset before
    // the superclass deletes.
    super.beforeDelete(action);
  }

  /**
   * A null expression, or one whose function is an IterNode or IterIndexNode, breaks an output
   * loop chain.
   */
  protected boolean isExprAllowedForOutput(ExprNode expr)
  {
    if (expr == null)
    {
      return true;
    }

    if (expr.getFunc() != null
        && (expr.getFunc() instanceof IterNode || expr.getFunc() instanceof IterIndexNode))
    {
      return true;
    }
    return false;

  }

  /**
   * Determine whether we have started to create a loop by referring the to output of a
   * previous reference.
   * 
   * @param sourceMapElem
   *          - the MapElem that started the search
   * @param startNode
   *          - the node to start looking at
   * @param pasteNode
   *          - the node being pasted to, if any
   * @throws DesignException
   */
  public void checkForOutputLoop(MapElemNode sourceMapElem, ExprNode startNode, ExprNode pasteNode)
      throws DesignException
  {
    if (_log.isDebugEnabled())
    {
      _log.debug("checkForOutputLoop: " + this + " sourceMapElem: "
          + sourceMapElem + " startNode: " + startNode);
    }

    // Go up the parents of the paste node (if any), if we find one that
    // is allowed, then there is no loop here
    ExprNode tempNode = pasteNode;
    // The paste node and each of its ancestors are checked. If any is allowed, the paste is
    // accepted without searching further.
    while (tempNode != null)
    {
      if (isExprAllowedForOutput(tempNode))
      {
        return;
      }
      tempNode = (ExprNode) tempNode.getParentBaseNode();
    }

    // Reaching the element the search started from means the references form a cycle.
    if (this == sourceMapElem)
    {
      String message = NLS.bind(Messages.MapElemNode_UsingOutputElemLoop,
          sourceMapElem);
      throw new DesignException(102, sourceMapElem, message);
    }

    if (startNode == null)
    {
      return;
    }

    // A reference to another map element is followed through that element's expression 6. A
    // reference back to this element is a loop, and the recursion depth grows with the length of
    // the reference chain.
    if (startNode instanceof ExprMapElemRefNode)
    {
      MapElemNode mapElem = ((ExprMapElemRefNode) startNode).getMapElem();
      if (mapElem == null)
      {
        return;
      }
      // Look either at the mapElem or the expression in that mapElem
      if (mapElem == this)
      {
        String message = NLS.bind(Messages.MapElemNode_UsingOutputElemLoop,
            sourceMapElem);
        throw new DesignException(102, sourceMapElem, message);
      }
      checkForOutputLoop(sourceMapElem, mapElem.getExpr(6),
          null);
      return;
    }

    // Look at the children recursively
    int len = startNode.getReadOnlyChildCount();
    for (int i = 0; i < len; i++)
    {
      ExprNode expr = (ExprNode) startNode.getReadOnlyChildAt(i);

      if (isExprAllowedForOutput(expr))
      {
        // Allowed expressions cannot form a loop
        continue;
      }

      // An allowed child is skipped together with its whole subtree.
      checkForOutputLoop(sourceMapElem, expr, null);
    }
  }

  public BaseNode getPropertiesNode()
  {
    if (_elemNode != null)
    {
      return getElemNodeToUse(null);
    }
    return this;
  }

  @Override
  public void doProperties(IBaseTree tree, PropertyResultListener prl,
      TreeActionComposite cAction)
  {
    if (_elemNode != null)
    {
      getElemNodeToUse(null).doProperties(tree, prl, cAction);
    }
    else
    {
      // We always pop up a read-only window in this case
      getEditor().showPropertySheetReadOnly(this);
    }
  }

  public int getPreferredTransferAction(IBaseTree tree,
      int transferAction,
      BaseNode targetNode)
  {
    // Bit 1 in the requested action is replaced by 2, so 3 becomes 2. Other actions pass through
    // unchanged.
    if ((transferAction & 1) != 0)
    {
      return 2;
    }
    return transferAction;
  }

  @Override
  protected void doPasteSubclass(IBaseTree tree,
      BaseNodeImpl sourceNode,
      int transferAction,
      int position,
      String newName,
      TreeActionComposite outerCAction)
  {
    // Bits 0x70 go to the superclass before 0x80 is considered.
    if ((transferAction & 0x70) != 0)
    {
      // Handled by the superclass
      super.doPasteSubclass(tree, sourceNode, transferAction, position, newName, outerCAction);
      return;
    }
    // Mapping from another map element
    else if ((transferAction & 0x80) != 0)
    {
      final MapElemNode sourceMapElem = (MapElemNode) sourceNode;
      String label = NLS.bind(Messages.MapElemNode_DropPasteMapElem,
          sourceMapElem, this);

      final TreeActionComposite cAction = new TreeActionComposite(
          label, getEditor());

      if (outerCAction != null)
      {
        outerCAction.add(cAction);
      }

      getRuntime().showWaitCursorWhileProgress(new Runnable()
      {
        @Override
        public void run()
        {
          // Here a PasteException undoes the composite and shows an error. The direct paste path
          // below rethrows instead.
          try
          {
            processCopyFromSubtree(cAction, sourceMapElem, transferAction,
                0, null);
            cAction.doAction();
          }
          catch (PasteException ex)
          {
            try
            {
              cAction.undo(null, null);
            }
            catch (ExecutionException ex1)
            {
              // Not reached
              Util.impossible(ex1);
            }
            getRuntime().showError(
                Messages.MapElemNode_0, ex);
          }
        }
      }, Messages.MapElemNode_1, 16);
      return;
    }

    RuntimeEditor e = (RuntimeEditor) getEditor();
    if (tree != null)
    {

      // Tree type 3 is rejected, and type 4 is redirected to expression tree 6.
      if ((tree.getType() == 3))
      {
        throw new PasteException(Messages.MapElemNode_IgnoredTargetInputTree);
      }

      // Make sure that if we have an IO node, that we are writing to
      // something in the input, and if we are reading to the output.
      if (tree.getNumber() == 5)
      {
        // On tree number 5, write IO nodes may only go onto output elements and read IO nodes only
        // onto input elements.
        if ((sourceNode instanceof IoWriteNode) && isInput())
        {
          throw new PasteException(Messages.MapElemNode_CannotUseWriteIo, true);
        }

        if ((sourceNode instanceof IoReadNode) && !isInput())
        {
          throw new PasteException(Messages.MapElemNode_CannotUseReadIo, true);
        }
      }

      if (tree.getType() == 4)
      {
        tree = e.getExprTree(6);
      }
    }

    // Only allow this if the struct element exists (or is being parsed)
    TransformMainNode tm = (TransformMainNode) getMainNode();
    // This check is skipped while the main node is in parsing state 8.
    if (!tm.isInParsingState(8) && !isStructElemExists())
    {
      throw new PasteException(Messages.MapElemNode_IgnoredStructElemNotExist);
    }

    // Does the pasted item go to the value
    boolean doPasteToOutput = false;
    if (sourceNode instanceof ElemNode)
    {
      if (((ElemNode) sourceNode).getElemType() == 5)
      {
        doPasteToOutput = true;
      }
    }

    // If we are referring to a MapElem, put it out to the output
    if (sourceNode instanceof MapElemNode)
    {
      // A map element source is mapped only when there is no tree or the tree is number 6.
      if ((tree == null) || (tree.getNumber() == 6))
      {
        MapElemNode sourceMapElem = (MapElemNode) sourceNode;
        if (!sourceMapElem.isStructElemExists())
        {
          throw new PasteException(Messages.MapElemNode_CannotReferToInvalidMapElem);
        }

        // MapElem's must belong to this map
        if (sourceMapElem.getMapNode() != getMapNode())
        {
          throw new PasteException(Messages.MapElemNode_CannotPasteFromOtherMap);
        }

        // Only do this if the source is an output
        // We need to know if creating this link goes to an existing
        // output that creates a loop
        if (!sourceMapElem.isInput())
        {
          // Only output sources are checked for loops, starting from their expression 6. Input
          // sources may be referenced freely.
          checkForOutputLoop(sourceMapElem,
              sourceMapElem.getExpr(6), null);
        }
        doPasteToOutput = true;
      }
    }

    if (doPasteToOutput)
    {
      // Only create the description label when the GUI is updated
      String label = "";
      // The label stays empty while GUI updates are suppressed.
      if (!getRuntime().isSuppressGuiUpdate())
      {
        label = NLS.bind(Messages.MapElemNode_DropPasteMapElem,
            sourceNode, this);
      }
      final TreeActionComposite cAction = new TreeActionComposite(
          label, getEditor());

      if (outerCAction != null)
      {
        outerCAction.add(cAction);
      }

      getRuntime().showWaitCursorWhileProgress(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            // The options and the allow are reset in finally, so a failed paste does not leave
            // them set on the thread.
            setThreadUiValidateOptions(64);
            startCondValidateAllow();
            processCopyFromSubtree(cAction, (ExprHolderNode) sourceNode, transferAction,
                0, null);
            cAction.doAction();

            // Expand this node, but don't do any processing
            ExprNode valueExpr = getExpr(6);
            if (valueExpr != null && valueExpr.getTree() != null)
            {
              valueExpr.getTree().expandNodeAndChildren(valueExpr);
            }
          }
          catch (PasteException ex)
          {
            try
            {
              cAction.undo(null, null);
            }
            catch (ExecutionException ex1)
            {
              // Not reached
              Util.impossible(ex1);
            }
            throw ex;
          }
          finally
          {
            endCondValidateAllow();
            setThreadUiValidateOptions(0);
          }
        }
      }, Messages.MapElemNode_ProcesingMappingInputToOutput,
          18);

      // Refresh without triggering the conditional validation
      try
      {
        // Conditional validation is suppressed so the refresh does not validate this element's
        // children.
        startCondValidateIgnore();
        fireRefresh();
      }
      finally
      {
        endCondValidateIgnore();
      }
      return;
    }

    if (sourceNode instanceof FuncNode)
    {
      // A function source needs a target tree.
      if (tree == null)
      {
        throw new PasteException(Messages.MapElemNode_IgnoredValueNotAllowed);
      }

      // Only allow functions on the output if we don't already have a
      // function
      if (tree == e.getExprTree(6))
      {
        if (getExpr(6) != null)
        {
          throw new PasteException(Messages.MapElemNode_IgnoredAlreadyHasValue);
        }
      }

      // Go up to the type enclosing this MapElem
      ((FuncTypeNode) findType(210)).doPasteFuncOnEnclosing(
          this, tree, (FuncNode) sourceNode, outerCAction, tree.getNumber());
      return;
    }

    if (sourceNode instanceof ExprNode)
    {
      // Make sure the function has the proper return type for where
      // it is located
      FuncNode funcNode = ((ExprNode) sourceNode).getFunc();
      if (funcNode != null)
      {
        // The function's return type must fit the data type of the target expression slot.
        Types.checkCompatible(funcNode, funcNode.getReturnType(),
            getExprDataType(tree.getNumber()));
      }

      super.doPasteSubclass(tree, sourceNode, transferAction, position, newName, outerCAction);
      return;
    }

    // If we got to this point, we can't handle this paste at all
    throw new PasteException(NLS.bind(
        Messages.MapElemNode_NodeCannotBePastedHere,
        sourceNode));
  }

}
