package com.valtano.transform.struct;

import com.valtano.base.AppEditor;
import com.valtano.base.BaseExecutionStatus;
import com.valtano.base.BaseNode;
import com.valtano.base.ResourceHelper;
import com.valtano.base.TreePath;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.util.ImpossibleException;
import com.valtano.util.Util;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a hierarchical data element in the schema.
 */
public class ElemNode extends RuntimeElemNodeImpl implements NamespaceHolderElem, MergeNode
{
  private static final Logger _log = LoggerFactory.getLogger(ElemNode.class);

  /**
   * The struct node that this node is contained in.
   */
  protected StructNode _structNode;
  
  /**
   * Bit 0x80 holds the initially-validated flag.
   */
  private int _elemflags;

  // The last validation we did ends with the enclosing struct having this
  // incarnation number
  // -1 means it is not validated or invalid
  protected int _inheritsFromIncarnation;

  // The timestamp of the enclosing struct when we last validated
  protected long _inheritsFromTimestamp;

  /**
   * When set, every executed validation appends its node here. The list is static and shared by
   * all threads.
   */
  public static List<ElemNode> _testValidationList;

  /**
   * Validation context is per thread, so a group on one thread does not affect another.
   */
  private static final ThreadLocal<ThreadContext> _threadContext;

  public static int VAL_GROUP_PARENTS_ONLY;

  private int _version;
  
  public void doValidate(int options, BaseExecutionStatus resultsStatus)
  {
    if (_log.isDebugEnabled())
      _log.debug("doValidate: " + this + " externally requested validation");
    
    // Make sure whatever we need to inherit is there
    // DO_CHILDREN | ALLOW
    int condValOptions = 5;
    
    // The caller's 0x10 here maps to NO_GUI_REFRESH (8), not to conditionalValidate's NO_SAVE.
    if ((options & 0x10) != 0)
      condValOptions |= 8; // NO_GUI_REFRESH
      
    conditionalValidate((ExecutionStatusInternal)resultsStatus, condValOptions);
  }

  public void validateNoChildren(BaseExecutionStatus resultsStatus)
  {
    if (_log.isDebugEnabled())
      _log.debug("doValidateNoChildren: " + this + " externally requested validation");
    // ALLOW
    conditionalValidate((ExecutionStatusInternal)resultsStatus, 4);
  }

  /**
   * Validate with no GUI feedback.
   */
  public void validateForImport()
  {
    if (_log.isDebugEnabled())
      _log.debug("doValidateForImport: " + this + " externally requested validation (no save)");
    // DO_CHILDREN | EXPLICIT | ALLOW | NO_SAVE
    conditionalValidate(null, 23);
  }

  // Validation state kept in thread local storage
  private static class ValidationContext
  {
    /**
     * Set by the first validation that needs a status, then shared by the nested ones.
     */
    public ExecutionStatusInternal _es;

    // Set of StructNode which have had their elems validated
    public Set _validatedElems = new HashSet();
    // Map of ElemNode to StructNode
    // In this case importer = importing struct, importee = struct that is
    // imported from
    public Map<ElemNode, StructNode> _importerElemsToHookUp;

    public boolean _inConditionalValidate;
  }

  /**
   * Start a group of validation operations. Unless VAL_GROUP_PARENTS_ONLY is
   * set, implicit validations are skipped until the group ends.
   * 
   * @see #endValidateGroup()
   */
  public static void startValidateGroup(int options)
  {
    ValidationContext valContext = new ValidationContext();
    // Groups do not nest. This replaces any existing context, and ending any group clears it for
    // the thread.
    _threadContext.get().setValContext(valContext);
    
    if ((options & VAL_GROUP_PARENTS_ONLY) == 0)
    {
      valContext._inConditionalValidate = true;
    }
  }

  public static void endValidateGroup()
  {
    _threadContext.get().setValContext(null);
  }

  /**
   * Validate a collection of elements, and pay attention to the progress
   * monitor operation cancelled requests. Returns false if cancelled without
   * finishing the operation. Valid only for use during import operations.
   */
  public static boolean validateForImport(Collection<ElemNode> elemsToValidate,
      IProgressMonitor pm)
  {
    // The group suppresses implicit validations while the collection is processed. Each element
    // passes EXPLICIT, so it still runs.
    startValidateGroup(0);
    try
    {
      int size = elemsToValidate.size();
      Iterator it = elemsToValidate.iterator();
      for(int i = 0; it.hasNext(); i++)
      {
        // Check for a cancel operation here and break out of
        // the loop if necessary

        if (pm.isCanceled())
        {
          return false;
        }

        ElemNode elemNode = (ElemNode)it.next();

        // Display our progress
        pm.subTask(NLS.bind(Messages.ElemNode_ValidatingInheritance,
            new String[] {
                Integer.toString(i + 1),
                Integer.toString(size),
                elemNode.toString() }));

        elemNode.validateForImport();
      }
      return true;
    }
    finally
    {
      // Running in finally clears the context on cancel or exception too. Otherwise later implicit
      // validations on this thread would be skipped.
      endValidateGroup();
    }
  }

  /**
   * Invalidates the last validation of this node and its parents, up to the
   * closest one that inherits within this struct. This ensures that the next
   * time conditionalValidate is called, that we actually do validate.
   */
  public void invalidateLastSIValidated()
  {
    ElemNode parentElem = this;
    while (parentElem != null)
    {
      if (_log.isDebugEnabled())
        _log.debug("invalidateLastSIValidated: " + parentElem);

      // If it is -1 then all parents have been invalidated too
      if (parentElem._inheritsFromIncarnation == -1)
        break;

      // always mark that it /may/ be different
      if (parentElem != this || parentElem.isInheritsFromSomething())
      {
        parentElem.setMaybeDifferentFromInherited(true);
        _log.debug("invalidateLastSIValidated: setting MAYBEDIFF");
      }

      // Only nodes with an inheritsFrom file lose their cached incarnation. The walk stops after
      // the nearest one that inherits in this struct.
      if (parentElem._inheritsFromFile != null)
      {
        parentElem._inheritsFromIncarnation = -1;
        parentElem._inheritsFromTimestamp = 0;

        _log.debug("invalidateLastSIValidated: INVALIDATE");

        if (parentElem.isInheritsInThisStruct())
          break;
      }

      parentElem = (ElemNode)parentElem.getParentBaseNode();
    }
  }

  /**
   * Marks this node as validated, should be done only after a SI validation
   * has been successfully done
   * 
   */
  public void markAsSIValidated()
  {
    setInitiallyValidated(true);
    StructNode origStruct = getInheritsFrom();

    // Without an inherited struct only the flag is set, and the cached incarnation keeps its old
    // value.
    if (origStruct != null)
      setLastValidatedIncarnations(origStruct);
  }

  protected boolean isInitiallyValidated()
  {
    if ((_elemflags & 0x80) != 0)
      return true;
    else
      return false;
  }

  protected void setInitiallyValidated(boolean validated)
  {
    if (validated)
      _elemflags |= 0x80;
    else
      _elemflags &= ~0x80;
  }

  private void setLastValidatedIncarnations(StructNode origStruct)
  {
    _inheritsFromIncarnation = origStruct.getIncarnation();
    _inheritsFromTimestamp = origStruct.getCreationTimestamp();

    if (_log.isDebugEnabled())
      _log.debug("setLastValidatedInc: " + _inheritsFromIncarnation);
  }

  private boolean isLastValidationStillGood(StructNode origStruct)
  {
    if (_log.isDebugEnabled())
      _log
          .debug("isLastValidatedStillGood: " + this + " ts(inc): "
              + _inheritsFromTimestamp + "(" + _inheritsFromIncarnation
              + ") " + "inherited: " + origStruct + " ts(inc): "
              + origStruct.getCreationTimestamp() + "("
              + origStruct.getIncarnation() + ")");

    if (!isInitiallyValidated())
    {
      _log.debug("FALSE - not initially validated");
      getTransformCounters()._elemValidationGoodFailure++;
      return false;
    }

    // The last validation is good only if the inherited struct has
    // the same timestamp and incarnation as when we validated
    if (_inheritsFromTimestamp == origStruct.getCreationTimestamp()
        && _inheritsFromIncarnation == origStruct.getIncarnation())
    {
      _log.debug("TRUE");
      getTransformCounters()._elemValidationGoodSuccess++;
      return true;
    }

    _log.debug("FALSE: timestamp/inc mismatch");
    getTransformCounters()._elemValidationGoodFailure++;
    return false;
  }

  /**
   * Called by a struct we inherit from.
   */
  public void referencedNodeModified(IFile file)
  {
    // -1 marks the node as not validated, so the next last-validation check sees a mismatch.
    _inheritsFromIncarnation = -1;
  }

  // Describes a struct that is being validated
  private static class ValidatingElem
  {
    ValidatingElem(StructNode structNode)
    {
      _validatingStructNode = structNode;
      _saved = structNode.isSaved();
      _currentlyValidating = true;
    }

    // The struct that is being validated
    StructNode _validatingStructNode;
    // Whether that struct was saved when validation started
    boolean _saved;
    TransformCompareTreesContext _context;
    boolean _currentlyValidating;

    public String toString()
    {
      return _validatingStructNode.toString() + " saved: " + _saved;
    }
  }

  protected String getOrigNamePathToAncestor(BaseNode ancNode)
  {
    TreePath treePath = getTreePathToAncestor(ancNode, null);

    // If no elems in between, the path is empty
    if (treePath == null || treePath.getPathCount() == 0)
      return "";

    StringBuffer path = new StringBuffer();
    int len = treePath.getPathCount();
    for (int i = 0; i < len; i++)
    {
      ElemNode node = (ElemNode)treePath.getPathComponent(i);
      String nodeName = node.getName();

      // If there is a saved derived copy, use its name
      if (node.getSavedDerivedCopy() != null)
        nodeName = node.getSavedDerivedCopy().getName();

      // Nodes without a name contribute neither a segment nor an index.
      if (nodeName != null)
      {
        path.append("/");
        path.append(nodeName);
        node.appendNodeIndex(path, '[', ']');
      }
    }

    return path.toString();
  }

  protected void doValidateExprTrees(ValidateExprTreesContext context)
  {
    getTransformCounters()._elemExprValidation++;
    
    super.doValidateExprTrees(context);

    // A root has no parent elem, so the parent group checks are skipped.
    if (!isRoot())
    {
      ElemNode parentElem = (ElemNode)getParentBaseNode();

      // Check that the node type fits the group type of the parent
      if (parentElem.getGroupType() == 0
          && getElemType() == 0
          && getGroupType() == 0)
      {
        StatusItemImpl error = context._results.addItem(4, 215);

        error.addNode(this);
      }

      if (parentElem.getGroupType() != 0
          && getElemType() == 5)
      {
        StatusItemImpl error = context._results.addItem(4, 225);

        error.addNode(this);
      }
    }

    // A group must not have a data type
    if (getGroupType() != 0 
        && getDataType() != 0)
    {
      StatusItemImpl error = context._results.addItem(4, 224);
      error.addNode(this);
    }

    // Derived element nodes get at least the expression counts
    // of the root they inherit from
    if (hasInheritsFrom())
    {
      ElemNode inheritedRoot = getInheritsFrom().getRootElem();
      
      // The inherited struct may have no root
      if (inheritedRoot == null || inheritedRoot == null)
        return;
      
      int len = inheritedRoot.getExprCount();
      for (int i = 0; i < len; i++)
      {
        // Counts are only raised, never lowered. If the inherited root has 3 at i and this node
        // has 1, the delta of 2 raises it to 3.
        int delta = inheritedRoot.getExprCount(i) - getExprCount(i);
        if (delta > 0)
          incrementExprCount(i, delta);
      }
    }
  }

  protected void conditionalValidateAfterModified(int options)
  {
    // ALLOW | NO_GUI_REFRESH | MODIFIED
    int validateOptions = 76;

    // If we are inside an inherited structure, re-validate
    // from the enclosing inherits
    ElemNode enclosingInherits = getEnclosingInherits(false);
    if (enclosingInherits != null)
    {
      // Invalidate first so the cached incarnations of this node and its ancestors cannot make the
      // following validation, or later ones, be skipped.
      invalidateLastSIValidated();
      if (enclosingInherits != this)
        enclosingInherits.conditionalValidate(null, 1 | validateOptions);
      else
        conditionalValidate(null, validateOptions);

      // Mark a new elem in the child as different from inherited
      if ((options & 2) != 0 && isNewInChild())
      {
        setDifferentFromInherited(true, 128);
      }
    }
  }

  private String condValOptionsToString(int options)
  {
    String output = "";
    if ((options & 1) != 0)
      output += " DO_CHILDREN";
    if ((options & 2) != 0)
      output += " EXPLICIT";
    if ((options & 4) != 0)
      output += " ALLOW";
    if ((options & 8) != 0)
      output += " NO_GUI_REFRESH";
    if ((options & 0x10) != 0)
      output += " NO_SAVE";
    if ((options & 0x40) != 0)
      output += " MODIFIED";
    if ((options & 0x80) != 0)
      output += " NESTED";

    return output;
  }
  
  /**
   * Validates this node against the struct it inherits from, if needed.
   * 
   * @param results optional, if given, collects the status items describing
   *          the actions that were taken
   * @param options the conditional validation options
   */
  protected void conditionalValidate(
      ExecutionStatusInternal results, int options)
  {
    if (_inheritsFromFile == null)
      return;

    // Unless validation is allowed in general, only validate
    // when the ALLOW option is given
    if (!isCondValidateAllow()
        && (options & 4) == 0)
      return;

    if (isCondValidateIgnore())
    {
      if (_log.isDebugEnabled())
        _log.debug("conditionalValidate: skipping - " + this + ": ignored");
      return;
    }

    StructNode sn = getStructNode();
    if (sn == null || sn.isImporting())
    {
      if (_log.isDebugEnabled())
        _log
            .debug("conditionalValidate: skipping - " + this + ": struct not set");
      return;
    }

    StructNode origStruct = getInheritsFrom();
    if (origStruct == null)
      return;

    boolean showResults = false;

    if (origStruct.isInParsingState(8))
      origStruct.uiValidate(0, results);

    ValidationContext valContext = _threadContext.get().getValContext();

    // If we are in a validation group, we skip checking
    // if this is not an explicit validation
    if ((options & 2) == 0 && valContext != null)
    {
      if (valContext._inConditionalValidate)
      {
        _log.debug("conditionalValidation: skipping implicit validation");
        return;
      }
    }

    if (_log.isDebugEnabled())
    {
      _log.debug("conditionalValidate: " + this.toString().toUpperCase()
          + " inheritsFrom: "
          + _inheritsFromFile.getFullPath().toString().toUpperCase()
          + " options: " + condValOptionsToString(options));
      if (isInheritsInThisStruct())
        _log.debug("conditionalValidate: inherits in this struct");
    }

    // ----- PART ONE - SEE IF THIS ELEMENT REQUIRES VALIDATION
    // If this node needs inherit init or was modified, we always
    // validate, even if we have validated before
    boolean useLastValidationCheck =
        !isNeedInheritInit()
            && (options & 0x40) == 0;

    ElemNode enclosingDirectlyInherited = this;
    if (!isRoot())
    {
      boolean foundNewElem = false;
      // Walk the ancestors looking for inheritance. An ancestor inheriting from the same resource
      // as this node means recursive inheritance, so validation is skipped. This does not apply
      // once an ancestor with no inherited elem has been seen, and that ancestor counts itself.
      // The walk stops at the first ancestor that inherits in this struct, which becomes the base
      // for nested validation.
      for (ElemNode lookElem = (ElemNode)getParentBaseNode(); lookElem != null; lookElem =
          (ElemNode)lookElem.getParentBaseNode())
      {
        if (lookElem.hasInheritsFrom())
        {
          // A parent with no inherited elem is new, which
          // excludes treating this as recursive inheritance
          if (lookElem.getInheritedElem() == null)
          {
            foundNewElem = true;
          }

          if (ResourceHelper.equals(
              lookElem.getInheritsFromFile(),
              origStruct.getResource())
              && !foundNewElem)
          {
            _log.debug("conditionalValidate: recursive inheritance - skipping");
            return;
          }

          if (lookElem.isInheritsInThisStruct())
          {
            enclosingDirectlyInherited = lookElem;
            break;
          }
        }
      }
    }

    StructNode pn =
        enclosingDirectlyInherited.getInheritsFrom();

    // If the inheritsFrom was deleted, leave it to the
    // underlying infrastructure
    if (pn.isDeleted())
      return;

    // When nested, validate only the portion of the inherited struct
    // that corresponds to this node
    ElemNode origRoot;
    String path = null;
    if (enclosingDirectlyInherited != this)
    {
      try
      {
        // Computing the path under condValidateIgnore keeps the name and copy lookups from
        // re-entering conditionalValidate, which returns early while ignoring.
        startCondValidateIgnore();
        path =
            getOrigNamePathToAncestor(enclosingDirectlyInherited);
        // The path is resolved from the inherited root, so it becomes the root name plus
        // "/name[index]" segments, e.g. "Root/a/b".
        path = pn.getRootElem().getName() + path;
      }
      finally
      {
        endCondValidateIgnore();
      }

      if (_log.isDebugEnabled())
      {
        _log
            .debug("conditionalValidate: validating a portion of nested struct at: "
                + path + " in inherited struct");
      }
      origRoot =
          (ElemNode)pn.getRootElem().findChildByPath(path, false);

      // If the portion is missing from the inherited struct, fall back to a full validation of
      // this node against its own inheritsFrom.
      if (origRoot == null)
      {
        // Not found in the inherited struct, treat it as a normal node
        // and do the entire validation
        pn = getInheritsFrom();
        origRoot = pn.getRootElem();
        enclosingDirectlyInherited = this;
      }
    }
    else
    {
      origRoot = pn.getRootElem();
    }

    if (_log.isDebugEnabled())
      _log.debug("conditionalValidate: _inheritsFromInc: "
          + _inheritsFromIncarnation + " origStruct Incarnation: "
          + pn.getIncarnation());

    boolean directValidationRequired = false;
    // Direct validation happens only when the node both sits under a nested inherits and inherits
    // in this struct itself. It then also runs against its own inheritsFrom root, with NESTED
    // added.
    if (enclosingDirectlyInherited != this && isInheritsInThisStruct())
    {
      directValidationRequired = true;
    }

    boolean normalValidationRequired = false;
    // A node that is its own enclosing inherits and does not inherit in this struct gets normal
    // validation only when _version is below 21. With direct validation also false, such a node
    // returns without validating.
    if (enclosingDirectlyInherited != this || isInheritsInThisStruct()
        || _version < 21)
      normalValidationRequired = true;

    // A still-good last validation can cancel only the normal validation, never the direct one.
    if (useLastValidationCheck)
    {
      _log.debug("conditionalValidate: checking (normal)");
      if (isLastValidationStillGood(pn))
      {

        _log
            .debug("conditionalValidate: skipping - alreadyValidated (normal)");
        normalValidationRequired = false;
      }
    }

    if (!directValidationRequired && !normalValidationRequired)
      return;

    // ----- PART TWO - CREATE VALIDATION CONTEXT
    boolean resetValContext = false;

    // Only the call that created the context removes it in the finally block, so an enclosing
    // group's context survives.
    if (valContext == null)
    {
      valContext = new ValidationContext();
      _threadContext.get().setValContext(valContext);
      resetValContext = true;
    }

    // Only the outermost call on this thread starts and ends deferred save mode and modification
    // ignore. Inside a validation group started without VAL_GROUP_PARENTS_ONLY, no call is outer.
    boolean outerValidation = !valContext._inConditionalValidate;

    valContext._inConditionalValidate = true;

    // If we were given a results object, use that for collecting messages
    // otherwise use or create one
    if (results == null)
    {
      results = valContext._es;

      if (results == null)
      {
        // See if the containing struct has an execution status,
        // if so, use it for our results
        results = getStructNode().getCurrentResults();
      }
    }

    if (results == null)
    {
      showResults =
          (options & 0x20) == 0;

      results = new ExecutionStatusImpl(getRuntime());
    }

    // The first status is kept in the context so nested validations add their items to it.
    if (valContext._es == null)
      valContext._es = results;

    // ----- PART THREE - VALIDATE
    try
    {
      if (outerValidation)
      {
        startModificationIgnore();
        getRuntime().startDeferredSaveMode(1);
      }

      if (directValidationRequired)
      {
        _log.debug("conditionalValidate: (direct validation on nested elem)");
        // This uses the full inherited root and passes no 0x200, so direct validation never
        // records incarnations.
        executeElemValidation(getInheritsFrom(),
            getInheritsFrom().getRootElem(),
            valContext,
            options | 0x80,
            results);
      }

      if (normalValidationRequired)
      {
        int callOptions = options;
        // Unless NO_SAVE is given, record the validated incarnation
        if ((options & 0x10) == 0)
        {
          // 0x200 makes executeElemValidation store the incarnation and timestamp. With NO_SAVE,
          // as in validateForImport, nothing is stored, and the next check validates again.
          callOptions |= 0x200;
        }

        _log.debug("conditionalValidate: (normal)");
        executeElemValidation(pn, origRoot, valContext, callOptions, results);
      }

    }
    finally
    {
      if (outerValidation)
      {
        try
        {
          startCondValidateIgnore();
          // Saving happens under condValidateIgnore so it cannot start another validation. A
          // failure here is treated as impossible.
          getRuntime().endDeferredSaveMode(new NullProgressMonitor());
        }
        catch (Exception ex)
        {
          Util.impossible(ex);
        }
        finally
        {
          endCondValidateIgnore();
          // Clearing the flag lets the next call on this thread act as an outer validation again.
          valContext._inConditionalValidate = false;
          // Only actually remove the top level
          if (resetValContext)
            _threadContext.get().setValContext(null);

          endModificationIgnore();
        }
      }

    }

    if (getEditor() != null
        && getEditor().getCurrentMainNode() == getStructNode())
    {
      // The refresh runs under condValidateIgnore so redrawing the tree does not trigger
      // validation.
      startCondValidateIgnore();
      getEditor().refreshCurrentMainNode();
      endCondValidateIgnore();
    }

    if (showResults && results.getOverallSeverity() > 0
        && getRuntime().hasGui())
    {
      startCondValidateIgnore();
      ((RuntimeEditor)getEditor()).showResultsView(results);
      endCondValidateIgnore();
    }

    return;
  }

  protected void executeElemValidation(
      final StructNode origStruct,
      final ElemNode origRoot,
      final ValidationContext valContext,
      final int options,
      final ExecutionStatusInternal results)
  {
    final TransformCompareTreesContext context =
        new TransformCompareTreesContext();

    origStruct.setupValidationContext(context);

    context._condValOptions = options;
    context._insertNewOptions = 4;

    getRuntime().showWaitCursorWhile(new Runnable() {
      public void run()
      {
        try
        {
          // Under NO_GUI_REFRESH (8), the refresh is queued until GUI updates are no longer
          // suppressed.
          if ((options & 8) != 0)
          {
            // Refresh the tree after GUI updates are no longer suppressed
            final AppEditor editor = getEditor();
            if (editor != null)
            {
              Runnable r = new Runnable()
              {
                public void run()
                {
                  fireRefresh();
                }
              };
              editor.addAfterSuppressGuiUpdateAction(r);
            }
          }

          getRuntime().lock();

          String traceString = null;
          
          if (_log.isDebugEnabled())
          {
            traceString = ElemNode.this 
              + " (" + getStructNode().getIdentifyingPath() 
              + ") inheritsFrom: " + origStruct.getIdentifyingPath() 
              + " parent origRoot: " + origRoot 
              + " isNeedInherit: " + isNeedInheritInit() 
              + " this inc: " + _inheritsFromIncarnation 
              + " parent inc: " + origStruct.getIncarnation();
        
            _log.debug("execElemValidate (DOING): " + traceString);
          }

          // Check if the origStruct is deleted in the context
          if (origStruct.isDeleted())
          {
            StatusItemImpl re =
                (StatusItemImpl)results.addItem(
                    4,
                    402,
                    null);
            re.addNode(ElemNode.this);
            re.setText(NLS.bind(Messages.ElemNode_DeletedStruct,
                origStruct));
            return;
          }

          if (_testValidationList != null)
            _testValidationList.add(ElemNode.this);

          getTransformCounters()._elemValidation++;

          context._userData = 131072;
          context._derivedUseAll = true;

          context._structNode = getStructNode();
          context._results = results;

          // This is so we can do the fixup from nested inheritance
          // after the entire tree has been copied
          context._exprFixupInfoList =
              new ArrayList<>();

          context.compareSubTree(origRoot, ElemNode.this);

          fixupExprsWithStructInherit(context,
              ElemNode.this);

          // don't set unless we've done children
          if ((context._condValOptions & 1) != 0)
          {
            setNeedInheritInit(false);

            if ((options & 0x200) != 0)
            {
              setLastValidatedIncarnations(origStruct);
            }

            setInitiallyValidated(true);
          }

          if (_log.isDebugEnabled())
            _log.debug("execElemValidate (DONE): " + traceString);
        }
        catch (ImpossibleException ex)
        {
          throw ex;
        }
        catch (Exception ex)
        {
          StatusItemImpl re =
              (StatusItemImpl)results.addItem(64,
                  413,
                  ex);
          re.addNode(ElemNode.this);
          return;
        }
        finally
        {
          getRuntime().unlock();
        }
      }
    }, 3);
  }

  // Fixup context that also carries the root of the child struct
  public static class FixupContext extends ExprHolderNodeImpl.FixupContext
  {
    public ElemNode _childStructRoot;
  }

}
