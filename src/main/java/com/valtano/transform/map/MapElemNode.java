package com.valtano.transform.map;
import com.valtano.base.AppEditor;
import com.valtano.base.BaseMainNode;
import com.valtano.base.BaseNode;
import com.valtano.base.BaseNodeImpl;
import com.valtano.base.BaseTypeNode;
import com.valtano.base.CompareTreesContext;
import com.valtano.base.Environment;
import com.valtano.base.HasChildrenToShow;
import com.valtano.base.IBaseTree;
import com.valtano.base.ImportExportContext;
import com.valtano.base.PasteException;
import com.valtano.base.PathUtils;
import com.valtano.base.PropertyResultListener;
import com.valtano.base.TreeAction;
import com.valtano.base.TreeActionCommon;
import com.valtano.base.TreeActionComposite;
import com.valtano.transform.Compatibility;
import com.valtano.transform.DesignException;
import com.valtano.transform.IsInput;
import com.valtano.transform.NamespaceHolderDelegate;
import com.valtano.transform.NamespaceHolderElem;
import com.valtano.transform.NodeTypeNumbers;
import com.valtano.transform.RuntimeEditor;
import com.valtano.transform.TransformCompareTreesContext;
import com.valtano.transform.TransformMainNode;
import com.valtano.transform.TransformTreeAction;
import com.valtano.transform.TransformTreeActions;
import com.valtano.transform.Types;
import com.valtano.transform.ValidateTypes;
import com.valtano.transform.expr.ExprFuncArgNode;
import com.valtano.transform.expr.ExprHolderNode;
import com.valtano.transform.expr.ExprHolderNodeImpl;
import com.valtano.transform.expr.ExprMapElemRefNode;
import com.valtano.transform.expr.ExprNode;
import com.valtano.transform.expr.ExprParseException;
import com.valtano.transform.expr.ExprParser;
import com.valtano.transform.expr.ExprRefCommonNode;
import com.valtano.transform.expr.ParentToChildInheritance;
import com.valtano.transform.expr.ValidateExprTreesContext;
import com.valtano.transform.func.FuncNode;
import com.valtano.transform.func.FuncTypeNode;
import com.valtano.transform.func.functions.IoNode;
import com.valtano.transform.func.functions.IoReadNode;
import com.valtano.transform.func.functions.IoWriteNode;
import com.valtano.transform.func.functions.IterContextNestedNode;
import com.valtano.transform.func.functions.IterFilterSingleIndexNode;
import com.valtano.transform.func.functions.IterIndexNode;
import com.valtano.transform.func.functions.IterNode;
import com.valtano.transform.func.functions.IterSeqNode;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.namespacecontainer.NamespaceNode;
import com.valtano.transform.rep.xml.XmlRepNode;
import com.valtano.transform.runtime.ExecutionStatusImpl;
import com.valtano.transform.runtime.ExecutionStatusInternal;
import com.valtano.transform.runtime.RuntimeElemHelper;
import com.valtano.transform.runtime.RuntimeElemNode;
import com.valtano.transform.runtime.RuntimeElemNodeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.transform.runtime.StatusItemImpl;
import com.valtano.transform.runtime.rep.RepRuntime;
import com.valtano.transform.runtime.rep.XmlRepRuntimeImpl;
import com.valtano.transform.struct.ElemNode;
import com.valtano.transform.struct.RepNode;
import com.valtano.transform.struct.StructNode;
import com.valtano.transform.testsuite.TestCaseNode;
import com.valtano.util.StringUtils;
import com.valtano.util.Util;
import com.valtano.util.XmlUtils;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;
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

	/**
	 * Bit flags: 1 input, 2 unrolled, 4 split, 0x10 default value, 0x20 row elem, 0x100 struct
	 * elem exists, 0x400 children to show.
	 */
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

	// The root for the test cases of this element; non-null only at an
	// executable element
	protected TestCaseNode _testCaseRoot;

	// indicates what valueSet this elemNode is using, 0 if not using any value set
	// The valueSets variable is populated in MapNode
	protected int _valueSetIndex;

	// derived from elemNode - we keep it here as a performance optimization
	protected RepRuntime _repRuntime;

	// name of elem we inherit from, copied from the ElemNode we are a ref to
	// (if present)
	protected String _inheritsFromUserName;

	/**
	 * Uses of this elem plus all its descendants, maintained by setUsed.
	 */
	protected int _usedCount;

	private static final int FLAG_SHOWN_IN_SEARCH = (1 << 9);

	private static final int FLAG_HAS_CHILDREN_TO_SHOW = (1 << 10);

	/**
	 * The map's dependency incarnation for which we have validated this element
	 */
	protected int _validationDependencyIncarnation = -1;

	/**
	 * Whether this elem itself is used by a value expr (type 6).
	 */
	protected boolean _usedValueExpr;

	/**
	 * Value-expr uses by descendants only, maintained by updateUsedCountValueExpr.
	 */
	protected int _usedCountValueExpr;

	// output elems per expression
	protected List[] _outputElems;

	// If this MapElemNode was generated from a struct structElem
	// we keep a reference to it here
	protected ElemNode _elemNode;

	/**
	 * The map element this one inherits from
	 */
	protected MapElemNode _parentMapElem;

	/**
	 * -1 means not computed yet.
	 */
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

	/**
	 * These statics replace the dialogs: in batch test mode askChange reads its answers from them
	 * instead of asking. _iterCompatChoice keeps the last three-way choice across all nodes; -1
	 * means none yet.
	 */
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

		if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN
				|| tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_OUT) {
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

	/**
	 * Shared by all instances. It is true only inside getElemNodeToUse's findElem call and is
	 * reset in a finally block, so appendNodeIndex changes its behaviour only during that lookup.
	 */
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

	// Persistent version number; versions 1 to 6 need their recursion
	// information converted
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
		setIconType(ElemNode.ICON_NOT_CALCULATED);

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
							String valueSetText = _mapNode.getValueSetKeys() == null ? null
									: _mapNode.getValueSetKeys().get(key);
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
		if ((elemNode.getExpr(ElemNode.VALUE_EXPR) != null || elemNode
				.getExprText(ElemNode.VALUE_EXPR) != null)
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

		String[] valueArray = StringUtils.split(getMapNode()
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

    protected XmlRepRuntimeImpl getAndCheckXmlRepRuntime()
    {
        RepRuntime repRuntime = null;
        // The struct's own rep runtime takes precedence over the map's. Input and output sides are
        // resolved separately.
        if (isInput())
        {
            if (_mapNode.getInputStruct() != null)
            {
                repRuntime = _mapNode.getInputStruct().getXmlRepRuntime(null);
            }
            else
            {
                repRuntime = _mapNode.getInputXmlRepRuntime();
            }
        }
        else
        {
            if (_mapNode.getOutputStruct() != null)
            {
                repRuntime = _mapNode.getOutputStruct().getXmlRepRuntime(null);
            }
            else
            {
                repRuntime = _mapNode.getOutputXmlRepRuntime();
            }
        }

        if (repRuntime instanceof XmlRepRuntimeImpl)
        {
            return (XmlRepRuntimeImpl)repRuntime;
        }

        // Never returns null. A struct or map without an XML rep runtime raises DesignException
        // 112.
        throw new DesignException(DesignException.QNAME_REQUIRES_XML_REP, ElemNode.NSCHECK_NO_REP_MSG + getStructNode());
    }


    public void setName(String namespaceUri, String localname)
    {
        // namespaces are processed
        getMapNode().getNsHolderDelegate(this).checkName(this, localname,
                                                         namespaceUri,
                                                         namespaceUri != null ? getAndCheckXmlRepRuntime()
                                                                             : null);
        super.setName(localname);
    }

    /*
     * No null parameters - those are not allowed at this level
     */
    @Override
    public void setNamespaceUri(String namespaceUri, XmlRepRuntimeImpl xmlRepNode)
    {
        getMapNode().getNsHolderDelegate(this).checkNamespaceUri(this, namespaceUri,
                                                                 xmlRepNode);
    }

    /*
     * Standard API interface, called from the GUI.
     */
    protected void setNamespaceUri(String namespaceUri)
    {
        // A null namespace resets the index to 0 rather than being checked.
        if (namespaceUri == null)
        {
            setNamespaceIndex(0);
            return;
        }

        XmlRepRuntimeImpl xmlRep = getAndCheckXmlRepRuntime();

        if (xmlRep == null)
        {
            setNamespaceIndex(0);
            return;
        }

        setNamespaceUri(namespaceUri, xmlRep);
    }

    @Override
    public String getName()
    {
        // Without a map there is no namespace to qualify with, so the raw stored name is returned.
        if (_mapNode == null)
        {
            return super.getName();
        }

        // -1 means the namespace index has not been resolved yet. It is filled in lazily on first
        // use.
        if (_namespaceIndex == -1)
        {
            fixupVersion2NamespaceIndex();
        }

        return getMapNode().getElemQName(super.getName(), this);
    }

    @Override
    public String getName(Map<String, NamespaceNode> nsNodeMap)
    {
        String namespaceUri = getNamespaceUriForRuntime();
        return NamespaceHolderDelegate.makeQName(this, nsNodeMap, namespaceUri, getLocalName());
    }

    @Override
    public String getLocalName()
    {
        // Strips any prefix from the stored name.
        return XmlUtils.qNameToLocalName(super.getName());
    }

    /*
     * Version 2 of oxt does not have namespace definitions for map elems, fix them here.
     */

    private void fixupVersion2NamespaceIndex()
    {
        StructNode structNode = null;
        if (isInput())
        {
            structNode = getMapNode().getInputStruct();
        }
        else
        {
            structNode = getMapNode().getOutputStruct();
        }

        if (structNode == null)
        {
            _namespaceIndex = 0;
            return;
        }

        XmlRepNode xmlRep = (XmlRepNode)structNode.getRepByType(NodeTypeNumbers.REP_XML);
        if (xmlRep == null)
        {
            _namespaceIndex = 0;
            return;
        }

        NamespaceHolderDelegate nsHolder = getMapNode().getNsHolderDelegate(this);
        // Returns with the index still -1, so the fixup is tried again on the next access.
        if (nsHolder == null)
        {
            return;
        }

        // Get the version 2 name into the _name field
        String qName = nsHolder.checkName(this, _name, (XmlRepRuntimeImpl)xmlRep.getRepRuntime());

        if (_namespaceIndex == -1)
        {
            ElemNode elemNode;
            // A root elem matches the struct's root. Otherwise the parent's path and then this
            // name are looked up, and any miss falls back to index 0.
            if (getParentBaseNode() == null)
            {
                elemNode = structNode.getRootElem();
            }
            else
            {
                String parentPath = getParentBaseNode().getIdentifyingPath();
                elemNode = structNode.findElem(parentPath);
                if (elemNode == null)
                {
                    _namespaceIndex = 0;
                    return;
                }
                elemNode = (ElemNode)elemNode.findChildByName(_name);
                if (elemNode == null)
                {
                    // Don't have a matching struct elem
                    _namespaceIndex = 0;
                    return;
                }
            }

            // elemNode should now be set
            NamespaceNode nsNode = elemNode.getNamespaceNode();
            if (nsNode == null)
            {
                // No namespace for this elem doing no namespaces in xml
                _namespaceIndex = 0;
            }
            else
            {
                _namespaceIndex = nsHolder.addElemNamespace(nsNode);
            }
        }

        // Set the local name (the namespace index was set above)
        _name = XmlUtils.qNameToLocalName(qName);
    }

    @Override
    public String getNamespaceUri()
    {
        return getNamespaceUri(false);
    }

    @Override
    public String getNamespaceUri(boolean ignoreDefault)
    {
        if (_namespaceIndex == -1)
        {
            fixupVersion2NamespaceIndex();
        }

        // Elem type 1 with the default namespace index ignores the default namespace
        if (_elemType == ElemNode.ELEM_ATTRIBUTE && getNamespaceIndex() == 0)
        {
            ignoreDefault = true;
        }

        return getMapNode().getElemNamespaceUri(this, ignoreDefault);
    }

    @Override
    public String getXpathName(Map nsNodeMap, int options, int qualifyingIndexOffset)
    {
        String namespaceUri = getNamespaceUriForRuntime();

        return getXpathName(nsNodeMap, namespaceUri, options, qualifyingIndexOffset);
    }

    @Override
    protected void setMainNodeNeedsRootIoExpr(boolean needs)
    {
        _mapNode.setNeedsRootIoExpr(this, needs);
    }

    /*
     * Add mapped elems on this tree to the appropriate lists.
     */
    void getMappedElems(List mappedInputElems, List mappedOutputElems)
    {
        // This elem is added to the inputs at most once. Each output ref is added separately, so
        // the output list can hold the same elem more than once.
        boolean found = false;
        for (int i = 0, len = getExprCount(); i < len; i++)
        {
            List<MapElemRef> elems = getOutputElems(i);
            if (elems != null && elems.size() > 0)
            {
                for (MapElemRef outRef : elems)
                {
                    found = true;
                    mappedOutputElems.add(outRef._outputElem);
                }
            }
        }
        if (found)
        {
            mappedInputElems.add(this);
        }

        for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
        {
            MapElemNode mapElem = (MapElemNode)getReadOnlyChildAt(i);
            mapElem.getMappedElems(mappedInputElems, mappedOutputElems);
        }
    }

    /*
     * Get the elems of the output struct that have an expr that doesn't have any input elems
     */
    void getNoInputMapElems(List mappedOutputElems)
    {
        // Expr type 6 is the value expr. Only elems whose value expr references no input elems are
        // collected.
        ExprNode expr = getExpr(ElemNode.VALUE_EXPR);
        if (expr != null)
        {
            LinkedHashSet inElems = new LinkedHashSet();
            expr.getInputMapElems(inElems);
            if (inElems.size() == 0)
            {
                mappedOutputElems.add(this);
            }
        }

        for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
        {
            MapElemNode mapElem = (MapElemNode)getReadOnlyChildAt(i);
            mapElem.getNoInputMapElems(mappedOutputElems);
        }
    }

    @Override
    public String getStructUserName()
    {
        if (isInput())
        {
            return getMapNode().getInputStructUserName();
        }
        else
        {
            return getMapNode().getOutputStructUserName();
        }
    }

    @Override
    public String getInheritsFromUserName()
    {
        return _inheritsFromUserName;
    }

    public void setInheritsFromUserName(String name)
    {
        _inheritsFromUserName = name;
    }

    public void exportToCsvWithExpr(Writer os, boolean writeInputDesc,
        boolean writeOutputDesc) throws IOException
    {
        for (int i = 0, len = getExprCount(); i < len; i++)
        {
            List<MapElemRef> elems = getOutputElems(i);
            if (elems != null && elems.size() > 0)
            {
                for (MapElemRef outRef : elems)
                {
                    exportExprLineToCsv(os, i, outRef._outputElem, writeInputDesc,
                                        writeOutputDesc);
                }
            }
        }
        for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
        {
            MapElemNode mapElem = (MapElemNode)getReadOnlyChildAt(i);
            mapElem.exportToCsvWithExpr(os, writeInputDesc, writeOutputDesc);
        }
    }

    /**
     * Writes one CSV row: input path, optional input description, expr display name, output path,
     * optional output description, expr text. Paths drop their first character.
     */
    protected void exportExprLineToCsv(Writer os, int exprIndex, MapElemNode outputElem,
        boolean writeInputDesc, boolean writeOutputDesc) throws IOException
    {

        os.write(getIdentifyingPath().substring(1));

        os.write(",");
        if (writeInputDesc)
        {
            if (getDescription() != null)
            {
                os.write(Util.escapeForCsv(getDescription()));
            }
            os.write(",");
        }

        os.write(getExprDisplayNames()[exprIndex]);

        os.write(",");

        os.write(outputElem.getIdentifyingPath().substring(1));

        os.write(",");
        if (writeOutputDesc)
        {
            if (outputElem.getDescription() != null)
            {
                os.write(Util.escapeForCsv(outputElem.getDescription()));
            }
            os.write(",");
        }

        ExprNode expr = outputElem.getExpr(exprIndex);

        String exprText = null;

        ExprMapElemRefNode elemRefExpr = null;

        // If we have a concat with one arg, just show the elem
        if (expr.getFunc() != null && expr.getFunc().getName().equals("Concat")
            && expr.getArgCount(null) == 1)
        {
            expr = (ExprNode)expr.getArgValue(0, null);
        }

        if (expr instanceof ExprMapElemRefNode)
        {
            elemRefExpr = (ExprMapElemRefNode)expr;
        }

        // A reference back to this same input elem is written as the default mapping message
        // rather than as expr text.
        if (elemRefExpr != null && elemRefExpr.getReferencedNode() == this)
        {
            exprText = Messages.MapElemNode_DefaultMapping;
        }

        if (exprText == null)
        {
            StringBuffer sb = new StringBuffer();

            // The text comes from the output elem's own expr, not the unwrapped one.
            outputElem.getExpr(exprIndex).exportAsText(sb, 0);

            exprText = Util.escapeForCsv(sb.toString());
        }

        os.write(exprText);

        os.write("\n");
    }

    void exportOutputOnlyLineToCsv(Writer os, int exprIndex, boolean writeInputDesc,
        boolean writeOutputDesc) throws IOException
    {
        // Output-only rows have no input elem. A blank input description column keeps the columns
        // aligned with exportExprLineToCsv.
        os.write(Messages.MapElemNode_none);

        os.write(",");
        if (writeInputDesc)
        {
            os.write(",");
        }

        os.write(getExprDisplayNames()[exprIndex]);

        os.write(",");

        os.write(getIdentifyingPath().substring(1));

        os.write(",");
        if (writeOutputDesc)
        {
            if (getDescription() != null)
            {
                os.write(Util.escapeForCsv(getDescription()));
            }
            os.write(",");
        }

        StringBuffer sb = new StringBuffer();

        ExprNode expr = getExpr(exprIndex);

        if (expr != null)
        {
            expr.exportAsText(sb, 0);
        }

        os.write(Util.escapeForCsv(sb.toString()));

        os.write("\n");
    }

    @Override
    public boolean isCompatAncestorOf(Compatibility other, int itemType)
    {
        // Both us and other are mapElems on the same side of the map
        // This is used to be sure that an iter node is not nested under
        // another iter node of the same input elem.
        if (other instanceof MapElemNode)
        {
            return isAncestorOf((MapElemNode)other);
        }

        // Otherwise other is expected to be an iter expr
        if (itemType == ElemNode.ITER_EXPR)
        {
            ExprNode otherExpr = (ExprNode)other;
            if (!(otherExpr.getFunc() instanceof IterNode))
            {
                Util.impossible("May only be used on iter expr");
            }

            IterNode iterNode = (IterNode)otherExpr.getFunc();

            return iterNode.isCompatDescendentOf(this, otherExpr);
        }

        return false;
    }

    @Override
    public String toCompatString()
    {
        return toString();
    }

    @Override
    public BaseMainNode getMainNode()
    {
        return _mapNode;
    }

    @Override
    public StructNode getStructNode()
    {
        if (isInput())
        {
            return getMapNode().getInputStruct();
        }
        return getMapNode().getOutputStruct();
    }

    public MapNode getMapNode()
    {
        return (MapNode)getMainNode();
    }

    public void setMapNode(MapNode argMapNode)
    {
        _mapNode = argMapNode;
    }

    public ElemNode getElemNodeToUse(String childName)
    {
        ElemNode elemNode = getElemNode();

        // Caller has to handle this
        if (elemNode == null)
        {
            return elemNode;
        }

        StructNode structToUse;
        if (isInput())
        {
            structToUse = _mapNode.getInputStruct();
        }
        else
        {
            structToUse = _mapNode.getOutputStruct();
        }

        // No struct to look in, use the elem we have
        if (structToUse == null)
        {
            return elemNode;
        }

        try
        {
            // Must be paired with endCondValidateAllow in the finally below, including when
            // findElem throws.
            ElemNode.startCondValidateAllow();

            // The elem may belong to another struct than the map's current one. It is then looked
            // up again by this map elem's path in the current struct, and appendNodeIndex sees the
            // flag set while that path is built.
            if (elemNode.getStructNode() != structToUse)
            {
                try
                {
                    _gettingElemNodeToUse = true;
                    // The elem is not in the correct struct - change it
                    String elemPath = getIdentifyingPath();
                    elemNode = structToUse.findElem(elemPath);
                }
                finally
                {
                    _gettingElemNodeToUse = false;
                }

            }

            // A null childName returns the elem itself rather than a child.
            if (childName == null)
            {
                return elemNode;
            }

            return (ElemNode)elemNode.findChildByName(childName);
        }
        finally
        {
            ElemNode.endCondValidateAllow();
        }
    }

    /**
     * While looking up the elem node to use, append the index of this elem only if an earlier sibling with the same
     * name that is neither split nor unrolled exists.
     */
    @Override
    public void appendNodeIndex(StringBuffer path, char openBracket, char closeBracket)
    {
        // For performance reasons, only do this check if the flag has been set which
        // means that we are getting the elem node use for purposes of finding
        // the xml path
        if (_gettingElemNodeToUse)
        {
            ElemNode elemNode = getElemNode();

            // If this mapElem is a split (dup) or unrolled (concat) then don't bother
            // to do the index on it
            if (isUnrolledOrSplit())
            {
                return;
            }
            // Only elems that can occur more than once need an index
            if (elemNode.getOccurMaxTimes() == -1 || elemNode.getOccurMaxTimes() > 1)
            {
                int nodeNameIndex = getNodeNameIndex();
                if (nodeNameIndex > 1)
                {
                    BaseNode parentNode = getParentBaseNode();
                    if (parentNode == null)
                    {
                        return;
                    }

                    int childLen = parentNode.getReadOnlyChildCount();
                    // Counts earlier siblings with the same name that are neither split nor
                    // unrolled. For example, with siblings A, A(split), A, the third A counts 1
                    // and gets an index, while the first A counts 0 and gets none.
                    int index = 0;
                    for (int j = 0; j < childLen; j++)
                    {
                        MapElemNode childNode = (MapElemNode)parentNode.getReadOnlyChildAt(j);
                        if (this == childNode)
                        {
                            // Found ourselves
                            // If there is not an earlier node with the same name, don't
                            // append the index
                            if (index == 0)
                            {
                                return;
                            }
                            super.appendNodeIndex(path, openBracket, closeBracket);
                            return;
                        }

                        // We only increase the count on non-split or non-unrolled mapNodes
                        if (getName().equals(childNode.getName()) && !childNode.isUnrolledOrSplit())
                        {
                            index++;
                        }
                    }
                }
            }
        }

        super.appendNodeIndex(path, openBracket, closeBracket);
    }

    public ElemNode getElemNode()
    {
        return _elemNode;
    }

    public void setElemNode(ElemNode elem)
    {
        _elemNode = elem;
    }

    @Override
    public boolean mustIter()
    {
        // Unrolled elems cannot iterate, they are concated together
        if (!isUnrolled())
        {
            return super.canIter();
        }
        return false;
    }

    @Override
    public boolean canIter()
    {
        // Unrolled elems cannot iterate, they are concated together
        if (!isUnrolled())
        {
            boolean retValue = super.canIter();

            // An elem that cannot iterate normally may still do so when it allows a recursive
            // expand.
            if (!retValue)
            {
                // If this elem is recursive, allow the expand
                return allowsRecursiveExpand();
            }
            else
            {
                return retValue;
            }
        }
        return false;
    }

    @Override
    public boolean isOptional()
    {
        if (!isUnrolled())
        {
            return super.isOptional();
        }
        else
        {
            // An unrolled elem is a single occurrence, so it is optional only when its minimum is
            // 0.
            if (super.getOccurMinTimes() == 0)
            {
                return true;
            }
            return false;
        }
    }

    @Override
    public int getOccurMaxTimes()
    {
        if (!isUnrolled())
        {
            return super.getOccurMaxTimes();
        }
        else
        {
            // An unrolled elem always occurs at most once.
            return 1;
        }
    }

    public MapElemNode getParentMapElem()
    {
        return _parentMapElem;
    }

    public void setParentMapElem(MapElemNode argParentMapElem)
    {
        _parentMapElem = argParentMapElem;
    }

    @Override
    public ExprHolderNode getInheritedExprHolder()
    {
        return getParentMapElem();
    }

    public int getUsedCountValueExpr()
    {
        return _usedCountValueExpr;
    }

    private void setUsedCountValueExpr(int usedCount)
    {
        _usedCountValueExpr = usedCount;
    }

    /**
     * May return null for an expr type that never had a reference.
     */
    public List getOutputElems(int index)
    {
        return _outputElems[index];
    }

    /*
     * Add each of the outputs associate with this exprIndex to the list
     */
    public void getOutputElemPairs(List<MapElemRef> list, int index)
    {
        if (_outputElems[index] == null)
        {
            return;
        }

        for (int i = 0, len = _outputElems[index].size(); i < len; i++)
        {
            list.add((MapElemRef)_outputElems[index].get(i));
        }

    }

    /**
     * Add the output pairs of this elem, and of its children when this elem or any descendant uses a value
     * expression.
     */
    public void getOutputElemPairsForChildren(List<MapElemRef> list, int index)
    {
        getOutputElemPairs(list, index);

        // If our elem or any of our children use an value expression, go look
        // otherwise bail, don't bother to look in the children
        if (_usedCountValueExpr > 0)
        {
            for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
            {
                MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
                child.getOutputElemPairsForChildren(list, index);
            }
        }
    }

    public List[] getOutputElems()
    {
        return _outputElems;
    }

    public void setOutputElems(ArrayList outputElems, int index)
    {
        _outputElems[index] = outputElems;
    }

    @Override
    public boolean isDefaultValue()
    {
        if ((_mapElemFlags & FLAG_IS_DEFAULT_VALUE) != 0)
        {
            return true;
        }
        return false;
    }

    public void setDefaultValue(boolean def)
    {
        if (def)
        {
            _mapElemFlags |= FLAG_IS_DEFAULT_VALUE;
        }
        else
        {
            _mapElemFlags &= ~FLAG_IS_DEFAULT_VALUE;
        }
    }

    @Override
    public boolean isRowElem()
    {
        if ((_mapElemFlags & FLAG_IS_ROW_ELEM) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * This is a hint that this node is the elem contained by a row.
     */
    public void setRowElem(boolean re)
    {
        if (re)
        {
            _mapElemFlags |= FLAG_IS_ROW_ELEM;
        }
        else
        {
            _mapElemFlags &= ~FLAG_IS_ROW_ELEM;
        }
    }

    /*
     * Return true if this elem has an values mapping, or any descendant elements do.
     */
    public boolean hasValueMapping()
    {
        if (!isStructElemExists())
        {
            return false;
        }

        // Requires the struct elem to exist. A default value never counts as a value mapping.
        if (isUsedOrAnyDescendentUsedValueExpr() && !isDefaultValue())
        {
            return true;
        }
        return false;
    }

    public boolean isUsedOrAnyDescendentUsedValueExpr()
    {
        // True for this elem's own value-expr use or any descendant's.
        if (_usedCountValueExpr > 0 || _usedValueExpr)
        {
            return true;
        }
        return false;
    }

    public boolean isUsedOrAnyDescendentUsed()
    {
        // Includes descendants' uses, because setUsed propagates to every ancestor.
        boolean val = _usedCount > 0;

        return val;
    }

    public boolean isAnyDescendentUsed()
    {
        for (int i = 0, len = getReadOnlyChildCount(); i < len; i++)
        {
            MapElemNode child = (MapElemNode)getReadOnlyChildAt(i);
            // Checking direct children is enough, because setUsed propagates each use up through
            // every ancestor.
            if (child._usedCount > 0)
            {
                return true;
            }
        }
        return false;
    }

    public void setUsed(boolean argUsed)
    {
        // Each call walks up to the root, so a parent's _usedCount is its own uses plus every
        // descendant's. For example, one use on a grandchild gives the grandchild, child and this
        // elem a count of 1 each. Every true must be matched by a false, or the count goes
        // negative.
        _usedCount += argUsed ? 1 : -1;

        if (_usedCount < 0)
        {
            Util.impossible();
        }
        if (!isRoot())
        {
            // We know this is a map elem
            ((MapElemNode)getParentBaseNode()).setUsed(argUsed);
        }
    }

    /**
     * The plain used count is always updated first, even when the value-expr step below returns
     * early.
     */
    public void setUsed(boolean argUsed, int index)
    {
        setUsed(argUsed);

        // Treat a change in the used value to an expr specially
        if (index == ElemNode.VALUE_EXPR)
        {
            // _usedValueExpr is a flag, not a count, so repeated calls with the same value must
            // not change the parents' counts.
            if (argUsed == _usedValueExpr)
            {
                return;
            }

            // Output elems holding a default value do not count toward their ancestors' value-expr
            // usage.
            if (isDefaultValue() && !isInput())
            {
                return;
            }
            int delta = argUsed ? 1 : -1;

            // Only ancestors are bumped. This elem's own use is held in _usedValueExpr, so
            // _usedCountValueExpr counts descendants only.
            if (!isRoot())
            {
                ((MapElemNode)getParentBaseNode()).updateUsedCountValueExpr(delta);
            }
            _usedValueExpr = argUsed;

            // Need to force the look to change the color of the elem
            treeCellModified();
        }
    }

    /**
     * Propagates to the root like setUsed, so every ancestor's count stays the sum over its
     * subtree. A negative total means calls were unbalanced.
     */
    public void updateUsedCountValueExpr(int number)
    {
        _usedCountValueExpr += number;

        if (_usedCountValueExpr < 0)
        {
            Util.impossible();
        }
        if (!isRoot())
        {
            // We know this is a map elem
            ((MapElemNode)getParentBaseNode()).updateUsedCountValueExpr(number);
        }

        // Need to force the look to change the color of the elem
        treeCellModified();
    }

    public boolean hasChildrenToShow()
    {
        if ((_mapElemFlags & FLAG_HAS_CHILDREN_TO_SHOW) != 0)
        {
            return true;
        }
        return false;
    }

    public void setChildrenToShow(boolean show)
    {
        if (show)
        {
            _mapElemFlags |= FLAG_HAS_CHILDREN_TO_SHOW;
        }
        else
        {
            _mapElemFlags &= ~FLAG_HAS_CHILDREN_TO_SHOW;
        }
    }

    /**
     * Add or remove a counted reference from this elem to the given output elem.
     */
    public void updateOutputRef(MapElemNode outputElem, boolean add, int exprType)
    {
        if (_log.isDebugEnabled())
        {
            _log.debug("updateOutput: " + this + " output: " + outputElem + " add?: " + add);
        }
        if (outputElem == null)
        {
            throw new NullPointerException();
        }

        // Lists are created lazily per expr type, so any slot of _outputElems may still be null.
        // Readers such as getOutputElemPairs must allow for that.
        if (_outputElems[exprType] == null)
        {
            _outputElems[exprType] = new ArrayList();
        }

        for (int i = 0, len = _outputElems[exprType].size(); i < len; i++)
        {
            MapElemRef ref = (MapElemRef)_outputElems[exprType].get(i);
            if (ref._outputElem == outputElem)
            {
                // We already have a match
                if (add)
                {
                    ref._count++;
                }
                else
                {
                    ref._count--;
                }

                if (_log.isDebugEnabled())
                {
                    _log.debug("new ref count: " + ref._count);
                }
                if (ref._count == 0)
                {
                    _log.debug("removed");
                    _outputElems[exprType].remove(i);

                    // len was read before the remove, so 1 here means the list is now empty. Only
                    // then is the elem marked unused for this expr type; a ref whose count merely
                    // drops keeps it used.
                    if (len == 1)
                    {
                        // We're down to nothing
                        setUsed(false, exprType);
                    }
                }
                return;
            }
        }

        // This is a new reference, but we are trying to remove it
        if (!add)
        {
            String error = "In " + this + " trying to remove reference to " + outputElem + " but its not there";
            Util.impossible(error);
        }

        MapElemRef ref = new MapElemRef();
        ref._inputElem = this;
        ref._outputElem = outputElem;
        ref._count = 1;
        _outputElems[exprType].add(ref);

        _log.debug("added new");

        // Marks the elem used only when the first distinct output elem appears. Adding the same
        // output again only raises that ref's count.
        if (_outputElems[exprType].size() == 1)
        {
            // This is the first one
            setUsed(true, exprType);
        }
    }

    public boolean isStructElemExists()
    {
        if ((_mapElemFlags & FLAG_STRUCT_ELEM_EXISTS) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets whether the struct elem exists for this mapped elem. When it does not exist the associated elem node is
     * cleared.
     */
    public void setStructElemExists(boolean structElemExists)
    {
        // The repaint below happens only when the elem node reference changes. Setting the flag to
        // true never changes it.
        ElemNode oldElemNode = _elemNode;

        if (structElemExists)
        {
            _mapElemFlags |= FLAG_STRUCT_ELEM_EXISTS;
        }
        else
        {
            _mapElemFlags &= ~FLAG_STRUCT_ELEM_EXISTS;
        }

        // Update the associated elem node
        if (!structElemExists)
        {
            // Clearing the flag also drops the elem node, so getElemNode returns null afterwards.
            setElemNode(null);
        }

        if (oldElemNode != _elemNode)
        {
            // Need to force the look to change the color of the elem
            treeCellModified();
        }
    }

    public void setInput(boolean input)
    {
        if (input)
        {
            _mapElemFlags |= FLAG_INPUT;
        }
        else
        {
            _mapElemFlags &= ~FLAG_INPUT;
        }
    }

    @Override
    public boolean isInput()
    {
        if ((_mapElemFlags & FLAG_INPUT) != 0)
        {
            return true;
        }
        return false;
    }

    public boolean isSplit()
    {
        if ((_mapElemFlags & FLAG_SPLIT) != 0)
        {
            return true;
        }
        return false;
    }

    public void setSplit(boolean split)
    {
        if (split)
        {
            _mapElemFlags |= FLAG_SPLIT;
        }
        else
        {
            _mapElemFlags &= ~FLAG_SPLIT;
        }
    }

    public boolean isUnrolled()
    {
        if ((_mapElemFlags & FLAG_UNROLLED) != 0)
        {
            return true;
        }
        return false;
    }

    public void setUnrolled(boolean unrolled)
    {
        if (unrolled)
        {
            _mapElemFlags |= FLAG_UNROLLED;
        }
        else
        {
            _mapElemFlags &= ~FLAG_UNROLLED;
        }
    }

    public boolean isUnrolledOrSplit()
    {
        // Mask 6 covers both the unrolled (2) and split (4) bits.
        if ((_mapElemFlags & FLAG_UNROLLED_OR_SPLIT) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Converts pre-version 7 recursion information.
     */
    private void fixPreVersion7Recursion()
    {
        ElemNode elemNode = getElemNode();

        if (elemNode == null)
        {
            return;
        }

        if (elemNode.getInheritsFromFile() == null)
        {
            return;
        }

        setRecursiveInheritance(hasRecursiveInheritance(elemNode));

        // The version is set to 7 before isRecursiveInheritance() is called below. That call
        // checks the version and would otherwise re-enter this conversion without end.
        _version = 7;

        if (!isRecursiveExpanded() && isRecursiveInheritance()
            && getChildCount() > 0)
        {
            setRecursiveExpanded(true);
        }

        // Marks the node modified so the converted flags are kept.
        modified(0);
    }

    /**
     * Returns <code>true</code> if the element has been recursively expanded.
     * 
     * @return <code>true</code> if the element has been recursively expanded
     */
    public boolean isRecursiveExpanded()
    {
        return (_mapElemFlags & FLAG_RECURSIVE_EXPANDED) != 0;
    }

    /**
     * Set if the element has been recursively expanded.
     * 
     * @param expanded the recursive expanded setting to set.
     */
    public void setRecursiveExpanded(boolean expanded)
    {
        if (expanded)
        {
            _mapElemFlags |= FLAG_RECURSIVE_EXPANDED;
        }
        else
        {
            _mapElemFlags &= ~FLAG_RECURSIVE_EXPANDED;
        }
    }

    /**
     * Returns <code>true</code> if the element has recursive inheritance.
     * Elements of an older version are converted first.
     * 
     * @return <code>true</code> if the element has recursive inheritance
     */
    public boolean isRecursiveInheritance()
    {
        // Versions 1 to 6 are converted lazily on the first query. Version 0 is never converted.
        // If there is no element node or no inherits-from file, the version stays below 7 and the
        // conversion is retried on each call.
        if ((_version > 0) && (_version < 7))
        {
            fixPreVersion7Recursion();
        }

        return (_mapElemFlags & FLAG_RECURSIVE_INHERITANCE) != 0;
    }

    /**
     * Sets the recursion flag for the element.
     * 
     * @param t the recursion flag for the element.
     */
    public void setRecursiveInheritance(boolean t)
    {
        if (t)
        {
            _mapElemFlags |= FLAG_RECURSIVE_INHERITANCE;
        }
        else
        {
            _mapElemFlags &= ~FLAG_RECURSIVE_INHERITANCE;
        }
    }

    public boolean isShownInSearch()
    {
        if ((_mapElemFlags & FLAG_SHOWN_IN_SEARCH) != 0)
        {
            return true;
        }
        return false;
    }

    public void setShownInSearch(boolean show)
    {
        if (show)
        {
            _mapElemFlags |= FLAG_SHOWN_IN_SEARCH;
        }
        else
        {
            _mapElemFlags &= ~FLAG_SHOWN_IN_SEARCH;
        }
    }

    /**
     * Return the element node that this node should use for recursive
     * expansion. This will return either the useChildrenOf or recursive
     * inheritance elem (if not null), or the elem node. This will return null
     * if there is no element node at all.
     */

    public RuntimeElemNode getRecursiveExpandElemInRecursiveExpanded()
    {
        ElemNode elemNode = getElemNode();

        if (elemNode == null)
        {
            return null;
        }

        if (elemNode.getUseChildrenOf() != null)
        {
            return elemNode.getUseChildrenOf();
        }

        if (elemNode.getRecursiveInheritElem() != null)
        {
            return elemNode.getRecursiveInheritElem();
        }

        return elemNode;
    }

    /**
     * Returns the index of the value set for this element.
     * 
     * @return the value set index
     */
    public int getValueSetIndex()
    {
        return _valueSetIndex;
    }

    /**
     * Sets the index of the value set for this element.
     * 
     * @param valueSetIndex the value set index to set
     */
    public void setValueSetIndex(int valueSetIndex)
    {
        _valueSetIndex = valueSetIndex;
    }

    @Override
    public RepRuntime getRepRuntime()
    {
        return _repRuntime;
    }

    // Get the rep, recursively searching up the tree if we do not
    // have one
    public RepRuntime getInheritedRepRuntime()
    {
        RepRuntime rep = getRepRuntime();

        if (rep == null)
        {
            // We didn't have a rep, get it from the parent,
            // we will look up the tree until the first rep
            MapElemNode parent = (MapElemNode)getParentBaseNode();
            for (; parent != null; parent = (MapElemNode)parent
                .getParentBaseNode())
            {
                if (parent.getRepRuntime() != null)
                {
                    rep = parent.getRepRuntime();
                    break;
                }

                // If we are at the root, get the effective rep
                if (parent.isRoot())
                {
                    rep = parent.getEffectiveRep();
                    break;
                }
            }
        }

        return rep;
    }

    public ElemNode getElemNodeOfChildrenToShow()
    {
        // Returned only for leaf nodes whose element contains values.
        if (getReadOnlyChildCount() == 0)
        {
            ElemNode ret = getElemNode();

            if (ret != null && ret.containsValues())
            {
                return ret;
            }
        }

        return null;
    }

    public int getResultErrorSide()
    {
        if (isInput())
        {
            // Side 1 for inputs, side 2 for outputs.
            return 1;
        }
        return 2;
    }

    /**
     * Returns true if this node has an iteration expression.
     */
    public boolean doesIter()
    {

        if (getExpr(ElemNode.ITER_EXPR) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this node has an iteration expression and is not the
     * root.
     */
    public boolean doesIterNonRoot()
    {
        // The root has no parent, so it never counts here.
        if (getExpr(ElemNode.ITER_EXPR) != null && getParentBaseNode() != null)
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean isExprAllowed(int exprIndex, int purpose)
    {
        // Without a structure element, only expressions that already have an expression or text
        // stay allowed.
        if (!isStructElemExists())
        {
            // Without a structure element only expressions that are
            // already present are allowed
            if (getExpr(exprIndex) == null && getExprText(exprIndex) == null)
            {
                return false;
            }
            return true;
        }

        switch (exprIndex)
        {
        case ElemNode.ITER_EXPR:
            return canIter();

        case ElemNode.EMIT_EXPR:
            // When choosing is not possible, this falls through to the purpose check below.
            if (canChoose())
            {
                return true;
            }
            break;

        case ElemNode.ISPRESENT_EXPR:
            if (isInput())
            {
                return true;
            }
            return false;

        case ElemNode.VALUE_EXPR:
            // A value is refused on inputs and group containers unless it is a default value.
            if (!isDefaultValue() && (isInput() || isGroupContainer()))
            {
                return false;
            }

            return true;

        case TEMP_EXPR:
            return false;

        case 4098:
            break;

        case 8194:
            if (canChoose())
            {
                return true;
            }
            return false;

        default:
            return super.isExprAllowed(exprIndex, purpose);
        }

        // Index 4098 is refused when the element can choose.
        if (exprIndex == 4098 && canChoose())
        {
            return false;
        }

        // For purposes other than 2, 3 and 4, the expression is allowed only on optional elements.
        if (purpose != 2 && purpose != 4 && purpose != 3)
        {
            if (isOptional())
            {
                return true;
            }
            return false;
        }

        return super.isExprAllowed(exprIndex, purpose);
    }

    @Override
    public boolean isExprAllowedForUi(int exprIndex)
    {
        boolean ret;
        if (isInput())
        {
            // Inputs are checked with purpose 3, outputs with purpose 1.
            ret = isExprAllowed(exprIndex, 3);
        }
        else
        {
            ret = isExprAllowed(exprIndex, 1);
        }

        return ret;
    }

    @Override
    public int getExprWeight(int exprIndex)
    {
        // The value has a fixed weight of 500. Disallowed expressions and index 8 weigh 0, as do
        // all expressions when there is no element node.
        if (!isExprAllowedForUi(exprIndex))
            return 0;
        if (exprIndex == ElemNode.VALUE_EXPR)
            return 500;

        if (exprIndex == TEMP_EXPR)
            return 0;

        // Get it from the elem node
        if (_elemNode == null)
            return 0;
        return _elemNode.getExprWeight(exprIndex);
    }

    @Override
    public int getExprDataType(int exprIndex)
    {

        switch (exprIndex)
        {
        case ElemNode.VALIDATE_EXPR:
        case TEMP_EXPR:
            return 1;

        default:
            if (exprIndex == ElemNode.VALUE_EXPR)
            {
                // Expr type is same as data type
                return getDataType();
            }
            break;
        }

        return super.getExprDataType(exprIndex);
    }

    @Override
    public void setExprInternal(int exprIndex, ExprNode expr)
    {
        // Computed before the super call, which stores expr in _exprs. Comparing afterwards would
        // never see a change, and the used flag would not follow.
        boolean changed = (_exprs[exprIndex] != expr);

        super.setExprInternal(exprIndex, expr);

        // Some fast path updating of the default value
        if (exprIndex == ElemNode.VALUE_EXPR && getElemNode() != null)
        {
            updateElemStateDefaultValue(getElemNode());
        }

        if (changed)
        {
            if (isExprAllowed(exprIndex, 1))
            {
                setUsed(expr != null, exprIndex);
            }
        }
    }

    @Override
    protected String getExprParentText(int exprIndex, ExprHolderNode parent,
        int options)
    {
        // Bit 4 marks a reverse-mapping comparison. The value text is derived from the parent's
        // output reference, and iteration (when allowed), 3 and 4 yield null so they compare as
        // absent.
        if ((options & 4) != 0)
        {
            if (exprIndex == ElemNode.VALUE_EXPR)
            {
                return ((MapElemNode)parent).calcReverseTextFromParent();
            }

            if (canIter() && (exprIndex == ElemNode.ITER_EXPR))
            {
                return null;
            }

            if (exprIndex == ElemNode.ISPRESENT_EXPR)
            {
                return null;
            }

            if (exprIndex == ElemNode.NULL_EXPR)
            {
                return null;
            }
        }

        return super.getExprParentText(exprIndex, parent, options);
    }

    @Override
    protected String getExprText(int exprIndex, int options)
    {
        if ((options & 4) != 0)
        {
            // Attribute values are ignored when the representation
            // generates the attributes
            if (exprIndex == ElemNode.VALUE_EXPR && getElemType() == ElemNode.ELEM_ATTRIBUTE)
            {
                RepRuntime rep = getEffectiveRep();
                if (rep.isAttributesGenerated())
                {
                    return null;
                }
            }
            if (canIter() && (exprIndex == ElemNode.ITER_EXPR))
            {
                return null;
            }

            if (exprIndex == ElemNode.ISPRESENT_EXPR)
            {
                return null;
            }

            if (exprIndex == ElemNode.NULL_EXPR)
            {
                return null;
            }

        }

        return super.getExprText(exprIndex, options);
    }

    // Return true if all expressions are the same as our parent (or if
    // there are none in either side)
    public boolean isExprsSameAsInherited()
    {
        if (getInheritedExprHolder() == null)
        {
            return true;
        }

        MapRefNode ref = ((StandardMapNode)getMapNode()).findMapRef(this);
        if (ref == null)
        {
            // Without a map ref there is nothing to compare against
            return true;
        }

        ExprHolderNode parent = getInheritedExprHolder();
        // Option 5 includes bit 4, which selects reverse-mapping text. Option 2 does not.
        int options = (ref.isReverseMapping() ? 5 : 2);

        int len = getExprCount();
        for (int i = 0; i < len; i++)
        {
            if (!isExprSameAsOther(i, parent, options))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Sets the expressions that inherit from the parent.
     */
    protected void alignExprsWithInherited(StandardMapNodeImpl.FixupContext fc,
        boolean refreshParent, boolean reverseMapping)
    {
        ExprHolderNode parent = getInheritedExprHolder();

        if (parent == null)
        {
            return;
        }

        AppEditor editor = getEditor();
        if (editor != null)
        {
            // Updates stay suppressed for the whole loop. The finally block keeps begin and end
            // paired even when a reverse mapping throws PasteException.
            editor.suppressGuiUpdateBegin(2);
        }

        try
        {
            int len = getExprCount();
            for (int i = 0; i < len; i++)
            {
                // refreshParent overwrites expressions even when the user has modified them.
                if (refreshParent || !isExprModifiedFromInherited(i))
                {
                    if (reverseMapping)
                    {
                        handleReverseMapping(fc, i, (MapElemNode)parent);
                    }
                    else
                    {
                        alignExprWithOther(i, parent, null);
                    }
                }
            }
        } finally
        {
            // Ensure the editor gets turned back on
            if (editor != null)
            {
                editor.suppressGuiUpdateEnd(2);
            }
        }
    }

    protected void handleReverseMapping(StandardMapNodeImpl.FixupContext fc,
        int exprInd, MapElemNode parent)
    {
        // Reverse mapping only sets the value of output elements. A null reverse text leaves the
        // value unchanged.
        if (isInput())
        {
            return;
        }

        // Only allow reverse mapping for values
        if (exprInd != ElemNode.VALUE_EXPR)
        {
            return;
        }

        String exprText = parent.calcReverseTextFromParent();
        if (exprText != null)
        {
            try
            {
                setExprText(exprInd, exprText);
            } catch (ExprParseException ex)
            {
                // A parse error is rethrown as a PasteException that includes the offending text.
                throw new PasteException(NLS.bind(
                    Messages.MapElemNode_ReverseMappingProblem, exprText), ex);
            }
        }
    }

    /**
     * Calculates the reverse mapped value text from the single output
     * reference of the value expression.
     */
    protected String calcReverseTextFromParent()
    {
        // Attribute values give no reverse text when the representation generates attributes.
        // getEffectiveRep() must not be null here.
        if (getElemType() == ElemNode.ELEM_ATTRIBUTE)
        {
            RepRuntime rep = getEffectiveRep();
            if (rep.isAttributesGenerated())
            {
                return null;
            }
        }

        List outRefs = getOutputElems(ElemNode.VALUE_EXPR);

        if (outRefs != null && outRefs.size() == 1)
        {

            MapElemRef ref = (MapElemRef)outRefs.get(0);

            // Simply take the output reference and replace it with the inref
            return ref._outputElem.toString().replace(ExprParser.OUTREF,
                ExprParser.INREF);
        }
        return null;
    }

    protected String calcParentTextFromReverse(MapElemNode parent)
    {
        // Works like calcReverseTextFromParent(), but on the parent's references and without the
        // attribute check.
        List outRefs = parent.getOutputElems(ElemNode.VALUE_EXPR);

        if (outRefs != null && outRefs.size() == 1)
        {

            MapElemRef ref = (MapElemRef)outRefs.get(0);
            return ref._outputElem.toString().replace(ExprParser.OUTREF,
                ExprParser.INREF);
        }
        return null;
    }

    @Override
    protected void alignExprWithOther(int exprInd, ExprHolderNode other,
        List<ExprHolderNodeImpl.ExprFixupInfo> fixupList)
    {
        // Fast path: a default value only needs the element state updated
        if (other instanceof MapElemNode && exprInd == ElemNode.VALUE_EXPR
            && ((MapElemNode)other).isDefaultValue())
        {
            ElemNode elemNode = getElemNode();

            updateElemStateDefaultValue(elemNode);
            return;
        }

        super.alignExprWithOther(exprInd, other, fixupList);
    }

    /**
     * Recursively set struct elem exists for all descendants.
     */

    public void setStructElemExistsOnlyChildren(boolean valid,
        TransformCompareTreesContext context)
    {
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            // This node itself is left unchanged. Each descendant that becomes invalid and has no
            // map node gets the context's map node, and one status item is added per descendant.
            MapElemNode childElem = (MapElemNode)getReadOnlyChildAt(i);
            childElem.setStructElemExists(valid);
            if (!valid && childElem.getMapNode() == null)
            {
                childElem.setMapNode(context._mapNode);
            }

            StatusItemImpl re = context._results.addItem(2, 100);
            re.setSide(context._userData & 3);
            re.addNode(childElem);
            childElem.setStructElemExistsOnlyChildren(valid, context);
        }
    }

    public void setStructElemExistsWithChildren(boolean valid, MapNode mapNode)
    {

        // Unlike setStructElemExistsOnlyChildren(), this node is included and no status items are
        // added.
        setStructElemExists(valid);
        if (!valid && getMapNode() == null)
        {
            setMapNode(mapNode);
        }

        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++)
        {
            MapElemNode childElem = (MapElemNode)getReadOnlyChildAt(i);
            childElem.setStructElemExistsWithChildren(valid, mapNode);
        }
    }

    /**
     * Returns <code>true</code> if the element is different from its parent.
     * 
     * @return <code>true</code> if the element is different from its parent
     */
    @Override
    public boolean isDifferentFromInherited()
    {
        if ((_mapElemFlags & FLAG_ELEM_DIFF_FROM_INHERITED) != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Sets the different from inherited flag.
     * 
     * @param t the flag
     */
    @Override
    public void setDifferentFromInherited(boolean t)
    {
        if (t)
        {
            _mapElemFlags |= FLAG_ELEM_DIFF_FROM_INHERITED;
        }
        else
        {
            _mapElemFlags &= ~FLAG_ELEM_DIFF_FROM_INHERITED;
        }
    }

    /**
     * Reverts the Map Element to be inherited from its parent. Problems are
     * shown in the results view.
     */
    public void revertToParent()
    {
        // Reset the override flag
        for (int i = 0; i <= 8; i++)
        {
            setExpr(i, null);
            setExprModifiedFromInherited(i, false);
        }

        StandardMapNodeImpl.FixupContext fc = new StandardMapNodeImpl.FixupContext();
        fc._results = new ExecutionStatusImpl(getRuntime());
        fc._childMap = getMapNode();
        fc._parentToChildLookup = ((StandardMapNode)getMapNode())
            .findMapRef(this);

        setupParentInheritance(getParentMapElem(), fc, true, false);

        // Problems are shown in the results view. Without an editor, this is reported as
        // impossible.
        if (fc._results.getOverallSeverity() != 0)
        {
            if (getEditor() != null)
            {
                fc._results
                    .setTitle(Messages.MapElemNode_RevertToParentResults);
                ((RuntimeEditor)getEditor()).showResultsView(fc._results);
            }
            else
            {
                Util.impossible("Revert to parent results not OK: "
                    + fc._results);
            }
        }

    }

    public void undoRevertToParent(ExprNode[] oldExprs)
    {
        // Undo the override flag
        for (int i = 0; i <= 8; i++)
        {
            if (isExprAllowed(i, 1))
            {
                deleteExprTree(null, i);
                setExpr(i, oldExprs[i]);
                setExprModifiedFromInherited(i, true);
            }
        }

        // Force the icon type to be recalculated
        setIconType(ElemNode.ICON_NOT_CALCULATED);
    }

    private void setIconType(int iconType)
    {
        if (iconType != ElemNode.ICON_NOT_CALCULATED)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("setIconType: " + this + " iconType: " + iconType);
            }
        }

        _iconType = iconType;
    }

    public int getIconType()
    {
        // Use the cached value if there is one
        if (_iconType > ElemNode.ICON_NOT_CALCULATED)
        {
            return _iconType;
        }

        setIconType(ElemNode.ICON_NORMAL);

        if (!isStructElemExists())
        {
            return _iconType;
        }

        if (!isExprsSameAsInherited())
        {
            setIconType(ElemNode.ICON_MODIFIED_FROM_ORIG);
        }

        return _iconType;
    }

    /**
     * Queues the expression from the structure element for processing,
     * replacing the element reference with the given string.
     */
    protected void handleExprFromStruct(int exprInd, String replaceString,
        boolean locate, String elemExprStr)
    {
        // Expressions the user has changed are never overwritten from the structure.
        if (isExprModifiedFromInherited(exprInd))
        {
            // It has already been modified by the user
            return;
        }

        if (elemExprStr != null
            && elemExprStr.contains(ExprParser.ELEMREF))
        {
            // When the structure text contains the element reference, the text is re-read from the
            // located element, or from _elemNode if none is found. Every element reference in it
            // is then replaced by replaceString.
            ElemNode realElemNode = null;
            if (locate
                && (_elemNode.getStructNode() != getMapNode()
                    .getInputStruct()))
            {
                realElemNode = getElemNodeToUse(null);
            }

            if (realElemNode == null)
            {
                realElemNode = _elemNode;
            }

            elemExprStr = realElemNode.getExprText(exprInd);

            elemExprStr = StringUtils.replace(elemExprStr, ExprParser.ELEMREF,
                replaceString);
        }

        // The expression is queued on the map node rather than set here.
        _mapNode.addExprToProcess(this, exprInd, elemExprStr);
    }

    @Override
    public boolean isIdEqualToDerived(BaseNode otherNode,
        CompareTreesContext context)
    {
        boolean ret = super.isIdEqualToDerived(otherNode, context);

        if (!ret)
        {
            return false;
        }

        if (otherNode instanceof MapElemNode)
        {
            // Derived nodes match only when their unrolled or split state is the same.
            MapElemNode otherMapElem = (MapElemNode)otherNode;
            if (isUnrolledOrSplit() != otherMapElem.isUnrolledOrSplit())
            {
                return false;
            }
        }

        return true;
    }

    @Override
    public RuntimeElemNode getFirstChild(List children, int start, String ns,
        String localName)
    {
        // Representation namespaces are matched by name only
        if (ns != null && ns.startsWith("urn:valtano:rep:"))
        {
            ns = null;
        }

        int len = children.size();
        for (int i = start; i < len; i++)
        {
            RuntimeElemNode curNode = (RuntimeElemNode)children.get(i);

            // Ignore the unrolled elements when matching on the name
            // of the child elements
            if (curNode instanceof MapElemNode)
            {
                MapElemNode mapElem = (MapElemNode)curNode;
                // Unrolled or split copies are skipped, so only the plain element matches.
                if (mapElem.isUnrolledOrSplit())
                {
                    continue;
                }
            }

            String curNs = curNode.getNamespaceUri();
            String curLocal = curNode.getLocalName();
            int curType = curNode.getElemType();

            if (curNs == null)
            {
                // A null namespace is treated as "", so an empty ns matches elements without a
                // namespace.
                curNs = "";
            }

            String match = (ns == null ? curNode.getName() : curNode
                .getLocalName());

            if (match.equals(localName)
                && (ns == null || curNs.equals(ns)))
            {
                return curNode;
            }

            // Elements of this type match any name
            if (curNode.getElemType() == ElemNode.ELEM_ANY)
            {
                return curNode;
            }

        }
        return null;
    }

    public BaseNode checkOrigBeforeOpen(CompareTreesContext context,
        BaseNode derivedNode)
    {

        // Unless one of bits 0x2000, 0x4000, 0x8000 or 0x10000 is set, the node is returned
        // unchanged.
        if (!((context._userData & ValidateTypes.VAL_MAP_CHILD_ALL) != 0))
        {
            return this;
        }

        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

        if ((tcontext._mapStructValOptions & MapNode.VALIDATE_ONLY_SHOWN) != 0)
        {
            // With option 0x100, a subtree in which nothing is used returns null.
            if (!isUsedOrAnyDescendentUsed())
            {
                return null;
            }
        }

        if (isUsedOrAnyDescendentUsed())
        {
            if ((context._userData & ValidateTypes.VAL_MAP_CHILD_MAP) != 0)
            {
                ((MapElemNode)derivedNode).doCondValidateToStructElem();
            }
        }

        return this;
    }

    @Override
    public boolean derivedSetOrigNode(BaseNode origNode, boolean creatingNode,
        int indexInOrigParent, CompareTreesContext context)
    {
        // Only the first matching _userData bit is handled, in the order 0x1000, 0x2000, 0x4000,
        // 0x10000, 0x100000, 0x200000, 0x40000.
        TransformCompareTreesContext tcontext = (TransformCompareTreesContext)context;

        if ((tcontext._userData & ValidateTypes.VAL_MAP_STRUCT) != 0)
        {
            // A one-shot flag that is cleared on first use, so only the first root seen is
            // skipped.
            if (tcontext._skipRoot)
            {
                // Skip this root node
                tcontext._skipRoot = false;
                return true;
            }

            boolean callModified = false;

            // The tree cell is refreshed only when the node had no element before this call.
            if (_elemNode == null)
            {
                callModified = true;
            }

            ElemNode origElem = (ElemNode)origNode;

            setElemNode(origElem);
            setStructElemExists(true);

            // An iteration expression is dropped once the bound element cannot iterate.
            if (!canIter() && getExpr(ElemNode.ITER_EXPR) != null)
            {
                setExpr(ElemNode.ITER_EXPR, null);
            }

            String replaceString;
            replaceString = getRefPrefix();

            // Now that we have an element, we can fixup the expressions
            if (isInput())
            {
                for (int inputExprInd = 0; inputExprInd <= 7; inputExprInd++)
                {
                    // The value is handled below
                    if (inputExprInd == ElemNode.VALUE_EXPR)
                        continue;

                    // A structure expression is copied to an input only when this node has neither
                    // an expression nor text at that index, and the expression's function matches
                    // the input side.
                    if ((getExpr(inputExprInd) == null && (getExprText(inputExprInd) == null))
                        && (_elemNode.getExpr(inputExprInd) != null)
                        && (_elemNode.getExpr(inputExprInd).getFunc()
                            .matchSide(isInput())))
                    {
                        handleExprFromStruct(inputExprInd, replaceString, true,
                            _elemNode.getExprText(inputExprInd));
                    }
                }
            }

            // Handle value expr for inputs and outputs
            if (isDefaultValue()
                && (!isExprSameAsOtherNoAllowedCheck(ElemNode.VALUE_EXPR, _elemNode, 1))
                || ((_elemNode.getExpr(ElemNode.VALUE_EXPR) != null || _elemNode
                        .getExprText(ElemNode.VALUE_EXPR) != null)
                        && (getExpr(ElemNode.VALUE_EXPR) == null) && getExprText(ElemNode.VALUE_EXPR) == null))
            {
                handleExprFromStruct(ElemNode.VALUE_EXPR, replaceString, true,
                    _elemNode.getExprText(ElemNode.VALUE_EXPR));
            } else if (isInput()
                && !isDefaultValue()
                && !isExprSameAsOtherNoAllowedCheck(ElemNode.VALUE_EXPR, _elemNode, 1))
            {
                handleExprFromStruct(ElemNode.VALUE_EXPR, replaceString, true,
                    _elemNode.getExprText(ElemNode.VALUE_EXPR));
            }

            copyFromElemNode(origElem, tcontext._results);

            if (callModified)
            {
                treeCellModified();
            }

            // An unrolled or split element sets this flag so the comparison stays on the same
            // original node.
            if (isUnrolledOrSplit())
            {
                tcontext._stayOnSameOrig = true;
            }
            setChildrenToShow(origElem.getReadOnlyChildCount() > 0
                || getReadOnlyChildCount() > 0);

            if (creatingNode)
            {
                // These options apply only to newly created nodes.
                if ((tcontext._uiValidateOptions & MapNode.VALIDATE_MISSING_STRUCT_ELEM_ADD) != 0)
                {
                    setShownInSearch(true);
                }

                if ((tcontext._mapStructValOptions & MapNode.VALIDATE_EXPAND_RECURSIVE) != 0)
                {
                    setUsed(true);
                }
            }

            if ((tcontext._mapStructValOptions & MapNode.VALIDATE_EXPAND_RECURSIVE) == 0)
            {
                // Returning false here leaves the children unprocessed, because they are handled
                // after recursive expansion.
                if (!isRecursiveExpanded() && allowsRecursiveExpand())
                {
                    // Children will be done after recursive expansion
                    return false;
                }
            }
        }

        else if ((tcontext._userData & ValidateTypes.VAL_MAP_CHILD_MAP) != 0)
        {
            MapElemNode origMapElem = (MapElemNode)origNode;
            if (_log.isDebugEnabled())
            {
                _log.debug("mapElemNode: add to p/c map: "
                    + tcontext._mapRefNode + " child: " + this + " orig: "
                    + origMapElem);
            }
            // An existing parent is replaced only when this node has no map ref, or when the
            // current map ref is not an ancestor of it.
            if (getParentMapElem() != null)
            {
                MapRefNode ref = ((StandardMapNodeImpl)_mapNode)
                    .findMapRef(this);

                if (ref == null)
                {
                    setParentMapElem(origMapElem);
                }
                // If we are already a child, don't reset this
                else if (!tcontext._mapRefNode.isAncestorOf(ref,
                    tcontext._userData))
                {
                    setParentMapElem(origMapElem);
                }
            } else
            {
                setParentMapElem(origMapElem);
            }

            Map pcMap = tcontext._mapRefNode.getParentChildMap();
            // Keyed by the original. A second derived node for the same original overwrites the
            // earlier entry.
            pcMap.put(origMapElem, this);
        }

        else if ((tcontext._userData & ValidateTypes.VAL_MAP_CHILD_MAP_EXPRS) != 0)
        {
            // The lookup is swapped to this node's own map ref only for the call below and put
            // back afterwards, so later nodes in the walk see the original lookup.
            ParentToChildInheritance saveMapRef = tcontext._mapInheritFixupContext._parentToChildLookup;
            if (getParentMapElem() != origNode)
            {
                MapRefNode ref = ((StandardMapNodeImpl)_mapNode)
                    .findMapRef(this);
                if (ref != null)
                {
                    tcontext._mapInheritFixupContext._parentToChildLookup = ref;
                }
            }

            setupParentInheritance(
                getParentMapElem(),
                tcontext._mapInheritFixupContext,
                false,
                (tcontext._userData & ValidateTypes.VAL_MAP_CHILD_MAP_REVERSE) != 0);
            tcontext._mapInheritFixupContext._parentToChildLookup = saveMapRef;

        } else if ((tcontext._userData & ValidateTypes.VAL_MAP_CHILD_MAP_DELETE) != 0)
        {
            clearParentMap();
        } else if ((tcontext._userData & 0x100000) != 0)
        {
            // An unrolled or split element is pasted as a new node,
            // otherwise this node is used as it is
            MapElemNode origMapElem = (MapElemNode)origNode;
            if (origMapElem.isUnrolledOrSplit())
            {
                TreeActionComposite cAction = new TreeActionComposite(
                    "nothing", getEditor());

                // The unrolled (16) or split (32) original is pasted at this node's index. The new
                // node is the one from the first edit of the first nested composite, and it is
                // recorded against the original.
                int index = getParentBaseNode().getIndex(this);
                getParentBaseNode().doPaste(null,
                    this,
                    (origMapElem.isUnrolled() ? 16 : 32) | 2,
                    index,
                    null,
                    cAction);

                cAction = (TreeActionComposite)cAction.getEdits().get(0);

                TreeAction firstEdit = (TreeAction)cAction.getEdits().get(0);
                MapElemNode newMapElemNode = (MapElemNode)firstEdit
                    .getNewNode();

                tcontext._extractMapMap.put(origNode, newMapElemNode);

            } else
            {
                tcontext._extractMapMap.put(origNode, this);
            }

        } else if ((tcontext._userData & ValidateTypes.VAL_EXTRACT_EXPRS) != 0)
        {
            MapElemNode origMapElem = (MapElemNode)origNode;
            int len = getExprCount();
            for (int i = 0; i < len; i++)
            {
                if (isExprAllowed(i, 1))
                {
                    alignExprWithOther(i, origMapElem, null);

                    // Each aligned expression is then fixed up against the context.
                    if (getExpr(i) != null)
                    {
                        getExpr(i).fixupExprTree(tcontext._fixupContext);
                    }

                }
            }

            return true;
        }

        else if ((tcontext._userData & ValidateTypes.VAL_MAP_DIFF) != 0)
        {
            // Returns false for nodes being created.
            if (creatingNode)
            {
                return false;
            }
        }

        return true;
    }

  /**
   * The node is rebound to the context's map, numbered and given a redirected parent only when bit
   * 0x1000 is set. Otherwise the original parent is returned as is.
   */
  public BaseNode derivedBeforeCompare(CompareTreesContext context,
      BaseNode origParent)
  {
    TransformCompareTreesContext tcontext = (TransformCompareTreesContext) context;
    if ((context._userData & ValidateTypes.VAL_MAP_STRUCT) != 0)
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
      setIconType(ElemNode.ICON_NOT_CALCULATED);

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
    if ((context._userData & ValidateTypes.VAL_MAP_STRUCT) != 0)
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
    else if ((context._userData & ValidateTypes.VAL_MAP_CHILD_MAP) != 0)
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
    else if ((context._userData & ValidateTypes.VAL_MAP_DIFF) != 0)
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
    if ((context._userData & ValidateTypes.VAL_MAP_CHILD_MAP) != 0)
    {
      // With 0x8000 also set, the input flag comes from the derived parent and the namespace from
      // this node.
      if ((context._userData & ValidateTypes.VAL_MAP_CHILD_MAP_REVERSE) != 0)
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
    if ((context._userData & VALIDATE_USED) != 0)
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
    setIconType(ElemNode.ICON_NOT_CALCULATED);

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
    setIconType(ElemNode.ICON_NOT_CALCULATED);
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
      throw new DesignException(DesignException.OUTPUT_LOOP, sourceMapElem, message);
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
        throw new DesignException(DesignException.OUTPUT_LOOP, sourceMapElem, message);
      }
      checkForOutputLoop(sourceMapElem, mapElem.getExpr(ElemNode.VALUE_EXPR),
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
      if ((tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_IN))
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

      if (tree.getType() == RuntimeEditor.TREE_TYPE_MAPELEM_OUT)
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
      if (((ElemNode) sourceNode).getElemType() == ElemNode.ELEM_VALUE)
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
              sourceMapElem.getExpr(ElemNode.VALUE_EXPR), null);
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
            setThreadUiValidateOptions(MapNode.VALIDATE_MISSING_STRUCT_ELEM_ADD);
            startCondValidateAllow();
            processCopyFromSubtree(cAction, (ExprHolderNode) sourceNode, transferAction,
                0, null);
            cAction.doAction();

            // Expand this node, but don't do any processing
            ExprNode valueExpr = getExpr(ElemNode.VALUE_EXPR);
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
        if (getExpr(ElemNode.VALUE_EXPR) != null)
        {
          throw new PasteException(Messages.MapElemNode_IgnoredAlreadyHasValue);
        }
      }

      // Go up to the type enclosing this MapElem
      ((FuncTypeNode) findType(NodeTypeNumbers.FUNC)).doPasteFuncOnEnclosing(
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

    /**
     * Make a copy, and set a value during the process.
     */
    protected void processNonContainer(TreeActionComposite compAction,
        ExprHolderNode sourceRuntimeElem, int transferAction, int depth)
    {
        // An existing value expression is never overwritten by a generated copy.
        if (getExpr(ElemNode.VALUE_EXPR) != null)
        {
            if (_log.isDebugEnabled())
            {
                _log.debug("Ignored, there is already a value expr: " + this);
            }

            // Ignore if there is already an expression
            return;
        }

        RuntimeEngineInternal fEng = (RuntimeEngineInternal)getRuntime();

        try
        {
            // Without an element definition, no data type is available for the compatibility
            // check.
            if (_elemNode == null)
            {
                // We don't know about our type
                return;
            }

            // Convert sourceRuntimeElem to a "regular" node
            MapElemNode sourceNode = null;
            ElemNode sourceElem;
            if (sourceRuntimeElem instanceof ElemNode)
            {
                sourceElem = (ElemNode)sourceRuntimeElem;
            }
            else
            {
                sourceNode = (MapElemNode)sourceRuntimeElem;
                sourceElem = sourceNode.getElemNode();
            }

            int elemDataType = _elemNode.getDataType();

            if (!Types.isCompatible(sourceElem.getDataType(), elemDataType))
            {
                if (_log.isDebugEnabled())
                {
                    _log.debug("Ignored, type incompatability: source: "
                        + Types.typeToString(sourceElem.getDataType())
                        + " target type: " + Types.typeToString(elemDataType));
                }

                // We can only handle the same type
                return;
            }

            // We check the iteration compatibilities so that potentially
            // an "AgConcat" type of iteration can be used.
            int compatStatus = COMPAT_UNCHECKED;

            // compatStatus stays 0 for a plain ElemNode source. An AgConcat is then never
            // generated, so sourceNode is non-null wherever the AgConcat branch uses it.
            if (sourceNode != null)
            {
                compatStatus = checkIterCompat(sourceNode, 3);
            }

            // Status bit 0x40 means nothing can be generated. Bit 8 requests AgConcat
            // accumulation.
            if ((compatStatus & CANCELED) > 0)
            {
                // Nothing can be generated for this status
                return;
            }

            boolean generateAgConcat = (compatStatus & CHOICE_AG_CONCAT) > 0;

            // Add an aggregate concat to allow for accumulation
            // of the results.
            if (generateAgConcat)
            {

                // construct the expression
                int valueExprTreeIndex = 6;

                RuntimeEditor e = (RuntimeEditor)getEditor();
                IBaseTree valueExprTree = e.getExprTree(valueExprTreeIndex);

                ExprNode agConcatElemExprNode = addAgConcat(sourceNode, this,
                    valueExprTree, compAction);

                // Add filters?
                getExpr(ElemNode.VALUE_EXPR);
                Compatibility thisHowIterates = howIterates();

                Compatibility sourceNodeHowIterates;
                if (sourceNode instanceof MapElemNode)
                {
                    sourceNodeHowIterates = sourceNode.howIterates();
                }
                else
                {
                    sourceNodeHowIterates = sourceNode;
                }

                // Filters are added only when this node iterates through an expression and the
                // source iterates through a map element.
                if (thisHowIterates instanceof ExprNode
                    && sourceNodeHowIterates instanceof MapElemNode)
                {
                    ExprNode thisLoopExpr = (ExprNode)thisHowIterates;
                    MapElemNode sourceLoopElemNode
                        = (MapElemNode)sourceNodeHowIterates;
                    ExprHolderNode deepestCompatibleNodeForAgConcat
                        = getDeepestCompatibleNodeForAgConcat(thisLoopExpr,
                            sourceLoopElemNode);

                    List<ExprNode> loopIndexFilterNodes = new ArrayList<ExprNode>();
                    List<ExprNode> singleIndexFilterNodes = new ArrayList<ExprNode>();
                    // this method fills out the two lists
                    populateAvailableFilterNodes(
                        thisLoopExpr,
                        agConcatElemExprNode,
                        deepestCompatibleNodeForAgConcat,
                        loopIndexFilterNodes,
                        singleIndexFilterNodes);

                    // now add the loop index filters
                    if (!loopIndexFilterNodes.isEmpty())
                    {
                        addLoopIndexFilters(
                            loopIndexFilterNodes,
                            sourceNode,
                            this,
                            valueExprTree,
                            compAction,
                            thisLoopExpr);
                    }
                    // A single-index filter is attempted only when exactly one candidate exists.
                    // Zero candidates or several candidates add nothing.
                    if (singleIndexFilterNodes.size() == 1)
                    {
                        // add the single index filter node in the expression
                        addSingleIndexFilterIfNeeded(
                            singleIndexFilterNodes.get(0),
                            sourceNode,
                            this,
                            valueExprTree,
                            compAction,
                            loopIndexFilterNodes.size());
                    }
                }
                // The AgConcat path fully replaces the plain reference paste below.
                return;
            }

            boolean useFirstArg = false;
            boolean showProperties = false;

            FuncNode copyFunc = null;
            // Element type 6 takes Special/AnyConcat. Group type 0 on both sides can take
            // General/MapValues. Otherwise the source reference is pasted directly.
            if (_elemNode.getElemType() == ElemNode.ELEM_ANY)
            {
                copyFunc = fEng.findFunc("Special/AnyConcat");
            }
            else if (_elemNode.getGroupType() == ElemNode.GROUP_NONE
                && sourceElem.getGroupType() == ElemNode.GROUP_NONE)
            {
                // If both first children have element type 5, use
                // MapValues() on the first argument
                ElemNode thisFirstElem = null;
                ElemNode sourceFirstElem = null;

                if (_elemNode.getReadOnlyChildCount() > 0)
                {
                    thisFirstElem = (ElemNode)_elemNode.getReadOnlyChildAt(0);
                }

                if (sourceElem.getReadOnlyChildCount() > 0)
                {
                    sourceFirstElem = (ElemNode)sourceElem
                        .getReadOnlyChildAt(0);
                }

                if (thisFirstElem != null
                    && thisFirstElem.getElemType() == ElemNode.ELEM_VALUE
                    && sourceFirstElem != null
                    && sourceFirstElem.getElemType() == ElemNode.ELEM_VALUE)
                {
                    copyFunc = fEng.findFunc("General/MapValues");
                    useFirstArg = true;
                    // If we're exactly at the top, show the props
                    if (depth == 0)
                    {
                        showProperties = true;
                    }
                }
            }

            if (copyFunc != null)
            {
                // Make sure the return type matches
                if (!Types.isCompatible(copyFunc.getReturnType(),
                    elemDataType))
                {
                    return;
                }

                // Treated like a paste of the function on the enclosing node
                FuncTypeNode funcType = (FuncTypeNode)findType(NodeTypeNumbers.FUNC);
                funcType.doPasteFuncOnEnclosing(this, null, copyFunc, compAction,
                                                6);
            }

            RuntimeEditor e = (RuntimeEditor)getEditor();

            IBaseTree tree = null;
            if (e != null)
            {
                tree = e.getExprTree(6);
            }

            ExprNode valueExpr = getExpr(ElemNode.VALUE_EXPR);

            ExprNode expr;

            // With MapValues, the source reference goes into its first argument rather than
            // replacing the function expression.
            if (useFirstArg)
            {
                expr = (ExprNode)valueExpr.getReadOnlyChildAt(0);
            }
            else
            {
                expr = valueExpr;
            }

            // Replace an existing expression, or create a new expression.
            if (expr == null)
            {
                // Status bits 0x10 or 0x20 add the 0x200 transfer flag
                int localTransferAction = 0;
                // Bits 0x10 and 0x20 have the same effect: the fresh reference paste gets transfer
                // flag 0x200.
                if ((compatStatus & ROOT_LOOP_ERASED) > 0
                    || (compatStatus & ROOT_LOOP_GENERATED) > 0)
                {
                    localTransferAction
                        |= 0x200;
                }

                pasteAsElemRef((RuntimeElemNode)sourceRuntimeElem,
                    tree,
                    6,
                    -1,
                    localTransferAction,
                    null,
                    compAction);
            }
            else
            {
                expr.pasteAsElemRef(sourceRuntimeElem, tree, -1, null,
                    compAction);
            }

            if (showProperties)
            {
                getEditor().asyncShowProperties(valueExpr);
            }
        }
        catch (PasteException ex)
        {
            // Add some context and rethrow
            throw makePasteExceptionContext(sourceRuntimeElem, ex);
        }
    }

    /**
     * Pastes AgConcat around value expression 6, then pastes the source reference into it. The
     * returned node is where the caller starts the filter walk.
     */
    protected ExprNode addAgConcat(MapElemNode sourceNode, MapElemNode targetNode, 
        IBaseTree valueExprTree, TreeActionComposite compAction)
    {
        RuntimeEngineInternal fEng = (RuntimeEngineInternal)getRuntime();
        String agConcatFunc = "Aggregate/AgConcat";
        FuncNode agConcatFuncNode = fEng.findFunc(agConcatFunc);

        FuncTypeNode funcType = (FuncTypeNode)findType(NodeTypeNumbers.FUNC);
        funcType.doPasteFuncOnEnclosing(this, valueExprTree, agConcatFuncNode,
            compAction, 6);

        ExprNode valueExprNode
            = getExpr(ElemNode.VALUE_EXPR);
        return valueExprNode.pasteAsElemRef(sourceNode, valueExprTree, -1, null,
            compAction);
    }

    protected void addSingleIndexFilterIfNeeded(ExprNode filterExprNode,
            MapElemNode sourceNode,
            MapElemNode targetNode,
            IBaseTree valueExprTree,
            TreeActionComposite compAction,
            int nbrOfLoopIndexFilters)
    {
        // we will only do this if a previous sibling uses an AgConcat
        // of the same source with a SingleIndex filter

        RuntimeEngineInternal fEng = (RuntimeEngineInternal)getRuntime();
        int nextSingleIndex = getNextFilterSingleIndexIfPossible(targetNode, sourceNode, nbrOfLoopIndexFilters);
        // Only a positive hint adds the filter. With no qualifying previous sibling, nothing is
        // added to the AgConcat.
        if (nextSingleIndex > 0)
        {
            String filterSingleIndexFunc = "Loop/Filters/SingleIndex";
            FuncNode filterSingleIndexFuncNode = fEng.findFunc(filterSingleIndexFunc);
            ExprNode singleIndexNode = addFuncNode(filterSingleIndexFuncNode, filterExprNode, valueExprTree, compAction);
            IterFilterSingleIndexNode singleIndexFunc = (IterFilterSingleIndexNode) singleIndexNode.getFunc();
            singleIndexFunc.setIndex(nextSingleIndex);
        }
    }

    /**
     * Adds a SingleIndex filter holding a LoopIndex on each of the given filter
     * expression nodes.
     * @param filterExprNodes the filter expression nodes
     * @param thisLoopExpr
     *            the loop expression whose enclosing node is pasted into the
     *            LoopIndex
     */
    protected void addLoopIndexFilters(List<ExprNode> filterExprNodes,
        MapElemNode sourceNode,
        MapElemNode targetNode,
        IBaseTree valueExprTree,
        TreeActionComposite compAction,
        ExprNode thisLoopExpr)
    {
        RuntimeEngineInternal fEng = (RuntimeEngineInternal)getRuntime();
        // Order matters: SingleIndex is pasted on the filter first, LoopIndex wraps its index
        // argument, and then this loop's enclosing node fills the LoopIndex argument. Each step
        // locates its target inside the node added by the previous step.
        for (ExprNode filterExprNode : filterExprNodes)
        {
            // we paste a single index filter on the filter existing in the agConcat expression
            IterFilterSingleIndexNode filterSingleIndexFuncNode = (IterFilterSingleIndexNode) fEng.findFunc("Loop/Filters/SingleIndex");
            ExprNode singleIndexNode = addFuncNode(filterSingleIndexFuncNode, filterExprNode, valueExprTree, compAction);

            // put a LoopIndex around the index expression
            ExprNode indexNode = (ExprNode)singleIndexNode.getChildAt(0);
            FuncNode filterLoopIndexFuncNode = fEng.findFunc("Special/LoopIndex");
            ExprNode loopIndexNode = addFuncNode(filterLoopIndexFuncNode, indexNode, valueExprTree, compAction);

            // Now, paste the enclosing node of the loop into the LoopIndex argument
            ExprHolderNode loopExprHolder = thisLoopExpr.getEnclosingNode();

            ExprNode loopingOutputElemExprNode = (ExprNode)loopIndexNode.getChildAt(0);

            loopingOutputElemExprNode.doPaste(valueExprTree, loopExprHolder, 2,
                    -1, null, compAction);

            // find the element referenced by the iteration of the filter
            ExprNode iterExpr = (ExprNode) filterExprNode.getParentBaseNode();
            IterNode iterNode = (IterNode) iterExpr.getFunc();

            ExprRefCommonNode mapElemRef = iterNode.getElemRef(iterExpr, null);
            // LoopingElem is left unset when the filter's iteration has no element reference.
            if (mapElemRef != null)
            {
                ExprHolderNode mapElemNode = mapElemRef.getReferencedNode();
                // from this elem we fill the LoopingElem attr of the loopIndexNode
                IterIndexNode loopIndexFunc = (IterIndexNode)loopIndexNode.getFunc();
                loopIndexFunc.setLoopingElem(mapElemNode.getPathToRoot());
            }
        }
    }

    /**
     * Fills out a list of available filter candidates by walking up the agConcat path until the stop point is
     * is reached.
     *
     * @param thisLoopExpr the current iterator context
     * @param agConcatExprNode the node returned when the agConcat was added
     * @param deepestCompatibleNodeForAgConcat the stop map elem node (can be null if no compat node found)
     * @param loopIndexFilterNodes receives the filter args to get loop index filters
     * @param singleIndexFilterNodes receives the filter args that may get a single index filter
     */
    protected void populateAvailableFilterNodes(ExprNode thisLoopExpr,
        ExprNode agConcatExprNode,
        ExprHolderNode deepestCompatibleNodeForAgConcat,
        List<ExprNode> loopIndexFilterNodes, List<ExprNode> singleIndexFilterNodes)
    {
        boolean compat = false;
        ExprNode agConcatIterExpr = agConcatExprNode.getIterExpr();
        IterNode agConcatIterNode = null;

        // we start by walking up the AgConcat expr
        // until the compatible map elem above
        if (deepestCompatibleNodeForAgConcat != null)
        {
            compat = true; 
            // Phase one walks up the nested iteration contexts of the AgConcat while each
            // referenced element is an ancestor of the deepest compatible node. Those levels,
            // except the root, get LoopIndex filters.
            while (compat && agConcatIterExpr != null)
            {
                agConcatIterNode = (IterNode) agConcatIterExpr.getFunc();

                ExprRefCommonNode mapElemRef = agConcatIterNode.getElemRef(
                    agConcatIterExpr, null);
                if (mapElemRef != null)
                {
                    ExprHolderNode mapElemNode = mapElemRef.getReferencedNode();
                    compat = mapElemNode.isAncestorOf(deepestCompatibleNodeForAgConcat);
                    if (compat && !mapElemNode.isRoot())
                    {
                        loopIndexFilterNodes.add(agConcatIterNode.getFilterArg(agConcatIterExpr, null));
                    }
                }
                // When a level is incompatible, the walk stops without moving up, so phase two
                // begins at that same level. It becomes the first single-index candidate.
                if (compat)
                { // walk up the AgConcat if still compatible
                    agConcatIterExpr = agConcatIterNode.findIterContextExpr(
                        agConcatIterExpr, null, IterContextNestedNode.class);

                    if (agConcatIterExpr != null)
                    {
                        agConcatIterExpr = (ExprNode)agConcatIterExpr
                            .getArgValue(0, null);
                    }
                }
            }
        }

        // There is nothing left to classify if phase one consumed the whole chain while still
        // compatible, or if the chain was empty. The same holds when
        // deepestCompatibleNodeForAgConcat is null and the AgConcat has no iteration expression.
        if (compat
            || agConcatIterExpr == null)
        {
            return;
        }

        // find the new root for testing ancestors only if needed
        ExprHolderNode thisRootLoopMapElem = null;
        if (deepestCompatibleNodeForAgConcat == null)
        {
            IterNode thisRootIterNode = (IterNode) thisLoopExpr.getFunc();
            ExprRefCommonNode mapElemRef = thisRootIterNode.getElemRef(
                thisLoopExpr, null);
            if (mapElemRef != null)
            {
                thisRootLoopMapElem = mapElemRef.getReferencedNode();
            }
        }

        while (agConcatIterExpr != null)
        {
            agConcatIterNode = (IterNode) agConcatIterExpr.getFunc();

            // With a compatible stop node, every remaining level is a candidate. Without one, only
            // levels whose element is not an ancestor of this loop's root element are candidates.
            boolean populateFilter = deepestCompatibleNodeForAgConcat != null;

            if (!populateFilter)
            { // check the referenced map elem against the root loop elem
                ExprRefCommonNode agConcatMapElemRef = agConcatIterNode.getElemRef(agConcatIterExpr, null);
                if (agConcatMapElemRef != null)
                {
                    ExprHolderNode agConcatMapElem = agConcatMapElemRef.getReferencedNode();
                    populateFilter = !agConcatMapElem.isAncestorOf(thisRootLoopMapElem);
                }
            }

            // OK to add
            if (populateFilter)
            {
                singleIndexFilterNodes.add(agConcatIterNode.getFilterArg(agConcatIterExpr, null));
            }

            // walk up the AgConcat
            agConcatIterExpr = agConcatIterNode.findIterContextExpr(
                agConcatIterExpr, null, IterContextNestedNode.class);

            if (agConcatIterExpr != null)
            {
                agConcatIterExpr = (ExprNode)agConcatIterExpr
                    .getArgValue(0, null);
            }
        }
    }

    protected int getNextFilterSingleIndexIfPossible(MapElemNode targetNode,
            MapElemNode sourceNode, int nbrOfLoopIndexFilters)
    {
        // the reference is made to the beginning of the AgConcat expression
        String agConcatRefExprText = "AgConcat(" + sourceNode.toString();
        BaseNode parent = targetNode.getParentBaseNode();
        int index = parent.getIndex(targetNode);
        // 0 means this is the first child and -1 means it is not found under its parent. In both
        // cases there is no previous sibling to take a hint from.
        if (index <= 0)
        { // we are on the first
            return -1; // no hint can be given
        }
        // Siblings are scanned from the nearest back to the first. The nearest leaf sibling that
        // has a usable index decides the result.
        for (int i = index - 1; i >= 0; i--)
        {
            parent.getChildAt(i);
            MapElemNode childElem = getLeafMapElemNode(parent, i);
            if (childElem != null)
            {
                ExprNode valueExprNode = childElem.getExpr(ElemNode.VALUE_EXPR);
                if (valueExprNode != null)
                {
                    String exprText = valueExprNode.getExportText();
                    if (exprText.startsWith(agConcatRefExprText))
                    {
                        // from here we can get the index used by the previous filterSingleIndex
                        int indexOfFilterSingle =
                                getIndexOfLastFilterSingle(exprText, nbrOfLoopIndexFilters);
                        if (indexOfFilterSingle > 0) // else found but no index given
                        {
                            String filterSingleIndexExpr = exprText.substring(indexOfFilterSingle);
                            int singleIndex = extractSingleIndex(filterSingleIndexExpr);
                            if (singleIndex >= 0)
                            {
                                // Example: a previous sibling filtered with index "2" makes this
                                // one use 3. A previous index of 0 yields 1, which the caller
                                // still accepts because it tests for > 0.
                                return singleIndex + 1; // we return the next one
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Returns the position of the first SingleIndex, after the last LoopIndex
     * when loop index filters are expected.
     * @param exprText the expression
     * @param nbrOfLoopIndexFilters the # of loopIndex constructs to expect
     * @return the index or -1 if nothing found
     */
    private int getIndexOfLastFilterSingle(String exprText, int nbrOfLoopIndexFilters)
    {
        int index = 0;
        if (nbrOfLoopIndexFilters > 0)
        { // skip past the last LoopIndex
            int lastFoundIndex = index;
            // Skip past every "LoopIndex" occurrence. When indexOf finally returns -1,
            // lastFoundIndex points just after the last one, so the SingleIndex search starts
            // there. If no LoopIndex is present, lastFoundIndex stays 0.
            while (index >= 0)
            {
                index = exprText.indexOf("LoopIndex", lastFoundIndex);
                if (index >= 0)
                {
                    lastFoundIndex = index + "LoopIndex".length();
                }
            }
            index = lastFoundIndex;
        }
        // Returns -1 when no SingleIndex follows. The caller only passes text starting with
        // "AgConcat(", so a result of 0 cannot occur, and the caller treats anything <= 0 as not
        // found.
        return exprText.indexOf("SingleIndex", index);
    }

    /**
     * Extract index value from the filterExprText (attr index = "0")
     * @param filterExpr the filter expr
     * @return the extracted index or -1 if nothing found or parse error
     */
    private int extractSingleIndex(String filterExpr)
    {
        // now we search for the index of the filter
        String singleIndexAttrText = "[index=";
        int indexOfAttr = filterExpr.indexOf(singleIndexAttrText);
        // A match at position 0 counts as not found. The text passed in starts with "SingleIndex",
        // so the attribute never sits at position 0 here.
        if (indexOfAttr > 0)
        {
            // Example: from SingleIndex[index="3"] the remainder is "3"], the quotes are stripped,
            // and 3 is returned. An unquoted value falls through to -1.
            String indexExpr = filterExpr.substring(indexOfAttr + singleIndexAttrText.length());
            // this should be a quoted string
            if (indexExpr.startsWith("\""))
            {
                indexExpr = indexExpr.substring(1);
                int endIndex = indexExpr.indexOf("\"");
                indexExpr = indexExpr.substring(0, endIndex);
                try
                {
                    return Integer.parseInt(indexExpr);
                }
                catch (NumberFormatException e)
                {
                    return -1;
                }
            }
        }
        // no index found (normal)
        return -1;
    }

    /**
     * Only direct children are considered. A non-MapElemNode child or a container child yields
     * null, so the scan in the caller skips it.
     */
    private MapElemNode getLeafMapElemNode(BaseNode parent, int index)
    {
        BaseNode childNode = parent.getChildAt(index);
        if (childNode instanceof MapElemNode)
        { // no need to go deeper for accumulation
            MapElemNode childElem = (MapElemNode) childNode;
            if (isLeafNode(childElem))
            {
                return childElem;
            }
        }
        return null;
    }

    /**
     * A leaf has group type 0 and a non-zero data type.
     */
    private boolean isLeafNode(MapElemNode node)
    {
        int groupType = node.getGroupType();
        int dataType = node.getDataType();
        if (0 == groupType && dataType != 0)
        {
            return true;
        }
        return false;
    }

    /**
     * Wraps the drop in its own composite under compAction, so it is undone as one unit. Returns
     * the first node named like funcNode, found depth-first from targetNode, or null.
     */
    protected ExprNode addFuncNode(FuncNode funcNode, ExprNode targetNode,
            IBaseTree exprTree, TreeActionComposite compAction)
    {
        String label = NLS.bind(Messages.MapElemNode_DropOnExprTree,
            new Object[] { funcNode.getName() });
        TreeActionComposite cAction = new TreeActionComposite(label,
            getEditor());
        compAction.add(cAction);

        TransformTreeAction action = new TransformTreeAction(label,
            TransformTreeActions.DROP_FUNC, exprTree, getEditor());
        cAction.add(action);
        action.setTargetNode(targetNode);
        action.setInsertLocation(-1);
        action.setTransferAction(2);

        FuncTypeNode funcType = (FuncTypeNode)findType(NodeTypeNumbers.FUNC);
        funcType.dropFuncActions(funcNode, targetNode.getExpectedType(),
            exprTree, action, cAction);

        action.doAction(false);

        return getFuncExprNode(funcNode, targetNode);
    }

    /**
     * Pre-order search: targetNode itself is checked first, then children left to right. Only the
     * name is compared, so the first function with that name wins.
     */
    protected ExprNode getFuncExprNode(FuncNode funcNode, ExprNode exprNode)
    {
        if (exprNode.getFunc() != null
            && exprNode.getFunc().getName().equals(funcNode.getName()))
        {
            return exprNode;
        }

        for (int i = 0; i < exprNode.getChildCount(); i++)
        {
            BaseNode childNode = exprNode.getChildAt(i);
            if (childNode instanceof ExprNode)
            {
                ExprNode funcExprNode = getFuncExprNode(funcNode,
                    (ExprNode)childNode);
                if (funcExprNode != null)
                {
                    return funcExprNode;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first ExprFuncArgNode child named "Filter", or null if there is none.
     */
    protected ExprNode getFilterExprNode(IterNode iterNode)
    {
        for (int i = 0; i < iterNode.getChildCount(); i++)
        {
            BaseNode childNode = iterNode.getChildAt(i);
            if (childNode instanceof ExprFuncArgNode
                && "Filter".equals(childNode.getName()))
            {
                return (ExprNode)childNode;
            }
        }
        return null;
    }

    /**
     * Generate a copy from <code>sourceExprHolder</code> to this one.
     * <code>sourceExprHolder</code> may be an <code>ElemNode</code> or a
     * <code>MapElemNode</code>.
     */
    @Override
    protected boolean processCopyFromSubtreeSubclass(
        TreeActionComposite compAction, ExprHolderNode sourceExprHolder,
        int transferAction, int depth, Object context) throws DesignException
    {
        // Transfer flag 0x40 hands the whole copy to the superclass.
        if ((transferAction & 0x40) != 0)
        {
            return super.processCopyFromSubtreeSubclass(compAction,
                                                        sourceExprHolder, transferAction, depth, context);
        }

        // Flag 0x80 only moves expression references. Returning true without recursing keeps the
        // moved map element nodes from being processed again.
        if ((transferAction & 0x80) != 0)
        {
            processMoveExprRefs(compAction, sourceExprHolder, transferAction,
                depth);
            // don't do children, because it moves the map elem nodes
            // themselves
            return true;
        }

        // Captured the source stuff
        MapElemNode sourceNode = null;
        ElemNode sourceElem = null;
        if (sourceExprHolder instanceof ElemNode)
        {
            sourceElem = (ElemNode)sourceExprHolder;
        }
        else
        {
            sourceNode = (MapElemNode)sourceExprHolder;
            sourceElem = sourceNode.getElemNode();
        }

        boolean processSubclass = true;
        // Only when both element definitions are known
        if (_elemNode != null && sourceElem != null)
        {
            // Check for "special" nullability handling, where the
            // nullable has been moved down to the elements from wrappers
            // We are trying to provide a map for the case (in both
            // directions) where we have
            // n1 maxOccurs = -1
            //    s1 IsNullable = true
            // and
            // n1 maxOccurs = -1
            //   n1-one maxOccurs = -1

            if (sourceElem.isNullable() && isNullable())
            {
                // Example of the name rule: this node "items" with one repeating child "Item"
                // qualifies. The length check guarantees thisName has at least one character, so
                // substring(0, 1) cannot fail.
                if (getChildCount() == 1 && sourceElem.getOccurMaxTimes() == -1)
                {
                    // Child must be a repeating element whose name is this
                    // name capitalized, without its last character
                    MapElemNode childMapElem = (MapElemNode)getChildAt(0);
                    String thisName = getLocalName();
                    if (childMapElem.getOccurMaxTimes() == -1
                        && thisName.length() == childMapElem.getLocalName().length() + 1)
                    {
                        String childName = StringUtils.upperCase(thisName
                            .substring(0, 1))
                            + thisName.substring(1, thisName.length() - 1);
                        if (childMapElem.getLocalName().equals(childName))
                        {
                            // Set expression 4 to IsNull() of the source
                            try
                            {
                                // Expression 4 carries the nullability of the wrapper, taken as
                                // IsNull() of the source.
                                setExprText(ElemNode.NULL_EXPR,
                                            "IsNull(" + sourceNode.toString()  //$NON-NLS-1$
                                                    + ")"); //$NON-NLS-1$
                            }
                            catch (ExprParseException e)
                            {
                                Util.impossible(e);
                            }
                          
                            // Go to the child instead of doing this node
                            childMapElem.processCopyFromSubtree(compAction,
                                sourceNode, transferAction, depth, context);
                            // Returning false skips the superclass for this node, because the
                            // child has already been processed against the same source.
                            return false;
                        }
                    }
                }

                // Mirror case: the source is the wrapper, so this node copies from the source's
                // only child.
                if (sourceNode != null && sourceNode.getChildCount() == 1 && getOccurMaxTimes() == -1)
                {
                    MapElemNode sourceChildMapElem = (MapElemNode)sourceNode
                        .getChildAt(0);
                    String sourceName = sourceNode.getLocalName();
                    if (sourceChildMapElem.getOccurMaxTimes() == -1
                        && sourceName.length() == sourceChildMapElem.getLocalName().length() + 1)
                    {
                        String sourceChildName = StringUtils
                            .upperCase(sourceName.substring(0, 1))
                            + sourceName.substring(1, sourceName.length() - 1);
                        if (sourceChildMapElem.getLocalName()
                            .equals(sourceChildName))
                        {
                            // Set expression 4 to IsNull() of the source
                            try
                            {
                                setExprText(ElemNode.NULL_EXPR,
                                            "IsNull(" + sourceNode.toString()  //$NON-NLS-1$
                                                    + ")"); //$NON-NLS-1$
                            }
                            catch (ExprParseException e)
                            {
                                Util.impossible(e);
                            }
                            
                            // Copy from the source's only child instead
                            processCopyFromSubtree(compAction, sourceChildMapElem,
                                transferAction, depth, context);
                            return false;
                        }
                    }
                }

            }

            // A value expression is generated only when neither side is a group container. The
            // superclass still runs afterwards in every case.
            if (!_elemNode.isGroupContainer()
                && !sourceElem.isGroupContainer())
            {
                // It's not a container, set the expression of this node
                processNonContainer(compAction, sourceExprHolder,
                    transferAction, depth);
            }
        }
        
        boolean result = false;

        if (processSubclass)
        {
            result = super.processCopyFromSubtreeSubclass(compAction,
                                                          sourceExprHolder, transferAction, depth, context);
        }
        return result;
    }

    @Override
    protected boolean mayProcessCopy()
    {
        // A copy is made only when the struct element still exists.
        return isStructElemExists();
    }
    
    @Override
    protected void beforeProcessCopyFrom()
    {
        // Paired with endCondValidateAllow() in afterProcessCopyFrom(), so the copy runs between
        // the two calls.
        startCondValidateAllow();
    }

    @Override
    protected void afterProcessCopyFrom()
    {
        endCondValidateAllow();
    }

    @Override
    public BaseTypeNode getElemRefType()
    {
        return findType(NodeTypeNumbers.EXPR_MAP_ELEM_REF);
    }

    /**
     * When an element that represents an XPATH entity (function, element ref,
     * step, variable, predicate) is pasted, attempt to apply defaults for user
     * iteration, concatenation and aggregation to help them out.
     */
    public void handlePasteElem(IBaseTree tree, ExprNode exprNode, ExprRefCommonNode exprMapRef, int treeType,
            TreeActionComposite cAction) {
        if (treeType == 6) {
            boolean computeDefault = true;
            if (exprNode instanceof ExprFuncArgNode) {
                // Some function args are not considered in the default
                // calculation
                computeDefault = ((ExprFuncArgNode) exprNode).getFuncArg().isConsiderInDefaultCalculation();
            }

            // If the ref actually references something
            if (computeDefault && exprMapRef.getReferencedNode() != null
                    && ((exprNode == null) || !exprNode.isAncestorAggregate())) {
                computeDefaultExprs((MapElemNode) exprMapRef.getReferencedNode(), cAction);
            }
        }

        // When called from pasteAsElemRef the expression node is null, so only the default
        // computation above runs. The aggregate iteration handling needs a real expression with a
        // function.
        if (tree == null || exprNode == null) {
            return;
        }

        if (exprNode.getFunc() == null) {
            return;
        }

        // If it is an agg parent, attempt to compute a default
        if (exprNode.getFunc().getIterType() == 1) {
            // Need a map elem ref value
            ExprNode exprIterArg = exprMapRef.addAgIterFuncArgExpr(tree, cAction);

            MapElemNode defaultMapElem = exprMapRef.getDefaultMapElem(0);
            if (defaultMapElem != null) {
                String defaultIterExpr = MapElemNode.createDefaultRefIterExpr(defaultMapElem);
                if (_log.isDebugEnabled()) {
                    _log.debug("computeExprIter: found ag parent: " + exprNode + " computing default iter: "
                            + defaultIterExpr);
                }
                try {
                    ExprNode newExpr = ExprParser.parseIntoExpr(getMainNode(), exprIterArg, defaultIterExpr, cAction);
                    fixupDefaultIterExpr(newExpr, cAction);
                } catch (ExprParseException ex) {
                    // The parsed text comes from createDefaultRefIterExpr rather than user input,
                    // so a parse failure is treated as impossible.
                    Util.impossible(ex);
                }
            }
        }
    }

    /**
     * Paste as an element reference. This is called when an element
     * representing an entity is pasted.
     * <p>
     *
     * If the source is an elem node of element type 5, it is pasted with a
     * fixed transfer action and no defaults are computed; otherwise defaults
     * are applied for the pasted reference.
     */
    @Override
    public ExprNode pasteAsElemRef(RuntimeElemNode sourceElem, IBaseTree tree, int treeType, int position,
            int transferAction, String invalidText, TreeActionComposite cAction) throws DesignException {
        boolean isFromElemValue = false;
        if (sourceElem instanceof ElemNode) {
            ElemNode sourceElemElem = (ElemNode) sourceElem;
            // Element type 5 forces transfer action 256 and skips all default computation for the
            // pasted reference.
            if (sourceElemElem.getElemType() == ElemNode.ELEM_VALUE) {
                isFromElemValue = true;
                transferAction = 256;
            }
        }
        ExprRefCommonNode exprMapRef = (ExprRefCommonNode) super.pasteAsElemRef(sourceElem, tree, treeType, position,
                transferAction, invalidText, cAction);

        if (isFromElemValue) {
            return exprMapRef;
        }

        handlePasteElem(tree, null, exprMapRef, treeType, cAction);
        return exprMapRef;
    }

    /**
     * Set some stuff for paste unroll
     */
    protected void postUnrollPaste() {

        // Note that mapNode is set by the Action (don't have it here).
        resetExprs();

        // Now go recursively allocate and set the used state
        // allocateUsedState resets _mapElemFlags
        int saveMapElemFlags = _mapElemFlags;
        allocateUsedState();
        _mapElemFlags = saveMapElemFlags;
        setUsed(true);
    }

    @Override
    public void doAction(TreeAction action) {
        int actionEnum = action.getAction();
        final MapElemNode mapElemNode = (MapElemNode) action.getTargetNode();
        switch (actionEnum) {
        case TreeAction.PASTE:
            // If either bit 0x10 or 0x20 of the transfer action is set, the pasted node is
            // prepared like an unroll paste before the paste. Conditional validation is then
            // suppressed for the paste itself.
            if ((action.getTransferAction() & 0x30) != 0) {
                MapElemNode newMapElem = (MapElemNode) action.getSourceNode();
                newMapElem.postUnrollPaste();
                try {
                    // Suppress conditional validation while pasting
                    startCondValidateIgnore();
                    super.doAction(action);
                } finally {
                    endCondValidateIgnore();
                }
            } else {
                super.doAction(action);
            }
            break;
        case TransformTreeActions.REVERT_MAP_ELEM:
            mapElemNode.revertToParent();
            // Now refresh the expression in the editor to show the default
            if (getEditor() != null) {
                ((RuntimeEditor) getEditor()).refreshEditorSelectedNode(this);
            }
            break;

        case TransformTreeActions.EXPAND_RECURSIVE:
            getRuntime().showWaitCursorWhileProgress(new Runnable() {
                @Override
                public void run() {
                    TransformCompareTreesContext context = new TransformCompareTreesContext();
                    context._userData = ValidateTypes.VAL_MAP_STRUCT | mapElemNode.getResultErrorSide();
                    context._mapNode = mapElemNode.getMapNode();

                    context._mapStructValOptions = 192;

                    // No need to check the root, we already know that's
                    // ok
                    context._skipRoot = true;

                    context._results = new ExecutionStatusImpl(getRuntime());

                    RuntimeElemNode recursiveElemNode = null;
                    ElemNode elemNode = mapElemNode.getElemNodeToUse(null);
                    // Preference order is the element whose children are used, then the
                    // recursively inherited element, then this node's own elem node.
                    recursiveElemNode = (elemNode != null) ? elemNode.getUseChildrenOf() : null;

                    if (recursiveElemNode == null) {
                        recursiveElemNode = (elemNode != null) ? elemNode.getRecursiveInheritElem() : null;

                        if (recursiveElemNode == null) {
                            // Use the current elem node
                            recursiveElemNode = mapElemNode.getElemNode();
                        }
                    }

                    if (recursiveElemNode == null) {
                        Util.impossible("Unable to determine elem to " + "use for recursive expansion for: "
                                + this);
                    }

                    context.compareSubTree(recursiveElemNode, mapElemNode);

                    // Set the recursive flag to ensure it does not
                    // get compared again
                    mapElemNode.getTree().expandNode(mapElemNode);
                    mapElemNode.setRecursiveExpanded(true);
                    // Take care of any fixup
                    mapElemNode.setUsed(true);
                }
            }, NLS.bind(Messages.MapElemNode_ExpandingRecursiveElem, this), 2);

            // Refresh so the recursive inheriting items in the tree are
            // fixed up as well
            try {
                startCondValidateIgnore();
                mapElemNode.fireRefresh();
            } finally {
                endCondValidateIgnore();
            }

            break;
        case TransformTreeActions.REMOVE_RECURSIVE:
            mapElemNode.setRecursiveExpanded(false);
            break;
        case TransformTreeActions.UNROLL_LOOP:
        case TransformTreeActions.SPLIT_LOOP:
            try {
                startCondValidateIgnore();
                doActionPaste(action);
            } finally {
                endCondValidateIgnore();
            }

            MapElemNode newMapElem = (MapElemNode) action.getSourceNode();
            // 1035 marks the new node unrolled and clears split. 1036 only sets split and leaves
            // the unrolled state as it was.
            if (actionEnum == TransformTreeActions.UNROLL_LOOP) {
                newMapElem.setUnrolled(true);
                newMapElem.setSplit(false);
            } else {
                newMapElem.setSplit(true);
            }

            newMapElem.postUnrollPaste();
            newMapElem.treeCellModified();
            break;
        case TransformTreeActions.UNROLL_LOOP_QUAL:
            Util.impossible("Not implemented - should not be hooked to UI");
        default:
            super.doAction(action);
            break;
        }
    }

    @Override
    public void undoAction(TreeAction action) {
        int actionEnum = action.getAction();
        MapElemNode mapElemNode = (MapElemNode) action.getTargetNode();
        switch (actionEnum) {
        case TransformTreeActions.REVERT_MAP_ELEM:
            mapElemNode = (MapElemNode) action.getTargetNode();
            mapElemNode.undoRevertToParent((ExprNode[]) action.getOldValue());
            // Now refresh the expression in the editor to show
            // the default
            if (getEditor() != null) {
                ((RuntimeEditor) getEditor()).refreshEditorSelectedNode(this);
            }
            break;
        case TransformTreeActions.EXPAND_RECURSIVE:
            // This removes all of the added action nodes
            mapElemNode.removeAllChildren();
            mapElemNode.setRecursiveExpanded(false);
            break;
        case TransformTreeActions.REMOVE_RECURSIVE:
            mapElemNode.setRecursiveExpanded(true);
            break;
        case TransformTreeActions.UNROLL_LOOP:
        case TransformTreeActions.SPLIT_LOOP:
            undoActionPaste(action);
            break;
        case TransformTreeActions.UNROLL_LOOP_QUAL:
            Util.impossible("Implement me");
            break;
        default:
            super.undoAction(action);
            break;
        }
    }

    /**
     * Copy everything from the elemNode into this map elem node.
     */
    public void setupFromElemNode(MapNode mapNode, RuntimeElemNode elemNode, ExecutionStatusInternal results,
            boolean input, boolean copyFromElem) {
        setMapNode(mapNode);
        // For a source that is not an ElemNode, no elem node is stored, but name and description
        // are still copied.
        if (elemNode instanceof ElemNode) {
            setElemNode((ElemNode) elemNode);
        }
        // A null name means the node is being set up for the first time. Input and name are set
        // once, and later calls keep them. modified is only called when something actually
        // changed.
        if (_name == null) {
            setInput(input);
            setName(elemNode.getNamespaceUri(), elemNode.getLocalName());
            modified(0);
        }

        if (!StringUtils.equals(getDescription(), elemNode.getDescription())) {
            setDescription(elemNode.getDescription());
            modified(0);
        }

        if (copyFromElem) {
            copyFromElemNode(elemNode, results);
        }
    }

    /**
     * Determine how this node iterates leveraging the configured iterator
     * functions on the path to it. Return the node that actually performs the
     * iteration. Note this does not actually need the iter functions to be
     * fully parsed (the function iter type and args).
     */
    protected Compatibility howIterates() throws DesignException {
        MapElemNode ancNode = findFirstAncestor(ElemNode.ITER_EXPR, 1);
        if (_log.isDebugEnabled()) {
            _log.debug("howIterates: ancNode: " + ancNode);
        }
        // This item is not an input (field) ...
        // (it is source or output), return the iterator it is in
        if (!isInput()) {
            // For a non-input node, the iteration comes from the enclosing iterator function. Null
            // is returned when that ancestor has no item 0 expression.
            if (ancNode.getExpr(ElemNode.ITER_EXPR) != null) {
                ExprNode iterExpr = ancNode.getExpr(ElemNode.ITER_EXPR);
                return ((IterNode) iterExpr.getFunc()).getHowIterates(iterExpr);
            }
            if (_log.isDebugEnabled()) {
                _log.debug("howIterates: ret: NULL ");
            }
            return null;
        }
        // This is an input (field), return the struct elem
        return ancNode;
    }

    /**
     * Find the first map elem, starting with this one and walking up its
     * ancestors, that allows an expression of the given type for the given
     * purpose.
     *
     * @throws DesignException
     *             if a map elem without a struct elem is found
     *
     */
    public MapElemNode findFirstAncestor(int itemType, int purpose) throws DesignException {
        if (_log.isDebugEnabled()) {
            _log.debug("findFirstAnc: " + this);
        }
        // Start with this elem - it might be the ancestor
        for (MapElemNode mapElemNode = this; mapElemNode != null; mapElemNode = (MapElemNode) mapElemNode
                .getParentBaseNode()) {

            // The check happens before isExprAllowed. A map elem on the path without a struct elem
            // throws, even if a valid match lies below it. Null means nothing up to the root
            // allows the expression.
            if (!mapElemNode.isStructElemExists()) {
                throw new DesignException(DesignException.INVALID_MAP_ELEM_FOUND, mapElemNode,
                        Messages.MapElemNode_InvalidMapElemFound);
            }
            if (mapElemNode.isExprAllowed(itemType, purpose)) {
                if (_log.isDebugEnabled()) {
                    _log.debug("findFirstAnc: found: " + mapElemNode);
                }
                return mapElemNode;
            }
        }
        return null;
    }

    /**
     * Get the input map elems referenced in the expressions of the ancestors
     * of this map element (and of their attributes if includeAncestorAttrs is
     * set), and in the expressions of this element and its descendants.
     *
     * @param list
     * @param exprInd
     * @param includeAncestorAttrs
     */
    public void getInputMapElems(LinkedHashSet<MapElemRef> list, int exprInd, boolean includeAncestorAttrs) {
        // The probe ref holds only this node as input elem. If an equal ref is already in the set,
        // the whole walk is skipped.
        if (list == null) {
            list = new LinkedHashSet<>();
        }
        MapElemRef lookMapElemRef = new MapElemRef();
        lookMapElemRef._inputElem = this;
        if (list.contains(lookMapElemRef)) {
            // Already processed, don't repeat
            return;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("getInputMapElems " + this);
        }

        // Insertion order is ancestors from the nearest parent up to the root, then this node,
        // then its descendants depth first. The LinkedHashSet keeps that order and drops
        // duplicates.
        for (MapElemNode parent = (MapElemNode) getParentBaseNode(); parent != null; parent = (MapElemNode) parent
                .getParentBaseNode()) {
            parent.getInputMapElemsWithExprs(list, exprInd);
            if (includeAncestorAttrs) {
                List attrs = RuntimeElemHelper.getAttributes(parent);
                int len = attrs.size();
                for (int i = 0; i < len; i++) {
                    MapElemNode attr = (MapElemNode) attrs.get(i);
                    attr.getInputMapElemsWithExprs(list, exprInd);
                }
            }
        }

        getInputMapElemsWithChildren(list, exprInd);
    }

    /**
     * Get the list of map element refs that are contained in the expressions
     * directly on this element, but not the children of this element. An
     * exprInd of -1 uses all of the expressions.
     */
    public void getInputMapElemsWithExprs(LinkedHashSet<MapElemRef> list, int exprInd) {
        if (_log.isDebugEnabled()) {
            _log.debug("getInputMapElemsWithExprs " + this);
        }

        ExprNode expr;
        if (exprInd == -1) {
            // An index of -1 scans all nine expression slots, 0 through 8.
            for (int i = 0; i <= 8; ++i) {
                expr = getExpr(i);
                if (expr != null) {
                    expr.getInputMapElems(list);
                }
            }
        } else {
            expr = getExpr(exprInd);
            if (expr != null) {
                expr.getInputMapElems(list);
            }
        }
    }

    /**
     * Get the map element refs in the expressions of this element and,
     * recursively, of all of its children.
     */
    protected void getInputMapElemsWithChildren(LinkedHashSet<MapElemRef> list, int exprInd) {
        if (_log.isDebugEnabled()) {
            _log.debug("getInputMapElemsWithChildren " + this);
        }

        getInputMapElemsWithExprs(list, exprInd);

        // The input elements have references from their children as
        // well
        MapElemNode child;
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            child = (MapElemNode) getReadOnlyChildAt(i);
            child.getInputMapElemsWithChildren(list, exprInd);
        }
    }

    /**
     * Find the expression that encloses the referenced node. This can be used
     * during parsing. Searches for appropriate iterator and aggregator
     * functions, returns null if none are found. Note that if asking for the
     * iteration expression (item type 0) and none is found at the root, a
     * default is created.
     *
     * @throws DesignException
     */
    public ExprNode findEnclosingExpr(int itemType) throws DesignException {

        // The loop variable jumps to the first allowing ancestor. The loop update then moves above
        // it, so an ancestor that allows the item but holds no expression is skipped and the
        // search continues from its parent.
        for (MapElemNode mapElemNode = this; mapElemNode != null; mapElemNode = (MapElemNode) mapElemNode
                .getParentBaseNode()) {
            mapElemNode = mapElemNode.findFirstAncestor(itemType, 1);
            if (mapElemNode != null && mapElemNode.getExpr(itemType) != null) {
                return mapElemNode.getExpr(itemType);
            }

            if (mapElemNode == null) {
                return null;
            }

            if (mapElemNode.isRoot()) {
                // If no expression is found on the root, default the
                // iteration expression
                if (itemType == ElemNode.ITER_EXPR) {
                    _log.debug("findEnclosingExpr - expr not found at root: " + itemType);
                    // This can still return null when the map has no input map elem, because
                    // createRootDefaultIter then does nothing.
                    mapElemNode.createRootDefaultIter();
                    return mapElemNode.getExpr(itemType);
                }
                // Only item type 0 gets a default at the root. Any other type missing there is
                // treated as impossible.
                Util.impossible("Root expr not found: " + itemType);
            }
        }

        return null;
    }

    /**
     * Check the specified compatible object to see if it iterates the same
     * way as an object used in the current path.
     *
     * @param candIterMapElem
     * @throws DesignException
     */
    public int checkIterCompat(MapElemNode candIterMapElem) throws DesignException {
        // Uses change type 1, which only offers the loop change question and never the aggregate
        // concat one.
        return checkIterCompat(candIterMapElem, ASK_CHANGE_LOOP);
    }

    /**
     * See if candIterMapElem is compatible.
     */
    public int checkIterCompat(Compatibility candIterMapElem, int changeType) throws DesignException {
        // This check is only done at top level parsing
        TransformMainNode tm = (TransformMainNode) getMainNode();
        // Outside parsing state 4 no check is made and 0 is returned. Callers must not read 0 as
        // compatible, since compatible paths return 1.
        if (!tm.isInParsingState(4)) {
            return COMPAT_UNCHECKED;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("checkIterCompat: " + this);
        }

        checkChoiceCompat(candIterMapElem, changeType);

        // Find the objects that iterate in this path, these include
        // iterator functions and elements that inherit
        // iteration
        Compatibility thisHowIterates = howIterates();

        Compatibility candHowIterates;
        if (candIterMapElem instanceof MapElemNode) {
            candHowIterates = ((MapElemNode) candIterMapElem).howIterates();
        } else {
            candHowIterates = candIterMapElem;
        }

        if (_log.isDebugEnabled()) {
            _log.debug("checkIterCompat:  cand: " + candIterMapElem + " thisHowIter: "
                    + (thisHowIterates == null ? "null" : thisHowIterates.toCompatString()) + " candHowIter: "
                    + (candHowIterates == null ? "null" : candHowIterates.toCompatString()));
        }

        // With no iteration of its own, the node walks up to the nearest ancestor that iterates.
        // On the way, an empty root gets a default loop. Only a non-root match is checked further;
        // reaching the root returns 1, with 0x20 added when the root loop was just generated.
        if (thisHowIterates == null) {
            // This node has no iteration, walk up the parents to see if
            // one of them has an iteration to verify candidates against.
            MapElemNode anc = this;
            boolean rootLoopGenerated = false;
            while (true) {
                if (anc.isRoot() && anc.getExpr(ElemNode.ITER_EXPR) == null) {
                    anc.createRootDefaultIter();
                    rootLoopGenerated = true;
                }

                ExprNode iterExpr = anc.getExpr(ElemNode.ITER_EXPR);
                Compatibility ancHowIterates;
                if (iterExpr != null) {
                    if ((ancHowIterates = ((IterNode) iterExpr.getFunc()).getHowIterates(iterExpr)) != null) {
                        break;
                    }
                }
                if (anc.isRoot()) {
                    break;
                }
                anc = (MapElemNode) anc.getParentBaseNode();
            }
            if (!anc.isRoot()) {
                // Passing candHowIterates rather than the candidate node makes the ancestor
                // compare against the already resolved iteration. Change type 0 means no question
                // is asked there: the ancestor returns 2 where a change would be possible, instead
                // of prompting.
                return anc.checkIterCompat(candHowIterates, NO_CHANGE);
            }
            int result = COMPAT_OK;
            if (rootLoopGenerated) {
                result |= ROOT_LOOP_GENERATED;
            }
            return result;
        }

        if (candHowIterates == null) {
            _log.debug("checkIterCompat: NULL candHowIterates - returning ok)");
            return COMPAT_OK;
        }
        if (candHowIterates.isCompatAncestorOf(thisHowIterates, ElemNode.ITER_EXPR)) {
            // Configuration is compatible, do nothing
            return COMPAT_OK;
        }

        boolean[] results;
        String message = NLS.bind(Messages.MapElemNode_LoopCompatible, new Object[]{getIdentifyingPath(),
                thisHowIterates.toCompatString(), candHowIterates.toCompatString()});
        // Bit 2 of changeType allows the aggregate concat question and bit 1 allows the loop
        // change question. Change type 0 allows neither, so an incompatible pair returns 2 or
        // falls through without a prompt.
        boolean askUseAgConcat = (changeType & ASK_USE_AG_CONCAT) > 0;
        boolean askChangeLoop = (changeType & ASK_CHANGE_LOOP) > 0;

        // If both questions are asked, we don't need to ask the use agg concat
        // question
        boolean asked = false;
        // This is the reverse of the earlier test. The current iteration contains the candidate's,
        // so removing the current loop could make them compatible.
        if (thisHowIterates.isCompatAncestorOf(candHowIterates, ElemNode.ITER_EXPR)) {
            if (_log.isDebugEnabled()) {
                _log.debug("checkIterCompat: could change");
            }
            if (changeType == NO_CHANGE) {
                return COMPAT_NOK;
            }

            results = askChange(askChangeLoop, askUseAgConcat, message);
            asked = (askUseAgConcat || askChangeLoop);

            if (results[0]) {
                // Take out this iterator
                MapElemNode thisIterAnc = findFirstAncestor(ElemNode.ITER_EXPR, 1);

                if (_log.isDebugEnabled()) {
                    _log.debug("checkIterCompat: CHANGING: removing ITER from: " + thisHowIterates);
                }

                int compatResult = 6;
                if (thisIterAnc.isRoot()) {
                    compatResult |= ROOT_LOOP_ERASED;
                }

                // Clearing item 0 removes the iteration from the nearest ancestor that takes one.
                // 6 is returned, with 0x10 added when that ancestor is the root.
                thisIterAnc.setExpr(ElemNode.ITER_EXPR, null);
                return compatResult;
            }
            if (results[1]) {
                if (_log.isDebugEnabled()) {
                    _log.debug("checkIterCompat: CHANGING: generate AgConcat on " + this);
                }
                return 10;
            }
        }

        // Reached when the loop could not be changed or the answer was no. If only the loop
        // question was asked, the concat question is not repeated here.
        if (!asked && askUseAgConcat) {
            // The loop can not be changed, but we can still ask the
            // question about agg concat
            asked = true;
            results = askChange(false, true, message);
            if (results[1]) {
                return 10;
            }
        }

        if (_log.isDebugEnabled()) {
            _log.debug("checkIterCompat: INCOMPATABLE: " + message);
        }

        // If a question was already asked and turned down, 66 is returned without a second dialog.
        // Otherwise a yes/no dialog picks 66 for yes and 2 for no. In batch test mode an
        // incompatible result always ends in DesignException 101.
        if (asked && !Environment.isBatchTestMode()) {
            return 66;
        }
        if (!Environment.isBatchTestMode()) {
            String title = Messages.MapElemNode_UnableToGenerateLoopChange;
            String choiceMessage = message + Messages.MapElemNode_CancelGenerateLoopChange;
            boolean rep = getRuntime().showQuestion(title, choiceMessage);
            return rep ? 66 : 2;
        }

        throw new DesignException(DesignException.INCOMPATIBLE_ITERATION, null, message);
    }

    /**
     * Ask the user whether to change the loop and/or generate an aggregate
     * concat, depending on which choices are allowed.
     *
     * Places true in the results that is being chosen.
     */
    private boolean[] askChange(boolean askChangeLoop, boolean askUseAgConcat, String message) {
        // Index 0 means change the loop and index 1 means generate an aggregate concat. Both stay
        // false when neither question is allowed or the user declines.
        boolean[] results = new boolean[2];
        if (askChangeLoop && !askUseAgConcat) {
            String askMessage = message + Messages.MapElemNode_LoopChange;

            // The composed message is recorded even when a dialog is shown, so batch tests can
            // inspect the last question.
            _testAskMessage = askMessage;
            if (_log.isDebugEnabled()) {
                _log.debug("checkIterCompat: asking change: " + askMessage);
            }
            if (!Environment.isBatchTestMode()) {
                boolean result = getRuntime().showQuestion(Messages.MapElemNode_ChangeLoopSpec, askMessage);

                if (result) {
                    results[0] = true;
                }
            } else {
                results[0] = _testAskDoChange;
            }
        } else if (askUseAgConcat && !askChangeLoop) {
            String askMessage = message + NLS.bind(Messages.MapElemNode_GenerateAgConcatQuestion,
                    new Object[]{this});

            _testAskMessage = askMessage;
            if (_log.isDebugEnabled()) {
                _log.debug("checkIterCompat: asking change: " + askMessage);
            }
            if (!Environment.isBatchTestMode()) {
                boolean result = getRuntime().showQuestion(Messages.MapElemNode_GenerateAgConcatTitle, askMessage);

                if (result) {
                    results[1] = true;
                }
            } else {
                results[1] = _testAskGenAgConcat;
            }
        } else if (askChangeLoop && askUseAgConcat) {
            String askMessage = message + Messages.MapElemNode_WhatDoYouWantToDo;

            _testAskMessage = askMessage;
            if (_log.isDebugEnabled()) {
                _log.debug("checkIterCompat: asking change: " + askMessage);
            }
            if (!Environment.isBatchTestMode()) {
                int choice = _iterCompatChoice;
                String title = Messages.MapElemNode_Title;

                String[] choices = new String[2];
                choices[0] = Messages.MapElemNode_LoopChangeChoice;
                choices[1] = NLS.bind(Messages.MapElemNode_GenerateAgConcatChoice, new Object[]{this});
                // The choice remembered from the last dialog, shared by all instances, is the
                // initial selection when it is 0 or 1. Otherwise the first choice is preselected.
                // The new answer is stored below for the next dialog.
                int initialChoice = (choice >= 0 && choice <= 1) ? choice : 0;

                choice = getRuntime().showQuestion(title, askMessage, choices, initialChoice);

                _iterCompatChoice = choice;

                if (choice == ERASE_LOOP_EXPR) {
                    results[0] = true;
                } else if (choice == GENERATE_AG_CONCAT) {
                    results[1] = true;
                }

            } else {
                // In batch mode both flags can be true at once. The caller tests the loop change
                // first, so it wins.
                results[0] = _testAskDoChange;
                results[1] = _testAskGenAgConcat;
            }
        }
        return results;
    }

    /**
     * For aggregate concat, computes the deepest ancestor of the candidate
     * loop.
     */
    private ExprHolderNode getDeepestCompatibleNodeForAgConcat(ExprNode thisLoopExpr, MapElemNode candLoopElemNode) {
        ExprHolderNode compatMapElemNode = null;

        ExprNode loopExpr = thisLoopExpr;
        boolean compatible = true;
        // The walk follows nested iterator contexts while each referenced elem is an ancestor of
        // the candidate loop. The result is the last one that matched, or null if the first
        // already fails.
        while (compatible && loopExpr != null) {
            compatible = false;
            IterNode iterNode = (IterNode) loopExpr.getFunc();
            ExprRefCommonNode mapElemRef = iterNode.getElemRef(loopExpr, null);
            if (mapElemRef != null) {
                ExprHolderNode mapElemNode = mapElemRef.getReferencedNode();
                if (mapElemNode.isAncestorOf(candLoopElemNode)) {
                    compatMapElemNode = mapElemNode;
                    compatible = true;
                }
            }
            // The child is also part of an iterator, see if it is
            // compatible
            if (compatible) {
                loopExpr = iterNode.findIterContextExpr(loopExpr, null, IterContextNestedNode.class);
                if (loopExpr != null) {
                    loopExpr = (ExprNode) loopExpr.getArgValue(0, null);
                }
            }
        }
        return compatMapElemNode;
    }

    /**
     * Creates a default loop for the root from the map's input map elem, if
     * there is one.
     */
    public void createRootDefaultIter() {
        // Without an input map elem the root is left without a loop.
        if (getMapNode().getInputMapElem() == null) {
            return;
        }

        generateDefaultExpr(getMapNode().getInputMapElem(), 0, true, null);
    }

    /**
     * Create a default value. outputElem - the output element that is a
     * candidate to have the default filled in. causingExpr - if the default is
     * being caused by the expression in causingExpr, this will be that
     * expression - used to determine the default if side effects are
     * involved - this may be null
     */
    private String createDefaultExpr(boolean thisVisible, int index, MapElemNode outputElem, ExprNode causingExpr)
    {
	String funcName;

	MapElemNode thisMapElem = this;

	// The visibility passed in belongs to the target (appearsInDocument). When it is not visible,
	// only slot 2 is affected; every other index still gets a default.
	if (!thisVisible && (index == ElemNode.EMIT_EXPR)) {
	    // A non-visible set group can only default to the presence of
	    // its first required child
	    if (!isVisible() && (getGroupType() == ElemNode.GROUP_SEQUENCE) && (getReadOnlyChildCount() > 0)) {
		// The first child with a minimum occurrence above zero decides the result. If there is
		// none, the method falls through and returns null.
		Iterator cs = thisMapElem.children();
		while (cs.hasNext()) {
		    MapElemNode cc = (MapElemNode) cs.next();
		    if (cc.getOccurMinTimes() > 0) {
			return "IsPresent(" + cc.toString() + ")";
		    }
		}
	    }
	    _log.debug("Skipping default because non-visible");
	    return null;
	}

	if (index == ElemNode.ITER_EXPR) {
	    if (isInput()) {
		funcName = "SimpleLoop";
	    }
	    else {
		// See if we are an ancestor of the outputs expr - this will
		// make an infinite recursive chain of ancestors
		if (thisMapElem.isAncestorOf(outputElem)) {
		    return null;
		}
		// A causing expression with side effects needs a reference
		// instead of a copy
		if ((causingExpr != null) && causingExpr.isHasSideEffects()) {
		    funcName = "LoopReference";
		}
		else {
		    funcName = "LoopCopy";
		}
	    }
	    return funcName + "(" + thisMapElem.toString() + ")";
	}
	if (index == ElemNode.EMIT_EXPR) {
	    boolean specialTypeChecking = false;
	    RuntimeElemNode inputParent = (RuntimeElemNode) getParentBaseNode();
	    // In a choice, for each option, we create a default that
	    // does an xsi:type selection. Note the Runtime stuff is being used,
	    // but it applies to the map process
	    if (inputParent.getGroupType() == ElemNode.GROUP_CHOICE) {
		specialTypeChecking = true;
		// Check all sibs to make sure they are for the xsi:type
		int len = inputParent.getChildCount();
		for (int i = 0; i < len; i++) {
		    RuntimeElemNode child = (RuntimeElemNode) inputParent.getChildAt(i);
		    if (!child.getName().startsWith(getName())) {
			specialTypeChecking = false;
			break;
		    }
		}
	    }

	    if (specialTypeChecking) {
		// Find the the xsi:type value and create the resolve, etc,
		// function for it
		RuntimeElemNode attr = null;
		// Make sure we are expanded
		uiExpand(null, 0);
		// Expand the first child
		if (getChildCount() > 0) {
		    getChildAt(0).uiExpand(null, 0);
		}
		// Without an xsi:type attribute, or without an inherited struct elem to name the type,
		// the code falls through to the ordinary presence test below.
		attr = RuntimeElemHelper.getAttribute(this, "xsi:type");
		if (attr != null) {
		    String prefix = null;
		    NamespaceNode nsNode = null;
		    ElemNode inheritedElem = null;
		    if (getElemNode() != null) {
			inheritedElem = (ElemNode) getElemNode().getInheritedExprHolder();
		    } 
		    if (inheritedElem != null) {
			nsNode = inheritedElem.getNamespaceNode();
			if (nsNode == null) {
			    String uri = inheritedElem.getNamespaceUri();
			    if (uri != null) {
				nsNode =
				    inheritedElem.getStructNode().getNsHolderDelegate(inheritedElem).findNamespaceByUri(uri,
					 inheritedElem.getStructNode().getXmlRepRuntime(inheritedElem));
			    }
			}
			if (nsNode != null) {
			    prefix = nsNode.getPrefix();
			}
			// For prefix "p" and struct name "T" the constant value is "p:T". With no prefix it
			// is ":T".
			String exprText = "Equal(" + // Equal
				"XPathFunction(" + //  XPathFunction
				"[functionName=\"fn:resolve-QName(%a0, %a0/..)\"], " +
				attr.toString() +   // the resolve function
				"), " + // end XPathFunc
				"Constant([dataType=\"4\", value=\"" + // the constant
	      (prefix != null ? prefix + ":" : ":") + inheritedElem.getStructNode().getName() +
				"\"]))"; // end constant
			return exprText;
		    }
		}
	    }

	    // If the output is an ancestor of us, then we can't
	    // create any scalar default because the output isn't
	    // created yet. The only output defaults we can make in
	    // this case are iterators (handled above).
	    if (!outputElem.isInput() && thisMapElem.isAncestorOf(outputElem)) {
		return null;
	    }
	    // A nullable source feeding a non-nullable output tests for a non-null value, not just for
	    // presence.
	    if (thisMapElem.isNullable() && !outputElem.isNullable()) {
		return "Not(IsNull(" + thisMapElem.toString() + "))";
	    }
	    return "IsPresent(" + thisMapElem.toString() + ")";
	}
	if (index == ElemNode.NULL_EXPR) {
	    return "IsNull(" + thisMapElem.toString() + ")";
	}
	// Any other index gets no default.
	return null;
    }

    /**
     * Create a reference to a loop (for fixup)
     */
    public static String createDefaultRefIterExpr(MapElemNode exprMapElem)
    {
	String funcName;
	// An input that already has a slot 0 expression is copied; one without it gets a simple loop.
	if (exprMapElem.isInput()) {
	    if (exprMapElem.getExpr(ElemNode.ITER_EXPR) != null) {
		funcName = "LoopCopy";
	    }
	    else {
		funcName = "SimpleLoop";
	    }
	}
	else {
	    // For output, always use Copy
	    funcName = "LoopCopy";
	}
 
	return funcName + "(" + exprMapElem.toString() + ")";
    }

    /**
     * Get the expression that caused the change from the first transform
     * action of the compound action, if there is one
     */
    private ExprNode getCausingExpr(TreeActionComposite cAction)
    {
	if (cAction == null) {
	    return null;
	}
	// Only the first TransformTreeAction is looked at. If its new node is not an ExprNode, the
	// result is null even when later edits hold one.
	List edits = cAction.getEdits();
	int len = edits.size();
	for (int i = 0; i < len; i++) {
	    if (edits.get(i) instanceof TransformTreeAction) {
		TransformTreeAction action = (TransformTreeAction) edits.get(i);
		if (action.getNewNode() instanceof ExprNode) {
		    return (ExprNode) action.getNewNode();
		}
		return null;
	    }
	}
	return null;
    }

    /**
     * Generate an appropriate default expression for this mapElem. The source
     * is exprType of the defaultSourceMapElem
     * 
     * @return the default expr
     */
    public ExprNode generateDefaultExpr(MapElemNode defaultSourceMapElem, int exprType, boolean autoAdded,
	    TreeActionComposite cAction)
    {

	// Clears bits 0x1000 and 0x2000 to get the slot index. For example 4098 (0x1002) and 8194
	// (0x2002) both give index 2. The full exprType, bits included, still goes to isExprAllowed.
	int exprIndex = exprType & ~0x3000;

	if (_log.isDebugEnabled()) {
	    _log.debug("generateDefaultExpr: " + this + " exprType: " + exprIndex + " default source: " +
		    defaultSourceMapElem);
	}

	String defaultExpr = null;

	// A default is created when the source allows it, or for
	// iterators when the source is an output
	if (defaultSourceMapElem.isExprAllowed(exprType, 2) ||
		!defaultSourceMapElem.isInput() && (exprIndex == ElemNode.ITER_EXPR)) {

	    if (_log.isDebugEnabled()) {
		_log.debug("generateDefaultExpr: " + this + " generating default expr");
	    }
	    // This target is passed as the output elem, and its own visibility is passed as
	    // thisVisible.
	    defaultExpr =
		    defaultSourceMapElem.createDefaultExpr(appearsInDocument(), exprIndex, this, getCausingExpr(cAction));
	}

	if (defaultExpr == null) {
	    if (_log.isDebugEnabled()) {
		_log.debug("generateDefaultExpr: " + this + " no default expr found or created");
	    }
	    return null;
	}

	return setDefaultExprText(exprIndex, defaultExpr, autoAdded, cAction);
    }

    /**
     * Set the default expression text for this expression of this map elem.
     * If cAction is passed, the edit action is added to it and performed on
     * this map elem. Otherwise the default is set locally with no undo.
     */
    private ExprNode setDefaultExprText(int exprType, String defaultExpr, boolean autoAdded, TreeActionComposite cAction)
    {
	if (_log.isDebugEnabled()) {
	    _log.debug("setupDefaultExprText: " + this + " default expr: " + defaultExpr);
	}

	try {
	    if (cAction != null) {
		// With a cAction, the parsed expression is installed through a recorded type 4 action so
		// it can be undone.
		ExprNode newExpr = ExprParser.parseIntoExprHolder(getMainNode(), this, exprType, defaultExpr, cAction);

		TreeAction action = new TransformTreeAction(defaultExpr, TreeAction.PASTE, null, getEditor());
		cAction.add(action);
		action.setSourceTreeNumber(exprType);
		action.setSourceNode(newExpr);
		action.setTargetNode(this);
		action.doAction();

		return newExpr;
	    }

	    // Without a cAction the text is set directly with no undo. The autoAdded flag is only
	    // applied on this path.
	    setExprText(exprType, defaultExpr);
	    ExprNode exprNode = getExpr(exprType);
	    if (exprNode != null) {
		exprNode.setAutoAdded(autoAdded);
		exprNode.modified(0);
	    }
	    return exprNode;
	}
	catch (ExprParseException ex) {
	    // A parse failure is routed to Util.impossible. If that returns, the method returns null.
	    Util.impossible("Invalid default expr for: " + this + ": " + defaultExpr, ex);
	}
	return null;

    }

    /**
     * Records which slot of which node received a default, so that restoreInputDefaults can clear
     * exactly those. equals is not overridden, so a Set keeps every note separately by identity.
     */
    protected class ExprNote
    {
	MapElemNode _node;
	int _exprIndex;

	ExprNote(MapElemNode node, int exprIndex)
	{
	    _node = node;
	    _exprIndex = exprIndex;
	}

	@Override
	public String toString()
	{
	    return _node.toString() + " expr: " + _exprIndex;
	}
    }

    /**
     * For inputs, initialize the default expressions. Since this will force
     * loops to be created before outputs exist, expression parenting won't be
     * correct on some places
     */
    public void initializeInputDefaults(Set exprNotes)
    {
	if (_log.isDebugEnabled()) {
	    _log.debug("initializeInputDefaults: " + this);
	}
	// No defaults are created for outputs here
	if (!isInput()) {
	    return;
	}
	if (isStructElemExists()) {
	    // Slots 0 through 7 inclusive are visited, and only empty ones are filled.
	    for (int i = 0; i <= 7; i++) {
		if (getExpr(i) == null) {
		    // The node is its own default source, and no cAction is passed, so there is no undo.
		    // restoreInputDefaults reverses these changes using the notes.
		    ExprNode exprNode = generateDefaultExpr(this, i, true, null);
		    if (exprNode != null) {
			// Note the newly created expressions
			ExprNote exprNote = new ExprNote(this, i);
			exprNotes.add(exprNote);
			// Fix the maps if needed
			if ((exprNode != null) && (i == 0)) {
			    ((MapElemNode) exprNode.getEnclosingNode()).fixupDefaultIterExpr(exprNode, null);
			}
		    }
		}
	    }
	}
    }

    /**
     * Restore input defaults - undo them
     */
    public static void restoreInputDefaults(Set exprNotes)
    {
	Iterator it = exprNotes.iterator();
	while (it.hasNext()) {
	    ExprNote exprNote = (ExprNote) it.next();
	    // The slot is cleared whatever it holds by then.
	    exprNote._node.setExpr(exprNote._exprIndex, null);
	}

    }

    /**
     * Fix up the default iterator expression placement. The inputs that lie
     * between the input of the given iterator expression and the input of the
     * enclosing ancestor iterator get nested contexts added.
     * 
     * When cAction is given, the added actions are recorded in it.
     */
    protected void fixupDefaultIterExpr(ExprNode exprNode, TreeActionComposite cAction)
    {

	if (_log.isDebugEnabled()) {
	    _log.debug("fixupDefaultIterExpr: " + exprNode);
	}

	// Assumes the slot 0 expression's function is an iterator.
	IterNode iterNode = (IterNode) exprNode.getFunc();

	if (!(iterNode instanceof IterSeqNode)) {
	    // If the main is not a seq node, there aren't any iterative contexts
	    // inside and no need to do any fixups
	    return;
	}

	// Step 1 - get the MapElem for the expression that is being moved

	MapElemNode startInputMapElem = iterNode.getCompatMapElem(exprNode);
	MapElemNode targetInputMapElem = null;
	MapElemNode ancMapElem = null;

	// Step 2 - get the MapElem for the input iterator expr that our input
	// expr is going to be brought up to
	MapElemNode parentMapElem = (MapElemNode) getParentBaseNode();
	boolean rootLoopExprRegen = isRootLoopExprRegeneration(this, cAction);

	// A root with no parent, during root loop regeneration, is brought up to the input root.
	if ((parentMapElem == null) && rootLoopExprRegen) {
	    // There are no parents above for the target, so we go
	    // all the way to the input root
	    targetInputMapElem = (MapElemNode) startInputMapElem.getRoot();
	}
	else {
	    if (parentMapElem != null) {
		ancMapElem = parentMapElem.findFirstAncestor(ElemNode.ITER_EXPR, 2);
	    }

	    if (ancMapElem == null) {
		return;
	    }

	    ExprNode ancIterExpr = ancMapElem.getExpr(ElemNode.ITER_EXPR);
	    if (ancIterExpr == null) {
		return;
	    }

	    IterNode ancIter = (IterNode) ancIterExpr.getFunc();

	    targetInputMapElem = ancIter.getCompatMapElem(ancIterExpr);
	    if (targetInputMapElem == null) {
		return;
	    }
	}

	// Step 3 - start with the starting input and walk backwards until we
	// reach the target input

	// We skip the starting iterator
	MapElemNode lookInputMapElem = (MapElemNode) startInputMapElem.getParentBaseNode();

	if (lookInputMapElem == null) {
	    return;
	}

	// The walk starts at the nearest qualifying ancestor above the starting input, so the starting
	// iterator itself is never wrapped.
	lookInputMapElem = lookInputMapElem.findFirstAncestor(ElemNode.ITER_EXPR, 2);

	// Step 4 - visit each and create the correct type of expression
	// reference

	List<MapElemNode> mapElemsToAdd = new ArrayList<MapElemNode>();

	// When the root loop expression is being regenerated, the target check is ignored and every
	// qualifying ancestor up to the top is collected.
	while ((lookInputMapElem != null) && ((targetInputMapElem != lookInputMapElem) || rootLoopExprRegen)) {
	    mapElemsToAdd.add(lookInputMapElem);

	    // Find any ancestors of these which is where the loop expressions
	    // will occur
	    lookInputMapElem = (MapElemNode) lookInputMapElem.getParentBaseNode();

	    if (lookInputMapElem != null) {
		lookInputMapElem = lookInputMapElem.findFirstAncestor(ElemNode.ITER_EXPR, 2);
	    }
	}

	if (mapElemsToAdd.size() == 0) {
	    return;
	}

	// Swap the last one for the top one in the argument so that we use
	// it with this expression
	MapElemNode topMapElem = mapElemsToAdd.remove(mapElemsToAdd.size() - 1);

	ExprNode exprArg = iterNode.getInputMapElemArg(exprNode, null);

	ExprMapElemRefNode inMapElemExpr = (ExprMapElemRefNode) exprArg.getArgValue(0, null);

	mapElemsToAdd.add(0, (MapElemNode) inMapElemExpr.getReferencedNode());

	// The reference is deleted and pasted back rather than edited in place, so that with a cAction
	// both steps are recorded and can be undone.
	inMapElemExpr.uiDelete(cAction);
	inMapElemExpr.setReferencedNode(topMapElem);

	exprArg.uiPaste(inMapElemExpr, -1, 2, cAction);

	for (int i = mapElemsToAdd.size() - 1; i >= 0; i--) {
	    MapElemNode mapElemToAdd = mapElemsToAdd.get(i);

	    String textExpr = mapElemToAdd.createDefaultExpr(mapElemToAdd.isVisible(), ElemNode.ITER_EXPR, this,
		    getCausingExpr(cAction));
	    textExpr = "NestedContext(" + textExpr + ")";

	    if (_log.isDebugEnabled()) {
		_log.debug("fixupDefaultIterExpr: creating nested iter for: " + mapElemToAdd + " expr: " + textExpr);
	    }

	    ExprNode currentExprContextsArg = iterNode.getContextsArg(exprNode, null);
	    ExprNode newExpr = null;
	    try {
		newExpr = ExprParser.parseIntoExpr(getMainNode(), currentExprContextsArg, textExpr, cAction);
	    }
	    catch (ExprParseException e) {
		Util.impossible(e);
	    }

	    TreeAction action = new TransformTreeAction(textExpr, TreeAction.PASTE, null, getEditor());

	    // Record this for an undo if there is a compound action,
	    // otherwise it is just done
	    if (cAction != null) {
		cAction.add(action);
	    }

	    action.setSourceTreeNumber(0);
	    action.setSourceNode(newExpr);
	    action.setTargetNode(currentExprContextsArg);
	    action.doAction();

	    // Step the expr down one level, into the new nested context,
	    // so the subsequent loop will work
	    exprNode = (ExprNode) newExpr.getArgValue(0, null);
	    iterNode = (IterNode) exprNode.getFunc();

	}
    }

    /**
     * Whether node is a root and one of the edits in cAction requests
     * regeneration of the root loop expression.
     */
    private boolean isRootLoopExprRegeneration(MapElemNode node, TreeActionComposite cAction)
    {

	if (!node.isRoot() || (cAction == null)) {
	    return false;
	}

	List edits = cAction.getEdits();
	Iterator editsIter = edits.iterator();
	while (editsIter.hasNext()) {
	    Object object = editsIter.next();
	    if (object instanceof TreeAction) {
		TreeAction action = (TreeAction) object;
		int transferAction = action.getTransferAction();
		// Any edit with bit 0x200 set in its transfer action triggers regeneration.
		if ((transferAction & 0x200) > 0) {
		    return true;
		}

	    }
	}

	return false;
    }

    /**
     * Compute the default value. exprType - the expression type, plus "options"
     * defaultSourceMapElem - points to the map elem from which the defaults for
     * this map elem should be taken. If this value is null, we've run out of
     * ancestry and no default will be created. iterFixupList - fixups
     * required for the nested context iterator
     */

    protected void computeDefaultExpr(int exprType, MapElemNode defaultSourceMapElem, TreeActionComposite cAction,
	    List iterFixupList)
	    throws DesignException
    {
	// Same masking as in generateDefaultExpr; exprIndex picks the slot, and exprType keeps the
	// option bits for the allowance checks.
	int exprIndex = exprType & ~0x3000;

	if (_log.isDebugEnabled()) {
	    _log.debug("computeDefaultExpr: " + this + " " + getExprNames()[exprIndex] + " default source: " +
		    defaultSourceMapElem + " current expr: " + getExpr(exprIndex));
	}

	boolean usedDefaultSource = false;

	boolean rootLoopExprRegen = isRootLoopExprRegeneration(this, cAction);

	// If an expression already exists and mode 1 allows it, the method returns at once. Otherwise
	// the existing expression counts as having consumed this default source, so the search moves
	// up.
	if ((getExpr(exprIndex) != null) && !rootLoopExprRegen) {
	    if (isExprAllowed(exprType, 1)) {
		// We already have an expression - don't need to compute a default
		if (_log.isDebugEnabled()) {
		    _log.debug("computeDefaultExpr: skipping - already has expr");
		}
		return;
	    }
	    else {
		// The existing expression still counts as having used the
		// default source
		usedDefaultSource = true;
	    }
	}

	if (!checkForStop(exprIndex, defaultSourceMapElem, this)) {
	    return;
	}

	if (isExprAllowed(exprType, 1)) {
	    // Take the expression of an input default source if it has one
	    if (defaultSourceMapElem.isInput() && (defaultSourceMapElem.getExpr(exprIndex) != null)) {
		String exprText = defaultSourceMapElem.getExprText(exprIndex);

		if (_log.isDebugEnabled()) {
		    _log.debug("computeDefaultExpr: " + this + " set from input default source: " + exprText);
		}

		setDefaultExprText(exprIndex, exprText, false, cAction);
		usedDefaultSource = true;
	    }

	    // On root loop regeneration the default is generated again even though an expression is
	    // already set.
	    if ((getExpr(exprIndex) == null) ||
		    // If we are a root and the root loop expression is being
		    // regenerated, we must also re-create it
		    rootLoopExprRegen) {
		usedDefaultSource = true;

		ExprNode exprNode;

		if (((exprNode = generateDefaultExpr(defaultSourceMapElem, exprType, false, cAction)) != null) &&
			(exprIndex == ElemNode.ITER_EXPR)) {
		    // Only slot 0 results are collected, and they are fixed up later by the caller. The
		    // list must therefore be non-null whenever the index is 0.
		    iterFixupList.add(exprNode);
		}
	    }
	}

	// Find the next default source which has an expression
	while (defaultSourceMapElem != null) {
	    if (usedDefaultSource) {

		defaultSourceMapElem = (MapElemNode) defaultSourceMapElem.getParentBaseNode();
		if (defaultSourceMapElem == null) {
		    return;
		}
		defaultSourceMapElem =
			defaultSourceMapElem.findFirstAncestor(exprType, 3);

		if (_log.isDebugEnabled()) {
		    _log.debug("computeDefaultExpr: advanced to default source " + defaultSourceMapElem);
		}
	    }

	    // Finished up the chain, didn't find a default
	    if (defaultSourceMapElem == null) {
		return;
	    }

	    if ((defaultSourceMapElem.getExpr(exprIndex) != null) ||
		    defaultSourceMapElem.isExprAllowed(exprType, 2)) {
		break;
	    }

	    // Used a default source, but didn't find a default value and can't
	    // make one
	    usedDefaultSource = true;

	}

	// Retry if this node is required to have an expression
	if (isExprAllowed(exprType, 4) && (getExpr(exprIndex) == null)) {

	    // A required slot whose source chain is exhausted cannot be filled.
	    if (defaultSourceMapElem == null) {
		Util.impossible("Can't satisfy required default expr");
	    }
	    if (_log.isDebugEnabled()) {
		_log.debug("computeDefaultExpr: retrying target " + this);
	    }
	    // The retry starts from the source found by the walk above, not from the original one.
	    computeDefaultExpr(exprType, defaultSourceMapElem, cAction, iterFixupList);
	}

	// The same source, possibly advanced, is then offered to the nearest qualifying ancestor
	// target.
	if (!isRoot()) {
	    MapElemNode ancMapElem = ((MapElemNode) getParentBaseNode()).findFirstAncestor(exprType, 2);

	    if (ancMapElem != null) {
		if (_log.isDebugEnabled()) {
		    _log.debug("computeDefaultExpr: advanced target " + ancMapElem);
		}
		// Check stop is made with our actual parent

		if (!ancMapElem.checkForStop(exprIndex, defaultSourceMapElem, (MapElemNode) getParentBaseNode())) {
		    return;
		}
		ancMapElem.computeDefaultExpr(exprType, defaultSourceMapElem, cAction, iterFixupList);
	    }
	}
    }

    /**
     * Check whether the default computation must stop because of the
     * iterator expression enclosing startSearchNode.
     * 
     * @return false if no default is to be created
     */
    protected boolean checkForStop(int exprIndex, MapElemNode defaultSourceMapElem, MapElemNode startSearchNode)
    {
	// The nearest iterator expression enclosing the search start decides the stop. One without a
	// func (a bare element reference) stops nothing.
	ExprNode iterExpr = startSearchNode.findEnclosingExpr(ElemNode.ITER_EXPR);

	if (iterExpr != null && iterExpr.getFunc() != null) {
	    IterNode iterFunc = (IterNode) iterExpr.getFunc();
	    MapElemNode inputIter = iterFunc.getCompatMapElem(iterExpr);

	    MapElemNode iterEnclosing = (MapElemNode) iterExpr.getEnclosingNode();

	    // Can't do non-iterator exprs above the same level as an input
	    // iterator that has the input as an ancestor
	    if ((exprIndex != ElemNode.ITER_EXPR) && !iterEnclosing.isRoot() && isAncestorOf(iterEnclosing.getParentBaseNode()) &&
	    	(inputIter != null) && !defaultSourceMapElem.isRoot() &&
	    	inputIter.isAncestorOf(defaultSourceMapElem.getParentBaseNode())) {
	    		if (_log.isDebugEnabled()) {
	    			_log.debug("checkForStop: bailing - don't create expr above " +
	    					inputIter + " at: " +
	    					iterExpr.getEnclosingNode());
	    		}
	    		return false;
	    	}

	    // Can't use the input iterator to create its own default
	    // below where the iterator is used
	    if (exprIndex == ElemNode.ITER_EXPR) {
	    	// An input iterator may not serve as its own default source below the place where it
	    	// is used.
	    	if (inputIter == defaultSourceMapElem) {
	    		if (_log.isDebugEnabled()) {
	    			_log.debug("checkForStop: bailing - found input: " +
	    					defaultSourceMapElem + " used in: " +
	    					inputIter + " at: " +
	    					iterExpr.getEnclosingNode());
	    		}
	    		return false;
	    	}
	    }
	}
	return true;
    }

    public void checkChoiceCompat(Compatibility candIterMapElem, int changeType)
    throws DesignException {
    }

    public void computeDefaultExprs(MapElemNode defaultSource, TreeActionComposite cAction)
    {
	if (_log.isDebugEnabled()) {
	    _log.debug("computeDefaultExprs " + this + " default source: " + defaultSource);
	}

	TransformMainNode tm = (TransformMainNode) getMainNode();
	// No defaults are computed while the main node is in parsing state 8.
	if (tm.isInParsingState(8)) {
	    return;
	}

	List<ExprNode> iterFixupList = new ArrayList<ExprNode>();
	// Iterator defaults are computed first and all their fixups run before any other slot is
	// defaulted.
	computeDefaultExpr(ElemNode.ITER_EXPR, defaultSource, cAction, iterFixupList);

	Iterator<ExprNode> it = iterFixupList.iterator();
	while (it.hasNext()) {
	    ExprNode exprNode = it.next();
	    ((MapElemNode) exprNode.getEnclosingNode()).fixupDefaultIterExpr(exprNode, cAction);
	}

	if (findFirstAncestor(ElemNode.NULL_EXPR, 1) != null) {
	    // These calls pass a null fixup list. That is only valid because 4, 4098 and 8194 mask to
	    // indices 4, 2 and 2, never 0, so nothing is added to the list.
	    computeDefaultExpr(ElemNode.NULL_EXPR, defaultSource, cAction, null);
	}

	if (findFirstAncestor(4098, 1) != null) {
	    computeDefaultExpr(4098, defaultSource, cAction, null);
	}

	if (findFirstAncestor(8194, 1) != null) {
	    computeDefaultExpr(8194, defaultSource, cAction, null);
	}

	if (_log.isDebugEnabled()) {
	    _log.debug("computeDefaultExprs - end " + this + " default source: " + defaultSource);
	}
    }

    /**
     * The string starts with the input or output reference; everything after
     * the first '$' is a path relative to that map elem.
     */
    public static MapElemNode mapElemFromString(MapNode mapNode, String mapElemString)
    {

	MapElemNode mapElemNode = null;

	// Everything after the first '$' is a path. If there is no '$', indexOf gives -1 and the whole
	// string is used as the path.
	if (mapElemString.startsWith(ExprParser.INREF)) {
	    mapElemNode = mapNode.getInputMapElem();
	    mapElemString =
		  mapElemString.substring(mapElemString.indexOf('$') + 1);
	}
	else if (mapElemString.startsWith(ExprParser.OUTREF)) {
	    mapElemNode = mapNode.getOutputMapElem();
	    mapElemString =
		  mapElemString.substring(mapElemString.indexOf('$') + 1);
	}
	else {
	  Util.impossible("Unqualified map elem: " + mapElemString);
	}

	mapElemNode = (MapElemNode) mapElemNode.findChildByPath(mapElemString);
	if (mapElemNode == null) {
	  Util.impossible("Map elem ref '" + mapElemString + "' not found");
	}

	return mapElemNode;
    }
    
    @Override
    public void parseExprTreesAfterImport(ExecutionStatusInternal results, IProgressMonitor pm, int resultError)
    {
	// The element's default value is updated, and the node marked modified, before the expression
	// trees are parsed.
	if (updateElemStateDefaultValue(getElemNode())) {
	    modified(0);
	}
	super.parseExprTreesAfterImport(results, pm, resultError);
    }

    /**
     * Same but process our children
     */
    @Override
    protected void parseExprTreesAfterImportChildren(ExecutionStatusInternal results, int resultError)
    {
	// Only the read-only children are parsed, and no progress monitor is passed to them.
	int len = getReadOnlyChildCount();
	for (int i = 0; i < len; i++) {
	    ((ExprHolderNodeImpl) getReadOnlyChildAt(i)).parseExprTreesAfterImport(results, null, resultError);
	}
    }

    protected boolean checkInherited(IFile thisStructFile, IFile inheritedStructFile)
    {
	// A missing file on either side means no inheritance.
	if ((thisStructFile == null) || (inheritedStructFile == null)) {
	    return false;
	}

	if (thisStructFile.equals(inheritedStructFile)) {
	    return true;
	}

	// Walk the inheritance chain of the inherited struct one layer at a time
	RuntimeElemNode otherElem = ((StructNode) getRuntime().findMainNode(inheritedStructFile)).getRootElem();
	RuntimeElemNode checkElem;
	for (;;) {

	    // At the end of the chain, continue with what this struct inherits from
	    if (otherElem.getInheritsFromFile() == null) {
		checkElem = ((StructNode) getRuntime().findMainNode(thisStructFile)).getRootElem();
		if (checkElem == null) {
		    return false;
		}
		return checkInherited(checkElem.getInheritsFromFile(), inheritedStructFile);
	    }

	    if (thisStructFile.equals(otherElem.getInheritsFromFile())) {
		return true;
	    }

	    RuntimeElemNode otherElemNext = otherElem.getInheritsFrom().getRootElem();
	    if (otherElemNext == null) {
		return false;
	    }
	    otherElem = otherElemNext;
	}

    }

    /**
     * False when either side has no struct node. A root element can also match on its own struct
     * file; any element can match through its inherits-from file.
     */
    public boolean isPossibleRefAnchorWith(MapElemNode inheritedRootMapElem) {
        if (getStructNode() == null || inheritedRootMapElem.getStructNode() == null) {
            return false;
        }
        IFile thisStructFile = getStructNode().getResource();
        IFile inheritedStructFile = inheritedRootMapElem.getStructNode().getResource();
        if (isRoot() && checkInherited(thisStructFile, inheritedStructFile)) {
            return true;
        }

        if (checkInherited(getInheritsFromFile(), inheritedStructFile)) {
            return true;
        }

        return false;
    }

    private static class StructPair {
        IFile _inputStruct;

        IFile _outputStruct;

        public StructPair(IFile inputStruct, IFile outputStruct) {
            super();
            _inputStruct = inputStruct;
            _outputStruct = outputStruct;
        }

        @Override
        public String toString() {
            return
            "input: " + _inputStruct + " output: " + _outputStruct;
        }
    }

    protected void getPossibleInheritedStructs(Set<IFile> structs) {
        if (isRoot() ) {
            structs.add(getStructNode().getResource());
        }
        IFile inheritedStructFile = null;
        inheritedStructFile = getInheritsFromFile();

        // Follows the inherits-from chain one struct at a time, through each struct's root
        // element. The walk stops when a root element is missing or has no inherits-from file. The
        // set drops repeats and keeps first-seen order.
        while (inheritedStructFile != null) {
            structs.add(inheritedStructFile);
            RuntimeElemNode rootElem =
                ((StructNode) getRuntime().findMainNode(inheritedStructFile)).getRootElem();
            if (rootElem != null) {
                inheritedStructFile = rootElem.getInheritsFromFile();
            } else {
                inheritedStructFile = null;
            }
        }
    }

    protected void findMapsForStructs(Set<IFile> structs, Set<IFile> maps)
        throws CoreException
    {
        // Walk through the structs and find the maps that reference them
        Iterator<IFile> it = structs.iterator();
        while (it.hasNext()) {
            IFile structFile = it.next();
            List<IFile> files =
                getEditor().getDependencyManager().findReferencingFiles(structFile);

            Iterator<IFile> itFiles = files.iterator();
            while (itFiles.hasNext()) {
                IFile referencingFile = itFiles.next();

                // We only care about map files
                BaseTypeNode type = getRuntime().getResourceType(referencingFile);
                // Only referencing files of type 190 are added; all other types are skipped.
                if (type.getTypeNumber() == NodeTypeNumbers.MAP) {
                    maps.add(referencingFile);
                }
            }
        }
    }

    public Set<IFile> getPossibleInheritedMaps(MapElemNode otherMapElem)
        throws CoreException
    {

        // First collect all struct files that could be used, then all the
        // map files that reference them.

        Set<IFile> possibleMaps = new LinkedHashSet<IFile>();
        Set<IFile> outputMaps = new LinkedHashSet<IFile>();

        Set<IFile> inputStructs = new LinkedHashSet<IFile>();
        Set<IFile> outputStructs = new LinkedHashSet<IFile>();

        getPossibleInheritedStructs(inputStructs);
        otherMapElem.getPossibleInheritedStructs(outputStructs);

        findMapsForStructs(inputStructs, possibleMaps);
        findMapsForStructs(outputStructs, possibleMaps);

        // Keep only the maps whose input and output structures both match
        Iterator<IFile> it = possibleMaps.iterator();
        while (it.hasNext()) {
            MapNode mapNode = (MapNode) getRuntime().findMainNode(it.next());
            IFile mapInputFile = null;
            if (mapNode.getInputStruct() != null) {
                mapInputFile = mapNode.getInputStruct().getResource();
            }
            IFile mapOutputFile = null;
            if (mapNode.getOutputStruct() != null) {
                mapOutputFile = mapNode.getOutputStruct().getResource();
            }
            // A candidate map is kept only if its input struct is in this element's inheritance
            // chain and its output struct is in the other element's chain. Matching on just one
            // side is not enough.
            if (inputStructs.contains(mapInputFile)
                && outputStructs.contains(mapOutputFile))
            {
                outputMaps.add(mapNode.getResource());
            }
        }
        // We need to remove ourselves
        if (outputMaps.contains(getMapNode().getResource())) {
            outputMaps.remove(getMapNode().getResource());
        }

        return outputMaps;
    }

    /**
     * Revert the mapping for this element back to the inherited version.
     * @param tree
     * @param doChildren
     */
    public void uiRevertToParent(IBaseTree tree, boolean doChildren) {
        TreeActionComposite cAction =
            new TreeActionComposite(Messages.MapElemNode_RevertToParent, getEditor());
        createRevertAction(tree, cAction, doChildren);
        cAction.doAction();
    }

    public void createRevertAction(IBaseTree tree,
        TreeActionComposite cAction,
        boolean doChildren)
    {
        // This action must save what was here so undo can restore it.
        TreeAction action = new TransformTreeAction(Messages.MapElemNode_RevertToParent,
            TransformTreeActions.REVERT_MAP_ELEM,
            tree,
            getEditor());

        ExprNode[] currentExprs = getExprs();
        // We make a copy so it doesn't get modified later
        if (currentExprs != null) {
            // An array clone is shallow: the undo value gets its own array, but the ExprNode
            // objects in it are shared with the live element.
            currentExprs = currentExprs.clone();
        }
        action.setOldValue(currentExprs);

        action.setTargetNode(this);
        cAction.add(action);

        // Each child adds its own revert action after its parent's, using the same composite, so a
        // single undo covers the whole subtree.
        if (doChildren) {
            int len = getReadOnlyChildCount();
            for (int i = 0; i < len; i++) {
                MapElemNode child = (MapElemNode) getReadOnlyChildAt(i);
                child.createRevertAction(tree, cAction, doChildren);
            }
        }
    }

    public boolean allowsRecursiveExpand() {
    	// Expanding is allowed for recursive inheritance or when the children
    	// come from another node
        if (! isRecursiveInheritance() &&
        	_useChildrenOf == null) {
            return false;
        }
        return true;
    }

    public void uiExpandRecursive(IBaseTree tree) {
        TreeAction action = new TransformTreeAction(
            Messages.MapElemNode_ExpandRecursive,
            1033,
            tree,
            getEditor());
        action.setTargetNode(this);
        action.doAction();
    }

    public void uiRemoveRecursiveChildren(IBaseTree tree) {
        // Delete all the children of this node, then add the remove action
    	TreeActionComposite cAction =new TreeActionComposite(Messages.MapElemNode_RemoveRecursiveChildren, getEditor());

        List nodesToDelete = new ArrayList();
        nodesToDelete.addAll(childrenList());
        // The deletes are added to the composite before the remove action, so undoing them
        // restores the children after the remove action is undone.
        createAndRunDelete(tree, Messages.MapElemNode_RemoveRecursiveChildren, nodesToDelete, cAction);

        TreeAction action = new TransformTreeAction(
            Messages.MapElemNode_RemoveRecursiveChildren,
            1034,
            tree,
            getEditor());
        action.setTargetNode(this);
        cAction.add(action);
        cAction.doAction();
    }

    public boolean isUnrollOrSplitPossible() {
        // Only output elements qualify, and only when their maximum occurrence is above one or is
        // -1 (unbounded). For example, a max of 1 gives false, while 3 or -1 gives true.
        if (! isInput() && (getOccurMaxTimes() > 1 || getOccurMaxTimes() == -1)) {
            return true;
        }
        return false;
    }

    /**
     * Perform the unroll on an output node that has a maximum iteration count
     * greater than one or unbounded.
     *
     * @param tree
     */
    public void uiUnrollLoop(IBaseTree tree) {
        _log.debug("uiUnrollLoop");

        BaseNode parent = getParentBaseNode();
        int position = parent.getIndex(this);

        try {
			startCondValidateAllow();
	        // This is done as a paste of this node onto our parent
			parent.doPaste(tree, this, 26,
					position, null);


        }
        finally {
        	// This is in a finally block so every start call is paired with an end call, even when
        	// the paste throws.
        	endCondValidateAllow();
        }
    }

    public void uiSplitLoop(IBaseTree tree) {
        _log.debug("uiSplitLoop");

        BaseNode parent = getParentBaseNode();
        int position = parent.getIndex(this);

        try {
            startCondValidateAllow();
            // This is done as a paste of this node onto our parent
            parent.doPaste(tree, this, 42,
                position, null);
        }
        finally {
            endCondValidateAllow();
        }
    }

    /**
     * Delete all elems that are invalid
     */
    public void uiDeleteInvalidMapElems() {
        TreeActionComposite cAction =
            new TreeActionComposite(Messages.MapElemNode_DeleteInvalid,
                getEditor());
        doDeleteInvalidMapElems(cAction);
        // The composite runs only if something was queued, so a pass that finds nothing invalid
        // adds no undo step.
        if (cAction.getEdits().size() > 0) {
            cAction.doAction();
        }
    }

    protected void doDeleteInvalidMapElems(TreeActionComposite cAction)
    {
        // The walk continues into the children even when this element is queued for deletion.
        if (! isStructElemExists()) {
            uiDelete(cAction);
        }
        // Copy the children first, since the deletes may change the list
        List localList = new ArrayList();
        int len = getReadOnlyChildCount();
        for (int i = 0; i < len; i++) {
            MapElemNode child = (MapElemNode) getReadOnlyChildAt(i);
            localList.add(child);
        }

        int len1 = localList.size();
        for (int i = 0; i < len1; i++) {
            MapElemNode child = (MapElemNode) localList.get(i);
            child.doDeleteInvalidMapElems(cAction);
        }
    }

    /**
     * Moves the expression references of this element to the target element.
     */
    public void uiMoveExprRefs(MapElemNode targetNode) {
        if (targetNode == null) {
            return;
        }

        // 128 has neither the 0x10 nor the 0x20 bit set, so the default child selection applies.
        // Position -1 is passed to uiPaste as given.
        targetNode.uiPaste(this, -1, 128, null);
    }

    @Override
    public void doSelectionCut(IBaseTree tree, List selectedNodes)
    {
        // Cut is not allowed for every node type
        if (! getBaseTypeNode().isAllowCut()) {
            // The error is shown and the superclass cut never runs.
            getEditor().showError(new PasteException(com.valtano.base.Messages.BaseNodeImpl_CutNotAllowed),
            false);
            return;
        }

        super.doSelectionCut(tree, selectedNodes);
    }

    @Override
    protected Iterator doPasteGetChildren(int transferAction)
    {
        // Unroll (0x10) or split (0x20)
        if ((transferAction & 0x30) != 0)
        {
            // Unroll and split copy all children, not the default selection.
            return allChildren();
        }
        return super.doPasteGetChildren(transferAction);
    }

    protected void setupTopLevelPasteAction(TreeAction action, int transferAction)
    {
        // The unroll bit is tested first, so a value with both bits set is treated as an unroll.
        if ((transferAction & 0x10) != 0) {
            TreeActionComposite cAction =
            action.getEnclosingAction();
            cAction.setLabel(Messages.MapElemNode_UnrollLoop);
            action.setAction(TransformTreeActions.UNROLL_LOOP);
        } else if ((transferAction & 0x20) != 0) {
            TreeActionComposite cAction =
            action.getEnclosingAction();
            cAction.setLabel(" " + Messages.MapElemNode_SplitLoops);
            action.setAction(TransformTreeActions.SPLIT_LOOP);
        }
    }

    public void uiUnrollLoopQual(IBaseTree tree) {
        TreeAction action = new TransformTreeAction(
            Messages.MapElemNode_UnrollLoopWithQual,
            1037,
            tree,
            getEditor());
        action.setTargetNode(this);
        action.doAction();
    }

    @Override
    public boolean isRemoveExprAllowed()
    {
        // Expressions can be removed only on the output side.
        return ! isInput();
    }

    @Override
    protected void doRemoveExpr(TreeActionComposite cAction, int exprIndex)
    {
        // Removing an empty slot does nothing. Slot 6 cannot be removed while isDefaultValue() is
        // true.
        if (getExpr(exprIndex) == null) {
            return;
        }
        if (exprIndex == ElemNode.VALUE_EXPR) {
            if (isDefaultValue()) {
                // If the expr is the default value, then we can't delete it
                return;
            }
        }
        super.doRemoveExpr(cAction, exprIndex);
    }

    @Override
    public void setExprModifiedFromInherited(int exprIndex, boolean argModified)
    {
        // setUsed is called only when the flag really changes, so repeated calls with the same
        // value do not call it again.
        if (isExprModifiedFromInherited(exprIndex) != argModified) {
            setUsed(argModified);
        }
        super.setExprModifiedFromInherited(exprIndex, argModified);
    }

    public void setupTreeRootForAdd(IBaseTree tree)
    {
        // Set the root of the tree to be our test case root
        tree.setRootNode(getOrCreateTestCaseRoot());
    }

    public TestCaseNode createTestCase(String name, String description,
        TreeActionComposite cAction)
    {
        // The root must exist before createChildNode, because it is used as the parent of the new
        // test case.
        getOrCreateTestCaseRoot();

        TreeAction action =
            getRuntime().getType(NodeTypeNumbers.TEST_CASE).createChildNode(null, _testCaseRoot, name, 0);
        if (cAction != null) {
            cAction.add(action);
        }

        TestCaseNode testCase = (TestCaseNode) action.getNewNode();
        // Returns null if the new node is already marked deleted. With no composite, the action is
        // not recorded anywhere here.
        if (testCase.isDeleted()) {
            return null;
        }

        // The default name uses the 1-based position under the root. For example, a test case at
        // index 2 is named with the suffix 3.
        if (name == null && testCase.getName() == null) {
            name =
                Messages.MapElemNode_Test +
                    (testCase.getParentBaseNode().getIndex(testCase) + 1);
        }
        if (name != null) {
            testCase.setName(name);
        }
        if (description != null) {
            testCase.setDescription(description);
        }
        testCase.modified(0);

        return testCase;
    }

    public TestCaseNode getOrCreateTestCaseRoot() {
        // Created lazily, and bound to this element as the one it executes.
        if (_testCaseRoot == null) {
            // Create the root node
            _testCaseRoot = (TestCaseNode)
            findType(NodeTypeNumbers.TEST_CASE_ROOT).createNode();
            _testCaseRoot.setExecuteElem(this);
        }
        return _testCaseRoot;
    }

    public TestCaseNode getTestCaseRoot() {
        return _testCaseRoot;
    }

    public MapElemStreamingState getStreamingState() {
        Util.implementmeDie();
        return null;
    }

    public void setStreamingState(MapElemStreamingState streamingState) { }

    public void setCodegenSequence(int arg) { }

    public int getCodegenSequence() {
        Util.implementmeDie();
        return -1;
    }

    @Override
    public void postCloneFixup(BaseNode mapNode, int level)
    {
        // The clone is pointed at the map passed in before the superclass fixup runs.
        _mapNode = (MapNode) mapNode;
        super.postCloneFixup(mapNode, level);
    }

    @Override
    public Object cloneNode(int reason)
    {
        Object result = super.cloneNode(reason);
        ((MapElemNode) result).setIconType(ElemNode.ICON_NOT_CALCULATED);
        ((MapElemNode) result).allocateUsedState();
        return result;
    }

    @Override
    public void doExport(ImportExportContext context) throws IOException {
        // Must match the version that doImportProperties expects; readers gate each property on
        // it.
        final int version = CURRENT_VERSION;
        context.exportVersion(NodeTypeNumbers.MAP_ELEM,
            version);
        context.exportPropBoolean(isInput(), INPUT);
        context.exportObject(_mapNode, "mapNode");
        context.exportObject(_testCaseRoot, "testCaseRoot");
        context.exportPropBoolean(isUnrolled(), "unrolled");
        context.exportPropBoolean(isSplit(), "split");
        context.exportPropBoolean(isRecursiveExpanded(), "recursiveExpanded");
        context.exportPropBoolean(isDifferentFromInherited(), "differentFromInherited");
        context.exportPropBoolean(isDefaultValue(), "defaultValue");
        context.exportPropBoolean(isRowElem(), "rowElem");
        context.exportPropBoolean(isStructElemExists(), "structElemExists");

        // Retained for backwards compatibility
        context.exportPropBoolean(false, "new");

        context.exportPropInt(getValueSetIndex(), "valueSetIndex");

        context.exportObject(_repRuntime, "repRuntime");

        context.exportPropBoolean(isRecursiveInheritance(), "recursiveInheritance");

        // Used count replaces the older "shown" property
        context.exportPropInt(_usedCount, "usedCount");

        // Children are only exported when some descendant is used
        setChildrenExported(isAnyDescendentUsed());

        super.doExport(context);
    }

    @Override
    public void doImportProperties(ImportExportContext context) throws
        IOException {
        // The version is kept in a field because doImportObjects runs after this method and uses
        // it to decide which objects exist in the stream.
        _version = context.importVersion(NodeTypeNumbers.MAP_ELEM,
            CURRENT_VERSION);
        setInput(context.importPropBoolean(INPUT));

        super.doImportProperties(context);

        if (hasInheritsFrom()) {
            _inheritsFromUserName = getInheritsFrom().getUserName();
        }
        else {
            IFile file = context.importPropByRefAsFile("inheritsFrom");
            if (file != null) {
                // A runtime-only import does not read the reference; keep the file so the
                // inherited struct is found when asked for
                setInheritsFromFile(file);
                _inheritsFromUserName =
                    BaseTypeNode.removeExtensionStatic(PathUtils.getLastComponent(file.getFullPath().toString()));
            }
        }

        // Before version 3 these four flags are not read and keep their current values.
        if (_version >= 3) {
            setSplit(context.importPropBoolean("split"));
            setUnrolled(context.importPropBoolean("unrolled"));
            setRecursiveExpanded(context.importPropBoolean("recursiveExpanded"));
            setDifferentFromInherited(context.importPropBoolean("differentFromInherited"));
        } else {
            // Older versions have no valid namespace index
            _namespaceIndex = -1;
        }

        if (_version >= 6) {
	        setDefaultValue(context.importPropBoolean("defaultValue"));
	        setRowElem(context.importPropBoolean("rowElem"));
	        setStructElemExists(context.importPropBoolean("structElemExists"));
	        setValueSetIndex(context.importPropInt("valueSetIndex"));
        }

        if (_version >= 7) {
	        setRecursiveInheritance(context.importPropBoolean("recursiveInheritance"));
        }

        // Older versions have the "shown" property instead of the used count
        if (_version >= 8) {
            _usedCount = context.importPropInt("usedCount");
        } else {
	        // Files older than version 5 have neither property, so every element is treated as
	        // used.
	        if (_version < 5) {
	        	setUsed(true);
	        } else {
	            int shown = context.importPropInt(SHOWN);
	            // Only bits 1 and 4 of the old "shown" value count. For example, shown = 4 or 5
	            // marks the element used, and shown = 2 leaves it unused.
	            if ((shown & 5) != 0) {
	                setUsed(true);
	            }
	        }
        }
    }

    @Override
    public void doImportObjects(ImportExportContext context) throws IOException {
        // Each object exists only from the version that introduced it: mapNode from 2,
        // testCaseRoot from 4, repRuntime from 6. Older files leave these fields unchanged.
        if (_version >= 2) {
            _mapNode = (MapNode) context.importObject("mapNode");
        }

        if (_version >= 4) {
            _testCaseRoot = (TestCaseNode)
            context.importObject("testCaseRoot");
        }

        if (_version >= 6) {
            _repRuntime = (RepRuntime) context.importObject("repRuntime");
        }

        super.doImportObjects(context);
    }

    public int compareTo(Object other) {
        // A null argument compares as greater, so nulls sort after nodes. Otherwise nodes are
        // ordered by toString, which is the ref prefix followed by the path.
        if (other == null) {
            return -1;
        } else {
            return toString().compareTo(((BaseNode) other).toString());
        }
    }

    @Override
    public String getIdentifyingPath() {

        // The path is relative to the map's path prefix for this side

        MapNode mapNode = getMapNode();
        BaseNode prefix = null;
        if (mapNode != null) {
            prefix = mapNode.getPathPrefix(isInput());
        }

        if (prefix == null) {
            return super.getIdentifyingPath();
        }

        // The cache is used only once a prefix exists. Without a prefix, the path comes from the
        // superclass on every call.
        if (_identifyingPath != null) {
            return _identifyingPath;
        }

        _identifyingPath = getPathToAncestor(prefix);
        return _identifyingPath;
    }

    public String getRefPrefix() {
        if (isInput()) {
            return ExprParser.INREF;
        } else {
            return ExprParser.OUTREF;
        }
    }

    @Override
    public String toString() {
        return getRefPrefix() + getIdentifyingPath();
    }

    /**
     * String which displays the current selection. This lists the map
     * since the list may contain elements from more than one map file.
     */
    public String listDisplayString() {
        if (getMapNode() == null) {
            return "<Unknown map (bug)> " + getIdentifyingPath();
        }
        return getMapNode().getIdentifyingPath() + " " + getIdentifyingPath();
    }

    @Override
    public String treeDisplayString()
    {
        ElemNode elemNode = _elemNode;
        if (elemNode != null) {

            // An element with no name shows as an empty string, even when a struct element is
            // attached.
            if (getName() == null) {
                return "";
            }

            String iterText = null;

            if (isUnrolled()) {
                iterText = " " + Messages.MapElemNode_Unrolled;
            }

            // Show the iteration text of the struct element
            if (! isRoot() && iterText == null) {
                // We didn't already set this
                iterText = elemNode.getIterText();
            }

            if (isSplit()) {
                iterText = iterText + " " + Messages.MapElemNode_Split;
            }

            String name = getQualifiedName(2, getName(), 0);

            String desc = elemNode.getDescription();
            // Unrolled or split elements show their own description when they have one.
            if (isUnrolledOrSplit() && getDescription() != null) {
                // If we've split the element we want to show the new description
                desc = getDescription();
            }

            // Two spaces separate the name and iteration text from the description.
            if (iterText == null) {
                if (desc != null) {
                    return name + "  " + desc;
                }
                return name;
            }
            else {
                if (desc != null) {
                    return name + iterText + "  " + desc;
                }
                return name + iterText;
            }
        }
        else {
            return super.treeDisplayString();
        }
    }

    public String borderDisplayString() {
        if (_elemNode != null) {
            return ".../" + _elemNode.getName();
        }
        else {
            // Without a struct element, this element's own name is shown.
            return ".../" + getName();
        }
    }

    /**
     * True if any expression of this element or of any child calls a JavaNode function. The search
     * stops at the first one found.
     */
    public boolean hasExternalJavaCalls() {

        ExprNode[] exprs = getExprs();
        if (exprs == null) {
            return false;
        }
        for (ExprNode expr : exprs) {
            if (expr != null && hasExternalJavaCalls(expr)) {
                return true;
            }
        }

        // Do all the children
        int len = getChildCount();
        for (int i = 0; i < len; i++) {
            if (((MapElemNode) getChildAt(i)).hasExternalJavaCalls()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Searches the expression tree depth first, starting with the function of this expression
     * itself.
     */
    private boolean hasExternalJavaCalls(ExprNode exprNode) {
        FuncNode func = exprNode.getFunc();
        if (func instanceof JavaNode) {
            return true;
        }

        int len = exprNode.getChildCount();
        for (int i = 0; i < len; i++) {
            if (hasExternalJavaCalls((ExprNode) exprNode.getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void afterDelete(BaseNode parent, TreeActionCommon action)
    {
        // A null parent means a root element, which the map node refers to directly.
        if (parent == null) {
            // If we're a root element, we need to deal with the links to us
            // from the root of the map
            MapNode mapNode = getMapNode();

            // Output expressions depend on the input, so they are removed before the input link is
            // cleared.
            if (this.equals(mapNode.getInputMapElem())) {
                // The output expressions depend on the input, so remove them
                if (mapNode.getOutputMapElem() != null) {
                    mapNode.getOutputMapElem().uiRemoveExprsWithChildren();
                }
                mapNode.setInputMapElem(null);
            }

            if (this.equals(mapNode.getOutputMapElem())) {
                mapNode.setOutputMapElem(null);
            }
        }

        super.afterDelete(parent, action);
    }

}
