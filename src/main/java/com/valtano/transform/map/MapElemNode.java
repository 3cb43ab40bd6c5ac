package com.valtano.transform.map;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.resources.IFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapElemNode extends RuntimeElemNodeImpl implements Compatibility,
		NamespaceHolderElem, IsInput, HasChildrenToShow {
	private static final Logger _log = LoggerFactory
			.getLogger(MapElemNode.class);

	public static final String SHOWN = "shown";

	public static final String INPUT = "input";

	public static final String ATTR_EXPR_IO = "__osdt__mapelem_expr_io";

	public static final String ATTR_EXPR_URL = "__osdt__mapelem_expr_url";

	public static final String ATTR_STREAM = "__osdt__stream";

	// temporary expression - used for copying mapelems
	// needs to be kept in sync with ElemNode
	public static final int TEMP_EXPR = 8;

	public static final int LAST_EXPR = TEMP_EXPR;

	private int _mapElemFlags;

	private static final int FLAG_INPUT = 1;

	private static final int FLAG_UNROLLED = (1 << 1);

	private static final int FLAG_SPLIT = (1 << 2);

	// if a possibly unrolled or split mapelemnode had its values changed from 
	// its inherited values
	private static final int FLAG_ELEM_DIFF_FROM_INHERITED = (1 << 3);

	// the mapelem's default value expression matches the one in the struct
	private static final int FLAG_IS_DEFAULT_VALUE = (1 << 4);

	// indicates this is an implicit row element
	private static final int FLAG_IS_ROW_ELEM = (1 << 5);

	// is this an expanded recursive tree?
	private static final int FLAG_RECURSIVE_EXPANDED = (1 << 6);

	// does this tree have recursive inheritance?
	private static final int FLAG_RECURSIVE_INHERITANCE = (1 << 7);

	// does the struct elem exist?
	private static final int FLAG_STRUCT_ELEM_EXISTS = (1 << 8);

	// unrolled or split
	private static final int FLAG_UNROLLED_OR_SPLIT = FLAG_UNROLLED | FLAG_SPLIT;

	private static final int FLAG_PERSISTENT_END = FLAG_STRUCT_ELEM_EXISTS;

	/**
	 * The map node this element belongs to.
	 */
	protected MapNode _mapNode;

	protected TestCaseNode _testCaseRoot;

	// indicates what valueSet this elemNode is using, 0 if not using any value set
	// The valueSets variable is populated in MapNode
	protected int _valueSetIndex;

	// derived from elemNode - we keep it here as a performance optimization
	protected RepRuntime _repRuntime;

	// name of elem we inherit from, copied from the ElemNode we are a ref to
	// (if present)
	protected String _inheritsFromUserName;

	protected int _usedCount;

	private static final int FLAG_SHOWN_IN_SEARCH = (1 << 9);

	private static final int FLAG_HAS_CHILDREN_TO_SHOW = (1 << 10);

	protected int _validationDependencyIncarnation = -1;

	protected boolean _usedValueExpr;

	protected int _usedCountValueExpr;

	// output elems per expression
	protected List[] _outputElems;

	// If this MapElemNode was generated from a struct structElem
	// we keep a reference to it here
	protected ElemNode _elemNode;

	protected MapElemNode _parentMapElem;

	protected int _iconType;

	// This is a cache for getIdentifyingPath()
	private String _identifyingPath;

	/**
	 * Each thread gets its own counters, created on first access and removed by
	 * maybeReleaseThreadContext.
	 */
	private static final ThreadLocal<ThreadContext> _threadContext = new ThreadLocal<ThreadContext>() {
		@Override
		protected ThreadContext initialValue() {
			return new ThreadContext();
		}
	};

	public static String _testAskMessage;

	public static boolean _testAskDoChange;

	public static boolean _testAskGenAgConcat;

	public static int _iterCompatChoice = -1;

	/**
	 * _iterCompatChoice is left as it is.
	 */
	public static void resetTest() {
		_testAskMessage = null;
		_testAskDoChange = false;
		_testAskGenAgConcat = false;
	}

	public static boolean isMapElemTree(IBaseTree tree) {

		// A null tree is never a map elem tree; only tree types 3 and 4 are.
		if (tree == null) {
			return false;
		}

		if (tree.getType() == 3
				|| tree.getType() == 4) {
			return true;
		}

		return false;
	}

	/**
	 * Per-thread state for conditional validation.
	 */
	static class ThreadContext {

		// nesting count of conditional validate ignore
		protected int _conditionalValidateIgnore;

		// nesting count of conditional validate allow
		protected int _conditionalValidateAllow;

		// options for UI validation
		public int _uiValidateOptions;

		public ThreadContext() {
		}

		private boolean isThreadContextNeeded() {
			if (_conditionalValidateAllow > 0
					|| _conditionalValidateIgnore > 0) {
				return true;
			}
			return false;
		}

		// Removes the thread context once no conditional validation is active
		public void maybeReleaseThreadContext() {
			if (!isThreadContextNeeded()) {
				_threadContext.remove();
			}
		}

		public void startCondValidateIgnore() {
			_conditionalValidateIgnore++;
			if (_log.isDebugEnabled())
				_log.debug("startCondValidateIgnore: (mapelem) "
						+ _conditionalValidateIgnore);
		}

		public void endCondValidateIgnore() {
			_conditionalValidateIgnore--;
			if (_conditionalValidateIgnore < 0) {
				// Every end call must pair with an earlier start call on the same thread, since
				// the counts are per thread.
				Util.impossible("Conditional validate ignore underflow: "
						+ _conditionalValidateIgnore);
			}
			maybeReleaseThreadContext();
			if (_log.isDebugEnabled())
				_log.debug("endCondValidateIgnore: (mapelem) "
						+ _conditionalValidateIgnore);
		}

		public void startCondValidateAllow() {
			_conditionalValidateAllow++;
			if (_log.isDebugEnabled())
				_log.debug("startCondValidateAllow: (mapelem) "
						+ _conditionalValidateAllow);
		}

		public void endCondValidateAllow() {
			_conditionalValidateAllow--;
			if (_conditionalValidateAllow < 0) {
				Util.impossible("Conditional validate allow underflow: "
						+ _conditionalValidateAllow);
			}
			maybeReleaseThreadContext();
			if (_log.isDebugEnabled())
				_log.debug("endCondValidateAllow: (mapelem) "
						+ _conditionalValidateAllow);
		}

		public boolean isCondValidateIgnore() {
			if (_conditionalValidateIgnore > 0) {
				return true;
			}
			return false;
		}

		public boolean isCondValidateAllow() {
			if (_conditionalValidateAllow > 0) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Moves the expression references from the source map elem to this one.
	 */
	protected void processMoveExprRefs(TreeActionComposite compAction,
			ExprHolderNode sourceExprHolder, int transferAction, int depth) {

		// Moving references onto the same node does nothing.
		if (sourceExprHolder == this) {
			return;
		}

		getRuntime().getModalProgressMonitor().subTask(toString());

		// The source must be a MapElemNode; any other ExprHolderNode fails here with a
		// ClassCastException.
		MapElemNode sourceMapElem = (MapElemNode) sourceExprHolder;
		int len = sourceMapElem.getExprCount();

		// The inner loop stops only when the source's output list for expression i is empty, so
		// each replaceExprRefs call has to take the first reference off that list, or the loop
		// never ends.
		for (int i = 0; i < len; i++) {
			while (true) {
				List<MapElemRef> elems = sourceMapElem.getOutputElems(i);
				if (elems == null || elems.size() == 0) {
					break;
				}

				MapElemRef outRef = elems.get(0);

				outRef._outputElem.getExpr(i).replaceExprRefs(sourceMapElem,
						this, compAction);
			}
		}

		// If there were invalid references to the source map node
		// fix them up
		String sourceName = sourceExprHolder.toString();
		Set invalid = getMapNode().getInvalidMapElemRefs();
		if (invalid != null) {
			Iterator it = invalid.iterator();
			while (it.hasNext()) {
				ExprMapElemRefNode mapElemRef = (ExprMapElemRefNode) it.next();
				if (mapElemRef.invalidMatches(sourceName)) {
					mapElemRef.replaceExprRefs(sourceExprHolder, this,
							compAction);
					// The iterator is restarted after each replacement instead of continuing,
					// because the replacement can change the invalid set while it is being walked.
					// An entry that still matches after replacement would be found again on the
					// next pass.
					it = invalid.iterator();
				}
			}
		}
	}

	public static void startCondValidateIgnore() {
		_threadContext.get().startCondValidateIgnore();
	}

	public static void endCondValidateIgnore() {
		_threadContext.get().endCondValidateIgnore();
	}

	public static void startCondValidateAllow() {
		_threadContext.get().startCondValidateAllow();
	}

	public static void endCondValidateAllow() {
		_threadContext.get().endCondValidateAllow();
	}

	/**
	 * Querying creates a context on this thread if none exists. It stays until an end call finds
	 * both counts at zero.
	 */
	static boolean isCondValidateIgnore() {
		return _threadContext.get().isCondValidateIgnore();
	}

	static boolean isCondValidateAllow() {
		return _threadContext.get().isCondValidateAllow();
	}

	/**
	 * This value lives only as long as the thread's context, and an end call that releases the
	 * context discards it.
	 */
	public static void setThreadUiValidateOptions(int uiValidateOptions) {
		_threadContext.get()._uiValidateOptions = uiValidateOptions;
	}

	static int getThreadUiValidateOptions() {
		return _threadContext.get()._uiValidateOptions;
	}

	public static final char VALUE_DELIM = '|';

	protected static boolean _gettingElemNodeToUse;

	public static final boolean UPDATE_ADD = true;

	public static final boolean UPDATE_DELETE = false;

	protected static final boolean REVERSE_MAPPING = true;

	protected static final boolean RESET_INHERITANCE = true;

	protected static final boolean USE_REAL = true;

	public static final int VALIDATE_USED = (1 << 20);

	public static final boolean DO_SUBTREE = true;

	public static final boolean COPY_FROM_ELEM = true;

	public static final boolean INCLUDE_ANCESTOR_ATTRS = true;

	/** Constants for loop auto-generation template */
	private static final int NO_CHANGE = 0;

	private static final int ASK_CHANGE_LOOP = 1;

	private static final int ASK_USE_AG_CONCAT = 2;

	private static final int COMPAT_UNCHECKED = 0;

	private static final int COMPAT_OK = 1;

	private static final int COMPAT_NOK = 2;

	private static final int CHOICE_LOOP_ERASED = (1 << 2);

	private static final int CHOICE_AG_CONCAT = (1 << 3);

	private static final int ROOT_LOOP_ERASED = (1 << 4);

	private static final int ROOT_LOOP_GENERATED = (1 << 5);

	private static final int CANCELED = (1 << 6);

	private static final int ERASE_LOOP_EXPR = 0;

	private static final int GENERATE_AG_CONCAT = 1;

	static final boolean AUTO_ADDED = true;

	public static final boolean DO_CHILDREN = true;

	/** Current version of this object type for persistence/xml */
	private static final int CURRENT_VERSION = 8;

	private int _version;

	static {
		// Three text tables are registered, at kinds 0, 1 and 2: names, display names and
		// descriptions. Each has LAST_EXPR + 1 = 9 slots, 0..7 copied from ElemNode and slot 8 for
		// the temp expression.
		String[] exprTexts = new String[LAST_EXPR + 1];

		for (int i = 0; i <= (LAST_EXPR - 1); i++) {
			exprTexts[i] = ElemNode.getExprNamesStatic()[i];
		}
		exprTexts[TEMP_EXPR] = "temp";
		ExprHolderNodeImpl.setExprText(MapElemNode.class,
				0, exprTexts);

		exprTexts = new String[LAST_EXPR + 1];
		for (int i = 0; i <= (LAST_EXPR - 1); i++) {
			exprTexts[i] = ElemNode.getExprDisplayNamesStatic()[i];
		}
		exprTexts[TEMP_EXPR] = "???Temp";
		ExprHolderNodeImpl.setExprText(MapElemNode.class,
				1, exprTexts);

		exprTexts = new String[LAST_EXPR + 1];
		for (int i = 0; i <= (LAST_EXPR - 1); i++) {
			exprTexts[i] = ElemNode.getExprDisplayDescriptionsStatic()[i];
		}
		exprTexts[TEMP_EXPR] = "???Temp";
		ExprHolderNodeImpl.setExprText(MapElemNode.class,
				2, exprTexts);
	}

	public MapElemNode() {
		this(null);
	}

	public MapElemNode(BaseTypeNode type) {
		super(type);
	}

	/**
	 * Initializes the state of a newly created node.
	 */
	public void initNodeState() {
		super.initNodeState();
		// A new node assumes its struct elem exists and starts with icon type -1.
		setStructElemExists(true);
		setIconType(-1);

		allocateUsedState();

	}

	/**
	 * Key made of an inheriting struct and the struct it inherits from.
	 */
	protected class TwoStruct {
		StructNode _structInheriting;

		StructNode _structInheritsFrom;

		TwoStruct(StructNode inheriting, StructNode inheritsFrom) {
			this._structInheriting = inheriting;
			this._structInheritsFrom = inheritsFrom;
		}

		/**
		 * Structs are compared by identity, and the argument is cast without a type check, so
		 * comparing with a non-TwoStruct throws.
		 */
		public boolean equals(Object other) {
			TwoStruct tsOther = (TwoStruct) other;
			if (_structInheriting == tsOther._structInheriting
					&& _structInheritsFrom == tsOther._structInheritsFrom) {
				return true;
			}

			return false;
		}

		/**
		 * Hashing on the inheriting struct alone stays consistent with equals, since equal keys
		 * share that struct. Keys with the same inheriting struct and different parents land in
		 * one bucket.
		 */
		public int hashCode() {
			return _structInheriting.hashCode();
		}

		public String toString() {
			return "inheritingStruct: "
					+ _structInheriting.toString()
					+ " inheritsFrom: "
					+ _structInheritsFrom.toString();
		}
	}

	/**
	 * Return true if this element has recursive inheritance.
	 */
	protected boolean hasRecursiveInheritance(ElemNode elemNode) {

		if (elemNode.getRecursiveInheritElem() != null) {
			return true;
		}

		IFile thisInheritsFrom = elemNode.getInheritsFromFile();
		if (thisInheritsFrom != null) {
			StructNode inheritedStruct = elemNode.getInheritsFrom();
			Set<TwoStruct> inheritedTwoStructs = new HashSet<TwoStruct>();
			Set<StructNode> inheritedStructs = new HashSet<StructNode>();
			TwoStruct ts = new TwoStruct(elemNode.getStructNode(), elemNode
					.getInheritsFrom());
			inheritedStructs.add(inheritedStruct);
			inheritedTwoStructs.add(ts);

			// First, track back along the inheritance chain
			while (inheritedStruct != null) {

				// Inheriting from the file of this elem's own struct counts as recursion at once.
				if (thisInheritsFrom.equals(elemNode.getStructNode()
						.getResource())) {
					return true;
				}

				ElemNode inheritedRoot = inheritedStruct.getRootElem();
				if (inheritedRoot == null
						|| inheritedRoot.getInheritsFromFile() == null) {
					// The chain ends at a struct with no root or whose root inherits from nothing.
					break;
				}

				// Inheriting back to the root of our own struct
				if (inheritedRoot.getInheritsFrom().getRootElem() == elemNode
						.getStructNode().getRootElem()) {
					return true;
				}

				ts = new TwoStruct(inheritedStruct, inheritedRoot
						.getInheritsFrom());
				inheritedTwoStructs.add(ts);
				inheritedStructs.add(inheritedStruct);
				inheritedStruct = inheritedRoot.getInheritsFrom();
			}

			// Then check the parent map elems
			MapElemNode parentMapElem = (MapElemNode) getParentBaseNode();
			// The walk stops at the top map elem, whose parent is null.
			while (parentMapElem != null) {

				ElemNode parentStructElem = parentMapElem.getElemNode();

				if (inheritedStructs.contains(parentStructElem.getStructNode())) {
					return true;
				}

				// The inherited node of the parent struct elem must also be checked 
				ElemNode inheritedElem = parentStructElem
						.getInheritedElemAtInheritsFrom();
				if (inheritedElem != null) {

					if (inheritedStructs.contains(inheritedElem
							.getStructNode())) {
						return true;
					}

					StructNode parentInheritsFrom = inheritedElem
							.getInheritsFrom();
					if (parentInheritsFrom != null) {
						ts = new TwoStruct(inheritedElem.getStructNode(),
								parentInheritsFrom);
						if (inheritedTwoStructs.contains(ts)) {
							return true;
						}
					}
				}
				parentMapElem = ((MapElemNode) parentMapElem
						.getParentBaseNode());
			}
		}

		return false;
	}

	public void copyFromElemNode(RuntimeElemNode elemNode,
			ExecutionStatusInternal results) {

		super.copyFromElemNode(elemNode, results);

		boolean recursiveInheritance;

		// Tracks whether anything changed so that modified() is called
		int modified = 0;
		if (elemNode instanceof ElemNode) {
			boolean isRowElem = (elemNode.getStructNode().getRowElem() == elemNode);
			if (isRowElem() != isRowElem) {
				setRowElem(isRowElem);
				modified = 5;
			}

			recursiveInheritance = hasRecursiveInheritance((ElemNode) elemNode);
		} else {
			recursiveInheritance = ((MapElemNode) elemNode)
					.isRecursiveInheritance();
		}

		if (isRecursiveInheritance() != recursiveInheritance) {
			setRecursiveInheritance(recursiveInheritance);
			modified = 10;
		}

		// For each set of values we give a "value set index" which is what we have here
		int valueSetIndexLocal = 0;

		if (elemNode instanceof ElemNode
				&& ((ElemNode) elemNode).containsValues()) {

			// Here -1 means not yet resolved. Per the field comment, 0 means no value set.
			valueSetIndexLocal = -1;
			Object key = null;

			// If inherited, use the ultimate struct this comes from as the key
			if (elemNode.hasInheritsFrom()) {
				boolean different = false;
				ElemNode lookElemNode = (ElemNode) elemNode;

				// We find the root most elem in the inheritance chain
				while (true) {
					if (lookElemNode.isDifferentFromInherited()) {
						different = true;
					}
					if (lookElemNode.getInheritedElem() == null) {

						// if unchanged, check if we've encountered this value set before
						if (!different) {

							StructNode inheritsFrom;
							if (lookElemNode.getInheritsFromFile() != null) {
								inheritsFrom = lookElemNode.getInheritsFrom();
							} else {
								inheritsFrom = lookElemNode.getStructNode();
							}
							key = inheritsFrom.getIdentifyingPath();
							if (_log.isDebugEnabled())
								_log
										.debug("validateValues: checking struct: "
												+ key);
							String valueSetText = (String) _mapNode
									.getValueSetKeys().get(key);
							if (valueSetText != null) {
								valueSetIndexLocal = Integer
										.parseInt(valueSetText);
							}
						}

						break;
					}
					lookElemNode = lookElemNode.getInheritedElem();
				}
			}

			// If -1, we haven't found this value set
			if (valueSetIndexLocal == -1) {
				// Each child's name is joined with VALUE_DELIM, so children A, B and C give
				// "A|B|C". The same names in another order give a different value set.
				String values = encodeCodeValues(elemNode);

				// Look through the value sets to see if this one exists
				List valueSets = _mapNode.getValueSets();
				int len = valueSets.size();
				for (int i = 0; i < len; i++) {
					if (values.equals(valueSets.get(i))) {
						valueSetIndexLocal = i;
						break;
					}
				}

				// If still unresolved, add it
				if (valueSetIndexLocal == -1) {
					valueSets.add(values);
					valueSetIndexLocal = valueSets.size() - 1;

					// Only value sets reached through an unchanged inheritance chain have a key,
					// so only those are remembered by struct path.
					if (key != null) {
						if (_mapNode.getValueSetKeys() == null) {
							_mapNode.setValueSetKeys(new HashMap<String, String>());
						}
						_mapNode.getValueSetKeys().put((String) key,
								Integer.toString(valueSetIndexLocal));
					}

					if (_log.isDebugEnabled())
						_log.debug("validateValues: remembering values: "
								+ key + " ind: " + valueSetIndexLocal);

				}
			}

		} else if (elemNode instanceof MapElemNode) {
			// A MapElemNode source shares its value set index as is.
			valueSetIndexLocal = ((MapElemNode) elemNode).getValueSetIndex();
		}

		if (valueSetIndexLocal != _valueSetIndex) {
			_valueSetIndex = valueSetIndexLocal;
			modified = 15;
		}

		if (updateElemState(elemNode)) {
			modified = 20;
		}

		String userName = elemNode.getInheritsFromUserName();
		if (!StringUtils.equals(userName, _inheritsFromUserName)) {
			_inheritsFromUserName = userName;
			modified = 25;
		}

		if (modified > 0) {
			modified(0);
		}

	}

	/**
	 * Do a complete update of the runtime state for elemNode
	 */
	protected boolean updateElemState(RuntimeElemNode elemNode) {

		boolean modified = false;

		RepRuntime repRuntime;

		if (elemNode instanceof ElemNode) {
			repRuntime = getRepRuntime();
			// With no rep of its own yet, this elem takes the inherited structure's default rep
			// only if that rep allows implicit use under the enclosing rep. When a rep is already
			// set, the default rep is taken without that check.
			if (repRuntime == null) {
				repRuntime = getEffectiveIoRep(0, true);

				if (repRuntime == null && elemNode.hasInheritsFrom()) {

					// Use the default rep of the inherited structure if the
					// enclosing rep allows it implicitly
					RepNode repNode = elemNode.getInheritsFrom()
							.getDefaultRep();

					if (repNode != null) {
						RepRuntime enclosingRep = null;
						// An elem without a parent takes the enclosing rep from the root map elem.
						if (getParentBaseNode() == null) {
							enclosingRep = ((MapElemNode) getRoot())
									.getEffectiveRep();
						} else {
							enclosingRep = ((MapElemNode) getParentBaseNode())
									.getEffectiveRep();
						}
						if (repNode.getRepRuntime().isAllowsImplicit(
								enclosingRep)) {
							repRuntime = repNode.getRepRuntime();
						}
					}
				}
			} else {
				repRuntime = getEffectiveIoRep(0, true);
				if (repRuntime == null && elemNode.hasInheritsFrom()) {
					RepNode repNode = elemNode.getInheritsFrom()
							.getDefaultRep();
					if (repNode != null) {
						repRuntime = repNode.getRepRuntime();
					}
				}
			}

			if (repRuntime != null) {
				StructNode structNode = IoNode.getStructForExprHolder(
						elemNode);

				// Pick the preferred implicit rep for the structure
				repRuntime = repRuntime.getPreferredImplicitRep(structNode);
			}

		} else {
			repRuntime = ((MapElemNode) elemNode).getRepRuntime();
		}

		// This is a reference comparison; the method reports a change only when a different rep
		// object is now in use.
		if (_repRuntime != repRuntime) {
			_repRuntime = repRuntime;
			modified = true;
		}

		return modified;
	}

	/**
	 * Updates the isDefaultValue attribute from the elemNode.
	 * @return true if the state was modified
	 */
	protected boolean updateElemStateDefaultValue(RuntimeElemNode elemNode) {

		if (elemNode == null) {
			return false;
		}

		boolean isElemDefaultValue = false;

		// if the elemnode has a default value expression that matches this
		// one, then we have a default value situation
		if ((elemNode.getExpr(6) != null || elemNode
				.getExprText(6) != null)
				&& isExprSameAsOtherNoAllowedCheck(
						6, elemNode,
						1)) {
			isElemDefaultValue = true;
		}

		// If the flag has changed, reset it with the new data
		if (isDefaultValue() != isElemDefaultValue) {
			setDefaultValue(isElemDefaultValue);
			return true;
		}

		return false;

	}

	protected String encodeCodeValues(RuntimeElemNode elemNode) {
		StringBuffer values = new StringBuffer();
		int len = elemNode.getReadOnlyChildCount();
		for (int i = 0; i < len; i++) {
			String name = ((RuntimeElemNode) elemNode.getReadOnlyChildAt(i))
					.getName();
			if (i > 0) {
				values.append(VALUE_DELIM);
			}
			values.append(name);
		}

		return values.toString();
	}

	/**
	 * The stored text for _valueSetIndex is split back into names. Duplicate names collapse and
	 * order is lost.
	 */
	public Set getCodeValues() {

		String[] valueArray = StringUtils.split((String) getMapNode()
				.getValueSets().get(_valueSetIndex), VALUE_DELIM);

		Set valueSet = new HashSet();
		for (int i = 0; i < valueArray.length; i++) {
			valueSet.add(valueArray[i]);
		}

		return valueSet;
	}

	public boolean containsValues() {
		if (_valueSetIndex != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Determine whether this mapElemNode represents a real sequence
	 * for the purpose of asking the compatibility question 
	 */
	public boolean isActualSequence() {

		// Something that is explicitly a grouping container
		// counts as a sequence
		if (isGroupContainer()) {
			return true;
		}

		// Code values are not a sequence
		if (containsValues()) {
			return false;
		}

		// One child only counts as a sequence if there are no attributes
		if (getReadOnlyChildCount() == 1) {
			return !RuntimeElemHelper.hasAttributes(this);
		}

		// No children is no sequence
		if (getReadOnlyChildCount() == 0) {
			return false;
		}

		return true;
	}

	protected void allocateUsedState() {
		_usedValueExpr = false;
		_usedCountValueExpr = 0;

		// One list slot per expression, 9 in all including the temp one. Slots start null, and
		// readers such as processMoveExprRefs treat null the same as an empty list.
		_outputElems = new ArrayList[LAST_EXPR + 1];
		setChildrenToShow(false);
	}

	/**
	 * Marks the namespace of this MapElemNode as used.
	 */
	public void markUsed() {

		getMapNode().getNsHolderDelegate(this).markNamespaceUsed(
				getNamespaceIndex());
	}

	public RuntimeElemNode getRootElem() {
		if (isInput()) {
			return getMapNode().getInputMapElem();
		}
		return getMapNode().getOutputMapElem();
	}

	/**
	 * Get the rep that is on this element explicitly or inherit it from the main
	 * input or output rep (from the map).
	 */
	public RepRuntime getEffectiveRep() {
		if (getRepRuntime() != null) {
			return getRepRuntime();
		}

		return getMainEffectiveRep();
	}

	/** 
	 * Gets the main effective input or output rep from the map.
	 */
	public RepRuntime getMainEffectiveRep() {
		if (isInput()) {
			return getMapNode().getEffectiveInputRepRuntime();
		}
		return getMapNode().getEffectiveOutputRepRuntime();
	}

	/**
	 * Get the main rep from the runtime.
	 */
	public RepRuntime getRuntimeMainRep() {
		if (isInput()) {
			return getMapNode().getRuntimeInputRepRuntime();
		}
		return getMapNode().getRuntimeOutputRepRuntime();
	}

}
