package com.valtano.transform.struct;
import com.valtano.base.ResourceHelper;
import com.valtano.base.SubReferenced;
import com.valtano.transform.DesignException;
import com.valtano.transform.MergeNode;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprText;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.util.Util;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;

public class ElemNode extends RuntimeElemNodeImpl implements
		NamespaceHolderElem, MergeNode {
	private static final Logger _log = LoggerFactory.getLogger(ElemNode.class);

	/**
	 * The struct that contains this element.
	 */
	protected StructNode _structNode;

	/**
	 * Saved copy of the inherited element, used to compare against when
	 * checking for changes.
	 */
	protected ElemNode _savedOrigCopy;

	/**
	 * Saved copy of the element inherited at the inherits from point.
	 */
	protected ElemNode _savedOrigCopyAtInheritsFrom;

	/**
	 * Saved copy of this element as derived.
	 */
	protected ElemNode _savedDerivedCopy;

	/**
	 * These are various element flag values.
	 */
	private int _elemflags;

	// Element (if any) that this element recursively inherits from
	protected ElemNode _recursiveInheritElem;

	protected int _inheritsFromIncarnation;

	protected long _inheritsFromTimestamp;

	protected int _differentFromInheritedCount;

	/**
	 * The element this element inherits from, if any.
	 */
	protected ElemNode _inheritedElem;

	/**
	 * The element this element inherits from at the inherits from point, if
	 * any.
	 */
	protected ElemNode _inheritedElemAtInheritsFrom;

	private static final ThreadLocal<ThreadContext> _threadContext;

	private static class ValidationContext {
		public ExecutionStatusInternal _es;
		public Set _validatedElems = new HashSet();
		/**
		 * Elements to hook up, mapped to their struct.
		 */
		public Map<ElemNode, StructNode> _importerElemsToHookUp;
		public boolean _inConditionalValidate;

		ValidationContext() {
		}

	}

	/**
	 * Indicates if the element contains values.
	 */
	@Override
	public boolean containsValues() {
		// Only group type 0 can contain values, and then only if at least one read-only child has
		// element type 5.
		if (getGroupType() != 0) {
			return false;
		}

		int childCount = getReadOnlyChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				ElemNode child = (ElemNode) getReadOnlyChildAt(i);
				if (child.getElemType() == 5) {
					// Atleast one child contains
					return true;
				}
			}
			// No children that contain
			return false;
		}

		return false;

	}

	/**
	 * Adds the structs referenced by inheritance from this element and its
	 * children to the set.
	 */
	public void getReferencedStructs(Set set, boolean needSubReferences) {
		// We only process this node if it is an inherits from that comes from
		// this struct
		if (hasInheritsFrom() && isInheritsInThisStruct()) {
			StructNode inheritsFrom = getInheritsFrom();
			if (needSubReferences) {
				SubReferenced impSub = new SubReferenced(inheritsFrom.getResource(),
						this);
				// Returning here also skips this element's children. A subtree is walked only the
				// first time its struct is added.
				if (set.contains(impSub)) {
					// Found a dep to a struct we already know about, we are done
					return;
				}
				set.add(impSub);
			} else {
				if (set.contains(inheritsFrom)) {
					// Found a dep to a struct we already know about, we are done
					return;
				}
				set.add(inheritsFrom);
			}
		}
		// Go through all children
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			((ElemNode) getChildAt(i)).getReferencedStructs(set, needSubReferences);
		}
	}

	/**
	 * See if we need to move an inherited element reference.
	 */
	protected void maybeMoveInherited(IFile oldStructFile, StructNode newStruct) {
		// If we are coming from this struct, change pointer to the new_struct
		if ((_inheritsFromFile != null) && _inheritsFromFile.equals(oldStructFile)) {
			setInheritsFromWithStatus(newStruct);
			modified(0);
		}
	}

	/**
	 * Moves references to oldStructFile over to newStruct in this element, its
	 * saved derived copy and its children.
	 */
	public void moveReferencedStruct(IFile oldStructFile, StructNode newStruct) {
		maybeMoveInherited(oldStructFile, newStruct);
		// There is also a copy of this element, which is not part of the
		// struct tree
		if (_savedDerivedCopy != null) {
			_savedDerivedCopy.maybeMoveInherited(oldStructFile, newStruct);
		}

		// Go through all children
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			((ElemNode) getChildAt(i)).moveReferencedStruct(oldStructFile, newStruct);
		}
	}

	@Override
	public boolean isExprAllowedForUi(int exprIndex) {
		boolean retValue = isExprAllowed(exprIndex, 3);
		if (!retValue) {
			// Expression 0 is also offered when recursive expansion is allowed, even if
			// isExprAllowed refuses it.
			if (exprIndex == 0) {
				retValue = allowsRecursiveExpand();
			}
		}
		return retValue;
	}

	/**
	 * Get a "weighting" for the expression, used to indicate the priority in
	 * which expressions are presented to the user. Higher values are more
	 * important.
	 */
	@Override
	public int getExprWeight(int exprIndex) {
		// Expressions not allowed in the UI weigh 0, whatever their index.
		if (!isExprAllowedForUi(exprIndex)) {
			return 0;
		}

		// Index 6 is the default-value expression and ranks highest at 60, then index 0 at 50.
		// Indexes 4 and 7 tie at 10.
		switch (exprIndex) {
		case 0:
			return 50;
		case 1:
			return 30;
		case 2:
			return 20;
		case 3:
			return 19;
		case 4:
			return 10;
		case 5:
			return 15;
		case 6:
			// This is the most important
			return 60;
		case 7:
			return 10;
		default:
			Util.impossible("Unknown expr index: " + exprIndex);
		}
		return 0;
	}

	@Override
	public StructNode getStructNode() {
		return (StructNode) getMainNode();
	}

	/**
	 * Sets the struct that contains this element.
	 */
	public void setStructNode(StructNode struct) {
		_structNode = struct;
	}

	/**
	 * Return the user visible name of the struct this belongs to.
	 */
	@Override
	public String getStructUserName() {
		if (_structNode == null) {
			return null;
		}
		return _structNode.getUserName();
	}

	/**
	 * Set the struct to which we belong recursively.
	 */
	public void setStructNodeWithChildren(StructNode struct) {
		setStructNode(struct);
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			((ElemNode) getChildAt(i)).setStructNodeWithChildren(struct);
		}
	}

	/**
	 * Indicates if this node contains a default value.
	 */
	@Override
	public boolean isDefaultValue() {
		if (getExpr(6) != null) {
			return true;
		}
		return false;
	}

	public void setDefaultValue(String value, int realDataType) {
		// A null value clears the default-value expression.
		if (value == null) {
			try {
				setExprText(6, null);
			} catch (ExprParseException ove) {
				Util.impossible(ove);
			}
			return;
		}

		String exprText = ExprText.constText(value, realDataType);
		try {
			if (getMainNode() != null) {
				setExprText(6, exprText);
			} else {
				// No main node yet, so set the text directly
				setExprTextInternal(6, exprText);
			}
		} catch (ExprParseException e) {
			Util.impossible(e);
		}
	}

	/**
	 * Set a constant default value, this will put a constant string expression
	 * into the default value expression. For changing the value data type use
	 * setDefaultValue(String,int).
	 * 
	 * @see setDefaultValue(String, int)
	 */
	public void setDefaultValue(String value) {
		// -1 is passed as realDataType when the caller gives no data type.
		this.setDefaultValue(value, -1);
	}

	/**
	 * Clones must not point back into the struct tree or at other saved copies, so those links are
	 * cut.
	 */
	private void setupSavedOrig() {
		// These not relevant in a savedCopy
		setStructNode(null);
		clearRecursiveInheritElem();
		setSavedOrigCopy(null);
		setSavedOrigCopyAtInheritsFrom(null);

		setUseChildrenOf(null);
	}

	/**
	 * Save the original copies, replacing any already saved.
	 */
	public void saveOrigCopy() {
		saveOrigCopy(true);
	}

	/**
	 * Recursively execute saveOrigCopy
	 */
	public void saveOrigCopyIncludingChildren() {
		saveOrigCopy(true);
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			ElemNode childElem = (ElemNode) getChildAt(i);
			childElem.saveOrigCopyIncludingChildren();
		}
	}

	/**
	 * Save the original copy per param
	 * @param overwrite
	 */
	protected void saveOrigCopy(boolean overwrite) {
		// With overwrite false, an existing saved copy is kept.
		if (_inheritedElem != null && (_savedOrigCopy == null || overwrite)) {
			_log.debug("saveOrigCopy");
			_savedOrigCopy = (ElemNode) _inheritedElem.cloneNode(1);
			_savedOrigCopy.setupSavedOrig();
		}

		// Also save the at inherits copy
		if (_inheritedElemAtInheritsFrom != null
				&& (_savedOrigCopyAtInheritsFrom == null || overwrite)) {
			_log.debug("saveOrigCopy AtInheritsElem");
			_savedOrigCopyAtInheritsFrom = (ElemNode) _inheritedElemAtInheritsFrom
					.cloneNode(1);
			_savedOrigCopyAtInheritsFrom.setupSavedOrig();
		}
	}

	/**
	 * Save a copy of this element as the derived copy.
	 */
	protected void saveDerivedCopy() {
		if (_log.isDebugEnabled()) {
			_log.debug("saveDerivedCopy: " + this);
		}
		// The clone's struct, use-children-of and recursive inherit links are cleared, so it stays
		// detached from the tree.
		_savedDerivedCopy = (ElemNode) this.cloneNode(1);
		_savedDerivedCopy.setStructNode(null);
		_savedDerivedCopy.setUseChildrenOf(null);
		_savedDerivedCopy.clearRecursiveInheritElem();
	}

	protected void clearoutSavedCopies() {
		setSavedDerivedCopy(null);
		setSavedOrigCopy(null);
		setSavedOrigCopyAtInheritsFrom(null);
	}

	/**
	 * Remove all inheritance from this element and its children.
	 */
	protected void clearoutInheritance() {
		setSavedOrigCopyAtInheritsFrom(null);
		setSavedOrigCopy(null);
		setSavedDerivedCopy(null);
		setInheritedElem(null);
		setInheritedElemAtInheritsFrom(null);
		clearRecursiveInheritElem();

		Iterator<ElemNode> iter = allChildren();
		while (iter.hasNext()) {
			ElemNode childElem = iter.next();
			childElem.clearoutInheritance();
			// Option 0 lacks 0x80, so only the bit 8 flag of each child is cleared. This element's
			// own flags and the difference counts are not touched.
			childElem.setDifferentFromInheritedFlag(false, 0);
		}
	}

	/**
	 * Element (if any) that this element recursively inherited from. This
	 * indicates that recursive expansion is allowed at this point.
	 */
	public ElemNode getRecursiveInheritElem() {
		return _recursiveInheritElem;
	}

	public void clearRecursiveInheritElem() {
		setRecursiveInheritElem(null, false /* newNode */, null);
	}

	/**
	 * New node indicates that this is a newly added node in this struct, the
	 * recursive inherit elem of the parent is being copied into it. Otherwise
	 * this means that we are changing the parent, have to use the *current*
	 * inherit rule of the parent when comparing.
	 */
	public void setRecursiveInheritElem(ElemNode recursiveInheritElem,
			boolean newNode, TransformCompareTreesContext context) {

		// Before we set it up, record any differences if we weren't
		// inheriting before, using the current inheritance rule
		int rule;
		if (recursiveInheritElem != null) {

			// A recursive inherit element from another struct is rejected before any state
			// changes.
			if (recursiveInheritElem.getStructNode() != getStructNode()) {
				Util.impossible("RecursiveInheritElem must be in the same struct");
			}

			// Differences are recorded only on the change from no recursive inherit element to
			// one. Replacing or clearing an existing one records nothing.
			if (_recursiveInheritElem == null) {

				// Set up for checkAndSetFromOrig
				saveOrigCopy(false /* overwrite */);

				if (newNode) {
					// The inherit rule of the new parent will be copied
					rule = recursiveInheritElem.getInheritsFromCopyRule();
				} else {
					// We are changing the inherit rule of the existing parent
					rule = getInheritsFromCopyRule();
				}
				if (rule != 0) {

					// Prefers the copy saved at the inherits-from point and falls back to the
					// plain saved original.
					checkAndSetFromOrig(
							recursiveInheritElem,
							(getSavedOrigCopyAtInheritsFrom() != null ? getSavedOrigCopyAtInheritsFrom()
									: getSavedOrigCopy()), rule, false /* nodeAddedToOrigAndDerived */,
							isNeedInheritInit(), context);
				}
			}
		}

		_recursiveInheritElem = recursiveInheritElem;

		// Checked again after assignment. Only a non-null element is required to be in this
		// struct.
		if (_recursiveInheritElem != null
				&& _recursiveInheritElem.getStructNode() != getStructNode()) {
			Util.impossible("RecursiveInheritElem not in this struct");
		}
	}

	protected void setInheritsInThisStruct(boolean inThisStruct) {
		if (inThisStruct) {
			_elemflags |= 1;
		} else {
			_elemflags &= ~1;
		}

	}

	/**
	 * Return whether the inherits from reference is set directly on this
	 * element in this struct.
	 */
	protected boolean isInheritsInThisStruct() {
		// We check to see if the flag is set on this element
		if ((_elemflags & 1) != 0) {
			return true;
		}

		return false;
	}

	/**
	 * Sets or clears the flag that this element may be different from the
	 * inherited element.
	 */
	protected void setMaybeDifferentFromInherited(boolean maybe) {
		if (maybe) {
			_elemflags |= 0x40;
		} else {
			_elemflags &= ~0x40;
		}
	}

	protected boolean isMaybeDifferentFromInherited() {
		// We check to see if the flag is set on this element
		if ((_elemflags & 0x40) != 0) {
			return true;
		}
		return false;

	}

	@Override
	public String getInheritsFromUserName() {
		if (hasInheritsFrom()) {
			return getInheritsFrom().getUserName();
		}
		return null;
	}

	/**
	 * setup a nested reference, no various hookups have to be done because we
	 * can't validated it yet
	 */
	public void setupNestedInheritsFrom(StructNode inherit) {
		// Only the file is recorded. Unlike setInheritsFrom, no hookup, validation or dependency
		// notification happens.
		setInheritsFromFile(inherit.getResource());
	}

	/**
	 * Notice: errors will be shown in a dialog
	 */
	public void setInheritsFrom(StructNode inherit) {
		ExecutionStatusImpl status = setInheritsFromWithStatus(inherit);
		if (!status.isOK()) {
			RuntimeEditor editor = (RuntimeEditor) getEditor();
			if (editor != null) {
				editor.showResultsDialog(Messages.ElemNode_ErrorSettingInheritance,
						status);
			}
		}
	}

	/**
	 * Sets the inherits from struct and returns the status instead of showing
	 * it.
	 */
	public ExecutionStatusImpl setInheritsFromWithStatus(StructNode inherit) {
		// Validates with option 5.
		return setInheritsFrom(inherit, null, 5, false);
	}

	public ExecutionStatus setInheritsFrom(StructNode inherit, int validate) {
		return setInheritsFrom(inherit, null, validate, false);
	}

	public ExecutionStatusImpl setInheritsFrom(StructNode inherit,
			int validateOptions, boolean reset) {
		// The reset argument is not passed on. This call always passes false.
		return setInheritsFrom(inherit, null /* elemsToHookUpStruct */,
				validateOptions, false /* reset */
		);
	}

	/**
	 * The inherit param will be null if we are merely removing the current
	 * specification
	 */
	public ExecutionStatusImpl setInheritsFrom(StructNode inherit,
			Map<ElemNode, StructNode> elemsToHookUpStruct, int validateOptions,
			boolean reset) {
		if (inherit == null) {
			setInheritsFromFile(null);
			setInheritsInThisStruct(false);
			// -1 and 0 mark that no inheritance has been loaded.
			_inheritsFromIncarnation = -1;
			_inheritsFromTimestamp = 0;
			clearoutInheritance();

			if ((getDependencyManager() != null)) {
				getDependencyManager().referencedFilesChanged(getStructNode());
			}
			return setupValidate(validateOptions);
		}

		StructNode currentInheritsFrom = getInheritsFrom();

		if (_log.isDebugEnabled()) {
			_log.debug("setInheritsFrom: " + this + " struct: " + inherit);
		}

		if (elemsToHookUpStruct != null) {
			// The validation context is created lazily, one per thread. Any hook-up map stored
			// earlier on this thread is replaced.
			ValidationContext valContext = _threadContext.get().getValContext();
			if (valContext == null) {
				valContext = new ValidationContext();
				_threadContext.get().setValContext(valContext);
			}
			valContext._importerElemsToHookUp = elemsToHookUpStruct;
		}

		StructNode savedInheritsFrom = currentInheritsFrom;

		// Don't leave this hanging around
		setSavedDerivedCopy(null);

		// The file and the in-this-struct flag must be set before setupInheritsFrom, which reads
		// _inheritsFromFile.
		this.setInheritsFromFile(inherit.getResource());
		setInheritsInThisStruct(true);

		Iterator it;

		// Remember whether there were children before, so that children added
		// by a failed setup can be removed again
		boolean hasKids = false;
		it = allChildren();
		if (it.hasNext()) {
			hasKids = true;
		}

		ExecutionStatusImpl status = setupInheritsFrom(savedInheritsFrom,
				validateOptions);
		// Severity 4 or higher counts as a failure and triggers the rollback. Lower severities
		// keep the new inheritance.
		if (status != null && status.getOverallSeverity() >= 4) {
			// Restore the old inheritance
			if (reset) {
				System.err.println(status);
				Util.impossible("Error resetting inheritance ");
			}

			// DO NOT use _inheritsFromFile as "inherit" because
			// it may have changed if we had a problem resolving the
			// external struct
			setInheritsFrom(savedInheritsFrom, 5, true);

			// Children that showed up only during the failed setup are removed. Children that
			// existed before are kept.
			if (!hasKids) {
				it = allChildren();
				while (it.hasNext()) {
					it.next();
					it.remove();
				}
			}
		} else {
			if ((getEditor() != null)) {
				getEditor().getDependencyManager()
						.referencedFilesChanged(getStructNode());
			}
		}

		return status;
	}

	/**
	 * Sets up the inheritance from the current inherits from file and
	 * validates it. If prevInheritsFrom is null, the element is marked as
	 * needing inherit initialization.
	 */
	protected ExecutionStatusImpl setupInheritsFrom(StructNode prevInheritsFrom,
			int options) {
		if (_inheritsFromFile == null) {
			return new ExecutionStatusImpl(getRuntime());
		}
		try {
			// The ignore is ended in finally, so a failure while setting the flag cannot leave it
			// active.
			startCondValidateIgnore();

			if (_log.isDebugEnabled()) {
				_log.debug("setupInheritsFrom: " + this + " struct: " + _inheritsFromFile);
			}

			// If we were not inheriting before, the inheritance has to be
			// initialized
			if (prevInheritsFrom == null) {
				setNeedInheritInit(true);
			}
		} finally {
			endCondValidateIgnore();
		}

		// If the inheritsFrom is something bogus, we won't have a root
		// elem
		StructNode inheritsFrom = getInheritsFrom();
		// If the inherited struct does not resolve or has no root, nothing is validated and an
		// empty status is returned.
		if (inheritsFrom != null && inheritsFrom.getRootElem() != null) {
			return setupValidate(options);
		}

		return new ExecutionStatusImpl(getRuntime());
	}

	/**
	 * Find all elements at and below this one which came from struct.
	 */
	private void findInheritedFrom(List foundElems, StructNode struct) {
		// Use ResourceHelper.equals because these can be moved around
		if (ResourceHelper.equals(_inheritsFromFile, struct.getResource())) {
			foundElems.add(this);
		}

		// Go through all children
		int len = getChildCount();
		for (int i = 0; i < len; i++) {
			ElemNode childElem = (ElemNode) getChildAt(i);
			childElem.findInheritedFrom(foundElems, struct);
		}
	}

	private ExecutionStatusImpl setupValidate(int options) {
		ExecutionStatusImpl results = new ExecutionStatusImpl(getRuntime());
		conditionalValidate(results, options);
		// With option 4 only this element is validated. Otherwise every element of the inherited
		// struct that itself inherits from that struct is also validated, with option 5.
		if (options == 4) {
			return results;
		}

		List foundElems = new ArrayList();
		if (hasInheritsFrom()) {
			// Now collect up all the elements in the inherited struct which
			// came from that struct
			// It is possible that there is no rootElem if the struct is
			// set up to inherit from something that isn't yet created
			ElemNode startElem = getInheritsFrom().getRootElem();
			if (startElem != null) {
				try {
					startCondValidateIgnore();
					startElem.findInheritedFrom(foundElems, getInheritsFrom());

				} finally {
					endCondValidateIgnore();
				}
				// Validate each of the found elements
				int len = foundElems.size();
				for (int i = 0; i < len; i++) {
					ElemNode foundElem = (ElemNode) foundElems.get(i);
					foundElem.conditionalValidate(results, 5);
				}
				return results;
			}
		}
		return results;
	}

	@Override
	public void setInheritsFromCopyRule(int rule) {
		// An unchanged rule returns early, so no reinitialization or revalidation happens.
		if (rule == _inheritsFromCopyRule) {
			return;
		}
		super.setInheritsFromCopyRule(rule);

		// Need to recompute which elements derive from what
		setNeedInheritInit(true);

		// The last validation no longer matches due to the rule change
		invalidateLastSIValidated();
		// Passing the current struct as the previous one means this call does not set the
		// need-init flag itself; it was already set above.
		setupInheritsFrom(getInheritsFrom(), 5);

	}

	/**
	 * This will return true only if we really have inherited from somewhere
	 */
	public boolean isInheritsFromSomething() {
		// True if either the inherited element or the element at the inherits-from point is set.
		if (getInheritedElem() == null && getInheritedElemAtInheritsFrom() == null) {
			return false;
		}
		return true;
	}

	public boolean isComingFromParent() {
		if (getInheritedElem() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Indicate if a new name for this element is forbidden.
	 */
	public boolean isNameChangeForbidden() {
		if (!isInheritsFromSomething()) {
			return false;
		}

		// A name change is blocked only while something is actually inherited, and then either the
		// inheritance is not set on this element or copy rule bit 1 is set.
		if (hasInheritsFrom() && (getInheritsFromCopyRule() & 1) == 0) {
			return false;
		}
		return true;
	}

	@Override
	public ExprHolderNode getInheritedExprHolder() {
		if (getInheritedElem() != null) {
			return getInheritedElem();
		}
		// The element at the inherits-from point counts only when the copy rule is nonzero.
		if (getInheritedElemAtInheritsFrom() != null
				&& getInheritsFromCopyRule() != 0) {
			// Only if we are inheriting from that struct at all
			return getInheritedElemAtInheritsFrom();
		}
		return null;
	}

	/**
	 * Navigate to ultimate parent in the inheritance hiearchy.
	 */
	public ElemNode getUltimateInheritedElem() {
		// Follows the chain of inherited elements to the end. If the inherited struct has no root,
		// this element is the end.
		if (getInheritedElem() != null) {
			return getInheritedElem().getUltimateInheritedElem();
		}

		if (hasInheritsFrom() && getInheritsFrom().getRootElem() != null) {
			return getInheritsFrom().getRootElem().getUltimateInheritedElem();
		}

		// This element is right in this struct
		return this;
	}

	public boolean allowsRecursiveExpand() {
		if ((_useChildrenOf == null) && (_recursiveInheritElem == null)) {
			return false;
		}
		return true;
	}

	@Override
	public void setUseChildrenOf(RuntimeElemNode useChildrenOf) {
		// Pointing at itself throws DesignException. Pointing at an element in another struct is
		// treated as impossible.
		if (useChildrenOf == this) {
			throw new DesignException(NLS.bind(
					Messages.ElemNode_CannotSetToUseChildrenOfYourself, this));
		}

		if (useChildrenOf != null) {
			if (useChildrenOf.getStructNode() != getStructNode()) {
				Util
						.impossible("Can't set useChildrenOf to an elem in another struct");
			}
		}

		super.setUseChildrenOf(useChildrenOf);
	}

	/**
	 * Bit 2 of _elemflags. Bit 1 marks inheritance set in this struct, and 0x40 marks
	 * maybe-different.
	 */
	public boolean isNeedInheritInit() {
		if ((_elemflags & 2) != 0) {
			return true;
		}
		return false;
	}

	public void setNeedInheritInit(boolean needInherit) {
		if (_log.isDebugEnabled()) {
			_log.debug("setNeedInheritInit: " + this + " struct: " + getStructNode()
					+ ": " + needInherit);
		}

		if (needInherit) {
			_elemflags |= 2;
		} else {
			_elemflags &= ~2;
		}
	}

	/**
	 * Indicates whether the element is different from the inherited element.
	 * This will return true if it has decendent nodes which were different
	 * also.
	 */
	@Override
	public boolean isDifferentFromInherited() {
		// True if this node's own flag is set or any descendant reported a difference through
		// updateDiffCount.
		if (isDifferentFromInheritedFlag() || _differentFromInheritedCount > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Not available - use setDifferentFromInherited(boolean, int) variant.
	 */
	@Override
	public void setDifferentFromInherited(boolean differentFromDerived) {
		// Always fails. Callers must use the variant with condValOptions.
		Util.impossible();
	}

	/**
	 * Sets whether this node is different from the inherited element and
	 * updates the ancestors.
	 * 
	 * @param different
	 *          is true if this NODE only is different (not descendent)
	 * @param condValOptions
	 */
	public void setDifferentFromInherited(boolean different, int condValOptions) {
		setDifferentFromInherited(different, condValOptions, false);
	}

	/**
	 * Updates the difference counts of the enclosing inheriting ancestors and,
	 * unless onlyAncestors is set, the difference flag of this node.
	 * 
	 * @param different this node is different
	 * @param condValOptions
	 * @param onlyAncestors only update the ancestors, leave this node alone
	 */
	public void setDifferentFromInherited(boolean different, int condValOptions,
			boolean onlyAncestors) {
		ElemNode parentInherits = getEnclosingInheritsAtParent(false);

		if (_log.isDebugEnabled()) {
			_log.debug("+++setDiff: " + this + " diff: "
					+ Boolean.toString(different).toUpperCase()
					+ ((condValOptions & 0x80) != 0 ? " AT INHERITS "
							: "") + " parentInherits: " + parentInherits);
		}

		// Compares against the flag variant picked by condValOptions. That is bit 16 when option
		// 0x80 is present and bit 8 otherwise, so the two variants are counted independently.
		boolean differentFromInherited = isDifferentFromInheritedFlag(condValOptions);
		if (parentInherits != null) {
			// The count at the parent changes only if we are
			// GOING from has differences to doesn't have differences or
			// vice versa.
			if (different != differentFromInherited) {
				if (different) {
					parentInherits.updateDiffCount(1);
				} else {
					parentInherits.updateDiffCount(-1);
				}
			}
			// if onlyAncestors is true, this setting only applies to the ancestors
			if (!onlyAncestors) {
				setDifferentFromInheritedFlag(different, condValOptions);
			}
		} else {
			// There are no parents that we need to be concerned about,
			// so just check to see if we need to update this node
			// if onlyAncestors is true, this setting only applies to the ancestors
			if ((_inheritsFromFile != null) || !different) {
				if (!onlyAncestors) {
					setDifferentFromInheritedFlag(different, condValOptions);
				}
			}
		}
	}

	private boolean isDifferentFromInheritedFlag() {
		// 0x18 covers both difference bits, 8 and 16, so either variant makes the node different.
		if ((_elemflags & 0x18) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isDifferentFromInheritedFlag(int condValOptions) {
		int flag = 0;
		if ((condValOptions & 0x80) != 0) {
			flag = 16;

		} else {
			flag = 8;
		}
		if ((_elemflags & flag) != 0) {
			return true;
		} else {
			return false;
		}
	}

	private void setDifferentFromInheritedFlag(boolean different, int condValOptions) {
		int flag = 0;
		if ((condValOptions & 0x80) != 0) {
			flag = 16;

		} else {
			flag = 8;
		}

		if (different) {
			_elemflags |= flag;
		} else {
			_elemflags &= ~flag;
		}
	}

	/**
	 * Update the number of differences that this node has below it.
	 * @param number the change in the count of differences
	 */
	protected void updateDiffCount(int number) {

		_differentFromInheritedCount += number;

		if (_log.isDebugEnabled()) {
			_log.debug("updateDiffCount: " + this + " delta: " + number + " count: "
					+ _differentFromInheritedCount);
		}

		// The count is clamped at zero, but the raw delta is still passed up unchanged, so every
		// enclosing inheriting ancestor gets the same +1 or -1.
		if (_differentFromInheritedCount < 0) {
			_differentFromInheritedCount = 0;
		}

		ElemNode parentInherits = getEnclosingInheritsAtParent(false);
		if (parentInherits != null) {
			parentInherits.updateDiffCount(number);
		}
	}

	public int getDifferentFromInheritedCount() {
		return _differentFromInheritedCount;
	}

	public void setDifferentFromInheritedCount(int count) {
		_differentFromInheritedCount = count;
	}
}
